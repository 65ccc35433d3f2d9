/*
 * Holds string resource identifiers as public static ints that are not final, so their values can
 * be changed at run time and each read sees the latest one.
 */
package app.resources;

/**
 * Идентификаторы строковых ресурсов
 */
public final class StringIds {

    /**
     * The values ascend strictly from stringA to stringR, with gaps, so no two fields share a
     * value.
     */
    public static int stringA = 2131099831;

    public static int stringB = 2131099836;

    public static int stringC = 2131099837;

    public static int stringD = 2131099845;

    public static int stringE = 2131099846;

    public static int stringF = 2131099847;

    public static int stringG = 2131099849;

    public static int stringH = 2131099850;

    public static int stringI = 2131099853;

    public static int stringJ = 2131099860;

    public static int stringK = 2131099861;

    public static int stringL = 2131099862;

    public static int stringM = 2131099863;

    public static int stringN = 2131099865;

    public static int stringO = 2131099866;

    public static int stringP = 2131099867;

    public static int stringQ = 2131099868;

    public static int stringR = 2131099870;
}
