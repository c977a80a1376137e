/*
 * Adapts one reload listener into a Predicate over weak references; each test defers to
 * BibleApplication.isSameListener with that listener.
 */
package app.resids;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

import kjv.bible.with.concordance.BibleApplication;

public final class WeakReferenceMatcher implements Predicate<WeakReference<BibleApplication.ReloadListener>> {
    /**
     * It is final and set only by the constructor, which does not reject null.
     */
    public final BibleApplication.ReloadListener filter;

    public WeakReferenceMatcher(final BibleApplication.ReloadListener filter) {
        this.filter = filter;
    }

    @Override
    public final boolean test(final WeakReference<BibleApplication.ReloadListener> weakReference) {
        return BibleApplication.isSameListener(this.filter, weakReference);
    }


}
