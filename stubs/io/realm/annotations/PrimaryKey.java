/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at run time, because the stand-in finds primary keys by reflection: copyToRealm replaces
 * the stored object with the same key instead of adding a second one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
