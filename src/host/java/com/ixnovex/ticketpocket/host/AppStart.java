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

/**
 * The start command (README): runs the app in Robolectric as a phone launches it, MyApplication
 * then MainActivity, with the stand-ins connected, lets its staged init finish and prints what the screen shows. Not a test.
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

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.settle(1500);
		System.out.println(Screen.describe(activity));
	}
}
