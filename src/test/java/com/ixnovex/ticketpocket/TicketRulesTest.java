/*
 * Plain JUnit tests of the ticket model, with no Android runtime. They cover how a booking or
 * cancellation SMS becomes a Ticket, how service status strings become passenger statuses, and
 * when a ticket needs an update. Passenger maps are built with empty coach and berth, so only the
 * status string decides the result.
 */
package com.ixnovex.ticketpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnovex.ticketpocket.models.Passenger;
import com.ixnovex.ticketpocket.models.Ticket;
import com.ixnovex.ticketpocket.models.TicketStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules that adding tickets rests on: SMS parsing, passenger status and update need. */
public class TicketRulesTest {

	@Test
	public void aBookingSmsGivesTheTicketAndItsPassengers() throws Exception {
		// Comma-separated fields: PNR, train, date, time, class, "FROM TO TO", first name with
		// "+count", seats, fare and a remainder. "+2" gives two passengers; the unnamed second
		// becomes "Passenger 2", and "WL12 0" makes it waitlisted.
		Ticket ticket = new Ticket("PNR:4512345678,TRAIN:12952,DOJ:12-06-2027,TIME:16:55,3A,NDLS TO BCT,RAHUL SHARMA+2,B3 41 WL12 0,Fare:3430,SC+PG CHGS EXTRA");
		assertEquals("4512345678", ticket.pnr);
		assertEquals("12952", ticket.train.num);
		assertEquals("12-06-2027 16:55", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(ticket.doj));
		assertEquals("3A", ticket.coj);
		assertEquals("NDLS", ticket.from.code);
		assertEquals("BCT", ticket.to.code);
		assertEquals(2, ticket.passengers.size());
		assertEquals("RAHUL SHARMA", ticket.passengers.get(0).name);
		assertEquals("B3 41 (CNF)", ticket.passengers.get(0).getSeatInfo());
		assertEquals("Passenger 2", ticket.passengers.get(1).name);
		assertEquals(TicketStatus.TS_WL, ticket.passengers.get(1).status);
	}

	@Test
	public void aWaitlistedPassengerWithoutASeatIsKept() throws Exception {
		Ticket ticket = new Ticket("PNR:4512345678,TRAIN:12952,DOJ:12-06-2027,TIME:16:55,3A,NDLS TO BCT,RAHUL SHARMA+2,B3 41 WL12,Fare:3430,X");
		// Seat strings are joined by ", ". The waitlisted passenger shows its status text followed
		// by "(WL)" with no space, unlike "B3 41 (CNF)".
		assertEquals("B3 41 (CNF), WL12(WL)", ticket.getSeatInfo());
	}

	@Test
	public void aCancellationSmsGivesOnlyThePnr() throws Exception {
		// A cancellation SMS also counts as a ticket SMS, but it yields only the PNR and leaves
		// the train null.
		String sms = "Your tkt Cancelled. PNR:8823456789, Amt 805 will be refunded";
		assertTrue(Ticket.isCancelledTicketSMS(sms));
		assertTrue(Ticket.isTicketSMS(sms));
		Ticket ticket = new Ticket(sms);
		assertEquals("8823456789", ticket.pnr);
		assertNull(ticket.train);
		assertFalse(Ticket.isTicketSMS("Your a/c is credited with Rs 500"));
	}

	@Test(expected = ParseException.class)
	public void aBookingSmsWithoutTenFieldsIsRejected() throws Exception {
		// Only three fields, so parsing fails with ParseException.
		new Ticket("PNR:4512345678,TRAIN:12952,DOJ:12-06-2027");
	}

	@Test
	public void theServiceStatusGivesCoachAndSeatOfConfirmedPassengers() {
		// "B2,31" gives coach B2 and seat 31 as confirmed, though the coach and berth entries are
		// empty. So the seat comes from the status string.
		List<Passenger> passengers = Passenger.getPassengerList(Arrays.asList(pax("B2,31"), pax("RAC 7"), pax("CKWL 3")));
		assertEquals("B2 31 (CNF)", passengers.get(0).getSeatInfo());
		assertEquals(TicketStatus.TS_RAC, passengers.get(1).status);
		assertEquals(TicketStatus.TS_CKWL, passengers.get(2).status);
	}

	@Test
	public void onlyAnUnchartedTicketWithAPassengerNotConfirmedNeedsAnUpdate() throws Exception {
		// "B3 41 RAC 5" makes the first passenger confirmed and the second RAC. So the ticket
		// needs an update until it is charted, or once only the confirmed passenger is left.
		Ticket ticket = new Ticket("PNR:4512345678,TRAIN:12952,DOJ:12-06-2027,TIME:16:55,3A,NDLS TO BCT,RAHUL SHARMA+2,B3 41 RAC 5,Fare:3430,X");
		assertTrue(ticket.isUpdateRequired());
		ticket.charted = true;
		assertFalse(ticket.isUpdateRequired());
		ticket.charted = false;
		ticket.passengers = ticket.passengers.subList(0, 1);
		assertFalse(ticket.isUpdateRequired());
	}

	/**
	 * Builds one passenger entry as the service sends it, with blank coach and berth.
	 */
	private static Map<String, Object> pax(String status) {
		Map<String, Object> pax = new HashMap<String, Object>();
		pax.put("coach", "");
		pax.put("berth", "");
		pax.put("status", status);
		return pax;
	}
}
