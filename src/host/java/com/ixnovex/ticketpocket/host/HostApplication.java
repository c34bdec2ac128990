package com.ixnovex.ticketpocket.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.UnpaidBillingService;
import com.ixnovex.ticketpocket.MyApplication;

import org.robolectric.Robolectric;

import smsinbox.SmsInboxProvider;

/**
 * The host's part (Robolectric stands in for the phone): the app as the phone starts it, with the
 * stand-ins from stubs/ connected before MyApplication.onCreate uses them.
 */
public class HostApplication extends MyApplication {
	private UnpaidBillingService mBillingService;

	@Override
	public void onCreate() {
		mBillingService = new UnpaidBillingService(this);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
				mBillingService);
		Robolectric.setupContentProvider(SmsInboxProvider.class, "sms");
		super.onCreate();
	}

	public UnpaidBillingService getBillingService() {
		return mBillingService;
	}
}
