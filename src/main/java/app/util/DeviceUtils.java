/*
 * Applies the app's night-mode choice to AppCompat and answers display questions. init and
 * applyTheme read the theme preferences and set the process-wide default night mode.
 * supportsForceDark reads the current configuration, so it reflects whatever mode ended up in
 * force.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Device and display helpers: the app's day/night theme from the settings, screen size.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Called once at start, so the theme chosen in the settings is in force from the first screen.
     */
    public static void init(Context context, SharedPreferences prefs) {
        applyTheme(context, prefs);
    }

    /**
     * "use_system_theme" (on by default) follows the system; otherwise "dark_theme_on" picks dark
     * or light. Before Android 10 the theme settings are disabled and the light theme is used.
     */
    public static void applyTheme(Context context, SharedPreferences prefs) {
        int mode;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (prefs.getBoolean("use_system_theme", true)) {
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        } else {
            // Example: on Android 10, use_system_theme false with dark_theme_on true gives
            // MODE_NIGHT_YES, and dark_theme_on false or unset gives the light theme.
            mode = prefs.getBoolean("dark_theme_on", false) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        }
        // Skips the call when the mode is unchanged, because setDefaultNightMode applies the new
        // mode to running AppCompat activities.
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }

    public static boolean isLargeScreen(Context context) {
        return AppUtils.isLargeScreen(context.getResources());
    }

    /**
     * True when the screens are shown dark, so web content should be darkened too.
     */
    public static boolean supportsForceDark(Context context) {
        // Needs Android 10 or later and a night configuration; the night bits of uiMode are masked
        // out before the comparison.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
