/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served by any registry
 * here): an Android Service whose two callbacks the app overrides. No messaging server delivers
 * to it here; whoever hands it a message or a new token calls the callback.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
