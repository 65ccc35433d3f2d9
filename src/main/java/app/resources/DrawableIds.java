/*
 * Holds drawable identifiers as public static ints that are not final, so they can be changed at
 * run time.
 */
package app.resources;

public final class DrawableIds {

    /**
     * The values run consecutively from drawableA through drawableM, each exactly one greater than
     * the previous.
     */
    public static int drawableA = 2130837517;

    public static int drawableB = 2130837518;

    public static int drawableC = 2130837519;

    public static int drawableD = 2130837520;

    public static int drawableE = 2130837521;

    public static int drawableF = 2130837522;

    public static int drawableG = 2130837523;

    public static int drawableH = 2130837524;

    public static int drawableI = 2130837525;

    public static int drawableJ = 2130837526;

    public static int drawableK = 2130837527;

    public static int drawableL = 2130837528;

    public static int drawableM = 2130837529;
}
