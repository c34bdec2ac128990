/*
 * Models one traveller on a ticket as name, coach, seat and status. Passengers are built either
 * from the passenger and coach/seat fields of a booking SMS or from the API's per-passenger maps,
 * and both factories name passengers by their position. Ticket refreshes its existing passengers
 * through update. getSeatInfo renders the compact text that Ticket joins into its share message.
 */
package com.ixnovex.ticketpocket.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Passenger implements Serializable {
    public String     coachNoFromEngine;
    public String     name;
    public String     coach;
    public String     seatNo;
    /**
     * Always derived from a coach or status string by TicketStatus.getTicketStatus, never set
     * directly by callers of the factories.
     */
    public TicketStatus status;

    /**
     * Private, so passengers come only from the two getPassengerList factories.
     */
    private Passenger(final String name, final String coach, final String seatNo, final TicketStatus status) {
        this.name = name;
        this.coach = coach;
        this.seatNo = seatNo;
        this.status = status;
    }

    public static List<Passenger> getPassengerList(final String passengerInfo, final String coachSeatBerth) {
        List<Passenger> passengers;
        Passenger       passenger;
        String[]        coachSeatBerthTokens = coachSeatBerth.split(" ");
        // A string of only spaces splits into zero tokens, which gives an empty list.
        passengers = new ArrayList<Passenger>();
        // Steps two tokens at a time, one coach/seat pair per passenger. A last coach without
        // a seat (a waitlist number, say) gets an empty seat.
        for (byte index = 0; index < coachSeatBerthTokens.length; index += 2) {
            if (0 == index) {
                // Only the first passenger takes a name, the part of passengerInfo before the
                // first '+', so "RAVI+2" gives "RAVI". Status comes from the coach token: "S4"
                // matches no keyword and is CNF, while "WL12" becomes TS_WL.
                passenger = new Passenger((passengerInfo + "+").split("\\+")[0], coachSeatBerthTokens[index], index + 1 < coachSeatBerthTokens.length ? coachSeatBerthTokens[index + 1] : "", TicketStatus.getTicketStatus(coachSeatBerthTokens[index]));
            } else {
                // Later passengers are numbered from the token index, so index 2 gives "Passenger
                // 2" and index 4 gives "Passenger 3".
                passenger = new Passenger("Passenger " + (1 + (index / 2)), coachSeatBerthTokens[index], index + 1 < coachSeatBerthTokens.length ? coachSeatBerthTokens[index + 1] : "", TicketStatus.getTicketStatus(coachSeatBerthTokens[index]));
            }
            passengers.add(passenger);
        }
        return passengers;
    }

    /**
     * Builds passengers from the API pax list, named by position. An empty list gives an empty
     * list.
     */
    public static List<Passenger> getPassengerList(List<Map<String, Object>> railpnrapiResMapPaxInfo) {
        List<Passenger> passengers;
        Passenger       passenger;
        passengers = new ArrayList<Passenger>();
        for (Map<String, Object> pax : railpnrapiResMapPaxInfo) {
            String status = (String) pax.get("status");
            // The size is read before the add, so the first map yields "Passenger 1".
            passenger = new Passenger("Passenger " + (1 + passengers.size()), (String) pax.get("coach"), (String) pax.get("berth"), TicketStatus.getTicketStatus(status));
            // A confirmed status string can carry the placement itself, and that overrides the
            // coach and berth fields.
            if (passenger.status.isConfirmed()) {
                if (status.contains(",")) {
                    // A status of "S4,32" gives coach "S4" and seat "32".
                    passenger.coach = status.split(",")[0];
                    passenger.seatNo = status.split(",")[1];
                } else if (status.contains("RS")) {
                    // Every 'R' is replaced, so "RS1" becomes coach "RAC S1" with an empty seat.
                    passenger.coach = status.replace("R", "RAC ");
                    passenger.seatNo = "";
                }
            }
            passengers.add(passenger);
        }
        return passengers;
    }

    /**
     * Copies placement and status from a fresh record. An existing non-empty name is kept, so a
     * name taken from an SMS survives an API refresh.
     */
    public void update(final Passenger tmpPassenger) {
        this.coach = tmpPassenger.coach;
        this.seatNo = tmpPassenger.seatNo;
        this.status = tmpPassenger.status;
        if (null == this.name || 0 == this.name.length()) {
            this.name = tmpPassenger.name;
        }
    }

    public String getSeatInfo() {
        //coach-seatNo-status;
        String seatInfo;
        // An empty seat gives "WL12(WL)". Otherwise the result looks like "S4 32 (CNF)".
        if ( 0 == seatNo.length()){
            seatInfo = coach+"("+status.getTicketStatus(false)+")";
        } else {
            seatInfo = coach+ " "+ seatNo+" "+"("+status.getTicketStatus(false)+")";
        }
        return seatInfo;
    }
}
