/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

public interface com_lorvato_models_TrackLicenseRealmProxyInterface {
    String realmGet$offlineAssetKeyId();
    void realmSet$offlineAssetKeyId(String value);

    String realmGet$trackIdentifier();
    void realmSet$trackIdentifier(String value);
}
