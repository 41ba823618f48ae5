/*
 * Handles an incoming push intent on IntentService's worker thread. Unless the AbilitaNotifiche
 * setting is NO, it reads the message extra and shows it through Broadcast with the title
 * ffzMobile, posting the work to a handler created in onCreate.
 */
package com.jalranor.ffzMobile;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class GcmMessageHandler extends IntentService {

	String mes;
	private Handler handler;

	public GcmMessageHandler() {
		super("GcmMessageHandler");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Handler() binds to the thread that runs onCreate, so the notification is built there and
		// not on the worker thread.
		handler = new Handler();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String abil = uty.CaricaImpostazioni(getApplicationContext(),"AbilitaNotifiche");
		if (abil.equals("NO")) return;
		
		Bundle extras = intent.getExtras();
		// mes is a field shared with the posted runnable, which reads it only when it runs.
		mes = extras.getString("message");
		showNotification();
	}

	public void showNotification() {
		// Posts to the handler created in onCreate, so showNotification must not run before onCreate.
		handler.post(new Runnable() {
			@Override 
			public void run() {
				NotificaMessaggio(getApplicationContext(), "ffzMobile", mes);
			}
		});
	}
	
	public void NotificaMessaggio(Context contesto, String testo, String testo_lungo){
		new Broadcast().NotificaMessaggio(contesto, testo, testo_lungo);
	}

}
