/*
 * Lets the user take a photo with the camera or pick one from the gallery, then shrinks it so its
 * shorter side is 1000 px, crops it to a centred square, turns it upright and shows it as a
 * preview. The Ok button uploads the preview with a title and text through WebService. When
 * idForum is set before the screen opens, onCreate requests the forum's folder list. MascheraWait
 * then polls WebService's static flags on a background thread and hands off to the chiudiFinestra
 * handler on the main thread. For the folder list the handler fills the spinner; after an upload
 * it points Home.urlweb at the new discussion and closes the screen.
 */
package com.jalranor.ffzMobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import freeforumzone.ffzMobile.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Most of its state is static: it survives between openings of the screen and is read and written
 * both by the polling thread and by other screens.
 */
public class scattafoto extends Activity 
{
	//Shared memory
	public static Bitmap bitmap;
	//Oggetti
	public WebService web_s;
	/**
	 * Replaced on each MascheraWait call; the polling thread dismisses whichever dialog that call
	 * created.
	 */
	ProgressDialog dialog;
	//Variabili Globali
	public static float fattoreSchermo;
	/**
	 * Growth factor for the preview height on 9:16 screens, e.g. 200 px becomes 225 px.
	 */
	public static float conversioneSchermo = 1.125f;
	/**
	 * Set to true only by GetScreenFactorWH, for a 240x320 display; nothing here sets it back to
	 * false.
	 */
	static boolean isMini;
	// Variabili di Risposta e manipolazioni Stringhe
	private static final int TAKE_PHOTO_CODE = 1;
	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	public static final int SELECT_IMAGE_CODE = 123;
	/**
	 * Selects what the handler does when the wait ends: 0 means upload finished, 1 means the
	 * folder list arrived.
	 */
	public static int TipoCondizione;
	public static String TestoMessaggio="";	
	/**
	 * A non-empty value at onCreate makes the screen load and show the folder list for that forum.
	 */
	public static String idForum="";
	/**
	 * Id sent with the upload; it is replaced by the selected folder's id only when a folder list
	 * was loaded.
	 */
	public static String idElemento="";
	
	//Variabili Globali
	public static Context contesto; 
	
	//Liste
	public static ArrayList<String> Listaidc=new ArrayList<String>();
	/**
	 * Folder names, kept parallel to Listaidc so the same index gives a name and its id.
	 */
	public static ArrayList<String> ListaCartelle=new ArrayList<String>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        //Imposto la visuale sul layout xml
        setContentView(R.layout.scattafoto);   
        // Must run before InizializzaGrafica, which reads fattoreSchermo and isMini.
        fattoreSchermo=GetScreenFactorWH(this);
        InizializzaGrafica(this); 
        InizializzaEventi();
        // Stored statically because the handler builds the spinner adapter from it.
        contesto=this;
        web_s=new WebService();
        if(idForum!="")
        {
        	// Condition 1 makes the wait end once WebService.StatoGetListaCartelle reaches 2.
        	MascheraWait("Attendere",1);
        	web_s.AvviaThreadGetListaCartelle(idForum, login.utente);
        }
        else
        {
        	TipoCondizione=0;   // nessuna lista cartelle, anche se un'altra schermata l'aveva caricata
        	((TextView)findViewById(R.id.textViewHeaderCartella)).setVisibility(TextView.GONE);
        	((Spinner)findViewById(R.id.spinnerListaCartelle)).setVisibility(Spinner.GONE);
        }
    }
	
	public void InizializzaGrafica(Context contesto)
	{
		((ImageView)findViewById(R.id.ImageViewHome)).setBackgroundResource(globale.getSfondoBottoniRisorse());
		((ImageView)findViewById(R.id.ImageViewScattaFoto)).setBackgroundResource(globale.getSfondoBottoniRisorse());
		((ImageView)findViewById(R.id.ImageViewGallery)).setBackgroundResource(globale.getSfondoBottoniRisorse());
		((ImageView)findViewById(R.id.ImageViewOk)).setBackgroundResource(globale.getSfondoBottoniRisorse());   
		((LinearLayout)findViewById(R.id.LinearLayoutBarra)).setBackgroundColor(Color.parseColor(globale.getColoreSfondoScuro()));
		
		// 0.5625 is a width/height ratio such as 720/1280, i.e. a 9:16 portrait screen.
		if(fattoreSchermo==0.5625f)
		{
			ImageView img=((ImageView)findViewById(R.id.imagefoto));
			int h=(int) (img.getLayoutParams().height*conversioneSchermo);
			img.getLayoutParams().height=h;
		}
		// Small screens keep an empty preview; all others show a placeholder image until a photo
		// is loaded.
		if(isMini==false)
		{
			((ImageView)findViewById(R.id.imagefoto)).setImageDrawable(getResources().getDrawable(R.drawable.fotosfondo));
		}
	}	
	
	/**
	 * Returns width divided by height of the default display and flags the 240x320 case in the
	 * static isMini.
	 */
	public static float GetScreenFactorWH(Context context)
    {
		WindowManager wmPortrait = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
        wmPortrait .getDefaultDisplay().getMetrics(displaymetrics);        
        int hd=displaymetrics.widthPixels;
        int vd=displaymetrics.heightPixels;
        if(hd==240 && vd==320)
    	{
        	isMini=true;
    	}
        return ((float)hd)/((float)vd);
    }	
	
	public void InizializzaEventi()
	{
		((ImageView)findViewById(R.id.ImageViewHome)).setOnClickListener(new View.OnClickListener(){
			 	    @Override
			 	    public void onClick(View v) 
			 	    {finish();}
			 	});
		
		
		((ImageView)findViewById(R.id.ImageViewScattaFoto)).setOnClickListener(new View.OnClickListener(){
			 		@Override
			 		public void onClick(View view)
			 		{ AvviaFotocamera();}});
		
		((ImageView)findViewById(R.id.imagefoto)).setOnClickListener(new View.OnClickListener(){
	 		@Override
	 		public void onClick(View view)
	 		{ AvviaFotocamera();}});
		
		((ImageView)findViewById(R.id.ImageViewGallery)).setOnClickListener(new View.OnClickListener(){
	 		@Override
	 		public void onClick(View view)
	 		{ 
	 		    // The chosen image's Uri comes back in onActivityResult under SELECT_IMAGE_CODE.
	 		    Intent fotointent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            startActivityForResult(fotointent, SELECT_IMAGE_CODE);
	 		}});
		
		((ImageView)findViewById(R.id.ImageViewOk)).setOnClickListener(new View.OnClickListener(){
	 		   @Override
	 		   public void onClick(View v)
	 		   {
	 			 String titolo = ((EditText)findViewById(R.id.editTextTitolo)).getText().toString();
	 		     String testo = ((EditText)findViewById(R.id.editTextTesto)).getText().toString();
	 			 // The upload uses whatever the preview shows, so it is the placeholder image if
	 			 // no photo was taken.
	 			 String Immagine=uty.EncodedTrasparentImage(((ImageView)findViewById(R.id.imagefoto)).getDrawable());
	 		     String Cookie= Home.getCookie("MobileToken");
	 		     // The page type from Home is kept unless a folder is chosen below, which forces
	 		     // type 2.
	 		     int tipo=Home.GetTipoPaginaWeb();
	 		     
	 		     if(TipoCondizione==1)
	 		     {
		 		     //TROVO ID ELEMENTO DALLA CARTELLA
		 		     Spinner spinner = (Spinner)findViewById(R.id.spinnerListaCartelle);
		 		     // TipoCondizione is 1 only after the handler has filled the spinner, so a
		 		     // selected item exists here.
		 		     String nomecartellasel=spinner.getSelectedItem().toString();
		 		     idElemento =  getIdcFromNome(nomecartellasel); 	
		 		     tipo=2;
	 		     }
	 		     // the wait starts after the check: its thread sets TipoCondizione to 0
	 		     MascheraWait("Attendi inserimento",0);
	 		     // Cleared so the next opening of this screen does not load a folder list again
	 		     // unless another screen sets idForum.
	 		     idForum="";
	 		     web_s.AvviaThreadCaricamentoFoto(login.utente, Cookie, idElemento,titolo, testo,"provafile", Immagine,tipo);
	 		   }});
	}
	
	public void AvviaFotocamera()
	{
		try{
		// The camera app writes the full image to the temp file given as EXTRA_OUTPUT rather than
		// returning it in the result Intent.
		Intent chiamafotocamera=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		chiamafotocamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(this)));
	    startActivityForResult(chiamafotocamera, TAKE_PHOTO_CODE);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Creates only the last folder level if missing; the same path is rebuilt in onActivityResult
	 * to read the photo back.
	 */
	private File getTempFile(Context context){
	    //restituisce <memoria esterna>/<nome pacchetto>/ffzPhoto.tmp
	    File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
	    if(!path.exists()){
	        path.mkdir();
	    }
	    return new File(path, "ffzPhoto.tmp");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{ 
        // Cancelled or failed picks change nothing, so the previous preview stays.
        if (resultCode == RESULT_OK) 
        { 
        	// We need to recyle, unused Bitmaps 
	        if(requestCode == TAKE_PHOTO_CODE)
	        {
		        File file = getTempFile(this);
		        try
		        {if (bitmap != null) 
		        	{
		            ((ImageView)findViewById(R.id.imagefoto)).setImageDrawable(null);
		            // The previous static bitmap is detached from the view and recycled before a
		            // new one is decoded, which frees its memory first.
		            bitmap.recycle();
		            bitmap = null;
		        	}
		        Uri uriFoto=Uri.fromFile(file);
		        BitmapFactory.Options opts = new BitmapFactory.Options();
		        
		        //Salviamo solo l'array di colori quando non ce piu spazio;
		        opts.inDither = false;
		        // Decodes at half width and half height, e.g. 4000x3000 becomes 2000x1500; on
		        // small screens the factor is 5.
		        opts.inSampleSize = 2;
		        if(isMini==true) {opts.inSampleSize =5;}
		        opts.inPurgeable = true;
		        opts.inInputShareable = true;
		        opts.inTempStorage= new byte[16*1024];

		        // The decode and all later steps sit in a try with an empty catch, so a failure
		        // leaves the preview empty after an earlier photo, or unchanged.
		        InputStream foto = this.getContentResolver().openInputStream(uriFoto);
		        bitmap = BitmapFactory.decodeStream(foto, null, opts);
		        foto.close();
	    	    EseguiOperazioniImmaginesuBitmap(uriFoto,false);
		        ((ImageView)findViewById(R.id.imagefoto)).setImageBitmap(bitmap);
	        }
        catch(Exception e){}
          }
            // A gallery result arrives with the image Uri in data, unlike the camera result, which
            // is read from the temp file.
            if(requestCode == SELECT_IMAGE_CODE)
            {
		        try
		        {if (bitmap != null) 
		        	{
		            ((ImageView)findViewById(R.id.imagefoto)).setImageDrawable(null);
		            bitmap.recycle();
		            bitmap = null;
		        	}
		        Uri selectedImage = data.getData();
		        BitmapFactory.Options opts = new BitmapFactory.Options();
		        //Salviamo solo l'array di colori quando non ce piu spazio;
		        opts.inDither = false;
		        opts.inSampleSize = 2;
		        if(isMini==true) {opts.inSampleSize =5;}
		        opts.inPurgeable = true;
		        opts.inInputShareable = true;
		        opts.inTempStorage= new byte[16*1024];
		        
		        InputStream foto = this.getContentResolver().openInputStream(selectedImage);
		        bitmap = BitmapFactory.decodeStream(foto, null, opts);
		        foto.close();
        	    // Passing true makes the rotation come from the MediaStore orientation column
        	    // instead of EXIF.
        	    EseguiOperazioniImmaginesuBitmap(selectedImage,true);
		        ((ImageView)findViewById(R.id.imagefoto)).setImageBitmap(bitmap);
        }
           catch(Exception ex){}
         }
        }
	}
	
	/**
	 * Returns the ORIENTATION column of the first row, or -1 when the query has no rows, which
	 * later causes no rotation.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
        try 
        {
            if (cursor.moveToFirst()) {return cursor.getInt(0);} 
            else {return -1;}
        } 
        finally{cursor.close();}
    }
	
	public void EseguiOperazioniImmaginesuBitmap(Uri selectedImage,boolean isImmaginiGallery)
	{
		// For a camera photo the Uri is a file Uri, so its path points at the temp file whose EXIF
		// tag is read.
		int ori= getCameraPhotoOrientation(this,selectedImage,selectedImage.getPath());
		if(isImmaginiGallery==true){ori = getOrientation(this,selectedImage);}
        int larghezza= bitmap.getWidth();
        int altezza= bitmap.getHeight();
        
        // il lato minore viene portato a 1000 pixel mantenendo le proporzioni
        if(larghezza>altezza){ larghezza= (int)((((float) larghezza)/((float) altezza))*1000f); altezza=1000;}
        else{altezza=(int)((((float) altezza)/((float) larghezza))*1000f); larghezza=1000;}
        // Example: 2000x1500 gives a ratio of 1.333, so the result is 1333x1000.
        bitmap=Bitmap.createScaledBitmap(bitmap, larghezza, altezza, false);
        // The square is cut before rotating, so rotation keeps the 1000x1000 size.
        bitmap=Crop(bitmap);
        
	    // Any other value, including 0 and -1, leaves the bitmap as it is.
	    if(ori==90){bitmap=RotateBitmap(bitmap, 90);}
	    if(ori==180){bitmap=RotateBitmap(bitmap, 180);}
	    if(ori==270){bitmap=RotateBitmap(bitmap, 270);}
	}
	
	/**
	 * Keeps a centred square whose side is the shorter side, e.g. 1333x1000 keeps x from 166 to
	 * 1166, at full height.
	 */
	public Bitmap Crop(Bitmap input)
    {
      if (input.getWidth() >= input.getHeight())
      {
      return Bitmap.createBitmap(input,input.getWidth()/2 - input.getHeight()/2,0,input.getHeight(),input.getHeight());
      }
      else{
      return Bitmap.createBitmap(input,0,input.getHeight()/2 - input.getWidth()/2,input.getWidth(),input.getWidth());
      }
	}
	
	/**
	 * Maps the EXIF orientation tag to degrees; an unreadable file or a tag other than 90, 180 or
	 * 270 yields 0.
	 */
	public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath)
	{
        int rotate = 0;
         try {
        	 
             context.getContentResolver().notifyChange(imageUri, null);
             ExifInterface exif = new ExifInterface(imageUri.getPath());
             int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            
             switch (orientation) {
                 case ExifInterface.ORIENTATION_ROTATE_270:
                     rotate = 270;
                     break;
                 case ExifInterface.ORIENTATION_ROTATE_180:
                     rotate = 180;
                     break;
                 case ExifInterface.ORIENTATION_ROTATE_90:
                     rotate = 90;
                     break;
             }
        }catch (Exception e) {e.printStackTrace();}
        return rotate;
    }
    
    /**
     * The last argument to createBitmap turns on filtering while the pixels are rotated.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
          Matrix matrix = new Matrix();
          matrix.postRotate(angle);
          return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
	
  //Eseguo una maschera finto wait in attesa del completamento della richiesta
    public void MascheraWait(String testo,final int TCondizione)
  	{
    	TestoMessaggio=testo + "...";       
  	    dialog = new ProgressDialog(this);
  	    dialog.setCancelable(false);
  	    dialog.setMessage(TestoMessaggio);
  	    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  	    //reset progress bar status
  	    dialog.setProgress(0);
  	    dialog.show();
  	    
  	    // Polls every 50 ms, then waits a further 2.5 s once the condition holds, and only then
  	    // closes the dialog.
  	    final Thread th=new Thread(new Runnable() 
  	     {
  	     @Override
  	     public void run() 
  	     {
  	    	 try
  	    	 {
  	    	 // Set inside the thread, so a check of TipoCondizione right after MascheraWait
  	    	 // returns may still see the old value.
  	    	 TipoCondizione=TCondizione;
  	    	 while(true)
  	    	 {
  	    		Thread.sleep(50);
  	    	    boolean esce=true;
  	    	    //Condizioni di uscita grafica
  	    	    if(TCondizione==0){
  	    		if(WebService.isCaricato==false ){esce=false;}
  	    		}
  	    	    if(TCondizione==1)
  	    	    {if(WebService.StatoGetListaCartelle<2){esce=false;}}
  	    	    
  	    		if(esce==true) 
  	    		{
  	    			Thread.sleep(2500);
  	    			break;
  	    		}
  	    	}
  	         dialog.dismiss(); //termino gestione barra
  	         // Hands the result off to the main thread, where views may be changed and the
  	         // Activity finished.
  	         chiudiFinestra.sendMessage(chiudiFinestra.obtainMessage());
  	    	 }
  	    	 catch (InterruptedException e) {dialog.dismiss();}
  	      }
  	  });
  	  th.start();
  	}
  	
    Handler chiudiFinestra  = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	if(TipoCondizione==0)
	    	{
	    		// Home is given the new discussion's page to open once this screen closes.
	    		Home.urlweb=globale.getUrl() + "mobile/discussione.aspx?idd=" + WebService.ID_discussione;
	    		finish();
	    	}
	    	else if(TipoCondizione==1)
	    	{
	    		String Struttura=WebService.RisultatoGetListaCartelle;
	    		// Keeps the text between the first '">' and '</string>', dropping the one
	    		// character just before '</string>'.
	    		int pos0=Struttura.indexOf("\">")+2;
	    		int pos1=Struttura.indexOf("</string>")-1;
	    		//Cerco nella struttura
	    		Struttura=Struttura.substring(pos0,pos1);
	    		
	    		//elementi alternati: id cartella, nome cartella
	    		String[] partStrings = Struttura.split("#"); 
	    		ListaCartelle.clear();
	    		Listaidc.clear();
	    		List<String> slist = new ArrayList<String>();
	    		
	    		for (int i = 0; i < partStrings.length; i++) 
	    		{   
	    			if(i % 2==1)
	    			{
	    			  // Both lists are static and emptied before each load, so they hold this
	    			  // forum's folders only.
	    			  ListaCartelle.add(partStrings[i]);
	    			  slist.add(partStrings[i]);
	    			}
	    			else
	    			{
	    			  Listaidc.add(partStrings[i]);
	    			}
	    		}
	    		              
	    		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(contesto, android.R.layout.simple_spinner_item, slist);
	    		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    		Spinner spinner = (Spinner)scattafoto.this.findViewById(R.id.spinnerListaCartelle);
	    		// The spinner lists only names; the Ok handler maps the selected name back to its
	    		// id through getIdcFromNome.
	    		spinner.setAdapter(spinnerArrayAdapter);       
	    	}
	    }
	};
    
    /**
     * Searches the names for the first exact match and returns the id at the same index, since
     * both lists are filled in pairs.
     */
    public String getIdcFromNome(String nome)
	{
		int pos=ListaCartelle.size();
		
		for (int i = 0; i < ListaCartelle.size(); i++) 
		{
			if(nome.equals(ListaCartelle.get(i))==true)
			{pos=i;break;}
		}
		return Listaidc.get(pos);
	}
		
}
