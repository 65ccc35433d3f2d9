/*
 * Activates volume trials through a TrialStore and forwards the store's results and errors to one
 * listener. The constructor registers this manager as the store's listener, so every store
 * callback passes through onTrialLoaded or onTrialError. The listener is held weakly: while none
 * is reachable, each callback is queued as a PendingEvent, and setListener later replays the queue
 * in arrival order. activate chooses start or continue from the item's active flag and logs an
 * analytics event for started trials.
 */
package volume2;

import android.content.Context;
import android.os.Bundle;

import analytics.Analytics;
import analytics.AnalyticsBuilder;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import signin.UserData;
import store.TrialStore;
import trial2.TrialCatalog;
import trial2.TrialType;
import trial2.TrialTyped;
import trial2.VolumeTrialItem;
import volume.VolumeInfo;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/** Activates trials and forwards trial results to a listener, queueing them while no listener is set.*/
public class TrialManager<U extends UserData> implements TrialStore.Listener<VolumeTrialItem>, TrialTyped {
    /**
     * Trial type taken from the catalog; getType returns it.
     */
    private final TrialType source;

    private final TrialStore<U, VolumeInfo.VolumeType, VolumeTrialItem> trialStore;

    /**
     * FIFO queue, filled only while listener.get() returns null and emptied by setListener.
     */
    private final Queue<PendingEvent> pendingEvents = new LinkedList<>();

    /**
     * Starts empty, so callbacks arriving before setListener are queued; if the listener is
     * garbage-collected later, callbacks queue again.
     */
    private WeakReference<TrialStore.Listener<VolumeTrialItem>> listener = new WeakReference<TrialStore.Listener<VolumeTrialItem>>(null);

    TrialManager(TrialCatalog<U, VolumeInfo.VolumeType, VolumeTrialItem> reference) {
        this.source = reference.getType();
        this.trialStore = reference.getCatalog();
        trialStore.setListener(this);
    }

    /**
     * The Google-account and Facebook trials log an event. Nothing is logged when no reporter is
     * created.
     */
    private static void sendTrialEvent(Context context, VolumeTrialItem trialItem) {
        // Matching uses the enum constant's name, so any type other than these two logs nothing.
        String name = trialItem.getType().name();
        Analytics reporter = new AnalyticsBuilder().create(context);
        if (reporter != null) {
            if ("LSL_GOOGLE".equals(name)) {
                reporter.logEvent("TRIAL_GOOGLE_ACCOUNT", new Bundle());
            } else if ("FACEBOOK".equals(name)) {
                reporter.logEvent("TRIAL_FACEBOOK", new Bundle());
            }
        }
    }

    @Override public void onTrialLoaded(VolumeTrialItem value) {
        // A non-null listener gets the item at once; otherwise it waits in pendingEvents.
        final TrialStore.Listener<VolumeTrialItem> trialListener = listener.get();
        if (trialListener != null) {
            trialListener.onTrialLoaded(value);
        } else {
            pendingEvents.offer(PendingEvent.successEvent(value));
        }
    }

    @Override public TrialType getType() {
        return source;
    }

    public ActivationType getActivationType(VolumeTrialItem trialItem) {
        // An active item is continued, any other item gets a new trial.
        if (trialItem.isActive()) {
            return ActivationType.CONTINUE;
        } else {
            return ActivationType.START_NEW;
        }
    }

    public void setListener(TrialStore.Listener<VolumeTrialItem> value) {
        listener = new WeakReference<TrialStore.Listener<VolumeTrialItem>>(value);
        // Passing null only clears the listener and keeps queued events for a later listener.
        if (value != null) {
            while (!pendingEvents.isEmpty()) {
                // Each queued event is removed as it is delivered, so it reaches the listener at
                // most once.
                pendingEvents.poll().deliver(value);
            }
        }
    }

    public void activate(Context context, U userData, VolumeTrialItem trialItem) {
        final VolumeInfo.VolumeType key = trialItem.getVolumeType();
        final ActivationType activationType = getActivationType(trialItem);
        PluginLog.logDebug("startOrContinueOrProlong for " + trialItem.getVolumeType() + " with activation type " + activationType);
        switch (activationType) {
            case START_NEW: {
                PluginLog.logDebug("START_NEW trial");
                // The started trial's result comes back later through the store's callback to
                // onTrialLoaded or onTrialError.
                trialStore.startTrial(context, userData, key);
                sendTrialEvent(context, trialItem);
                break;
            }
            case CONTINUE: {
                PluginLog.logDebug("CONTINUE trial");
                trialStore.continueTrial(context, userData, trialItem.getVolumeType());
                // The continued item is reported here directly, through the same path as store
                // results, so it is delivered or queued.
                onTrialLoaded(trialItem);
                break;
            }
            case PROLONG: {
                PluginLog.logDebug("PROLONG trial");
                trialStore.prolongTrial(context, userData, key);
                sendTrialEvent(context, trialItem);
                break;
            }
        }
    }

    @Override public void onTrialError(TrialType trialType, Exception value) {
        final TrialStore.Listener<VolumeTrialItem> trialListener = listener.get();
        if (trialListener != null) {
            trialListener.onTrialError(trialType, value);
        } else {
            pendingEvents.offer(PendingEvent.errorEvent(source, value));
        }
    }

    public  enum  ActivationType { START_NEW, CONTINUE, PROLONG; }

    /**
     * Holds a queued callback: a successEvent carries the item, an errorEvent the exception.
     */
    private static class PendingEvent {
        private final TrialType source;
        private final VolumeTrialItem result;
        private final Exception error;

        private PendingEvent(TrialType source, VolumeTrialItem result, Exception error) {
            this.source = source;
            this.result = result;
            this.error = error;
        }

        static PendingEvent errorEvent(TrialType source, Exception error) {
            return new PendingEvent(source, null, error);
        }

        static PendingEvent successEvent(VolumeTrialItem result) {
            return new PendingEvent(result.getType(), result, null);
        }

        void deliver(TrialStore.Listener<VolumeTrialItem> listener) {
            // A result takes precedence over an error; an event with neither delivers nothing.
            if (result != null) {
                listener.onTrialLoaded(result);
            } else if (error != null) {
                listener.onTrialError(source, error);
            }
        }
    }

}
