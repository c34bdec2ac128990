package com.ixnovex.ticketpocket.host;

import com.ixnovex.ticketpocket.MainActivity;

import pnrservice.PnrStatusServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): runs the app in Robolectric as a phone launches it, MyApplication
 * then MainActivity, with the stand-ins connected, lets its staged init finish and prints what
 * the screen shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	public static void main(String[] args) throws Exception {
		// The PNR-status stand-in, answering from the sample bookings
		System.setProperty("railpnrapi.url", PnrStatusServer.start("stubs/pnrservice/bookings.json", 0));
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Launches MainActivity as the phone's launcher does and lets its staged init finish. */
	public static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Screen.settle();
		return main;
	}

	/** Launches MainActivity and closes its start-up dialog (Welcome on a first run), as a user does. */
	public static MainActivity launchPastStartupDialog() {
		MainActivity main = launch().get();
		Screen.dialog().dismiss();
		return main;
	}

	@Test
	public void start() {
		System.out.println(Screen.describe(launch().get()));
	}
}
