/*
 * Asks the package manager whether any activity answers an open-document request for openable
 * content of any type.
 */
package saf;

import android.content.Context;
import android.content.Intent;

/**
 * Whether the system's storage access framework is turned on: some devices (TVs in particular)
 * ship without an enabled document picker, and then no document can be picked.
 */
public final class SafChecker {

    private SafChecker() {
    }

    public static boolean isEnabled(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*");
        // resolveActivity returns null when nothing handles the intent, and that is read as the
        // framework being off.
        return pickIntent.resolveActivity(context.getPackageManager()) != null;
    }
}
