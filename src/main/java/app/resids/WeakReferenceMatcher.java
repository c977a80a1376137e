package app.resids;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

import kjv.bible.with.concordance.WestwarVusiz;

/**
 * Predicate that can be passed to removeIf or a stream filter over weak listener references.
 */
public final class WeakReferenceMatcher implements Predicate<WeakReference<WestwarVusiz.ReloadListener>> {
    public final WestwarVusiz.ReloadListener filter;

    public WeakReferenceMatcher(final WestwarVusiz.ReloadListener filter) {
        this.filter = filter;
    }

    @Override
    public final boolean test(final WeakReference<WestwarVusiz.ReloadListener> weakReference) {
        // Matching is left entirely to isSameListener, so how null or cleared references compare
        // is decided there.
        return WestwarVusiz.isSameListener(this.filter, weakReference);
    }


}
