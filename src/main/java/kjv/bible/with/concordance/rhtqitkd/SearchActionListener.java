package kjv.bible.with.concordance.rhtqitkd;

import android.view.MenuItem;
import android.view.View;

/**
 * Puts the chapter screen into search mode when the search action view expands, and takes it out
 * when it collapses.
 */
class SearchActionListener implements MenuItem.OnActionExpandListener {
    private final ChapterActivity owner;

    SearchActionListener(ChapterActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if (owner.analytics != null)
            owner.analytics.trackEvent("Chapter", "Click", "Search");
        ChapterActivity.setSearching(owner, true);
        // The search menu item stays hidden while searching and is shown again on collapse.
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        owner.Y0();
        ChapterActivity.setSearching(owner, false);
        // The chapter list is rebuilt from the current book, chapter and verse before the refresh,
        // so the screen shows the chapter again.
        ChapterActivity.setChapterItems(owner, ChapterActivity.buildChapterItems(
                owner,
                ChapterActivity.getBookNumber(owner),
                ChapterActivity.getChapterNumber(owner),
                ChapterActivity.getVerseNumber(owner),
                ChapterActivity.getBookName(owner),
                ChapterActivity.getChapterCount(owner)
        ));
        ChapterActivity.refreshChapter(owner);
        item.setVisible(true);
        owner.utils.animateVisibility(ChapterActivity.getNavigationBar(owner), View.VISIBLE, 0L);
        owner.utils.animateVisibility(ChapterActivity.getSearchPanel(owner), View.GONE, 0L);
        return true;
    }
}
