/*
 * Holds drawable resource ids as mutable static ints. Descriptive names sit beside one-letter
 * fields that each hold a notice icon id, and some ids appear under two names.
 */
package app.resids;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class DrawableRes {

    /**
     * Java names are case-sensitive: d and D are separate fields with different ids. A field's
     * letter need not match its drawable's suffix: D holds notice_icon_e and F holds
     * notice_icon_h.
     */
    public static int A = R.drawable.notice_icon_a;
    public static int b = R.drawable.notice_icon_b;
    public static int c = R.drawable.notice_icon_c;
    public static int D = R.drawable.notice_icon_e;
    public static int d = R.drawable.notice_icon_d;
    public static int daily_icon = R.drawable.daily_icon;
    public static int e = R.drawable.notice_icon_f;
    public static int F = R.drawable.notice_icon_h;
    public static int f = R.drawable.notice_icon_g;
    public static int fallbackImage = R.drawable.fallback_image;
    public static int g = R.drawable.notice_icon_i;
    public static int I = R.drawable.notice_icon_k;
    public static int i = R.drawable.notice_icon_j;
    public static int icChapters = R.drawable.ic_chapters;
    /**
     * These icons come in Off and On pairs of separate drawables, so a change of state must swap
     * the id.
     */
    public static int icColorsOff = R.drawable.ic_colors_off;
    public static int icColorsOn = R.drawable.ic_colors_on;
    public static int icCommentsOff = R.drawable.ic_comments_off;
    public static int icCommentsOn = R.drawable.ic_comments_on;
    public static int icNotesOff = R.drawable.ic_notes_off;
    public static int icNotesOn = R.drawable.ic_notes_on;
    public static int icNumbersOff = R.drawable.ic_numbers_off;
    public static int icNumbersOn = R.drawable.ic_numbers_on;
    public static int icReadingMode = R.drawable.ic_reading_mode;
    public static int icReadingModeAlt = R.drawable.ic_reading_mode_alt;
    public static int icSearch = R.drawable.ic_search;
    public static int icTextSize = R.drawable.ic_text_size;
    public static int itemBackground = R.drawable.item_background;
    public static int itemIcon = R.drawable.item_icon;
    public static int itemSelectedBackground = R.drawable.item_selected_background;
    public static int itemSelectedIcon = R.drawable.item_selected_icon;
    public static int j = R.drawable.notice_icon_l;
    /**
     * k is the only one-letter field here whose id is not a notice icon.
     */
    public static int k = R.drawable.snackbar_background;
    public static int L = R.drawable.notice_icon_m;
    public static int N = R.drawable.notice_icon_o;
    public static int n = R.drawable.notice_icon_n;
    /**
     * notification_large_icon and notificationLargeIcon hold one id, as do notification_small_icon
     * and notificationIcon; NotificationHelper falls back to notification_small_icon when a push
     * names no drawable it can find.
     */
    public static int notification_large_icon = R.drawable.notification_large_icon;
    public static int notification_small_icon = R.drawable.notification_small_icon;
    public static int notificationIcon = R.drawable.notification_small_icon;
    public static int notificationLargeIcon = R.drawable.notification_large_icon;
    public static int numberBackground = R.drawable.number_background;
    public static int numberSelectedBackground = R.drawable.number_selected_background;
    public static int o = R.drawable.notice_icon_p;
    public static int P = R.drawable.notice_icon_r;
    public static int p = R.drawable.notice_icon_q;
    public static int Q = R.drawable.notice_icon_t;
    public static int q = R.drawable.notice_icon_s;
}
