/*
 * Robolectric tests of the photo screen that Home opens with request code 2. They cover loading a
 * forum's folders, picking a gallery image, posting a new discussion or a message, and the crop
 * and rotation helpers. entra logs in and sets the MobileToken cookie for Home's page. apri loads
 * a page, fires onPageStarted so that Home shows the photo button, and taps it. conCartelle also
 * waits until the folder spinner has an adapter. riceviFoto serves a 1600×1200 JPEG through
 * Robolectric's content resolver and returns it as the gallery's result.
 */
package com.jalranor.ffzMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import forum.ForumStandIn;
import freeforumzone.ffzMobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScattafotoTest {
	ForumStandIn forum;
	Home home;

	@Before
	public void entra() throws Exception {
		forum = Ambiente.avvia();
		home = Ambiente.entra();
		// the forum's page sets the upload token
		CookieManager.getInstance().setCookie(Home.urlweb, "MobileToken=" + forum.users.get("1").token);
	}

	/** Home on the given page opens the photo screen, which is set up and handed back. */
	ShadowActivity.IntentForResult apri(String pagina) {
		WebView web = home.findViewById(R.id.webView1);
		web.loadUrl(forum.root() + pagina);
		// Robolectric does not run the WebViewClient on loadUrl, so Home only sees the page
		// through this call.
		shadowOf(web).getWebViewClient().onPageStarted(web, forum.root() + pagina, null);
		home.findViewById(R.id.ImageViewScattaFoto).performClick();
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/** The photo screen for a forum page, once its folders have come. */
	scattafoto conCartelle(String pagina) throws InterruptedException {
		scattafoto schermo = Robolectric.buildActivity(scattafoto.class, apri(pagina).intent).setup().get();
		// Folders are fetched on another thread, so the spinner's adapter is polled for.
		Ambiente.attendi(() -> ((Spinner) schermo.findViewById(R.id.spinnerListaCartelle)).getAdapter() != null);
		return schermo;
	}

	static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap compressed at quality 90 is enough, because only its size and JPEG form
		// are checked.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static void riceviFoto(scattafoto schermo, int orientamento) {
		Uri foto = Uri.parse("content://media/external/images/media/7");
		// The registered stream is what opening this Uri returns. The cursor answers any int
		// column with the given orientation, which covers the gallery's orientation query.
		shadowOf(schermo.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(jpeg(1600, 1200)));
		shadowOf(schermo.getContentResolver()).setCursor(foto, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getInt(int colonna) { return orientamento; }
			public void close() { }
		});
		schermo.findViewById(R.id.ImageViewGallery).performClick();
		ShadowActivity.IntentForResult galleria = shadowOf(schermo).getNextStartedActivityForResult();
		shadowOf(schermo).receiveResult(galleria.intent, Activity.RESULT_OK, new Intent().setData(foto));
	}

	static boolean isJpeg(byte[] foto) {
		// Every JPEG starts with the bytes FF D8. Masking with 0xFF compares them as unsigned
		// values.
		return foto.length > 2 && (foto[0] & 0xFF) == 0xFF && (foto[1] & 0xFF) == 0xD8;
	}

	@Test
	public void onAForumPageANewDiscussionIsPostedInTheChosenFolder() throws Exception {
		ShadowActivity.IntentForResult richiesta = apri("mobile/forum.aspx?f=3");
		scattafoto schermo = Robolectric.buildActivity(scattafoto.class, richiesta.intent).setup().get();
		Spinner cartelle = schermo.findViewById(R.id.spinnerListaCartelle);
		Ambiente.attendi(() -> cartelle.getAdapter() != null);
		// Forum 3 has two folders, with Viaggi second.
		assertEquals(2, cartelle.getAdapter().getCount());
		assertEquals("Viaggi", cartelle.getAdapter().getItem(1));

		riceviFoto(schermo, 0);
		Bitmap anteprima = ((BitmapDrawable) ((ImageView) schermo.findViewById(R.id.imagefoto)).getDrawable()).getBitmap();
		// The 1600×1200 pick is expected as a 1000×1000 preview, so the image is cropped square
		// and scaled.
		assertEquals(1000, anteprima.getWidth());
		assertEquals(1000, anteprima.getHeight());

		cartelle.setSelection(1);
		((EditText) schermo.findViewById(R.id.editTextTitolo)).setText("In montagna");
		schermo.findViewById(R.id.ImageViewOk).performClick();
		Ambiente.attendi(schermo::isFinishing);
		// Home gets the result only here, and then loads the new discussion.
		shadowOf(home).receiveResult(richiesta.intent, Activity.RESULT_CANCELED, null);

		// WebService.ID_discussione is expected to hold the id the forum gave the new discussion.
		ForumStandIn.Discussion nuova = forum.discussions.get(WebService.ID_discussione);
		// Viaggi's id on forum 3 is "9".
		assertEquals("9", nuova.folder);
		assertEquals("In montagna", nuova.title);
		assertTrue(isJpeg(nuova.photo));
		assertEquals(forum.root() + "mobile/discussione.aspx?idd=" + nuova.id,
				shadowOf((WebView) home.findViewById(R.id.webView1)).getLastLoadedUrl());

		// another forum's folders replace these, also where a name repeats
		assertEquals("11", conCartelle("mobile/forum.aspx?f=5").getIdcFromNome("Foto"));
	}

	@Test
	public void onADiscussionPageAMessageWithThePhotoIsPosted() throws Exception {
		// a forum's photo screen, left without posting, came first
		conCartelle("mobile/forum.aspx?f=5").findViewById(R.id.ImageViewHome).performClick();

		ShadowActivity.IntentForResult richiesta = apri("mobile/discussione.aspx?idd=21");
		scattafoto schermo = Robolectric.buildActivity(scattafoto.class, richiesta.intent).setup().get();
		// A discussion page hides the folder spinner, because the photo goes into that discussion.
		assertTrue(!schermo.findViewById(R.id.spinnerListaCartelle).isShown());
		int messaggi = forum.discussions.get("21").messages.size();
		((EditText) schermo.findViewById(R.id.editTextTesto)).setText("Che vista");
		schermo.findViewById(R.id.ImageViewOk).performClick();
		Ambiente.attendi(schermo::isFinishing);

		// The new message sits at the index equal to the earlier count, which means it was added
		// at the end.
		ForumStandIn.Discussion messaggio = forum.discussions.get("21").messages.get(messaggi);
		assertEquals("Che vista", messaggio.text);
		assertTrue(isJpeg(messaggio.photo));
		// The home page address is expected to be this discussion.
		assertEquals(forum.root() + "mobile/discussione.aspx?idd=21", Home.urlweb);
	}

	@Test
	public void cropKeepsTheCentreAndTurnsFollowTheOrientation() throws Exception {
		scattafoto schermo = Robolectric.buildActivity(scattafoto.class).setup().get();
		Bitmap largo = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		largo.eraseColor(Color.RED);
		for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) largo.setPixel(x, y, Color.BLUE);
		// The 300×100 picture has a blue middle third. Cropping keeps the central 100×100 square,
		// so both opposite corners are blue.
		Bitmap quadrato = schermo.Crop(largo);
		assertEquals(100, quadrato.getWidth());
		assertEquals(Color.BLUE, quadrato.getPixel(0, 0));
		assertEquals(Color.BLUE, quadrato.getPixel(99, 99));
		Bitmap alto = Bitmap.createBitmap(80, 200, Bitmap.Config.ARGB_8888);
		// A tall 80×200 picture gives a square with a side of 80, the shorter side.
		assertEquals(80, schermo.Crop(alto).getHeight());

		// a second pick that can't be opened leaves no recycled photo in the preview
		riceviFoto(schermo, 0);
		schermo.findViewById(R.id.ImageViewGallery).performClick();
		ShadowActivity.IntentForResult galleria = shadowOf(schermo).getNextStartedActivityForResult();
		// This file is never written, so opening the second pick fails.
		Uri sparita = Uri.fromFile(new File(schermo.getCacheDir(), "sparita.jpg"));
		shadowOf(schermo).receiveResult(galleria.intent, Activity.RESULT_OK, new Intent().setData(sparita));
		Drawable anteprima = ((ImageView) schermo.findViewById(R.id.imagefoto)).getDrawable();
		// The preview may be empty, but it must not hold the bitmap the failed pick released.
		assertTrue(anteprima == null || !((BitmapDrawable) anteprima).getBitmap().isRecycled());

		// the camera's EXIF orientation, and the gallery's column
		File scatto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scatto.jpg");
		try (FileOutputStream out = new FileOutputStream(scatto)) {
			out.write(jpeg(40, 20));
		}
		// A JPEG with no EXIF orientation gives 0 degrees.
		assertEquals(0, scattafoto.getCameraPhotoOrientation(schermo, Uri.fromFile(scatto), scatto.getPath()));
		ExifInterface exif = new ExifInterface(scatto.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// With ORIENTATION_ROTATE_90 written into the EXIF data, the same file gives 90.
		assertEquals(90, scattafoto.getCameraPhotoOrientation(schermo, Uri.fromFile(scatto), scatto.getPath()));

		Bitmap girata = scattafoto.RotateBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 90);
		// Rotating by 90 degrees swaps the sides, so 40×20 becomes 20×40.
		assertEquals(20, girata.getWidth());
		assertEquals(40, girata.getHeight());
	}
}
