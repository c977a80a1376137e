package model;

import io.realm.RealmObject;

/**
 * One verse of a Bible version realm. The field names are the realm's column names.
 */
public class VerseRecord extends RealmObject {

    private int id;
    /** Book number. */
    private int establishTherefore;
    /** Chapter. */
    private int yourselveMultitude;
    /** Verse. */
    private int togetherAnswered;
    /** Verse text. */
    private String tabernacSinned;
    /** The text for searching: accents and punctuation removed, lower case. */
    private String abundanVisited;

    public int getId() {
        return id;
    }

    public int getBook() {
        return establishTherefore;
    }

    public int getChapter() {
        return yourselveMultitude;
    }

    public int getVerse() {
        return togetherAnswered;
    }

    public String getText() {
        return tabernacSinned;
    }
}
