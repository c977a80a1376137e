package resids;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class StyleIds {

    public static int timeDialogTheme = R.style.TimeDialogTheme;
    public static int timePickerTheme = R.style.TimePickerTheme;
}
