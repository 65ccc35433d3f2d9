// Stand-in for com.google.firebase:firebase-messaging's RemoteMessage (Google's Maven only): one push
// message read from the extras FCM delivers ("from", "google.sent_time", "gcm.notification.body", and
// the data keys).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public long getSentTime() {
        Object value = bundle.get("google.sent_time");
        return value instanceof Long ? (Long) value : value != null ? Long.parseLong(value.toString()) : 0;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, String.valueOf(bundle.get(key)));
            }
        }
        return data;
    }

    public Notification getNotification() {
        // Only the body is kept, and its key alone makes a notification; the real Notification
        // also carries a title and other fields.
        return bundle.containsKey("gcm.notification.body") ? new Notification(bundle.getString("gcm.notification.body")) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
