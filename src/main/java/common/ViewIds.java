package common;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class ViewIds {

    public static int button_layout = R.id.button_layout;
    public static int cancel_button = R.id.cancel_button;
    public static int footer_layout = R.id.footer_layout;
    public static int icon = R.id.icon;
    public static int label = R.id.label;
    public static int progress_layout = R.id.progress_layout;
    public static int retry_button = R.id.retry_button;
    public static int title = R.id.title;
}
