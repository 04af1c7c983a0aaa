/*
 * Starts the app twice with one AppDriver. The first launch signs in as a visitor, and the second
 * finds the stored sign-in and opens the shell FragmentHolder straight at the home page. It checks
 * the home web content and that the recents panel stays hidden under it. It then checks that
 * starting the shell with a launchCode extra opens that menu item's screen on top.
 */
package com.pelnobex.campusm.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.fragment.map.ListMapFavFragment;
import com.pelnobex.campusm.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shell activity FragmentHolder: the screen Main opens for a signed-in person, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Test
	public void signedInPersonStartsAtHomeAndAMenuItemOpensItsScreen() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			driver.launch();
			assertTrue(driver.tap("Visitors") instanceof FragmentHolder);
			// the next start of the app, with the guest's sign-in stored
			FragmentHolder holder = (FragmentHolder) driver.launch();
			assertTrue(holder.getSupportFragmentManager().findFragmentById(R.id.fvHomeContent) instanceof HomeWeb);
			WebView web = holder.findViewById(R.id.webview);
			// The home page loads from the local server, whose port is only known at run time.
			assertEquals("http://127.0.0.1:" + PlatformServer.port() + "/campusm/android", shadowOf(web).getLastLoadedUrl());
			assertTrue(driver.texts().contains("Pelnobex University"));
			assertFalse(holder.findViewById(R.id.fvBackContent).isShown()); // the recents panel lies under the home page

			// a recent menu item (Recents.launchMenuItem) starts the shell with its menu code
			holder = (FragmentHolder) driver.start(new Intent(holder, FragmentHolder.class).putExtra("launchCode", "1004"), FragmentHolder.class);
			Fragment top = holder.getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
			// The launch code opens a map screen, whose desc argument carries the menu item's
			// title.
			assertTrue(top instanceof ListMapFavFragment);
			assertEquals("Campus map", top.getArguments().getString("desc"));
		} finally {
			driver.stop();
		}
	}
}
