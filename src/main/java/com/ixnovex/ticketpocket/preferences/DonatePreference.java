/*
 * Shows a preference row with three donation buttons that share one click listener. Each button's
 * tag holds the in-app item id that the listener sends to the application's billing service.
 * `setParentAcivity` must be called before any button is tapped, because `onClick` uses the stored
 * activity to reach the application and as the host for the purchase.
 */
package com.ixnovex.ticketpocket.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ixnovex.common.utils.IAPHelper;
import com.ixnovex.ticketpocket.MyApplication;
import com.ixnovex.ticketpocket.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.Preference;

public class DonatePreference extends Preference implements View.OnClickListener {

	private Activity mActivity;

	public DonatePreference(Context context) {
		super(context);
	}

	public DonatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DonatePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/* This method must be called from the activity with parent activity
	 * to access method or functionality of it
	 */
	public void setParentAcivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View donatePrefItem = inflater.inflate(R.layout.donate_pref_item, null);
		// The tag carries the item id, so the shared `onClick` can tell the buttons apart without
		// checking view ids; the same pattern repeats for each button.
		donatePrefItem.findViewById(R.id.btn_donate_099).setTag("donate_099");
		donatePrefItem.findViewById(R.id.btn_donate_099).setOnClickListener(this);
		donatePrefItem.findViewById(R.id.btn_donate_249).setTag("donate_249");
		donatePrefItem.findViewById(R.id.btn_donate_249).setOnClickListener(this);
		donatePrefItem.findViewById(R.id.btn_donate_499).setTag("donate_499");
		donatePrefItem.findViewById(R.id.btn_donate_499).setOnClickListener(this);
		return donatePrefItem;
	}

	/**
	 * Casts the clicked button's tag to `String` and passes it as the item to buy, along with the
	 * stored activity and the fixed donate request code.
	 */
	@Override
	public void onClick(View view) {
		((MyApplication) mActivity.getApplication()).getInAppBillingService().doBuyInAppItem(mActivity, IAPHelper.IAP_DONATE_RC_CODE, (String)view.getTag());
	}
}
