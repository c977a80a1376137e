package model;

import io.realm.RealmObject;

/**
 * A verse that can be the verse of the day, with how often it was shown, in the daily realm. The
 * field names are the realm's column names.
 */
public class DailyRecord extends RealmObject {

    private int containiCompassi;
    /** Book number. */
    private int establishTherefore;
    /** Chapter. */
    private int yourselveMultitude;
    /** Verse. */
    private int togetherAnswered;
    /** Times shown. */
    private int troubledFortress;

    public int getId() {
        return containiCompassi;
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

    public int getShownCount() {
        return troubledFortress;
    }

    public void setShownCount(int shownCount) {
        this.troubledFortress = shownCount;
    }
}
