/*
 * Shows the saved tickets as the home screen and sends menu and button actions to buying, adding a
 * ticket by PNR, scanning the SMS inbox, the schedule app, settings and about. Most setup is
 * deferred: onCreate hands the activity to UtilsHelper.doLazyLoading, and the Lazyinitializer
 * callbacks it implements finish the work, with doFinalInit binding the list views, filling the
 * list and clearing mInitInProgressFlag. Until that flag clears, onResume skips the list refresh
 * and the menu is ignored. While resumed, the activity listens for billing changes to hide or show
 * the ad view. It also observes the shared TicketPocketHelper, whose notifications rebuild the
 * list and can open one ticket's details.
 */
package com.ixnovex.ticketpocket;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.interfaces.IAPOnChangeListener;
import com.ixnovex.common.interfaces.Lazyinitializer;
import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.UtilsHelper;
import com.ixnovex.ticketpocket.adapters.TicketRowAdapter;
import com.ixnovex.ticketpocket.helpers.TicketPocketHelper;
import com.ixnovex.ticketpocket.models.Ticket;

import java.util.Observable;
import java.util.Observer;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class MainActivity extends Activity implements IAPOnChangeListener,Lazyinitializer,AdapterView.OnItemClickListener,Observer 
{
	/**
	 * Theme id returned by setupTheme; onResume compares it with ThemeManager's default theme to
	 * spot a theme change made while this screen was in the background.
	 */
	private int mThemeID;
	/**
	 * Stays true until doFinalInit runs; the list views are null before then, so the onResume
	 * refresh and menu handling are gated on it.
	 */
	private boolean mInitInProgressFlag=true;
	private TextView mTxtNoTicketsMsg=null;
	private LinearLayout mLLTicketsAction=null;
	private ListView mTicketList=null;
	/**
	 * Last text accepted in the add-ticket dialog, valid or not, used to prefill the next dialog
	 * when the clipboard holds no usable digits.
	 */
	private String mOldPNR=null;
		
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView so the layout inflates with it.
        mThemeID=SettingsActivity.setupTheme(this);
        setContentView(R.layout.activity_main);
        Log.d("MainActivity", "onCreate");
        UtilsHelper.doLazyLoading((MyApplication)getApplication(), this,true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public void onStart() 
	{
        super.onStart();
        EasyTracker.getInstance().activityStart(this);  
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this);
    }
    
	@Override
	protected void onResume() 
	{
		super.onResume();
		((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(this);
		// The ad view is hidden for premium users and shown otherwise; onIAP_Changed repeats this
		// when the billing state changes while resumed.
		if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied()) {findViewById(R.id.admobview).setVisibility(View.GONE);}
	    else {findViewById(R.id.admobview).setVisibility(View.VISIBLE);}
		((MyApplication)getApplication()).getTicketPocketHelper().registerObserver(this);
		// Refreshes only after lazy init has bound the views; forceUpdate false lets the helper
		// decide whether anything changed.
		if (!mInitInProgressFlag)
		{	
			Log.d("MainActivity", "onResume");
			updateTicketsList(this, false);
			// Reruns setupTheme, which restarts this screen, only when the default theme has
			// changed.
			if (mThemeID!=ThemeManager.getDefaultTheme())
			{
			    mThemeID=SettingsActivity.setupTheme(this, this);
			}
		}
	}
	
	@Override
	protected void onPause() 
	{
	    ((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(null);
	    ((MyApplication)getApplication()).getTicketPocketHelper().removeObserver(this);
	    // Unregisters the billing listener and the ticket observer, pairing with the registrations
	    // made in onResume.
	    super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (((MyApplication)getApplication()).getInAppBillingService().handleIAPonActivityResult(requestCode, resultCode, data))
	    {
	    	//Restart so that the purchase state is applied
	    	ThemeManager.restart(this, false);
	    }
	}
	
	@Override
	public void onIAP_Changed() 
	{
		if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied()) {findViewById(R.id.admobview).setVisibility(View.GONE);}
		else {findViewById(R.id.admobview).setVisibility(View.VISIBLE);}
    }
    
    @Override
	public boolean onIAP_sku_purchased(String sku,String purchaseToken) 
	{
		return false;
	}
    
    @Override
	public boolean onMenuItemSelected(int featureID, MenuItem item) 
	{
    	// Before lazy init completes, every item is reported as unhandled and no action runs.
    	if (mInitInProgressFlag) {return false;}
    	else
    	{
    		switch (item.getItemId()) 
    		{        
        		case R.id.action_buy_ticket:
        			doBuyTickets();
        			return true;
        		
        		case R.id.action_add_ticket:
        			doAddTicketByPNRInput();
        			return true;
        			
        		case R.id.action_scan_sms_inbox:
        			EasyTracker.getTracker().sendEvent("ui_action", "Tickets", "Scan Inbox", (long)0);
        			((MyApplication)getApplication()).getTicketPocketHelper().doScanSMSInbox(this);
        			return true;
        	        
        		case R.id.action_schedule:
        			// A null launcher intent is taken to mean the schedule app is absent, so the
        			// user is offered its store page instead.
        			Intent intent=UtilsHelper.getLauncherIntent(this, "com.ixnovex.trainsataglance");
        			if (intent==null)
        			{
        				//App not installed, offer to install it
        				DialogHelper.questionDialog(this, "Install Trains At A Glance",
        						"You are yet to install Trains At A Glance app!"+
        				        " Trains at a Glance for Indian Railways is the Online Offical Indian Train timetable application.\r\n\r\n" +
                                "Do you want to install it from Google Play now?",
                                "Install", "Later", new DialogInterface.OnClickListener() 
        					{
        					    public void onClick(DialogInterface dialog, int which) 
        					    {            	
        					    	Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixnovex.trainsataglance"));
        							// NO_HISTORY keeps the store activity out of the back stack,
        							// and CLEAR_WHEN_TASK_RESET drops it when the task is reset.
        							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        							// If no installed app can open the market link, the exception
        							// is swallowed and the tap does nothing.
        							try {startActivity(intent);} catch (ActivityNotFoundException e) {}
        					    }
        					});
        			}
        			else {startActivity(intent);}      			
        			return true;
        			
        		case R.id.action_settings:
        			Intent settingsIntent = new Intent(this, SettingsActivity.class);
        	        startActivity(settingsIntent);
        			return true;
        			
        		case R.id.action_about:
        			AboutActivity.doShowAbout(this);
        			return true;

        		case R.id.action_exit:
        			finish();
        			return true;
        			
    	       default:
    		       break;
    		}
    	}
		// Ids not matched above fall through to the superclass.
		return super.onMenuItemSelected(featureID, item);
	}
	
	private void doBuyTickets()
	{
		EasyTracker.getTracker().sendEvent("ui_action", "Tickets", "Buy", (long)0);
		// The URL follows the desktop-site preference: the full site when it is set, the mobile
		// path otherwise.
		WebViewActivity.doStartActivity(
				this,
				"Buy Tickets - Powered by IRCTC",
				SettingsActivity.isRequestDesktopSite(this)?"https://www.irctc.co.in/":"https://www.irctc.co.in/mobile",
				WebViewActivity.WebViewContentType.WEBVCT_IRCTC_BOOKING,
				false,null,true);
	}
	/**
     * This can be called from anywhere in application,
     * all child and parent are well dealt with!
     */
    public static void doStartActivity(Context context,boolean create)
    {
    	Intent intent=new Intent(context, MainActivity.class);
    	// CLEAR_TOP finishes any activities above an existing MainActivity in the task and
    	// delivers the intent to that instance.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	// create adds NEW_TASK, which Android requires when the context passed in is not an
    	// Activity.
    	if (create) {intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);}
    	context.startActivity(intent);
    }
    
    /**
     * This will take the user to the top most activity
     * which one can go via up flow, useful specially
     * where you want to take a child activity
     * user currently active, to parent activity
     * irrespective of which level of hierarchy,
     * so just call this function, parent
     * activity can be identified without
     * going activity by activity
     * 
     * @param context
     *            = Pass the activity call this method,
     *            used to start activity 
     * @param create
     *            = Pass True, used to identify if
     *            a new activity has to be created,
     *            else currently active instance
     *            will be brought up (into view),
     *            if available. 
     */
	public static void doGoUp(Context context,boolean create)
	{
		// Delegates to doStartActivity, so "going up" from any depth is one start of MainActivity
		// with CLEAR_TOP.
		doStartActivity(context,create);
	}
   
    
	@Override
	public void doGlobalInit() 
	{
	}

	@Override
	public void doUIsListenersInit() 
	{		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		// Up is disabled because this is the root screen.
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public void doPremiumSetup(boolean premiumActivatedFlag) 
	{
		//Premium features can be set-up here
	}

	/**
	 * These three buttons belong to the empty-state panel that updateTicketsList shows when there
	 * are no tickets.
	 */
	@Override
	public void doUIsListenersDelayedInit() 
	{
		((ImageButton) findViewById(R.id.btn_scan_sms_inbox)).setOnClickListener(new View.OnClickListener() 
		{            
            public void onClick(View v) 
            {
            	EasyTracker.getTracker().sendEvent("ui_action", "Tickets", "Scan Inbox", (long)0);
            	((MyApplication)getApplication()).getTicketPocketHelper().doScanSMSInbox(MainActivity.this);
            }
        });
		
		((ImageButton) findViewById(R.id.btn_add_ticket)).setOnClickListener(new View.OnClickListener() 
		{            
		   public void onClick(View v) 
		   {           	        	
			   doAddTicketByPNRInput();         	
		   }
		});
			
		((ImageButton) findViewById(R.id.btn_buy_tickets)).setOnClickListener(new View.OnClickListener() 
		{           
			public void onClick(View v) 
			{         	
				doBuyTickets();
			}
		});
	}

	@Override
	public void doFinalInit() 
	{
		// The views are looked up here rather than in onCreate, which is why they stay null until
		// lazy init reaches this step.
		mTxtNoTicketsMsg=(TextView)findViewById(R.id.txt_no_tickets);
		mLLTicketsAction=(LinearLayout)findViewById(R.id.ll_btns);
		mTicketList=(ListView)findViewById(R.id.ticket_list);
		Log.d("MainActivity", "doFinalInit");
		// The flag is still true at this point, so the first fill forces an update; clearing it
		// afterwards makes later onResume refreshes unforced.
		updateTicketsList(this,mInitInProgressFlag);
		mInitInProgressFlag=false;
	}
	
	private void updateTicketsList(Context context,boolean forceUpdate)
	{
		TicketPocketHelper tpHelper=((MyApplication)getApplication()).getTicketPocketHelper();
		// With forceUpdate false, the current list is left untouched whenever the helper reports
		// no change.
		if (tpHelper.isUpdateRequired(forceUpdate))
		{
			Log.d("MainActivity", "updateTicketsList");
			TicketRowAdapter ticketAdapter=tpHelper.getTicketRowAdapter(context);
			// A null adapter is the empty state: the message and the add, scan and buy buttons are
			// shown and the list is hidden.
			if (ticketAdapter==null)
			{
				mTxtNoTicketsMsg.setVisibility(View.VISIBLE);
				mLLTicketsAction.setVisibility(View.VISIBLE);
				mTicketList.setVisibility(View.GONE);
			}
			else
			{
				mTxtNoTicketsMsg.setVisibility(View.GONE);
				mLLTicketsAction.setVisibility(View.GONE);
				mTicketList.setVisibility(View.VISIBLE);
				mTicketList.setOnItemClickListener(this);
				mTicketList.invalidate();		
				// The adapter is replaced on every refresh, and the click listener is set again
				// each time.
				mTicketList.setAdapter(ticketAdapter);
			}		
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
	    // Each row view's tag is cast to String and passed as the PNR to the details screen.
	    TicketDetailsActivity.doStartActivity(getApplicationContext(), (String)view.getTag());
	}

	@Override
	public void update(Observable observable, Object data) 
	{
		Log.d("MainActivity", "update");
		TicketPocketHelper tpHelper=((MyApplication)getApplication()).getTicketPocketHelper();
		// The result is discarded; the refresh below passes forceUpdate true regardless.
		tpHelper.isUpdateRequired(false);
		Log.d("MainActivity", "update");
		updateTicketsList(this,true);
		// A Ticket payload also opens that ticket's details; any other payload or null only
		// refreshes the list.
		if (data!=null)
		{
			if (data instanceof Ticket)
			{
				Ticket ticket=(Ticket)data;
				TicketDetailsActivity.doStartActivity(getApplicationContext(), ticket.pnr);
			}
		}
	}

	private void doAddTicketByPNRInput()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add ticket");
		final EditText editTextView = new EditText(this);
		// A phone input class brings up a numeric keypad.
		editTextView.setInputType(InputType.TYPE_CLASS_PHONE);
		String tmpCliboardText=UtilsHelper.getClipboardText(this);
		if (tmpCliboardText!=null)
		{			
			// Separators and the PNR label are stripped. For example, "PNR: 123-456-7890" loses
			// "-", then " ", then ":", then "PNR", leaving "1234567890".
			tmpCliboardText=tmpCliboardText.replace("-", "").replace(" ", "").replace(":", "").replace(".", "").replace("=", "").replace("pnr", "").replace("PNR", "");
		}
		
		// Prefill order is digits-only clipboard text first, then the last entered PNR, else
		// empty. Clipboard length isn't checked here, so 12 digits would be prefilled and then
		// rejected on Add.
		if (tmpCliboardText==null||tmpCliboardText.length()==0||!tmpCliboardText.matches("[0-9]+"))
		{
			if (mOldPNR!=null&&mOldPNR.length()!=0)
			{
				editTextView.setText(mOldPNR);
				editTextView.selectAll();
			}				
		}
		else 
		{
			editTextView.setText(tmpCliboardText);
			editTextView.selectAll();	
		}
		// Reuses the preference dialog layout, inserting the EditText into its container and
		// setting its message text.
		final View dialogView = getLayoutInflater().inflate(R.layout.preference_dialog_edittext, null);
		((ViewGroup) dialogView.findViewById(R.id.edittext_container)).addView(editTextView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		((TextView)dialogView.findViewById(R.id.message)).setText("Passnger Name Record (PNR) number (10 digits)" );
		builder.setView(dialogView);
		builder.setPositiveButton("Add", new DialogInterface.OnClickListener() 
		{
		  public void onClick(DialogInterface dialog, int id) 
		  {
			  // Stored before validation, so a rejected entry is prefilled next time when the
			  // clipboard is unusable.
			  mOldPNR=editTextView.getText().toString().trim();
			  // Exactly ten digits are required; for example, "123456789" has 9 and gets the
			  // not-valid toast.
			  if (mOldPNR.length()==10&&mOldPNR.matches("[0-9]*"))
			  {
				  ((MyApplication)getApplication()).getTicketPocketHelper().addTicket(MainActivity.this,mOldPNR);
			  }
			  else
			  {
				  Toast.makeText(MainActivity.this, "PNR:"+mOldPNR+" is not valid!", Toast.LENGTH_LONG).show();
			  }
		  }
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
		  public void onClick(DialogInterface dialog, int id) 
		  {
		       dialog.cancel();
		  }
		});
		builder.show();
	}
}
