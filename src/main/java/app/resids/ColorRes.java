/*
 * Holds color resource ids, not color values, as mutable static ints; code must resolve an id
 * through the resources before drawing with it. Several fields hold the same id under different
 * names.
 */
package app.resids;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class ColorRes {

    /**
     * background and normal_background hold the same id, as do disabled and disabled_icon, and
     * disabled_text and disabledText.
     */
    public static int background = R.color.verse_background;
    /**
     * default_accent and k both hold the theme accent id.
     */
    public static int default_accent = R.color.theme_accent;
    /**
     * defaultItemBackground and itemBackground share one id.
     */
    public static int defaultItemBackground = R.color.item_background;
    public static int disabled = R.color.disabled;
    public static int disabled_icon = R.color.disabled;
    public static int disabled_text = R.color.disabled_text;
    public static int disabledText = R.color.disabled_text;
    public static int g = R.color.snackbar_action_night;
    public static int h = R.color.surface;
    public static int highlight = R.color.highlight;
    /**
     * highlight_background and searchHighlight share an id, which differs from highlight's.
     */
    public static int highlight_background = R.color.search_highlight;
    public static int itemBackground = R.color.item_background;
    public static int k = R.color.theme_accent;
    public static int l = R.color.theme_secondary;
    public static int n = R.color.snackbar_text;
    public static int normal_background = R.color.verse_background;
    /**
     * normal_text, text and textNormal all hold the primary text color id.
     */
    public static int normal_text = R.color.text_primary;
    public static int o = R.color.theme_primary_dark;
    public static int overlayBackground = R.color.overlay_background;
    public static int q = R.color.theme_primary;
    public static int searchHighlight = R.color.search_highlight;
    public static int secondary_text = R.color.text_secondary;
    public static int tertiary_text = R.color.text_tertiary;
    public static int text = R.color.text_primary;
    public static int textNormal = R.color.text_primary;
    public static int textSelected = R.color.text_on_accent;
    /**
     * The fields run in string order, so themeColor10 and themeColor11 sit before themeColor2;
     * match palette entries by the number in the name, not by line position.
     */
    public static int themeColor1 = R.color.palette_blue;
    public static int themeColor10 = R.color.palette_grey;
    public static int themeColor11 = R.color.palette_amber;
    public static int themeColor2 = R.color.palette_red;
    public static int themeColor3 = R.color.palette_green;
    public static int themeColor4 = R.color.palette_orange;
    public static int themeColor5 = R.color.palette_purple;
    public static int themeColor6 = R.color.palette_teal;
    public static int themeColor7 = R.color.palette_brown;
    public static int themeColor8 = R.color.palette_pink;
    public static int themeColor9 = R.color.palette_indigo;
    public static int themeColorDefault = R.color.palette_default;
    public static int ttsActive = R.color.tts_active;
    public static int unchecked_tint = R.color.unchecked_tint;
}
