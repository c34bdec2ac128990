/*
 * Displays one ticket received as a Serializable extra: its formatted PNR, seats, journey date and
 * train, with the route in the title. It follows the same lazy setup as the home screen. onCreate
 * configures the action bar and calls doLazyLoading, and the Lazyinitializer callbacks fill the
 * views, register the billing listener and toggle the ad view. doFinalInit then clears
 * mInitInProgressFlag, which enables the menu and the onResume theme and billing checks.
 * doStartActivity builds the intent with both extras read back here.
 */
package com.ixnovex.ticketpocket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.customviews.AutofitTextView;
import com.ixnovex.common.interfaces.IAPOnChangeListener;
import com.ixnovex.common.interfaces.Lazyinitializer;
import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.UtilsHelper;
import com.ixnovex.ticketpocket.models.Ticket;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class PNRViewActivity extends Activity implements IAPOnChangeListener,Lazyinitializer
{
	/**
	 * Extra keys written by doStartActivity and read in doUIsListenersInit, onMenuItemSelected and
	 * isLaunchModeActive.
	 */
	private static final String PNRVIEW_TICKET="PNRVTicket";
	private static final String PNRVIEW_EXTRA_LAUNCH_MODE="PNRVLaunchMode";
	private int mThemeID;
	/**
	 * Cached here for doPremiumSetup, which toggles its visibility.
	 */
	private View mAdmob=null;
	private boolean mInitInProgressFlag=true;
	
	@Override
	public void doGlobalInit() 
	{
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void doUIsListenersInit() 
	{
		// The intent must carry a Ticket. Below, its PNR is shown with a dash after the third
		// character, so 1234567890 becomes 123-4567890.
		mAdmob=findViewById(R.id.admobview);		
		//Show the ticket
		Ticket tmpTicket=(Ticket) getIntent().getSerializableExtra(PNRVIEW_TICKET);
		((AutofitTextView)findViewById(R.id.txt_pnr)).setText(tmpTicket.pnr.substring(0,3)+"-"+tmpTicket.pnr.substring(3));
		((TextView)findViewById(R.id.txt_seats)).setText(tmpTicket.getSeatInfo());
		((TextView)findViewById(R.id.txt_doj)).setText(tmpTicket.getDateOfJourney(false));
		((TextView)findViewById(R.id.txt_train)).setText(tmpTicket.train.toString(false));
		ActionBar abs = getSupportActionBar();
		// Title is the app name plus the from and to station codes, e.g. "<app name> - AAA to
		// BBB".
		abs.setTitle(getString(R.string.app_name)+" - "+tmpTicket.from.code+" to "+tmpTicket.to.code);
	}
	
	@Override
	public void doPremiumSetup(boolean isPremiumServicesActivitied)
	{		
		((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(this);
		// Premium hides the ad view; otherwise it is shown.
		if (isPremiumServicesActivitied)
		{
			mAdmob.setVisibility(View.GONE);
		}
		else
		{
			mAdmob.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}
	
	@Override
	public void doUIsListenersDelayedInit() 
	{
		handleNewIntent(getIntent());
	}

	private void handleNewIntent(Intent intent)
	{
				
	}
	
	@Override
	public void doFinalInit() 
	{	
		// Clearing the flag enables menu handling and the theme and billing checks in onResume.
		mInitInProgressFlag=false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout inflates with it.
		mThemeID=SettingsActivity.setupTheme(this);		
		setContentView(R.layout.pnr_show);	
		ActionBar abs = getSupportActionBar();
		abs.setTitle(R.string.app_name);
		abs.setDisplayShowTitleEnabled(true);
		abs.setDisplayUseLogoEnabled(true);
		// The Up arrow shown here arrives as android.R.id.home in onMenuItemSelected.
		abs.setDisplayHomeAsUpEnabled(true);
		UtilsHelper.doLazyLoading((MyApplication)getApplication(), this,false);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    getSupportMenuInflater().inflate(R.menu.pnr_show_menu, menu);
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
		// Before lazy init finishes, nothing runs here beyond the superclass; the billing listener
		// is first registered in doPremiumSetup.
		if (!mInitInProgressFlag)
		{
			if (mThemeID!=ThemeManager.getDefaultTheme())
			{
			        mThemeID=SettingsActivity.setupTheme(this, this);
			}
			((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(this);
			if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied()) {findViewById(R.id.admobview).setVisibility(View.GONE);}
			else {findViewById(R.id.admobview).setVisibility(View.VISIBLE);}
		}
	}
	
	@Override
	protected void onPause() 
	{
	    ((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(null);
	    // Drops the billing listener set in onResume or doPremiumSetup.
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
		if (mInitInProgressFlag) {return false;}
		else
		{
			switch (item.getItemId()) 
			{        
				case android.R.id.home:
					// Up starts MainActivity with create set to the inverse of the launch-mode
					// extra, then finishes this screen.
					MainActivity.doGoUp(this, !isLaunchModeActive(getIntent()));
					finish();
					return true;
	
				case R.id.action_copy:
					Ticket tmpTicket=(Ticket) getIntent().getSerializableExtra(PNRVIEW_TICKET);
					// Copying happens only when this premium check returns true; otherwise the
					// item is still consumed but nothing is copied.
					if (((MyApplication)getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "Option"))
					{
						UtilsHelper.setClipboardText(this,"PNR",tmpTicket.pnr);
						Toast.makeText(this, "PNR copied to clipboard!", Toast.LENGTH_LONG).show();
					}
					return true;
					
				case R.id.action_train_schedule:
					// The schedule item only shows the under-development dialog.
					DialogHelper.showUnderDevelopment(this);
					return true;
					
		       default:
			       break;
			}
			// Unmatched items go to the superclass.
			return super.onMenuItemSelected(featureID, item);
		}
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the screen; other keys go on to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK) {finish(); return true;}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
     * This can be called from anywhere in application,
     * all child and parent are well dealt with!
     */
    public static void doStartActivity(Context context,Ticket ticket,boolean create,boolean launchModeActive)
    {
    	Intent intent=new Intent(context, PNRViewActivity.class);
    	// CLEAR_TOP finishes any activities above an existing PNRViewActivity, which then gets the
    	// intent through onNewIntent.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra(PNRVIEW_TICKET, ticket);
    	intent.putExtra(PNRVIEW_EXTRA_LAUNCH_MODE, launchModeActive);
    	context.startActivity(intent);
    }
    
    private boolean isLaunchModeActive(Intent postedIntent)
    {
    	// A missing launch-mode extra reads as false.
    	return postedIntent.getExtras().getBoolean(PNRVIEW_EXTRA_LAUNCH_MODE, false);
    }
}
