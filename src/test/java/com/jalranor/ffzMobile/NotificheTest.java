/*
 * Robolectric tests of the notifications list that Home opens with request code 1. apri logs in,
 * taps the bell, builds Notifiche from Home's intent and waits for the list's adapter, because
 * rows come from the forum on another thread. Each test then works the list, and where Home's
 * reaction matters it hands the list's closing back to Home with receiveResult.
 */
package com.jalranor.ffzMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import forum.ForumStandIn;
import freeforumzone.ffzMobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificheTest {
	ForumStandIn forum;
	Home home;
	ShadowActivity.IntentForResult richiesta;
	Notifiche lista;
	ListView righe;

	@Before
	public void apri() throws Exception {
		forum = Ambiente.avvia();
		home = Ambiente.entra();
		home.findViewById(R.id.imageViewNotifiche).performClick();
		richiesta = shadowOf(home).getNextStartedActivityForResult();
		lista = Robolectric.buildActivity(Notifiche.class, richiesta.intent).setup().get();
		righe = lista.findViewById(R.id.listViewListaNotifiche);
		// Polling rather than a single idle, since the rows arrive on a thread outside the main
		// looper.
		Ambiente.attendi(() -> righe.getAdapter() != null);
	}

	@Test
	public void theListShowsTheRowsAndATapOpensTheRowsPage() {
		// The forum gives user 1 five rows; the first is a board post from luca.
		assertEquals(5, righe.getAdapter().getCount());
		View riga = righe.getAdapter().getView(0, null, righe);
		assertEquals("Post Bacheca", ((TextView) riga.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) riga.findViewById(R.id.desc)).getText().toString().startsWith("Ciao Mario(luca) "));
		// Once the rows are shown, the progress panel is hidden.
		assertEquals(View.GONE, lista.findViewById(R.id.RelativeLayoutProgress).getVisibility());

		// Tapping a row closes the list. Home loads that row's page even though the result is
		// RESULT_CANCELED.
		righe.performItemClick(riga, 0, 0);
		assertTrue(lista.isFinishing());
		shadowOf(home).receiveResult(richiesta.intent, Activity.RESULT_CANCELED, null);
		assertEquals(forum.root() + "mobile/userbacheca.aspx?idp1=1",
				shadowOf((WebView) home.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void markAllReadStoresNowAsTheMinimumDate() {
		// An old stored date makes any change by the button visible.
		uty.SalvaImpostazioni(lista, "dataMinima", "20000101000000");
		lista.findViewById(R.id.ImageViewMarkReadAll).performClick();
		assertTrue(lista.isFinishing());
		String dataMinima = uty.CaricaImpostazioni(lista, "dataMinima");
		// The button replaces the stored minimum date with the current time.
		assertNotEquals("20000101000000", dataMinima);
		shadowOf(home).receiveResult(richiesta.intent, Activity.RESULT_CANCELED, null);
		// Home takes the stored date into dtMin when the list returns.
		assertEquals(dataMinima, Home.dtMin);
	}

	@Test
	public void allReloadsFromToday() throws Exception {
		lista.findViewById(R.id.ImageViewAll).performClick();
		// Pressing All changes the heading to the plain Notifiche title.
		assertEquals(lista.getString(R.string.Notifiche), ((TextView) lista.findViewById(R.id.textView2)).getText().toString());
		Ambiente.attendi(() -> righe.getAdapter() != null);
		for (int i = 0; i < righe.getAdapter().getCount(); i++) {
			// The list reloaded by All has no invitation row.
			assertNotEquals("Sei stato invitato", ((Notifica) righe.getAdapter().getItem(i)).getTipoNotifica());
		}
	}
}
