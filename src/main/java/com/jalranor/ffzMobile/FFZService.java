/*
 * Each time the service is started, it checks on a background thread for notifications newer than
 * a stored date and shows a summary notification. It also arms a one-shot alarm so that Broadcast
 * starts it again fifteen minutes later, which keeps the cycle going. The check starts uty's fetch
 * and then polls uty's static status and counters, treating a status of 2 or more as finished.
 */
package com.jalranor.ffzMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Calendar;

public class FFZService extends Service {

    public static int v;
    /**
     * Static context, refreshed on every start and read by the worker thread through
     * VerificaNuoveNotifiche.
     */
    public static Context contesto;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        contesto = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                VerificaNuoveNotifiche();
            }
        }).start();
        // il Broadcast riavvia il servizio tra un quarto d'ora
        AlarmManager allarme = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME without WAKEUP does not wake the device; if it is asleep, the alarm
        // fires when it next wakes. set is one-shot, so the chain continues only because each
        // start arms the next alarm.
        allarme.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                PendingIntent.getBroadcast(this, 0, new Intent(this, Broadcast.class), PendingIntent.FLAG_IMMUTABLE));
        // START_STICKY_COMPATIBILITY lets the system recreate the service after it is killed, but
        // it does not guarantee that onStartCommand runs again.
        return START_STICKY_COMPATIBILITY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void VerificaNuoveNotifiche(){
        String  dataMinimaNotifica = uty.CaricaImpostazioni(contesto,"dataMinima_notifiche");
        // Any stored value shorter than two characters, including an empty one, counts as unset.
        // The date then defaults to seven days ago (run on day 15, it asks from day 8) and is
        // saved for later runs.
        if(dataMinimaNotifica.length()<2){
            Calendar dataChiediNotifiche = Calendar.getInstance();
            dataChiediNotifiche.add(Calendar.DAY_OF_MONTH, -7);
            dataMinimaNotifica=uty.ComponiDataDmin(dataChiediNotifiche);
            uty.SalvaImpostazioni(contesto,"dataMinima_notifiche",dataMinimaNotifica);
        }
        uty.statoProcessoNotifiche_service = 0;   // non leggere l'esito del controllo precedente
        uty.AvviaThread_GetNumeroNotifiche_service(contesto,dataMinimaNotifica,true);
        // wait up to 5 seconds for the background check to finish
        int tentativi = 50;
        // 50 tries of 100 ms each give at most about 5 seconds. An interrupt is only printed and
        // the loop keeps going.
        while (uty.statoProcessoNotifiche_service<2 && tentativi > 0) {
            tentativi--;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // On timeout it returns without notifying and without moving the date, so the next run
        // asks again from the same date.
        if (uty.statoProcessoNotifiche_service<2) return;

        if(uty.NotificheTotali_service>0){
            int altre = uty.Notifiche_MiPiace + uty.Notifiche_MiSegue + uty.Notifiche_PostBacheca;
            // With a total of 5, mail 1, discussions 2 and likes, follows and board posts adding
            // up to 2, this gives "FFZ (5) notifiche" and "(1) ffzmail - (2) discussioni - (2)
            // altre".
            String tit = "FFZ (" + uty.NotificheTotali_service + ") notifiche";
            String tes = "(" + uty.Notifiche_Mail+ ") ffzmail - (" + uty.Notifiche_Discussione + ") discussioni - (";
            tes += altre + ") altre";

            // The minimum date moves to now only when a notification is actually shown.
            dataMinimaNotifica=uty.ComponiDataDmin(Calendar.getInstance());
            uty.SalvaImpostazioni(contesto,"dataMinima_notifiche",dataMinimaNotifica);

            NotificaMessaggio(contesto,tit,tes);
        }
    }

    public void NotificaMessaggio(Context contesto, String tit, String tes){
        new Broadcast().NotificaMessaggio(contesto, tit, tes);
    }
}
