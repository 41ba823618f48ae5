/*
 * Holds one notification entry, where Tipo is a numeric code stored as text that selects the
 * label, the integer type and the display text. Each getter removes spaces from Tipo in place
 * before comparing, and a null Tipo or an unknown code falls back to a default. The constructor
 * sets every string to empty so the getters can concatenate them.
 */
package com.jalranor.ffzMobile;

import android.graphics.drawable.Drawable;

public class Notifica{
	public String Tipo, ID, Stato, Data, Agg, Titolo, IDM, IDComunita;
	public Drawable icon;
	
	public String getHashNotifica(){
		// Concatenation with no separator: Tipo "4", ID "17" and Data "x" give "417x".
		return Tipo + ID + Data;
	}
	
	public Notifica(){
		Tipo = ""; ID = ""; 
		Stato = ""; Data = ""; Agg = ""; 
		Titolo = "";
		IDM = "";IDComunita="";
	}
	
	public int getTipoNotificaInt() {
		if(Tipo==null) return 99;

		// Tipo is rewritten in the field itself, so a code such as "1 0" becomes "10" for every
		// later call.
		Tipo=Tipo.replace(" ","");
        if (Tipo.equals("0")) return 0;
        if (Tipo.equals("1")) return 1;
        if (Tipo.equals("2")) return 2;
        if (Tipo.equals("3")) return 3;
        if (Tipo.equals("4")) return 4;
        if (Tipo.equals("5")) return 5;
        if (Tipo.equals("6")) return 6;
        if (Tipo.equals("7")) return 7;
        if (Tipo.equals("8")) return 8;
        if (Tipo.equals("9")) return 9;
        // Code 10 has an integer value but no label in getTipoNotifica, which falls back to
        // "Notifica".
        if (Tipo.equals("10")) return 10;
		
		return 99;
	}
	
	
	public String getTipoNotifica() {
		if(Tipo==null) return "Notifica";
		
		Tipo=Tipo.replace(" ","");
		if (Tipo.equals("0")) return "Post Bacheca";
        if (Tipo.equals("1")) return "Mi Piace";
        if (Tipo.equals("2")) return "Mi Segue";
        if (Tipo.equals("3")) return "FFZ Mail";
        if (Tipo.equals("4")) return "Discussione";
        if (Tipo.equals("5")) return "Richiesta Partecipazione";
        if (Tipo.equals("6")) return "Nuovo Partecipante";
        if (Tipo.equals("7")) return "Messaggio da convalidare";
        if (Tipo.equals("8")) return "Discussione da convalidare";
        if (Tipo.equals("9")) return "Sei stato invitato";
        
		return "Notifica";
	}

	public String getTestoNotifica() {
		if(Tipo==null) return Data;
		String tit = DecodificaUTF8(Titolo);
		Tipo=Tipo.replace(" ","");
		// Codes 0, 4 and 9 put the decoded title in front with no space: Titolo "Ciao", Agg "3"
		// and Data "ieri" give "Ciao(3) ieri". Other known codes give "3 ieri".
		if (Tipo.equals("0")) return tit +  "(" + Agg + ") " + Data;
        if (Tipo.equals("1")) return Agg +  " " + Data;
        if (Tipo.equals("2")) return Agg +  " " + Data;
        if (Tipo.equals("3")) return Agg +  " " + Data;
        if (Tipo.equals("4")) return tit +  "(" + Agg + ") " + Data;
        if (Tipo.equals("5")) return Agg +  " " + Data;
        if (Tipo.equals("6")) return Agg +  " " + Data;
        if (Tipo.equals("7")) return Agg +  " " + Data;
        if (Tipo.equals("8")) return Agg +  " " + Data;
        if (Tipo.equals("9")) return tit +  "(" + Agg + ") " + Data;		
        
		return Data;
	}
	
	/**
	 * Replaces only six numeric HTML entities for accented vowels with the characters themselves
	 * and leaves any other entity unchanged.
	 */
	public String DecodificaUTF8(String testo) {

		testo = testo.replace("&#224;","à");
		testo = testo.replace("&#232;","è");
		testo = testo.replace("&#233;","é");
		testo = testo.replace("&#236;","ì");
		testo = testo.replace("&#242;","ò");
		testo = testo.replace("&#249;","ù");
		return testo;

	}
}
