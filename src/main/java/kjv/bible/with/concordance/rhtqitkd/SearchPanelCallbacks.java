package kjv.bible.with.concordance.rhtqitkd;

import android.content.Context;
import android.view.View;

import ads2.SwipeTouchListener;

/**
 * Swipe handler for the chapter screen. Vertical swipes show or hide the bottom panel, and
 * horizontal swipes change chapter.
 */
class SearchPanelCallbacks extends SwipeTouchListener {
    private final ChapterActivity owner;

    SearchPanelCallbacks(ChapterActivity owner, Context ctx) {
        super(ctx);
        this.owner = owner;
    }

    @Override
    public void onSwipeDown() {
        ChapterActivity.setPanelToggled(owner, true);
        owner.utils.animateVisibility(ChapterActivity.getBottomPanel(owner), View.VISIBLE, 300L);
    }

    @Override
    public void onSwipeUp() {
        ChapterActivity.setPanelToggled(owner, true);
        owner.utils.animateVisibility(ChapterActivity.getBottomPanel(owner), View.GONE, 300L);
    }

    @Override
    public void onSwipeLeft() {
        // Moves only while the matching button is enabled, so a swipe keeps to the same limits as
        // the button.
        if (ChapterActivity.getNextButton(owner).isEnabled()) {
            owner.prepareNavigation(1);
            ChapterActivity.openAdjacentChapter(owner, "next");
        }
    }

    @Override
    public void onSwipeRight() {
        if (ChapterActivity.getPrevButton(owner).isEnabled()) {
            owner.prepareNavigation(1);
            ChapterActivity.openAdjacentChapter(owner, "prev");
        }
    }
}
