package model;

import io.realm.RealmObject;

/**
 * A cross reference on a verse of an extras realm. The field names are the realm's column names.
 */
public class ExtrasEntry extends RealmObject {

    /** Book number. */
    private int establishTherefore;
    /** Chapter. */
    private int yourselveMultitude;
    /** Verse. */
    private int togetherAnswered;
    /** Text. */
    private String tabernacSinned;

    public int getVerse() {
        return togetherAnswered;
    }

    public String getText() {
        return tabernacSinned;
    }
}
