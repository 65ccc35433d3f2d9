/*
 * Thin facade over one AppMeasurementSdk instance, fixed at construction. Each method passes its
 * arguments unchanged to the matching SDK call and returns the SDK's result. It adds no checks,
 * caching or threading of its own.
 */
package analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.List;
import java.util.Map;

public class AnalyticsWrapper {
    private final AppMeasurementSdk service;

    /**
     * Marker type, so listeners registered here are typed for this wrapper while still being
     * AppMeasurementSdk.OnEventListener instances.
     */
    public interface Listener extends AppMeasurementSdk.OnEventListener {
    }

    public AnalyticsWrapper(AppMeasurementSdk service) {
        this.service = service;
    }

    public void logEvent(String tag, String eventName, Bundle args) {
        this.service.logEvent(tag, eventName, args);
    }

    public List<Bundle> getConditionalUserProperties(String tag, String eventName) {
        return this.service.getConditionalUserProperties(tag, eventName);
    }

    public int getMaxUserProperties(String packageName) {
        return this.service.getMaxUserProperties(packageName);
    }

    public Map<String, Object> getUserProperties(String tag, String eventName, boolean includeGenerate) {
        return this.service.getUserProperties(tag, eventName, includeGenerate);
    }

    public void clearConditionalUserProperty(String tag, String eventName, Bundle args) {
        this.service.clearConditionalUserProperty(tag, eventName, args);
    }

    /**
     * Takes only the wrapper's Listener marker type, which the SDK still receives as a plain
     * OnEventListener.
     */
    public void registerListener(Listener listener) {
        this.service.registerOnMeasurementEventListener(listener);
    }

    public void setConditionalUserProperty(Bundle args) {
        this.service.setConditionalUserProperty(args);
    }

    public void setUserProperty(String tag, String eventName, Object args) {
        this.service.setUserProperty(tag, eventName, args);
    }

    /**
     * Named for data collection but maps onto the SDK's measurement switch; final, so subclasses
     * cannot change that mapping.
     */
    public final void setDataCollectionEnabled(boolean isEnable) {
        this.service.setMeasurementEnabled(isEnable);
    }
}
