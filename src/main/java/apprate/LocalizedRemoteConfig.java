/*
 * Reads a remote config string as a JSON object keyed by language code and returns the entry for
 * the default locale's language. If that entry is missing it falls back to the "default" key, and
 * then to an empty string. On a device set to German whose JSON has only "en" and "default", the
 * "default" entry is returned. Parse and lookup failures are logged through PluginLog, not thrown.
 */
package apprate;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class LocalizedRemoteConfig {
    static String getLocalizedValue(FirebaseRemoteConfig remoteConfig, String resourceField) {
        String localized = "";
        String localeLang = Locale.getDefault().getLanguage();
        String jsonDataString = remoteConfig.getString(resourceField);

        JSONObject jsonData;
        try {
            jsonData = new JSONObject(jsonDataString);
        } catch (NullPointerException | JSONException e) {
            PluginLog.logDebug("LocalizedRemoteConfigResource: No json value - " + jsonDataString);
            return localized;
        }
        try {
            localized = jsonData.getString(localeLang);
        } catch (JSONException e) {
            PluginLog.logDebug("No localized resource. Try to use default");
            try {
                localized = jsonData.getString("default");
            } catch (JSONException e1) {
                PluginLog.logDebug("LocalizedRemoteConfigResource: No default value - " + jsonDataString);
            }
        }
        return localized;
    }
}
