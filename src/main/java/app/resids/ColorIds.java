package app.resids;

import kjv.bible.with.concordance.R;

/**
 * Single non-final static int whose value matches its name.
 */
public abstract class ColorIds {
    public static int color2131689472 = 2131689472;

    // Named fields, set from the aapt-made R.
    public static int appIcon = R.mipmap.app_icon;

}
