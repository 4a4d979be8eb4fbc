/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.util.ArrayList;

/**
 * The objects a query found, in the store's order unless sorted. They are the stored objects
 * themselves, so setters called on them write to the store.
 */
public class RealmResults<E> extends ArrayList<E> {
    RealmResults() {
    }
}
