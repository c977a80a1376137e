package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Realm Java's RealmResults: the objects a query found, in query order. The objects
 * are the store's own, so changes made to them in a transaction are what later reads see.
 */
public class RealmResults<E> extends AbstractList<E> {

    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
