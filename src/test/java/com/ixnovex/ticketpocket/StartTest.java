/*
 * Robolectric tests of the app's start. Each test launches MainActivity through AppStart and reads
 * the screen and the start-up dialog through Screen. Preferences set beforehand pick which dialog
 * the start shows. The first test also checks that the trains database answers station and train
 * lookups before any activity has started.
 */
package com.ixnovex.ticketpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnovex.ticketpocket.host.AppStart;
import com.ixnovex.ticketpocket.host.Screen;
import com.ixnovex.ticketpocket.models.Ticket;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the start, and the start-up dialog's rules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static MainActivity start() {
		return AppStart.launch().get();
	}

	@Test
	public void firstRunOpensTrainsDbAndShowsTheEmptyPocketWithWelcome() throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// The SMS-style ticket names only codes (station BCT, train 12951). The full names
		// asserted below can only come from the trains database, so this lookup proves the
		// database is open on a first run.
		Ticket ticket = app.getTicketPocketHelper().UpdateTicketInfoFromDB(app, new Ticket(
				"PNR:1234567890,TRAIN:12951,DOJ:01-02-2027,TIME:00:00,3A,BCT TO NDLS,RAM+1,B1 23,F,X"));
		assertEquals("Mumbai Central", ticket.from.name);
		assertEquals("Mumbai Rajdhani", ticket.train.name);

		MainActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_tickets).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_btns).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ticket_list).getVisibility());
		String screen = Screen.describe(activity);
		assertTrue(screen, screen.contains("Scan SMS") && screen.contains("Add ticket") && screen.contains("Buy tickets"));
		// Dialog text is read as indented lines, so a leading "  Welcome\n" means Welcome is the
		// dialog's title.
		assertTrue(Screen.dialogTexts(), Screen.dialogTexts().startsWith("  Welcome\n"));
	}

	@Test
	public void aNewVersionShowsWhatsNew() {
		// A stored version code of 99 makes this start count as a new version, so the dialog is
		// What's new instead of Welcome.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("oVersionCode", 99).commit();
		start();
		assertTrue(Screen.dialogTexts(), Screen.dialogTexts().startsWith("  What's new\n"));
	}

	@Test
	public void everySixteenthStartAsksForARatingUntilRated() {
		// A usage count of 15 makes this start the one that asks for a rating. The version code is
		// set too, so neither Welcome nor What's new takes the dialog's place.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("oVersionCode", 1).putInt("ousagecnt", 15).commit();
		start();
		assertTrue(Screen.dialogTexts(), Screen.dialogTexts().startsWith("  Rate on Google Play\n"));
		Screen.dialog().dismiss();

		// The count goes back to 15 so that the rated flag is the only change from the first
		// start. With that flag set, no dialog shows at all.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("ousagecnt", 15).putBoolean("oratedone", true).commit();
		start();
		assertEquals(null, Screen.dialog());
	}
}
