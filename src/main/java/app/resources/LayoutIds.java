/*
 * Holds layout identifiers as public static ints that are not final, so they are not compile-time
 * constants and any code may reassign them. The fields form two groups.
 */
package app.resources;

/**
 * Идентификаторы разметок (Layout)
 */
public final class LayoutIds {

    /**
     * The Upper group ascends from layoutUpperA to layoutUpperG with gaps. Every value in it is
     * larger than layoutZ, so no Upper field shares a value with a plain field.
     */
    public static int layoutUpperA = 2131558531;

    public static int layoutUpperB = 2131558532;

    public static int layoutUpperC = 2131558533;

    public static int layoutUpperD = 2131558535;

    public static int layoutUpperE = 2131558536;

    public static int layoutUpperF = 2131558538;

    public static int layoutUpperG = 2131558539;

    /**
     * The plain group ascends strictly from layoutA to layoutZ, with gaps such as between layoutB
     * and layoutC. The order of the values follows the letters, and no two fields repeat a value.
     */
    public static int layoutA = 2131558484;

    public static int layoutB = 2131558485;

    public static int layoutC = 2131558490;

    public static int layoutD = 2131558492;

    public static int layoutE = 2131558493;

    public static int layoutF = 2131558494;

    public static int layoutG = 2131558496;

    public static int layoutH = 2131558497;

    public static int layoutI = 2131558498;

    public static int layoutJ = 2131558499;

    public static int layoutK = 2131558500;

    public static int layoutL = 2131558501;

    public static int layoutM = 2131558502;

    public static int layoutN = 2131558503;

    public static int layoutO = 2131558504;

    public static int layoutP = 2131558514;

    public static int layoutQ = 2131558515;

    public static int layoutR = 2131558516;

    public static int layoutS = 2131558517;

    public static int layoutT = 2131558518;

    public static int layoutU = 2131558521;

    public static int layoutV = 2131558522;

    public static int layoutW = 2131558525;

    public static int layoutX = 2131558526;

    public static int layoutY = 2131558529;

    public static int layoutZ = 2131558530;
}
