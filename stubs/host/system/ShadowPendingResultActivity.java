/*
 * Each action gets its own receiver, which drops its entry and unregisters itself on the first
 * delivery. The flags argument is ignored, though Activity.createPendingResult hands it on to the
 * system.
 */
package system;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Android system's side of {@link Activity#createPendingResult}: on a device, sending
 * that PendingIntent makes the activity manager call the activity's onActivityResult with the request
 * code and the data intent. Robolectric's activity manager gives no such PendingIntent, so this shadow
 * hands out a broadcast PendingIntent whose delivery (on the main looper) calls onActivityResult.
 * Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowPendingResultActivity extends ShadowActivity {
    private static final String ACTION_PREFIX = "system.PENDING_RESULT.";
    private static final Map<String, Entry> entries = new HashMap<>();
    private static int nextId = 0;

    private static final class Entry {
        final WeakReference<Activity> activity;
        final int requestCode;
        final Intent data;

        Entry(Activity activity, int requestCode, Intent data) {
            this.activity = new WeakReference<>(activity);
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    private static final class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Entry entry;
            synchronized (entries) {
                entry = entries.remove(intent.getAction());
            }
            context.getApplicationContext().unregisterReceiver(this);
            Activity activity = entry != null ? entry.activity.get() : null;
            if (activity != null && !activity.isDestroyed()) {
                // The extras of the intent given to send(Context, int, Intent) are filled in
                Intent data = new Intent(entry.data);
                if (intent.getExtras() != null) {
                    data.putExtras(intent.getExtras());
                }
                // send(Context, int, Intent) with any other code still gives 0 here, unlike on a
                // device.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                        ReflectionHelpers.ClassParameter.from(int.class, entry.requestCode),
                        // PendingIntent.send() sends code 0, which becomes the result code
                        ReflectionHelpers.ClassParameter.from(int.class, 0),
                        ReflectionHelpers.ClassParameter.from(Intent.class, data));
            }
        }
    }

    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        String action;
        synchronized (entries) {
            action = ACTION_PREFIX + (nextId++);
        }
        Context app = RuntimeEnvironment.getApplication();
        // an activity of an earlier run (whose late background work asks) gets a result that goes nowhere,
        // as a destroyed activity's would
        if (realActivity.getApplication() == app && !realActivity.isDestroyed()) {
            synchronized (entries) {
                entries.put(action, new Entry(realActivity, requestCode, new Intent(data)));
            }
            app.registerReceiver(new ResultReceiver(), new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        }
        return PendingIntent.getBroadcast(app, 0, new Intent(action).setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
    }
}
