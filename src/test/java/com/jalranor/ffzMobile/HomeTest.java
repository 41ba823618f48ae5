/*
 * Robolectric tests of Home, the main WebView screen, run against the local forum that
 * Ambiente.avvia starts and resets before each test. Most tests begin with Ambiente.entra, which
 * logs in as mario, user "1", through the login screen Home opens. They then drive Home's bar,
 * keys, JavaScript bridge, timers and returning screens, and check the last URL loaded through
 * pagina. The assertions tie request codes to screens: 99 for login, 1 for notifications, 2 for
 * photos and 3 for settings. Results are handed to Home with receiveResult, so Home's reaction is
 * checked only after that call.
 */
package com.jalranor.ffzMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;
import android.webkit.WebSettings;
import android.webkit.WebView;

import forum.ForumStandIn;
import freeforumzone.ffzMobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	ForumStandIn forum;

	@Before
	public void avvia() throws Exception {
		forum = Ambiente.avvia();
	}

	/**
	 * Robolectric records each loadUrl, so this reads the address Home asked for last, without any
	 * network.
	 */
	static String pagina(Home home) {
		return shadowOf((WebView) home.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void startOpensTheLoginScreenLaidOut() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ShadowActivity.IntentForResult richiesta = shadowOf(home).getNextStartedActivityForResult();
		// Home asks for login with code 99 at start, the same code a rejected session uses later.
		assertEquals(99, richiesta.requestCode);
		assertEquals(login.class.getName(), richiesta.intent.getComponent().getClassName());
		login schermo = Robolectric.buildActivity(login.class, richiesta.intent).setup().get();
		assertTrue(schermo.findViewById(R.id.editTextUsername).isShown());
		// A positive width shows that setup() ran layout, not only inflation.
		assertTrue(schermo.findViewById(R.id.buttonLogin).getWidth() > 0);
		assertNotNull(home.findViewById(R.id.LinearLayoutBarra));
	}

	@Test
	public void loginLoadsTheUserPageAndRegistersThePushToken() throws Exception {
		Home home = Ambiente.entra();
		// The URL is passed as the message so that a failure prints it. The expected start is the
		// user page with app_idu=1 and user 1's serviceToken.
		assertTrue(pagina(home), pagina(home).startsWith(forum.root() + "mobile/user.aspx?app_idu=1&app_token="
				+ forum.users.get("1").serviceToken));
		assertEquals(forum.users.get("1").token, uty.CaricaImpostazioni(home, "token"));
		assertEquals("mario", uty.CaricaImpostazioni(home, "username"));
		// The push token reaches the forum from another thread, so the test polls for it instead
		// of asserting at once.
		Ambiente.attendi(() -> forum.users.get("1").deviceToken != null);
		// no script from a plain http source on a secure page, and the stored password stays out of backups
		assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
				((WebView) home.findViewById(R.id.webView1)).getSettings().getMixedContentMode());
		assertEquals(0, home.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
	}

	/**
	 * java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so a
	 * schedule that succeeds means the timer still runs.
	 */
	static void assertFermo(Timer timer) {
		try {
			timer.schedule(new TimerTask() { public void run() { } }, 1000);
			fail("the timer still runs");
		} catch (IllegalStateException fermo) {
		}
	}

	@Test
	public void aNewLoginOrClosingStopsTheBadgeTimers() throws Exception {
		Home home = Ambiente.entra();
		Timer primo = home.timer;
		Timer primoVeloce = home.timerVeloce;
		// A second login result makes new timers, and the pair from the first login must already
		// be stopped.
		home.onActivityResult(99, Activity.RESULT_OK, null);
		assertFermo(primo);
		assertFermo(primoVeloce);
		// Destroying Home must stop the current pair too.
		home.onDestroy();
		assertFermo(home.timer);
		assertFermo(home.timerVeloce);
	}

	@Test
	public void aRefusedOrEmptyLoginKeepsTheScreenOpen() throws Exception {
		login sbagliato = Ambiente.accedi(new Intent(), "mario", "sbagliata");
		// The refusal is reported from the login thread, so the toast is awaited.
		Ambiente.attendi(() -> ShadowToast.getLatestToast() != null);
		assertEquals(sbagliato.getString(R.string.LoginErrato), ShadowToast.getTextOfLatestToast());
		assertFalse(sbagliato.isFinishing());

		// No wait is needed here, because empty fields are caught on the click itself before any
		// request.
		login vuoto = Ambiente.accedi(new Intent(), "mario   ", "");
		assertEquals(vuoto.getString(R.string.CampiVuoti), ShadowToast.getTextOfLatestToast());
		assertFalse(vuoto.isFinishing());
		// An empty IDUtente shows that the refused attempt stored nothing.
		assertEquals("", uty.CaricaImpostazioni(vuoto, "IDUtente"));
	}

	@Test
	public void theBadgeShowsTheStandInCounts() throws Exception {
		Home home = Ambiente.entra();
		TextView numero = home.findViewById(R.id.textViewNumeroNotifiche);
		Ambiente.attendi(() -> numero.isShown());
		// The badge expects the counts the local forum gives user 1: 4 in total and 1 for mail.
		assertEquals("4", numero.getText().toString());
		assertEquals("1", ((TextView) home.findViewById(R.id.TextViewNFFZMail)).getText().toString());
	}

	@Test
	public void theBarOpensPagesScreensAndTheFileChooser() throws Exception {
		Home home = Ambiente.entra();
		WebView web = home.findViewById(R.id.webView1);
		home.findViewById(R.id.ImageViewFFZMail).performClick();
		assertEquals(forum.root() + "mobile/email.aspx", pagina(home));
		home.findViewById(R.id.imageViewNotifiche).performClick();
		// The bell opens the notifications list with request code 1.
		assertEquals(1, shadowOf(home).getNextStartedActivityForResult().requestCode);

		// a forum page shows the photo button, which opens the photo screen for that forum
		String url = forum.root() + "mobile/forum.aspx?f=3&p=2";
		web.loadUrl(url);
		// Robolectric does not call the WebViewClient on loadUrl, so onPageStarted is called by
		// hand to let Home react to the forum page.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		assertTrue(home.findViewById(R.id.ImageViewScattaFoto).isShown());
		assertFalse(home.findViewById(R.id.ImageViewSetting).isShown());
		home.findViewById(R.id.ImageViewScattaFoto).performClick();
		assertEquals(2, shadowOf(home).getNextStartedActivityForResult().requestCode);
		// The f parameter of the page, 3, becomes the photo screen's forum id.
		assertEquals("3", scattafoto.idForum);

		// the back key goes back, or asks to quit
		shadowOf(web).setCanGoBack(true);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// With history available, the back key goes back exactly once.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// With no history, a dialog asks whether to leave the app.
		assertEquals(home.getString(R.string.VuoiUsciredaApp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// other keys are left to the system
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// the page's file chooser gets the picked image back
		Uri[][] scelta = new Uri[1][];
		// The lambda takes the page's place as the ValueCallback; the one-slot array carries the
		// picked Uri array out of it.
		shadowOf(web).getWebChromeClient().onShowFileChooser(web, valore -> scelta[0] = valore, null);
		ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
		Uri immagine = Uri.parse("content://media/external/images/media/5");
		shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(immagine));
		// The picker's data Uri must reach the page's callback unchanged.
		assertEquals(immagine, scelta[0][0]);
	}

	/** The page hands its html to the bridge on a thread of its own. */
	static void dallaPagina(Object pagina, String html) throws InterruptedException {
		// A separate thread mirrors a page calling the bridge off the main thread. join waits for
		// the call, and idle then runs whatever it posted to the main looper.
		Thread ponte = new Thread(() -> ((Home.MyJavaScriptInterface) pagina).processHTML(html));
		ponte.start();
		ponte.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRejectedSessionReloadsOnceThenLogsInAgain() throws Exception {
		Home home = Ambiente.entra();
		Home.urlweb = forum.root() + "mobile/forum.aspx?f=3";
		Object pagina = shadowOf((WebView) home.findViewById(R.id.webView1)).getJavascriptInterface("HTMLOUT");
		// A meta ffzidu of 0 is what the bridge reads as a session the forum did not accept.
		String html = "<head><meta name=\"ffzidu\" content=\"0\"></head>";

		dallaPagina(pagina, html);
		// The first rejection reloads the current forum page with app_idu=1 and a t parameter.
		assertTrue(pagina(home), pagina(home).startsWith(forum.root() + "mobile/forum.aspx?app_idu=1&"));
		assertTrue(pagina(home).contains("&t="));

		String vecchio = forum.users.get("1").token;
		// A second rejection in a row opens login with code 99, which finishes by itself using the
		// stored user and gets a new token.
		dallaPagina(pagina, html);
		ShadowActivity.IntentForResult richiesta = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(99, richiesta.requestCode);
		login schermo = Robolectric.buildActivity(login.class, richiesta.intent).setup().get();
		Ambiente.attendi(schermo::isFinishing);
		assertFalse(vecchio.equals(forum.users.get("1").token));
		// The refreshed token reaches Utente.token as well as the forum.
		assertEquals(forum.users.get("1").token, Utente.token);

		// with no stored user the login screen asks
		Utente.IDUtente = "";
		// With IDUtente cleared, login opens without autologin, so its screen stays open to ask.
		dallaPagina(pagina, html);
		richiesta = shadowOf(home).getNextStartedActivityForResult();
		assertFalse(login.autologin);
		assertFalse(Robolectric.buildActivity(login.class, richiesta.intent).setup().get().isFinishing());
	}

	@Test
	public void aNewSkinRecoloursTheBarAndThePage() throws Exception {
		Home home = Ambiente.entra();
		home.findViewById(R.id.ImageViewSetting).performClick();
		ShadowActivity.IntentForResult richiesta = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(3, richiesta.requestCode);
		impostazioni opzioni = Robolectric.buildActivity(impostazioni.class, richiesta.intent).setup().get();
		((android.widget.Spinner) opzioni.findViewById(R.id.spinnerSkin)).setSelection(1);
		// The spinner reports its choice through its listener, so the test waits for
		// globale.idskin to change.
		Ambiente.attendi(() -> globale.idskin == 1);
		shadowOf(home).receiveResult(richiesta.intent, Activity.RESULT_CANCELED, null);

		// After the settings return, the bar is expected in the second skin's colour and the page
		// reloaded with &col=rosso.
		assertEquals(0xFFD63E3E, ((ColorDrawable) home.findViewById(R.id.LinearLayoutBarra).getBackground()).getColor());
		assertTrue(pagina(home), pagina(home).endsWith("&col=rosso"));
		assertEquals("1", uty.CaricaImpostazioni(home, "idskin"));
	}

	@Test
	public void settingsAreSavedAndAppliedOnReturn() throws Exception {
		Home home = Ambiente.entra();
		home.findViewById(R.id.ImageViewSetting).performClick();
		ShadowActivity.IntentForResult richiesta = shadowOf(home).getNextStartedActivityForResult();
		impostazioni opzioni = Robolectric.buildActivity(impostazioni.class, richiesta.intent).setup().get();
		((CheckBox) opzioni.findViewById(R.id.checkBoxRotazione)).setChecked(false);
		((CheckBox) opzioni.findViewById(R.id.checkBoxNotifiche)).setChecked(false);
		assertEquals("NO", uty.CaricaImpostazioni(opzioni, "AbilitaNotifiche"));
		opzioni.findViewById(R.id.buttonCancellaCache).performClick();

		// change account: a login made from here reloads the new user's page
		opzioni.findViewById(R.id.buttonCambiaAccount).performClick();
		ShadowActivity.IntentForResult cambio = shadowOf(opzioni).getNextStartedActivityForResult();
		login schermo = Ambiente.accedi(cambio.intent, "anna", "rose");
		Ambiente.attendi(schermo::isFinishing);
		shadowOf(opzioni).receiveResult(cambio.intent, shadowOf(schermo).getResultCode(), null);
		// Results are passed on in order: first the login to the settings screen, then the
		// settings to Home, which applies the saved choices.
		shadowOf(home).receiveResult(richiesta.intent, Activity.RESULT_CANCELED, null);

		// Turning rotation off is expected to lock Home to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
		assertTrue(shadowOf((WebView) home.findViewById(R.id.webView1)).wasClearCacheCalled());
		// The account change reloads the user page for anna, user 2.
		assertTrue(pagina(home), pagina(home).startsWith(forum.root() + "mobile/user.aspx?app_idu=2&"));
		// The stored minimum date for notifications matches Home.dtMin after the change.
		assertEquals(Home.dtMin, uty.CaricaImpostazioni(home, "dataMinima_notifiche"));
	}
}
