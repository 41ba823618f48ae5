package com.jalranor.ffzMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import forum.ForumStandIn;
import freeforumzone.ffzMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: Robolectric hosts the app with the forum stand-in running, launches
 * Home, starts the screen that Home asks for and prints what is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {
	@Test
	public void avvia() throws Exception {
		ForumStandIn forum = Ambiente.avvia();
		System.out.println("forum stand-in at " + forum.root());
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		Activity davanti = home;
		// Null when Home starts nothing, and then Home itself is in front.
		Intent chiesta = shadowOf(home).getNextStartedActivity();
		if (chiesta != null) {
			// Builds whatever screen the intent names, found by class name, with that intent as
			// its start.
			davanti = Robolectric.buildActivity(Class.forName(chiesta.getComponent().getClassName())
					.asSubclass(Activity.class), chiesta).setup().get();
		}
		System.out.println("in front: " + davanti.getClass().getSimpleName());
		// The last URL the WebView was asked to load, which is the page Home shows.
		System.out.println("WebView: " + shadowOf((WebView) home.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}
