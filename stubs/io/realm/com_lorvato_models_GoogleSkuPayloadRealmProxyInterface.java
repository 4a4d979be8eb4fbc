/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.util.Date;

public interface com_lorvato_models_GoogleSkuPayloadRealmProxyInterface {
    Date realmGet$createdAt();
    void realmSet$createdAt(Date value);

    String realmGet$id();
    void realmSet$id(String value);

    String realmGet$payload();
    void realmSet$payload(String value);

    String realmGet$sku();
    void realmSet$sku(String value);
}
