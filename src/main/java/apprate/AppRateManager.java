/*
 * Keeps app-rating prompt state in the private "app_rate_prefs" preferences and decides, using
 * Firebase Remote Config thresholds, whether the rating dialog should appear. One instance is
 * built through getInstance; it loads the mount and app-start timestamps, the last request time,
 * the block flag and the counters, and drops timestamps older than the remote or 60-day expiry.
 * Callers record activity with registerEvent2 and mark a shown prompt with updateLastRequestDate
 * and incrementRequestNumber. shouldShowAppRate combines isAppRateTriggered with purchase state
 * from setListeners and with the freemium counter. State-changing methods other than setListeners
 * update the field and then write the same preference key back with apply.
 */
package apprate;

import analytics.AnalyticsBuilder;
import app.billing.BillingConnector;
import app.billing.Purchase2;
import app.billing.PurchaseState;
import app.broadcast.LocalBroadcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.torvibex.tcplugins_ntfs_rp.screen.VolumesFragment;

import java.util.ArrayList;
import java.util.List;

public class AppRateManager {

    /**
     * Shared instance created lazily by getInstance; the Context given on the first call is the
     * one kept for every later call.
     */
    private static AppRateManager instance;

    public Context context;

    /**
     * Purchases supplied through setListeners and scanned by hasPurchased.
     */
    private List<Purchase2> listeners = BillingConnector.EMPTY_PURCHASES;
    private int requestNumber;
    private long lastRequestDate;
    /**
     * Millisecond timestamps, persisted as the list's toString form and read back by
     * deserializeEvents.
     */
    private ArrayList<Long> mountEvents;
    private ArrayList<Long> appStartEvents;
    private boolean blockAppRate;
    private int freemiumUsed ;
    private final int defaultRequestCount;
    private final boolean unusedFlag;
    /**
     * Construction time, used as the default last request date when nothing is stored; reset moves
     * it to the reset time.
     */
    private long initTime = System.currentTimeMillis();
    private final int defaultCounter = 0;
    private final long defaultExpiringTimeLimit = 60 * 24 * 3600000L; //60 days
    private final ArrayList<Long> defaultMountEvents = new ArrayList<>();
    private final ArrayList<Long> defaultAppStartEvents = new ArrayList<>();

    public enum DialogButton {
        Text,
        Ok,
        No
    }

    private AppRateManager(Context context) {
        defaultRequestCount = 0;
        unusedFlag = false;

        this.context = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE);
        FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();


        // can be overridden by firebase
        long expiringTimeLimit = defaultExpiringTimeLimit;
        String expiringTimeLimitKey = "expiringTimeLimit";
        try {
            // If the remote value does not parse as a long, the 60-day default stays in force.
            expiringTimeLimit = Long.parseLong(firebaseConfig.getString(expiringTimeLimitKey));
        } catch (NumberFormatException e) {
            // keep the default limit
        }

        try {
            // SharedPreferences.getString throws ClassCastException when the key holds a
            // non-string value, and the empty default list is used instead.
            mountEvents = deserializeEvents(sharedPreferences.getString("mountEventList", defaultMountEvents.toString()));
        } catch (ClassCastException e) {
            mountEvents = defaultMountEvents;
        }
        // filterRecentEvents returns a new list, so later additions never touch the default list,
        // even when the fallback above was taken.
        mountEvents = filterRecentEvents(mountEvents, expiringTimeLimit);
        try {
            appStartEvents = deserializeEvents(sharedPreferences.getString("appStartEventList", defaultAppStartEvents.toString()));
        } catch (ClassCastException e) {
            appStartEvents = defaultAppStartEvents;
        }
        appStartEvents = filterRecentEvents(appStartEvents, expiringTimeLimit);
        // When no date is stored, the construction time is returned and persisted at once, so the
        // request interval runs from the first launch instead of restarting on every launch.
        lastRequestDate = sharedPreferences.getLong("lastRequestDateEvent", initTime);
        if (lastRequestDate == initTime)
            sharedPreferences.edit().putLong("lastRequestDateEvent", initTime).apply();
        blockAppRate = sharedPreferences.getBoolean("blockAppRate", false);
        requestNumber = sharedPreferences.getInt("request_number", defaultCounter);
        freemiumUsed = sharedPreferences.getInt("freemiumUsed", defaultCounter);
    }

    /**
     * Parses the ArrayList.toString form written by registerEvent2 and reset: brackets are
     * stripped, the text is split on commas and each piece is trimmed, so "[100, 250]" gives [100,
     * 250]. Empty and unparseable pieces are skipped, so "[]" gives an empty list.
     */
    private ArrayList<Long> deserializeEvents(String serialEventList){
        ArrayList<Long> events = new ArrayList<>();
        String[] sevents = serialEventList.replace("[", "").replace("]", "").split(",");
        for (String s : sevents){
            if (s.isEmpty())
                continue;
            try {
                events.add(Long.valueOf(s.trim()));
            } catch (Exception e){
                // skip malformed entries
            }
        }
        return events;
    }

    public static int getDisplayOrder(){
        // Integer.parseInt throws NumberFormatException if the remote value is not an integer, and
        // nothing here catches it.
        return Integer.parseInt(FirebaseRemoteConfig.getInstance().getString("displayOrder"));
    }
    public static AppRateManager getInstance(Context context) {
        if (null == instance) {
            instance = new AppRateManager(context);
        }
        return instance;
    }

    /**
     * Maps the dialog element to its remote key, then uses LocalizedRemoteConfig to return the
     * entry for the device language from the JSON stored there.
     */
    public static String getButtonText(DialogButton type) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String fieldName;
        switch (type) {
            case Text:
                fieldName = "apprateRequestText_localized";
                break;
            case Ok:
                fieldName = "apprateOkButtonText_localized";
                break;
            case No:
                fieldName = "apprateNoButtonText_localized";
                break;
            default:
                throw new IllegalArgumentException();
        }

        return LocalizedRemoteConfig.getLocalizedValue(remoteConfig,fieldName);
    }

    /**
     * Builds multi-line text of the raw remote values followed by the manager's toString; the call
     * creates the instance if none exists yet.
     */
    public static String getDebugInfo(Context context) {
        FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
        final String autoTrigger = "enableApprateDialog";
        final String mountEventLimit = "mountEventLimit";
        final String appStartEventLimit = "appStartEventLimit";
        final String interval = "requestIntervalLimit";
        final String expireTime = "expiringTimeLimit";
        final String influentialTime = "influentialTimeLimit";
        final String freemiumLimitCount = "freemiumUsingLimit";
        final String displayOrder = "displayOrder";
        final String audienceGroup = "audienceGroup";

        return "FB audience group : " + firebaseConfig.getString(audienceGroup) + "\n" +
                "FB enable : " + firebaseConfig.getBoolean(autoTrigger) + "\n" +
                "FB mount limit : " + firebaseConfig.getString(mountEventLimit) + "\n" +
                "FB start limit : " + firebaseConfig.getString(appStartEventLimit) + "\n" +
                "FB time interval : " + firebaseConfig.getString(interval) + "\n" +
                "FB order id : " + firebaseConfig.getString(displayOrder) + "\n" +
                "FB expiring time : " + firebaseConfig.getString(expireTime) + "\n" +
                "FB influential time : " + firebaseConfig.getString(influentialTime) + "\n" +
                "FB freemium limit : " + firebaseConfig.getString(freemiumLimitCount) + "\n" +
                getInstance(context).toString();
    }

    /**
     * Returns the events that are younger than the given limit.
     * @param events event timestamps
     * @param limit age limit in milliseconds*/
    private ArrayList<Long> filterRecentEvents(ArrayList<Long> events, Long limit) {
        ArrayList<Long> filterEvents = new ArrayList<>();
        long currentDate = System.currentTimeMillis();
        for (Long event : events) {
            // Keeps only events strictly younger than the limit: with limit 1000 and now 5000, an
            // event at 4001 stays and one at 4000 is dropped.
            if ((currentDate - event) < limit) {
                filterEvents.add(event);
            }
        }
        return filterEvents;
    }

    /**
     * Persists the block flag; isAppRateTriggered then returns false until reset clears it.
     */
    public void blockAppRate() {
        blockAppRate = true;
        context.getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE).edit().putBoolean("blockAppRate", blockAppRate).apply();
    }

    public boolean isFreemiumLimitReached(){
        int limit = Integer.parseInt(FirebaseRemoteConfig.getInstance().getString("freemiumUsingLimit"));
        // The comparison is strict: with a remote limit of 3, four uses reach the limit and three
        // do not. The limit is parsed again on each call.
        return freemiumUsed > limit;
    }

    /**
     * True when any non-null purchase reports PurchaseState.PURCHASED; an empty list gives false.
     */
    public boolean hasPurchased(){
        boolean hasPurchased = false;

        for (Purchase2 listener: listeners){
            if (listener != null) {
                boolean isPurchaseStateOK = PurchaseState.PURCHASED.equals(listener.getPurchaseState());
                hasPurchased = hasPurchased || isPurchaseStateOK;
            }
        }
    return hasPurchased;
    }
    /**
     * All four conditions must hold: not blocked, more than requestIntervalLimit ms since the last
     * request, and strictly more app starts and more mounts than the remote limits inside the
     * influentialTimeLimit window. With a mount limit of 2, three mounts in the window pass and
     * two do not.
     */
    public boolean isAppRateTriggered() {
        FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
        String mountEventLimit = "mountEventLimit";
        String appStartEventLimit = "appStartEventLimit";
        String interval = "requestIntervalLimit";
        String influentialTime = "influentialTimeLimit";
        int maxMountEventsLimit = Integer.parseInt(firebaseConfig.getString(mountEventLimit));
        int maxAppStartEventsLimit = Integer.parseInt(firebaseConfig.getString(appStartEventLimit));
        long maxTimeIntervalLimit = Long.parseLong(firebaseConfig.getString(interval));
        // The interval counts from lastRequestDate, which updateLastRequestDate and reset move
        // forward.
        boolean isTimeIntervalLimitReached = (lastRequestDate + maxTimeIntervalLimit) < System.currentTimeMillis();

        long influentialTimeLimit = Long.parseLong(firebaseConfig.getString(influentialTime));

        // Counted against the influential window, which is separate from the expiry applied at
        // load; the stored lists are not trimmed here.
        int currentMountEventCount = filterRecentEvents(mountEvents, influentialTimeLimit).size();
        int currentAppStartEventCount = filterRecentEvents(appStartEvents, influentialTimeLimit).size();

        return !blockAppRate &&
                isTimeIntervalLimitReached &&
                currentAppStartEventCount > maxAppStartEventsLimit &&
                currentMountEventCount > maxMountEventsLimit;
    }

    /**
     * Analytics snapshot; the counts cover every event held in memory, and those events were
     * age-filtered only at construction.
     */
    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        bundle.putInt("mount_event", mountEvents.size());
        bundle.putInt("appstart_event", appStartEvents.size());
        bundle.putLong("last_request_date", lastRequestDate);
        bundle.putLong("request_id", requestNumber);
        bundle.putInt("freemium_counter", freemiumUsed);
        bundle.putString("audienceGroup", FirebaseRemoteConfig.getInstance().getString("audienceGroup"));
        return bundle;
    }

    public void logEvent(Context context, String eventTag){
        AnalyticsBuilder analyticsBuilder = new AnalyticsBuilder();
        // The application context is handed to the analytics builder rather than the caller's
        // context.
        Context aContext = context.getApplicationContext();
        Bundle bundle = toBundle();
        analyticsBuilder.build(aContext).logEvent(eventTag, bundle);
    }

    /**
     * Records an event by tag: a timestamp is appended to the mount or app-start list, or the
     * freemium counter is incremented, and the changed value is persisted at once. Any other tag
     * is ignored.
     */
    public void registerEvent2(String tag) {
        Long event = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE);

        if ("mountEventList".equals(tag)) {
            mountEvents.add(event);
            // The toString form written here is what deserializeEvents parses on the next
            // construction.
            sharedPreferences.edit().putString("mountEventList", mountEvents.toString()).apply();
        } else if ("appStartEventList".equals(tag)) {
            appStartEvents.add(event);
            sharedPreferences.edit().putString("appStartEventList", appStartEvents.toString()).apply();
        } else if ("freemiumUsed".equals(tag)) {
            freemiumUsed++;
            sharedPreferences.edit().putInt("freemiumUsed", freemiumUsed).apply();
        }
    }

    /**
     * Call after a prompt is shown; this restarts the interval checked by isAppRateTriggered.
     */
    public void updateLastRequestDate() {
        lastRequestDate = System.currentTimeMillis();
        context.getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE).edit().putLong("lastRequestDateEvent", lastRequestDate).apply();
    }

    public void incrementRequestNumber() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE);
        requestNumber = requestNumber + 1;
        sharedPreferences.edit().putInt("request_number", requestNumber).apply();
    }

    /**
     * Restores every field to its starting value and writes each key back with its own apply. The
     * lists are fresh copies, so later additions leave the default lists empty.
     */
    public void reset() {
        mountEvents = new ArrayList<>(defaultMountEvents);
        appStartEvents = new ArrayList<>(defaultAppStartEvents);
        blockAppRate = false;
        requestNumber = defaultCounter;
        // initTime moves too, so the reset time becomes the new start of the request interval.
        lastRequestDate = initTime = System.currentTimeMillis();
        freemiumUsed = defaultRequestCount;

        SharedPreferences sharedPreferences = context.getSharedPreferences("app_rate_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("mountEventList", defaultMountEvents.toString()).apply();
        sharedPreferences.edit().putString("appStartEventList", defaultAppStartEvents.toString()).apply();
        sharedPreferences.edit().putInt("request_number", defaultCounter).apply();
        sharedPreferences.edit().putBoolean("blockAppRate", false).apply();
        sharedPreferences.edit().putLong("lastRequestDateEvent", initTime).apply();
        sharedPreferences.edit().putInt("freemiumUsed", defaultRequestCount).apply();
    }

    /**
     * True when the trigger fires and the user has either a purchase or freemium use past the
     * limit; the run_apprate_dialog_on_start_forever flag in the default preferences forces true.
     * isAppRateTriggered runs first, so its remote parsing happens even when that flag is set.
     */
    public boolean shouldShowAppRate() {
        boolean apprateTriggered = isAppRateTriggered();
        boolean enableApprateDialog = hasPurchased() || isFreemiumLimitReached();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean start_apprate_forever = prefs.getBoolean("run_apprate_dialog_on_start_forever", false);
        return (apprateTriggered && enableApprateDialog) || start_apprate_forever;
    }

    /**
     * A non-empty list sends VOLUMES_CHANGED_ACTION before the list is stored; an empty list
     * replaces the old one without a broadcast.
     */
    public void setListeners(List<Purchase2> listeners) {
        if (listeners.size() > 0) {
            LocalBroadcast.getInstance(context).sendBroadcast(new Intent(VolumesFragment.VOLUMES_CHANGED_ACTION));
        }
        this.listeners = listeners;
    }

    @Override
    public String toString() {
        // Debug text of the in-memory state, including the milliseconds since the last request and
        // the current purchase check.
        long currentDate = System.currentTimeMillis();
       return "request_number : " + requestNumber + ";\n" +
               "lastRequestDateEvent : " + lastRequestDate +
               "(from last " + (currentDate - lastRequestDate) + ");\n" +
               "blockAppRate : " + blockAppRate + ";\n" +
               "mountEventList : " + mountEvents.toString() + ";\n" +
               "appStartEventList : " + appStartEvents.toString() + ";\n" +
               "freemiumUsed : " + freemiumUsed + ";\n" +
               "Purchase checking : " + hasPurchased() + ";";
    }


}
