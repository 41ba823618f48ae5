/*
 * Holds the signed-in user's session values in static fields shared across the app, and trims
 * trailing spaces from a username.
 */
package com.jalranor.ffzMobile;

public class Utente {

	public static String IDUtente = "";
	public static String DateExipred = "";
	public static String Username = "";
	public static String Password = "";
	public static String token = "";
	public static String servicetoken = "";
	public static String UrlAvatar = "";
	public static String nEmailNonLette = "";
	public static String isNewEmail = "";
	public static String ffzaac = "";
	
	
	///Rimuove gli spazi finali dallo username///
	public static String ParseUsername(String str){
		// Drops trailing spaces one at a time: "ab  " gives "ab", all spaces or empty give "", and
		// other whitespace stays.
		int i=str.length()-1;
		char c;
		
		while (i>=0) {
			c = str.charAt(i);
			if (c==' '){
				
				str=str.substring(0, i);
				i=str.length()-1;
			}else{
				break;
			}				
		}
		
		
		return str;
	}
	
}
