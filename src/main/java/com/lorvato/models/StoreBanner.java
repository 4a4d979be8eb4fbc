/*
 * Stores one store banner as a Realm object: an image, a link URL, optional links to a Product and
 * a Sermon, an id and a sort position. Each public accessor forwards to its realmGet$ or realmSet$
 * counterpart, which a Realm proxy overrides for managed instances, so the fields are read
 * directly only on unmanaged ones. Nothing here requires exactly one of linkUrl, product or sermon
 * to be set: all three may be null, or all may be set at once.
 */
package com.lorvato.models;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_lorvato_models_StoreBannerRealmProxyInterface;

public class StoreBanner extends RealmObject implements com_lorvato_models_StoreBannerRealmProxyInterface {
    private int id;
    private String imageUrl;
    private String linkUrl;
    /**
     * These single-object links are null by default and hold whatever reference was last set, so a
     * reader must handle each one being null.
     */
    private Product product;
    private Sermon sermon;
    /**
     * Ordering value that is 0 if never set; no sorting happens in this class.
     */
    private int sortOrder;

    public StoreBanner() {
        // Realm proxy subclasses set up their internal state here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getId() {
        return realmGet$id();
    }

    public String getImageUrl() {
        return realmGet$imageUrl();
    }

    public String getLinkUrl() {
        return realmGet$linkUrl();
    }

    public Product getProduct() {
        return realmGet$product();
    }

    public Sermon getSermon() {
        return realmGet$sermon();
    }

    public int getSortOrder() {
        return realmGet$sortOrder();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public void setImageUrl(String imageUrl) {
        realmSet$imageUrl(imageUrl);
    }

    public void setLinkUrl(String linkUrl) {
        realmSet$linkUrl(linkUrl);
    }

    public void setProduct(Product product) {
        realmSet$product(product);
    }

    public void setSermon(Sermon sermon) {
        realmSet$sermon(sermon);
    }

    public void setSortOrder(int sortOrder) {
        realmSet$sortOrder(sortOrder);
    }

    @Override
    public int realmGet$id() {
        return this.id;
    }

    @Override
    public String realmGet$imageUrl() {
        return this.imageUrl;
    }

    @Override
    public String realmGet$linkUrl() {
        return this.linkUrl;
    }

    @Override
    public Product realmGet$product() {
        return this.product;
    }

    @Override
    public Sermon realmGet$sermon() {
        return this.sermon;
    }

    @Override
    public int realmGet$sortOrder() {
        return this.sortOrder;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void realmSet$linkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    @Override
    public void realmSet$product(Product product) {
        this.product = product;
    }

    @Override
    public void realmSet$sermon(Sermon sermon) {
        this.sermon = sermon;
    }

    @Override
    public void realmSet$sortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
