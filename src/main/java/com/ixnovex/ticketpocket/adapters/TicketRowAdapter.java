/*
 * Binds a list of Ticket objects to rows of the ticket_row layout. Each row shows source and
 * destination, train, journey date and a status colour, and carries the ticket's PNR as its view
 * tag. A recycled row passed in by the list is refilled instead of being inflated again.
 */
package com.ixnovex.ticketpocket.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnovex.ticketpocket.R;
import com.ixnovex.ticketpocket.helpers.TicketPocketHelper;
import com.ixnovex.ticketpocket.models.Ticket;

import java.util.List;

public class TicketRowAdapter extends ArrayAdapter<Ticket> {

	private Context mContext;
	private List<Ticket> mTickets;

	public TicketRowAdapter(Context context, List<Ticket> tickets) {
		super(context, R.layout.ticket_row, tickets);
		
		mContext = context; 
		mTickets = tickets;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if(row == null)
    {
    	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflating with a null parent means layout parameters on the layout's root are not
    	// applied.
    	row = inflater.inflate(R.layout.ticket_row, null);
    }
    
    Ticket tmpTicket = mTickets.get(position);
    
    TextView txtSrcDest = (TextView) row.findViewById(R.id.txt_srcdest);
	txtSrcDest.setText(tmpTicket.from.toString(true)+" To "+tmpTicket.to.toString(true));
	
	TextView txtTrain = (TextView) row.findViewById(R.id.txt_train);
	txtTrain.setText(tmpTicket.train.toString(true));
	
	TextView txtDate = (TextView) row.findViewById(R.id.txt_date);
	txtDate.setText(tmpTicket.getDateTimeOfJourney(false));
	
    ImageView imgStatus = (ImageView) row.findViewById(R.id.img_status);
	TicketPocketHelper.setStatusImageColor(imgStatus, tmpTicket);
	
	// With the PNR stored as the tag, the row view alone identifies the ticket behind it, without
	// needing its position.
	row.setTag(tmpTicket.pnr);
	
    return row;
}	

	
	
	
}
