package io.realm;

/**
 * Stand-in for Realm Java's Case: whether string conditions of a RealmQuery tell case apart.
 */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
