/*
 * Runs the app end to end as one Robolectric test and reports where it lands. AppDriver launches
 * it and, when a signin property is given, taps that group and launches again. The test then
 * prints the reached activity's class, its screen texts and its web view's last loaded URL, and
 * under native graphics saves a PNG of its window. The driver is stopped in the finally block even
 * when a step fails.
 */
package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.pelnobex.campusm.bigskyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;

/**
 * The app's start command (README): `mvn -q test -Dtest=AppStart`. Starts the platform stand-in,
 * launches startup.Main the way a phone launches the app, and prints the activity it reaches and
 * the texts its screen shows. With -Dsignin=<profile group> (a guest group, e.g. Visitors) it taps
 * that group, then starts the app again with the person signed in (FragmentHolder, home screen).
 * Under -Drobolectric.graphicsMode=NATIVE (where Robolectric's native graphics runs) it also writes
 * the screen to target/appstart.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			// The first launch always runs; with no signin property this activity is the one
			// reported.
			Activity reached = driver.launch();
			// An empty default means the property was not set, so only a non-empty group name
			// leads to the tap and the second launch.
			String group = System.getProperty("signin", "");
			if (!group.isEmpty()) {
				driver.tap(group);
				reached = driver.launch();
			}
			System.out.println("Activity reached: " + reached.getClass().getName());
			System.out.println("Screen shows:");
			for (String t : driver.texts()) System.out.println("  " + t);
			// findViewById returns null when the reached screen has no view with the webview id,
			// so the URL line is printed only for screens that hold one.
			WebView page = reached.findViewById(R.id.webview);
			if (page != null) System.out.println("Web page: " + shadowOf(page).getLastLoadedUrl());
			if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
				View root = reached.getWindow().getDecorView();
				// The bitmap takes the decor view's laid-out width and height; a window of zero
				// width or height would make createBitmap throw.
				Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(screen));
				try (FileOutputStream out = new FileOutputStream("target/appstart.png")) {
					screen.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Screen image: target/appstart.png");
			}
		} finally {
			// Runs even when a launch, tap or file write throws, so the driver is always stopped.
			driver.stop();
		}
	}
}
