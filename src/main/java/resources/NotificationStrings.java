/*
 * Holds the resource id of the storage-access error text; Context.getString resolves it.
 */
package resources;

import com.torvibex.tcplugins_ntfs_rp.R;

/**
 * String resources of the user-facing messages sent through a notification.
 */
public final class NotificationStrings {
    public static int safErrorMessage = R.string.saf_error_message;
}
