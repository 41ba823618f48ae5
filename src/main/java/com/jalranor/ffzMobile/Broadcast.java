package com.jalranor.ffzMobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Receiver whose onReceive does nothing; ultima_data is a static shared by every instance.
 */
public class Broadcast extends BroadcastReceiver {
	public static Calendar ultima_data;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
	public void NotificaMessaggio(Context context, String tit, String tes) { }
}
