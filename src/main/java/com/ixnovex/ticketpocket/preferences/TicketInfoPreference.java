/*
 * Shows a preference row summarising one ticket. The title gives the origin and destination and
 * the summary gives the train. The inflated view shows the journey date, the PNR only when premium
 * is active, the chart state only when it is known, and a status image. `onCreateView` reads the
 * stored ticket, so `updateTicketInfo` must be called first.
 */
package com.ixnovex.ticketpocket.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnovex.ticketpocket.R;
import com.ixnovex.ticketpocket.helpers.TicketPocketHelper;
import com.ixnovex.ticketpocket.models.Ticket;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.TextView;

public class TicketInfoPreference extends Preference implements View.OnClickListener {

	private Ticket mTicket = null;
	private boolean mPremiumActivitied = false;

	public TicketInfoPreference(Context context) {
		super(context);
	}

	public TicketInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TicketInfoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void updateTicketInfo(Activity activity, Ticket ticket, boolean premiumActivitied) {
		mTicket = ticket;
		mPremiumActivitied = premiumActivitied;
		// Origin "A" and destination "B" give the title "A To B".
		setTitle(mTicket.from.toString(false)+" To "+mTicket.to.toString(false));
		setSummary(mTicket.train.toString(false));
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ticketInfoPrefItem = inflater.inflate(R.layout.ticket_info_pref_item, null);
		((TextView)ticketInfoPrefItem.findViewById(R.id.txt_doj)).setText(mTicket.getDateTimeOfJourney(false));
		// Premium splits the PNR after its third character: "1234567890" is shown as "PNR:
		// 123-4567890", so the PNR needs at least three characters. Without premium the whole PNR
		// row is hidden.
		if(mPremiumActivitied) {
			((TextView)ticketInfoPrefItem.findViewById(R.id.txt_pnr)).setText("PNR: " + mTicket.pnr.substring(0, 3)+"-"+mTicket.pnr.substring(3));
		} else {
			((LinearLayout)ticketInfoPrefItem.findViewById(R.id.ll_pnr)).setVisibility(View.GONE);
		}
		// `charted` has three states. Null hides the chart row, true shows "Charting done" and
		// false shows "Chart not prepared".
		if(mTicket.charted == null) {
			((LinearLayout)ticketInfoPrefItem.findViewById(R.id.ll_chart)).setVisibility(View.GONE);
		} else {
			((TextView)ticketInfoPrefItem.findViewById(R.id.txt_chart)).setText(mTicket.charted?"Charting done":"Chart not prepared");
		}
		// Ticket-only overload of the status image helper.
		TicketPocketHelper.setStatusImageColor((ImageView)ticketInfoPrefItem.findViewById(R.id.img_status), mTicket);
		return ticketInfoPrefItem;
	}

	@Override
	public void onClick(View view) {
	}
}
