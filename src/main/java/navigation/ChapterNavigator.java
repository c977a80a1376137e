package navigation;

/**
 * A screen that opens a chapter in place (verse links).
 */
public interface ChapterNavigator {

    void openChapter(String bookName, int chapter, int bookId, int verse, int bookChaps, int daily, String bookUrl);
}
