package common;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class Layouts {

    public static int icon_label = R.layout.icon_label;
    public static int panel = R.layout.panel;
}
