/*
 * Static helpers that tell the user about problems through a Context. One sends an error
 * notification through NotificationSender. One shows a separate toast for each way that opening an
 * intent's document can fail. One builds an ongoing notification with NotificationCompat and
 * publishes it through NotificationPublisher. The methods share no state and can be called in any
 * order.
 */
package com.torvibex.tcplugins_ntfs_rp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import exceptions.NotificationException;
import notification.NotificationSender;
import resources.NotificationStrings;
import app.util.AppUtils;

import com.galmefen.storage_sdk.NotificationPublisher;

public class NotificationUtils {

    public static void showErrorMessage(Context context)
    {
        // A NotificationException is swallowed, so callers never learn that the message was not
        // sent.
        try {
            NotificationSender.send(context, context.getString(StringIds.R0), context.getString(NotificationStrings.safErrorMessage));
        }
        catch (NotificationException ignored){
        }
    }

    public static void openLink(Context context, Intent intent){
        try {
            // Only the intent's data URI reaches DocumentOpener, and each failure type below maps
            // to its own toast string.
            DocumentOpener.getInstance().open(context, intent.getData());
        } catch (ActivityNotFoundException ignored) {
            AppUtils.showToastText(context, context.getString(StringIds.p));
        } catch (DocumentOpener.ProviderMismatchException e) {
            AppUtils.showToastText(context, context.getString(StringIds.L1));
        } catch (DocumentOpener.UnsupportedMimeException e) {
            AppUtils.showToastText(context, context.getString(StringIds.q));
        }
    }

    /**
     * Show notification
     */
    public static void showNotification(Context context)
    {
        // The second constructor argument is the notification channel id.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(StringIds.d0));
        mBuilder.setSmallIcon(DrawableIds.i);
        mBuilder.setContentTitle(context.getString(StringIds.e));
        // Because the notification is ongoing, the user cannot swipe it away.
        mBuilder.setOngoing(true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        NotificationPublisher.publish(mBuilder.build());
    }

}
