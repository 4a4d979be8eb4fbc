/*
 * Stores one visual entry as a Realm object: an image URL, a description, a type string, a YouTube
 * id and a sort position, as held in a Sermon's visuals list. The public getters and setters never
 * touch the fields directly; each forwards to the matching realmGet$ or realmSet$ method. On an
 * unmanaged instance those methods read and write the plain fields. A Realm proxy subclass
 * overrides them to reach the stored row, so code that reads the fields directly would bypass the
 * database for managed objects.
 */
package com.lorvato.models;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_lorvato_models_ProductVisualRealmProxyInterface;

public class ProductVisual extends RealmObject implements com_lorvato_models_ProductVisualRealmProxyInterface {
    private int id;
    private String imageCdnUrl;
    private String description;
    private String visualType;
    private String youtubeId;
    /**
     * Ordering value that is 0 until set, so visuals never given a position all share 0; nothing
     * in this class sorts by it.
     */
    private int sortOrder;

    public ProductVisual() {
        // Realm proxy subclasses set up their internal state here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getDescription() {
        return realmGet$description();
    }

    public int getId() {
        return realmGet$id();
    }

    public String getImageCdnUrl() {
        return realmGet$imageCdnUrl();
    }

    public int getSortOrder() {
        return realmGet$sortOrder();
    }

    public String getVisualType() {
        return realmGet$visualType();
    }

    public String getYoutubeId() {
        return realmGet$youtubeId();
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public void setImageCdnUrl(String imageCdnUrl) {
        realmSet$imageCdnUrl(imageCdnUrl);
    }

    public void setSortOrder(int sortOrder) {
        realmSet$sortOrder(sortOrder);
    }

    public void setVisualType(String visualType) {
        realmSet$visualType(visualType);
    }

    public void setYoutubeId(String youtubeId) {
        realmSet$youtubeId(youtubeId);
    }

    /**
     * Unmanaged path: returns the field as last set, or null if it was never set.
     */
    @Override
    public String realmGet$description() {
        return this.description;
    }

    @Override
    public int realmGet$id() {
        return this.id;
    }

    @Override
    public String realmGet$imageCdnUrl() {
        return this.imageCdnUrl;
    }

    @Override
    public int realmGet$sortOrder() {
        return this.sortOrder;
    }

    @Override
    public String realmGet$visualType() {
        return this.visualType;
    }

    @Override
    public String realmGet$youtubeId() {
        return this.youtubeId;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$imageCdnUrl(String imageCdnUrl) {
        this.imageCdnUrl = imageCdnUrl;
    }

    @Override
    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public void realmSet$visualType(String visualType) {
        this.visualType = visualType;
    }

    @Override
    public void realmSet$youtubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }
}
