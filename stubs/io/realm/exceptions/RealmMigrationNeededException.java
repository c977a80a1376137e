package io.realm.exceptions;

/**
 * Stand-in for Realm Java's RealmMigrationNeededException: a file whose schema differs from the
 * model classes, opened without deleteRealmIfMigrationNeeded.
 */
public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String message) {
        super(message + ": " + canonicalRealmPath);
    }
}
