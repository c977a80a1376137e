package model;

/**
 * What the user set on one verse: highlight colour, bookmark, note and the time it was saved.
 */
public class VerseNote {

    private int bg;
    private boolean fav;
    private String note;
    private String favedOn;

    public VerseNote(int bg, boolean fav, String note, String favedOn) {
        this.bg = bg;
        this.fav = fav;
        this.note = note;
        this.favedOn = favedOn;
    }

    public int getBg() {
        return bg;
    }

    public void setBg(int bg) {
        this.bg = bg;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getFavedOn() {
        return favedOn;
    }

    public void setFavedOn(String favedOn) {
        this.favedOn = favedOn;
    }
}
