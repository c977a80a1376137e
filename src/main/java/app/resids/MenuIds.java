/*
 * Holds resource ids as static ints; besides two fixed literals, the named fields hold one style
 * id under two names and one menu id.
 */
package app.resids;

import kjv.bible.with.concordance.R;

public abstract class MenuIds {

    public static int menu2131953206 = 2131953206;
    public static int menu2131953209 = 2131953209;

    // Named fields, set from the aapt-made R.
    public static int dialog_theme = R.style.DialogTheme;
    public static int dialogTheme = R.style.DialogTheme;
    public static int settingsMenu = R.menu.menu_settings;

}
