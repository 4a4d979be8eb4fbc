/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

/**
 * Marks a class whose objects can be stored in a Realm.
 */
public interface RealmModel {
}
