/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects a query found, in the store's order unless sorted. They are the stored objects
 * themselves, so setters called on them write to the store.
 */
public class RealmResults<E> extends ArrayList<E> {
    private final List<Object> rows;

    RealmResults(List<Object> rows) {
        this.rows = rows;
    }

    /**
     * Removes the found objects from the store; true when there were any.
     */
    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E found : this) {
            rows.removeIf(row -> row == found);
        }
        clear();
        return any;
    }
}
