package com.jalranor.ffzMobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import forum.ForumStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The forum stand-in, pointed at by the app's server roots, and the app's state at its start. */
class Ambiente {
	static ForumStandIn forum;
	static List<Home> aperte = new ArrayList<>();

	static ForumStandIn avvia() throws Exception {
		// The forum starts and the debug roots are pointed at it only on the first call; later
		// calls only reset state.
		if (forum == null) {
			forum = new ForumStandIn();
			globale.isDebug = true;
			globale.PathUrlDebug = forum.root();
			globale.PathUrlDebugNotifiche = forum.root();
		}
		// Timers of Homes from an earlier test are cancelled so their tasks don't run into this
		// one.
		for (Home home : aperte) {
			home.timer.cancel();
			home.timerVeloce.cancel();
		}
		aperte.clear();
		// ncont is private, so it is set back to 20 by reflection.
		Field giro = Home.class.getDeclaredField("ncont");
		giro.setAccessible(true);
		giro.setInt(null, 20);
		// Static fields outlive a test, so each one the app keeps is reset here.
		Home.AvviataApp = false;
		Home.ApriNotifiche = false;
		Home.DoppiaVerifica = false;
		Home.updateUrl = false;
		Home.urlweb = "";
		Home.Url_current = "";
		login.autologin = false;
		login.loginForzato = false;
		login.login_change_ok = false;
		Utente.IDUtente = "";
		Utente.Username = "";
		Utente.Password = "";
		uty.NotificheTotali = 0;
		uty.Notifiche_Mail = 0;
		uty.statoProcessoNotifiche_service = 0;
		WebService.isCaricato = false;
		WebService.StatoGetListaCartelle = 0;
		scattafoto.idForum = "";
		scattafoto.ListaCartelle.clear();
		scattafoto.Listaidc.clear();
		return forum;
	}

	/** Runs the main thread until the condition holds, for at most ten seconds. */
	static void attendi(BooleanSupplier condizione) throws InterruptedException {
		// 500 rounds of 20 ms make the ten seconds; the main looper runs before each check so
		// posted work gets done.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condizione.getAsBoolean()) return;
			Thread.sleep(20);
		}
		// One last check after the wait, failing with this message.
		assertTrue("waited ten seconds in vain", condizione.getAsBoolean());
	}

	/** Types the credentials into the login screen and presses the button. */
	static login accedi(Intent richiesta, String usr, String pwd) {
		// setup() takes the screen through its whole start, so its fields exist before they are
		// filled.
		login schermo = Robolectric.buildActivity(login.class, richiesta).setup().get();
		((EditText) schermo.findViewById(freeforumzone.ffzMobile.R.id.editTextUsername)).setText(usr);
		((EditText) schermo.findViewById(freeforumzone.ffzMobile.R.id.editTextPassword)).setText(pwd);
		schermo.findViewById(freeforumzone.ffzMobile.R.id.buttonLogin).performClick();
		return schermo;
	}

	/** Starts Home, logs in as mario through the login screen it opens and hands the result back. */
	static Home entra() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ShadowActivity.IntentForResult richiesta = shadowOf(home).getNextStartedActivityForResult();
		login schermo = accedi(richiesta.intent, "mario", "segreta");
		// Login runs on a thread; once the screen is finishing, the answer has been stored.
		attendi(schermo::isFinishing);
		// receiveResult passes Home the login's own result code, as a real return would.
		shadowOf(home).receiveResult(richiesta.intent, shadowOf(schermo).getResultCode(), null);
		// Kept so the next avvia cancels its timers.
		aperte.add(home);
		return home;
	}
}
