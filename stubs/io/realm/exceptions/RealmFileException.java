package io.realm.exceptions;

/**
 * Stand-in for Realm Java's RealmFileException: a Realm file that cannot be read or written.
 */
public class RealmFileException extends RuntimeException {

    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
