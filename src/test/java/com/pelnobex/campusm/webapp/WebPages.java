/*
 * Helpers the web-app tests share to drive the app under Robolectric. They find views and the
 * WebView in a screen's tree, read the front and home fragments of a FragmentHolder, feed links to
 * a page's WebViewClient, and poll until the app's background threads show a result. visitorHome
 * signs in through the profile list and comes first, because the other helpers act on the
 * FragmentHolder it returns.
 */
package com.pelnobex.campusm.webapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Test support for the web screens: sign in as a visitor, play a page's part, wait for the app. */
public class WebPages {

	/** From Main: the profile list, "Visitors", then the home screen. */
	public static FragmentHolder visitorHome(AppDriver driver) {
		driver.launch();
		// The text view that matched may have no click listener of its own. Its ancestors are
		// climbed until one has a listener, and that row is clicked.
		View row = find(driver.current.getWindow().getDecorView(), "Visitors");
		while (!row.hasOnClickListeners()) {
			row = (View) row.getParent();
		}
		row.performClick();
		return (FragmentHolder) driver.settle();
	}

	/**
	 * Depth-first, with children in order: the first TextView whose whole text equals the given
	 * text wins. The result is null when none does.
	 */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * Depth-first like find: returns the first WebView in the tree, or null when there is none.
	 */
	public static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	/** The page of the screen loads url (a link it follows), as its WebView would hand it to the app. */
	public static void follow(Fragment screen, String url) {
		WebView w = webView(screen.getView());
		// Calls the client as a WebView would on navigation, ignoring whether it took the link.
		// The main looper is then idled so work the app posts runs before the caller looks.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Fragment top(FragmentHolder holder) {
		return holder.getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
	}

	public static Fragment home(FragmentHolder holder) {
		return holder.getSupportFragmentManager().findFragmentById(R.id.fvHomeContent);
	}

	/** Runs the main looper while the app's threads work, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline of 15 s, because the app's threads run in real time while the
		// looper's clock is only moved on by hand here.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			// Frames (layout) and delayed posts run as the clock moves on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// A NullPointerException from the condition, such as a view or fragment not
				// created yet, counts as "not yet". Any other exception ends the wait and fails
				// the test.
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (NullPointerException notYet) {
				// not there yet
			}
			// A real pause that gives the app's threads time to finish their network calls between
			// checks.
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, false);
	}
}
