/*
 * A Realm product record with an int primary key, publish date, text and image fields, a YouTube
 * id, and two linked lists: skus, holding Sermon objects, and visuals, holding ProductVisual
 * objects. Every public getter and setter goes through a realmGet$ or realmSet$ method of the
 * proxy interface, and on this class those methods just read or write the field. Migration's
 * version-0 block creates the table with these fields except productUrl, which none of its blocks
 * add.
 */
package com.lorvato.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lorvato_models_ProductRealmProxyInterface;

import java.util.Date;
import java.util.List;

public class Product extends RealmObject implements com_lorvato_models_ProductRealmProxyInterface {
    /**
     * Realm keeps id unique within the Product table, and Migration creates it with
     * FieldAttribute.PRIMARY_KEY.
     */
    @PrimaryKey
    private int id;

    private Date publishedDate;
    private String title;
    private String description;
    private String wideImageUrl;
    private String imageUrl;
    private String shareUrl;
    private String youtubeId;
    /**
     * The list is named skus but holds Sermon objects. This matches the addRealmListField("skus",
     * Sermon) call in the migration.
     */
    private RealmList<Sermon> skus;
    private RealmList<ProductVisual> visuals;

    /**
     * Stored and read like the other strings, through realmGet$productUrl and realmSet$productUrl.
     */
    private String productUrl;

    /**
     * Realm needs this public no-argument constructor. It leaves id at 0 and every other field
     * null, lists included, until the setters run.
     */
    public Product() {
    }

    public String getDescription() {
        return realmGet$description();
    }

    public int getId() {
        return realmGet$id();
    }

    public String getImageUrl() {
        return realmGet$imageUrl();
    }

    public String getProductUrl() {
        return realmGet$productUrl();
    }

    public Date getPublishedDate() {
        return realmGet$publishedDate();
    }

    public String getShareUrl() {
        return realmGet$shareUrl();
    }

    /**
     * Returns the Sermon list typed as a plain List. realmGet$skus returns a raw RealmList, so the
     * element type comes from this method's signature.
     */
    public List<Sermon> getSkus() {
        return realmGet$skus();
    }

    public String getTitle() {
        return realmGet$title();
    }

    /**
     * Unlike getSkus, this keeps the RealmList type, so callers can use RealmList methods on the
     * visuals.
     */
    public RealmList<ProductVisual> getVisuals() {
        return realmGet$visuals();
    }

    public String getWideImageUrl() {
        return realmGet$wideImageUrl();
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

    public void setImageUrl(String imageUrl) {
        realmSet$imageUrl(imageUrl);
    }

    public void setProductUrl(String productUrl) {
        realmSet$productUrl(productUrl);
    }

    public void setPublishedDate(Date publishedDate) {
        realmSet$publishedDate(publishedDate);
    }

    public void setShareUrl(String shareUrl) {
        realmSet$shareUrl(shareUrl);
    }

    /**
     * Replaces the stored list reference with the one passed in rather than copying its elements.
     */
    public void setSkus(RealmList<Sermon> skus) {
        realmSet$skus(skus);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * Like setSkus, this stores the given list reference as it is.
     */
    public void setVisuals(RealmList<ProductVisual> visuals) {
        realmSet$visuals(visuals);
    }

    public void setWideImageUrl(String wideImageUrl) {
        realmSet$wideImageUrl(wideImageUrl);
    }

    public void setYoutubeId(String youtubeId) {
        realmSet$youtubeId(youtubeId);
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public String realmGet$productUrl() {
        return productUrl;
    }

    @Override
    public Date realmGet$publishedDate() {
        return publishedDate;
    }

    @Override
    public String realmGet$shareUrl() {
        return shareUrl;
    }

    /**
     * Returns a raw RealmList, as in the proxy interface. Callers should use getSkus to get the
     * Sermon element type.
     */
    @Override
    public RealmList realmGet$skus() {
        return skus;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    /**
     * Returns a raw RealmList of visuals. getVisuals adds the ProductVisual element type.
     */
    @Override
    public RealmList realmGet$visuals() {
        return visuals;
    }

    @Override
    public String realmGet$wideImageUrl() {
        return wideImageUrl;
    }

    @Override
    public String realmGet$youtubeId() {
        return youtubeId;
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
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void realmSet$productUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    @Override
    public void realmSet$publishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    @Override
    public void realmSet$shareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * Takes a raw RealmList so it matches the proxy interface signature, and assigns it directly.
     */
    @Override
    public void realmSet$skus(RealmList skus) {
        this.skus = skus;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    /**
     * Assigns the raw visuals list directly, mirroring realmSet$skus.
     */
    @Override
    public void realmSet$visuals(RealmList visuals) {
        this.visuals = visuals;
    }

    @Override
    public void realmSet$wideImageUrl(String wideImageUrl) {
        this.wideImageUrl = wideImageUrl;
    }

    @Override
    public void realmSet$youtubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }
}
