/*
 * Stores one sermon as a Realm object that Gson also fills from JSON, where @SerializedName maps
 * snake_case keys such as cost_credits and image_url onto the camelCase fields. It links to lists
 * of Category, ProductVisual and Track objects. Track also points back through its own sermon
 * field, so each side of that two-way link is set separately. Every public getter and setter
 * forwards to a realmGet$ or realmSet$ method, which a Realm proxy subclass overrides to reach the
 * stored row, so only unmanaged instances use the fields below. getTrackCount is the only accessor
 * that adds logic.
 */
package com.lorvato.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_lorvato_models_SermonRealmProxyInterface;
import io.realm.RealmList;

import java.util.Date;

public class Sermon extends RealmObject implements com_lorvato_models_SermonRealmProxyInterface {
    @SerializedName("associated_sku")
    private String associatedSku;
    private RealmList<Category> categories;
    /**
     * Primitive int that stays 0 when the JSON omits the key, which reads the same as a stated
     * price of 0.
     */
    @SerializedName("cost_credits")
    private int costCredits;
    private String description;
    /**
     * This flag and purchased are primitives that default to false when the JSON omits them or the
     * object is new, so an absent value and false look alike.
     */
    private boolean free;
    /**
     * A null Date means unset; nothing here compares this date with the current time, so isFree
     * reports the stored flag alone.
     */
    private Date freeSermonExpiryDate;
    @SerializedName("image_url")
    private String imageUrl;
    private boolean purchased;
    @SerializedName("purchased_date")
    private Date purchasedDate;
    /**
     * published_date maps here; how the date string is parsed depends on the Gson instance that
     * reads it.
     */
    @SerializedName("published_date")
    private Date publishedDate;
    @SerializedName("product_identifier")
    private String productIdentifier;
    @SerializedName("share_url")
    private String shareUrl;
    private String title;
    private String type;
    /**
     * Each ProductVisual carries its own sortOrder, but the list keeps the order it was stored in
     * and is not re-sorted here.
     */
    private RealmList<ProductVisual> visuals;
    @SerializedName("wide_image_url")
    private String wideImageUrl;
    @SerializedName("youtube_id")
    private String youtubeId;
    /**
     * Null until set or loaded; getTrackCount guards against that, but getTracks returns the null
     * as is.
     */
    private RealmList<Track> tracks;

    public Sermon() {
        // Realm proxy subclasses set up their internal state here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getAssociatedSku() {
        return realmGet$associatedSku();
    }

    public RealmList<Category> getCategories() {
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
     * Returns 0 instead of throwing when tracks is null. For example, a sermon parsed without a
     * tracks key gives 0, and one with three tracks gives 3. realmGet$tracks is called twice, so
     * on a managed object both reads go through the proxy.
     */
    public int getTrackCount() {
        return realmGet$tracks() == null ? 0 : realmGet$tracks().size();
    }

    public RealmList<Track> getTracks() {
        return realmGet$tracks();
    }

    public String getType() {
        return realmGet$type();
    }

    public RealmList<ProductVisual> getVisuals() {
        return realmGet$visuals();
    }

    public String getWideImageUrl() {
        return realmGet$wideImageUrl();
    }

    public String getYoutubeId() {
        return realmGet$youtubeId();
    }

    public boolean isFree() {
        return realmGet$free();
    }

    public boolean isPurchased() {
        return realmGet$purchased();
    }

    public void setAssociatedSku(String associatedSku) {
        realmSet$associatedSku(associatedSku);
    }

    /**
     * On an unmanaged object the given list reference is stored itself, so later changes to that
     * list show through getCategories; setTracks and setVisuals behave the same way.
     */
    public void setCategories(RealmList<Category> categories) {
        realmSet$categories(categories);
    }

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

    /**
     * Sets only the flag; purchasedDate is a separate field and must be set on its own if wanted.
     */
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

    public void setTracks(RealmList<Track> tracks) {
        realmSet$tracks(tracks);
    }

    public void setType(String type) {
        realmSet$type(type);
    }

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
    public String realmGet$associatedSku() {
        return this.associatedSku;
    }

    /**
     * The raw RealmList return type means getCategories' element type is not checked at this boundary. A
     * differently typed value passed through realmSet$categories compiles with only an unchecked
     * warning. The same holds for tracks and visuals.
     */
    @Override
    public RealmList realmGet$categories() {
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
    public RealmList realmGet$tracks() {
        return this.tracks;
    }

    @Override
    public String realmGet$type() {
        return this.type;
    }

    @Override
    public RealmList realmGet$visuals() {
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
    public void realmSet$associatedSku(String associatedSku) {
        this.associatedSku = associatedSku;
    }

    @Override
    public void realmSet$categories(RealmList categoryList) {
        this.categories = categoryList;
    }

    @Override
    public void realmSet$costCredits(int costCredits) {
        this.costCredits = costCredits;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$free(boolean free) {
        this.free = free;
    }

    /**
     * Accepts null to clear the expiry. Because Date is mutable and kept by reference, changing
     * the passed Date later also changes this value on an unmanaged object.
     */
    @Override
    public void realmSet$freeSermonExpiryDate(Date date) {
        this.freeSermonExpiryDate = date;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void realmSet$productIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    @Override
    public void realmSet$publishedDate(Date date) {
        this.publishedDate = date;
    }

    @Override
    public void realmSet$purchased(boolean purchased) {
        this.purchased = purchased;
    }

    @Override
    public void realmSet$purchasedDate(Date date) {
        this.purchasedDate = date;
    }

    @Override
    public void realmSet$shareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$tracks(RealmList trackList) {
        this.tracks = trackList;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$visuals(RealmList visualList) {
        this.visuals = visualList;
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
