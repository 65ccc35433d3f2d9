// Stand-in for com.google.firebase:firebase-iid's FirebaseInstanceId (Google's Maven only, removed from
// current releases): the app instance's push token, made once and kept in the app's private
// preferences, so it stays the same across runs as a real token does.
package com.google.firebase.iid;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = AppGlobals.getInitialApplication()
                .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            // Here the token is 32 hex digits of a random UUID, made on the device; the library's
            // token comes from Firebase and can be null at first.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
