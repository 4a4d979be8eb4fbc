/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.util.ArrayList;

/**
 * A list field of a model. Gson fills it through the public no-argument constructor.
 */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
