/*
 * Runs news subscription and notification work as a JobIntentService, and its static helpers
 * enqueue intents for four actions. Subscribe and unsubscribe call NewsApi with the analytics push
 * id; on success they turn the NewsChecker alarm on or off, and on failure the action is stored in
 * preferences and replayed later by an ensure-state request or a connectivity change.
 * Fetch-and-notify asks NewsManager for the latest item since a date and shows it only when
 * NewsRepository.markNotified agrees. The shown message id is saved so the notification can be
 * cancelled selectively, and every enqueue uses the same job id, as JobIntentService expects.
 */
package com.torvibex.tcplugins_ntfs_rp.news;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.news.NewsApi;
import app.news.NewsItem;
import app.news.NewsManager;
import app.news.NewsRepository;
import app.util.AppUtils;

import analytics.AnalyticsBuilder;

import com.torvibex.tcplugins_ntfs_rp.ColorIds;
import com.torvibex.tcplugins_ntfs_rp.DrawableIds;
import com.torvibex.tcplugins_ntfs_rp.MipmapIds;
import com.torvibex.tcplugins_ntfs_rp.NewsContentActivity;
import com.torvibex.tcplugins_ntfs_rp.StringIds;
import com.torvibex.tcplugins_ntfs_rp.utils.ConnectivityReceiver;

import java.util.Date;

public class NewsIntentService extends JobIntentService implements ConnectivityReceiver.ConnectivityListener {

    private static final String ACTION_PREFIX = "com.torvibex.tcplugins_ntfs_rp.news.action.";
    public static final String KEY_PREFIX = "com.torvibex.tcplugins_ntfs_rp.news.key.";

    public  static final String KEY_NEWS_SUBSCRIPTION_2018_07 = "news_subscription_2018_07";

    private static final String KEY_PENDING = KEY_PREFIX + "PENDING";
    /**
     * Evaluates to the same string as KEY_PREFIX + "NOTIFICATION_MESSAGE_ID".
     */
    private static final String KEY_NOTIFICATION_MESSAGE_ID = "com.torvibex.tcplugins_ntfs_rp.news.key" +
                                                              ".NOTIFICATION_MESSAGE_ID";
    public static final String KEY_DATE_FROM = KEY_PREFIX + "DATE_FROM";
    public static final String KEY_LAST_SYNC_DATE = KEY_PREFIX + "LAST_SYNC_DATE";

    private static final String ACTION_SUBSCRIBE = ACTION_PREFIX + "SUBSCRIBE";
    private static final String ACTION_UNSUBSCRIBE = ACTION_PREFIX + "UNSUBSCRIBE";
    private static final String ACTION_ENSURE_STATE = ACTION_PREFIX + "ENSURE_STATE";
    private static final String ACTION_FETCH_AND_NOTIFY = ACTION_PREFIX + "FETCH_AND_NOTIFY";

    /**
     * Because the id is fixed, each new news notification replaces the previous one instead of
     * stacking beside it.
     */
    private static final int NOTIFY_ID = 14325;

    private final NewsApi subscriptionStore;

    public NewsIntentService() {
        super();

        subscriptionStore = new NewsApi(1156);
    }

    /**
     * An intent with an unknown or missing action falls through every branch with no effect.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        // The push id is looked up for every action, though only subscribe and unsubscribe use it.
        String userId = new AnalyticsBuilder()
            .withContext(this)
            .getPushId();

        if (ACTION_SUBSCRIBE.equals(action)) {
            int[] catalogIds = NewsManager.getCatalogIds(this);
            boolean testEnabled = NewsManager.isTestNewsEnabled(this);

            // When signIn returns false, the action is kept as pending and retried later instead
            // of arming the alarm.
            boolean ready = subscriptionStore.signIn(userId, catalogIds, testEnabled);
            if (ready) {
                clearPendingAction();
                NewsChecker.scheduleAlarm(this, true);
            } else {
                waitForConnectivity(action);
            }
        } else if (ACTION_UNSUBSCRIBE.equals(action)) {
            boolean ready = subscriptionStore.signOut(userId);
            if (ready) {
                clearPendingAction();
                NewsChecker.scheduleAlarm(this, false);
            } else {
                waitForConnectivity(action);
            }
        } else if (ACTION_ENSURE_STATE.equals(action)) {
            resumePendingAction();
        } else if (ACTION_FETCH_AND_NOTIFY.equals(action)) {
            // A missing KEY_DATE_FROM extra defaults to 0, the epoch.
            fetchAndNotify(this,
                           new Date(intent.getLongExtra(KEY_DATE_FROM, 0)));
        }
    }

    /**
     * Also called directly from MessagingService, outside the job queue. An item for which
     * markNotified returns false produces no notification.
     */
    public static void fetchAndNotify(ContextWrapper context, Date dateFrom) {
        NewsManager newsManager = new NewsManager(context);
        NewsItem news = newsManager.getLatestNews(context, dateFrom);

        if (news != null) {
            NewsRepository newsRepository = new NewsRepository(context);
            if (newsRepository.markNotified(news.getId())) {
                showNotification(context, news.getTitle(), news.getBody(), news.getId());
            }
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFY_ID);

        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .remove(KEY_NOTIFICATION_MESSAGE_ID)
            .apply();
    }

    /**
     * Cancels only when messageId equals the id saved by showNotification; with nothing saved, the
     * stored value reads as -1.
     */
    public static void cancelNotificationIfMatches(Context context, int messageId) {
        int notificationMessageId = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt(KEY_NOTIFICATION_MESSAGE_ID, -1);
        if (messageId == notificationMessageId) {
            cancelNotification(context);
        }
    }

    private static void showNotification(Context context, String title, String text, int messageId) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with this message's id and title.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                                                 NewsContentActivity.createIntent(context, messageId, title),
                                                 PendingIntent.FLAG_UPDATE_CURRENT | AppUtils.immutableFlag);

        float density = context.getResources().getDisplayMetrics().density;

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), MipmapIds.largeIcon);
        // Scales the launcher mipmap to 64 dp; at density 2.0 that is 128 by 128 pixels.
        int iconSize = (int)(64 * density);
        icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, true);

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context, context.getString(StringIds.channelId))
                .setSmallIcon(DrawableIds.smallIcon)
                .setLargeIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(Html.fromHtml(text))
                .setColor(ContextCompat.getColor(context, ColorIds.accent))
                .setContentIntent(intent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder)
            .bigText(Html.fromHtml(text));

        builder.setStyle(bigTextStyle);

        NotificationManager manager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

        manager.notify(NOTIFY_ID, builder.build());

        // Saved after notify so that cancelNotificationIfMatches can later compare against it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(KEY_NOTIFICATION_MESSAGE_ID, messageId)
            .apply();
    }

    /**
     * The action is saved even when already online, but the listener is registered only when
     * offline; while online, a retry waits for the next ensure-state request.
     */
    private void waitForConnectivity(String action) {
        savePendingAction(action);

        if (!AppUtils.isNetworkConnected(this)) {
            ConnectivityReceiver.addListener(this, this);
        }
    }

    /**
     * Re-enqueues the saved action as a new job instead of running it inline; the key stays set
     * until a later subscribe or unsubscribe succeeds and clears it.
     */
    private void resumePendingAction() {
        String action = PreferenceManager.getDefaultSharedPreferences(this)
            .getString(KEY_PENDING, null);
        if (!TextUtils.isEmpty(action)) {
            Intent intent = new Intent(this, NewsIntentService.class)
                .setAction(action);
            JobIntentService.enqueueWork(this, NewsIntentService.class, 1000, intent);
        }
    }

    /**
     * Only one pending action is kept, so a later failure overwrites an earlier one; for example,
     * a failed unsubscribe after a failed subscribe leaves only unsubscribe pending.
     */
    private void savePendingAction(String action) {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putString(KEY_PENDING, action)
            .apply();
    }

    private void clearPendingAction() {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .remove(KEY_PENDING)
            .apply();
    }

    /**
     * Enqueues the sign-in job and logs the analytics subscription event at once, before the job's
     * outcome is known.
     */
    public static void subscribe(Context context) {
        Intent intent = new Intent(context, NewsIntentService.class)
            .setAction(NewsIntentService.ACTION_SUBSCRIBE);
        JobIntentService.enqueueWork(context, NewsIntentService.class, 1000, intent);

        new AnalyticsBuilder()
            .withContext(context)
            .subscribe("PARAGON_NEWS");
    }

    public static void unsubscribe(Context context) {
        Intent intent = new Intent(context, NewsIntentService.class)
            .setAction(NewsIntentService.ACTION_UNSUBSCRIBE);
        JobIntentService.enqueueWork(context, NewsIntentService.class, 1000, intent);

        new AnalyticsBuilder()
            .withContext(context)
            .unsubscribe("PARAGON_NEWS");
    }

    /**
     * Also sends an explicit broadcast to NewsChecker; with no boot action set, it re-arms the
     * alarm as inactive if unsubscribed, or queues a fetch when subscribed and online.
     */
    public static void scheduleStateCheck(Context context) {
        Intent intent = new Intent(context, NewsIntentService.class)
            .setAction(ACTION_ENSURE_STATE);
        JobIntentService.enqueueWork(context, NewsIntentService.class, 1000, intent);

        context.sendBroadcast(new Intent(context, NewsChecker.class));
    }

    static Intent createFetchIntent(Context context, Date dateFrom) {
        Intent intent = new Intent(context, NewsIntentService.class)
            .setAction(ACTION_FETCH_AND_NOTIFY)
            .putExtra(KEY_DATE_FROM, dateFrom.getTime());
        return intent;
    }

    @Override
    public void onConnectivityChanged() {
        ConnectivityReceiver.removeListener(this, this);
        resumePendingAction();
    }
}
