package app.ipc;

/**
 * Общие флаги
 */
public final class ParcelFlags {

    /**
     * Флаг со значением 1 << 26
     */
    public static final int flagHighBit;

    static {
        // 1 << 26 is 67108864, with only bit 26 set.
        flagHighBit = 1 << 26;
    }
}
