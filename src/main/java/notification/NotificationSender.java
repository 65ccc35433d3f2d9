/*
 * Builds one auto-cancelling notification with expandable text and posts it, reporting every way
 * this can fail as a NotificationException.
 */
package notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torvibex.tcplugins_ntfs_rp.DrawableIds;
import com.torvibex.tcplugins_ntfs_rp.StringIds;

import exceptions.NotificationException;

/**
 * Shows a message to the user as a notification on the app's channel. A message with the same
 * title replaces the earlier one.
 */
public final class NotificationSender {

    private NotificationSender() {
    }

    public static void send(Context context, String title, String text) throws NotificationException {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Checked first, so nothing is built when the user has turned notifications off.
        if (!manager.areNotificationsEnabled()) {
            throw new NotificationException("Notifications are turned off");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(StringIds.d0))
            .setSmallIcon(DrawableIds.i)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true);
        try {
            // The id is the title's hash code, so titles with equal hashes, such as "Aa" and "BB",
            // also replace each other; a null title fails here and is wrapped as well.
            manager.notify(title.hashCode(), builder.build());
        } catch (RuntimeException e) {
            throw new NotificationException("Notification not shown", e);
        }
    }
}
