package callbacks;

/**
 * The screen that opened VerseActionDialog: told when the verse's note was saved or cleared.
 */
public interface VerseSelectionListener {

    void onVerseChanged(int position, String note, String text);
}
