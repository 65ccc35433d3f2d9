/*
 * Turns a store response code into a BillingError. messageFor picks the text, and needsConnection
 * reuses that mapping to decide whether a reload must wait for connectivity. isRecoverable
 * separately lists the codes for which retrying cannot help.
 */
package consent;

import billing3.ResponseCode;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * The store answered a request with an error code.
 */
public class StoreError extends BillingError {
    private final ResponseCode code;

    public StoreError(final ResponseCode code) {
        super(messageFor(code));
        this.code = code;
    }

    /**
     * Several codes share one text; e.g. NETWORK_ERROR and SERVICE_TIMEOUT both give
     * billing_service_unavailable, and any code not listed falls to billing_store_error.
     */
    private static int messageFor(final ResponseCode code) {
        switch (code) {
            case USER_CANCELED:
                return R.string.billing_user_canceled;
            case SERVICE_TIMEOUT:
            case SERVICE_DISCONNECTED:
            case SERVICE_UNAVAILABLE:
            case NETWORK_ERROR:
                return R.string.billing_service_unavailable;
            case BILLING_UNAVAILABLE:
            case FEATURE_NOT_SUPPORTED:
                return R.string.billing_unavailable;
            case ITEM_UNAVAILABLE:
                return R.string.billing_item_unavailable;
            case ITEM_ALREADY_OWNED:
                return R.string.billing_item_owned;
            default:
                return R.string.billing_store_error;
        }
    }

    public ResponseCode getCode() {
        return code;
    }

    @Override
    protected boolean needsConnection() {
        // True for exactly the four connection codes grouped above, so adding a code to that group
        // also makes it trigger a reload.
        return messageFor(code) == R.string.billing_service_unavailable;
    }

    @Override
    public boolean isRecoverable() {
        // DEVELOPER_ERROR shares the generic text but is not recoverable, while ITEM_ALREADY_OWNED
        // is recoverable.
        switch (code) {
            case USER_CANCELED:
            case BILLING_UNAVAILABLE:
            case FEATURE_NOT_SUPPORTED:
            case ITEM_UNAVAILABLE:
            case DEVELOPER_ERROR:
                return false;
            default:
                return true;
        }
    }
}
