/*
 * Drives the news subscription end to end under Robolectric against a local NewsServer that is
 * started before each test and closed after it. It covers answering the first-start agreement
 * dialog, flipping the Settings switch, resending a subscription that failed while offline, the
 * repeating news-check alarm, and push messages handed to MessagingService. Background work queued
 * through ShadowJobIntentService only runs when a test calls idle(), so every step that should
 * reach the server or the alarm manager is followed by an idle before its assertions. Results are
 * read from the default preferences, the push ids and feed queries the server recorded, and the
 * shadow alarm and notification managers.
 */
package com.torvibex.tcplugins_ntfs_rp.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import org.robolectric.RuntimeEnvironment;

import app.news.NewsHelper;
import app.ui2.NewsAgreementDialog;

import com.torvibex.tcplugins_ntfs_rp.NewsContentActivity;
import com.torvibex.tcplugins_ntfs_rp.R;
import com.torvibex.tcplugins_ntfs_rp.RootActivity;
import com.torvibex.tcplugins_ntfs_rp.RootScreens;
import com.torvibex.tcplugins_ntfs_rp.ViewIds;
import com.torvibex.tcplugins_ntfs_rp.firebase.MessagingService;
import com.torvibex.tcplugins_ntfs_rp.utils.ConnectivityReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import newsserver.NewsServer;
import system.ShadowJobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** News subscription (agreement dialog, Settings), the periodic check and push messages. */
@RunWith(RobolectricTestRunner.class)
public class NewsSubscriptionTest {

    /**
     * The assertions read these default preferences to check what the subscription code stored
     * under its keys.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Some tests close this server and start a new one to act out going offline and back online,
     * so stopServer closes whichever instance is current.
     */
    private NewsServer server;

    @Before
    public void startServer() throws Exception {
        // Clears work a previous test left queued, so that idle() only runs jobs started by this
        // test.
        ShadowJobIntentService.reset();
        server = NewsServer.start();
    }

    @After
    public void stopServer() {
        // Queued jobs are run while the server is still up, and only then is it closed.
        ShadowJobIntentService.idle();
        server.close();
    }

    /**
     * Compares the component class name of each scheduled alarm's saved intent with NewsChecker to
     * find the news alarm. Returns null when none is armed, which lets tests check that
     * unsubscribing cancels it.
     */
    private ShadowAlarmManager.ScheduledAlarm newsAlarm() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (NewsChecker.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The first start asks whether to receive news; the answer is given, and the next start does not ask again. */
    private RootActivity answerAgreement(int buttonId) {
        // The agreement dialog is found by its tag on the first start, and buttonId chooses
        // between agree and disagree.
        RootActivity activity = RootScreens.start().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(NewsAgreementDialog.TAG);
        dialog.getDialog().findViewById(buttonId).performClick();
        // The effect of the answer runs as queued work, so it must be drained before the second
        // start and before the callers' assertions.
        ShadowJobIntentService.idle();

        // The activity returned is this second one, and callers navigate from it.
        RootActivity again = RootScreens.start().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(NewsAgreementDialog.TAG));
        return again;
    }

    @Test
    public void agreeingSubscribesAndSettingsOffUnsubscribes() {
        // Agreeing should store true under the subscription key, register exactly one push id with
        // the server and arm the repeating NewsChecker alarm.
        RootActivity activity = answerAgreement(ViewIds.agreeButton);

        assertTrue(prefs.getBoolean(NewsIntentService.KEY_NEWS_SUBSCRIPTION_2018_07, false));
        assertEquals(1, server.pushIds().size());
        assertNotNull("the 12-hourly news check is armed", newsAlarm());
        // The repeat interval must equal AlarmManager.INTERVAL_HALF_DAY, which is 12 hours.
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, newsAlarm().getIntervalMs());

        // the Settings switch turned off
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) RootScreens.open(activity, R.id.nav_settings);
        // The Settings switch uses the same key as the stored flag, so it shows as checked after
        // agreeing, and a click turns it off.
        TwoStatePreference news = settings.findPreference(NewsIntentService.KEY_NEWS_SUBSCRIPTION_2018_07);
        assertTrue(news.isChecked());
        news.performClick();
        // Unsubscribing also runs as queued work, and after it the server holds no push ids and
        // the alarm is cancelled.
        ShadowJobIntentService.idle();

        assertTrue(server.pushIds().isEmpty());
        assertNull(newsAlarm());
    }

    @Test
    public void disagreeingLeavesNewsOff() {
        answerAgreement(ViewIds.disagreeButton);

        // The default passed here is true, so the check only passes if false was actually written.
        assertFalse(prefs.getBoolean(NewsIntentService.KEY_NEWS_SUBSCRIPTION_2018_07, true));
        assertTrue(server.pushIds().isEmpty());
        assertNull(newsAlarm());
    }

    @Test
    public void aSubscriptionThatFailedOfflineIsSentAgainAtTheNextStart() throws Exception {
        // With the server closed, enabling the service cannot reach it. The request is kept under
        // KEY_PREFIX + "PENDING" and no alarm is armed.
        server.close();
        prefs.edit().putBoolean(NewsIntentService.KEY_NEWS_SUBSCRIPTION_2018_07, true).apply();
        NewsHelper.setServiceEnabled(context, true);
        ShadowJobIntentService.idle();
        assertNotNull("kept for later", prefs.getString(NewsIntentService.KEY_PREFIX + "PENDING", null));
        assertNull(newsAlarm());

        // the next start, online: RootActivity creates the news counter
        server = NewsServer.start();
        NewsHelper.createCounter(context);
        ShadowJobIntentService.idle();

        assertEquals(1, server.pushIds().size());
        assertNull(prefs.getString(NewsIntentService.KEY_PREFIX + "PENDING", null));
        assertNotNull(newsAlarm());
    }

    @Test
    public void aSubscriptionMadeOfflineIsSentWhenTheConnectionReturns() throws Exception {
        // the connectivity listeners start empty, as in a new process
        ReflectionHelpers.setStaticField(ConnectivityReceiver.class, "receiver", null);
        ((Set<?>) ReflectionHelpers.getStaticField(ConnectivityReceiver.class, "listeners")).clear();
        // The current active network is saved so it can be restored later, and a disconnected
        // Wi-Fi network is then reported in its place.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // The server is closed as well, so nothing can be registered while offline.
        server.close();
        NewsHelper.setServiceEnabled(context, true);
        ShadowJobIntentService.idle();
        assertTrue(server.pushIds().isEmpty());

        // Back online: the saved network info is restored and a connectivity broadcast is sent.
        // The main looper must be idled for the receiver to run, and then the job service for the
        // send that the receiver queues.
        server = NewsServer.start();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowJobIntentService.idle();

        assertEquals(1, server.pushIds().size());
        assertNull(prefs.getString(NewsIntentService.KEY_PREFIX + "PENDING", null));
    }

    /**
     * Returns the most recently posted notification, or null when none has been posted.
     */
    private Notification newsNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    /**
     * Checks the title of the last notification and that tapping it opens NewsContentActivity with
     * the message id extra set to 3. The default of -1 makes a missing extra fail.
     */
    private void assertNotificationOpensNewestItem() {
        Notification notification = newsNotification();
        assertNotNull(notification);
        assertEquals("New version available", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(3, open.getIntExtra("com.torvibex.tcplugins_ntfs_rp.extra.MESSAGE_ID", -1));
    }

    @Test
    public void theAlarmFetchesAndNotifiesOnce() throws Exception {
        // Both the service and the subscription flag are set before idling, so the queued work
        // arms the NewsChecker alarm.
        NewsHelper.setServiceEnabled(context, true);
        prefs.edit().putBoolean(NewsIntentService.KEY_NEWS_SUBSCRIPTION_2018_07, true).apply();
        ShadowJobIntentService.idle();

        // the alarm goes off
        newsAlarm().operation.send();
        // Sending the alarm's PendingIntent queues a check, and idling runs the fetch that posts
        // the notification.
        ShadowJobIntentService.idle();

        assertNotificationOpensNewestItem();
        // The last sync time defaults to 0, so a positive value shows that the check completed.
        assertTrue(prefs.getLong(NewsIntentService.KEY_LAST_SYNC_DATE, 0) > 0);

        // the same news does not notify twice
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling everything means any notification seen after the second firing comes from
        // that firing alone, and none may appear because the same news was already shown.
        manager.cancelAll();
        newsAlarm().operation.send();
        ShadowJobIntentService.idle();
        assertNull(newsNotification());
    }

    /** What FCM does with a push message: starts the app's messaging service with it, then waits for it to stop. */
    private void deliver(Bundle push) throws InterruptedException {
        // The service receives the push as extras on one start command (flags 0, start id 1). Its
        // work finishes off the main thread, so the loop polls every 5 ms and idles the main
        // looper each time to run posted callbacks. It stops when the service has stopped itself
        // and fails after 10 seconds.
        MessagingService service = Robolectric.buildService(MessagingService.class, new Intent().putExtras(push))
                .create().startCommand(0, 1).get();
        long deadline = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).isStoppedBySelf()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aPushMessageFetchesNewsOfTheDayBeforeAndNotifies() throws Exception {
        // Only the subscription flag is set, so the push alone must start the fetch.
        prefs.edit().putBoolean(NewsIntentService.KEY_NEWS_SUBSCRIPTION_2018_07, true).apply();
        long sent = System.currentTimeMillis();
        Bundle push = new Bundle();
        push.putString("from", "/topics/PARAGON_NEWS");
        push.putLong("google.sent_time", sent);
        push.putString("news", "1");

        deliver(push);

        assertNotificationOpensNewestItem();
        Map<String, String> query = server.feedQueries().get(server.feedQueries().size() - 1);
        // 86400000 ms is 24 hours, so the expected from parameter is the calendar date one day
        // before the send time, formatted as yyyy-MM-dd in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(sent - 86400000L)), query.get("from"));
    }

    @Test
    public void aPushMessageToAnUnsubscribedUserFetchesNothing() throws Exception {
        // No subscription flag is stored, so the user counts as unsubscribed, and this push also
        // has no from field.
        Bundle push = new Bundle();
        push.putLong("google.sent_time", System.currentTimeMillis());
        push.putString("news", "1");

        deliver(push);

        assertTrue(server.feedQueries().isEmpty());
        assertNull(newsNotification());
    }
}
