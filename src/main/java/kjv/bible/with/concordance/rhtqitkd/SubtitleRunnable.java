/*
 * Posted by SubscriptionActivity to the UI thread, it fills the price view with priceFormat and a
 * queried price, and skips the update once the activity is finishing or destroyed.
 */
package kjv.bible.with.concordance.rhtqitkd;

import app.resids.StringIds;

class SubtitleRunnable implements Runnable {

    private final SubscriptionActivity owner;
    private final String text;

    SubtitleRunnable(SubscriptionActivity owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        if (!owner.isFinishing() && !owner.isDestroyed()) {
            owner.getPriceView().setText(owner.helper.getHtmlText(owner.context, StringIds.priceFormat, text));
        }
    }
}
