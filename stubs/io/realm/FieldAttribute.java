/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY
}
