/*
 * Only registers a component and intent filter so ACTION_OPEN_DOCUMENT resolves; unlike
 * DocumentsUI, nothing shows or picks a document.
 */
package launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device's document picker (the system's DocumentsUI app), which answers
 * ACTION_OPEN_DOCUMENT: with it installed the storage access framework counts as turned on.
 * Picking a document is the run's or test's part (the activity result it hands back).
 */
public final class DocumentsUi {
    public static final ComponentName PICKER =
            new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");

    private DocumentsUi() {
    }

    public static void install(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(PICKER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(PICKER, filter);
    }
}
