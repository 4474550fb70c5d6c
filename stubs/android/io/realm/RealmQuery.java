/*
 * Stand-in for Realm Java's RealmQuery (io.realm): equality conditions on a field, read by reflection, over the rows
 * the in-memory Realm stand-in keeps.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<RealmObject> table;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz, List<RealmObject> table) {
        this.clazz = clazz;
        this.table = table;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        conditions.add(new String[]{fieldName, value});
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        synchronized (table) {
            for (RealmObject row : table) {
                if (matches(row)) {
                    found.add((E) row);
                }
            }
        }
        return new RealmResults<>(table, found);
    }

    private boolean matches(RealmObject row) {
        for (String[] condition : conditions) {
            // Compares the field's text form, so a null field matches the string "null" and
            // equalTo(name, null) never matches, unlike Realm, which compares typed values and
            // matches nulls.
            if (!Objects.equals(String.valueOf(fieldValue(row, condition[0])), condition[1])) {
                return false;
            }
        }
        return true;
    }

    private Object fieldValue(RealmObject row, String name) {
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(row);
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' does not exist in class " + clazz.getSimpleName());
    }
}
