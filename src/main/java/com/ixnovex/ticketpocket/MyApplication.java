/*
 * Holds the process-wide services that activities reach through its getters. The static block
 * configures HoloEverywhere and maps each light, dark and mixed theme, with and without
 * fullscreen, to an app style. onCreate applies the theme, creates the billing helper and creates
 * then opens the trains database. It then builds TicketPocketHelper on that open database.
 * doLazyCreate does its work once per process, and onTerminate releases the billing helper and the
 * database.
 */
package com.ixnovex.ticketpocket;

import android.os.Build;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.ixnovex.common.utils.IAPHelper;
import com.ixnovex.ticketpocket.helpers.TicketPocketHelper;
import com.ixnovex.ticketpocket.helpers.TrainsDBHelper;

import org.holoeverywhere.HoloEverywhere;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Application;

public class MyApplication extends Application 
{
	/**
	 * The package name registers the app's widget subpackage with HoloEverywhere's LayoutInflater.
	 */
	private static final String PACKAGE=MyApplication.class.getPackage().getName();
    private IAPHelper mIAPHelper=null;
    private boolean mLazyCreatedFlag=false;
    private TicketPocketHelper mTicketPocketHelper=null;
    private TrainsDBHelper mTrainsDBHelper=null;
		
	static
	{	
		HoloEverywhere.DEBUG = false;
		HoloEverywhere.PREFERENCE_IMPL = HoloEverywhere.PreferenceImpl.JSON;
		
		LayoutInflater.registerPackage(PACKAGE+".widget");	
		
		// The fullscreen modifier is applied only from Honeycomb (API 11) on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			ThemeManager.modify(ThemeManager.FULLSCREEN);
		}	
		ThemeManager.map(ThemeManager.DARK, R.style.Holo_IxnoVex_Theme);
		ThemeManager.map(ThemeManager.LIGHT, R.style.Holo_IxnoVex_Theme_Light);
		ThemeManager.map(ThemeManager.MIXED, R.style.Holo_IxnoVex_Theme_Light_DarkActionBar);	
 		// Each base theme also gets a fullscreen mapping, so the combined flags resolve to an app
 		// style.
 		ThemeManager.map(ThemeManager.DARK|ThemeManager.FULLSCREEN, R.style.Holo_IxnoVex_Theme_Fullscreen);
		ThemeManager.map(ThemeManager.LIGHT|ThemeManager.FULLSCREEN, R.style.Holo_IxnoVex_Theme_Light_Fullscreen);
		ThemeManager.map(ThemeManager.MIXED|ThemeManager.FULLSCREEN, R.style.Holo_IxnoVex_Theme_Light_DarkActionBar_Fullscreen);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();		
		SettingsActivity.setupTheme(this);
		
		mIAPHelper=new IAPHelper(this,null);
		
		//Initiate DBs in-place 
		mTrainsDBHelper=new TrainsDBHelper(getApplicationContext());
		// The database is created before it is opened, and TicketPocketHelper receives the already
		// opened helper.
		mTrainsDBHelper.creatDataBase();
		mTrainsDBHelper.openDataBase();
		mTicketPocketHelper=new TicketPocketHelper(getApplicationContext(),mTrainsDBHelper);
	}
	
	public void doLazyCreate()
	{
		// The flag is set before the work, so repeated calls from activities return immediately.
		if (mLazyCreatedFlag) {return;}		
		mLazyCreatedFlag=true;
				
		//Set analytics opt-out with respect to the settings preference
		GoogleAnalytics.getInstance(this).setAppOptOut(!SettingsActivity.isUsageStatsCollectionEnabled(this));
	}
	
	@Override
	public void onTerminate() 
	{
		if (mIAPHelper!=null){mIAPHelper.onTerminate();}
		if (mTrainsDBHelper!=null){mTrainsDBHelper.close();}
		super.onTerminate();
	}

	public IAPHelper getInAppBillingService()
	{
		return mIAPHelper;
	}
	
	public TicketPocketHelper getTicketPocketHelper()
	{
		return mTicketPocketHelper;
	}
}
