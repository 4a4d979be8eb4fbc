/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

public interface com_lorvato_models_CategoryRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);

    String realmGet$name();
    void realmSet$name(String value);

    String realmGet$slug();
    void realmSet$slug(String value);
}
