/*
 * Adds tickets through MainActivity's add-ticket dialog, then checks the saved ticket, the ticket
 * list and the details screen that an add opens. A local PNR status server is started once for the
 * class from the test bookings file, and its URL is set as the railpnrapi.url system property.
 * Each test then launches MainActivity past its start-up dialog. The add() helper types a PNR into
 * the dialog's EditText, presses the positive button and settles. That way the lookup, the save
 * and the refresh of the list have all run before any assertion.
 */
package com.ixnovex.ticketpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixnovex.ticketpocket.helpers.TicketPocketHelper;
import com.ixnovex.ticketpocket.host.AppStart;
import com.ixnovex.ticketpocket.host.Screen;

import org.holoeverywhere.app.AlertDialog;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pnrservice.PnrStatusServer;

/** Jobs 2 and 4: add a ticket by PNR, and the ticket list. */
@RunWith(RobolectricTestRunner.class)
public class AddTicketTest {
	private MainActivity mActivity;

	@BeforeClass
	public static void startPnrService() throws Exception {
		// The URL that start returns is set before any activity is launched.
		System.setProperty("railpnrapi.url", PnrStatusServer.start("src/test/resources/bookings.json", 0));
	}

	@Before
	public void start() {
		// With the start-up dialog dismissed, Screen.dialog() later finds only the dialogs a test
		// opens.
		mActivity = AppStart.launchPastStartupDialog();
	}

	private AlertDialog openAddDialog() {
		// Opens the dialog from the menu; the first test opens the same dialog with the button
		// shown on the empty list instead.
		shadowOf(mActivity).clickMenuItem(R.id.action_add_ticket);
		Screen.settle();
		return (AlertDialog) Screen.dialog();
	}

	private void add(String pnr) {
		AlertDialog dialog = openAddDialog();
		Screen.find(dialog.getWindow().getDecorView(), EditText.class).setText(pnr);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle();
	}

	/**
	 * Takes the oldest recorded activity start off the queue, or null when nothing was started.
	 */
	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aPnrFromTheServiceIsSavedWithNamesFromTrainsDbListedAndOpened() {
		mActivity.findViewById(R.id.btn_add_ticket).performClick();
		Screen.settle();
		AlertDialog dialog = (AlertDialog) Screen.dialog();
		Screen.find(dialog.getWindow().getDecorView(), EditText.class).setText("2101234567");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle();

		assertEquals("Ticket added successfully", Screen.toast());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ticket_list).getVisibility());
		assertEquals(View.GONE, mActivity.findViewById(R.id.txt_no_tickets).getVisibility());
		String list = Screen.texts(mActivity.findViewById(R.id.ticket_list));
		// With a single ticket, the list shows exactly three lines: the route, the train and the
		// departure.
		assertEquals("  Mumbai Central To New Delhi\n  Mumbai Rajdhani\n  Sat, 20 Mar 2027, 17:00\n", list);
		// A successful add also opens the ticket's details, with the PNR in the tdvt extra.
		Intent details = nextStarted();
		assertEquals(TicketDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2101234567", details.getStringExtra("tdvt"));

		// still there when the app starts again
		assertNotNull(new TicketPocketHelper(RuntimeEnvironment.getApplication(), null).getTicket("2101234567"));
	}

	@Test
	public void listsLatestJourneyFirstWithStatusColoursAndATapOpensDetails() {
		add("2101234567"); // 20 Mar, all confirmed
		add("4405551234"); // 5 May, charted, waiting list
		add("2107654321"); // 10 Apr, not charted, RAC
		// Drops the three details starts that the adds queued, so the next intent read is the one
		// the tap starts.
		nextStarted();
		nextStarted();
		nextStarted();

		ListView list = (ListView) mActivity.findViewById(R.id.ticket_list);
		assertEquals(3, list.getChildCount());
		// The list is ordered latest journey first (5 May, 10 Apr, 20 Mar) whatever order the
		// tickets were added in.
		String[] expected = {"Chennai Central To New Delhi", "Howrah Jn To New Delhi", "Mumbai Central To New Delhi"};
		// Status strip colours by row: magenta for the charted waiting-list ticket, red for the
		// uncharted RAC one, green for the confirmed one.
		int[] colours = {Color.MAGENTA, Color.RED, Color.GREEN};
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertTrue(Screen.texts(row), Screen.texts(row).startsWith("  " + expected[i] + "\n"));
			assertEquals(colours[i], ((ColorDrawable) row.findViewById(R.id.img_status).getBackground()).getColor());
		}

		// Row 1 holds the 10 Apr ticket, so tapping it opens 2107654321.
		shadowOf(list).performItemClick(1);
		assertEquals("2107654321", nextStarted().getStringExtra("tdvt"));
	}

	@Test
	public void aPnrTheServiceDoesNotKnowFailsToAdd() {
		// The server has no booking for this PNR, so the add ends in an error dialog and the
		// empty-list text stays visible.
		add("9999999999");
		assertTrue(Screen.describe(mActivity), Screen.dialogTexts()
				.contains("Failed to add new ticket with PNR:9999999999."));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.txt_no_tickets).getVisibility());
	}

	@Test
	public void aPnrThatIsNotTenDigitsIsRejected() {
		// Nine digits fails the ten-digit rule: the app shows a toast and starts no details
		// screen.
		add("210123456");
		assertEquals("PNR:210123456 is not valid!", Screen.toast());
		assertEquals(null, nextStarted());
	}

	@Test
	public void aPnrAlreadyInThePocketOpensItsDetails() {
		add("2101234567");
		nextStarted();
		// Adding the same PNR a second time reports the duplicate and opens the existing ticket.
		add("2101234567");
		assertEquals("Ticket with PNR:2101234567 is already in the pocket.", Screen.toast());
		assertEquals("2101234567", nextStarted().getStringExtra("tdvt"));
	}

	@Test
	public void theDialogTakesThePnrFromTheClipboardElseTheLastEntry() {
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		// A clip holding a PNR with a hyphen fills the dialog with its ten digits only.
		clipboard.setPrimaryClip(ClipData.newPlainText("sms", "PNR: 123-4567890"));
		AlertDialog dialog = openAddDialog();
		assertEquals("1234567890", Screen.find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
		dialog.dismiss();

		// When the clip holds no PNR, the dialog falls back to the last PNR entered, even one that
		// was rejected.
		clipboard.setPrimaryClip(ClipData.newPlainText("note", "see you at the station"));
		add("210123456");
		assertEquals("210123456", Screen.find(openAddDialog().getWindow().getDecorView(), EditText.class).getText().toString());
	}
}
