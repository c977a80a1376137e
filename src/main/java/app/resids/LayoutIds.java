package app.resids;

/**
 * Same convention as ViewIds: each field is a non-final static int whose value matches the digits
 * in its name. Because the fields are not constants, they cannot be switch case labels, and
 * reassigning one affects every reader.
 */
public abstract class LayoutIds {

    /**
     * Values ascend through the file and are unique. Keep that order when adding entries.
     */
    public static int layout2131492893 = 2131492893;
    public static int layout2131492894 = 2131492894;
    public static int layout2131492895 = 2131492895;
    public static int layout2131492896 = 2131492896;
    public static int layout2131492897 = 2131492897;
    public static int layout2131492898 = 2131492898;
    public static int layout2131492899 = 2131492899;
    public static int layout2131492900 = 2131492900;
    public static int layout2131492903 = 2131492903;
    public static int layout2131492905 = 2131492905;
    public static int layout2131492910 = 2131492910;
    public static int layout2131492911 = 2131492911;
    public static int layout2131492912 = 2131492912;
    public static int layout2131492915 = 2131492915;
    public static int layout2131492916 = 2131492916;
    public static int layout2131492917 = 2131492917;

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

}
