package io.realm.exceptions;

/**
 * Stand-in for Realm Java's RealmError: an unrecoverable error inside Realm.
 */
public class RealmError extends Error {
}
