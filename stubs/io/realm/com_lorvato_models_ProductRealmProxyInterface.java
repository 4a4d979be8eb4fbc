/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.util.Date;

/**
 * Declares a getter and setter pair per field, but skus and visuals are raw RealmList here, while
 * the interface Realm generates gives each list its element type.
 */
public interface com_lorvato_models_ProductRealmProxyInterface {
    String realmGet$description();
    void realmSet$description(String value);

    int realmGet$id();
    void realmSet$id(int value);

    String realmGet$imageUrl();
    void realmSet$imageUrl(String value);

    String realmGet$productUrl();
    void realmSet$productUrl(String value);

    Date realmGet$publishedDate();
    void realmSet$publishedDate(Date value);

    String realmGet$shareUrl();
    void realmSet$shareUrl(String value);

    RealmList realmGet$skus();
    void realmSet$skus(RealmList value);

    String realmGet$title();
    void realmSet$title(String value);

    RealmList realmGet$visuals();
    void realmSet$visuals(RealmList value);

    String realmGet$wideImageUrl();
    void realmSet$wideImageUrl(String value);

    String realmGet$youtubeId();
    void realmSet$youtubeId(String value);
}
