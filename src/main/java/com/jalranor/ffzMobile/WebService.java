/*
 * Sends the app's requests to the forum and notification servers. GET and POST read whole
 * responses as strings and catch connection failures, returning whatever text was read, usually
 * "". The other methods build query strings from the static Utente session fields and globale base
 * URLs. Topic photos go as REST POST bodies and message photos as kSOAP calls. Uploads and the
 * folder list run on background threads and report through static fields that callers poll, so
 * only one of each is tracked at a time.
 */
package com.jalranor.ffzMobile;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {

	public WebService() {

	}

	///RICHIESTE HTTP COME RESTFUL///
	public static String GET(String url) {
		// Lines are joined without separators because readLine drops line ends, so "a\nb" returns
		// "ab"; connect and read each time out after 25 seconds.
		String result = "";
		try {

			URLConnection c = null;
			URL jsonUrl = new URL(url); 
			c = jsonUrl.openConnection();
			c.setConnectTimeout(25000);
			c.setReadTimeout(25000);

			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream())); 
			String inputLine = ""; 
			while ((inputLine = in.readLine()) != null) { 
				result +=inputLine; 
			}
			in.close();

		} catch (Exception e) {

			//solo il tipo di errore: il messaggio può contenere l'url con le credenziali
			Log.d("InputStream", e.getClass().getName());

		}

		return result;
	}
	
	public static String POST(String url, String r){
		String result = "";
		
		try {
            //Connect
			
            HttpURLConnection urlConnection = (HttpURLConnection) ((new URL(url).openConnection()));
            // Sends r as the UTF-8 body and returns the response body character by character,
            // keeping line breaks, unlike GET.
            urlConnection.setDoOutput(true);
            
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            
            
            
            // Content-Length counts bytes, not chars: "è" is one char but two UTF-8 bytes.
            byte[] postData = r.getBytes(StandardCharsets.UTF_8);
         
            
            urlConnection.setRequestProperty(
                "Content-Length", Integer.toString( postData.length));
            urlConnection.setUseCaches(false);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            //Send request
            try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                // The try block closes the output stream, finishing the body before the response
                // is read.
                wr.write(postData);
            }

            //Get Response    
            urlConnection.connect();
            
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(),"UTF-8")); 
            
            int x;
            // read returns -1 at end of stream; each other value is one decoded char.
            while ((x = in.read()) >= 0) { 
            	result += (char) x; 
		        }
            in.close();
            urlConnection.disconnect();
            
            
            
        } catch (IOException ex) {
            // Only IOException is caught; other runtime exceptions reach the caller.
            ex.printStackTrace();
        }		
		return result;
	}
	
	///Codifica un valore da inserire nella query string///
	private static String codificaUrl(String valore) {
		// null passes through; URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
		if (valore == null) return null;
		try {
			return URLEncoder.encode(valore, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return valore;
		}
	}
	
	
	
	///WS NOTIFICHE///
	///METODO WEBSERVICE PER LOGIN///
	protected String Login(String usr, String pwd){
	
		// If encoding fails, the credentials stay empty strings in the URL.
		String usrUtf=new String();
		String pwdUtf=new String();
		

		try {
			usrUtf=URLEncoder.encode(usr, "utf-8");
			pwdUtf=URLEncoder.encode(pwd, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		// The millisecond timestamp appended as t makes every login URL distinct.
		String uri = globale.getUrl()+"Api/RestFFZService/Login?usr="+usrUtf+"&pwd="+pwdUtf;
		
		
		///RISPOSTA
		return GET(uri+"&t="+ Calendar.getInstance().getTimeInMillis());

	}
	
	///VERIFICA TUTTE LE NOTIFICHE dtmin e a==3 notifiche totali///
	protected String VerificaNotifiche(Utente utente, String dateMinima, boolean verificaTutte){	
		
		    // The passed Utente is only null-checked; the URL uses the static Utente fields, and
		    // any failed check returns "" without a request.
		    if (utente!=null){
		    	if (Utente.IDUtente.length()>=1)
		    	{
			    	if (dateMinima!=null)
			    	{
			    		if (dateMinima.length()>=1){

					    	String strUrl = globale.getUrlNotifiche()+"service/ntf.ashx?a=4&inv=0&p=1&s=-"+Utente.IDUtente+"&idu="+Utente.IDUtente+"&tk="+Utente.servicetoken+"&tku="+Utente.DateExipred+"&dtmin="+dateMinima+"&t="+ Calendar.getInstance().getTimeInMillis();
					    	// The two URLs differ only in the action: a=4 for notifications since
					    	// dtmin, a=3 when verificaTutte is set; dtmin is inserted as given.
					    	if (verificaTutte) strUrl=globale.getUrlNotifiche()+"service/ntf.ashx?a=3&inv=0&p=1&s=-"+Utente.IDUtente+"&idu="+Utente.IDUtente+"&tk="+Utente.servicetoken+"&tku="+Utente.DateExipred+"&dtmin="+dateMinima+"&t="+ Calendar.getInstance().getTimeInMillis();
					    	
							return GET(strUrl);
						}
			    	}
			    	
		    	}
		    }
			
		    
			return "";

	}
	
	///VERIFICA NUMERO NOTIFICHE DA DATA dtmin (a==5) ///
	protected String VerificaNotificheNumero(Utente utente, String dateMinima){
		
		    if (utente!=null){
		    	if (Utente.IDUtente.length()>=1)
		    	{
			    	if (dateMinima!=null)
			    	{
			    		if (dateMinima.length()>=1){

							// Same checks and parameters as VerificaNotifiche, with a=5 and no t
							// timestamp.
							String strUrl = globale.getUrlNotifiche()+"service/ntf.ashx?a=5&inv=0&p=1&s=-"+Utente.IDUtente+"&idu="+Utente.IDUtente+"&tk="+Utente.servicetoken+"&tku="+Utente.DateExipred+"&dtmin="+dateMinima;
							return GET(strUrl);
							
						}
			    	}
			    	
		    	}
		    }
			
		    return "";
	}
	
	///Get Lista Cartelle///
	protected String GetListaCartelle(String f, Utente utente){	
		
		
		// Token and user id come from the static Utente fields; f is inserted as given and op is
		// fixed at 1.
		String strUri=globale.getUrl()+"Api/RestForumService/ForumAuth?token="+Utente.token+"&IDU_AUTH="+Utente.IDUtente+"&f="+f+"&op=1";
		return GET(strUri);
	}
	
	
	///FINE NOTIFICHE///
    
		//Trasporto HTTP dell'ultima chiamata SOAP
		private HttpTransportSE httpTransportSE = null;
		
		//Definisce Il Namespace di riferimento.
		private static String mNAMESPACE = "https://www.forums-host.example/Api/";
		/**
		 * SOAP method names; each call's action is the namespace followed by the name.
		 */
		private static String mMETHODNAME_CARICAFOTO = "DiscussioneAddConFoto";
		private static String mMETHODNAME_CARICAFOTOMESSAGGIO = "MessaggioAddConFoto";
		private static String mMETHODNAME_TEST = "Test";
		
		//Definisce l'url di riferimento del Servizio Web.
		private static String mURL = globale.getUrl()+"Api/ForumService.asmx";
		/**
		 * This URL and mURL are computed once when the class loads, so changing globale.isDebug
		 * later does not affect them, unlike the per-call URLs above.
		 */
		private static String UrlServiceRest =	globale.getUrl()+"api/RestForumService";
		
		public static Context context;   
		
		/**
		 * Id reported by the last upload: the server reply for a new topic, the passed discussion
		 * id for a message, and "" while a SOAP upload runs or after it fails.
		 */
		public static String ID_discussione="";
		
		/**
		 * Set false when an upload thread starts and true when the upload method returns normally;
		 * it marks completion, not success, since the REST path sets it even for an empty reply.
		 */
		public static boolean isCaricato=false;
		
		///Chiamata SOAP///(VECCHIA)
		public String CaricaFotoDiscussione(Utente utente, String auth_token, String idforum, String titolo, String testo, String nomefile, String allegato){
            //FOTO
			String strResp="";
			// The attachment text is written to a file in the app's files directory through
			// Home.contesto before the SOAP request.
			writeToFile(allegato);
			SoapPrimitive resultsRequestSOAP=null;
			try {		 
				
				ID_discussione="";
				
				/*SOAP WEBSERVICE*/
				//Avvia la creazione della richiesta via SOAP.
				SoapObject request = new SoapObject(mNAMESPACE, mMETHODNAME_CARICAFOTO);

				//Definisce il web Service con cui lavorare.
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Envelope settings for a SOAP 1.1 .NET service, without extra type attributes.
				soapEnvelope.setAddAdornments(false);
				soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
				soapEnvelope.env = "http://schemas.xmlsoap.org/soap/envelope/";		
				soapEnvelope.implicitTypes= true;    
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(request);

				//Imposta Parametri Input
				request.addProperty("auth_token", auth_token);
				request.addProperty("IDU_AUTH", Utente.IDUtente);				
				request.addProperty("IDFORUM", "0");
				request.addProperty("IDCARTELLA", idforum);
				request.addProperty("Titolo", titolo);
				request.addProperty("Testo", testo);
				// The server receives a fixed file name and zero width and height whatever
				// nomefile holds.
				request.addProperty("nomefile", "mobile_android.jpg");
				request.addProperty("w", "0");
				request.addProperty("h", "0");
				request.addProperty("allegato", allegato);

				//Definisce il Trasporto HTTP.
				httpTransportSE = new HttpTransportSE(mURL);
				
				// debug makes the transport keep responseDump, which the finally block logs.
				httpTransportSE.debug = true;
				//Definisce l'actions
				httpTransportSE.call(mNAMESPACE + mMETHODNAME_CARICAFOTO, soapEnvelope);
				
				// A response that is not a SoapPrimitive fails the cast and lands in the catch, so
				// the method returns "" and isCaricato is left unchanged.
				resultsRequestSOAP =(SoapPrimitive) soapEnvelope.getResponse();

                	ID_discussione=resultsRequestSOAP.toString();
                	strResp=resultsRequestSOAP.toString();	
                	isCaricato=true;

			} 
			catch (Exception e)
			{
				e.toString();
			} finally
			{
				Log.i(getClass().getSimpleName(), "responseDump : " + httpTransportSE.responseDump);
			}


			return strResp;

		}
		
		///Chiamata REST///(@POST)
		public String CaricaFotoDiscussioneRest(Utente utente, String auth_token, String idforum, String titolo, String testo, String nomefile, String allegato){			
                
			String strResp="";
				
				// Metadata goes in the query string, with title, text and file name URL-encoded,
				// while the attachment is the POST body; token and idforum are inserted as given.
				strResp=POST(UrlServiceRest+"/DiscussioneAddConFoto?token="+auth_token+"&idu_auth="+Utente.IDUtente+"&f=0&idc="+idforum+"&Titolo="+codificaUrl(titolo)+"&Testo="+codificaUrl(testo)+"&nomefile="+codificaUrl(nomefile)+"&w=0&h=0", allegato);
				ID_discussione=strResp;
				isCaricato=true;

			return strResp;

		}
		
		/**
		 * Overwrites the file on each call, since FileOutputStream truncates it; I/O errors are
		 * swallowed.
		 */
		private void writeToFile(String data) {
		    try {
		    	
		    	String nomefile=Home.contesto.getFilesDir().getPath()+"/myFileTest.txt";
		    	File file = new File(nomefile);
		    	file.createNewFile(); 
		    	FileOutputStream stream=new FileOutputStream(file);
		        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(stream);
		        outputStreamWriter.append(data);
		        outputStreamWriter.close();
		        stream.close();
		    }
		    catch (IOException e) {
		        e.toString();
		    }
		}
		
		///Chiamata SOAP///(VECCHIA)
		public String CaricaFotoMessaggio(Utente utente, String auth_token, String iddiscussione, String titolo, String testo, String nomefile, String allegato){
            //FOTO
			String strResp="";
			SoapPrimitive resultsRequestSOAP=null;
			try {		 
				
				ID_discussione="";
				
				/*SOAP WEBSERVICE*/
				//Avvia la creazione della richiesta via SOAP.
				SoapObject request = new SoapObject(mNAMESPACE, mMETHODNAME_CARICAFOTOMESSAGGIO);

				//Definisce il web Service con cui lavorare.
				SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				soapEnvelope.setAddAdornments(false);
				soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
				soapEnvelope.env = "http://schemas.xmlsoap.org/soap/envelope/";		
				soapEnvelope.implicitTypes= true;    
				soapEnvelope.dotNet = true;
				soapEnvelope.setOutputSoapObject(request);

				//Imposta Parametri Input
				request.addProperty("auth_token", auth_token);
				request.addProperty("IDU_AUTH", Utente.IDUtente);				
				request.addProperty("IDFORUM", "0");
				request.addProperty("IDDISCUSSIONE", iddiscussione);
				request.addProperty("IDMESSAGGIO", "0");
				request.addProperty("Titolo", titolo);
				request.addProperty("Testo", testo);
				request.addProperty("nomefile", "mobile_android.jpg");
				request.addProperty("w", "0");
				request.addProperty("h", "0");
				request.addProperty("allegato", allegato);

				//Definisce il Trasporto HTTP.
				httpTransportSE = new HttpTransportSE(mURL);
				
				httpTransportSE.debug = true;
				//Definisce l'actions
				httpTransportSE.call(mNAMESPACE + mMETHODNAME_CARICAFOTOMESSAGGIO, soapEnvelope);
				
				resultsRequestSOAP =(SoapPrimitive) soapEnvelope.getResponse();

                	// For a message upload the reported id is the discussion it was added to, not
                	// the server reply.
                	ID_discussione=iddiscussione;
                	strResp=resultsRequestSOAP.toString();	
                	isCaricato=true;

			} 
			catch (Exception e)
			{
				e.toString();
			} finally
			{
				Log.i(getClass().getSimpleName(), "responseDump : " + httpTransportSE.responseDump);
			}


			return strResp;

		}

		/**
		 * tipo 2 runs the REST topic upload and tipo 3 the SOAP message upload; any other value
		 * does nothing and leaves isCaricato false.
		 */
		public void AvviaThreadCaricamentoFoto(final Utente utente, final String token, final String idElemento, final String Titolo, final String Testo, final String nomefile, final String fileBase64, final int tipo)
		{
			new Thread(new Runnable() {
				public void run() {
					try 
					{
						isCaricato=false;
						if (tipo==2) CaricaFotoDiscussioneRest(utente, token, idElemento, Titolo, Testo, nomefile, fileBase64);
                        if (tipo==3) CaricaFotoMessaggio(utente, token, idElemento, Titolo, Testo, nomefile, fileBase64);
							
                    } 
					catch (Exception e) 
					{
                    }
                }
            }).start();        
		}
				
		public static int StatoGetListaCartelle=0; //1 in esecuzione, 2 completato , 3 errore
		/**
		 * Server text from the last folder-list request, read by callers once
		 * StatoGetListaCartelle is 2.
		 */
		public static String RisultatoGetListaCartelle="";
		
		public void AvviaThreadGetListaCartelle(final String idforum, final Utente utente)
		{
			new Thread(new Runnable() {
				public void run() {
					try 
					{

						StatoGetListaCartelle=1;
						RisultatoGetListaCartelle=GetListaCartelle(idforum, utente);
						// A reply of five characters or fewer counts as an error (3); if an
						// exception escapes, the state stays 1.
						if (RisultatoGetListaCartelle !=null && RisultatoGetListaCartelle.length()>5){
							StatoGetListaCartelle=2;
						}else{
							StatoGetListaCartelle=3;
						}
	                } 
					catch (Exception e) 
					{
	                }
	            }
	        }).start();        
		}
}
