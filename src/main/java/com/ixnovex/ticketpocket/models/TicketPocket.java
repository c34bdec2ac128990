/*
 * Keeps the user's tickets in one list, kept sorted by journey date through Ticket.compareTo, and
 * finds each ticket by PNR. The whole pocket is saved and restored as JSON with Gson. The list
 * stays null until the first add, or when the JSON lacks it.
 */
package com.ixnovex.ticketpocket.models;

import com.google.gson.Gson;
import com.ixnovex.ticketpocket.helpers.RailPNRApiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketPocket {

    private List<Ticket> mTickets;

    public List<Ticket> getTickets() {
        // Sorts the list in place on every read, so callers get the shared list, latest journey
        // first.
        if (null != mTickets && 0 != mTickets.size()) Collections.sort(mTickets);
        return mTickets;
    }

    public Ticket getTicket(String pnr) {
        if (null != mTickets) {
            for (Ticket ticket : mTickets) {
                // Returns the first ticket with this PNR. addTicket does not reject duplicates.
                if (ticket.pnr.contentEquals(pnr)) return ticket;
            }
        }
        return null;
    }

    public Ticket addTicket(final Ticket ticket) {
        if (null == this.mTickets) this.mTickets = new ArrayList<Ticket>();
        this.mTickets.add(ticket);
        Collections.sort(this.mTickets);
        return ticket;
    }

    public void removeTicket(final String pnr) {
        if (null != this.mTickets) {
            Ticket ticket = getTicket(pnr);
            if (null != ticket) {
                this.mTickets.remove(ticket);
                Collections.sort(this.mTickets);
            }
        }
    }

    public Ticket updateTicket(final RailPNRApiHelper railPNRApiHelper) {
        Ticket ticket = getTicket(railPNRApiHelper.pnr);
        // getTicket returns null for an unknown PNR, so the ticket must already be in the pocket.
        ticket.update(railPNRApiHelper);
        return ticket;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static TicketPocket fromJson(final String ticketsJson) {
        Gson gson = new Gson();
        return gson.fromJson(ticketsJson, TicketPocket.class);
    }
}
