package model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * Extra text on a verse of an extras realm; verse 0 holds the chapter heading. The field names
 * are the realm's column names.
 */
@RealmClass(name = "HittiShalt")
public class ExtrasRecord extends RealmObject {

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
