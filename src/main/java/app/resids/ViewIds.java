package app.resids;

/**
 * Holder for int fields whose names embed their own values. Declared abstract so it cannot be
 * created with new. It has no instance members, so only the static fields are used.
 */
public abstract class ViewIds {

    /**
     * These fields are static but not final, so none is a compile-time constant. Javac does not
     * inline them, and every read goes through the field at run time. They cannot appear as case
     * labels in a switch. Any code in the process may reassign one, and every later reader then
     * sees the new value.
     */
    public static int  view2131296332 = 2131296332;
    public static int  view2131296344 = 2131296344;
    public static int  view2131296345 = 2131296345;
    public static int  view2131296346 = 2131296346;
    public static int  view2131296348 = 2131296348;
    public static int  view2131296350 = 2131296350;
    public static int  view2131296351 = 2131296351;
    public static int  view2131296352 = 2131296352;
    public static int  view2131296362 = 2131296362;
    public static int  view2131296367 = 2131296367;
    public static int  view2131296368 = 2131296368;
    public static int  view2131296374 = 2131296374;
    public static int  view2131296375 = 2131296375;
    public static int  view2131296385 = 2131296385;
    public static int  view2131296386 = 2131296386;
    public static int  view2131296392 = 2131296392;
    public static int  view2131296393 = 2131296393;
    public static int  view2131296394 = 2131296394;
    public static int  view2131296397 = 2131296397;
    public static int  view2131296403 = 2131296403;
    public static int  view2131296418 = 2131296418;
    public static int  view2131296422 = 2131296422;
    public static int  view2131296424 = 2131296424;
    public static int  view2131296431 = 2131296431;
    public static int  view2131296447 = 2131296447;
    public static int  view2131296448 = 2131296448;
    public static int  view2131296453 = 2131296453;
    public static int  view2131296456 = 2131296456;
    public static int  view2131296477 = 2131296477;
    public static int  view2131296478 = 2131296478;
    public static int  view2131296479 = 2131296479;
    public static int  view2131296480 = 2131296480;
    public static int  view2131296489 = 2131296489;
    public static int  view2131296491 = 2131296491;
    public static int  view2131296492 = 2131296492;
    public static int  view2131296493 = 2131296493;
    public static int  view2131296494 = 2131296494;
    public static int  view2131296502 = 2131296502;
    public static int  view2131296509 = 2131296509;
    public static int  view2131296513 = 2131296513;
    public static int  view2131296514 = 2131296514;
    public static int  view2131296519 = 2131296519;
    public static int  view2131296521 = 2131296521;
    public static int  view2131296523 = 2131296523;
    public static int  view2131296524 = 2131296524;
    public static int  view2131296525 = 2131296525;
    public static int  view2131296527 = 2131296527;
    public static int  view2131296538 = 2131296538;
    public static int  view2131296541 = 2131296541;
    public static int  view2131296545 = 2131296545;
    public static int  view2131296546 = 2131296546;

    public static int  view2131296548 = 2131296548;
    public static int  view2131296549 = 2131296549;
    public static int  view2131296550 = 2131296550;
    public static int  view2131296551 = 2131296551;
    public static int  view2131296552 = 2131296552;
    public static int  view2131296553 = 2131296553;
    public static int  view2131296554 = 2131296554;
    public static int  view2131296557 = 2131296557;
    public static int  view2131296559 = 2131296559;
    public static int  view2131296568 = 2131296568;
    public static int  view2131296571 = 2131296571;
    public static int  view2131296580 = 2131296580;
    public static int  view2131296581 = 2131296581;
    public static int  view2131296591 = 2131296591;

    public static int  view2131296597 = 2131296597;
    public static int  view2131296609 = 2131296609;
    public static int  view2131296610 = 2131296610;
    public static int  view2131296611 = 2131296611;
    public static int  view2131296612 = 2131296612;
    public static int  view2131296613 = 2131296613;
    public static int  view2131296614 = 2131296614;
    public static int  view2131296615 = 2131296615;
    public static int  view2131296616 = 2131296616;
    public static int  view2131296617 = 2131296617;
    public static int  view2131296620 = 2131296620;
    public static int  view2131296621 = 2131296621;
    public static int  view2131296622 = 2131296622;
    public static int  view2131296623 = 2131296623;
    public static int  view2131296627 = 2131296627;
    public static int  view2131296628 = 2131296628;
    public static int  view2131296640 = 2131296640;
    public static int  view2131296673 = 2131296673;
    public static int  view2131296681 = 2131296681;
    public static int  view2131296682 = 2131296682;
    public static int  view2131296685 = 2131296685;
    public static int  view2131296686 = 2131296686;
    public static int  view2131296687 = 2131296687;

    public static int  view2131296696 = 2131296696;
    public static int  view2131296697 = 2131296697;
    public static int  view2131296724 = 2131296724;
    public static int  view2131296726 = 2131296726;
    public static int  view2131296727 = 2131296727;
    public static int  view2131296743 = 2131296743;
    public static int  view2131296744 = 2131296744;
    public static int  view2131296753 = 2131296753;
    public static int  view2131296754 = 2131296754;
    public static int  view2131296755 = 2131296755;
    public static int  view2131296756 = 2131296756;
    public static int  view2131296757 = 2131296757;
    public static int  view2131296783 = 2131296783;
    public static int  view2131296784 = 2131296784;
    public static int  view2131296798 = 2131296798;
    public static int  view2131296806 = 2131296806;
    public static int  view2131296807 = 2131296807;
    public static int  view2131296809 = 2131296809;
    public static int  view2131296827 = 2131296827;
    public static int  view2131296828 = 2131296828;
    public static int  view2131296830 = 2131296830;
    public static int  view2131296831 = 2131296831;
    public static int  view2131296832 = 2131296832;
    public static int  view2131296834 = 2131296834;
    public static int  view2131296835 = 2131296835;
    public static int  view2131296837 = 2131296837;
    public static int  view2131296839 = 2131296839;
    public static int  view2131296842 = 2131296842;
    public static int  view2131296850 = 2131296850;
    public static int  view2131296857 = 2131296857;
    public static int  view2131296861 = 2131296861;
    public static int  view2131296930 = 2131296930;
    public static int  view2131296950 = 2131296950;
    public static int  view2131296951 = 2131296951;
    public static int  view2131296973 = 2131296973;
    public static int  view2131296974 = 2131296974;
    public static int  view2131296976 = 2131296976;
    public static int  view2131296977 = 2131296977;
    public static int  view2131296979 = 2131296979;
    public static int  view2131296996 = 2131296996;
    public static int  view2131296997 = 2131296997;
    public static int  view2131296998 = 2131296998;
    public static int  view2131296999 = 2131296999;
    public static int  view2131297001 = 2131297001;
    public static int  view2131297002 = 2131297002;
    public static int  view2131297007 = 2131297007;
    public static int  view2131297009 = 2131297009;
    public static int  view2131297011 = 2131297011;
    public static int  view2131297012 = 2131297012;
    public static int  view2131297014 = 2131297014;
    public static int  view2131297016 = 2131297016;
    public static int  view2131297029 = 2131297029;
    public static int  view2131297030 = 2131297030;
    public static int  view2131297031 = 2131297031;
    public static int  view2131297033 = 2131297033;
    public static int  view2131297039 = 2131297039;
    public static int  view2131297040 = 2131297040;
    public static int  view2131297044 = 2131297044;
    public static int  view2131297045 = 2131297045;
    public static int  view2131297046 = 2131297046;
    public static int  view2131297047 = 2131297047;
    public static int  view2131297048 = 2131297048;
    public static int  view2131297052 = 2131297052;
    public static int  view2131297054 = 2131297054;
    public static int  view2131297055 = 2131297055;
    public static int  view2131297056 = 2131297056;
    public static int  view2131297058 = 2131297058;
    public static int  view2131297060 = 2131297060;
    public static int  view2131297061 = 2131297061;
    public static int  view2131297062 = 2131297062;
    public static int  view2131297063 = 2131297063;
    public static int  view2131297064 = 2131297064;
    public static int  view2131297065 = 2131297065;
    public static int  view2131297066 = 2131297066;
    public static int  view2131297067 = 2131297067;
    public static int  view2131297068 = 2131297068;
    public static int  view2131297071 = 2131297071;
    public static int  view2131297073 = 2131297073;
    public static int  view2131297074 = 2131297074;
    public static int  view2131297075 = 2131297075;
    public static int  view2131297077 = 2131297077;
    public static int  view2131297078 = 2131297078;

}
