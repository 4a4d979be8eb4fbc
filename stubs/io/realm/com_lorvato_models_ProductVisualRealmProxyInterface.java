/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

public interface com_lorvato_models_ProductVisualRealmProxyInterface {
    String realmGet$description();
    void realmSet$description(String value);

    int realmGet$id();
    void realmSet$id(int value);

    String realmGet$imageCdnUrl();
    void realmSet$imageCdnUrl(String value);

    int realmGet$sortOrder();
    void realmSet$sortOrder(int value);

    String realmGet$visualType();
    void realmSet$visualType(String value);

    String realmGet$youtubeId();
    void realmSet$youtubeId(String value);
}
