/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served by any registry here).
 * getToken() answers a completed Play services Task with this device's token: one made on the
 * first call and kept for the life of the process, as no messaging server is reachable.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }
}
