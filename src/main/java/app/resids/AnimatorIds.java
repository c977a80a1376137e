package app.resids;

/**
 * Non-final static ints whose values equal the digits in their names.
 */
public abstract class AnimatorIds {
    public static int animator2131623936 = 2131623936;
    public static int animator2131623937 = 2131623937;
    public static int animator2131623939 = 2131623939;

    public static int animator2131623941 = 2131623941;
}
