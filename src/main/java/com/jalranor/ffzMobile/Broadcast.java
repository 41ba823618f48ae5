/*
 * Receives the alarm that FFZService schedules, records when it fired and starts that service
 * again. It also builds the system notification that FFZService and GcmMessageHandler show, so
 * both go through one channel, icon and tap action.
 */
package com.jalranor.ffzMobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import freeforumzone.ffzMobile.R;

import java.util.Calendar;

/**
 * Starts FFZService again, so the check repeats; ultima_data is a static shared by every instance.
 */
public class Broadcast extends BroadcastReceiver {
	public static Calendar ultima_data;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The time of each alarm is stored in the shared static before the service is restarted.
		ultima_data = Calendar.getInstance();
		context.startService(new Intent(context, FFZService.class));
	}

	// la notifica di sistema: un tocco apre la Home e la lista delle notifiche
	public void NotificaMessaggio(Context context, String tit, String tes) {
		Intent apri = new Intent(context, Home.class);
		apri.putExtra("ApriNotifiche", "SI");
		// NEW_TASK is required because the caller may pass a service or application context rather
		// than an activity. CLEAR_TOP brings an existing Home forward and removes the activities
		// above it.
		apri.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call and
		// only refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, apri,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder notifica =
				new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
						.setSmallIcon(R.drawable.icona_ffz_trasp)
						.setContentTitle(tit)
						.setContentText(tes)
						.setAutoCancel(true)
						.setContentIntent(pendingIntent);
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed at 1, so each new notification replaces the previous one instead of
		// stacking.
		notificationManager.notify(1, notifica.build());
	}
}
