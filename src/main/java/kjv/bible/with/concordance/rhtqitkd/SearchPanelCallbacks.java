/*
 * Maps swipe gestures to the owner screen. Vertical swipes set forceScroll and show or hide the
 * bottom bar over 300 ms. Horizontal swipes stop speech and move to the next or previous chapter,
 * but only while the matching navigation button is enabled.
 */
package kjv.bible.with.concordance.rhtqitkd;

import android.content.Context;
import android.view.View;

import ads2.AppUtils;
import ads2.SwipeTouchListener;

class SearchPanelCallbacks extends SwipeTouchListener {
    private final BelongAnswere owner;

    SearchPanelCallbacks(BelongAnswere owner, Context ctx) {
        super(ctx);
        this.owner = owner;
    }

    @Override
    public void onSwipeDown() {
        owner.forceScroll = true;
        AppUtils.INSTANCE.animateVisibility(owner.bottomBar, View.VISIBLE, 300L);
    }

    @Override
    public void onSwipeUp() {
        owner.forceScroll = true;
        AppUtils.INSTANCE.animateVisibility(owner.bottomBar, View.GONE, 300L);
    }

    @Override
    public void onSwipeLeft() {
        if (owner.nextButton.isEnabled()) {
            owner.stopSpeaking(1);
            owner.navigateChapter("next");
        }
    }

    @Override
    public void onSwipeRight() {
        if (owner.prevButton.isEnabled()) {
            owner.stopSpeaking(1);
            owner.navigateChapter("prev");
        }
    }
}
