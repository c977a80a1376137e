package core;

import kjv.bible.with.concordance.R;

/**
 * Named resource ids the code refers to, set from the aapt-made R.
 */
public abstract class MenuIds {

    public static int favoritesMenu = R.menu.menu_favorites;
    public static int search_menu = R.menu.menu_search;
    public static int verseContextMenu = R.menu.menu_favorites_context;
}
