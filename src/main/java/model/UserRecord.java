package model;

import io.realm.RealmObject;

/**
 * What the user set on one verse (bookmark, highlight status, note), in the user realm. The
 * field names are the realm's column names.
 */
public class UserRecord extends RealmObject {

    private int grievoObeyed;
    /** Book number. */
    private int establishTherefore;
    /** Chapter. */
    private int yourselveMultitude;
    /** Verse. */
    private int togetherAnswered;
    /** Highlight status, 0 for none. */
    private int joshuaHabitatio;
    /** Bookmarked. */
    private boolean thereforBullocks;
    /** Note text, "" for none. */
    private String familiesLittle;
    private String noteDate;

    public int getId() {
        return grievoObeyed;
    }

    public void setId(int id) {
        this.grievoObeyed = id;
    }

    public int getBook() {
        return establishTherefore;
    }

    public void setBook(int book) {
        this.establishTherefore = book;
    }

    public int getChapter() {
        return yourselveMultitude;
    }

    public void setChapter(int chapter) {
        this.yourselveMultitude = chapter;
    }

    public int getVerse() {
        return togetherAnswered;
    }

    public void setVerse(int verse) {
        this.togetherAnswered = verse;
    }

    public int getStatus() {
        return joshuaHabitatio;
    }

    public void setStatus(int status) {
        this.joshuaHabitatio = status;
    }

    public boolean isBookmarked() {
        return thereforBullocks;
    }

    public void setBookmarked(boolean bookmarked) {
        this.thereforBullocks = bookmarked;
    }

    public String getNote() {
        return familiesLittle;
    }

    public void setNote(String note) {
        this.familiesLittle = note;
    }

    public String getNoteDate() {
        return noteDate;
    }

    public void setNoteDate(String noteDate) {
        this.noteDate = noteDate;
    }
}
