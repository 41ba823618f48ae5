/*
 * Runs the app's main screen: a WebView that shows the forum's mobile pages, above a bar of image
 * buttons whose badges show notification counts. On first start, onCreate sends the user to the
 * login activity. When that returns (request 99), the button handlers, timers and service are
 * started, a page URL carrying the session values from Utente is built, and CaricaPaginaWeb loads
 * it. Each page start records Url_current, which decides which buttons show; each page finish
 * hands the page HTML back through a JavaScript interface, which can retry with fresh credentials
 * or force a new login. Much of the state sits in static fields shared with other activities and
 * with uty, whose counts a TimerTask polls and a main-thread Handler draws; child activities
 * report back through onActivityResult by request code.
 */
package com.jalranor.ffzMobile;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import freeforumzone.ffzMobile.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Home extends Activity {
	 ProgressDialog dialog;
	 String PROJECT_NUMBER="YOUR_GCM_PROJECT_NUMBER";		
	 String etRegId="";		
	 String regid;
	 int contatore=0;
	 private boolean entrato=false;
	 /**
	  * URL of the page the WebView last started loading, set in onPageStarted; GetTipoPaginaWeb
	  * reads it, so button visibility follows the latest navigation, redirects included.
	  */
	 public static String Url_current="";
	 /**
	  * URL that the next CaricaPaginaWeb call loads; a value of two characters or fewer falls back
	  * to the user page. getCookie also uses it as the cookie lookup URL, and onActivityResult
	  * rewrites it after login or settings changes.
	  */
	 public static String urlweb="";
	 /**
	  * Application context, used by static helpers and the settings store; getVersioneApp reads
	  * it, so it is only usable after onCreate has run.
	  */
	 public static Context contesto;
	 /**
	  * The activity itself; RichiediPermessi casts it to Activity, so it must be assigned before
	  * that call in onCreate.
	  */
	 public static Context contesto_2;
	 public static String dtMin="20000101000000";   // data minima per prelevare le nuove notifiche
	 /**
	  * Set by CancellaCache; the next CaricaPaginaWeb then shows the wait mask, and onPageFinished
	  * reloads the page once before marking it loaded.
	  */
	 public static boolean reload=false;   
	 public static  String html="";
	 public static  String TestoMessaggio="";
	 public static  boolean updateUrl=false; 
	 /**
	  * Polled by the wait-mask thread in MascheraWait; cleared there and set in onPageFinished
	  * only when no reload is pending.
	  */
	 public static  boolean PaginaCaricata=false;  
	 /**
	  * False until onCreate first launches the login; once set, a recreated activity skips login
	  * and reloads Url_current directly.
	  */
	 public static  boolean AvviataApp=false;  
	 /**
	  * Set when the activity was opened with ApriNotifiche="SI"; after login returns, the
	  * Notifiche activity opens instead of the user page.
	  */
	 public static  boolean ApriNotifiche=false;  
	 /**
	  * Toggle for the retry in processHTML: the first unauthenticated page retries with session
	  * values and sets it, and the second one clears it and forces a login.
	  */
	 public static  boolean DoppiaVerifica=false;  
	 public static  boolean isDebug=false;  
	 /**
	  * Read when settings returns (request 3); if set, the browser cache is cleared before the
	  * page reloads.
	  */
	 public static  boolean CancellaCacheBrowser=false;  
	 private static final String TAG = "MainActivity";
	//--------------------------------------
	// gestione scatta foto
	//-------------------------------------
	static final int REQUEST_IMAGE_CAPTURE = 991;
	/**
	 * Permission request codes passed to requestPermissions; onRequestPermissionsResult checks
	 * only PERMISSION_REQUEST_ID_STORAGE.
	 */
	static final int PERMISSION_REQUEST_ID_STORAGE2 = 1929;
	/**
	 * Request code of the image chooser opened for a page's file input; its result is routed in
	 * onActivityResult.
	 */
	static final int FILE_CHOOSER_RESULT_CODE = 2180;
	static final int PERMISSION_REQUEST_ID_STORAGE = 1999;	
	
	Timer timer;
	Timer timerVeloce;
	/**
	 * Countdown shared by all RemindTask runs: a notification fetch starts when it equals 20, then
	 * it counts down and wraps from 0 back to 20. At the 2-second period used by
	 * InizializzaEventi, that is one fetch every 20 runs, about every 40 seconds.
	 */
	private static int ncont=20;
	/**
	 * False while a load is in progress; set in onPageFinished.
	 */
	public static boolean caricatoWeb=false;
	
	private Uri mCapturedImageURI = null;
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE=1090;

	/**
	 * Pending callback of the WebView file input for older WebViews (single Uri). It is held until
	 * the chooser result arrives and then cleared, because the WebView waits for onReceiveValue.
	 */
	public ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback of the WebView file input on Android 5.0 and later (Uri array); it is
     * answered and cleared in onActivityResultAboveL.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL;

	   /**
	    * Lifecycle entry: static contexts, permissions, Firebase and the notification channel come
	    * first. Then intent extras, stored parameters and skin are applied, and finally the page
	    * loads or the login is launched.
	    */
	   protected void onCreate(Bundle savedInstanceState)  {
	        super.onCreate(savedInstanceState);
	        contesto=getApplicationContext();
	        // Must be set before RichiediPermessi, which reads contesto_2 to check and request
	        // permissions.
	        contesto_2=this;
	        // The layout must be in place before InizializzaGrafica and the other methods look up
	        // views with findViewById.
	        setContentView(R.layout.home);
	        
	        RichiediPermessi();
	        FirebaseApp.initializeApp(contesto);
	        
	   	 	// notifiche push  
	        AvviaNuovoSistemaNotitichePush();
	        
	        // potrebbe trattarsi di una notifica ricevuta
	        Bundle intentBundle = getIntent().getExtras();
	        // Extras present when the activity is opened from a tapped push notification; "SI"
	        // makes the flow auto-login and then open the Notifiche screen.
	        if (intentBundle != null)
	        {
	            String Apri=intentBundle.getString("ApriNotifiche");  
	            if (Apri!=null && Apri.equals("SI"))
	            {
	            	ApriNotifiche=true;
	            	login.autologin=true;
	            	updateUrl=true;
	            }
	            // The extra is dropped from the intent so that a later read of this same intent
	            // does not trigger the notification flow again.
	            getIntent().removeExtra("ApriNotifiche");
	        }
	        	        
	        // inizializzo i parametri generali
	        InizializzaParametri();	

	        // inizializza grafica
	        InizializzaGrafica();
	        
	        // AvviataApp is static, so it stays true when the activity is recreated in the same
	        // process (for example on rotation); the last page is then reloaded and the badges are
	        // refreshed without a new login.
	        if (AvviataApp==true)
	        {
	        	// inizializza eventi sui tasti	
		        InizializzaEventi();
		        urlweb=Url_current;
	            CaricaPaginaWeb();
	            aggiornaLabel.sendMessage(aggiornaLabel.obtainMessage());
	        }
	        else
	        {
	        	// effettuo prima il login!  
	            Intent i=new Intent(getBaseContext(),login.class);
	            // Request code 99 makes onActivityResult start events, parameters and the service,
	            // and then load the logged-in page.
	            startActivityForResult(i,99);	
	          	 AvviataApp=true;	            
	        }
    }
	
	/**
	 * Synchronous HTTP GET with 25-second connect and read timeouts; the lines are joined with the
	 * line breaks removed. On any exception it logs and returns what was read so far, "" if
	 * nothing, so callers never see an error; it blocks, so RegistraToken runs it on its own
	 * thread.
	 */
	public static String GET(String url){
	    String result = "";
	    try {
             URL obj = new URL(url);
             URLConnection conn = obj.openConnection();
             conn.setConnectTimeout(25000);
             conn.setReadTimeout(25000);
             
      	   BufferedReader bufferReader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
      	   
              // convert inputstream to string
               String inputLine="";
               while ((inputLine = bufferReader.readLine())!= null)
                result+=inputLine;
               bufferReader.close();
         } catch (Exception e) {
          Log.d("InputStream", e.getLocalizedMessage());
         }	    
	    // return result
	    return result;
	}	
	
	 /**
	  * Reads the whole stream line by line into one string with the line breaks removed, then
	  * closes the stream; IO errors propagate to the caller.
	  */
	 private static String convertInputStreamToString(InputStream inputStream) throws IOException{
	        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
	        String line = "";
	        String result = "";
	        while((line = bufferedReader.readLine()) != null)
	            result += line;

	        inputStream.close();
	        return result;

	    }
	 
	 /**
	  * Classifies Url_current by the first matching page name, checked in order: forum 1, cartella
	  * 2, discussione 3, bacheca 4, otherwise 0. For example, ".../discussione.aspx?idd=5" gives
	  * 3. The result drives AggiornaIconeMenu and the photo button.
	  */
	 public static int GetTipoPaginaWeb()
	 {
	 	int tipo=0;
	 	

		if (Url_current.contains("forum.aspx"))
			tipo=1;  // pagina forum
		else
		if (Url_current.contains("cartella.aspx"))
			tipo=2;  // pagina cartella
		else
		if (Url_current.contains("discussione.aspx"))
			tipo=3;  // pagina discussione
		else
		if (Url_current.contains("bacheca.aspx"))
			tipo=4;  // pagina notifiche
		
	 	return tipo;
	 }
	 
	 //------------------------------------------------------
	 // cancella cache del browser
	 //------------------------------------------------------
	 public void CancellaCache()
	 {
		 // clearCache(true) also removes disk files; reload makes the next CaricaPaginaWeb show
		 // the wait mask and reload once.
		 WebView web=(WebView) findViewById(R.id.webView1);
		 web.clearCache(true);
		 reload=true;
	 }
	 
	 // inizializza grafica
	 public void InizializzaGrafica()
	 {
		 ImageView homeImg = (ImageView)findViewById(R.id.ImageViewHome);
		 homeImg.setBackgroundResource(globale.getSfondoBottoniRisorse());
		 
		 ImageView notificheImg = (ImageView)findViewById(R.id.imageViewNotifiche);
		 notificheImg.setBackgroundResource(globale.getSfondoBottoniRisorse());
		 
		 ImageView ffzmailImg = (ImageView)findViewById(R.id.ImageViewFFZMail);
		 ffzmailImg.setBackgroundResource(globale.getSfondoBottoniRisorse());
		 
		 ImageView settingImg = (ImageView)findViewById(R.id.ImageViewSetting);
		 settingImg.setBackgroundResource(globale.getSfondoBottoniRisorse());
		 
		 ImageView scattafotoImg = (ImageView)findViewById(R.id.ImageViewScattaFoto);
		 scattafotoImg.setBackgroundResource(globale.getSfondoBottoniRisorse());
		 
		 ImageView imgQuit = (ImageView)findViewById(R.id.ImageViewQuit);
		 imgQuit.setBackgroundResource(globale.getSfondoBottoniRisorse());
		 
		 LinearLayout barraMenu = (LinearLayout)findViewById(R.id.LinearLayoutBarra);
		 barraMenu.setBackgroundColor(Color.parseColor(globale.getColoreSfondoScuro()));
	 }
	 
	 // inizializza parametri generali
	 public void InizializzaParametri()
	 {
		 // carica le impostazioni di globale specifiche per la skin
		 globale.CaricaImpostazioniSkin();
		 
		 // Caricamento parametri salvati
		 String dminStored=uty.CaricaImpostazioni(contesto,"dataMinima");
		 // dtMin is the lower date bound for fetching notifications. When nothing is stored, it is
		 // set to seven days before now and saved, so later starts reuse it.
		 dtMin=dminStored;
		 if (dminStored==null || dminStored.length()<1)
		 {
			 Calendar dataChiediNotifiche=Calendar.getInstance();
			 dataChiediNotifiche.add(Calendar.DATE,-7); // richiedi le notifiche degli ultimo 7 giorni
			 dtMin=uty.ComponiDataDmin(dataChiediNotifiche);		 
			 uty.SalvaImpostazioni(contesto,"dataMinima",dtMin);			 
		 }		 			 
		 		 
	 }
	 
	 // Inizializza eventi
	 public void InizializzaEventi()
	 {
	   
	    // avvio timer giro notifiche!     
        AvviaTimerNotifiche(2,true);

        //-----------------------
        // click su icona home
        //-----------------------
		 ImageView homeImg = (ImageView)findViewById(R.id.ImageViewHome);
       	 homeImg.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {  
	            	// The home button loads the user page without session parameters, relying on
	            	// the cookie set in setCookie.
	            	urlweb = globale.getUrl()+"mobile/user.aspx";
	            	CaricaPaginaWeb();
	            }
	     });   	 
      	 
      	 
		 ImageView settingImg = (ImageView)findViewById(R.id.ImageViewSetting);
    	 settingImg.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {  
			   	  // apre le impostazioni  						
					Intent i=new Intent(getBaseContext(),impostazioni.class);
					// Request code 3 routes the return from settings to the skin, cache,
					// login-change and orientation handling in onActivityResult.
					startActivityForResult(i,3);  		            	 
	          }
	   });   			

      	 
    	 
        //-----------------------
        // click su icona notifiche
        //-----------------------
		 ImageView notificheImg = (ImageView)findViewById(R.id.imageViewNotifiche);
       	 notificheImg.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {  
	            	Intent i=new Intent(getBaseContext(),Notifiche.class);
	            	// Request code 1: on return, dtMin is reloaded and the page is reloaded if
	            	// updateUrl is set.
	            	startActivityForResult(i, 1);	            	
	            }
	     });   	       	
       	 
      	//-----------------------
	   	 // click su icona mail!!!!!
	   	 //-----------------------
       	 
		 ImageView ffzmailImg = (ImageView)findViewById(R.id.ImageViewFFZMail);
      	 ffzmailImg.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {  
			   	  // Lancia la pagina web della email  						
	        	  urlweb = globale.getUrl()+"mobile/email.aspx";
	        	  CaricaPaginaWeb();
	          }
	   });     	       	
  	   
       	
    	//-----------------------
	   	 // click su icona scatta foto       	
	   	 //-----------------------
      	 ImageView scattafotoImg = (ImageView)findViewById(R.id.ImageViewScattaFoto);
       	 // Chooses the element id from the current page type: the forum id on forum pages (also
       	 // stored as scattafoto.idForum), the folder id on cartella pages, the thread id on
       	 // discussione pages. Any other page leaves the id empty, so nothing starts.
       	 scattafotoImg.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {  
			   	  // avvia la activity di scatta foto
	        	  	String idelemento="";
	        	  	if (GetTipoPaginaWeb()==1)
	        	  	{
	        	  		// forum  			    	  			
	        	  		scattafoto.idForum=PrelevadaUrlIdForum();     // prelevo id forum	        	  				        	    	  		
	        	  		idelemento=scattafoto.idForum;
	        	  	}
	        	  	else
	        	  	if (GetTipoPaginaWeb()==2)
	        	  	{
	        	  		// Cartella
	        	  		scattafoto.idForum="";
	        	  		idelemento=PrelevadaUrlIdCartella();   			        	    	  		
	        	  	}
	        	  	else
	        	  	if (GetTipoPaginaWeb()==3)
	        	  	{
	        	  		// discussione
	        	  		scattafoto.idForum="";
	        	  		idelemento=PrelevadaUrlIdDiscussione();
	        	  	}
	        	    
	        	    
	        	    // Only a non-empty id opens scattafoto; request code 2 reloads the page when
	        	    // it returns.
	        	    if (idelemento!=null && idelemento.length()!=0)
	        	    {
	        	    	scattafoto.idElemento=idelemento;				        	    	
		        		Intent intent = new Intent(getBaseContext(),scattafoto.class);		    			
		        		startActivityForResult(intent, 2);
	        	    }
	          }
	   });      
  	   
    	//-----------------------
	   	 // click su icona esci	
	   	 //-----------------------
		 ImageView imgQuit = (ImageView)findViewById(R.id.ImageViewQuit);
       	 imgQuit.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {  
	        	 // tipo 0 with conferma true shows Yes/No, and Yes finishes the activity.
	        	 MessageDomanda("FFZ", getResources().getString(R.string.VuoiUsciredaApp),0,true);   
	          }
	   });       	   
  	   
	 }
	 
	 
	 /**
	  * Returns the text after the first "f=" in the WebView's current URL, up to the next "&" or
	  * the end. For example, ".../forum.aspx?f=123&p=2" gives "123", and ".../forum.aspx?f=123"
	  * gives "123".
	  */
	 public String PrelevadaUrlIdForum()
	 {

   		WebView www = (WebView)findViewById(R.id.webView1);    	 
  	    String currentUrl=www.getUrl();			      	    
  	    String s=currentUrl.substring(currentUrl.indexOf("f=")+2, currentUrl.length());
    	  int pos_=s.indexOf("&");
    	  if (pos_>0)
    	 	 s=s.substring(0, pos_);
    	  else
    		  s=s.substring(0, s.length());   
    	  
	    return s;
	 }
	 
	 /**
	  * Same extraction for "idc=": ".../cartella.aspx?idc=77&x=1" gives "77".
	  */
	 public String PrelevadaUrlIdCartella()
	 {

   		WebView www = (WebView)findViewById(R.id.webView1);    	 
  	    String currentUrl=www.getUrl();			      	    
  	    String s=currentUrl.substring(currentUrl.indexOf("idc=")+4, currentUrl.length());
    	  int pos_=s.indexOf("&");
    	  if (pos_>0)
    	 	 s=s.substring(0, pos_);
    	  else
    		  s=s.substring(0, s.length());   
    	  
	    return s;
	 }

	 /**
	  * Same extraction for "idd=": ".../discussione.aspx?idd=9" gives "9".
	  */
	 public String PrelevadaUrlIdDiscussione()
	 {

   		WebView www = (WebView)findViewById(R.id.webView1);    	 
  	    String currentUrl=www.getUrl();			      	    
  	    String s=currentUrl.substring(currentUrl.indexOf("idd=")+4, currentUrl.length());
    	  int pos_=s.indexOf("&");
    	  if (pos_>0)
    	 	 s=s.substring(0, pos_);
    	  else
    		  s=s.substring(0, s.length());   
    	  
	    return s;
	 }

	 
	 
	//------------------------------------------------------
	//	Richiesta di caricamento pagina web
	//
	//------------------------------------------------------
	public void CaricaPaginaWeb()
	{
		caricatoWeb=false;
		final WebView web=(WebView) findViewById(R.id.webView1);
					
		WebSettings webSettings = web.getSettings();
		// Mixed-content mode exists only from Android 5.0; compatibility mode lets an HTTPS page
		// load some HTTP resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
		
		if (reload==true)
				MascheraWait("Caricamento");
		
		web.setWebViewClient(new WebViewClient() {	        	
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	
	        	// Runs for every navigation, links and redirects included, so Url_current and the
	        	// buttons match the page being shown.
	        	Url_current=url;
	        	AggiornaIconeMenu();

	        } 
	        
	        // Returning true after loading the URL keeps every link inside this WebView instead of
	        // handing it to another app.
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            return true;
	        }	        
	        
	        public void  onPageFinished(WebView view, String url) {
	        	caricatoWeb=true;
	        	// With a reload pending, the page is reloaded once and PaginaCaricata stays false,
	        	// so the wait mask lasts until the reloaded page finishes.
	        	if (reload==true)
	        	{
	        		reload=false;
	    			view.reload();
	        	}
	        	else
	        		PaginaCaricata=true;
				
	        	
				// passa l'html della pagina all'interfaccia JS	    			
	    		web.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	        }
	    });
	    
		// The chrome client routes page file inputs to the image chooser and stores the WebView's
		// callback until the result comes back.
		web.setWebChromeClient(new WebChromeClient() {

			   // special for android >= 5.0
	       public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
	       {
	           // Returning true tells the WebView that the app will answer filePathCallback;
	           // onActivityResultAboveL does so.
	           uploadMessageAboveL = filePathCallback;
	           openImageChooserActivity();
	           return true;
	       }
	       // Variants for older WebViews that use a single-Uri callback; they are answered in the
	       // FILE_CHOOSER_RESULT_CODE branch of onActivityResult.
	       public void openFileChooser(ValueCallback<Uri> uploadMsg) {
	           uploadMessage = uploadMsg;
	           openImageChooserActivity();
	       }

	       public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	           uploadMessage = uploadMsg;
	           openImageChooserActivity();
	       }

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				// Console messages are forwarded to the empty three-argument handler, and
				// returning true marks them as handled.
				onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
				return true;
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				// Do nothing with the message
			}		    

		});	    
					
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// The name "HTMLOUT" must match window.HTMLOUT in the script injected in onPageFinished.
		web.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		
	    
		// carica la pagina web
		String loadUrl=globale.getUrl()+"mobile/user.aspx"; //default
		 // A non-empty urlweb replaces the default, and the buttons are updated now rather than
		 // waiting for onPageStarted.
		 if (urlweb!="" && urlweb.length()>2 )
		 {
			 loadUrl=urlweb;
		  	 AggiornaIconeMenu();
		 }		 
		 web.loadUrl(loadUrl);			 
	}   
	
    /**
     * Opens the system chooser for openable images; the picked content comes back to
     * onActivityResult under FILE_CHOOSER_RESULT_CODE.
     */
    private void openImageChooserActivity() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent)
    {
        // Ignores other request codes, and results that arrive when no callback is pending.
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK)
        {
            if (intent != null)
            {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Several picked items arrive in ClipData, one Uri each; a single data string,
                // when present, replaces that array with one element.
                if (clipData != null)
                {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++)
                    {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // A null array tells the WebView the choice was cancelled. The callback is answered once
        // and then cleared so the next file input can open a chooser.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }	
	
	   // restituisce l'url senza parametri!
	   public static String getUrlSenzaParametri(String url)
	   {
		   String newUrl="";
		   int posizione_=url.indexOf(".aspx");
		   if (posizione_>0)
		   {
			   posizione_+=5;
			   newUrl=url.substring(0, posizione_);
		   }
		   else
			   newUrl=url;
		   return newUrl;
	   }
	   
	   
	//-------------------------------------------------	
	// test sulla pagina e maschera di wait
	//-------------------------------------------------
	 public void MascheraWait(String messaggio)
	 {
		 // Cleared here so that the page flag from a previous load does not dismiss the mask
		 // straight away.
		 PaginaCaricata=false;
		 TestoMessaggio=messaggio+"...";
		 dialog = new ProgressDialog(this);
		 dialog.setCancelable(false);
		 dialog.setMessage(TestoMessaggio);
		 dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 dialog.setProgress(0);
		 
		 dialog.show();
		 new Thread(new Runnable(){
			 
	        public void run() {
	            try {
	                while (!PaginaCaricata)
	                	Thread.sleep(50);
	                Thread.sleep(100);
	                dialog.dismiss();
	            } catch (InterruptedException e) {
	                dialog.dismiss();
	            }
	        }
	    }).start();	 	 
	 }
	 
	//-------------------------------------------------
	//	JSINTERFACE   
	//-------------------------------------------------
	 class MyJavaScriptInterface
	 {	 
		 @JavascriptInterface
		    public void processHTML(String html)
		    {
		    	// Locates the meta tag; a missing tag leaves posizionestr at -1, so the page is
		    	// accepted.
		    	int posizionestr=html.indexOf("<meta name=\"ffzidu\" content=");
		    	if (posizionestr>0)
				{
		    		// The search text is 28 characters, so 29 also skips the opening quote; the
		    		// single character read is the first character of the content value. For
		    		// example, content="0" gives "0".
		    		posizionestr+=29;
			    	String ffzapp_idu=html.substring(posizionestr, posizionestr+1);
			    	if (ffzapp_idu!=null && ffzapp_idu.equals("0") )  // il parametro è settato?
			    	{
						// Only a stored user id that is non-empty and not "0" allows the silent
						// retry; otherwise the code falls through to a login with autologin off.
						if (Utente.IDUtente!=null && Utente.IDUtente.length()>0 && !Utente.IDUtente.equals("0"))
						{
			    		// utente presente: riprova il caricamento, poi richiede il login
						   if (DoppiaVerifica)  // eseguo 2 tentativi
						   {
							    // Second consecutive failure: the flag is reset and a forced
							    // automatic login starts; its return (request 99) rebuilds the
							    // page URL.
							    DoppiaVerifica=false;
							    login.autologin=true;
							    login.loginForzato=true;
					        	Intent i=new Intent(getBaseContext(),login.class);
					        	startActivityForResult(i,99);	
					        	return;
						    }
						    else
						    {
								// The old query is stripped so the session parameters are not
								// appended twice; t adds the current time in milliseconds to the
								// query.
								String CurrentUrl=getUrlSenzaParametri(urlweb);						    
								DoppiaVerifica=true;
								urlweb=CurrentUrl+"?app_idu="+Utente.IDUtente+"&app_token="+Utente.servicetoken+"&app_tokenupdate="+Utente.DateExipred+"&app_sid="+Utente.token+"&app_view=1&col="+globale.getNomeClasseCss()+"&t="+Calendar.getInstance().getTimeInMillis();
								// la pagina chiama da un suo thread: il WebView si usa dal thread principale
								runOnUiThread(new Runnable() { public void run() { CaricaPaginaWeb(); } });
								return;
						    }
						   
						} 
						// No usable stored user: the login screen opens without automatic login.
						login.autologin=false;
			    		Intent i=new Intent(getBaseContext(),login.class);
			            startActivityForResult(i,99);	
				    }
		    	}
		    }
	 }
	 

	 // imposta il cookie di accesso
	public void setCookie() {
		
		// Stores the ffzaac value from Utente as a cookie for the site's domain, so that pages
		// loaded afterwards see the session. CookieSyncManager.sync writes it out on older Android
		// releases.
		WebView webview = (WebView) findViewById(R.id.webView1);
		CookieSyncManager cookieSyncMngr = CookieSyncManager
				.createInstance(webview.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		String dom="https://forumhost.example";
		cookieManager.setCookie(dom, "ffzaac=" + Utente.ffzaac + " ; Domain=forumhost.example");
		cookieSyncMngr.sync();
	}
	// legge il valore di un cookie
	public static String getCookie(String c) {
	   String searchString=c+"=";
	   String ret="";
		CookieManager cookieManager = CookieManager.getInstance();
		String value = cookieManager.getCookie(urlweb);
		if (value==null) return ret;   // nessun cookie
		String s=value.substring(value.indexOf(searchString)+searchString.length(), value.length());
		int posizione=s.indexOf(";");
		if (posizione>0)
		{
			ret=s.substring(0, posizione);
		}
		else
			ret=s;   // ultimo cookie, senza ";"
		return ret;
	}
	/**
	 * Removes every cookie held by the app's WebView cookie store, session cookie included.
	 */
	public static void DeleteCookie()
	{
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}
	 
	// Aggiornare le icone
	public void AggiornaIconeMenu()
	{
		// nessuna pagina dei forum e notifiche
		if (GetTipoPaginaWeb()==0)
		{
			((ImageView) findViewById(R.id.ImageViewScattaFoto)).setVisibility(View.GONE);	    
			((ImageView) findViewById(R.id.ImageViewSetting)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.ImageViewQuit)).setVisibility(View.VISIBLE);
		}
		// forum
		else if  (GetTipoPaginaWeb()>=1 && GetTipoPaginaWeb()<4)
		{
			((ImageView) findViewById(R.id.ImageViewScattaFoto)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.ImageViewSetting)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.ImageViewQuit)).setVisibility(View.GONE);
		}
		// Pagina delle notifiche
		else if (GetTipoPaginaWeb()==4)
		{
			((ImageView) findViewById(R.id.ImageViewScattaFoto)).setVisibility(View.GONE);	    
			((ImageView) findViewById(R.id.ImageViewSetting)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.ImageViewQuit)).setVisibility(View.GONE);
		}
	}
	
	
	// avvia il timer
	public void AvviaTimerNotifiche(int tempo_sec,boolean startDirect)
	{
       	AvviaTimerNotificheVeloce();
        
		if (timer!=null) timer.cancel();
		timer = new Timer();
		timer.schedule(new RemindTask(), 0,tempo_sec*1000);
		
		if (startDirect==true)
		{
				new RemindTask().run();			
		} 
	}
	
	
	// avvio il timer delle notifiche veloci
	public void AvviaTimerNotificheVeloce()
	{
		if (timerVeloce!=null) timerVeloce.cancel();
		timerVeloce = new Timer();
		timerVeloce.schedule(new RemindTaskVeloce(), 0,100);
	}
	
	//------------------------------------
	// TIMER PER GESTIRE LE ICONE e notifiche
	//------------------------------------
	class RemindTaskVeloce extends TimerTask {
		public void run() {
			aggiornaIconeFast.sendMessage(aggiornaIconeFast.obtainMessage());			
		}
	}
	
	
	
	//------------------------------------
	// TIMER PER PRELEVARE LE NOTIFICHE
	//------------------------------------
	class RemindTask extends TimerTask {
		 

		public void run() {
			
			// ritornerà il numero delle notifiche!
			if (ncont==20)
			{ uty.AvviaThread_GetNumeroNotifiche(contesto,dtMin,false);
			}
				 				 
			ncont--;
			if (ncont==0)
				ncont=20; 
			
			
			// statoProcessoNotifiche equal to 2 is taken as "counts ready": it is reset to 0 so
			// each result redraws the badges once.
			if (uty.statoProcessoNotifiche==2)
			{
				uty.statoProcessoNotifiche=0;
				aggiornaLabel.sendMessage(aggiornaLabel.obtainMessage());
			}
		}
	}
	
	//--------------------------------------------------------	
	// HANDLER PER AGGIORNARE UI delle notifiche
	//--------------------------------------------------------
	Handler aggiornaIconeFast = new Handler() {
        @Override
        public void handleMessage(Message msg) {
           ImageView imgNotifiche_=(ImageView) findViewById(R.id.ImageViewWait);
        }        
    };        
	    
	
	//--------------------------------------------------------	
	// HANDLER PER AGGIORNARE UI delle notifiche
	//--------------------------------------------------------
    Handler aggiornaLabel = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView NumeroNotifications = (TextView) findViewById(R.id.textViewNumeroNotifiche);
           	ImageView imgNotifiche=(ImageView) findViewById(R.id.imageViewNotifiche);

            // A positive total shows the number badge; zero hides it. Both branches set the same
            // icon.
            if (uty.NotificheTotali>0)
            {
            	NumeroNotifications.setText(""+uty.NotificheTotali);
            	NumeroNotifications.setVisibility(TextView.VISIBLE);        
            	imgNotifiche.setImageDrawable(getResources().getDrawable(R.drawable.notifiche));
            	
            }
            else
            {
            	NumeroNotifications.setVisibility(TextView.INVISIBLE);        
            	imgNotifiche.setImageDrawable(getResources().getDrawable(R.drawable.notifiche));
            }          
           	            	
            
            // ffz mail    
            ImageView NotifyFFZMail=(ImageView) findViewById(R.id.ImageViewFFZMail);
            if (uty.Notifiche_Mail>0)
            {
                TextView nMail=(TextView) findViewById(R.id.TextViewNFFZMail);
            	nMail.setText(""+uty.Notifiche_Mail);
            	
            	// The mail badge shrinks with the number of digits: 10 to 99 use size 12 with
            	// margins 50,25,1,0, and 100 or more use size 9 with margins 50,30,0,0. For
            	// example, 150 takes the second case; 1 to 9 keep the layout as it is.
            	if (uty.Notifiche_Mail>9 && uty.Notifiche_Mail<100)
	       		{
            		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	params.setMargins(50, 25, 1, 0);
	            	nMail.setLayoutParams(params);            			
	            	nMail.setTextSize(12);
	       		}
	       		else if (uty.Notifiche_Mail>99)
	       		{
	       			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	params.setMargins(50, 30, 0, 0);
	            	nMail.setLayoutParams(params);            			
	            	nMail.setTextSize(9);
	       		}            	
            	
            	nMail.setVisibility(TextView.VISIBLE);        
            	NotifyFFZMail.setImageDrawable(getResources().getDrawable(R.drawable.mail_numero));
            }
            else
            {
            	// With no mail, the empty-mail icon is shown and the count text is cleared.
            	NotifyFFZMail.setImageDrawable(getResources().getDrawable(R.drawable.mail_vuota));
            	TextView nMail=(TextView) findViewById(R.id.TextViewNFFZMail);
            	nMail.setText("");
            }          
          
         }
    };

    
    
  //------------------------------------------
  //  gli OnResult
  //
  //------------------------------------------
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	
		// da notifiche
    	if (requestCode==1)				 // ogni volta che torno dalla pagina delle notifiche  
    				
    	{   dtMin=uty.CaricaImpostazioni(contesto,"dataMinima");   // segna come lette cambia la data minima
    		// updateUrl is set, for example, by a tapped push notification; the flag is consumed
    		// here and the page reloads once.
    		if (Home.updateUrl==true)
	        {
    			Home.updateUrl=false;
    			CaricaPaginaWeb();	
	        }
	    	aggiornaLabel.sendMessage(aggiornaLabel.obtainMessage());
    	}
    	
    	// da login.java
    	else
    	if (requestCode==99)  // ritorno dal login
    	{
    		// Runs after every login: timers and buttons first, then parameters such as dtMin,
    		// then the background service.
    		InizializzaEventi();
    		InizializzaParametri();    		
    		AvviaServizioFFZ();
    		
    		// Entry from a push notification: the Notifiche screen opens instead of the user page,
    		// and its return comes back through request 1.
    		if (ApriNotifiche==true)
    		{
    			ApriNotifiche=false;
    			Intent i=new Intent(getBaseContext(),Notifiche.class);
            	startActivityForResult(i, 1);
    		}
    		else
    		{
    			// The cookie is set before the load, and the URL also carries the session values
    			// from Utente and the skin's CSS class.
    			setCookie();
    			urlweb=globale.getUrl()+"mobile/user.aspx?app_idu="+Utente.IDUtente+"&app_token="+Utente.servicetoken+"&app_tokenupdate="+Utente.DateExipred+"&app_sid="+Utente.token+"&app_view=1&col="+globale.getNomeClasseCss();
        		CaricaPaginaWeb();
    		}
    		
    		
    	}
    	else
    	if (requestCode==2)
    	{
    		// Return from scattafoto: the current page reloads so new content appears.
    		CaricaPaginaWeb();	        			    	
    	}
    	// impostazioni!
    	else if (requestCode==3)
    	{
    			
    			// Settings may have changed the skin, so the button graphics are re-applied before
    			// the page reloads.
    			InizializzaGrafica();
    		
	    		if (CancellaCacheBrowser==true)
	        	{
	    			CancellaCacheBrowser=false;
	    			CancellaCache();
	        	}
	    		
	    		// A user change in settings starts a fresh session URL, resets the notification
	    		// window to the last seven days in both stored dates, zeroes the counters, starts
	    		// a fetch and redraws the badges.
	    		if (login.login_change_ok)
	        	{
	    			
	    			login.login_change_ok=false;
	        		urlweb=globale.getUrl()+"mobile/user.aspx?app_idu="+Utente.IDUtente+"&app_token="+Utente.servicetoken+"&app_tokenupdate="+Utente.DateExipred+"&app_sid="+Utente.token+"&app_view=1&col="+globale.getNomeClasseCss();
	    		
    				 Calendar dataChiediNotifiche=Calendar.getInstance();
    				 dataChiediNotifiche.add(Calendar.DATE,-7); // richiedi le notifiche degli ultimo 7 giorni
    				 dtMin=uty.ComponiDataDmin(dataChiediNotifiche);		 
    				 uty.SalvaImpostazioni(contesto,"dataMinima",dtMin);
    				 
    				 // impongo il numero di notifiche a 0
    				 uty.SalvaImpostazioni(contesto,"dataMinima_notifiche",dtMin);
    				 uty.NotificheTotali=0;	
    				 uty.NotificheTotali_service=0;
    				 uty.Notifiche_Mail=0;
    					
    				 // rirca il numero delle notifiche!
    				 uty.AvviaThread_GetNumeroNotifiche(contesto,dtMin,false);
    					
    				 // ricarica le label notifiche
    				 aggiornaLabel.sendMessage(aggiornaLabel.obtainMessage());
	        	}
	    		else
	    		{
	    			// Otherwise only the skin class in urlweb is refreshed: col is added with "&"
	    			// or "?" if missing, or everything from "&col=" on is replaced. For example,
	    			// ".../user.aspx?app_idu=5&col=a" gives ".../user.aspx?app_idu=5&col=b".
	    			if (urlweb.contains("col=")==false)
	    			 {
		        		if (urlweb.contains("?"))
		        			urlweb+="&col="+globale.getNomeClasseCss();
		        		else
		        			urlweb+="?col="+globale.getNomeClasseCss();
	    			 }
	    			 else
	    			 {
	    				 int posizione=urlweb.indexOf("&col=");
	    				 if (posizione>=0)
	    				 {
	    					 urlweb=urlweb.substring(0, posizione);   // stacca il parametro
	    					 urlweb+="&col="+globale.getNomeClasseCss();   // reinserisce il parametro
	    				 }
	    				 else
	    				 {
	    					 // parametro subito dopo il "?"
	    					 posizione=urlweb.indexOf("col=");
	    					 urlweb=urlweb.substring(0, posizione);
	    					 urlweb+="col="+globale.getNomeClasseCss();
	    				 }
	    			 }
	    		}
	    		
	    		
            	 // consente la rotazione dello schermo!!!
        	     String AbilitaRotazioneSchermo=uty.CaricaImpostazioni(Home.contesto,"AbilitaRotazioneSchermo");
        	     // A stored "NO" locks the screen to portrait; any other value, or none, follows
        	     // the sensor.
        	     if (AbilitaRotazioneSchermo!=null && AbilitaRotazioneSchermo.equals("NO"))
        	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	     else
        	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // ruoto
        	    
	    			CaricaPaginaWeb();
    	}
    
    	
		//----------------------------------------
		// -- gestione SCATTA FOTO -------
		//-----------------------------------------
    	if (requestCode == FILECHOOSER_RESULTCODE) {
		    if (null == mUploadMessage) return;
		    Uri result = null;
		    if (resultCode == RESULT_OK)
		    {
		    	try{
		    	if (data == null)  {
		             result = mCapturedImageURI;
		    	} else 
		    	         result = data.getData();  
		    	}
		    	catch(Exception e)
		    	{
		    	           Toast.makeText(getApplicationContext(), "activity :"+e, 
		    	                      Toast.LENGTH_LONG).show();
		    	}
	
		    }
		    mUploadMessage.onReceiveValue(result);
		    mUploadMessage = null;
		}
    	
    	// Checked separately from the chain above. A pending Android 5.0+ callback is answered by
    	// onActivityResultAboveL, which reads data itself; otherwise the single-Uri callback gets
    	// the picked Uri, or null on cancel or missing data.
    	if (requestCode == FILE_CHOOSER_RESULT_CODE)
        {
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (uploadMessageAboveL != null)
            {
                onActivityResultAboveL(requestCode, resultCode, data);
            } 
            else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
	}    	
  
  
     /**
      * Shows a dialog with Yes/No when conferma is true, where Yes with tipo 0 finishes the
      * activity; with conferma false it shows a single OK that only closes it.
      */
     public void MessageDomanda(String titolo,String messaggio,final int tipo,boolean conferma)
     {
  	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
  			   builder.setTitle(titolo);
  			   builder.setMessage(messaggio);
  			   
  				if (conferma==true)
  				{
  			   builder.setPositiveButton(getResources().getString(R.string.Si), new DialogInterface.OnClickListener() {
  			           public void onClick(DialogInterface dialogInterface, int i) {
  		       
  				            //------------------------------		   
  				        	//  chiude l'app
  			    			if (tipo==0)
  			    			{
  			    				finish();
  			    			}
  				       	   //------------------------------		   			        
  			           }
  			       });
  				
  			   // message No
  			   builder.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
  			           public void onClick(DialogInterface dialogInterface, int i) {
  		       					       	   
  			           }
  			       });    			   
  				}
  				else
  				{
  		  			   // message No
  		  			   builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
  		  			           public void onClick(DialogInterface dialogInterface, int i) {
  		  		       					       	   
  		  			           }
  		  			       });    				
  				}
  			   
  			   
  			   
  			   AlertDialog alertDialog = builder.create();
  			   alertDialog.show();
     }
  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		
		// Back and search move back in the WebView history; at the first page they ask to quit.
		// Returning true stops the default back action from closing the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_SEARCH) {
	        final WebView wv = (WebView) findViewById(R.id.webView1);
	        if(wv.canGoBack()) {
	            wv.goBack();
	        }else{
	            MessageDomanda("FFZ", getResources().getString(R.string.VuoiUsciredaApp),0,true);
	        }
	        return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stops both timers so their threads no longer post to this activity's handlers after it is
	 * destroyed.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		if (timer!=null) timer.cancel();
		if (timerVeloce!=null) timerVeloce.cancel();
	}
	
    //--------------------------------------------------------------
    // versione APP
    //--------------------------------------------------------------
    public static String getVersioneApp()
    {
    	String versioneApp="";
    	PackageInfo pInfo;
		try 
		{
			pInfo = contesto.getPackageManager().getPackageInfo(contesto.getPackageName(), 0);
			versioneApp = pInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			versioneApp="";
		}
    	return versioneApp;
    }
     
    //------------------------------------------
    // AVVIO IL SERVIZIO per notifiche push
    //------------------------------------------
    public void AvviaNuovoSistemaNotitichePush()
    {
 	   	
        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	String channelId  = getString(R.string.default_notification_channel_id);
        	String channelName = getString(R.string.default_notification_channel_name);
        	NotificationManager notificationManager =	getSystemService(NotificationManager.class);  
        	notificationManager.createNotificationChannel(new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_LOW));
        }
        
        
        // If a notification message is tapped, any data accompanying the notification
        // message is available in the intent extras. 
        if (getIntent().getExtras() != null) 
        {
            // Logs each extra of the starting intent, as the push notification extras arrive
            // there.
            for (String key : getIntent().getExtras().keySet()) 
            {
              Object value = getIntent().getExtras().get(key);
              Log.d(TAG, "Key: " + key + " Value: " + value);
            }
          }   	 	        
    }
    

    public static void PrelevaToken(Activity activity)
    {
     
    	// The token request is asynchronous; only a successful task reaches RegistraToken, and a
    	// failure is logged with nothing registered.
    	FirebaseMessaging.getInstance().getToken()
    	        .addOnCompleteListener(new OnCompleteListener<String>() {
    	            @Override
    	            public void onComplete(Task<String> task) {
    	                if (!task.isSuccessful()) {
    	                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
    	                    return;
    	                }

    	                // Ottiene il nuovo Instance ID token
    	                final String token = task.getResult();

    	                // Log
    	                Log.d(TAG, "FCM registration token received");
    	                RegistraToken(token);
    	            }
    	        });   	
    }

    // registra il token del dispositivo per l'utente
    public static void RegistraToken(final String token)
    {
    	                String nid=Utente.IDUtente;
    	                String npw=Utente.Password;
    	           	  	// Registration needs a non-empty stored user id and password, both of
    	           	  	// which go into the request's query string.
    	           	  	if (nid!=null && nid.length()>=1 &&  npw!=null && npw.length()>=1)
    	           	  	{
    	           	  		
    	           			// registra l'id utente e il token
    					    final String url =	globale.getUrlNotifiche()+"service/push.ashx?tpy=1&idu="+nid+"&dtoken="+token+"&pw="+npw;
    					    // The request runs on its own thread because GET blocks;
    					    // "TokenCaricato" is saved as "OK" after GET returns.
    					    new Thread(new Runnable() {
    					        public void run() 
    					        {
    					            try {
    					            	
    					            	GET(url);
    					            	uty.SalvaImpostazioni(contesto,"TokenCaricato","OK");
    					            } catch (Exception e) {
    					            }
    					        }
    					      }).start();
    	           	  	}
    }

    
    // richiede permessi
    public static void RichiediPermessi()
    {
    	
        // Runtime permissions apply only above Android 5.1. Each storage permission not yet
        // granted is requested separately, with its own request code.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) 
        { // versione con permessi
            if ( ActivityCompat.checkSelfPermission(Home.contesto_2, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
            {   
        		ActivityCompat.requestPermissions((Activity) Home.contesto_2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},  PERMISSION_REQUEST_ID_STORAGE );
            }
            if ( ActivityCompat.checkSelfPermission(Home.contesto_2, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
            {   
        		ActivityCompat.requestPermissions((Activity) Home.contesto_2, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},  PERMISSION_REQUEST_ID_STORAGE2 );
            }         
        }           
    }
	
	/**
	 * Started after each login return; its behaviour is defined in FFZService.
	 */
	public void AvviaServizioFFZ()
    {
		startService(new Intent(this, FFZService.class));
    }
    
    //---------------------------------------------------------------------
    // richiedi permessi
    //---------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
      // Only the first storage request code is checked, and a grant has no further effect here.
      if (  requestCode ==PERMISSION_REQUEST_ID_STORAGE  && grantResults.length > 0) 
      {
    	  // permesso concesso!
      }
    }    
}
