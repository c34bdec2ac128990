/*
 * Drives AboutActivity under Robolectric and checks the texts it shows and the intents each of its
 * rows starts. The tall screen qualifier keeps every preference row laid out as a child of its
 * list, which Screen.tap needs in order to click it. Purchases go through the UnpaidBillingService
 * that HostApplication binds to the billing intent. Since nothing else answers a purchase request,
 * a test adds owned items with addPurchase and hands the activity its result through
 * callOnActivityResult. Each test builds its own screen with about(), which settles background
 * work before anything is read.
 */
package com.ixnovex.ticketpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ixnovex.common.utils.IAPHelper;
import com.ixnovex.ticketpocket.host.HostApplication;
import com.ixnovex.ticketpocket.host.AppStart;
import com.ixnovex.ticketpocket.host.Screen;

import java.util.Calendar;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 25 and 26: the about screen and the purchases. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AboutAndPurchasesTest {
	/**
	 * Purchase data for the premium product. It is used both as the owned item given to the
	 * billing service and as INAPP_PURCHASE_DATA in the result, so the two agree.
	 */
	private static final String PREMIUM = "{\"productId\":\"premium_upgrade\",\"purchaseToken\":\"tok-premium\"}";
	private HostApplication mApp;

	@Before
	public void setUp() {
		// The application is a HostApplication, which exposes the billing service it bound in
		// onCreate.
		mApp = (HostApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds, starts and resumes a fresh AboutActivity, then settles so that its AsyncTasks and
	 * the looper work they post have run before the caller reads the screen.
	 */
	private AboutActivity about() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Screen.settle();
		return about;
	}

	/**
	 * Takes the oldest recorded activity start off the application's queue, or null. Each tap that
	 * starts something must be matched by one call, or a later assertion reads an older intent.
	 */
	private Intent nextStarted() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	@Test
	public void showsTheVersionAndOpensEachLink() {
		AboutActivity about = about();
		String screen = Screen.describe(about);
		assertTrue(screen, screen.contains("  Version 1.0 Build 1\n  Copyright \u00A9 " + Calendar.getInstance().get(Calendar.YEAR) + ", Acme Mobile Inc."));
		assertTrue(screen, screen.contains("  Free edition\n"));

		Screen.tap(about, "pa_product");
		assertEquals("http://acme-mobile.example/", nextStarted().getDataString());
		Screen.tap(about, "pa_share");
		// Sharing starts a chooser, and the text to share sits in the wrapped intent under
		// EXTRA_INTENT.
		assertTrue(((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Rail Ticket Keeper"));
		Screen.tap(about, "pa_app_market_rate");
		assertEquals("market://details?id=com.ixnovex.ticketpocket", nextStarted().getDataString());
		// Following the rate link also records in the default preferences that the rating was
		// done.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("oratedone", false));
		Screen.tap(about, "pa_market_listing");
		assertEquals("market://search?q=pub:AcmeMobile", nextStarted().getDataString());
		Screen.tap(about, "pa_feedback");
		// Feedback is also wrapped in a chooser; its body starts with the version line followed by
		// CRLF and the device model.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@acme-mobile.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version 1.0 Build 1\r\nModel : "));
	}

	@Test
	public void premiumFeaturesAndWhatsNewShowTheirPages() {
		AboutActivity about = about();
		Screen.tap(about, "pa_premium");
		assertTrue(Screen.dialogTexts().startsWith("  Premium features\n"));
		// The premium-features page is loaded as HTML data into a WebView inside the dialog, so
		// the check reads the data Robolectric recorded for that view.
		assertTrue(shadowOf(Screen.find(Screen.dialog().getWindow().getDecorView(), WebView.class)).getLastLoadData().data.contains("No advertisements"));
		Screen.dialog().dismiss();
		Screen.tap(about, "pa_changelog");
		assertTrue(Screen.dialogTexts().startsWith("  What's new\n"));
	}

	@Test
	public void theEditionRowAndDonateButtonsStartThePurchaseFlowWhichTheStandInLeavesUnpaid() {
		AboutActivity about = about();
		Screen.tap(about, "pa_edition");
		// Both purchase flows end in an intent-sender request, and only the request code tells the
		// premium flow from the donation flow.
		assertEquals(IAPHelper.IAP_PREIMUM_RC_CODE, shadowOf(about).getLastIntentSenderRequest().requestCode);
		Screen.tap(about, "pa_donate");
		// The donate row only shows buttons; it is the button click that sends the donation
		// request.
		about.findViewById(R.id.btn_donate_249).performClick();
		assertEquals(IAPHelper.IAP_DONATE_RC_CODE, shadowOf(about).getLastIntentSenderRequest().requestCode);

		// Play's answer when the buyer backs out: nothing changes
		shadowOf(about).callOnActivityResult(IAPHelper.IAP_PREIMUM_RC_CODE, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		// Settles so the work started by the result handler has run before the edition is checked.
		Screen.settle();
		assertFalse(mApp.getInAppBillingService().isPremiumActivitied());
	}

	@Test
	public void aCompletedPremiumPurchaseMakesThePremiumEdition() throws Exception {
		// Launches the main screen with its ad banner showing, then pauses it so it can be resumed
		// later to see whether it picked up the new edition.
		ActivityController<MainActivity> main = AppStart.launch();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.admobview).getVisibility());
		main.pause();
		AboutActivity about = about();
		Screen.tap(about, "pa_edition");

		// Play's answer to a completed purchase, the stand-in then reporting it owned
		mApp.getBillingService().addPurchase(PREMIUM);
		// The purchase is added to the billing service before the result arrives, so the app finds
		// it owned when it checks.
		shadowOf(about).callOnActivityResult(IAPHelper.IAP_PREIMUM_RC_CODE, Activity.RESULT_OK,
				new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PREMIUM));
		Screen.settle();
		assertTrue(Screen.toast().startsWith("congratulations!"));
		assertTrue(mApp.getInAppBillingService().isPremiumActivitied());
		assertTrue(about.isFinishing()); // restarted in the new edition
		assertTrue(Screen.describe(about()).contains("  Premium edition\n  Full features, No Advertisements!\n"));
		main.resume(); // back on the main screen, which is not started again
		// Resuming alone hides the banner, without the main activity being finished and rebuilt.
		assertEquals(View.GONE, main.get().findViewById(R.id.admobview).getVisibility());
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void ownedDonationsAreConsumedWhenTheServiceConnects() throws Exception {
		// The donation is owned before the about screen opens. Connecting to the billing service
		// consumes it, which leaves the owned list empty and does not grant premium.
		mApp.getBillingService().addPurchase("{\"productId\":\"donate_099\",\"purchaseToken\":\"tok-donation\"}");
		about();
		Screen.settle();
		// Queries the billing service directly, with API version 3 and type inapp, for the items
		// still owned.
		assertTrue(mApp.getBillingService().getPurchases(3, mApp.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
		assertFalse(mApp.getInAppBillingService().isPremiumActivitied());
	}
}
