package app.resids;

/**
 * Single non-final static int whose value matches its name.
 */
public abstract class RawIds {

    public static int raw2132082700 = 2132082700;



}
