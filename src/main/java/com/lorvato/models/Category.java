/*
 * A Realm model for a category with an int id, a name and a slug. The public getters and setters
 * go through the realmGet$ and realmSet$ methods of the proxy interface, which on this class read
 * and write the plain fields. id has no @PrimaryKey, so Realm does not keep ids unique.
 */
package com.lorvato.models;

import io.realm.RealmObject;
import io.realm.com_lorvato_models_CategoryRealmProxyInterface;

public class Category extends RealmObject implements com_lorvato_models_CategoryRealmProxyInterface {
    private int id;
    private String name;
    private String slug;

    /**
     * Realm model classes need a public no-argument constructor. It leaves id at 0 and name and
     * slug at null.
     */
    public Category() {
    }

    public int getId() {
        return realmGet$id();
    }

    public String getName() {
        return realmGet$name();
    }

    public String getSlug() {
        return realmGet$slug();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setSlug(String slug) {
        realmSet$slug(slug);
    }

    /**
     * These methods implement the proxy interface. The public accessors above call them rather
     * than touching the fields.
     */
    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$slug() {
        return slug;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$slug(String slug) {
        this.slug = slug;
    }
}
