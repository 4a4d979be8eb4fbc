/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One class of a store: its fields and the objects stored for it. Those are instances of the
 * app's model class, so a field's value lives in the Java field of the same name.
 */
public class RealmObjectSchema {
    // Copy on write, so a query iterating on one thread is not disturbed by a write on another
    final List<Object> rows = new CopyOnWriteArrayList<>();
    private final Map<String, Class<?>> types = new HashMap<>();
    private final Map<String, Set<FieldAttribute>> attributes = new HashMap<>();
    private final Map<String, Boolean> nullable = new HashMap<>();

    RealmObjectSchema() {
    }

    /**
     * The schema of a model class, read from its fields and their annotations.
     */
    static RealmObjectSchema of(Class<?> type) {
        RealmObjectSchema objectSchema = new RealmObjectSchema();
        for (Field field : fields(type)) {
            boolean list = RealmList.class.isAssignableFrom(field.getType());
            objectSchema.add(field.getName(), list ? RealmList.class : field.getType(),
                    !list && !field.getType().isPrimitive(),
                    field.isAnnotationPresent(PrimaryKey.class) ? FieldAttribute.PRIMARY_KEY : null,
                    field.isAnnotationPresent(Index.class) ? FieldAttribute.INDEXED : null);
        }
        return objectSchema;
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> type, String fieldName) {
        for (Field field : fields(type)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return add(fieldName, fieldType, !fieldType.isPrimitive(), attributes);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, RealmList.class, false);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        return add(fieldName, RealmObject.class, true);
    }

    public boolean hasField(String fieldName) {
        return types.containsKey(fieldName);
    }

    public boolean isNullable(String fieldName) {
        return nullable.get(existing(fieldName));
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        this.nullable.put(existing(fieldName), nullable);
        return this;
    }

    /**
     * Runs the function once for each object stored for this class.
     */
    public RealmObjectSchema transform(Function function) {
        for (Object row : rows) {
            function.apply(new DynamicRealmObject(this, row));
        }
        return this;
    }

    private RealmObjectSchema add(String fieldName, Class<?> type, boolean canBeNull, FieldAttribute... given) {
        if (types.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists: " + fieldName);
        }
        Set<FieldAttribute> set = EnumSet.noneOf(FieldAttribute.class);
        for (FieldAttribute attribute : given) {
            if (attribute != null) {
                set.add(attribute);
            }
        }
        types.put(fieldName, type);
        attributes.put(fieldName, set);
        nullable.put(fieldName, canBeNull);
        return this;
    }

    private String existing(String fieldName) {
        if (!hasField(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object: " + fieldName);
        }
        return fieldName;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
