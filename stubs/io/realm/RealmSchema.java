package io.realm;

import java.util.Set;

/**
 * Stand-in for Realm Java's RealmSchema: the table names of an open Realm.
 */
public class RealmSchema {

    private final Set<String> classNames;

    RealmSchema(Set<String> classNames) {
        this.classNames = classNames;
    }

    public boolean contains(String className) {
        return classNames.contains(className);
    }
}
