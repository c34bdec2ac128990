/*
 * Robolectric tests of the ticket details screen and the PNR view, run against a local PNR status
 * server. That server reads a temporary copy of the bookings resource. Each test launches the main
 * screen, adds the ticket for PNR through the helper, and opens the details activity from the
 * intent that adding it starts. Rows are tapped by preference key, and results are read from
 * started intents, broadcasts, dialogs, toasts and the helper's stored ticket. Premium tests first
 * record a purchase in the app's billing service, so that the app sees the paid edition.
 */
package com.ixnovex.ticketpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.ixnovex.common.utils.IAPHelper;
import com.ixnovex.ticketpocket.host.HostApplication;
import com.ixnovex.ticketpocket.host.AppStart;
import com.ixnovex.ticketpocket.host.Screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.holoeverywhere.preference.PreferenceCategory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pnrservice.PnrStatusServer;

/** Jobs 8 to 19: the ticket details screen and the PNR view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class TicketDetailsTest {
	/**
	 * Carries the comment's booking: one confirmed passenger in A1 12 and one RAC passenger with
	 * no coach or berth.
	 */
	private static final String PNR = "2107654321"; // Howrah Rajdhani, 2A, one confirmed, one RAC
	/**
	 * Kept per class, so that updateOnline can rewrite the server's answers and put them back
	 * between tests.
	 */
	private static Path sBookings;
	private HostApplication mApp;
	private MainActivity mMain;

	@BeforeClass
	public static void startPnrService() throws Exception {
		// The resource is copied into a temporary file so the server's data can be edited without
		// touching the checked-in file. The URL the server returns goes into the railpnrapi.url
		// property, so that the app's PNR lookups reach this server.
		sBookings = Files.createTempFile("bookings", ".json");
		Files.copy(Paths.get("src/test/resources/bookings.json"), sBookings, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("railpnrapi.url", PnrStatusServer.start(sBookings.toString(), 0));
	}

	@Before
	public void setUp() {
		mApp = (HostApplication) RuntimeEnvironment.getApplication();
	}

	/** Makes the premium edition the way Play would report it once paid (before the service connects). */
	private void premium() throws Exception {
		mApp.getBillingService().addPurchase("{\"productId\":\"premium_upgrade\",\"purchaseToken\":\"tok\"}");
	}

	private TicketDetailsActivity open() {
		// mMain is kept so that the remove test can check the ticket list after the details screen
		// closes.
		mMain = AppStart.launchPastStartupDialog();
		mApp.getTicketPocketHelper().addTicket(mMain, PNR);
		Screen.settle();
		// Adding a ticket starts the details screen, so its intent, carrying the PNR, is taken
		// from the application's started activities.
		TicketDetailsActivity details = Robolectric.buildActivity(TicketDetailsActivity.class, nextStarted()).setup().get();
		Screen.settle();
		return details;
	}

	/**
	 * Each call consumes one started intent. It gives null once none are left, which the tests use
	 * to show that a tap started nothing.
	 */
	private Intent nextStarted() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	private static void tap(TicketDetailsActivity details, String key) {
		// Screen.tap needs the list view as well as the row, because a preference is clicked
		// through its place in the list.
		Screen.tap(details.getListView(), details.findPreference(key));
	}

	@Test
	public void showsTheTicketItsPassengersAndDirections() {
		String screen = Screen.describe(open());
		assertTrue(screen, screen.startsWith("Title: Ticket [HWH To NDLS]\n"));
		assertTrue(screen, screen.contains("  Sat, 10 Apr 2027, 16:50\n  Chart not prepared\n"));
		// The free edition hides the PNR. Only the premium test below sees the formatted
		// "210-7654321".
		assertTrue(screen, !screen.contains("PNR: 210-7654321"));
		// Each passenger shows class and status: A1 12 shows as Confirmed, and RAC 7 shows as
		// Reservation Against Cancellation.
		assertTrue(screen, screen.contains("  2A\n  Confirmed\n  2A\n  Reservation Against Cancellation\n  Train\n"));
		assertTrue(screen, screen.contains("  From\n  To\n  From\n  To\n"));
	}

	@Test
	public void inThePremiumEditionTheTicketShowsItsPnr() throws Exception {
		premium();
		assertTrue(Screen.describe(open()).contains("  PNR: 210-7654321\n"));
	}

	@Test
	public void showToTteOpensThePnrView() throws Exception {
		tap(open(), "pd_ticket_show_to_tte");
		PNRViewActivity view = Robolectric.buildActivity(PNRViewActivity.class, nextStarted()).setup().get();
		Screen.settle();
		// The title repeated as a text line and any toast lines are stripped, so the comparison
		// covers only the view's body. The RAC passenger has an empty coach and berth, so it shows
		// as bare "(RAC)".
		assertEquals("Title: Rail Ticket Keeper - HWH to NDLS\n  210-7654321\n  A1 12 (CNF), (RAC)\n  Sat, 10 Apr 2027\n  12301:Howrah Rajdhani\n",
				Screen.describe(view).replace("  Rail Ticket Keeper - HWH to NDLS\n", "").replaceAll("Toast: .*\n", ""));
		shadowOf(view).clickMenuItem(R.id.action_copy);
		assertTrue(Screen.dialogTexts().startsWith("  Premium upgrade\n"));
		shadowOf(view).clickMenuItem(R.id.action_train_schedule);
		assertTrue(Screen.dialogTexts().startsWith("  Feature comming soon\n"));
		// keys other than Back go on to the system (volume, say)
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(view.isFinishing());
	}

	@Test
	public void premiumRowsOfferTheUpgradeInTheFreeEdition() {
		TicketDetailsActivity details = open();
		// Each of these rows must only offer the upgrade. The dialog is dismissed each time, so
		// the next tap opens a fresh one.
		for (String key : new String[] {"pd_ticket_pnr_update_internet", "pd_ticket_pnr_view_online", "pd_ticket_pnr_copy", "pd_ticket_share", "pd_ticket_shortcut"}) {
			tap(details, key);
			assertTrue(key, Screen.dialogTexts().startsWith("  Premium upgrade\n"));
			Screen.dialog().dismiss();
		}
		// None of the five taps above started an activity.
		assertNull(nextStarted());
		tap(details, "pd_ticket_share");
		// Accepting the upgrade starts the billing buy intent, recognised by the app's premium
		// request code.
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(IAPHelper.IAP_PREIMUM_RC_CODE, shadowOf(details).getLastIntentSenderRequest().requestCode);
	}

	/** Updates the ticket online while the service answers with answer in place of its booked one. */
	private void updateOnline(TicketDetailsActivity details, String booked, String answer) throws Exception {
		// The replace only acts when booked appears verbatim in the file; otherwise the server
		// answers with the unchanged booking. The finally block restores the original text even
		// when the tap fails, so later tests see the booked data.
		String bookings = new String(Files.readAllBytes(sBookings));
		Files.write(sBookings, bookings.replace(booked, answer).getBytes());
		try {
			tap(details, "pd_ticket_pnr_update_internet");
			Screen.settle();
		} finally {
			Files.write(sBookings, bookings.getBytes());
		}
	}

	/**
	 * Must match bookings.json character for character, spacing included, for updateOnline's
	 * replace to take effect.
	 */
	private static final String BOOKED_PAX = "\"pax\": [{\"coach\": \"A1\", \"berth\": \"12\", \"status\": \"A1,12\"}, {\"coach\": \"\", \"berth\": \"\", \"status\": \"RAC 7\"}]";

	@Test
	public void updateOnlineTakesTheServicesNewStatus() throws Exception {
		premium();
		// The answer charts the train and moves the RAC passenger to A1 15. Both passengers then
		// show as confirmed, joined by ", ".
		updateOnline(open(), "\"charted\": false,\n    " + BOOKED_PAX,
				"\"charted\": true,\n    \"pax\": [{\"coach\": \"A1\", \"berth\": \"12\", \"status\": \"A1,12\"}, {\"coach\": \"A1\", \"berth\": \"15\", \"status\": \"A1,15\"}]");
		assertEquals("Ticket update successful", Screen.toast());
		assertEquals("A1 12 (CNF), A1 15 (CNF)", mApp.getTicketPocketHelper().getTicket(PNR).getSeatInfo());
		assertEquals(Boolean.TRUE, mApp.getTicketPocketHelper().getTicket(PNR).charted);
	}

	@Test
	public void anUpdateWithNoPassengersFromTheServiceLeavesNone() throws Exception {
		premium();
		updateOnline(open(), BOOKED_PAX, "\"pax\": []");
		assertEquals("Ticket update successful", Screen.toast());
		// An empty passenger list from the service replaces the stored seats, giving an empty seat
		// string rather than keeping the old ones.
		assertEquals("", mApp.getTicketPocketHelper().getTicket(PNR).getSeatInfo());
	}

	@Test
	public void updateBySmsComposesAnSmsTo139OnceConfirmed() {
		TicketDetailsActivity details = open();
		tap(details, "pd_ticket_pnr_update_sms");
		// Nothing is sent until the confirmation dialog's positive button is pressed.
		assertNull(nextStarted());
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		Intent sms = nextStarted();
		assertEquals("139", sms.getStringExtra("address"));
		assertEquals("PNR " + PNR, sms.getStringExtra("sms_body"));
	}

	@Test
	public void premiumRowsViewOnlineCopyShareAndShortcut() throws Exception {
		premium();
		TicketDetailsActivity details = open();
		tap(details, "pd_ticket_pnr_view_online");
		// The PNR follows "#" in the URL handed to the in-app web view.
		assertEquals("http://check-pnr-status.in/#" + PNR, nextStarted().getStringExtra("WVEUrl"));

		tap(details, "pd_ticket_pnr_copy");
		assertEquals(PNR, ((ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		assertEquals("PNR copied to clipboard!", Screen.toast());

		tap(details, "pd_ticket_share");
		// The started intent wraps the share intent in EXTRA_INTENT, as a chooser does, so the
		// subject and text are read from the inner intent.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Train Ticket : HWH to NDLS on Apr-10, 16:50 by Howrah Rajdhani", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("PNR: " + PNR + " HWH to NDLS on Apr-10, 16:50 by 12301:Howrah Rajdhani A1 12 (CNF), (RAC)", share.getStringExtra(Intent.EXTRA_TEXT));

		tap(details, "pd_ticket_shortcut");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// The shortcut is a broadcast to the launcher, not a started activity. This test sends no
		// other broadcast, so it is the first.
		Intent shortcut = shadowOf(mApp).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("HWH2NDLS Apr-10", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The shortcut opens the ticket through the same "tdvt" extra that
		// anUnknownPnrClosesTheScreen uses.
		assertEquals(PNR, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("tdvt"));
	}

	@Test
	public void comingSoonRowsAndAddToCalendar() {
		TicketDetailsActivity details = open();
		// These rows only show the coming-soon dialog, dismissed before the next tap.
		for (String key : new String[] {"pd_train_schedule", "pd_train_running_status", "pd_alarm_board_train", "pd_alarm_alight_train"}) {
			tap(details, key);
			assertTrue(key, Screen.dialogTexts().startsWith("  Feature comming soon\n"));
			Screen.dialog().dismiss();
		}
		tap(details, "pd_alarm_add_calender");
		Intent event = nextStarted();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("Train Journey HWH to NDLS", event.getStringExtra("title"));
		// The event starts at the ticket's date and time of journey, in epoch milliseconds.
		assertEquals(mApp.getTicketPocketHelper().getTicket(PNR).doj.getTime(), event.getLongExtra("beginTime", 0));
		assertEquals("12301:Howrah Rajdhani", event.getStringExtra("eventLocation"));
	}

	@Test
	public void directionsButtonsOpenTheMaps() {
		TicketDetailsActivity details = open();
		// The tall screen in @Config lays every row out at once. That lets an adapter position
		// double as a child index for getChildAt.
		View row = details.getListView().getChildAt(positionOf(details, "pd_directions_for_src"));
		row.findViewById(R.id.btn_drive_from).performClick();
		assertEquals("https://maps.google.com/maps?saddr=Howrah+Jn", nextStarted().getDataString());
		row = details.getListView().getChildAt(positionOf(details, "pd_directions_for_dest"));
		row.findViewById(R.id.btn_drive_to).performClick();
		assertEquals("https://maps.google.com/maps?daddr=New+Delhi+Railway+Station", nextStarted().getDataString());
	}

	/**
	 * Compares by identity against the preference found by key. Gives -1 when the key is absent,
	 * so a missing row then fails with a null row rather than a wrong one.
	 */
	private static int positionOf(TicketDetailsActivity details, String key) {
		for (int i = 0; i < details.getListView().getAdapter().getCount(); i++) {
			if (details.getListView().getAdapter().getItem(i) == details.findPreference(key)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void removeTakesTheTicketOutAndTheListUpdates() {
		TicketDetailsActivity details = open();
		// One row per passenger of the booking.
		assertEquals(2, ((PreferenceCategory) details.findPreference("pd_actions_passengers")).getPreferenceCount());
		tap(details, "pd_ticket_remove");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		Screen.settle();
		// After removal, the details screen closes, the ticket is gone from the helper, and the
		// main screen's list, now empty, shows its no-tickets text again.
		assertTrue(details.isFinishing());
		assertNull(mApp.getTicketPocketHelper().getTicket(PNR));
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.txt_no_tickets).getVisibility());
	}

	@Test
	public void anUnknownPnrClosesTheScreen() {
		Intent intent = new Intent(mApp, TicketDetailsActivity.class).putExtra("tdvt", "1111111111");
		// create() alone suffices, because the screen finishes during onCreate when the PNR in
		// "tdvt" is not in the pocket.
		TicketDetailsActivity details = Robolectric.buildActivity(TicketDetailsActivity.class, intent).create().get();
		assertTrue(details.isFinishing());
		assertEquals("Ticket with PNR:1111111111 is not found. Ticket may be removed from the pocket.", Screen.toast());
	}
}
