/*
 * Robolectric tests of static helpers in uty, Notifica, Utente and Home. They cover count parsing,
 * row parsing, page addresses, notification texts, date strings, usernames and page types.
 * Ambiente.avvia points the app at the local forum, so radice, the forum root plus "mobile/", is
 * the base of every address GeneraUrl builds.
 */
package com.jalranor.ffzMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegoleTest {
	String radice;

	@Before
	public void avvia() throws Exception {
		radice = Ambiente.avvia().root() + "mobile/";
	}

	@Test
	public void countsAreSummedForTheAppOrTheService() {
		// The answer is wrapped in a callback. Summing 1+2+0+12+3 gives 18, and ntf3 gives the
		// mail count of 12.
		String risposta = "cb({\"ntf0\":1,\"ntf1\":2,\"ntf2\":0,\"ntf3\":12,\"ntf4\":3})";
		// With false, the sum is also stored in uty.NotificheTotali.
		assertEquals(18, uty.ProcessaNumerNotifiche(risposta, false));
		assertEquals(18, uty.NotificheTotali);
		assertEquals(12, uty.Notifiche_Mail);
		uty.NotificheTotali = 0;
		// With true, the sum is still returned but NotificheTotali stays at the 0 set just before.
		assertEquals(18, uty.ProcessaNumerNotifiche(risposta, true));
		assertEquals(0, uty.NotificheTotali);
		// Plain JSON without the callback wrapper gives 0.
		assertEquals(0, uty.ProcessaNumerNotifiche("{\"ntf0\":1}", false));
	}

	@Test
	public void rowsAreParsedWithTheirTypesIcon() {
		Application app = RuntimeEnvironment.getApplication();
		// The first row has Tipo 3 and gets the ffzmail icon, compared by width. The second has
		// Tipo 1 and no icon.
		List<Notifica> righe = uty.ProcessaNotifiche(app,
				"[{\"Tipo\":\"3\",\"ID\":\"8\",\"Stato\":\"0\",\"Data\":\"01/02 10:30\",\"Agg\":\"luca\",\"Titolo\":\"\",\"IDM\":\"44\",\"IDCOMUNITA\":\"0\"},"
				+ "{\"Tipo\":\"1\",\"ID\":\"9\",\"Data\":\"02/02\"}]");
		assertEquals(2, righe.size());
		Notifica mail = righe.get(0);
		assertEquals("8", mail.ID);
		assertEquals("01/02 10:30", mail.Data);
		assertEquals("44", mail.IDM);
		assertEquals("0", mail.IDComunita);
		assertEquals(app.getResources().getDrawable(freeforumzone.ffzMobile.R.drawable.ffzmail).getIntrinsicWidth(),
				mail.icon.getIntrinsicWidth());
		assertNull(righe.get(1).icon);
		// An empty answer or one that is not JSON gives null, not an empty list.
		assertNull(uty.ProcessaNotifiche(app, ""));
		assertNull(uty.ProcessaNotifiche(app, "Errore del server"));
	}

	@Test
	public void eachTypeOpensItsPage() {
		// A null or unknown type, such as "10", falls back to user.aspx. The id " 12" is trimmed
		// before use.
		assertEquals(radice + "user.aspx", uty.GeneraUrl(null, "1", "", "", "1"));
		assertEquals(radice + "userbacheca.aspx?idp1=12", uty.GeneraUrl("0", " 12", "", "0", "1"));
		// Types 2 and 6 open a profile card, and the last argument goes into both c and f: "1"
		// here, "3" for type 6.
		assertEquals(radice + "scheda.aspx?c=1&f=1&idu=5", uty.GeneraUrl("2", "5", "", "0", "1"));
		assertEquals(radice + "email.aspx", uty.GeneraUrl("3", "5", "", "0", "1"));
		// For type 3, a message id of "0" opens the mailbox while "44" opens that message.
		assertEquals(radice + "email.aspx?m=44", uty.GeneraUrl("3", "5", "", "44", "1"));
		assertEquals(radice + "discussione.aspx?idd=21", uty.GeneraUrl("4", "21", "", "0", "1"));
		assertEquals(radice + "scheda.aspx?c=3&f=3&idu=5", uty.GeneraUrl("6", "5", "", "0", "3"));
		// Type 7 adds the message id to the discussion address.
		assertEquals(radice + "discussione.aspx?idd=21&idm=7", uty.GeneraUrl("7", "21", "", "7", "1"));
		assertEquals(radice + "user.aspx", uty.GeneraUrl("10", "21", "", "7", "1"));
	}

	@Test
	public void notificationTextsFollowTheType() {
		Notifica n = new Notifica();
		// A leading space still reads as type 0.
		n.Tipo = " 0";
		n.Titolo = "Perch&#233; no";
		n.Agg = "Luca";
		n.Data = "01/02";
		assertEquals("Post Bacheca", n.getTipoNotifica());
		// The HTML entity in the title is decoded, and the text is title, then the author in
		// brackets, then the date.
		assertEquals("Perché no(Luca) 01/02", n.getTestoNotifica());
		n.Tipo = "3";
		// Type 3 leaves out the title, and type 10 leaves only the date.
		assertEquals("Luca 01/02", n.getTestoNotifica());
		n.Tipo = "10";
		assertEquals(10, n.getTipoNotificaInt());
		assertEquals("Notifica", n.getTipoNotifica());
		assertEquals("01/02", n.getTestoNotifica());
		n.Tipo = "x";
		// A type that is not a number gives 99.
		assertEquals(99, n.getTipoNotificaInt());
	}

	@Test
	public void datesNamesAndPagesAreRead() {
		Calendar data = Calendar.getInstance();
		data.set(2026, Calendar.MARCH, 5, 7, 8, 9);
		// The full form is four-digit year, then two-digit month, day, hour, minute and second;
		// the expired form is a two-digit year, month and day.
		assertEquals("20260305070809", uty.ComponiDataDmin(data));
		assertEquals("260305", uty.ComponiDataExpired(data));
		assertEquals("mario", Utente.ParseUsername("mario  "));
		assertEquals("", Utente.ParseUsername("   "));
		// Everything from the question mark on is dropped.
		assertEquals("http://h/mobile/forum.aspx", Home.getUrlSenzaParametri("http://h/mobile/forum.aspx?f=3"));
		Home.Url_current = "http://h/mobile/cartella.aspx?idc=7";
		// cartella.aspx counts as page type 2 and bacheca.aspx as type 4.
		assertEquals(2, Home.GetTipoPaginaWeb());
		Home.Url_current = "http://h/mobile/bacheca.aspx";
		assertEquals(4, Home.GetTipoPaginaWeb());
	}
}
