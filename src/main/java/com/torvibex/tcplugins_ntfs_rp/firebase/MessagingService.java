/*
 * Receives Firebase Cloud Messaging pushes and turns data-only messages into a local news check.
 * Messages that carry a notification payload are only logged. For the rest, if the news
 * subscription preference is on, NewsIntentService.fetchAndNotify runs directly inside the
 * callback with a start date one day before the send time.
 */
package com.torvibex.tcplugins_ntfs_rp.firebase;

import app.news.NewsManager;

import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvibex.tcplugins_ntfs_rp.PluginLog;
import com.torvibex.tcplugins_ntfs_rp.news.NewsIntentService;

import java.util.Date;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PluginLog.logDebug("From: " + message.getFrom());

        if (message.getData().size() > 0) {
            PluginLog.logDebug("Message data payload: " +
                               message.getData());
        }

        if (message.getNotification() != null) {
            PluginLog.logDebug("Message Notification Body: " +
                               message.getNotification().getBody());
        } else {
            // Reads the same preference key that NewsChecker checks, and treats an unset value as
            // off.
            if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(NewsIntentService.KEY_NEWS_SUBSCRIPTION_2018_07, false)) {
                // Looks back one day from the send time.
                NewsIntentService.fetchAndNotify(this, new Date(message.getSentTime() - DateUtils.DAY_IN_MILLIS));
            }
        }
    }

    /**
     * Runs when the messaging server reports that pending messages were deleted; the news request
     * made here has no date argument and no subscription check.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        NewsManager manager = new NewsManager(this);
        manager.getNews(this);
    }
}
