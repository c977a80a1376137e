/*
 * Gathers layout resource ids as non-final public static ints that other code reads by name. The
 * first block holds fixed literals that repeat the number in their names. The second block reads
 * ids from R when the class first initializes, so those match whatever aapt assigned for this
 * build. Several named fields read the same R entry, so changing one layout reference may mean
 * editing more than one field.
 */
package app.resids;

import kjv.bible.with.concordance.R;

/**
 * It is abstract and has only static fields, so it is used through the class name and never
 * created with new.
 */
public abstract class LayoutIds {

    /**
     * Each literal must stay at or below Integer.MAX_VALUE (2147483647) to compile as an int;
     * 2131492893 leaves 15990754 to spare.
     */
    public static int layout2131492893 = 2131492893;
    public static int layout2131492894 = 2131492894;
    public static int layout2131492895 = 2131492895;
    public static int layout2131492896 = 2131492896;
    public static int layout2131492897 = 2131492897;
    public static int layout2131492898 = 2131492898;
    public static int layout2131492899 = 2131492899;
    public static int layout2131492900 = 2131492900;
    /**
     * The values skip numbers here: 2131492901 and 2131492902 have no field, so code cannot walk
     * the set by adding one to a known id.
     */
    public static int layout2131492903 = 2131492903;
    public static int layout2131492905 = 2131492905;
    public static int layout2131492910 = 2131492910;
    public static int layout2131492911 = 2131492911;
    public static int layout2131492912 = 2131492912;
    public static int layout2131492915 = 2131492915;
    public static int layout2131492916 = 2131492916;
    public static int layout2131492917 = 2131492917;

    /**
     * This group starts 16 past the previous field (2131492917 to 2131492933); the blank line only
     * separates groups and has no effect on values.
     */
    public static int layout2131492933 = 2131492933;
    public static int layout2131492934 = 2131492934;
    public static int layout2131492936 = 2131492936;
    public static int layout2131492937 = 2131492937;
    public static int layout2131492938 = 2131492938;
    public static int layout2131492939 = 2131492939;
    public static int layout2131492940 = 2131492940;
    public static int layout2131492941 = 2131492941;
    public static int layout2131492945 = 2131492945;
    public static int layout2131492946 = 2131492946;

    public static int  layout2131492947 = 2131492947;
    public static int  layout2131492949 = 2131492949;
    public static int  layout2131492950 = 2131492950;
    public static int  layout2131492955 = 2131492955;
    public static int  layout2131492967 = 2131492967;

    public static int  layout2131492983 = 2131492983;

    /**
     * A lone literal like this is still a plain int read by value; reassigning the field at
     * runtime changes what every later reader sees.
     */
    public static int  layout2131493016 = 2131493016;

    public static int  layout2131493033 = 2131493033;
    public static int  layout2131493034 = 2131493034;

    public static int  layout2131493053 = 2131493053;
    public static int  layout2131493054 = 2131493054;

    public static int  layout2131493059 = 2131493059;

    public static int  layout2131493060 = 2131493060;

    public static int  layout2131493062 = 2131493062;

    public static int  layout2131493063 = 2131493063;
    public static int  layout2131493064 = 2131493064;
    public static int  layout2131493065 = 2131493065;
    public static int  layout2131493066 = 2131493066;
    public static int  layout2131493067 = 2131493067;
    public static int  layout2131493068 = 2131493068;

    // Named fields, set from the aapt-made R.
    public static int activity_progress = R.layout.activity_progress;
    /**
     * Initializers run in declaration order during class initialization, so every named field
     * already holds its R value by the time any static read of this class returns.
     */
    public static int activity_search = R.layout.activity_search;
    public static int activity_settings = R.layout.activity_settings;
    public static int activity_verse = R.layout.activity_verse;
    public static int activity_web_view = R.layout.activity_web_view;
    public static int activityFavorites = R.layout.activity_favorites;
    public static int activityHighlighted = R.layout.activity_highlighted;
    public static int activityVerses = R.layout.activity_verses;
    public static int bookChooserDialog = R.layout.book_chooser_dialog;
    public static int chapterFooter = R.layout.chapter_footer;
    public static int chapterPickerDialog = R.layout.chapter_picker_dialog;
    public static int checked_item = R.layout.checked_item;
    public static int choice_item = R.layout.choice_item;
    /**
     * choiceItem and choice_item both read R.layout.choice_item, so they start equal; reassigning
     * one does not change the other.
     */
    public static int choiceItem = R.layout.choice_item;
    public static int colorActionSheet = R.layout.color_action_sheet;
    public static int color_preference_widget = R.layout.color_preference_widget;
    public static int colorSwatchItem = R.layout.color_swatch_item;
    public static int confirmDialog = R.layout.confirm_dialog;
    public static int downloadProgressDialog = R.layout.download_progress_dialog;
    public static int font_size_dialog = R.layout.font_size_dialog;
    /**
     * H reads the same layout as colorActionSheet, so that sheet has two names here.
     */
    public static int H = R.layout.color_action_sheet;
    public static int iconMenuItem = R.layout.icon_menu_item;
    public static int item_verse = R.layout.item_verse;
    public static int listItem = R.layout.list_item;
    public static int moduleItem = R.layout.module_item;
    public static int moreActionView = R.layout.more_action_view;
    public static int n = R.layout.activity_notes;
    public static int nativeAdAnswer = R.layout.native_ad_answer;
    public static int nativeAdCompact = R.layout.native_ad_compact;
    public static int nativeAdDefault = R.layout.native_ad_default;
    public static int nativeAdFull = R.layout.native_ad_full;
    public static int nativeAdLarge = R.layout.native_ad_large;
    public static int nativeAdMedium = R.layout.native_ad_medium;
    public static int nativeAdSmall = R.layout.native_ad_small;
    public static int nativeAdTall = R.layout.native_ad_tall;
    public static int nativeAdTiny = R.layout.native_ad_tiny;
    public static int notificationCompact = R.layout.notification_compact;
    /**
     * This is a separate layout from notificationCompact; this class picks neither and only
     * exposes both ids.
     */
    public static int notificationCompactV31 = R.layout.notification_compact_v31;
    public static int notificationExpanded = R.layout.notification_expanded;
    public static int numberItem = R.layout.number_item;
    public static int progressDialog = R.layout.progress_dialog;
    /**
     * Q reads the activity_chapters layout; its name gives no hint of that, so search by the R
     * name when changing it.
     */
    public static int Q = R.layout.activity_chapters;
    public static int search_list_footer = R.layout.search_list_footer;
    public static int spinnerItem = R.layout.spinner_item;
    public static int subscriptionActivity = R.layout.activity_subscription;
    public static int thanksDialog = R.layout.thanks_dialog;
    public static int timeDialog = R.layout.time_dialog;
    public static int verse_note_dialog = R.layout.verse_note_dialog;
    public static int verseBottomSheet = R.layout.verse_bottom_sheet;
    /**
     * A new field here needs a matching R.layout entry, or the class fails to compile.
     */
    public static int verseItem = R.layout.verse_item;

}
