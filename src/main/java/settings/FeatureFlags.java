/*
 * Thin wrapper that asks the AndroidX WebView library whether a named feature is supported on this
 * device.
 */
package settings;

import androidx.webkit.WebViewFeature;

/**
 * Which optional WebView features this device's WebView offers (feature names of WebViewFeature).
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isEnabled(String feature) {
        return WebViewFeature.isFeatureSupported(feature);
    }
}
