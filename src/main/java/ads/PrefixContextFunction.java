package ads;

import android.content.Context;

import j$.util.function.Function$_CC;

import java.util.function.Function;

/**
 * Passes its fixed prefix and context, plus each input string, to ContextHelper.resolveKeyValue.
 */
public final class PrefixContextFunction implements Function {
    public final String prefix;
    public final Context context;

    public PrefixContextFunction(String prefix, Context context) {
        this.prefix = prefix;
        this.context = context;
    }

    public Function andThen(Function after) {
        return Function$_CC.$default$andThen(this, after);
    }

    @Override
    public final Object apply(Object t) {
        return ContextHelper.resolveKeyValue(this.prefix, this.context, (String) t);
    }

    public Function compose(Function before) {
        return Function$_CC.$default$compose(this, before);
    }
}
