/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.util.Date;

/**
 * Declares a getter and setter pair per field, but categories, tracks and visuals are raw
 * RealmList here, while the interface Realm generates gives each of these lists its element type.
 */
public interface com_lorvato_models_SermonRealmProxyInterface {
    String realmGet$associatedSku();
    void realmSet$associatedSku(String value);

    RealmList realmGet$categories();
    void realmSet$categories(RealmList value);

    int realmGet$costCredits();
    void realmSet$costCredits(int value);

    String realmGet$description();
    void realmSet$description(String value);

    boolean realmGet$free();
    void realmSet$free(boolean value);

    Date realmGet$freeSermonExpiryDate();
    void realmSet$freeSermonExpiryDate(Date value);

    String realmGet$imageUrl();
    void realmSet$imageUrl(String value);

    String realmGet$productIdentifier();
    void realmSet$productIdentifier(String value);

    Date realmGet$publishedDate();
    void realmSet$publishedDate(Date value);

    boolean realmGet$purchased();
    void realmSet$purchased(boolean value);

    Date realmGet$purchasedDate();
    void realmSet$purchasedDate(Date value);

    String realmGet$shareUrl();
    void realmSet$shareUrl(String value);

    String realmGet$title();
    void realmSet$title(String value);

    RealmList realmGet$tracks();
    void realmSet$tracks(RealmList value);

    String realmGet$type();
    void realmSet$type(String value);

    RealmList realmGet$visuals();
    void realmSet$visuals(RealmList value);

    String realmGet$wideImageUrl();
    void realmSet$wideImageUrl(String value);

    String realmGet$youtubeId();
    void realmSet$youtubeId(String value);
}
