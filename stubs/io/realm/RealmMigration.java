/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

/**
 * Upgrades a store whose schema version is lower than the one its configuration asks for.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
