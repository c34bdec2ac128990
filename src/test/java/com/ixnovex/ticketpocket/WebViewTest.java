/*
 * Robolectric tests of WebViewActivity, reached from the main screen's buy and schedule actions or
 * from intents built by getWebViewIntent. Loads are played by calling the view's own WebViewClient
 * and WebChromeClient by hand. finishLoading passes those callbacks a recording view, so that the
 * javascript URLs the app injects can be checked without running them. Other checks read the
 * view's recorded reloads, back and forward calls, dialogs, toasts and started or broadcast
 * intents.
 */
package com.ixnovex.ticketpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ixnovex.ticketpocket.host.HostApplication;
import com.ixnovex.ticketpocket.host.AppStart;
import com.ixnovex.ticketpocket.host.Screen;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5, 6 and 20: buy tickets, the train schedule and the web view. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private HostApplication mApp;
	private MainActivity mMain;
	private WebView mView;

	@Before
	public void setUp() {
		mApp = (HostApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * setup() runs the activity through create, start and resume. mView must be read afterwards,
	 * since the web view comes from the inflated layout.
	 */
	private ActivityController<WebViewActivity> openWeb(Intent intent) {
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		Screen.settle();
		mView = (WebView) web.get().findViewById(R.id.main_webview);
		return web;
	}

	private ActivityController<WebViewActivity> openPnrStatusPage() {
		return openWeb(WebViewActivity.getWebViewIntent(mApp, "PNR Status:2107654321", "http://check-pnr-status.in/#2107654321",
				WebViewActivity.WebViewContentType.WEBVCT_GENERAL_DEFAULT, false, null));
	}

	/** Plays the page: loads url and finishes it, into a web view that records what the app loads into it. */
	private List<String> finishLoading(String url) {
		// The scripts are recorded instead of run, and they come back in the order the app loads
		// them.
		final List<String> loaded = new ArrayList<String>();
		WebView page = new WebView(mApp) {
			@Override
			public void loadUrl(String script) {
				loaded.add(script);
			}
		};
		// The order started, then progress at 100, then finished mirrors a real load. The page
		// handed over is the recording view, while the clients stay those set on mView.
		shadowOf(mView).getWebViewClient().onPageStarted(page, url, null);
		shadowOf(mView).getWebChromeClient().onProgressChanged(page, 100);
		shadowOf(mView).getWebViewClient().onPageFinished(page, url);
		Screen.settle();
		return loaded;
	}

	private void premium() throws Exception {
		mApp.getBillingService().addPurchase("{\"productId\":\"premium_upgrade\",\"purchaseToken\":\"tok\"}");
	}

	@Test
	public void buyTicketsOpensTheBookingSiteAndLogsInWithTheSavedAccount() {
		// The quote and backslash check escaping: O'Brien must become 'O\'Brien', and p\w'd must
		// become 'p\\w\'d' inside the scripts.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("ousername", "O'Brien").putString("opassword", "p\\w'd").commit();
		mMain = AppStart.launchPastStartupDialog();
		shadowOf(mMain).clickMenuItem(R.id.action_buy_ticket);
		WebViewActivity web = openWeb(shadowOf(mApp).getNextStartedActivity()).get();
		assertEquals("https://www.irctc.co.in/", shadowOf(mView).getLastLoadedUrl());
		assertTrue(Screen.describe(web).startsWith("Title: Buy Tickets - Powered by IRCTC\n"));

		List<String> loaded = finishLoading("https://www.irctc.co.in/");
		assertEquals("javascript:document.LoginForm.userName.value = 'O\\'Brien';", loaded.get(0));
		assertEquals("javascript:document.LoginForm.password.value = 'p\\\\w\\'d';", loaded.get(1));
		assertEquals("javascript:document.LoginForm.submit();", loaded.get(2));
		assertEquals("Peforming automatic login...", Screen.toast());
		// A later page of the site gets no scripts, so the login is submitted only from the first
		// page.
		assertTrue(finishLoading("https://www.irctc.co.in/booking").isEmpty());
	}

	@Test
	public void withoutAnAccountTheMobileSiteAsksToConfigure() {
		// With odesktop off the mobile site opens. With no saved account, no scripts are loaded
		// and a configure dialog is shown instead.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("odesktop", false).commit();
		mMain = AppStart.launchPastStartupDialog();
		mMain.findViewById(R.id.btn_buy_tickets).performClick();
		openWeb(shadowOf(mApp).getNextStartedActivity());
		assertEquals("https://www.irctc.co.in/mobile", shadowOf(mView).getLastLoadedUrl());
		assertTrue(finishLoading("https://www.irctc.co.in/mobile").isEmpty());
		assertTrue(Screen.dialogTexts().startsWith("  Please configure\n"));
	}

	@Test
	public void thePageLoadShowsProgressErrorsAndAlerts() {
		ActivityController<WebViewActivity> web = openPnrStatusPage();
		View progress = web.get().findViewById(R.id.load_progress);
		// Progress at 100 hides the bar, and any lower value shows it again.
		shadowOf(mView).getWebChromeClient().onProgressChanged(mView, 100);
		assertEquals(View.GONE, progress.getVisibility());
		shadowOf(mView).getWebChromeClient().onProgressChanged(mView, 30);
		assertEquals(View.VISIBLE, progress.getVisibility());

		shadowOf(mView).getWebViewClient().onReceivedError(mView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://check-pnr-status.in/");
		Screen.settle();
		// The error code and description are shown together, as "Error #-2: ...".
		assertTrue(Screen.dialogTexts(), Screen.dialogTexts().contains("Error #-2: net::ERR_NAME_NOT_RESOLVED"));

		shadowOf(mView).getWebChromeClient().onJsAlert(mView, "http://check-pnr-status.in/", "Invalid PNR", null);
		assertEquals("Message:Invalid PNR", Screen.toast());

		// a changed zoom is kept, and the page reloads with it when the screen comes back
		shadowOf(mView).getWebViewClient().onScaleChanged(mView, 1f, 1.5f);
		// A new scale of 1.5 is kept as a zoom of 150 percent.
		assertEquals(150, SettingsActivity.getWebZoom(mApp));
		web.pause().resume();
		// Coming back to the screen reloads the page once, so the kept zoom applies.
		assertEquals(1, shadowOf(mView).getReloadInvocations());
	}

	@Test
	public void theMenuRefreshesAndGoesBackAndForward() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("owebback", true).commit();
		WebViewActivity web = openPnrStatusPage().get();
		// Refresh reloads once and stop adds no reload, so the count is 1.
		shadowOf(web).clickMenuItem(R.id.action_refresh);
		shadowOf(web).clickMenuItem(R.id.action_stop);
		assertEquals(1, shadowOf(mView).getReloadInvocations());
		shadowOf(mView).setCanGoBack(true);
		shadowOf(web).clickMenuItem(R.id.action_back);
		// Back reaches the view only because setCanGoBack(true) was set. Forward, with no forward
		// history set, calls nothing.
		assertEquals(1, shadowOf(mView).getGoBackInvocations());
		shadowOf(web).clickMenuItem(R.id.action_forward);
		assertEquals(0, shadowOf(mView).getGoForwardInvocations());
		// Up returns to the ticket list and clears the screens above it
		shadowOf(web).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// The flags must be exactly these two, with nothing else set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, up.getFlags());
	}

	private static Intent enquiry(String pnr) {
		// The PNR travels in the extra data bundle under WEBVIEW_EXTRA_DATA_PNR, which the
		// train-enquiry content type fills into the page's form.
		Bundle data = new Bundle();
		data.putString(WebViewActivity.WEBVIEW_EXTRA_DATA_PNR, pnr);
		return WebViewActivity.getWebViewIntent(RuntimeEnvironment.getApplication(), "PNR Enquiry", "http://www.indianrail.gov.in/pnr_status.html",
				WebViewActivity.WebViewContentType.WEBVCT_TRAIN_ENQUIRY, false, data);
	}

	@Test
	public void anEnquiryFillsInItsPnrAlsoWhenItReachesAnOpenScreen() {
		ActivityController<WebViewActivity> web = openWeb(enquiry("2107654321"));
		List<String> loaded = finishLoading("http://www.indianrail.gov.in/pnr_status.html");
		assertEquals("javascript:document.pnr_stat.lccp_pnrno1.value = '2107654321';", loaded.get(0));
		assertEquals("javascript:document.pnr_stat.submit();", loaded.get(1));

		// The second enquiry reaches the same activity through onNewIntent, and its PNR is the one
		// filled in at the next finished load.
		web.newIntent(enquiry("4405551234"));
		Screen.settle();
		loaded = finishLoading("http://www.indianrail.gov.in/pnr_status.html");
		assertEquals("javascript:document.pnr_stat.lccp_pnrno1.value = '4405551234';", loaded.get(0));
	}

	@Test
	public void premiumItemsOfferTheUpgradeInTheFreeEdition() {
		WebViewActivity web = openPnrStatusPage().get();
		// Each item must only offer the upgrade, and the dialog is dismissed before the next
		// click.
		for (int item : new int[] {R.id.action_fullscreen, R.id.action_create_shortcut, R.id.action_open}) {
			shadowOf(web).clickMenuItem(item);
			assertTrue(Screen.dialogTexts().startsWith("  Premium upgrade\n"));
			Screen.dialog().dismiss();
		}
		assertEquals(null, shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void premiumFullscreenShortcutAndOpenInBrowser() throws Exception {
		premium();
		WebViewActivity web = openPnrStatusPage().get();
		// The premium edition hides the ad view.
		assertEquals(View.GONE, web.findViewById(R.id.admobview).getVisibility());
		shadowOf(web).clickMenuItem(R.id.action_fullscreen);
		assertFalse(web.getActionBar().isShowing());
		assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// In full screen, Back first leaves full screen and keeps the activity open.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
		assertFalse(web.isFinishing());

		shadowOf(web).clickMenuItem(R.id.action_create_shortcut);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		Intent shortcut = shadowOf(mApp).getBroadcastIntents().get(0);
		// The shortcut takes its name from the web view's title.
		assertEquals("PNR Status:2107654321", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		shadowOf(web).clickMenuItem(R.id.action_open);
		Intent browser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://check-pnr-status.in/#2107654321", browser.getDataString());
	}

	@Test
	public void trainScheduleOffersTheStoreUntilTheAppIsInstalled() {
		mMain = AppStart.launchPastStartupDialog();
		shadowOf(mMain).clickMenuItem(R.id.action_schedule);
		// While no such app is installed, the action offers the store; pressing the positive
		// button opens its market page.
		assertTrue(Screen.dialogTexts().startsWith("  Install Trains At A Glance\n"));
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.ixnovex.trainsataglance", shadowOf(mApp).getNextStartedActivity().getDataString());

		ComponentName schedule = new ComponentName("com.ixnovex.trainsataglance", "com.ixnovex.trainsataglance.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity for the package makes it count as installed, so the same
		// menu item then starts that app directly.
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(schedule);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(schedule, launcher);
		shadowOf(mMain).clickMenuItem(R.id.action_schedule);
		assertEquals(schedule, shadowOf(mApp).getNextStartedActivity().getComponent());
	}
}
