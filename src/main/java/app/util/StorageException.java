/*
 * Shows a short toast, either from a string resource id or from literal text; neither method
 * throws or logs.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages about storage operations to the user.
 */
public final class StorageException {

    private StorageException() {
    }

    public static void showMessage(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showMessageText(Context context, String messageText) {
        Toast.makeText(context, messageText, Toast.LENGTH_SHORT).show();
    }
}
