package model;

import io.realm.RealmObject;

/**
 * The second class of a Bible version realm; no code reads it.
 */
public class ContentIndex extends RealmObject {
}
