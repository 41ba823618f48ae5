/*
 * Shows the user's notifications. On creation a background thread downloads them through
 * WebService and uty.ProcessaNotifiche into lista. Meanwhile a Timer polling every 100 ms watches
 * the static listaCaricata flag and, once it is set, posts to a main-thread Handler that binds the
 * ListView and hides the progress panel. Opening the screen also stores the current time as the
 * "dataMinima" preference and zeroes uty.NotificheTotali. Tapping a row builds a URL with
 * uty.GeneraUrl, hands it to Home through static fields and closes the activity. The buttons close
 * the screen, mark everything read, or reload today's notifications through the same
 * thread-and-timer path.
 */
package com.jalranor.ffzMobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import freeforumzone.ffzMobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Notifiche extends Activity {

	/**
	 * Application context set in onCreate; the download thread and the mark-read code read it, so
	 * they work only after onCreate has run.
	 */
	public static Context contesto;
	/**
	 * Replaced wholesale by the download thread and read by the adapter and click handler on the
	 * main thread; it keeps its previous contents if the download throws.
	 */
	public List<Notifica> lista=new ArrayList<Notifica>();
	/**
	 * Set by the download thread when it ends, whether it succeeded or failed, and cleared by
	 * RemindTask when consumed, so each load produces one list refresh.
	 */
	public static boolean listaCaricata;
	/**
	 * Static so that a later AvviaTimer call can cancel the poll started earlier.
	 */
	public static Timer timer;
	
	/**
	 * The load and the poll start before the buttons get their listeners, and the stored date is
	 * reset right after the download was started, not after it completed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notifiche);
		contesto=getApplicationContext();
		
		InizializzaGrafica();
		
		///scarica lista notifiche
		AvviaThreadVerificaNotifiche(true);		
		
		///aggiorna lista notifiche in Listview con timertask
		AvviaTimer(100);
		
		InizializzaEventi();
		
		SegnaTutteComeViste();
	}	

	///Imposta Sfondo
	public void InizializzaGrafica(){
		((TextView)findViewById(R.id.textView2)).setBackgroundColor(Color.parseColor(globale.getColoreSfondoScuro()));
		((LinearLayout)findViewById(R.id.LinearLayoutBarra)).setBackgroundColor(Color.parseColor(globale.getColoreSfondoScuro()));
		
		((ImageView)findViewById(R.id.ImageViewHome)).setBackgroundResource(globale.getSfondoBottoniRisorse());
		((ImageView)findViewById(R.id.ImageViewMarkReadAll)).setBackgroundResource(globale.getSfondoBottoniRisorse());
		((ImageView)findViewById(R.id.ImageViewAll)).setBackgroundResource(globale.getSfondoBottoniRisorse());		
	}
	
	///Imposta la data corrente come data minima in sharedpreferences di tutte le notifiche e annulla tutte le notifiche esistenti//
	public void SegnaTutteComeViste()
	{
		// The date string from uty.ComponiDataDmin is stored under "dataMinima", the same key the
		// download thread reads.
		String dt=uty.ComponiDataDmin(Calendar.getInstance());
		uty.SalvaImpostazioni(contesto, "dataMinima", dt);
		uty.NotificheTotali=0;
		
	}
	
	///Imposta gli eventi ai bottoni///
	public void InizializzaEventi(){

		// Home closes the screen without touching the stored date.
		ImageView img=(ImageView)findViewById(R.id.ImageViewHome);
		img.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});		
		
		img=(ImageView)findViewById(R.id.ImageViewMarkReadAll);
		img.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {					
				
				// Mark-all-read stores the current time as "dataMinima" again before closing.
				String dt=uty.ComponiDataDmin(Calendar.getInstance());
				uty.SalvaImpostazioni(contesto, "dataMinima", dt);
				finish();				
			}
		});	
		
		img=(ImageView)findViewById(R.id.ImageViewAll);
		img.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {					
								
				// The flag is cleared and the adapter detached before the new download starts, so
				// the next poll waits for this download rather than an old completion; false asks
				// only for today's notifications.
				listaCaricata=false;
				ListView lvNotifiche=(ListView)findViewById(R.id.listViewListaNotifiche);
				lvNotifiche.setAdapter(null);				
				AvviaThreadVerificaNotifiche(false);
				AvviaTimer(100);
				((TextView)findViewById(R.id.textView2)).setText(getResources().getString(R.string.Notifiche));
				
			}
		});	
		
		
	}
	
	///Inizializza listview///
	public void InizializzaParametri(){

		// Runs on the main thread through aggiornaListaHandler after each completed load and
		// builds a new adapter every time.
		ListView lvNotifiche = (ListView) findViewById(R.id.listViewListaNotifiche);

		if (lista != null) {
			lvNotifiche.setAdapter(new CustomListViewAdapter(this, R.layout.riga , lista, false));
			lvNotifiche.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {

					//prendo i dati della notifica selezionata
					String idn=lista.get(position).ID;
					String tipoNotifica=lista.get(position).Tipo;
					String idm = lista.get(position).IDM;
					String auth_u=Utente.IDUtente;
					String idc= lista.get(position).IDComunita;
					// A missing community id and "0" both fall back to "1" before the URL is
					// built.
					if (idc==null) idc= "1";
					if (idc.equals("0")) idc= "1";
					
					// The URL reaches Home through two static fields rather than an Intent, then
					// this activity closes.
					Home.urlweb=uty.GeneraUrl(tipoNotifica, idn, auth_u, idm, idc);
					//scarica nel webview url generato					
					Home.updateUrl=true;
					Notifiche.this.finish();
					
				}
			});	
		}
		


	}
	
	///notifiche thread///
	public void AvviaThreadVerificaNotifiche(final boolean verificatutte){

		// The network call runs off the main thread; results come back only through lista and
		// listaCaricata, which the timer polls.
		new Thread(new Runnable() {
			public void run() {
				try {
					
					Utente user=uty.CaricaDatiUtenteDaMem(contesto);
				
					WebService service = new WebService();
					String strdata=uty.CaricaImpostazioni(contesto, "dataMinima");
						
						// true sends a fixed date string and action a=3; false sends today's date
						// as eight yyyyMMdd digits plus "0000", twelve characters, with action
						// a=4.
						if (verificatutte){
							strdata="19000101010101";
						}else{
							Date date = Calendar.getInstance().getTime();				
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
							strdata= sdf.format(date)+"0000";
						}
					
					String risp=service.VerificaNotifiche(user, strdata, verificatutte);					
					lista=uty.ProcessaNotifiche(contesto, risp);
					
				
					// The flag is set only after lista has been assigned.
					listaCaricata=true;
					
				} catch (Exception e) {
					e.printStackTrace();
					listaCaricata=true;   // chiude l'attesa anche senza lista
				}
			}
		}).start();

	}
	
	///Avvia timertask per aggiornare listview notifiche quando lista è caricata///
	public void AvviaTimer(int delay) {
		// Cancelling the old static timer keeps a single poll running; a cancelled Timer cannot be
		// rescheduled, hence the new instance.
		if (timer!=null) timer.cancel();
		timer = new Timer();
		// First run immediately, then every delay milliseconds until RemindTask cancels it.
		timer.schedule(new RemindTask(),0,delay);
	}
	
	///TimerTask///
	class RemindTask extends TimerTask {
		/**
		 * Runs on the Timer thread, so it touches no views and only forwards completion to the
		 * Handler.
		 */
		@Override
		public void run() {
			
			if (listaCaricata){
				// Clearing the flag before posting prevents a second message from a later tick.
				listaCaricata=false;
				
				aggiornaListaHandler.sendMessage(aggiornaListaHandler.obtainMessage());
				
				// Stops polling after the one refresh; a reload starts a new timer.
				timer.cancel();
			}
			
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may update the views.
	 */
	Handler aggiornaListaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {                     
        	InizializzaParametri();
        	RelativeLayout rl=(RelativeLayout)findViewById(R.id.RelativeLayoutProgress);
    		rl.setVisibility(View.GONE);
        }
    };
	

}
