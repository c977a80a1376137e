/*
 * Holds resource ids as public static ints that any code may reassign. The numbered fields are
 * fixed literals that do not follow R. The named fields are read from R.menu when the class first
 * initializes.
 */
package app.resids;

import kjv.bible.with.concordance.R;

public abstract class AnimatorIds {
    /**
     * Each literal keeps its number even if aapt later assigns different ids.
     */
    public static int animator2131623936 = 2131623936;
    public static int animator2131623937 = 2131623937;
    public static int animator2131623939 = 2131623939;

    public static int animator2131623941 = 2131623941;

    // Named fields, set from the aapt-made R.
    public static int a = R.menu.menu_notes_context;
    public static int b = R.menu.menu_notes;
    public static int d = R.menu.menu_chapters;
    public static int highlightedMenu = R.menu.menu_highlighted;
    public static int verseContextMenu = R.menu.menu_highlighted_context;

}
