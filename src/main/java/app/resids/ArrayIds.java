/*
 * Holds array resource ids as mutable static ints; code reads them through these names, and
 * reassigning one changes what every later reader gets.
 */
package app.resids;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class ArrayIds {

    /**
     * Names mix camel case and underscores as they stand; font_names and font_values, like
     * languageCodes and languageNames, are separate arrays with separate ids.
     */
    public static int commentaryNames = R.array.commentary_names;
    public static int commentaryTypeCodes = R.array.commentary_type_codes;
    public static int defaultArray = R.array.default_array;
    public static int fallbackArray = R.array.fallback_array;
    public static int font_names = R.array.font_names;
    public static int font_values = R.array.font_values;
    public static int languageCodes = R.array.language_codes;
    public static int languageNames = R.array.language_names;
    public static int palette_colors = R.array.palette_colors;
    public static int rememberTextStart = R.array.remember_text_start;
    public static int rememberTitleEnd = R.array.remember_title_end;
    public static int rememberTitleStart = R.array.remember_title_start;
    public static int ttsErrors = R.array.tts_errors;
}
