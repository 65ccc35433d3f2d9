/*
 * Forwards every shared-preference change to VolumesLoader.onPrefsChanged for its loader, which
 * reloads only for the hidden_volumes key.
 */
package app.main;

import android.content.SharedPreferences;

public final class PrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final VolumesLoader loader;

    public PrefsListener(VolumesLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        VolumesLoader.onPrefsChanged(loader, sharedPreferences, key);
    }
}
