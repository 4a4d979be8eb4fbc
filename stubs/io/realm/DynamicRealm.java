/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

/**
 * The view of a store that a migration gets: its schema, addressed by class name.
 */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    /**
     * Opens the store as it is, at its own version, with no migration.
     */
    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(Realm.store(configuration).schema);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
