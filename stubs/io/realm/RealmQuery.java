/*
 * findAll scans the store's list on each call and returns the matches of that scan, whereas
 * Realm's RealmResults are live and follow later commits; findFirst and count run the same full
 * scan.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Realm Java's RealmQuery: conditions on the model's fields, evaluated over the
 * store's objects. Conditions are AND-ed; or() starts a new alternative, so AND binds tighter
 * than OR, and beginGroup()/endGroup() bracket a part of the query.
 */
public class RealmQuery<E extends RealmObject> {

    private final List<E> table;
    private final Class<?> clazz;
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(List<E> table, Class<E> clazz) {
        this.table = table;
        this.clazz = clazz;
        groups.push(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Field field = RealmStore.field(clazz, fieldName);
        return add(row -> {
            Object actual = get(field, row);
            return value == null ? actual == null : actual != null && ((Number) actual).longValue() == value;
        });
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        Field field = RealmStore.field(clazz, fieldName);
        return add(row -> Objects.equals(get(field, row), value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
        Field field = RealmStore.field(clazz, fieldName);
        return add(row -> {
            Object actual = get(field, row);
            return value == null ? actual == null : actual != null && fold(actual, casing).equals(fold(value, casing));
        });
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        Field field = RealmStore.field(clazz, fieldName);
        return add(row -> !Objects.equals(get(field, row), value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        Field field = RealmStore.field(clazz, fieldName);
        return add(row -> {
            Object actual = get(field, row);
            return actual != null && ((Number) actual).longValue() > value;
        });
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        Field field = RealmStore.field(clazz, fieldName);
        return add(row -> {
            Object actual = get(field, row);
            return actual != null && fold(actual, casing).contains(fold(value, casing));
        });
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        Field field = RealmStore.field(clazz, fieldName);
        return add(row -> {
            Object actual = get(field, row);
            return actual != null && fold(actual, casing).startsWith(fold(value, casing));
        });
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        Field field = RealmStore.field(clazz, fieldName);
        return add(row -> {
            Object actual = get(field, row);
            return actual != null && fold(actual, casing).endsWith(fold(value, casing));
        });
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<List<Predicate<Object>>> group = groups.pop();
        return add(row -> matches(group, row));
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = RealmStore.field(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E row : table) {
            if (matches(groups.peekLast(), row)) {
                found.add(row);
            }
        }
        if (sortField != null) {
            Comparator<E> order = (first, second) -> compare(get(sortField, first), get(sortField, second));
            found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    /** True when every condition of at least one alternative holds. */
    private static boolean matches(List<List<Predicate<Object>>> group, Object row) {
        for (List<Predicate<Object>> alternative : group) {
            if (alternative.stream().allMatch(condition -> condition.test(row))) {
                return true;
            }
        }
        return false;
    }

    private static Object get(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object first, Object second) {
        if (first == null || second == null) {
            return first == second ? 0 : first == null ? -1 : 1;
        }
        return ((Comparable<Object>) first).compareTo(second);
    }

    /**
     * Lower-cases the whole text in the root locale, so any Unicode letter matches regardless of
     * case, whereas Realm's Case.INSENSITIVE folds only Latin-1 letters.
     */
    private static String fold(Object text, Case casing) {
        return casing == Case.INSENSITIVE ? text.toString().toLowerCase(Locale.ROOT) : text.toString();
    }
}
