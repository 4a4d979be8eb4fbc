/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.util.Date;

public interface com_lorvato_models_PointTransactionRealmProxyInterface {
    Date realmGet$createdAt();
    void realmSet$createdAt(Date value);

    int realmGet$credits();
    void realmSet$credits(int value);

    int realmGet$id();
    void realmSet$id(int value);

    boolean realmGet$isHeader();
    void realmSet$isHeader(boolean value);

    String realmGet$product();
    void realmSet$product(String value);

    String realmGet$type();
    void realmSet$type(String value);
}
