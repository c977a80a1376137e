/*
 * A plain Preference with the three standard constructors, so XML can inflate it with or without a
 * default style.
 */
package kjv.bible.with.concordance.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class SimplePreference extends Preference {
    public SimplePreference(Context context) {
        super(context);
    }

    public SimplePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimplePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
