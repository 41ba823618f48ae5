/*
 * Runs Robolectric tests over the app's background notification paths: FFZService polling the
 * forum and posting a summary notification, its alarm waking Broadcast to restart it,
 * GcmMessageHandler showing a handed message, and MyFirebaseMessagingService scheduling
 * MyJobService and forwarding a new token. Each test first gets a fresh forum from
 * Ambiente.avvia(), and the last test reads that forum's users to see which device token arrived.
 * Posted notifications are read back through the Robolectric shadow of NotificationManager.
 */
package com.jalranor.ffzMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import forum.ForumStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiziTest {
	/**
	 * Kept so a test can read and reset what the forum stores per user, such as a user's
	 * deviceToken.
	 */
	ForumStandIn forum;
	Application app;
	NotificationManager notifiche;

	@Before
	public void avvia() throws Exception {
		forum = Ambiente.avvia();
		app = RuntimeEnvironment.getApplication();
		notifiche = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Returns every notification posted so far in the test, so the list grows across steps unless
	 * it is cleared, as it is before the second message below.
	 */
	List<Notification> mostrate() {
		return shadowOf(notifiche).getAllNotifications();
	}

	@Test
	public void theServiceRaisesOneNotificationThatOpensTheList() throws Exception {
		Ambiente.entra();
		// Flags 0 and start id 1. The service posts its notification later, so the next line polls
		// with attendi instead of checking at once.
		Robolectric.buildService(FFZService.class).create().startCommand(0, 1);
		Ambiente.attendi(() -> mostrate().size() == 1);
		Notification notifica = mostrate().get(0);
		// The count in the title comes from the seeded forum data newer than the stored minimum
		// date, so editing that seed changes the expected 4.
		assertEquals("FFZ (4) notifiche", notifica.extras.getString(Notification.EXTRA_TITLE));
		Intent tocco = shadowOf(notifica.contentIntent).getSavedIntent();
		assertEquals(Home.class.getName(), tocco.getComponent().getClassName());
		assertEquals("SI", tocco.getStringExtra("ApriNotifiche"));
		// After notifying, the service is expected to have stored a new minimum date.
		assertNotEquals("", uty.CaricaImpostazioni(app, "dataMinima_notifiche"));

		// the tap logs in with the stored user and opens the list
		Home.AvviataApp = false;
		Home aperta = Robolectric.buildActivity(Home.class, tocco).setup().get();
		ShadowActivity.IntentForResult accesso = shadowOf(aperta).getNextStartedActivityForResult();
		login schermo = Robolectric.buildActivity(login.class, accesso.intent).setup().get();
		// login finishes on its own because a stored user is already there.
		assertTrue(schermo.isFinishing());
		// Robolectric does not carry a result from one built activity to another, so the test
		// passes login's result code back to Home by hand.
		shadowOf(aperta).receiveResult(accesso.intent, shadowOf(schermo).getResultCode(), null);
		Ambiente.aperte.add(aperta);
		assertEquals(Notifiche.class.getName(), shadowOf(aperta).getNextStartedActivity().getComponent().getClassName());

		// the service arms the receiver, which starts it again
		AlarmManager allarmi = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The first shadow gives the alarm's PendingIntent, and the second gives the Intent saved
		// inside it.
		Intent sveglia = shadowOf(shadowOf(allarmi).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Broadcast.class.getName(), sveglia.getComponent().getClassName());
		new Broadcast().onReceive(app, sveglia);
		assertNotNull(Broadcast.ultima_data);
		assertEquals(FFZService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void withNothingNewTheServiceRaisesNothingAndKeepsTheDate() throws Exception {
		Ambiente.entra();
		// Storing the current time as the minimum date leaves nothing on the forum newer than it,
		// so no notification should be raised.
		String adesso = uty.ComponiDataDmin(java.util.Calendar.getInstance());
		uty.SalvaImpostazioni(app, "dataMinima_notifiche", adesso);
		Robolectric.buildService(FFZService.class).create().startCommand(0, 1);
		// The test waits for the state to reach 2, then sleeps 300 ms so that a late notification
		// would still be seen.
		Ambiente.attendi(() -> uty.statoProcessoNotifiche_service == 2);
		Thread.sleep(300);
		assertTrue(mostrate().isEmpty());
		assertEquals(adesso, uty.CaricaImpostazioni(app, "dataMinima_notifiche"));
	}

	@Test
	public void aHandedMessageShowsUnlessNotificationsAreOff() throws Exception {
		GcmMessageHandler gestore = Robolectric.buildService(GcmMessageHandler.class).create().get();
		gestore.onHandleIntent(new Intent().putExtra("message", "Nuovo messaggio"));
		Ambiente.attendi(() -> mostrate().size() == 1);
		assertEquals("Nuovo messaggio", mostrate().get(0).extras.getString(Notification.EXTRA_TEXT));

		// Clears the first notification so that the check below sees only what the second message
		// posts.
		notifiche.cancelAll();
		uty.SalvaImpostazioni(app, "AbilitaNotifiche", "NO");
		gestore.onHandleIntent(new Intent().putExtra("message", "Nascosto"));
		// Gives any posting work time to finish before the test asserts that nothing appeared.
		Thread.sleep(100);
		Ambiente.attendi(() -> true);
		assertTrue(mostrate().isEmpty());
	}

	@Test
	public void aMessageSchedulesTheJobAndShowsItsNotification() {
		MyFirebaseMessagingService servizio = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		servizio.onMessageReceived(new RemoteMessage("forum", Collections.singletonMap("ntf", "1"), "Nuovo post"));
		// No wait is needed here because the test expects the notification to be posted before
		// onMessageReceived returns.
		assertEquals("Nuovo post", mostrate().get(0).extras.getString(Notification.EXTRA_TEXT));
		List<JobInfo> lavori = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
		assertEquals(1, lavori.size());
		assertEquals(MyJobService.class.getName(), lavori.get(0).getService().getClassName());
	}

	@Test
	public void aNewTokenReachesPushForTheLoggedInUser() throws Exception {
		// The token is cleared first, so that the wait on the next lines proves logging in sent a
		// token.
		forum.users.get("1").deviceToken = null;
		Ambiente.entra();
		Ambiente.attendi(() -> forum.users.get("1").deviceToken != null);
		// The forum stores the token it receives for the matching user, and the wait ends once
		// "token-nuovo" replaces the one sent at login.
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-nuovo");
		Ambiente.attendi(() -> "token-nuovo".equals(forum.users.get("1").deviceToken));
	}
}
