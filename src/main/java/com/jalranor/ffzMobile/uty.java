/*
 * Static helpers for a forum client: they read and write string settings, build timestamp strings,
 * and parse the server's notification replies. A notification fetch runs on a new thread: it loads
 * credentials from settings, calls WebService, and passes the reply to ProcessaNumerNotifiche.
 * That method writes per-category counts and a total into shared static fields, and the thread
 * marks completion in a state field. ProcessaNotifiche turns a bracketed list of objects into
 * Notifica items with icons, and GeneraUrl maps a notification type to a mobile page URL.
 */
package com.jalranor.ffzMobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import freeforumzone.ffzMobile.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class uty {
	/**
	 * Built once when the class initialises, so a later change to globale.getUrl() is not picked
	 * up here.
	 */
	public static String path = globale.getUrl()+"mobile/";
	
	public static int NotificheTotali_service = 0;
	/**
	 * 0 until a run starts; a thread sets it to 1 on entry and to 2 only after a reply was parsed,
	 * so an early return leaves it at 1.
	 */
	public static int statoProcessoNotifiche_service = 0;
	public static int NotificheTotali = 0;
	public static int statoProcessoNotifiche = 0;
	/**
	 * Counts thread runs that took Lock, across both the UI and the service variants.
	 */
	static int eseg = 0;
	public static int Notifiche_PostBacheca = 0;
	public static int Notifiche_MiPiace = 0;
	public static int Notifiche_MiSegue = 0;
	public static int Notifiche_Mail = 0;
	public static int Notifiche_Discussione = 0;
	public static String dati = "";
	/**
	 * Lock serialises the two fetch threads; LockNumeri guards the shared counters written by
	 * ProcessaNumerNotifiche.
	 */
	private static Object Lock = new Object();
	private static Object LockNumeri = new Object();
	
	/**
	 * Null or empty input gives 0; any other text goes straight to Integer.parseInt, so
	 * surrounding spaces or non-digits raise NumberFormatException to the caller.
	 */
	public static int ConvertToInt32(String Stringa)
	{
		if (Stringa!=null && Stringa.length()>=1)
		{
            return Integer.parseInt(Stringa);
     	}
		else
		{
			return 0;
		}
	}
	/**
	 * Produces a 14-digit yyyyMMddHHmmss string; Calendar.MONTH is zero-based, so index 0 becomes
	 * "01".
	 */
	public static String ComponiDataDmin(Calendar data)
	{
		String dtStartMin = String.format("%04d", data.get(Calendar.YEAR));
		dtStartMin += String.format("%02d", (data.get(Calendar.MONTH)+1));
		dtStartMin += String.format("%02d", data.get(Calendar.DAY_OF_MONTH));
		dtStartMin += String.format("%02d", data.get(Calendar.HOUR_OF_DAY));
		dtStartMin += String.format("%02d", data.get(Calendar.MINUTE));
		dtStartMin += String.format("%02d", data.get(Calendar.SECOND));
		return dtStartMin;
	}
	/**
	 * The year is formatted whole, and substring(2) then drops its first two digits, leaving six
	 * characters, yyMMdd, for a four-digit year; a month index of 11 gives "12".
	 */
	public static String ComponiDataExpired(Calendar data)
	{
		String dtStartMin = String.format("%02d", data.get(Calendar.YEAR));
		dtStartMin += String.format("%02d", (data.get(Calendar.MONTH)+1));
		dtStartMin += String.format("%02d", data.get(Calendar.DAY_OF_MONTH));
		dtStartMin = dtStartMin.substring(2,dtStartMin.length());
		return dtStartMin;
	}
	/**
	 * commit() writes synchronously before returning; its boolean result is ignored.
	 */
	public static void SalvaImpostazioni(Context con,String key,String val)
    {
    	SharedPreferences prefs = con.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        
        
        // Commit the edits!
        editor.commit();
    }
	/**
	 * A missing key yields "", which callers test with equals("") instead of checking for null.
	 */
	public static String CaricaImpostazioni(Context con,String key)
    {
    	SharedPreferences prefs = con.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }
	/**
	 * Returns null unless the first "]" follows the first "["; the parameter hides the static
	 * field dati, which stays untouched.
	 */
	public static List<Notifica> ProcessaNotifiche(Context con,String dati) 
	{
    	  if (dati!=null && dati.length()>=1 && dati.indexOf("]")>dati.indexOf("["))
    	  {
			  dati = dati.substring(dati.indexOf("[")+1,dati.indexOf("]"));
    		  // Objects are split on "},", then braces and CRLF are stripped; "[]" still yields
    		  // one Notifica with no fields set.
    		  String[] righe = dati.split("\\},");
			  List<Notifica> lista_notifiche = new ArrayList<Notifica>();
			  for (int i=0;i<righe.length;i++)
			  {
				      Notifica notifica_corrente = new Notifica();
					  String riga = righe[i];
					  riga = riga.replace("{", "");
					  riga = riga.replace("}", "");
					  riga = riga.replace("\r\n", "");
					  // Example: "\"Tipo\":\"3\",\"ID\":\"12\"" splits into two pairs, and a comma
					  // inside a value is kept unless a quote follows it.
					  String[] coppie = riga.split(",(?=\\s*\")");   // solo le virgole prima di una chiave
					  for (int j=0;j<coppie.length;j++)
					  {
						  String coppia = coppie[j];
						  // Splitting on the closing quote plus colon leaves the quoted key in
						  // param[0]; only param[1] is used, so a value containing "\": is cut
						  // short.
						  String[] param = coppia.split("\":");
						  if (param.length>=2)
						  {
							  param[0] = param[0].replace("\"", "");
							  param[0] = param[0].replace(" ", "");
							  param[1] = param[1].replace("\"", "");
							  if (param[0].equals("Tipo"))
							  {
								  notifica_corrente.Tipo = param[1];
							  }
							  else if (param[0].equals("ID"))
							  {
								  notifica_corrente.ID = param[1];  
							  }
							  else if (param[0].equals("Stato"))
							  {
								  notifica_corrente.Stato = param[1]; 
							  }
							  else if (param[0].equals("Data"))
							  {
								  notifica_corrente.Data = param[1]; 
							  }
							  else if (param[0].equals("Agg"))
							  {
								  notifica_corrente.Agg = param[1]; 
							  }
							  else if (param[0].equals("Titolo"))
							  {
								  notifica_corrente.Titolo = param[1]; 
							  }
							  else if (param[0].equals("IDM"))
							  {
								  notifica_corrente.IDM = param[1]; 
							  }
							  else if (param[0].equals("IDCOMUNITA"))
							  {
								  notifica_corrente.IDComunita = param[1];
							  }
						  }
					  }
					  
					  // Two separate if-chains choose the icon: one for types 0 and 2, another
					  // starting at 3; types they don't list keep icon unset.
					  if (notifica_corrente.getTipoNotificaInt()==0) ///post in bacheca
	    	    		  {
	    	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.postbacheca);
	    	    		  }
	    	    		  else if (notifica_corrente.getTipoNotificaInt()==2) ///misegue
	    	    		  {
	    	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.misegue);
	    	    		  }
					  if (notifica_corrente.getTipoNotificaInt()==3) ///EMAIL
	    	    		  {	    							  
	    	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.ffzmail);
	    	    		  }
	    	    		  else  if (notifica_corrente.getTipoNotificaInt()==4) ///NEWPOST
        	    		  {
	    	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.discussione);
        	    		  }
        	    		  else  if (notifica_corrente.getTipoNotificaInt()==5) ///partecipazione
        	    		  {
        	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.richiesta_partecipazione);
        	    		  }
        	    		  else  if (notifica_corrente.getTipoNotificaInt()==6) ///nuovo partecipante 
        	    		  {
        	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.nuovo_partecipante);
        	    		  }
        	    		  else  if (notifica_corrente.getTipoNotificaInt()==7) ///discussione da convalidare
        	    		  {
        	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.discussione_convalidare);
        	    		  }
        	    		  else  if (notifica_corrente.getTipoNotificaInt()==8) ///discussione da convalidare
        	    		  {
        	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.discussione_convalidare);
        	    		  }
        	    		  else  if (notifica_corrente.getTipoNotificaInt()==9) ///ESSERE STATO INVITATO DA QUALCUNO
        	    		  {
        	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.seistatoinvitato);
        	    		  }
        	    		  else  if (notifica_corrente.getTipoNotificaInt()==10) ///HAI NUOVI POST
        	    		  {
        	    			  notifica_corrente.icon = con.getResources().getDrawable(R.drawable.discussione);
        	    		  }
					  
					  
					  lista_notifiche.add(notifica_corrente);  
			  }	    			 
			  return lista_notifiche;
    	  }
    	  else
    	  {
    		  return null; //nessun dato
    	  }
	}
	/**
	 * Expects the counts wrapped in parentheses, e.g. cb({"ntf0":2,"ntf3":1}); null dati throws,
	 * and text without both parentheses returns 0.
	 */
	public static int ProcessaNumerNotifiche(String dati,boolean isService) 
	{
		synchronized (uty.LockNumeri)
		{
			    int indexStart = dati.indexOf("(");
		    	int indexEnd =  dati.indexOf(")");
		    	
		    	if (indexStart!=-1 && indexEnd!=-1)
		    	{
		    		  dati = dati.substring(indexStart+1,indexEnd);
    	    		  dati = dati.replace("{", "");
	    			  dati = dati.replace("}", "");
	    			  // Plain comma and colon splits suffice because values here are bare numbers;
	    			  // values are not unquoted, so a quoted number makes ConvertToInt32 throw.
	    			  String[] coppie = dati.split(",");
	    			  if (coppie.length>=1)
	    			  {
	    				            for (int j=0;j < coppie.length; j++)
		    					    {
		    						  String coppia = coppie[j];
		    						  String[] param = coppia.split(":");
		    						  if (param.length>=2)
		    						  {
		    							  param[0] = param[0].replace("\"", "");
		    							  if (param[0].equals("ntf0"))
		    							  {
		    								  Notifiche_PostBacheca = ConvertToInt32(param[1]);
		    							  }
		    							  else if (param[0].equals("ntf1"))
		    							  {
		    								  Notifiche_MiPiace = ConvertToInt32(param[1]);  
		    							  }
		    							  else if (param[0].equals("ntf2"))
		    							  {
		    								  Notifiche_MiSegue = ConvertToInt32(param[1]); 
		    							  }
		    							  else if (param[0].equals("ntf3"))
		    							  {
		    								  Notifiche_Mail = ConvertToInt32(param[1]); 
		    							  }
		    							  else if (param[0].equals("ntf4"))
		    							  {
		    								  Notifiche_Discussione = ConvertToInt32(param[1]); 
		    							  }
		    						  }
		    					   }
		    			  }
	    			  	  
	    			  	  // Both branches share the five category fields; a key missing from the
	    			  	  // reply keeps its value from an earlier call. In the example above, the
	    			  	  // total is 2+1 plus the three retained counts.
	    			  	  if (isService)
	    			  	  {
	    			  		NotificheTotali_service = 0;
			    			  NotificheTotali_service += Notifiche_PostBacheca;
			    			  NotificheTotali_service += Notifiche_MiPiace;
			    			  NotificheTotali_service += Notifiche_MiSegue;
			    			  NotificheTotali_service += Notifiche_Mail;
			    			  NotificheTotali_service += Notifiche_Discussione; 
			    			  return NotificheTotali_service;
	    			  	  }
	    			  	  else
	    			  	  {
	    			  		NotificheTotali = 0;
			    			  NotificheTotali += Notifiche_PostBacheca;
			    			  NotificheTotali += Notifiche_MiPiace;
			    			  NotificheTotali += Notifiche_MiSegue;
			    			  NotificheTotali += Notifiche_Mail;
			    			  NotificheTotali += Notifiche_Discussione; 
			    			  return NotificheTotali;  
	    			  	  }

		    	}
		    	else
		    	{
		    		return 0;
		    	}
		
		}
    
	}
	/**
	 * Returns at once; the result reaches only the static counters and the state field, since
	 * ProcessaNumerNotifiche's return value is discarded.
	 */
	public static void AvviaThread_GetNumeroNotifiche(final Context contesto,final String dmin,final boolean isService)
    {
        	Thread t = new Thread(new Runnable(){
	                 @Override
	                 public void run()
	                 {
	                	 // Held for the whole network call, so this thread and the service variant
	                	 // never fetch at the same time.
	                	 synchronized (uty.Lock)
		     			{
	                		uty.statoProcessoNotifiche = 1;
		     				uty.eseg++;
		    				WebService sr = new WebService();
		    				Utente utente = new Utente();
		    				
		    				
		    				// A null context, missing token or user ID, or an empty dmin ends the
		    				// run with the state left at 1.
		    				if (contesto==null) return;

		    				// Credentials are copied into static Utente fields before the call,
		    				// while the Utente instance passed in is freshly created.
		    				Utente.servicetoken = uty.CaricaImpostazioni(contesto, "servicetoken");
				    		Utente.DateExipred = uty.CaricaImpostazioni(contesto, "DateExipred");
				    		Utente.IDUtente = uty.CaricaImpostazioni(contesto, "IDUtente");
		    				if (Utente.servicetoken.equals("") || Utente.IDUtente.equals("")) return;
		    				
		    				String dataminima = dmin;
		    		    	if (dataminima == null || dataminima.length()<1) return;
		    		    	
			         		String ris_singolo = sr.VerificaNotificheNumero(utente, dataminima);
			         		if (ris_singolo!=null && ris_singolo.length()>=1)
		     				{
			         			uty.ProcessaNumerNotifiche(ris_singolo,isService);
			         			uty.statoProcessoNotifiche = 2; //fine!
		     				}
			         		else
			         		{
			         			return;
			         		}
		     			}
	                 }
            });
            t.start(); // spawn thread
    }
	/**
	 * Same steps as AvviaThread_GetNumeroNotifiche, but it reports progress in
	 * statoProcessoNotifiche_service and shares the same Lock.
	 */
	public static void AvviaThread_GetNumeroNotifiche_service(final Context contesto,final String dmin,final boolean isService)
    {
        	Thread t = new Thread(new Runnable(){
	                 @Override
	                 public void run()
	                 {
	                	 synchronized (uty.Lock)
		     			{
	                		uty.statoProcessoNotifiche_service = 1;
		     				uty.eseg++;
		    				WebService sr = new WebService();
		    				Utente utente = new Utente();
		    				
		    				
		    				if (contesto==null) return;

		    				Utente.servicetoken = uty.CaricaImpostazioni(contesto, "servicetoken");
				    		Utente.DateExipred = uty.CaricaImpostazioni(contesto, "DateExipred");
				    		Utente.IDUtente = uty.CaricaImpostazioni(contesto, "IDUtente");
		    				if (Utente.servicetoken.equals("") || Utente.IDUtente.equals("")) return;
		    				
		    				String dataminima = dmin;
		    		    	if (dataminima == null || dataminima.length()<1) return;
		    		    	
			         		String ris_singolo = sr.VerificaNotificheNumero(utente, dataminima);
			         		if (ris_singolo!=null && ris_singolo.length()>=1)
		     				{
			         			uty.ProcessaNumerNotifiche(ris_singolo,isService);
			         			uty.statoProcessoNotifiche_service = 2; //fine!
		     				}
			         		else
			         		{
			         			return;
			         		}
		     			}
	                 }
            });
            t.start(); // spawn thread
    }
	
	
	/**
	 * Fills static fields on Utente from settings, with "" for any key never saved; the returned
	 * instance is a fresh object.
	 */
	public static Utente CaricaDatiUtenteDaMem(Context context)
	{
		Utente utente = new Utente();
		Utente.Username = uty.CaricaImpostazioni(context, "username");
    	Utente.Password = uty.CaricaImpostazioni(context, "password");
    	Utente.servicetoken = uty.CaricaImpostazioni(context, "servicetoken");
    	Utente.token = uty.CaricaImpostazioni(context, "token");
    	Utente.IDUtente = uty.CaricaImpostazioni(context, "IDUtente");
    	Utente.DateExipred = uty.CaricaImpostazioni(context, "DateExipred");
    	Utente.UrlAvatar = uty.CaricaImpostazioni(context, "UrlAvatar");
    	Utente.ffzaac = uty.CaricaImpostazioni(context, "ffzaac");
    	return utente;
	}
	/**
	 * nonUsato is never read; id must be non-null once idt is non-null, and ids must be non-null
	 * for type 3.
	 */
	public static String GeneraUrl(String idt,String id,String nonUsato,String ids,String categoria) // idt è il tipo di notifica, id è l'ID, ids è l'ID del messaggio (tipi 3 e 7), categoria serve per i tipi 5 e 6
	{
		if (idt == null )
		{
			return uty.path + "user.aspx"; //profilo
		}
		// Example: idt "4" and id "12 3" give discussione.aspx?idd=123.
		String idu = id.replace(" ", ""); //tolgo gli spazi dall'ID
		if (idt.equals("0")) ///post
		{
			return uty.path + "userbacheca.aspx?idp1=" + idu;
		}
		else if (idt.equals("2")) ///mi segue
		{
			return uty.path + "scheda.aspx?c=1&f=1&idu=" + idu;
		}
		else if (idt.equals("3")) ///email mapping
		{
			// An ids of "0" or empty opens the mailbox; any other value opens that message.
			if (ids.equals("0") || ids.equals(""))  
				return uty.path + "email.aspx";  //casella email
			else
				return uty.path + "email.aspx?m=" + ids; //mail nello specifico
		}
		else if (idt.equals("4")) ///Hai nuovi post
		{
			return uty.path + "discussione.aspx?idd=" + idu;
		}
		else if (idt.equals("5"))
		{
			// Types 5 and 6 build the same URL, with categoria used for both c and f.
			return uty.path + "scheda.aspx?c=" + categoria + "&f=" + categoria + "&idu=" + idu; //5-> richiesta di partecipazione
		}
		else if (idt.equals("6"))
		{
			return uty.path + "scheda.aspx?c=" + categoria + "&f=" + categoria + "&idu=" + idu; //6-> nuovo partecipante
		}
		else if (idt.equals("7")) ///Discussione
		{
			return uty.path + "discussione.aspx?idd=" + idu + "&idm=" + ids; //7 qualcuno ha interagito sul tuo commento
		}
		else if (idt.equals("8")) ///Discussione
		{
			return uty.path + "discussione.aspx?idd=" + idu; //8 NEWDISC
		}
		else if (idt.equals("9")) ///Discussione
		{
			return uty.path + "discussione.aspx?idd=" + idu; //9 sei stato invitato
		}
		else
		{
			// Type 1, type 10 and any unlisted type fall back to the profile page.
			return uty.path + "user.aspx";
		}
	}
	/**
	 * Base64.DEFAULT inserts line breaks into long output; a null drawable gives "".
	 */
	public static String EncodedTrasparentImage(Drawable bitmap)
    {

		if (bitmap==null) return "";
        byte[] byteArray = getBytesTrasparentFromImmagine(bitmap);
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
	public static byte[] getBytesTrasparentFromImmagine(Drawable bitmap) 
	{
		if (bitmap==null) return null;
		// Any Drawable that is not a BitmapDrawable makes this cast throw ClassCastException.
		BitmapDrawable bd=(BitmapDrawable) bitmap;
		Bitmap bb = bd.getBitmap();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // JPEG at quality 60 has no alpha channel, so transparent pixels are not kept in the
        // bytes.
        bb.compress(Bitmap.CompressFormat.JPEG, 60, bos);
        return bos.toByteArray();
	}
}
