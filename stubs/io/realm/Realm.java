/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A handle on a store. Each configuration name has one store for the life of the process, so
 * close() ends only the handle. Changes need the store's write transaction, held by one thread at
 * a time.
 */
public class Realm implements Closeable {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static volatile RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /**
     * Sets the default configuration ("default.realm", version 0) unless one is set already.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = Objects.requireNonNull(configuration);
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    /**
     * A new store starts at the configuration's version. A store at a lower version is migrated;
     * one that cannot be is emptied if the configuration allows it.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        long version = configuration.schemaVersion;
        Store store = store(configuration);
        if (store.version != version) {
            store.lock.lock();
            try {
                if (store.version < version && configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(store.schema), store.version, version);
                } else if (store.version != version) {
                    if (!configuration.deleteRealmIfMigrationNeeded) {
                        throw new IllegalStateException("Migration is required from schema version "
                                + store.version + " to " + version);
                    }
                    store.schema.clear();
                }
                store.version = version;
            } finally {
                store.lock.unlock();
            }
        }
        return new Realm(store);
    }

    static Store store(RealmConfiguration configuration) {
        synchronized (STORES) {
            return STORES.computeIfAbsent(configuration.name, name -> new Store(configuration.schemaVersion));
        }
    }

    public void beginTransaction() {
        if (open().lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock.lock();
        store.saved = store.schema.snapshot();
    }

    public void commitTransaction() {
        inTransaction();
        store.saved = null;
        store.lock.unlock();
    }

    /**
     * Commits, or rolls back and rethrows when the transaction throws.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            if (store.lock.isHeldByCurrentThread()) {
                rollBack();
            }
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(open().schema.table(clazz));
    }

    /**
     * Stores a copy of the object and of each model object it reaches, with null lists made empty,
     * and returns the stored copy. A copy whose primary key is stored overwrites that object.
     */
    public <E extends RealmModel> E copyToRealm(E object) {
        inTransaction();
        return copy(object, new IdentityHashMap<>(), true);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        inTransaction();
        return copyAll(objects, true);
    }

    /**
     * Returns copies that later changes to the store do not reach, nor they the store.
     */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        open();
        return copyAll(realmObjects, false);
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        open();
        return copy(realmObject, new IdentityHashMap<>(), false);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        inTransaction();
        store.schema.table(clazz).clear();
    }

    public void deleteAll() {
        inTransaction();
        for (RealmObjectSchema objectSchema : store.schema.all()) {
            objectSchema.rows.clear();
        }
    }

    /**
     * Rolls back an uncommitted transaction of this thread.
     */
    @Override
    public void close() {
        if (!closed && store.lock.isHeldByCurrentThread()) {
            rollBack();
        }
        closed = true;
    }

    private Store open() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
        return store;
    }

    private void inTransaction() {
        if (!open().lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done inside a transaction.");
        }
    }

    private void rollBack() {
        store.schema.restore(store.saved);
        store.saved = null;
        store.lock.unlock();
    }

    private <E> List<E> copyAll(Iterable<E> objects, boolean intoStore) {
        Map<Object, Object> copied = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object, copied, intoStore));
        }
        return copies;
    }

    /**
     * Copies a graph field by field, once per object however often it is reached. Copies into the
     * store join their class's objects, or overwrite the one with the same primary key.
     */
    @SuppressWarnings("unchecked")
    private <E> E copy(E object, Map<Object, Object> copied, boolean intoStore) {
        if (copied.containsKey(object)) {
            return (E) copied.get(object);
        }
        List<Object> rows = intoStore ? store.schema.table(object.getClass()) : null;
        if (intoStore && rows.stream().anyMatch(row -> row == object)) {
            return object;
        }
        List<Field> fields = RealmObjectSchema.fields(object.getClass());
        Object target = null;
        try {
            for (Field field : fields) {
                if (intoStore && field.isAnnotationPresent(PrimaryKey.class)) {
                    for (Object row : rows) {
                        if (Objects.equals(field.get(row), field.get(object))) {
                            target = row;
                        }
                    }
                }
            }
            boolean added = target == null;
            if (added) {
                target = object.getClass().getConstructor().newInstance();
            }
            copied.put(object, target);
            for (Field field : fields) {
                Object value = field.get(object);
                if (value instanceof RealmModel) {
                    value = copy(value, copied, intoStore);
                } else if (value instanceof RealmList || (value == null && intoStore
                        && RealmList.class.isAssignableFrom(field.getType()))) {
                    RealmList<Object> list = new RealmList<>();
                    if (value != null) {
                        for (Object item : (RealmList<?>) value) {
                            list.add(item instanceof RealmModel ? copy(item, copied, intoStore) : item);
                        }
                    }
                    value = list;
                }
                field.set(target, value);
            }
            if (added && intoStore) {
                rows.add(target);
            }
            return (E) target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass().getName(), e);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    static final class Store {
        final RealmSchema schema = new RealmSchema();
        final ReentrantLock lock = new ReentrantLock();
        volatile long version;
        Map<RealmObjectSchema, Object[]> saved;

        Store(long version) {
            this.version = version;
        }
    }
}
