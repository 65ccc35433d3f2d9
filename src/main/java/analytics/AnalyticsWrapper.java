package analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.Z0_2;

import events.EventListener;

import java.util.List;
import java.util.Map;

/**
 * Every method forwards its arguments unchanged to the wrapped service, so handling of null or
 * invalid input is left entirely to the service.
 */
public class AnalyticsWrapper {
    private final Z0_2 service;

    /**
     * Marker type, so listeners registered here are typed for this wrapper while still being
     * EventListener instances.
     */
    public interface Listener extends EventListener {
    }

    public AnalyticsWrapper(Z0_2 service) {
        this.service = service;
    }

    public void logEvent(String tag, String eventName, Bundle args) {
        this.service.F(tag, eventName, args);
    }

    public List<Bundle> getConditionalUserProperties(String tag, String eventName) {
        return this.service.z(tag, eventName);
    }

    public int getMaxUserProperties(String packageName) {
        return this.service.o(packageName);
    }

    public Map<String, Object> getUserProperties(String tag, String eventName, boolean includeGenerate) {
        return this.service.A(tag, eventName, includeGenerate);
    }

    public void clearConditionalUserProperty(String tag, String eventName, Bundle args) {
        this.service.I(tag, eventName, args);
    }

    public void registerListener(Listener listener) {
        this.service.b(listener);
    }

    public void setConditionalUserProperty(Bundle args) {
        this.service.c(args);
    }

    public void setUserProperty(String tag, String eventName, Object args) {
        // The trailing true is fixed, and callers cannot choose a different value through this
        // wrapper.
        this.service.g(tag, eventName, args, true);
    }

    public final void setDataCollectionEnabled(boolean isEnable) {
        this.service.e(isEnable);
    }
}
