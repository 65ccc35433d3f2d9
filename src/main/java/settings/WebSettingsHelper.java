/*
 * Passes the mode straight to WebSettingsCompat.setForceDark; FeatureFlags can first check whether
 * the FORCE_DARK feature is supported.
 */
package settings;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

/**
 * WebView settings that need the compatibility layer.
 */
public final class WebSettingsHelper {

    private WebSettingsHelper() {
    }

    public static void applyForceDark(WebSettings settings, int forceDarkMode) {
        WebSettingsCompat.setForceDark(settings, forceDarkMode);
    }
}
