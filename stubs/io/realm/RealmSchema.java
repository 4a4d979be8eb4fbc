/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classes of a store by simple class name. A model class joins when the store first uses it.
 */
public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new ConcurrentHashMap<>();

    RealmSchema() {
    }

    public boolean contains(String className) {
        return classes.containsKey(className);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema created = new RealmObjectSchema();
        if (classes.putIfAbsent(className, created) != null) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        return created;
    }

    /**
     * Null for a class the store does not have.
     */
    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    List<Object> table(Class<?> type) {
        return classes.computeIfAbsent(type.getSimpleName(), name -> RealmObjectSchema.of(type)).rows;
    }

    Iterable<RealmObjectSchema> all() {
        return classes.values();
    }

    void clear() {
        classes.clear();
    }

    /**
     * Which objects each class holds, for a rollback; values set on them are not kept.
     */
    Map<RealmObjectSchema, Object[]> snapshot() {
        Map<RealmObjectSchema, Object[]> saved = new HashMap<>();
        for (RealmObjectSchema objectSchema : classes.values()) {
            saved.put(objectSchema, objectSchema.rows.toArray());
        }
        return saved;
    }

    void restore(Map<RealmObjectSchema, Object[]> saved) {
        for (RealmObjectSchema objectSchema : classes.values()) {
            objectSchema.rows.clear();
            objectSchema.rows.addAll(Arrays.asList(saved.getOrDefault(objectSchema, new Object[0])));
        }
    }
}
