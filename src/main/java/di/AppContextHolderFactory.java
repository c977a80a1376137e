/*
 * Supplies a new AppContextHolder on each get call, wrapping the context from the injected
 * provider. That provider must be an ApplicationContextProvider or the cast fails.
 */
package di;

import android.content.Context;

import inject.ValueProvider;

public final class AppContextHolderFactory implements ValueProvider {

    private final ValueProvider contextProvider;

    public AppContextHolderFactory(ValueProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        Context ctx =
                ((ApplicationContextProvider) contextProvider).getContext();
        return new AppContextHolder(ctx);
    }
}
