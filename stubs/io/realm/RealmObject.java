package io.realm;

/**
 * Stand-in for Realm Java's RealmObject: the base class of the model classes the store keeps.
 */
public abstract class RealmObject {
}
