/*
 * Classifies a raw coach or status string from an SMS or the API into a booking status by keyword.
 * Each status can be rendered as a long label or a short code. isConfirmed is the single test that
 * Passenger and Ticket use to decide whether a seat is settled.
 */
package com.ixnovex.ticketpocket.models;

import android.annotation.SuppressLint;

import java.io.Serializable;

public enum TicketStatus implements Serializable {
    TS_CAN_MOD, TS_CNF, TS_RAC, TS_WL, TS_RLWL, TS_GNWL, TS_PQWL, TS_CKWL, TS_REGRET_WL, TS_RELEASED, TS_R;

    @SuppressLint("DefaultLocale")
    static public TicketStatus getTicketStatus(String coach) {
        String ticketStatusString = coach.toUpperCase();
        TicketStatus ticketStatus;
        if (ticketStatusString.contains("CAN")) {
            ticketStatus = TS_CAN_MOD;
        } else if (ticketStatusString.contains("MOD")) {
            ticketStatus = TS_CAN_MOD;
        } else if (ticketStatusString.contains("RAC")) {
            ticketStatus = TS_RAC;
        } else if (ticketStatusString.contains("REGRET")) {
            ticketStatus = TS_REGRET_WL;
        } else if (ticketStatusString.contains("RLWL")) {
            ticketStatus = TS_RLWL;
        } else if (ticketStatusString.contains("GNWL")) {
            ticketStatus = TS_GNWL;
        } else if (ticketStatusString.contains("PQWL")) {
            ticketStatus = TS_PQWL;
        } else if (ticketStatusString.contains("CKWL")) {
            ticketStatus = TS_CKWL;
        } else if (ticketStatusString.contains("WL")) {
            ticketStatus = TS_WL;
        } else if (ticketStatusString.contains("RELEASED")) {
            ticketStatus = TS_RELEASED;
        } else {
            ticketStatus = TS_CNF;
        }
        return ticketStatus;
    }

    /**
     * Every current constant has a case in both switches, so "Error" is returned for none of them.
     */
    public String getTicketStatus(boolean longForm) {
        String formattedStatus;
        if (longForm) {
            switch (this) {
                case TS_CAN_MOD:
                    formattedStatus = "Cancelled or Modified";
                    break;
                case TS_CNF:
                    formattedStatus = "Confirmed";
                    break;
                case TS_RAC:
                    formattedStatus = "Reservation Against Cancellation";
                    break;
                case TS_WL:
                    formattedStatus = "Waiting List";
                    break;
                case TS_RLWL:
                    formattedStatus = "Remote Location Wait List";
                    break;
                case TS_GNWL:
                    formattedStatus = "General Wait List";
                    break;
                case TS_PQWL:
                    formattedStatus = "Pooled Quota Wait List";
                    break;
                case TS_CKWL:
                    formattedStatus = "See Know Wait List (Tatkal)";
                    break;
                case TS_REGRET_WL:
                    formattedStatus = "Regret, no More Booking Permitted";
                    break;
                case TS_RELEASED:
                    formattedStatus = "Released (Ticket Not Cancelled but Alternative Accommodation Provided)";
                    break;
                case TS_R:
                    formattedStatus = "R (RAC Coach Number Berth Number)";
                    break;
                default:
                    formattedStatus = "Error";
                    break;
            }
        } else {
            // These short codes appear in brackets in Passenger.getSeatInfo.
            switch (this) {
                case TS_CAN_MOD:
                    formattedStatus = "CAN/MOD";
                    break;
                case TS_CNF:
                    formattedStatus = "CNF";
                    break;
                case TS_RAC:
                    formattedStatus = "RAC";
                    break;
                case TS_WL:
                    formattedStatus = "WL";
                    break;
                case TS_RLWL:
                    formattedStatus = "RLWL";
                    break;
                case TS_GNWL:
                    formattedStatus = "GNWL";
                    break;
                case TS_PQWL:
                    formattedStatus = "PQWL";
                    break;
                case TS_CKWL:
                    formattedStatus = "CKWL";
                    break;
                case TS_REGRET_WL:
                    formattedStatus = "Regret";
                    break;
                case TS_RELEASED:
                    formattedStatus = "REL";
                    break;
                case TS_R:
                    formattedStatus = "R";
                    break;
                default:
                    formattedStatus = "Error";
                    break;
            }
        }
        return formattedStatus;
    }

    /**
     * Only TS_CNF counts. RAC, released and every waitlist status stay unconfirmed, which keeps
     * Ticket.isUpdateRequired true until the chart is prepared.
     */
    public boolean isConfirmed() {
        return (TicketStatus.TS_CNF == this);
    }
}
