/*
 * Opens Settings from MainActivity's menu and checks the header list and each page. Robolectric
 * only records the activities the app starts, so page() builds each SettingsActivity from the
 * recorded intents: first the header list, then, after a header row is tapped, the page that row
 * starts. The tall screen qualifier keeps every preference row laid out for Screen.tap. Results
 * are read back through SettingsActivity's static getters, the default preferences, ThemeManager
 * and the analytics opt-out.
 */
package com.ixnovex.ticketpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.ixnovex.common.utils.IAPHelper;
import com.ixnovex.ticketpocket.host.HostApplication;
import com.ixnovex.ticketpocket.host.AppStart;
import com.ixnovex.ticketpocket.host.Screen;

import org.holoeverywhere.ThemeManager;
import org.holoeverywhere.preference.PreferenceManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 7 and 21 to 24: the main menu's Settings, About and Exit, and the settings pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SettingsTest {
	private HostApplication mApp;
	private MainActivity mMain;

	@Before
	public void setUp() {
		// The application is a HostApplication, so a test can give its billing service an owned
		// purchase.
		mApp = (HostApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Takes the oldest recorded activity start off the queue; page() relies on it to reach the
	 * intents the menu and the header tap record.
	 */
	private Intent nextStarted() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	/** Settings from the main menu, then the header at the given row. */
	private SettingsActivity page(int header) {
		mMain = AppStart.launchPastStartupDialog();
		shadowOf(mMain).clickMenuItem(R.id.action_settings);
		// The menu item only records the intent, so the header list is built from that intent,
		// extras included.
		SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
		// Headers are chosen by list position: 0 General, 1 Account, 2 Configuration, 3 User
		// interface, in the order the header test expects.
		Screen.tap(headers.getListView(), headers.getListView().getAdapter().getItem(header));
		// Tapping a header starts a second SettingsActivity, which shows that header's page.
		SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
		Screen.settle();
		return page;
	}

	@Test
	public void theMenuOpensSettingsWithItsHeadersAboutAndExits() {
		mMain = AppStart.launchPastStartupDialog();
		shadowOf(mMain).clickMenuItem(R.id.action_settings);
		SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
		String texts = Screen.texts(headers.getListView());
		// The .* between the titles matches the one summary line each header shows.
		assertTrue(texts, texts.matches("  General\n.*\n  Account\n.*\n  Configuration\n.*\n  User interface\n.*\n"));
		shadowOf(mMain).clickMenuItem(R.id.action_about);
		assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Exit finishes the main activity instead of starting another one.
		shadowOf(mMain).clickMenuItem(R.id.action_exit);
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void generalOffersTheUpgradeTheNetworkSettingsAboutAndTheStatisticsOptOut() {
		SettingsActivity page = page(0);
		Screen.tap(page, "oedition");
		// The edition row starts the same premium purchase flow as the about screen.
		assertEquals(IAPHelper.IAP_PREIMUM_RC_CODE, shadowOf(page).getLastIntentSenderRequest().requestCode);
		Screen.tap(page, "awns");
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
		Screen.tap(page, "aabout");
		assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Each tap on the statistics row flips the analytics opt-out, so two taps return it to
		// false.
		Screen.tap(page, "astats");
		assertTrue(GoogleAnalytics.getInstance(mApp).getAppOptOut());
		Screen.tap(page, "astats");
		assertFalse(GoogleAnalytics.getInstance(mApp).getAppOptOut());
	}

	@Test
	public void thePremiumEditionHasNoUpgradeEntries() throws Exception {
		// Premium is owned before the app starts, so page 0 leaves out the edition and
		// advertisement entries but still shows the network entry.
		mApp.getBillingService().addPurchase("{\"productId\":\"premium_upgrade\",\"purchaseToken\":\"tok\"}");
		String texts = Screen.describe(page(0));
		assertFalse(texts, texts.contains("Edition") || texts.contains("Advertisement"));
		assertTrue(texts, texts.contains("  Wireless & network settings\n"));
	}

	@Test
	public void theAccountKeepsTheLoginThatBuyTicketsUses() {
		SettingsActivity page = page(1);
		Screen.tap(page, "ousername");
		Screen.find(Screen.dialog().getWindow().getDecorView(), EditText.class).setText("traveller1");
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// The row's summary shows the saved username.
		assertTrue(Screen.describe(page), Screen.describe(page).contains("  Username\n  traveller1\n"));
		assertEquals("traveller1", SettingsActivity.getIRCTCLoginUsername(mApp));
	}

	@Test
	public void resetClearsAllSettingsOnceConfirmed() {
		// Writes non-default values first, so the reset has something to clear.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("ousername", "traveller1").putString("otheme", "1").commit();
		SettingsActivity page = page(2);
		Screen.tap(page, "ocreset");
		assertTrue(Screen.dialogTexts().startsWith("  Reset to factory configuration\n"));
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// After the reset, the username is empty and the theme text is back to Mixed.
		assertEquals("", SettingsActivity.getIRCTCLoginUsername(mApp));
		assertEquals("Mixed", SettingsActivity.getThemeText(mApp));
		assertEquals("Configuration reset to factory defaults!", Screen.toast());
	}

	@Test
	public void aNewThemeShowsAsSummaryAndAppliesAtOnce() {
		SettingsActivity page = page(3);
		assertTrue(Screen.describe(page).contains("  Theme\n  Mixed\n"));
		Screen.tap(page, "otheme");
		ListView choices = Screen.find(Screen.dialog().getWindow().getDecorView(), ListView.class);
		// Picks position 1 of the choice list, Dark, and passes 1 as its id too.
		choices.performItemClick(choices.getChildAt(1), 1, 1); // Dark
		Screen.settle();
		// Only the DARK bit of the default theme is compared, so other bits in the value do not
		// affect the check.
		assertEquals(ThemeManager.DARK, ThemeManager.getDefaultTheme() & ThemeManager.DARK);
		assertEquals("Dark", SettingsActivity.getThemeText(mApp));
		assertTrue(page.isFinishing()); // restarted with the new theme
	}

}
