/*
 * Holds six style identifiers as public static ints that are not final. Their values ascend from
 * styleA to styleF.
 */
package app.resources;

/**
 * Идентификаторы стилей
 */
public final class StyleIds {

    public static int styleA = 2131886280;

    public static int styleB = 2131886292;

    public static int styleC = 2131886302;

    public static int styleD = 2131886303;

    public static int styleE = 2131886304;

    public static int styleF = 2131886305;
}
