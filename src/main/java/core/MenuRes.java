package core;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class MenuRes {

    public static int chapterMenu = R.menu.menu_chapter;
    public static int verseMenu = R.menu.menu_verse;
}
