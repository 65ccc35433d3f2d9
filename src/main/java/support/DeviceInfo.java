/*
 * Static helpers that format the manufacturer, model, Android release and API level from Build as
 * text for support messages.
 */
package support;

import android.os.Build;

/**
 * Device facts for support requests.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
