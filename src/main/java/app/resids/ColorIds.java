package app.resids;

/**
 * Single non-final static int whose value matches its name.
 */
public abstract class ColorIds {
    public static int color2131689472 = 2131689472;

}
