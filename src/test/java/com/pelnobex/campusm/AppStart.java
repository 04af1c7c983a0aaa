package com.pelnobex.campusm;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (README): `mvn -q test -Dtest=AppStart`. Starts the platform stand-in,
 * launches startup.Main the way a phone launches the app, and prints the activity it reaches and
 * the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			Activity reached = driver.launch();
			System.out.println("Activity reached: " + reached.getClass().getName());
			System.out.println("Screen shows:");
			for (String t : driver.texts()) System.out.println("  " + t);
		} finally {
			driver.stop();
		}
	}
}
