/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import java.lang.reflect.Field;

/**
 * A stored object addressed by field name, as a migration sees it.
 */
public class DynamicRealmObject {
    private final RealmObjectSchema schema;
    private final Object row;

    DynamicRealmObject(RealmObjectSchema schema, Object row) {
        this.schema = schema;
        this.row = row;
    }

    /**
     * Writes the value into the object's Java field of that name. A field that only the schema
     * has, with no Java field behind it, has nowhere to keep a value, so the value is dropped.
     */
    public void set(String fieldName, Object value) {
        if (!schema.hasField(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object: " + fieldName);
        }
        Field field = RealmObjectSchema.field(row.getClass(), fieldName);
        if (field == null) {
            return;
        }
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
