/*
 * Shows one stored train ticket as a preference screen. The ticket is looked up by the PNR string
 * passed in the intent, and the screen closes at once if no ticket matches. onCreate fills
 * passenger, ticket and direction rows from the Ticket, and onPreferenceClick sends each row key
 * to its action, several of which pass a premium check first. While resumed and started, the
 * activity observes TicketPocketHelper and restarts itself whenever the data changes. A boolean
 * launch-mode extra, set only by doStartActivity, decides how Up navigation and the screens it
 * opens behave.
 */
package com.ixnovex.ticketpocket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixnovex.common.utils.DialogHelper;
import com.ixnovex.common.utils.UtilsHelper;
import com.ixnovex.ticketpocket.helpers.TicketPocketHelper;
import com.ixnovex.ticketpocket.models.Ticket;
import com.ixnovex.ticketpocket.preferences.DirectionsPreference;
import com.ixnovex.ticketpocket.preferences.PassengerInfoPreference;
import com.ixnovex.ticketpocket.preferences.TicketInfoPreference;

import java.util.Observable;
import java.util.Observer;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceCategory;
import org.holoeverywhere.widget.Toast;

public class TicketDetailsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Observer {
	/**
	 * Intent extra keys: the ticket's PNR and the launch-mode flag.
	 */
	private static final String TDV_TICKET_PNR = "tdvt";
	private static final String TDV_EXTRA_LAUNCH_MODE = "tdtm";
	/**
	 * Stays null when the PNR is unknown; in that case onCreate finishes before any setup method
	 * reads it.
	 */
	private Ticket mCurrentTicket = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Applies the saved theme before the preference content is added.
		SettingsActivity.setupTheme(this);

		addPreferencesFromResource(R.xml.pref_ticket_details);

		mCurrentTicket = (((MyApplication) getApplication()).getTicketPocketHelper()).getTicket(getIntent().getStringExtra(TDV_TICKET_PNR));

		// If no ticket matches, the PNR is shown in a long toast and the screen finishes. None of
		// the setup calls below run, since each of them reads mCurrentTicket.
		if (mCurrentTicket == null) {
			Toast.makeText(this, "Ticket with PNR:" + getIntent().getStringExtra(TDV_TICKET_PNR) + " is not found. Ticket may be removed from the pocket.", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Setup UP navigation for ActionBar
			getSupportActionBar().setTitle("Ticket [" + mCurrentTicket.getTitle() + "]");

			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			((TicketInfoPreference) findPreference("pa_ticket")).updateTicketInfo(this, mCurrentTicket, ((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied());
			setupPassengerInfoPreference();
			setupTicketInfoPreference();
			setupTrainInfoPreference();
			setupDirectionsInfoPreference();
			setupAlarmReminderInfoPreference();
			setupManageInfoPreference();
		}
	}

	/**
	 * There are six fixed passenger slots, pa_passenger_1 to pa_passenger_6, matched to list
	 * indexes 0 to 5; a passenger beyond the sixth has no slot.
	 */
	private void setupPassengerInfoPreference() {
		PreferenceCategory passengersPrefCat = (PreferenceCategory) (findPreference("pd_actions_passengers"));
		setPassengerInfo(passengersPrefCat, (PassengerInfoPreference) findPreference("pa_passenger_1"), 0);
		setPassengerInfo(passengersPrefCat, (PassengerInfoPreference) findPreference("pa_passenger_2"), 1);
		setPassengerInfo(passengersPrefCat, (PassengerInfoPreference) findPreference("pa_passenger_3"), 2);
		setPassengerInfo(passengersPrefCat, (PassengerInfoPreference) findPreference("pa_passenger_4"), 3);
		setPassengerInfo(passengersPrefCat, (PassengerInfoPreference) findPreference("pa_passenger_5"), 4);
		setPassengerInfo(passengersPrefCat, (PassengerInfoPreference) findPreference("pa_passenger_6"), 5);
	}

	private void setPassengerInfo(PreferenceCategory passengersPrefCat, PassengerInfoPreference passengerInfoPreference, int passengerIndex) {
		// For example, with two passengers, indexes 0 and 1 are filled and slots 3 to 6 are
		// removed from the category.
		if (passengerIndex < mCurrentTicket.passengers.size()) {
			passengerInfoPreference.updateTicketInfo(mCurrentTicket, mCurrentTicket.passengers.get(passengerIndex));
		} else {
			passengersPrefCat.removePreference(passengerInfoPreference);
		}
	}

	/**
	 * Each key registered here has a matching branch in onPreferenceClick.
	 */
	private void setupTicketInfoPreference() {
		UtilsHelper.setOnPreferenceClickListener("pd_ticket_show_to_tte", this);
		UtilsHelper.setOnPreferenceClickListener("pd_ticket_pnr_update_internet", this);
		UtilsHelper.setOnPreferenceClickListener("pd_ticket_pnr_update_sms", this);
		UtilsHelper.setOnPreferenceClickListener("pd_ticket_pnr_view_online", this);
		UtilsHelper.setOnPreferenceClickListener("pd_ticket_pnr_copy", this);
	}

	private void setupTrainInfoPreference() {
		UtilsHelper.setOnPreferenceClickListener("pd_train_schedule", this);
		UtilsHelper.setOnPreferenceClickListener("pd_train_running_status", this);
	}

	/**
	 * Both direction rows get the premium state at build time; a later purchase shows only after a
	 * restart.
	 */
	private void setupDirectionsInfoPreference() {
		((DirectionsPreference) findPreference("pd_directions_for_src")).updateTicketInfo(this, mCurrentTicket.from, ((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied());
		((DirectionsPreference) findPreference("pd_directions_for_dest")).updateTicketInfo(this, mCurrentTicket.to, ((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied());
	}

	private void setupAlarmReminderInfoPreference() {
		UtilsHelper.setOnPreferenceClickListener("pd_alarm_board_train", this);
		UtilsHelper.setOnPreferenceClickListener("pd_alarm_alight_train", this);
		UtilsHelper.setOnPreferenceClickListener("pd_alarm_add_calender", this);
	}

	private void setupManageInfoPreference() {
		UtilsHelper.setOnPreferenceClickListener("pd_ticket_share", this);
		UtilsHelper.setOnPreferenceClickListener("pd_ticket_shortcut", this);
		UtilsHelper.setOnPreferenceClickListener("pd_ticket_remove", this);
	}

	/**
	 * Only doStartActivity sets this extra to true. A shortcut intent from getStartIntent carries
	 * the PNR but no flag, so it reads as false.
	 */
	private boolean isLaunchModeActive(Intent intent) {
		return intent.getExtras().getBoolean(TDV_EXTRA_LAUNCH_MODE, false);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// From a doStartActivity launch the flag is true, so doGoUp receives false; from a
			// shortcut it receives true. The screen finishes in both cases.
			MainActivity.doGoUp(this, !isLaunchModeActive(getIntent()));
			finish();
			break;
		default:
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops observing ticket changes while the screen is not visible. Registration happens
		// again in onResume.
		EasyTracker.getInstance().activityStop(this);
		((MyApplication) getApplication()).getTicketPocketHelper().removeObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(this.getClass().getSimpleName(), "onResume");
		TicketPocketHelper tph = (((MyApplication) getApplication()).getTicketPocketHelper());
		// Registers before the check below, so a change that arrives after it still triggers
		// update().
		tph.registerObserver(this);

		// Restarts when the helper reports pending changes, so onCreate reads the ticket again.
		if (tph.isUpdateRequired(false)) {
			ThemeManager.restart(this, false);
		}
	}

	/**
	 * Any notification from the helper restarts the screen; onCreate then reloads the ticket by
	 * PNR, or finishes if it was removed.
	 */
	public void update(Observable observable, Object data) {
		Log.d(this.getClass().getSimpleName(), "update");
		ThemeManager.restart(this, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen; other keys go on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Used for external launches: a new task, clear-top, and launch mode marked active.
	 */
	public static void doStartActivity(Context context, String PNR) {
		Intent i = TicketDetailsActivity.getStartIntent(context, PNR, true);
		i.putExtra(TDV_EXTRA_LAUNCH_MODE, true);
		context.startActivity(i);
	}

	/**
	 * Always sets clear-top and the PNR. NEW_TASK is added only when createFlag is true, and the
	 * shortcut branch passes false.
	 */
	private static Intent getStartIntent(Context context, String PNR, boolean createFlag) {
		Intent i = new Intent(context, TicketDetailsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra(TDV_TICKET_PNR, PNR);
		if (createFlag)
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Starts as true; only the copy branch and unknown keys set it to false.
		boolean handled = true;
		TicketPocketHelper tph = ((MyApplication) getApplication()).getTicketPocketHelper();

		if (preference.getKey().contentEquals("pd_ticket_show_to_tte")) {
			// The two flags passed to PNRViewActivity are opposite: the Up flag is the inverse of
			// launch mode, and the last argument is launch mode itself.
			PNRViewActivity.doStartActivity(this, mCurrentTicket, !isLaunchModeActive(getIntent()), isLaunchModeActive(getIntent()));
		} else if (preference.getKey().contentEquals("pd_ticket_pnr_update_internet")) {
			// Actions behind this check run only when isPremiumActivitied returns true; otherwise
			// nothing happens here.
			if (((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "Option")) {
				tph.updateTicket(this, mCurrentTicket.pnr);
			}
		} else if (preference.getKey().contentEquals("pd_ticket_pnr_update_sms")) {
			// After confirmation, an SMS reading "PNR " plus the PNR goes to 139; for PNR
			// 1234567890 the text is "PNR 1234567890".
			DialogHelper.questionDialog(this, "Update PNR using SMS", "Do want to update PNR status for " + mCurrentTicket.pnr + " by sending SMS to 139?\r\n\r\nWarning: Sending SMS could be charged!!",
					"Update", "Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UtilsHelper.sendSMS(TicketDetailsActivity.this, "139", "PNR " + mCurrentTicket.pnr);
						}
					});
		} else if (preference.getKey().contentEquals("pd_ticket_pnr_view_online")) {
			if (((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "Option")) {
				// The PNR is appended after "#" in the URL, and the same launch-mode flags as for
				// the PNR view are passed on.
				WebViewActivity.doStartActivity(this,
						"PNR Status:" + mCurrentTicket.pnr,
						"http://check-pnr-status.in/#" + mCurrentTicket.pnr,
						WebViewActivity.WebViewContentType.WEBVCT_GENERAL_DEFAULT, !isLaunchModeActive(getIntent()), null, isLaunchModeActive(getIntent()));
			}
		} else if (preference.getKey().contentEquals("pd_ticket_pnr_copy")) {
			if (((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "Option")) {
				UtilsHelper.setClipboardText(this, "PNR", mCurrentTicket.pnr);
				Toast.makeText(this, "PNR copied to clipboard!", Toast.LENGTH_LONG).show();
			}
			// Copy is reported as not handled
			handled = false;
		} else if (preference.getKey().contentEquals("pd_train_schedule")) {
			DialogHelper.showUnderDevelopment(this);
		} else if (preference.getKey().contentEquals("pd_train_running_status")) {
			DialogHelper.showUnderDevelopment(this);
		} else if (preference.getKey().contentEquals("pd_alarm_board_train")) {
			DialogHelper.infoDialog(this, "Feature comming soon", "This feature is under development and will be made available to you soon!");
		} else if (preference.getKey().contentEquals("pd_alarm_alight_train")) {
			DialogHelper.infoDialog(this, "Feature comming soon", "This feature is under development and will be made available to you soon!");
		} else if (preference.getKey().contentEquals("pd_alarm_add_calender")) {
			// Opens a calendar event editor. Start and end times are epoch milliseconds from the
			// journey date and the arrival date, and the title uses both station codes.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", "Train Journey " + mCurrentTicket.from.code + " to " + mCurrentTicket.to.code);
			intent.putExtra("beginTime", mCurrentTicket.doj.getTime());
			intent.putExtra("endTime", mCurrentTicket.getDateOfReach().getTime());
			intent.putExtra("description", mCurrentTicket.getShareText());
			intent.putExtra("eventLocation", mCurrentTicket.train.toString(false));
			intent.putExtra("allDay", false);
			startActivity(intent);
		} else if (preference.getKey().contentEquals("pd_ticket_share")) {
			if (((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "Option")) {
				// The subject combines the station codes, the journey date and time, and the
				// train; the body is the ticket's share text.
				UtilsHelper.doAppShareAction(
						this,
						"Train Ticket : " + mCurrentTicket.from.code + " to " + mCurrentTicket.to.code + " on " + mCurrentTicket.getDateTimeOfJourney(true) + " by "
								+ mCurrentTicket.train.toString(true), mCurrentTicket.getShareText());
			}
		} else if (preference.getKey().contentEquals("pd_ticket_shortcut")) {
			if (((MyApplication) getApplication()).getInAppBillingService().isPremiumActivitied(this, true, "Option")) {
				// The shortcut intent is built with createFlag false, so it has neither NEW_TASK
				// nor the launch-mode extra.
				UtilsHelper.createShortcut(this, mCurrentTicket.getCaption(), R.drawable.ic_launcher, getStartIntent(this, mCurrentTicket.pnr, false));
			}
		} else if (preference.getKey().contentEquals("pd_ticket_remove")) {
			// Returns at once with true. The removal itself waits for the dialog.
			return actOnTicketRemove();
		} else {
			handled = false;
		}

		return handled;
	}

	/**
	 * Asks for confirmation first; only the "Remove" choice changes the data.
	 */
	private boolean actOnTicketRemove() {
		DialogHelper.questionDialog(this, "Remove ticket", "Do you want to remove this Train Ticket?\r\n", "Remove", "Keep", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TicketPocketHelper tph = (((MyApplication) getApplication()).getTicketPocketHelper());
				// The observer is dropped before removing the ticket, so the resulting
				// notification cannot call update() and restart a screen whose ticket is gone.
				tph.removeObserver(TicketDetailsActivity.this);
				tph.removeTicket(TicketDetailsActivity.this, mCurrentTicket.pnr);
				finish();
			}
		});

		// Reports the click as handled whatever the user later chooses in the dialog.
		return true;
	}
}
