package callbacks;

/**
 * The screen that opened ChapterPickerDialog: told which chapter was picked.
 */
public interface ChapterSelectionListener {

    void onChapterSelected(int chapter);
}
