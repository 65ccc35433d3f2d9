/*
 * Maps the store's integer response codes to names. fromCode turns any unlisted code into UNKNOWN.
 */
package billing3;

/**
 * The store's response codes, plus UNKNOWN (no answer or an unknown code) and RESULT_ERROR
 * (an answer that could not be read).
 */
public enum ResponseCode {
    SERVICE_TIMEOUT(-3),
    FEATURE_NOT_SUPPORTED(-2),
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    NETWORK_ERROR(12),
    UNKNOWN(-1000),
    RESULT_ERROR(-1001);

    private final int code;

    ResponseCode(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search over all values: fromCode(7) gives ITEM_ALREADY_OWNED, and fromCode(9) gives
     * UNKNOWN.
     */
    public static ResponseCode fromCode(final int code) {
        for (ResponseCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
