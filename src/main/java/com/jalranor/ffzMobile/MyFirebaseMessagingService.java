/*
 * Receives Firebase Cloud Messaging events. A data payload schedules MyJobService through
 * JobScheduler, and a notification payload is shown as a local notification that opens Home. A
 * refreshed token is loaded together with stored user data and passed to Home for registration.
 */
package com.jalranor.ffzMobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import freeforumzone.ffzMobile.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data and notification checks are independent, so a message that carries both
        // schedules the job and also shows the notification.
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);

        sendRegistrationToServer(s);
    }

    private void scheduleJob() {
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job id is 0, so scheduling again replaces a pending job with the same id.
        // NETWORK_TYPE_ANY makes the job wait for any connection.
        scheduler.schedule(new JobInfo.Builder(0, new ComponentName(this, MyJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /**
     * Only logs a line.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
        // Stored user data is loaded into uty before the token reaches Home.RegistraToken.
        uty.CaricaDatiUtenteDaMem(this);
        Home.RegistraToken(token);
    }

    /**
     * Shows the body of a notification message received while the app is in the foreground.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, Home.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire only once. CLEAR_TOP reuses an existing Home
        // and drops the activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.fcm_message))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // On API 21 and later, the small icon set in the builder is replaced by the transparent
        // icon and an accent color with alpha 0 and RGB 43, 108, 165. Older versions keep
        // ic_launcher.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            notificationBuilder.setSmallIcon(R.drawable.icona_ffz_trasp);
            notificationBuilder.setColor(Color.argb( 0, 43, 108, 165));
        }
        else{
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, the channel must exist before notify. Creating it again with an
            // existing id does not reset the user's settings for that channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Id 0 makes each message replace the previous one. It differs from Broadcast's id 1, so
        // both notifications can be shown at once.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
	
}
