// Stand-in for com.google.firebase:firebase-iid's FirebaseInstanceIdService (Google's Maven only, removed
// from current releases): the service told of a new instance-id token; it does nothing of its own.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declares no onTokenRefresh, unlike the real service.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
