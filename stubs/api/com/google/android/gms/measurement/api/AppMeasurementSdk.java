// Stand-in for com.google.android.gms:play-services-measurement-sdk-api's AppMeasurementSdk (Google's Maven
// only): the measurement service's calls. Events go to the Firebase Analytics stand-in, which records
// them, and to the registered event listeners; user properties and conditional user properties are
// kept in memory.
package com.google.android.gms.measurement.api;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppMeasurementSdk {

    public interface OnEventListener {
        void onEvent(String origin, String name, Bundle params, long timestampInMillis);
    }

    private final List<OnEventListener> listeners = new ArrayList<>();
    private final Map<String, Object> userProperties = new HashMap<>();
    private final List<Bundle> conditionalUserProperties = new ArrayList<>();
    private boolean measurementEnabled = true;

    public synchronized void logEvent(String origin, String name, Bundle params) {
        if (!measurementEnabled) {
            return;
        }
        FirebaseAnalytics.getInstance(null).logEvent(name, params);
        for (OnEventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(origin, name, params, System.currentTimeMillis());
        }
    }

    public synchronized List<Bundle> getConditionalUserProperties(String name, String namePrefix) {
        List<Bundle> result = new ArrayList<>();
        for (Bundle property : conditionalUserProperties) {
            String propertyName = property.getString("name", "");
            if ((name == null || name.equals(propertyName)) && (namePrefix == null || propertyName.startsWith(namePrefix))) {
                result.add(property);
            }
        }
        return result;
    }

    public int getMaxUserProperties(String origin) {
        return 25;
    }

    /**
     * Ignores origin and includeInternal: every stored property whose name starts with the prefix
     * comes back.
     */
    public synchronized Map<String, Object> getUserProperties(String origin, String namePrefix, boolean includeInternal) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> property : userProperties.entrySet()) {
            if (namePrefix == null || property.getKey().startsWith(namePrefix)) {
                result.put(property.getKey(), property.getValue());
            }
        }
        return result;
    }

    public synchronized void clearConditionalUserProperty(String userPropertyName, String clearEventName, Bundle clearEventParams) {
        for (int i = conditionalUserProperties.size() - 1; i >= 0; i--) {
            if (userPropertyName.equals(conditionalUserProperties.get(i).getString("name"))) {
                conditionalUserProperties.remove(i);
            }
        }
    }

    public synchronized void registerOnMeasurementEventListener(OnEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void setConditionalUserProperty(Bundle conditionalUserProperty) {
        // Kept as given, with no trigger, timeout or expiry handling, where the measurement
        // service activates and expires conditional properties by their timing fields.
        conditionalUserProperties.add(new Bundle(conditionalUserProperty));
    }

    public synchronized void setUserProperty(String origin, String name, Object value) {
        userProperties.put(name, value);
    }

    public synchronized void setMeasurementEnabled(boolean enabled) {
        measurementEnabled = enabled;
    }
}
