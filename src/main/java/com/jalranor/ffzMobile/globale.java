package com.jalranor.ffzMobile;

import freeforumzone.ffzMobile.R;

/**
 * Global settings shared through static fields: the skin index and the base URLs.
 */
public class globale {

	/**
	 * Each skin string is "dark,light". getColoreSfondoScuro takes part 0 and
	 * getColoreSfondoChiaro part 1, so both parts and the comma are required.
	 */
	public static String skin_blu="#013451,#02507c";
	
	public static String skin_rosso="#D63E3E,#D39696";
	
	public static String skin_verde="#46AD32,#A1C199";
	
	public static String skin_lilla="#D186C6,#EA9DDF";
	
	public static String skin_arancione="#EA6725,#E0AA6D";
	
	public static String skin_giallo="#D8CF1C,#A8A15C";
	
	public static String skin_celeste="#4FB2FF,#A6B5BF";
	
	public static String skin_navy="#084408,#679167";
	
	
	
	
	/*
	Azure	-	#4FB2FF	#A6B5BF
	Marine	-	#013451	#02507c
	Rosso	-	#D63E3E	#D39696
	Verde	-	#46AD32	#A1C199
	Lilla	-	#D186C6	#EA9DDF
	Giallo	-	#D8CF1C	#A8A15C
	Arancione	-	#EA6725	#E0AA6D
	VerdeMilitare	-	#084408	#679167
	*/

	public static boolean ApriNotificaSubito=false;

	/**
	 * Values 0 to 7 select a skin in the three getters below; any other value falls back to blu in
	 * all of them.
	 */
	public static int idskin=5;
	/**
	 * Switches getUrl and getUrlNotifiche between the online and local hosts. WebService reads it
	 * only once, when that class loads.
	 */
	public static boolean isDebug=false;
	public static String PathUrlOnline="https://www.forum-host.example/";	
	public static String PathUrlDebug="http://192.168.15.3:8080/";
	public static String PathUrlDebugNotifiche="http://192.168.15.3:8088/";
	public static String PathUrlOnlineNotifiche="https://b.forum-host.example/";
	
	
	///Restituisce il drawable in base alla skin corrente///
	public static int getSfondoBottoniRisorse(){

		int ris=R.drawable.buttonstyle_skin_blu;
		if (idskin==0)
		{
			ris=R.drawable.buttonstyle_skin_blu;
		}
		else if (idskin==1)
		{
			ris=R.drawable.buttonstyle_skin_rosso;
		}
		else if (idskin==2)
		{
			ris=R.drawable.buttonstyle_skin_green;
		}
		else if (idskin==3)
		{
			ris=R.drawable.buttonstyle_skin_fucsia;
		}
		else if (idskin==4)
		{
			ris=R.drawable.buttonstyle_skin_orange;
		}
		else if (idskin==5)
		{
			ris=R.drawable.buttonstyle_skin_celeste;
		}
		else if (idskin==6)
		{
			ris=R.drawable.buttonstyle_skin_yellow;
		}
		else if (idskin==7)
		{
			ris=R.drawable.buttonstyle_skin_verdem;
		}

		return ris;
	}
	
	///Restituisce la classe css per webview in base alla skin corrente///
	public static String getNomeClasseCss(){

		String c="blu";
		if (idskin==0)
		{
			c="blu";
		}
		else if (idskin==1)
		{
			c="rosso";
		}
		else if (idskin==2)
		{
			c="verde";
		}
		else if (idskin==3)
		{
			c="lilla";
		}
		else if (idskin==4)
		{
			c="arancione";
		}
		else if (idskin==5)
		{
			c="celeste";
		}
		else if (idskin==6)
		{
			c="giallo";
		}
		else if (idskin==7)
		{
			c="navy";
		}

		return c;
	}
	
	///Carica le impostazioni in sharedpreferences///
	public static void CaricaImpostazioniSkin(){

    	String valore=uty.CaricaImpostazioni(Home.contesto, "idskin");
    	if ((valore !=null)&&(valore.length()>0))
    	{
    		// A stored value that is not numeric throws NumberFormatException here.
    		idskin=Integer.parseInt(valore);
    	}
    	else
    	{
    		// A missing setting gives 0, not the field's initial 5.
    		idskin=0;
    	}
        
		
	}
	
	///Restituisce la stringa dei colori (chiaro/scuro) per la skin corrente///
	//@return ES. "#4FB2FF,#A6B5BF"
	public static String getColoriSkin(){
		String strchiaroescuro=skin_blu;
		if (idskin==0)
		{
			strchiaroescuro=skin_blu;
		}
		else if (idskin==1)
		{
			strchiaroescuro=skin_rosso;
		}
		else if (idskin==2)
		{
			strchiaroescuro=skin_verde;
		}
		else if (idskin==3)
		{
			strchiaroescuro=skin_lilla;
		}
		else if (idskin==4)
		{
			strchiaroescuro=skin_arancione;
		}
		else if (idskin==5)
		{
			strchiaroescuro=skin_celeste;
		}
		else if (idskin==6)
		{
			strchiaroescuro=skin_giallo;
		}
		else if (idskin==7)
		{
			strchiaroescuro=skin_navy;
		}

		return strchiaroescuro;		
	}
	
	///Restituisce solo il colore "chiaro" per la skin corrente///
	public static String getColoreSfondoChiaro(){

		String[] sep=getColoriSkin().split(",");

		// Part 1 is the light colour, so "#4FB2FF,#A6B5BF" gives "#A6B5BF".
		return sep[1];
	}
	
	///Restituisce solo il colore "scuro" per la skin corrente///
	public static String getColoreSfondoScuro(){

		String[] sep=getColoriSkin().split(",");

		return sep[0];
	}

	///Restituisce l'url di base per chiamate JSON/REST (anche sito web)///
	public static String getUrl()
	{
		return (isDebug ? PathUrlDebug : PathUrlOnline);
	}
	
	///Restituisce l'url di rif. per chiamate JSON/REST notifiche///
	public static String getUrlNotifiche()
	{
		return (isDebug ? PathUrlDebugNotifiche : PathUrlOnlineNotifiche);
	}

}
