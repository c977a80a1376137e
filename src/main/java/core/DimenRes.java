package core;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class DimenRes {

    public static int dialogTextSize = R.dimen.dialog_text_size;
}
