/*
 * Holds view identifiers as public static ints that are not final, so any code may reassign them
 * and readers always see the current value. The fields fall into four families: plain and Upper,
 * each with and without a 0 suffix. Within each family the values ascend strictly with the
 * letters. The families occupy separate ranges in this order: plain, Upper, plain 0, Upper 0. As a
 * result no two fields hold the same value.
 */
package app.resources;

/**
 * Идентификаторы представлений (View)
 */
public final class ViewIds {

    /**
     * The unsuffixed Upper family runs from viewUpperA to viewUpperZ. Its values lie above viewZ
     * and below viewA0.
     */
    public static int viewUpperA = 2131362081;

    /**
     * The suffixed Upper family has only seven fields, viewUpperA0 through viewUpperG0. It holds
     * the largest values in the class, all above viewZ0.
     */
    public static int viewUpperA0 = 2131362420;

    public static int viewUpperB = 2131362095;

    public static int viewUpperB0 = 2131362507;

    public static int viewUpperC = 2131362106;

    public static int viewUpperC0 = 2131362509;

    public static int viewUpperD = 2131362109;

    public static int viewUpperD0 = 2131362510;

    public static int viewUpperE = 2131362110;

    public static int viewUpperE0 = 2131362512;

    public static int viewUpperF = 2131362111;

    public static int viewUpperF0 = 2131362519;

    public static int viewUpperG = 2131362112;

    public static int viewUpperG0 = 2131362543;

    public static int viewUpperH = 2131362113;

    public static int viewUpperI = 2131362114;

    public static int viewUpperJ = 2131362115;

    public static int viewUpperK = 2131362116;

    public static int viewUpperL = 2131362117;

    public static int viewUpperM = 2131362118;

    public static int viewUpperN = 2131362119;

    public static int viewUpperO = 2131362120;

    public static int viewUpperP = 2131362121;

    public static int viewUpperQ = 2131362122;

    public static int viewUpperR = 2131362123;

    public static int viewUpperS = 2131362124;

    public static int viewUpperT = 2131362125;

    public static int viewUpperU = 2131362126;

    public static int viewUpperV = 2131362129;

    public static int viewUpperW = 2131362130;

    public static int viewUpperX = 2131362131;

    public static int viewUpperY = 2131362132;

    public static int viewUpperZ = 2131362144;

    /**
     * The unsuffixed plain family runs from viewA to viewZ and holds the smallest values in the
     * class. The gaps between neighbours vary, such as two between viewA and viewB.
     */
    public static int viewA = 2131361859;

    /**
     * Each 0-suffixed plain field is larger than its unsuffixed partner, and larger than every
     * unsuffixed Upper field. The family ascends from viewA0 to viewZ0.
     */
    public static int viewA0 = 2131362151;

    public static int viewB = 2131361861;

    public static int viewB0 = 2131362190;

    public static int viewC = 2131361898;

    public static int viewC0 = 2131362192;

    public static int viewD = 2131361901;

    public static int viewD0 = 2131362193;

    public static int viewE = 2131361902;

    public static int viewE0 = 2131362194;

    public static int viewF = 2131361903;

    public static int viewF0 = 2131362195;

    public static int viewG = 2131361917;

    public static int viewG0 = 2131362196;

    public static int viewH = 2131361919;

    public static int viewH0 = 2131362197;

    public static int viewI = 2131361921;

    public static int viewI0 = 2131362198;

    public static int viewJ = 2131361922;

    public static int viewJ0 = 2131362199;

    public static int viewK = 2131361923;

    public static int viewK0 = 2131362200;

    public static int viewL = 2131361925;

    public static int viewL0 = 2131362202;

    public static int viewM = 2131361931;

    public static int viewM0 = 2131362204;

    public static int viewN = 2131361934;

    public static int viewN0 = 2131362220;

    public static int viewO = 2131361978;

    public static int viewO0 = 2131362224;

    public static int viewP = 2131361981;

    public static int viewP0 = 2131362261;

    public static int viewQ = 2131361982;

    public static int viewQ0 = 2131362342;

    public static int viewR = 2131362009;

    public static int viewR0 = 2131362343;

    public static int viewS = 2131362017;

    public static int viewS0 = 2131362357;

    public static int viewT = 2131362018;

    public static int viewT0 = 2131362364;

    public static int viewU = 2131362019;

    public static int viewU0 = 2131362365;

    public static int viewV = 2131362021;

    public static int viewV0 = 2131362367;

    public static int viewW = 2131362023;

    public static int viewW0 = 2131362392;

    public static int viewX = 2131362026;

    public static int viewX0 = 2131362393;

    public static int viewY = 2131362027;

    public static int viewY0 = 2131362394;

    public static int viewZ = 2131362066;

    public static int viewZ0 = 2131362405;
}
