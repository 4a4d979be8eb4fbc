package com.lorvato.models;

import com.google.gson.v.c_2;

import io.realm.b0;
import io.realm.internal.l;
import io.realm.j0;
import io.realm.y;

import java.util.Date;

/**
 * All state goes through the realmGet$/realmSet$ overrides below. The public getters and setters
 * only forward to them, so an overriding subclass sees every read and write.
 */
public class Sermon extends b0 implements j0 {
    @c_2("associated_sku")
    private String associatedSku;
    private y<Category> categories;
    @c_2("cost_credits")
    private int costCredits;
    private String description;
    private boolean free;
    /**
     * The free-sermon expiry date, purchased date and published date may all be null; nothing here
     * fills a default.
     */
    private Date freeSermonExpiryDate;
    @c_2("image_url")
    private String imageUrl;
    private boolean purchased;
    @c_2("purchased_date")
    private Date purchasedDate;
    @c_2("published_date")
    private Date publishedDate;
    @c_2("product_identifier")
    private String productIdentifier;
    @c_2("share_url")
    private String shareUrl;
    private String title;
    private String type;
    private y<ProductVisual> visuals;
    @c_2("wide_image_url")
    private String wideImageUrl;
    @c_2("youtube_id")
    private String youtubeId;
    private y<Track> tracks;

    public Sermon() {
        // Realm proxy subclasses set up their internal state here
        if (this instanceof l) {
            ((l) this).a();
        }
    }

    public String getAssociatedSku() {
        return realmGet$associatedSku();
    }

    public y<Category> getCategories() {
        return realmGet$categories();
    }

    public int getCostCredits() {
        return realmGet$costCredits();
    }

    public String getDescription() {
        return realmGet$description();
    }

    public Date getFreeSermonExpiryDate() {
        return realmGet$freeSermonExpiryDate();
    }

    public String getImageUrl() {
        return realmGet$imageUrl();
    }

    public String getProductIdentifier() {
        return realmGet$productIdentifier();
    }

    public Date getPublishedDate() {
        return realmGet$publishedDate();
    }

    public Date getPurchasedDate() {
        return realmGet$purchasedDate();
    }

    public String getShareUrl() {
        return realmGet$shareUrl();
    }

    public String getTitle() {
        return realmGet$title();
    }

    /**
     * A null tracks reference counts as zero, so this is callable before tracks are ever set.
     * Calling getTracks().size() directly would throw in that case.
     */
    public int getTrackCount() {
        return realmGet$tracks() == null ? 0 : realmGet$tracks().size();
    }

    public y<Track> getTracks() {
        return realmGet$tracks();
    }

    public String getType() {
        return realmGet$type();
    }

    public y<ProductVisual> getVisuals() {
        return realmGet$visuals();
    }

    public String getWideImageUrl() {
        return realmGet$wideImageUrl();
    }

    public String getYoutubeId() {
        return realmGet$youtubeId();
    }

    /**
     * This reads only the stored flag. It never compares freeSermonExpiryDate with the current
     * time, so an expired date still reports free until the flag is changed.
     */
    public boolean isFree() {
        return realmGet$free();
    }

    /**
     * This reads only the flag and does not look at purchasedDate. Either can be set without the
     * other.
     */
    public boolean isPurchased() {
        return realmGet$purchased();
    }

    public void setAssociatedSku(String associatedSku) {
        realmSet$associatedSku(associatedSku);
    }

    public void setCategories(y<Category> categories) {
        realmSet$categories(categories);
    }

    /**
     * Any int is stored as given, including zero and negative values; no check is made here.
     */
    public void setCostCredits(int costCredits) {
        realmSet$costCredits(costCredits);
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public void setFree(boolean free) {
        realmSet$free(free);
    }

    public void setFreeSermonExpiryDate(Date freeSermonExpiryDate) {
        realmSet$freeSermonExpiryDate(freeSermonExpiryDate);
    }

    public void setImageUrl(String imageUrl) {
        realmSet$imageUrl(imageUrl);
    }

    public void setProductIdentifier(String productIdentifier) {
        realmSet$productIdentifier(productIdentifier);
    }

    public void setPublishedDate(Date publishedDate) {
        realmSet$publishedDate(publishedDate);
    }

    public void setPurchased(boolean purchased) {
        realmSet$purchased(purchased);
    }

    public void setPurchasedDate(Date purchasedDate) {
        realmSet$purchasedDate(purchasedDate);
    }

    public void setShareUrl(String shareUrl) {
        realmSet$shareUrl(shareUrl);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    /**
     * Setting tracks here does not set each Track's sermon back to this object. The two sides are
     * kept separately.
     */
    public void setTracks(y<Track> tracks) {
        realmSet$tracks(tracks);
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public void setVisuals(y<ProductVisual> visuals) {
        realmSet$visuals(visuals);
    }

    public void setWideImageUrl(String wideImageUrl) {
        realmSet$wideImageUrl(wideImageUrl);
    }

    public void setYoutubeId(String youtubeId) {
        realmSet$youtubeId(youtubeId);
    }

    @Override
    public String realmGet$associatedSku() {
        return this.associatedSku;
    }

    /**
     * The raw y return type means getCategories' element type is not checked at this boundary. A
     * differently typed value passed through realmSet$categories compiles with only an unchecked
     * warning. The same holds for tracks and visuals.
     */
    @Override
    public y realmGet$categories() {
        return this.categories;
    }

    @Override
    public int realmGet$costCredits() {
        return this.costCredits;
    }

    @Override
    public String realmGet$description() {
        return this.description;
    }

    @Override
    public boolean realmGet$free() {
        return this.free;
    }

    @Override
    public Date realmGet$freeSermonExpiryDate() {
        return this.freeSermonExpiryDate;
    }

    @Override
    public String realmGet$imageUrl() {
        return this.imageUrl;
    }

    @Override
    public String realmGet$productIdentifier() {
        return this.productIdentifier;
    }

    @Override
    public Date realmGet$publishedDate() {
        return this.publishedDate;
    }

    @Override
    public boolean realmGet$purchased() {
        return this.purchased;
    }

    @Override
    public Date realmGet$purchasedDate() {
        return this.purchasedDate;
    }

    @Override
    public String realmGet$shareUrl() {
        return this.shareUrl;
    }

    @Override
    public String realmGet$title() {
        return this.title;
    }

    @Override
    public y realmGet$tracks() {
        return this.tracks;
    }

    @Override
    public String realmGet$type() {
        return this.type;
    }

    @Override
    public y realmGet$visuals() {
        return this.visuals;
    }

    @Override
    public String realmGet$wideImageUrl() {
        return this.wideImageUrl;
    }

    @Override
    public String realmGet$youtubeId() {
        return this.youtubeId;
    }

    @Override
    public void realmSet$associatedSku(String str) {
        this.associatedSku = str;
    }

    @Override
    public void realmSet$categories(y categoryList) {
        this.categories = categoryList;
    }

    @Override
    public void realmSet$costCredits(int i) {
        this.costCredits = i;
    }

    @Override
    public void realmSet$description(String str) {
        this.description = str;
    }

    @Override
    public void realmSet$free(boolean z) {
        this.free = z;
    }

    @Override
    public void realmSet$freeSermonExpiryDate(Date date) {
        this.freeSermonExpiryDate = date;
    }

    @Override
    public void realmSet$imageUrl(String str) {
        this.imageUrl = str;
    }

    @Override
    public void realmSet$productIdentifier(String str) {
        this.productIdentifier = str;
    }

    @Override
    public void realmSet$publishedDate(Date date) {
        this.publishedDate = date;
    }

    @Override
    public void realmSet$purchased(boolean z) {
        this.purchased = z;
    }

    @Override
    public void realmSet$purchasedDate(Date date) {
        this.purchasedDate = date;
    }

    @Override
    public void realmSet$shareUrl(String str) {
        this.shareUrl = str;
    }

    @Override
    public void realmSet$title(String str) {
        this.title = str;
    }

    @Override
    public void realmSet$tracks(y trackList) {
        this.tracks = trackList;
    }

    @Override
    public void realmSet$type(String str) {
        this.type = str;
    }

    @Override
    public void realmSet$visuals(y visualList) {
        this.visuals = visualList;
    }

    @Override
    public void realmSet$wideImageUrl(String str) {
        this.wideImageUrl = str;
    }

    @Override
    public void realmSet$youtubeId(String str) {
        this.youtubeId = str;
    }
}
