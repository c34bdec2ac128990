/*
 * Shows a preference row for one passenger on a ticket. `updateTicketInfo` stores the ticket and
 * passenger, titles the row with the passenger's name, and puts coach and seat in the summary.
 * `onCreateView` then fills in the class, status text and status image from those stored objects.
 * It uses both objects directly, so `updateTicketInfo` must run before the view is created.
 */
package com.ixnovex.ticketpocket.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixnovex.ticketpocket.R;
import com.ixnovex.ticketpocket.helpers.TicketPocketHelper;
import com.ixnovex.ticketpocket.models.Passenger;
import com.ixnovex.ticketpocket.models.Ticket;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.TextView;

public class PassengerInfoPreference extends Preference implements View.OnClickListener {

	private Ticket mTicket = null;
	private Passenger mPassenger = null;

	public PassengerInfoPreference(Context context) {
		super(context);
	}

	public PassengerInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PassengerInfoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void updateTicketInfo(Ticket ticket, Passenger passenger) {
		mTicket = ticket;
		mPassenger = passenger;
		setTitle(passenger.name);
		// String concatenation joins coach and seat with one space, for example coach S4 and seat
		// 23 give "S4 23".
		setSummary(mPassenger.coach + " " + mPassenger.seatNo); 
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View passengerInfoPrefItem = inflater.inflate(R.layout.passenger_info_pref_item, null);
		((TextView)passengerInfoPrefItem.findViewById(R.id.txt_class)).setText(mTicket.coj);
		((TextView)passengerInfoPrefItem.findViewById(R.id.txt_status)).setText(
				mPassenger.status.getTicketStatus(true));
		// Uses the helper overload that takes the passenger as well as the ticket;
		// `TicketInfoPreference` calls the ticket-only form.
		TicketPocketHelper.setStatusImageColor((ImageView)passengerInfoPrefItem.findViewById(R.id.img_status), mTicket, mPassenger);
		return passengerInfoPrefItem;
	}

	@Override
	public void onClick(View view) {
	}
}
