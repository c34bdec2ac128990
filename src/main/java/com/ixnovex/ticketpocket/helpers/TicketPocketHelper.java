/*
 * Owns the in-memory TicketPocket loaded from default shared preferences and coordinates adding,
 * refreshing and removing tickets. Online adds and updates fetch PNR status on a background task.
 * Back on the UI thread, the ticket is filled with station and train names from TrainsDBHelper and
 * then saved. Each save writes the whole pocket back as JSON, raises the update-required flag and
 * calls update on every registered observer. An SMS inbox scan adds tickets from ticket messages
 * and offers to remove tickets named in cancellation messages, while static helpers pick status
 * colours for the list adapter.
 */
package com.ixnovex.ticketpocket.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.ticketpocket.adapters.TicketRowAdapter;
import com.ixnovex.ticketpocket.models.Passenger;
import com.ixnovex.ticketpocket.models.Ticket;
import com.ixnovex.ticketpocket.models.TicketPocket;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class TicketPocketHelper extends Observable 
{
	 
    private final String OPT_TICKETS = "optic";
    private final int SMS_DB_ADDRESS_COLUMN_INDEX=2;
    private final int SMS_DB_BODY_COLUMN_INDEX=13;

    private TicketPocket mTicketPocket = null;
    /**
     * Observers are held in this list rather than in Observable's own list; addTicket and save
     * call update on each one directly.
     */
    private ArrayList<Observer> mObservers = new ArrayList<Observer>();
    /**
     * Starts true so that the first isUpdateRequired call reports a change; save sets it again and
     * isUpdateRequired clears it.
     */
    private boolean mUpdateRequiredFlag = true;
    
	private TrainsDBHelper mTrainsDBHelper = null;
	


	
	
    public TicketPocketHelper(Context context, TrainsDBHelper trainsDBHelper) 
    {
		super();
        mTrainsDBHelper = trainsDBHelper;

		// An empty string means no tickets were saved yet, so a fresh pocket is created instead of
		// parsing JSON.
		String ticketsJson = PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_TICKETS, "");
        if(ticketsJson.length()==0)
            mTicketPocket = new TicketPocket();
        else
        	mTicketPocket = TicketPocket.fromJson(ticketsJson);
       
    }
    
   
    public Ticket getTicket(String pnr)
    {
    	return mTicketPocket.getTicket(pnr);
    }
    
	public TicketRowAdapter getTicketRowAdapter(Context context)
	{
		// Returns null rather than an empty adapter when there are no tickets, so callers must
		// handle null.
		if(mTicketPocket.getTickets() == null || mTicketPocket.getTickets().size() == 0)
			return null;
		return new TicketRowAdapter(context, mTicketPocket.getTickets());
	}

	public void addTicket(final Activity activity, String pnr)
	{
		Ticket ticket = mTicketPocket.getTicket(pnr);
		// A PNR already in the pocket is not fetched again, but observers still receive the
		// existing ticket, just as they would after a save.
		if(ticket == null)
			doAddOrUpdateTicketOnline(activity, pnr, true);
		else
		{
			Toast.makeText(activity, "Ticket with PNR:"+pnr+" is already in the pocket.", Toast.LENGTH_LONG).show();
	    	for(Observer tmpObserver: mObservers) 
	    	{
	    		tmpObserver.update(this, ticket);
	    	}			
		}
		
	}
	
	public void updateTicket(final Activity activity, String pnr)
	{
		doAddOrUpdateTicketOnline(activity, pnr, false);
	}

	
	private void doAddOrUpdateTicketOnline(final Activity activity, final String pnr, final boolean newTicket)
	{
		// The dialog is created before the task so onPostExecute can dismiss it, and cancelling
		// the dialog cancels the task.
		final ProgressDialog dialog = new ProgressDialog(activity);

		class AddOrUpdateTicketOnlineTask extends AsyncTask<String, String, RailPNRApiHelper>
		{
			@Override
			protected RailPNRApiHelper doInBackground(String... pnr) {
				RailPNRApiHelper tmpRailPNRApiHelper = null;
				try {
					tmpRailPNRApiHelper = new RailPNRApiHelper(pnr[0]);
				} 
				catch (IOException e) {
					// On an IOException the task returns null, and onPostExecute treats that the
					// same way as an unsuccessful reply.
					e.printStackTrace();
				}
				return tmpRailPNRApiHelper;
			}

			
			@Override
			protected void onPostExecute(RailPNRApiHelper railPNRApiHelper) 
			{
				dialog.dismiss();
				if(!isCancelled())
				{
					if(railPNRApiHelper != null && railPNRApiHelper.isResultSuccessful)
					{
						if(newTicket)
						{
							try {
								// Steps run in order: the Ticket is built from the reply, added to
								// the pocket, filled from the trains DB, then saved, and observers
								// receive this ticket. A ParseException from the constructor
								// happens before addTicket, so nothing is added.
								save(activity, UpdateTicketInfoFromDB(activity, mTicketPocket.addTicket(new Ticket(railPNRApiHelper))));
								Toast.makeText(activity, "Ticket added successfully", Toast.LENGTH_LONG).show();
							}
							catch (ParseException e) {
								DialogHelper.infoDialog(activity, "Add Ticket", "PNR number "+pnr+" is invalid! Make sure you are connected to the Internet or try again later.");
							}
						}
						else
						{
							// The pocket's updateTicket returns the ticket to fill, so the DB
							// lookups run again and names are present after the refresh.
							save(activity, UpdateTicketInfoFromDB(activity, mTicketPocket.updateTicket(railPNRApiHelper)));
							Toast.makeText(activity, "Ticket update successful", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						if(newTicket)
							DialogHelper.infoDialog(activity, "Add Ticket", "Failed to add new ticket with PNR:"+pnr+". Make sure you are connected to the Internet or try again later.");
						else
							DialogHelper.infoDialog(activity, "Update PNR Status", "Failed to update PNR Status online. Make sure you are connected to the Internet or try again later.");
					}				
				
				}
			}
		}
		// execute returns the task itself, so the cancel listener below holds the running
		// instance.
		final AsyncTask<String, String, RailPNRApiHelper> addOrUpdateTicketOnlineTask = new AddOrUpdateTicketOnlineTask().execute(pnr);


		if(newTicket)
			dialog.setMessage("Adding new Ticket with PNR:"+pnr+".\r\nPlease wait...");
		else
			dialog.setMessage("Update PNR status online.\r\nPlease wait...");

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) 
	        {
	        	if(addOrUpdateTicketOnlineTask != null)
	        		addOrUpdateTicketOnlineTask.cancel(true); 
	            dialog.dismiss();
	        }
	    });
		dialog.show();
	
	}
	
	

	
	
	
	/**
	 * Changes the given ticket in place and returns it. Names come from the station and train
	 * tables and stay null when no row matches; a journey date at midnight also gets its time
	 * filled. The boolean result of updateDateOfJourney is ignored.
	 */
	public Ticket UpdateTicketInfoFromDB(Context context, Ticket ticket)
	{
		ticket.from.name = mTrainsDBHelper.getStationName(ticket.from.code);
		ticket.to.name = mTrainsDBHelper.getStationName(ticket.to.code);
		ticket.train.name = mTrainsDBHelper.getTrainName(ticket.train.num);
		mTrainsDBHelper.updateDateOfJourney(ticket.doj, ticket.train.num, ticket.from.code);
		return ticket;
	}



	public void removeTicket(Context context, String pnr)
	{
		mTicketPocket.removeTicket(pnr);
        // Saving with a null ticket tells observers that the pocket changed without naming any one
        // ticket.
        save(context, null);
	}
	
    private void save(Context context, Ticket ticket) 
    {
    	// commit writes synchronously, so the JSON is stored before observers are notified.
    	PreferenceManager.getDefaultSharedPreferences(context).edit().putString(OPT_TICKETS, mTicketPocket.toJson()).commit();
        mUpdateRequiredFlag = true;
    	for(Observer tmpObserver: mObservers) 
    	{
    		tmpObserver.update(this, ticket);
    	}
    }

    /**
     * Returns true when forced or when a save happened since the last call, and clears the flag
     * either way. For example, after a save, isUpdateRequired(false) returns true and a second
     * isUpdateRequired(false) returns false until the next save.
     */
    public boolean isUpdateRequired(boolean force)
    {
    	boolean updateRequired = false;
    	if(force || mUpdateRequiredFlag)
    	{
    		mUpdateRequiredFlag = false;
    		updateRequired = true;
    	}
    	return updateRequired;
    	
    }
    
    private void handleCancelledTicket(final Activity activity, final Ticket oldTicket)
    {
		// The listener passed here removes the ticket by PNR; removeTicket saves the pocket and
		// notifies observers.
		DialogHelper.questionDialog(activity, "Remove Cancelled ticket", 
				"Your ticket with "+oldTicket.getSummary()+" was cancelled.\r\n\r\nDo you want to remove?", "Remove", "Keep",
			    new DialogInterface.OnClickListener(){
	    		@Override            
	    		public void onClick(DialogInterface dialog, int which) 
	    		{
	    			removeTicket(activity, oldTicket.pnr);
	    		}
	    	});
    	
    }
    public void doScanSMSInbox(final Activity activity)
    {
		final ProgressDialog dialog = new ProgressDialog(activity);
		class ScanSMSInboxTask extends AsyncTask<Void, String, List<String>>
		{
			@Override
			protected List<String> doInBackground(Void... arg0) 
			{
				// The message body is read at the fixed column index SMS_DB_BODY_COLUMN_INDEX
				// rather than by column name.
				Cursor cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
				String smsData;
				List<String> cancelledTickets = new ArrayList<String>();
	            boolean hasMessages = cursor.moveToFirst();
	            // The loop ends after the last message or as soon as the task is cancelled from
	            // the dialog.
	            while(hasMessages && !isCancelled())
	            {
	                smsData = cursor.getString(SMS_DB_BODY_COLUMN_INDEX);
	                if (Ticket.isCancelledTicketSMS(smsData))
	                {
	                	// Cancellation messages are collected for onPostExecute, while ticket
	                	// messages are published at once so they are parsed and saved on the UI
	                	// thread. Each match pauses for 750 ms, so 8 matching messages add at
	                	// least 6 seconds to the scan.
	                	cancelledTickets.add(smsData);
	                	try {Thread.sleep(750);} catch (InterruptedException e) {e.printStackTrace();}	
	                }
	                else if (Ticket.isTicketSMS(smsData))
	                {
	                	publishProgress(smsData);
	                	try {Thread.sleep(750);} catch (InterruptedException e) {e.printStackTrace();}	
	                }
	                if(!cursor.moveToNext())
	                	break;
	            }
	            cursor.close();
	            return cancelledTickets;
			}
			

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
				try 
				{
					Ticket newTicket = new Ticket(values[0]);
					// Only PNRs not yet in the pocket are added, and each addition saves the whole
					// pocket; messages that fail to parse are logged and skipped.
					if(mTicketPocket.getTicket(newTicket.pnr) == null)
					{
						UpdateTicketInfoFromDB(activity, newTicket);
						mTicketPocket.addTicket(newTicket);
						save(activity, null);
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}


			@Override
			protected void onPostExecute(List<String> result) {
				dialog.dismiss();
				if(result != null && result.size() != 0)
				{
					Ticket oldTicket = null;
					// Cancellations for PNRs not in the pocket are ignored; each one that is found
					// opens its own question dialog.
					for(String smsMsg: result)
					{
						try 
						{
							final Ticket newTicket = new Ticket(smsMsg);			
							oldTicket = mTicketPocket.getTicket(newTicket.pnr);
							if(oldTicket != null)
								handleCancelledTicket(activity, oldTicket);
						}
						catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}	
		}
		
		

		// The null Void satisfies the varargs parameter, and doInBackground does not read it.
		final AsyncTask<Void, String, List<String>> scanSMSInboxTask = new ScanSMSInboxTask().execute((Void)null);
		dialog.setMessage("Scanning SMS Inbox for Tickets.\r\nPlease wait...");
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	        	if(scanSMSInboxTask != null)
	        		scanSMSInboxTask.cancel(true); 
	            dialog.dismiss();
	        }
	    });
	    dialog.show();

    }
        
	public void registerObserver(Observer observer) 
	{
		mObservers.add(observer);		
	}
	public void removeObserver(Observer observer) 
	{
		mObservers.remove(observer);		
	}
	
	public static void setStatusImageColor(ImageView imgStatus, Ticket tmpTicket)
	{
		// Green when isAllPassengersConfirmed holds, otherwise red when the ticket needs an
		// update, else magenta; the initial -1 is overwritten on every path.
		int backgroundColor = -1;
		if(tmpTicket.isAllPassengersConfirmed())
			backgroundColor = Color.GREEN;
		else if(tmpTicket.isUpdateRequired())
			backgroundColor = Color.RED;
		else
			backgroundColor = Color.MAGENTA;
		imgStatus.setBackgroundColor(backgroundColor);
	}
	
	public static void setStatusImageColor(ImageView imgStatus, Ticket tmpTicket, Passenger tmpPassenger)
	{
		// Same precedence as above, but green tests only this passenger's status, so a confirmed
		// passenger shows green even on a ticket that needs an update.
		int backgroundColor = -1;
		if(tmpPassenger.status.isConfirmed())
			backgroundColor = Color.GREEN;
		else if(tmpTicket.isUpdateRequired())
			backgroundColor = Color.RED;
		else
			backgroundColor = Color.MAGENTA;
		
		imgStatus.setBackgroundColor(backgroundColor);
	}
	
}
