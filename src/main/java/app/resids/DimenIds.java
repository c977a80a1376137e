package app.resids;

/**
 * Non-final static ints whose values equal the digits in their names.
 */
public abstract class DimenIds {
    public static int dimen2131820550 = 2131820550;
    public static int dimen2131820551 = 2131820551;
}
