/*
 * Handles expanding and collapsing a search menu item. Expanding logs an analytics event, sets the
 * owner's searching flag and hides the item. Collapsing clears the flag, rebuilds the verse
 * adapter, restores the item and shows the verse list again.
 */
package kjv.bible.with.concordance.rhtqitkd;

import android.view.MenuItem;
import android.view.View;

import ads2.AnalyticsTracker;
import ads2.AppUtils;

class SearchActionListener implements MenuItem.OnActionExpandListener {
    private final BelongAnswere owner;

    SearchActionListener(BelongAnswere owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        AnalyticsTracker.INSTANCE.trackEvent("Chapter", "Click", "Search");
        owner.searching = true;
        item.setVisible(false);
        // Returning true lets the action view expand; returning false would block the expansion.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // The menu is invalidated before searching is cleared, so the refreshed options reflect
        // the restored chapter view.
        owner.supportInvalidateOptionsMenu();
        owner.searching = false;
        // The adapter is rebuilt from the whole loaded chapter before the refresh, so the screen
        // shows the chapter again.
        owner.adapter = owner.createAdapter(owner.showComments, owner.showNotes, owner.showNumbers, owner.showLiveColors, owner.verses);
        owner.updateAdapter();
        item.setVisible(true);
        AppUtils.INSTANCE.animateVisibility(owner.verseList, View.VISIBLE, 0L);
        AppUtils.INSTANCE.animateVisibility(owner.emptyView, View.GONE, 0L);
        return true;
    }
}
