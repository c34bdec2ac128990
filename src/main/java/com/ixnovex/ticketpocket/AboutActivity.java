package com.ixnovex.ticketpocket;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.interfaces.IAPOnChangeListener;
import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.UtilsHelper;
import com.ixnovex.ticketpocket.preferences.DonatePreference;

import java.util.Calendar;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManager;

/**
 * Implements the click listener so every wired preference reports back here, and
 * IAPOnChangeListener so billing changes refresh the edition entry.
 */
public class AboutActivity extends PreferenceActivity 
	implements Preference.OnPreferenceClickListener, IAPOnChangeListener {

	/**
	 * Page opened when the pa_product preference is clicked.
	 */
	private static final String ABT_VINDROID_APPS_WEB = "http://acme-mobile.example/";

	/**
	 * Edition entry rewritten by UpdateEditionPreference; it is set in onCreate and used on every
	 * resume and billing change.
	 */
	private Preference mEditionPref;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(this);
		
		Calendar tmpCal = Calendar.getInstance();
		super.onCreate(savedInstanceState);

		// Setup the theme
		SettingsActivity.setupTheme(this);
		
		// pref_about supplies every preference that is looked up by key below.
		addPreferencesFromResource(R.xml.pref_about);
		
		getSupportActionBar().setTitle("About");
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		PackageInfo tmpAppPackageInfo;

		try {

			tmpAppPackageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

			// If the app cannot find its own package, setup stops here and none of the click
			// listeners below get wired.
			return;

		}
		
		// Shows both the version name and the version code, for example "Version 1.2 Build 12".
		findPreference("pa_version").setTitle("Version "
				+ tmpAppPackageInfo.versionName + " Build "
				+ tmpAppPackageInfo.versionCode);
		findPreference("pa_version")
				.setSummary("Copyright \u00A9 "
						+ tmpCal.get(Calendar.YEAR) + ", Acme Mobile Inc.\r\n"
						+ "All rights reserved.");
		

		findPreference("pa_product")
				.setOnPreferenceClickListener(this);
		findPreference("pa_share")
				.setOnPreferenceClickListener(this);
		findPreference("pa_app_market_rate")
				.setOnPreferenceClickListener(this);
		findPreference("pa_market_listing")
				.setOnPreferenceClickListener(this);
		findPreference("pa_feedback")
				.setOnPreferenceClickListener(this);
		findPreference("pa_premium")
				.setOnPreferenceClickListener(this);
		findPreference("pa_changelog").setOnPreferenceClickListener(this);
		// Donation
		((DonatePreference) findPreference("pa_donate")).setParentAcivity(this);
		
		// Kept clickable so a free user can start the upgrade; UpdateEditionPreference then sets
		// its text and whether it can be selected.
		mEditionPref = findPreference("pa_edition");
		mEditionPref.setOnPreferenceClickListener(this);
		// Setup the update edition preference accordingly. -:)
		UpdateEditionPreference();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		// Analytics activity tracking is paired between onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(this);
		// onPause clears the billing listener, so it is registered again on resume and the edition
		// text is refreshed in case it changed while away.
		UpdateEditionPreference();
	}
	
	@Override
	protected void onPause() {

		// Cleanup IAP onchange listener
		((MyApplication)getApplication()).getInAppBillingService().setOnChangeListener(null);
		
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
	    // Back always finishes this activity directly; other keys fall through to the default
	    // handling.
	    switch(keyCode){
	    case KeyEvent.KEYCODE_BACK:
	        finish();
	        return true;
	    default: break;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onIAP_Changed() {
		// Setup the update edition preference accordingly. -:)
		UpdateEditionPreference();
	}
	
	@Override
	public boolean onIAP_sku_purchased(String sku, String purchaseToken) {
		// Always reports false; this screen takes no action for a single purchased SKU.
		return false;
	}

	private void UpdateEditionPreference() {
		
		// Free shows an upgrade prompt and stays selectable, so clicking pa_edition starts
		// doPremiumUpgrade. Premium and paid show full-feature text and are not selectable, so no
		// further upgrade can start from here. Any other model leaves the entry as it was.
		switch(((MyApplication)getApplication()).getInAppBillingService().getAppBusModel()) {
			case APP_BM_FREE:
				mEditionPref.setTitle("Free edition");
				mEditionPref.setSummary("Advertisement supported with limited features. Upgrade now to Premium edition.");
				mEditionPref.setSelectable(true);
			break;
			case APP_BM_PREIMUM:
				mEditionPref.setTitle("Premium edition");
				mEditionPref.setSummary("Full features, No Advertisements!");
				mEditionPref.setSelectable(false);
			break;
			case APP_BM_PAID:
				mEditionPref.setTitle("Premium edition");
				mEditionPref.setSummary("Full features, Market License.");
				mEditionPref.setSelectable(false);
			break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The billing service decides whether the result belongs to its purchase flow. When it
		// returns true, ThemeManager restarts this activity so the whole screen shows the new
		// edition.
		if(((MyApplication)getApplication()).getInAppBillingService().handleIAPonActivityResult(requestCode, resultCode, data)) {
			//	Request successful
			ThemeManager.restart(AboutActivity.this, false);
		}
	}
	
	public static void doAppShareAction(Context ctx) {
		// Builds the share subject and body from the app name, its purpose string and a store link
		// made from the package name, then passes them to the UtilsHelper share chooser.
		String appName = ctx.getString(R.string.app_name);
		String appPurpose = ctx.getString(R.string.app_purpose);
		String packageName =  ctx.getApplicationContext().getApplicationInfo().packageName;
		
		UtilsHelper.doAppShareAction(
				ctx,
				"Checkout Android app - " + ctx.getString(R.string.app_name)
				+ " from Acme Mobile Inc.",
				"Hi\r\nGreetings!\r\n\r\n"
						+ "I'm happy to share an Android App:"
						+ appName
						+ " from Acme Mobile.\r\n\r\n"
						+ appPurpose
						+ ".\r\n\r\n"
						+ "Explore it from Google play right now (https://play.google.com/store/apps/details?id="+ packageName +").\r\n\r\n"
						+ "Regards,\r\n" + "YourFriend.\r\n" );
	}

	public static void doAppFeedbackAction(Context ctx) {
		// The body starts with blank lines above a separator, so the user writes at the top and
		// the device details follow below it.
		String[] emailAddressList = { "feedback@acme-mobile.example" };
		String emailSubject = String.format("%s - Feedback",
				ctx.getString(R.string.app_name));
		StringBuilder emailText = new StringBuilder("\r\n\r\n\r\n" + "________________\r\n");

		// If the package lookup fails, the version line is left out and the rest of the report is
		// still built.
		try {
			PackageInfo tmpAppPackageInfo = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			emailText.append("Version " + tmpAppPackageInfo.versionName
					+ " Build " + tmpAppPackageInfo.versionCode + "\r\n");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		emailText.append("Model : " + android.os.Build.MODEL + "\r\n");
		emailText.append("Android : " + android.os.Build.VERSION.RELEASE + "\r\n");
		emailText.append("Build : " + android.os.Build.DISPLAY);
		Intent feedbackintent = new Intent(android.content.Intent.ACTION_SEND);
		feedbackintent.setType("plain/text");
		feedbackintent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddressList);
		feedbackintent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		feedbackintent.putExtra(android.content.Intent.EXTRA_TEXT, emailText.toString());
		ctx.startActivity(Intent.createChooser(feedbackintent, "Feedback"));
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		// Starts false, so an unknown key, or a rating whose store launch fails, returns false.
		// Every click is still reported to analytics as a view at /About/ plus the key.
		boolean handled = false;
		
		// Track the screen visiting.
		EasyTracker.getTracker().sendView("/About/" + preference.getKey());
		
		// Only the free edition keeps this entry selectable, so this upgrade path can be reached
		// only under the free model.
		if ((preference.getKey().contentEquals("pa_edition"))) {
			
			((MyApplication)getApplication()).getInAppBillingService().doPremiumUpgrade(AboutActivity.this);
			handled = true;
		} else if ((preference.getKey().contentEquals("pa_product"))) {
			// Product preference actions...
			Intent iWeb = new Intent(Intent.ACTION_VIEW,
					Uri.parse(ABT_VINDROID_APPS_WEB));
			preference.getContext().startActivity(iWeb);
			handled = true;
		} else if ((preference.getKey().contentEquals("pa_app_market_rate"))) {
			// Application app market rate preference actions...
			try {
				// oratedone is saved only after the store activity has started. If the lookup
				// fails or no app handles the market URI, nothing is saved and handled stays
				// false.
				PackageInfo tmpAppPackageInfo = preference.getContext()
						.getPackageManager().getPackageInfo(getPackageName(), 0);
				Intent iMarketRate = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ tmpAppPackageInfo.packageName));
				iMarketRate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				preference.getContext().startActivity(iMarketRate);
				PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("oratedone", true).commit();
				
				handled = true;
			} catch (PackageManager.NameNotFoundException | ActivityNotFoundException e) {

			}
		} else if ((preference.getKey().contentEquals("pa_market_listing"))) {
			// Publisher listing in the market
			Intent iMarketList = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:AcmeMobile"));
			iMarketList.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			// A missing store app is ignored silently, yet the click still counts as handled.
			try {
				preference.getContext().startActivity(iMarketList);
			} catch (ActivityNotFoundException e) {

			}
			handled = true;
		} else if ((preference.getKey().contentEquals("pa_share"))) {
			// Start the activity chooser to provide sharing
			// capabilities.
			doAppShareAction(preference.getContext());
			handled = true;
		} else if ((preference.getKey().contentEquals("pa_feedback"))) {
			// Start the feedback, Write to developer
			// capabilities.
			doAppFeedbackAction(preference.getContext());
			handled = true;
		} else if ((preference.getKey().contentEquals("pa_premium"))) {

			// getRawData returns null when the raw resource is missing, and that null is passed to
			// the dialog as its content.
			DialogHelper.webContentDialog(
					this, "Premium features",
					UtilsHelper.getRawData(this, "premium"));
			handled = true;
		}else if ((preference.getKey().contentEquals("pa_changelog"))) {

			DialogHelper.webContentDialog(
					this, "What's new",
					UtilsHelper.getRawData(this, "changelog"));
			handled = true;
		}
		
		return handled;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		// The action bar home button behaves like the back button.
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				handled = true;
			break;

			default:
				handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
	}
	
	
	public static void doShowAbout(Context context) {

		// Static entry point so other screens can open the about screen with only a Context.
		Intent ia = new Intent(context, AboutActivity.class);
		context.startActivity(ia);
	}
}
