package app.resids;

/**
 * Non-final static ints whose values equal the digits in their names.
 */
public abstract class MenuIds {

    public static int menu2131953206 = 2131953206;
    public static int menu2131953209 = 2131953209;



}
