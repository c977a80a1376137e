/*
 * Adapts AppUtils.resolveKeyValue to a raw Function, so one fixed prefix and context can be
 * applied to many key strings.
 */
package ads;

import android.content.Context;

import java.util.function.Function;

/**
 * Passes its fixed prefix and context, plus each input string, to AppUtils.resolveKeyValue.
 */
public final class PrefixContextFunction implements Function {
    public final String prefix;
    public final Context context;

    public PrefixContextFunction(String prefix, Context context) {
        this.prefix = prefix;
        this.context = context;
    }

    public Function andThen(Function after) {
        return Function.super.andThen(after);
    }

    @Override
    public final Object apply(Object t) {
        // Any input that is not a String fails the cast with ClassCastException.
        return AppUtils.resolveKeyValue(this.prefix, this.context, (String) t);
    }

    public Function compose(Function before) {
        return Function.super.compose(before);
    }
}
