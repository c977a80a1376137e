package ads;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

/**
 * Matches the weak references that {@link AdManager2#isListenerStale} reports for the given listener.
 */
public final class WeakReferencePredicate implements
        Predicate<WeakReference<AdManager2.AdReadyListener>> {
    public final AdManager2.AdReadyListener filter;

    public WeakReferencePredicate(AdManager2.AdReadyListener filter) {
        this.filter = filter;
    }

    @Override
    public final boolean test(WeakReference<AdManager2.AdReadyListener> ref) {
        // Delegates entirely to isListenerStale, with the stored listener as the first argument.
        return AdManager2.isListenerStale(filter, ref);
    }
}
