/*
 * Shows a preference row with two buttons that open Google Maps driving directions from or to a
 * station. `updateTicketInfo` stores the station and sets the row's title and summary.
 * `onCreateView` inflates the row and wires both buttons. Each click handler reads the stored
 * station only when the button is tapped, so `updateTicketInfo` must have run before either button
 * is pressed.
 */
package com.ixnovex.ticketpocket.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixnovex.ticketpocket.R;
import com.ixnovex.ticketpocket.models.Station;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.Button;

public class DirectionsPreference extends Preference {

	private Activity mActivity = null;
	private Station mstation = null;
	private boolean mPremiumActivitied = false;

	public DirectionsPreference(Context context) {
		super(context);
	}

	public DirectionsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DirectionsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setParentAcivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Keeps the station for the click handlers and builds the text from its name: a station named
	 * "Central" gives the title "Directions for Central".
	 */
	public void updateTicketInfo(Activity activity, Station station, boolean premiumActivitied) {
		mActivity = activity;
		mstation = station;
		mPremiumActivitied = premiumActivitied;
		setTitle("Directions for " + station.name);
		setSummary("Get driving directions for " + station.name);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root means the parent's layout params are not applied to the row's
		// root view.
		View directionsPrefItem = inflater.inflate(R.layout.directions_pref_item, null);
		((Button)directionsPrefItem.findViewById(R.id.btn_drive_from)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// `saddr` makes the station the starting point. The URL-encoded name keeps spaces
				// and symbols intact inside the query string.
				Intent iDir = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?saddr=" + mstation.getURLEncodedName()));
				getContext().startActivity(iDir);
			}
		});
		((Button)directionsPrefItem.findViewById(R.id.btn_drive_to)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// `daddr` makes the station the destination instead of the start; the rest matches
				// the other button.
				Intent iDir = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?daddr=" + mstation.getURLEncodedName()));
				getContext().startActivity(iDir);
			}
		});
		return directionsPrefItem;
	}

}
