/*
 * Carries one verse from storage to the screens as a plain mutable holder: its place, raw and
 * styled text, the user's marks, and the chapter's extra text and cross reference. Raw and styled
 * forms are kept apart.
 */
package model;

import android.text.Spanned;

/**
 * A verse as the screens show it: its place, text, the user's state (status, bookmark, note) and
 * the extra texts of the chapter's extras.
 */
public class Verse {

    /**
     * id is separate from the verse number held in verse.
     */
    private int id;
    private int book;
    private int chapter;
    private int verse;
    private String text;
    /**
     * spannedText is not derived from text: setting one leaves the other as it was, so whoever
     * changes the text must set both.
     */
    private Spanned spannedText;
    /**
     * Starts at 0, which UserRecord uses for no highlight.
     */
    private int status;
    private boolean bookmarked;
    /**
     * note starts as an empty string, matching UserRecord's value for none, so getNote on a new
     * Verse is not null unless setNote(null) is called; noteDate, extraText, spannedExtra and
     * crossReference start null.
     */
    private String note = "";
    private String noteDate;
    private String extraText;
    /**
     * Like spannedText, this is set apart from extraText.
     */
    private Spanned spannedExtra;
    private String crossReference;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getVerse() {
        return verse;
    }

    public void setVerse(int verse) {
        this.verse = verse;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Spanned getSpannedText() {
        return spannedText;
    }

    public void setSpannedText(Spanned spannedText) {
        this.spannedText = spannedText;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNoteDate() {
        return noteDate;
    }

    public void setNoteDate(String noteDate) {
        this.noteDate = noteDate;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public Spanned getSpannedExtra() {
        return spannedExtra;
    }

    public void setSpannedExtra(Spanned spannedExtra) {
        this.spannedExtra = spannedExtra;
    }

    public String getCrossReference() {
        return crossReference;
    }

    public void setCrossReference(String crossReference) {
        this.crossReference = crossReference;
    }
}
