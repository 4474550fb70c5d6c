/*
 * Stand-in for Realm Java's RealmResults (io.realm): the rows a query found, which can be removed from the in-memory
 * Realm stand-in they came from.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<RealmObject> table;
    private final List<E> rows;

    RealmResults(List<RealmObject> table, List<E> rows) {
        this.table = table;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        if (rows.isEmpty()) {
            return false;
        }
        synchronized (table) {
            table.removeAll(rows);
        }
        rows.clear();
        return true;
    }
}
