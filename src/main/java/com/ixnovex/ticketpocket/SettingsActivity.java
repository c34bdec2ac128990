/*
 * Builds the settings screen from a header resource plus four preference fragments, and offers
 * static helpers that read and write the app's default shared preferences. The other screens call
 * these helpers for the theme, web view options and login fields. The theme is stored as a string
 * code: "0" is light, "1" is dark and anything else is mixed. setupTheme pushes that code into
 * ThemeManager, and ThemeManager.restart rebuilds a screen so that it shows a new theme or new
 * purchase state. While the activity is resumed it is the in-app billing service's change
 * listener.
 */
package com.ixnovex.ticketpocket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.ixnovex.common.SimplePreferenceChangeListener;
import com.ixnovex.common.interfaces.IAPOnChangeListener;
import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.IAPHelper;

import net.renrodex.android.unifiedpreference.UnifiedPreferenceActivity;
import net.renrodex.android.unifiedpreference.UnifiedPreferenceFragment;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceManager;

public class SettingsActivity extends UnifiedPreferenceActivity implements IAPOnChangeListener {
	public static final String IRCTC_MOBILE_SITE = "https://www.irctc.co.in/mobile";
	public static final String IRCTC_DESKTOP_SITE = "https://www.irctc.co.in/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the ThemeManager default already matches the saved theme
		// when the base class creates the screen.
		setupTheme(this);
		setTitle("Settings");

		// The headers are supplied before super.onCreate, in the same order as the theme setup
		// above.
		setHeaderRes(R.xml.pref_headers);

		super.onCreate(savedInstanceState);

		// Setup UP navigation for ActionBar
		getSupportActionBar().setTitle("Settings");
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onResume() {
		// Registered only between onResume and onPause, so billing changes reach this activity
		// only while it is in the foreground.
		super.onResume();
		((MyApplication) getApplication()).getInAppBillingService().setOnChangeListener(this);
	}

	@Override
	protected void onPause() {
		((MyApplication) getApplication()).getInAppBillingService().setOnChangeListener(null);
		super.onPause();
	}

	/**
	 * Restarting recreates the fragments, so GeneralPreferenceFragment checks the business model
	 * again and keeps or removes the edition entries to match.
	 */
	public void onIAP_Changed() {
		ThemeManager.restart(this, false);
	}

	/**
	 * Returns false, so this screen never claims a purchased SKU for itself.
	 */
	public boolean onIAP_sku_purchased(String sku, String purchaseToken) {
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing service sees every result first, and the screen restarts only when it
		// reports that it handled one, for example after an upgrade flow finishes.
		if (((MyApplication) getApplication()).getInAppBillingService().handleIAPonActivityResult(requestCode, resultCode, data)) {
			ThemeManager.restart(this, false);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button returns through MainActivity with false as its flag, while other items
			// go to the base class.
			MainActivity.doGoUp(this, false);
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class GeneralPreferenceFragment extends UnifiedPreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
		/**
		 * Wires the click and change listeners. In the free business model "oedition" gets a click
		 * handler; in any other model "ocedition" and "ocadv" are removed from the screen.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Preference button click listener
			findPreference("awns").setOnPreferenceClickListener(this);
			findPreference("aabout").setOnPreferenceClickListener(this);
			findPreference("astats").setOnPreferenceChangeListener(this);

			if (IAPHelper.APP_BUSINESS_MODEL.APP_BM_FREE == ((MyApplication) getActivity().getApplication()).getInAppBillingService().getAppBusModel()) {
				findPreference("oedition").setOnPreferenceClickListener(this);
			} else {
				getPreferenceScreen().removePreference(findPreference("ocedition"));
				getPreferenceScreen().removePreference(findPreference("ocadv"));
			}
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Returns true only for the three keys it acts on, so other preferences keep their
			// default click handling.
			boolean handled = false;

			if (preference.getKey().contentEquals("oedition")) {
				((MyApplication) getActivity().getApplication()).getInAppBillingService().doPremiumUpgrade((Activity) getActivity());
				handled = true;
			} else if (preference.getKey().contentEquals("awns")) {
				preference.getContext().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				handled = true;
			} else if (preference.getKey().contentEquals("aabout")) {
				AboutActivity.doShowAbout(getActivity());
				handled = true;
			}

			return handled;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean handled = false;

			if (preference.getKey().contentEquals("astats")) {
				// A cleared checkbox arrives as Boolean false, and its string "false" turns
				// analytics opt-out on; true turns it off. This matches
				// isUsageStatsCollectionEnabled, which defaults to true.
				GoogleAnalytics.getInstance(getActivity()).setAppOptOut(newValue.toString().equals("false"));
				handled = true;
			}

			return handled;
		}
	}

	/**
	 * This fragment shows account preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class AccountPreferenceFragment extends UnifiedPreferenceFragment {
		/**
		 * Binds the "ousername" summary to its stored value, which is read through
		 * getLoginUsername.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Bind the summary of the username preference to its value.
			SimplePreferenceChangeListener.setupListener(findPreference("ousername"), getLoginUsername(getActivity()));
		}
	}

	/**
	 * This fragment shows configuration preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class ConfigPreferenceFragment extends UnifiedPreferenceFragment implements Preference.OnPreferenceClickListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			findPreference("ocreset").setOnPreferenceClickListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// On confirmation, every key in the default shared preferences is cleared, not just
			// this fragment's. Afterwards the getters return their defaults, for example theme "2"
			// (Mixed) and zoom 100.
			if (preference.getKey().contentEquals("ocreset")) {
				DialogHelper.questionDialog((Activity) getActivity(), "Reset to factory configuration", "This will reset all your configuration to factory defaults.\n\n Are you sure?", "Reset",
						getActivity().getString(android.R.string.no), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().clear().commit();
								Toast.makeText(getActivity(), "Configuration reset to factory defaults!", Toast.LENGTH_SHORT).show();
							}
						});
			}

			// Returns true for any key, so every click is reported as handled.
			return true;
		}
	}

	/**
	 * This fragment shows user interface preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	public static class UserInterfacePreferenceFragment extends UnifiedPreferenceFragment implements Preference.OnPreferenceChangeListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Show the current theme as summary and track its changes.
			findPreference("otheme").setSummary(getThemeText(getActivity()));

			findPreference("otheme").setOnPreferenceChangeListener(this);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean handled = false;

			// The summary and theme are taken from newValue rather than from storage, because the
			// change listener runs before the new value is saved.
			if (preference.getKey().contentEquals("otheme")) {
				preference.setSummary(getThemeText(newValue.toString()));
				// Sets ThemeManager from the new code and restarts the hosting activity so the
				// theme takes effect at once.
				setupTheme(preference.getContext(), newValue.toString(), (Activity) getActivity());
				handled = true;
			}

			return handled;
		}
	}

	public static boolean isUsageStatsCollectionEnabled(Context ctxt) {
		// Defaults to true, so statistics are collected until the user turns them off.
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean("astats", true);
	}

	public static String getThemeText(Context ctxt) {
		return getThemeText(PreferenceManager.getDefaultSharedPreferences(ctxt).getString("otheme", "2"));
	}

	/**
	 * Maps a theme code to its label: "0" gives "Light", "1" gives "Dark", and any other string,
	 * including the default "2", gives "Mixed".
	 */
	public static String getThemeText(String val) {
		String txtSummary = "";

		if (val.contentEquals("0")) {
			txtSummary = "Light";
		} else if (val.contentEquals("1")) {
			txtSummary = "Dark";
		} else {
			txtSummary = "Mixed";
		}

		return txtSummary;
	}

	/**
	 * Reads the stored code, defaulting to "2" and so to MIXED, and returns the theme id that
	 * ThemeManager then reports as its default.
	 */
	public static int setupTheme(Context ctxt) {
		String tmpTheme = PreferenceManager.getDefaultSharedPreferences(ctxt).getString("otheme", "2");
		return setupTheme(ctxt, tmpTheme);
	}

	public static int setupTheme(Context ctxt, String tmpTheme) {
		// Uses the same code mapping as getThemeText, so the label and the applied theme always
		// agree.
		if (tmpTheme.contentEquals("0")) {
			ThemeManager.setDefaultTheme(ThemeManager.LIGHT);
		} else if (tmpTheme.contentEquals("1")) {
			ThemeManager.setDefaultTheme(ThemeManager.DARK);
		} else {
			ThemeManager.setDefaultTheme(ThemeManager.MIXED);
		}
		return ThemeManager.getDefaultTheme();
	}

	/**
	 * Applies the stored theme and then restarts the given activity, returning the theme id.
	 */
	public static int setupTheme(Context ctxt, Activity activityToRestart) {
		int themeid = setupTheme(ctxt);
		ThemeManager.restart(activityToRestart, false);

		return themeid;
	}

	/**
	 * Same as the previous method, but applies an explicit code instead of the stored one.
	 */
	public static int setupTheme(Context ctxt, String tmpTheme, Activity activityToRestart) {
		int themeid = setupTheme(ctxt, tmpTheme);
		ThemeManager.restart(activityToRestart, false);

		return themeid;
	}

	/**
	 * Stores the scale as a whole percentage; for example 1.25 becomes round(125.0) = 125, and
	 * 0.333 becomes 33.
	 */
	public static void setWebZoom(Context ctxt, float newScale) {
		// Saving zoom
		PreferenceManager.getDefaultSharedPreferences(ctxt).edit().putInt("owebzoom", Math.round(newScale * 100)).commit();
	}

	public static int getWebZoom(Context ctxt) {
		// Returns the percentage written by setWebZoom, or 100 if nothing is stored yet.
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getInt("owebzoom", 100);
	}

	public static boolean getWebBackNav(Context ctxt) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean("owebback", false);
	}

	public static boolean isImagesLoadingEnabled(Context ctxt) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean("owvloadimages", false);
	}

	public static boolean isRequestDesktopSite(Context ctxt) {

		// Defaults to true, so the desktop site is requested until the user changes it.
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getBoolean("odesktop", true);
	}

	/**
	 * Reads the same "ousername" key as getLoginUsername, so the two always return the same value;
	 * both give "" when it is unset.
	 */
	public static String getIRCTCLoginUsername(Context ctxt) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getString("ousername", "");
	}

	/**
	 * Reads the same "opassword" key as getLoginPassword.
	 */
	public static String getIRCTCLoginPassword(Context ctxt) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getString("opassword", "");
	}

	public static String getLoginUsername(Context ctxt) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getString("ousername", "");
	}

	public static String getLoginPassword(Context ctxt) {
		return PreferenceManager.getDefaultSharedPreferences(ctxt).getString("opassword", "");
	}
}
