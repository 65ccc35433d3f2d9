/*
 * Holds six color identifiers as public static ints that are not final. Any code may reassign
 * them, and each read sees the current value.
 */
package app.resources;

/**
 * Идентификаторы цветов
 */
public final class ColorIds {

    public static int colorA = 2131230929;

    public static int colorB = 2131230933;

    public static int colorC = 2131230941;

    public static int colorD = 2131230942;

    public static int colorE = 2131230960;

    public static int colorF = 2131230962;
}
