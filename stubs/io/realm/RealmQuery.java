/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Conditions on the objects of one class, evaluated when a find method runs. The found objects are
 * the stored ones, so setters called on them write to the store.
 */
public class RealmQuery<E extends RealmModel> {
    private final List<Object> rows;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(List<Object> rows) {
        this.rows = rows;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    public E findFirst() {
        for (Object row : rows) {
            if (matches(row)) {
                return cast(row);
            }
        }
        return null;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(rows);
        for (Object row : rows) {
            if (matches(row)) {
                results.add(cast(row));
            }
        }
        return results;
    }

    /**
     * Null values sort before all others in ascending order and after them in descending order.
     * Objects with equal values keep their stored order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        Comparator<E> ascending = Comparator.comparing(row -> (Comparable) value(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> results = findAll();
        results.sort(sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending);
        return results;
    }

    private boolean matches(Object row) {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (!Objects.equals(value(row, fieldNames.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static Object value(Object row, String fieldName) {
        Field field = RealmObjectSchema.field(row.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + row.getClass().getSimpleName() + "'.");
        }
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private E cast(Object row) {
        return (E) row;
    }
}
