package core;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class StyleRes {

    public static int dialogTheme = R.style.DialogTheme;
}
