/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
