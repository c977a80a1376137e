package app.resids;

import kjv.bible.with.concordance.R;

/**
 * Single non-final static int whose value matches its name.
 */
public abstract class RawIds {

    public static int raw2132082700 = 2132082700;

    // Named fields, set from the aapt-made R.
    public static int preferenceDefaults = R.xml.preference_defaults;

}
