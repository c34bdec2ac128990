/*
 * Puts messages into the SMS inbox provider that HostApplication registers under the sms
 * authority, has MainActivity scan it, and checks the ticket list and the prompt to remove a
 * cancelled ticket. Each test inserts its messages before launching, so they are in the inbox when
 * the scan runs. A scan can be started from the empty-list button or from the menu.
 */
package com.ixnovex.ticketpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.ListView;

import com.ixnovex.ticketpocket.host.AppStart;
import com.ixnovex.ticketpocket.host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: scan the SMS inbox for tickets. */
@RunWith(RobolectricTestRunner.class)
public class ScanSmsTest {
	/**
	 * Booking messages carrying the PNR, the train number, the date and time of the journey, and
	 * the route as station codes.
	 */
	private static final String BOOKING_1 = "PNR:4512345678,TRAIN:12952,DOJ:12-06-2027,TIME:16:55,3A,NDLS TO BCT,RAHUL SHARMA+2,B3 41 B3 44,Fare:3430,SC+PG CHGS EXTRA";
	private static final String BOOKING_2 = "PNR:8823456789,TRAIN:12621,DOJ:02-07-2027,TIME:22:30,SL,NDLS TO MAS,ASHA RAO+1,RAC 5,Fare:805,SC+PG CHGS EXTRA";

	private static void receive(String from, String body) {
		ContentValues sms = new ContentValues();
		sms.put("address", from);
		sms.put("body", body);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
	}

	/**
	 * Starts a scan from the menu and settles, so the scan's background work and any dialog it
	 * raises have finished.
	 */
	private static void scan(MainActivity activity, int ticketMessages) {
		org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.action_scan_sms_inbox);
		Screen.settle();
	}

	private static int rows(MainActivity activity) {
		return ((ListView) activity.findViewById(R.id.ticket_list)).getChildCount();
	}

	@Test
	public void bookingsAreAddedOnceAndACancelledOneCanBeRemoved() {
		receive("AD-IRCTCI", BOOKING_1);
		receive("VM-BANK", "Your a/c is credited with Rs 500");
		receive("AD-IRCTCI", BOOKING_2);
		// A cancellation for BOOKING_2's PNR, which makes the scan offer to remove that ticket.
		receive("AD-IRCTCI", "Your tkt Cancelled. PNR:8823456789, Amt 805 will be refunded");
		MainActivity activity = AppStart.launchPastStartupDialog();
		activity.findViewById(R.id.btn_scan_sms_inbox).performClick();
		Screen.settle();

		// Only the two bookings become rows; the bank message and the cancellation add nothing.
		assertEquals(2, rows(activity));
		String list = Screen.texts(activity.findViewById(R.id.ticket_list));
		// The 2 Jul journey is later than the 12 Jun one, so it is listed first.
		assertTrue(list, list.startsWith("  New Delhi To Chennai Central\n  Tamil Nadu Express\n  Fri, 2 Jul 2027, 22:30\n"));
		assertTrue(list, list.contains("  New Delhi To Mumbai Central\n  Mumbai Rajdhani\n"));
		assertTrue(Screen.dialogTexts().startsWith("  Remove Cancelled ticket\n"));
		Screen.press(DialogInterface.BUTTON_NEGATIVE); // Keep
		assertEquals(2, rows(activity));

		// A second scan adds no duplicate rows but asks about the cancelled ticket again.
		scan(activity, 3); // again: nothing new, asked again
		assertEquals(2, rows(activity));
		Screen.press(DialogInterface.BUTTON_POSITIVE); // Remove
		Screen.settle();
		assertEquals(1, rows(activity));
		assertTrue(Screen.texts(activity.findViewById(R.id.ticket_list)).startsWith("  New Delhi To Mumbai Central\n"));
	}

	@Test
	public void aCancellationOfATicketNotInThePocketAsksNothing() {
		receive("AD-IRCTCI", "Your tkt Cancelled. PNR:1111111111, Amt 805 will be refunded");
		MainActivity activity = AppStart.launchPastStartupDialog();
		scan(activity, 1);
		// The cancelled PNR matches no ticket, so no dialog appears, and the cancellation alone
		// adds no row.
		assertNull(Screen.dialog());
		assertEquals(0, rows(activity));
	}
}
