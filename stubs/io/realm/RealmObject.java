/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

/**
 * Base class of the app's models. It has no instance fields, so Gson can build models by
 * reflection without meeting any state of its own.
 */
public abstract class RealmObject implements RealmModel {
}
