package app.resids;

/**
 * Same convention as ViewIds. Each field is a static, non-final int, so it is read at run time
 * rather than inlined, cannot serve as a switch case label, and can be reassigned by any code in
 * the process.
 */
public abstract class StringIds  {

    /**
     * Every value must stay equal to the digits in its field name, because callers choose fields
     * by name. Values ascend through the file and none repeats. Add new entries in order so
     * duplicates show up next to each other.
     */
    public static int string2131886107 = 2131886107;
    public static int string2131886108 = 2131886108;
    public static int string2131886109 = 2131886109;
    public static int string2131886110 = 2131886110;
    public static int string2131886112 = 2131886112;
    public static int string2131886114 = 2131886114;
    public static int string2131886115 = 2131886115;
    public static int string2131886118 = 2131886118;
    public static int string2131886119 = 2131886119;
    public static int string2131886120 = 2131886120;
    public static int string2131886121 = 2131886121;
    public static int string2131886123 = 2131886123;
    public static int string2131886124 = 2131886124;
    public static int string2131886125 = 2131886125;
    public static int string2131886126 = 2131886126;
    public static int string2131886127 = 2131886127;
    public static int string2131886141 = 2131886141;
    public static int string2131886142 = 2131886142;
    public static int string2131886143 = 2131886143;
    public static int string2131886152 = 2131886152;
    public static int string2131886154 = 2131886154;
    public static int string2131886160 = 2131886160;
    public static int string2131886206 = 2131886206;
    public static int string2131886207 = 2131886207;
    public static int string2131886208 = 2131886208;
    public static int string2131886209 = 2131886209;
    public static int  string2131886212 = 2131886212;
    public static int  string2131886216 = 2131886216;
    public static int  string2131886220 = 2131886220;
    public static int  string2131886221 = 2131886221;
    public static int  string2131886222 = 2131886222;
    public static int  string2131886226 = 2131886226;
    public static int  string2131886229 = 2131886229;
    public static int  string2131886235 = 2131886235;
    public static int  string2131886240 = 2131886240;
    public static int  string2131886251 = 2131886251;
    public static int  string2131886266 = 2131886266;
    public static int  string2131886268 = 2131886268;
    public static int  string2131886269 = 2131886269;
    public static int  string2131886270 = 2131886270;
    public static int  string2131886271 = 2131886271;
    public static int  string2131886272 = 2131886272;
    public static int  string2131886274 = 2131886274;
    public static int  string2131886276 = 2131886276;
    public static int  string2131886277 = 2131886277;
    public static int  string2131886278 = 2131886278;
    public static int  string2131886285 = 2131886285;
    public static int  string2131886291 = 2131886291;
    public static int  string2131886294 = 2131886294;
    public static int  string2131886297 = 2131886297;
    public static int  string2131886298 = 2131886298;
    public static int  string2131886299 = 2131886299;
    public static int  string2131886300 = 2131886300;
    public static int  string2131886301 = 2131886301;
    public static int  string2131886303 = 2131886303;
    public static int  string2131886308 = 2131886308;
    public static int  string2131886309 = 2131886309;
    public static int  string2131886311 = 2131886311;
    public static int  string2131886313 = 2131886313;
    public static int  string2131886315 = 2131886315;
    /**
     * Missing spaces around the equals sign here and below are formatting only. The value still
     * matches the name.
     */
    public static int  string2131886317= 2131886317;
    public static int  string2131886321 = 2131886321;
    public static int  string2131886324 = 2131886324;
    public static int  string2131886326 = 2131886326;
    public static int  string2131886328 = 2131886328;
    public static int  string2131886329 = 2131886329;
    public static int  string2131886330= 2131886330;
    public static int  string2131886331 = 2131886331;
    public static int  string2131886332 = 2131886332;
    public static int  string2131886335 = 2131886335;
    public static int  string2131886337 = 2131886337;
    public static int  string2131886338 = 2131886338;
    public static int  string2131886342 = 2131886342;
       public static int   string2131886344 = 2131886344;

    public static int  string2131886392= 2131886392;
    public static int  string2131886395 = 2131886395;
    public static int  string2131886399= 2131886399;
    public static int  string2131886472 = 2131886472;
    public static int  string2131886478 = 2131886478;
    public static int  string2131886482 = 2131886482;
    public static int  string2131886483 = 2131886483;
    public static int  string2131886484 = 2131886484;
    public static int  string2131886486= 2131886486;
    public static int  string2131886492 = 2131886492;
    public static int  string2131886493 = 2131886493;
    public static int  string2131886494 = 2131886494;
    public static int  string2131886495 = 2131886495;
    public static int  string2131886496 = 2131886496;
    public static int  string2131886497 = 2131886497;
    public static int  string2131886498 = 2131886498;
    public static int  string2131886507 = 2131886507;
    public static int  string2131886508 = 2131886508;
    public static int  string2131886513 = 2131886513;
    public static int  string2131886514 = 2131886514;
    public static int  string2131886515 = 2131886515;
    public static int  string2131886528 = 2131886528;
    public static int  string2131886529 = 2131886529;
    public static int  string2131886532 = 2131886532;
    public static int  string2131886537 = 2131886537;
    public static int  string2131886538 = 2131886538;
    public static int  string2131886539 = 2131886539;
    public static int  string2131886541 = 2131886541;
    public static int  string2131886542 = 2131886542;
    public static int  string2131886543 = 2131886543;
    public static int  string2131886544 = 2131886544;
    public static int  string2131886545 = 2131886545;
    public static int  string2131886546 = 2131886546;
    public static int  string2131886548 = 2131886548;
    public static int  string2131886549 = 2131886549;
    public static int  string2131886554 = 2131886554;
    public static int  string2131886557= 2131886557;
    public static int  string2131886559 = 2131886559;
    public static int  string2131886560 = 2131886560;
    public static int  string2131886564 = 2131886564;
    public static int  string2131886573 = 2131886573;
    public static int  string2131886575= 2131886575;
    public static int  string2131886582= 2131886582;
    public static int  string2131886585 = 2131886585;
    public static int  string2131886586 = 2131886586;
    public static int  string2131886588 = 2131886588;
    public static int  string2131886591 = 2131886591;
    public static int  string2131886592= 2131886592;
    public static int  string2131886594 = 2131886594;
    public static int  string2131886599 = 2131886599;
    public static int  string2131886600 = 2131886600;
    /**
     * Entries keep ascending across this jump in value. The gap only means no fields exist for the
     * numbers in between.
     */
    public static int  string2131886765 = 2131886765;
    public static int  string2131886766 = 2131886766;
    public static int  string2131886768 = 2131886768;
    public static int  string2131886773 = 2131886773;
    public static int  string2131886774=2131886774;
    public static int  string2131886775 = 2131886775;
    public static int  string2131886778 = 2131886778;
    public static int  string2131886780 = 2131886780;
    public static int  string2131886781 = 2131886781;
    public static int  string2131886782 = 2131886782;
    public static int  string2131886783= 2131886783;
    public static int  string2131886784 = 2131886784;
    public static int  string2131886790 = 2131886790;
    public static int  string2131886792= 2131886792;
    public static int  string2131886793 = 2131886793;
    public static int  string2131886794 = 2131886794;
    public static int  string2131886797= 2131886797;
    public static int  string2131886799 = 2131886799;
    public static int  string2131886801 = 2131886801;
    public static int  string2131886807 = 2131886807;
    public static int  string2131886809 = 2131886809;
    public static int  string2131886811 = 2131886811;
    public static int  string2131886812 = 2131886812;
    public static int  string2131886814 = 2131886814;
    public static int  string2131886815 = 2131886815;
    public static int  string2131886816 = 2131886816;
    public static int  string2131886818 = 2131886818;
    public static int  string2131886822 = 2131886822;
    public static int  string2131886826 = 2131886826;
    public static int  string2131886827 = 2131886827;
    public static int  string2131886831 = 2131886831;
    public static int  string2131886834 = 2131886834;
    public static int  string2131886836 = 2131886836;


}
