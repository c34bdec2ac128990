/*
 * Represents one booked journey: PNR, train, date, class, end stations and passengers. A ticket is
 * built either from a RailPNRApiHelper response or from a booking or cancellation SMS, and is
 * later refreshed by the update overloads. isUpdateRequired combines the chart flag with passenger
 * statuses to decide whether another refresh is needed. The remaining methods format the ticket as
 * a summary, caption or share text, and compareTo orders tickets by journey date, latest first.
 */
package com.ixnovex.ticketpocket.models;

import android.annotation.SuppressLint;

import com.ixnovex.ticketpocket.helpers.RailPNRApiHelper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Ticket implements Serializable, Comparable<Ticket> {

    private static final String SMS_PREFIX_CANCELLED_TICKET = "Your tkt Cancelled. PNR";
    /**
     * Null means the chart state is unknown. Only the API path sets it.
     */
    public Boolean            charted   = null;
    public Station            from;
    public List<Passenger>    passengers;
    public Station            to;
    public String             pnr;
    public Train              train;

    public String coj;
    public Date   doj;

    /**
     * The API date is read as dd-MM-yyyy. update then sets charted and passengers, so an API-built
     * ticket always has a passenger list.
     */
    public Ticket(final RailPNRApiHelper railPNRApiHelper) throws ParseException {
        System.out.println(railPNRApiHelper);
        this.pnr = railPNRApiHelper.pnr;
        this.train = new Train((String) railPNRApiHelper.getValue("tnum"), (String) railPNRApiHelper.getValue("tname"));
        DateFormat pnrDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        this.doj = pnrDateFormat.parse((String) railPNRApiHelper.getValue("tdate"));
        this.coj = (String) railPNRApiHelper.getValue("class");
        this.from = new Station((String) railPNRApiHelper.getValue("from"));
        this.to = new Station((String) railPNRApiHelper.getValue("to"));
        this.update(railPNRApiHelper);
    }

    /**
     * A cancellation SMS sets only pnr and leaves every other field null. Any other text must
     * split into exactly ten comma tokens.
     */
    public Ticket(String smsText) throws ParseException {
        if (Ticket.isCancelledTicketSMS(smsText)) {
            // the 10-character PNR follows the prefix and one separator character
            pnr = smsText.substring(smsText.indexOf(Ticket.SMS_PREFIX_CANCELLED_TICKET) + Ticket.SMS_PREFIX_CANCELLED_TICKET.length() + 1,
                    smsText.indexOf(Ticket.SMS_PREFIX_CANCELLED_TICKET) + Ticket.SMS_PREFIX_CANCELLED_TICKET.length() + 11);
        } else {
            String[]   tokens         = smsText.split(",");
            if (10 != tokens.length) throw new ParseException("Invalid PNR SMS - No or Invalid tokens [" + smsText + "](" + tokens.length + ")", 0);
            this.pnr = tokens[0].substring(tokens[0].indexOf("PNR:") + 4).trim();
            this.train = new Train(tokens[1].substring(tokens[0].indexOf("TRAIN:") + 7).trim());
            DateFormat pnrDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            // The date and time tokens are joined with a space to match the "dd-MM-yyyy HH:mm"
            // pattern.
            this.doj = pnrDateFormat.parse(tokens[2].substring(tokens[0].indexOf("DOJ:") + 5).trim() + " " + tokens[3].substring(tokens[0].indexOf("TIME:") + 6).trim());
            this.coj = tokens[4];
            // The route token is split on "TO", so "NDLS TO BCT" gives stations NDLS and BCT.
            this.from = new Station(tokens[5].split("TO")[0].trim());
            this.to = new Station(tokens[5].split("TO")[1].trim());
            // Token 6 holds passenger names and token 7 holds the space-separated coach/seat
            // pairs.
            this.passengers = Passenger.getPassengerList(tokens[6], tokens[7]);
        }
    }

    public void update(final RailPNRApiHelper railPNRApiHelper) {
        // The "charted" value must be a Boolean. It is cast and unboxed, then boxed back into the
        // field.
        this.charted = ((Boolean) railPNRApiHelper.getValue("charted")).booleanValue();
        List<Passenger> tmpPassengers = Passenger.getPassengerList(railPNRApiHelper.getPaxInfo());

        // Update passengers in place when the count is unchanged, otherwise replace the list
        if (null != this.passengers && tmpPassengers.size() == this.passengers.size()) {
            for (int index = 0; index < tmpPassengers.size(); index++) {
                this.passengers.get(index).update(tmpPassengers.get(index));
            }
        } else {
            this.passengers = tmpPassengers;
        }
    }


    /**
     * Charted is copied only when the other ticket knows it. Passengers are replaced by the other
     * ticket's list object, not copied.
     */
    public void update(final Ticket updateTicket) {
        if ( null != updateTicket.charted) this.charted = updateTicket.charted;
        this.passengers = updateTicket.passengers;
    }

    /**
     * An empty passenger list counts as all confirmed.
     */
    public boolean isAllPassengersConfirmed() {
        for (Passenger passenger : this.passengers) {
            if (!passenger.status.isConfirmed()) return false;
        }
        return true;
    }

    /**
     * A charted ticket never needs an update. Otherwise it does while a passenger is not
     * confirmed.
     */
    public boolean isUpdateRequired() {
        if (null != this.charted && this.charted) return false;
        return !isAllPassengersConfirmed();
    }

    @SuppressLint("SimpleDateFormat")
    public String getDateOfJourney(final boolean shortForm) {
        String     date;
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        if (shortForm) {
            // Short form looks like "Mar-5". Long form looks like "Thu, 5 Mar 2020".
            dateFormat.applyPattern("MMM-d");
        } else {
            dateFormat.applyPattern("EEE, d MMM yyyy");
        }
        date = dateFormat.format(this.doj);
        return date;
    }

    public String getDateTimeOfJourney(final boolean shortForm) {
        String     date;
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        if (shortForm) {
            // The 'k' pattern prints hours 1 to 24, so midnight shows as 24.
            dateFormat.applyPattern("MMM-d, k:mm");
        } else {
            dateFormat.applyPattern("EEE, d MMM yyyy, k:mm");
        }
        date = dateFormat.format(this.doj);
        return date;
    }

    public static boolean isTicketSMS(String smsData) {
        return smsData.startsWith("PNR:") || Ticket.isCancelledTicketSMS(smsData);
    }

    public static boolean isCancelledTicketSMS(final String smsData) {
        return smsData.startsWith(Ticket.SMS_PREFIX_CANCELLED_TICKET);
    }

    public String getSummary() {
        return "PNR:" + this.pnr + " - from " + this.from.toString(false) + " to " + this.to.toString(false) + " on " + this.getDateOfJourney(false) + " by " + this.train.toString(false) + "(" + this.coj + ")";
    }

    public String getTitle() {
        return this.from.code + " To " + this.to.code;
    }

    @Override
    public String toString() {
        return "Ticket [pnr=" + this.pnr + ", train=" + this.train.toString(false) + ", doj=" + this.doj + ", coj=" + this.coj + ", from=" + this.from.toString(false) + ", to=" + this.to.toString(false) + ", passengers=" + this.passengers + ", charted=" + this.charted + "]";
    }

    @Override
    public int compareTo(final Ticket another) {
        // The arguments are reversed, so sorting puts later journeys first.
        return another.doj.compareTo(this.doj);
    }

    public String getCaption() {
        // Joins the codes with "2", giving a caption such as "NDLS2BCT Mar-5".
        return this.from.code + "2" + this.to.code + " " + this.getDateOfJourney(true);
    }

    public String getSeatInfo() {
        // Each passenger's seat text is separated by ", " with no leading separator.
        StringBuilder tmpSeatInfo = new StringBuilder();
        boolean       firstPassengerFlag = true;
        for (Passenger passenger : this.passengers) {
            if (firstPassengerFlag) {
                firstPassengerFlag = false;
            } else {
                tmpSeatInfo.append(", ");
            }
            tmpSeatInfo.append(passenger.getSeatInfo());
        }
        return tmpSeatInfo.toString();
    }

    public String getShareText() {
        String shareText;
        shareText = "PNR: " + this.pnr + " " + this.from.code + " to " + this.to.code + " on " + this.getDateTimeOfJourney(true);
        shareText += " by " + this.train.toString(false) + " " + this.getSeatInfo();
        return shareText;
    }

    public Date getDateOfReach() {
        return this.doj;
    }
}
