/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm.internal;

import io.realm.RealmModel;

/**
 * Implemented by the proxy subclasses that real Realm generates. The stand-in stores the app's
 * own model objects, so nothing implements it here.
 */
public interface RealmObjectProxy extends RealmModel {
    void realm$injectObjectContext();
}
