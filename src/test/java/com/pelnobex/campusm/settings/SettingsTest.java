/*
 * Tests the settings screens and the feedback and problem-report flows from a visitor's home page,
 * which AppDriver.visit sets up before each test. Steps are taken by tapping visible text through
 * the driver. Results are read from the screens and from the requests the local PlatformServer
 * kept under each request name. Feedback and problem reports go through the FeedbackDialog
 * fragment, whose views are reached through its tag.
 */
package com.pelnobex.campusm.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.FeedbackDialog;
import com.pelnobex.campusm.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Settings (alert subscriptions, distance unit) and feedback and problem reports. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	AppDriver d;
	FragmentHolder home;

	@Before
	public void signInAsVisitor() throws Exception {
		d = new AppDriver();
		home = d.visit();
	}

	@After
	public void stop() {
		d.stop();
	}

	@Test
	public void alertSubscriptionTurnedOffReachesTheStandInAndStaysOff() {
		openSettings();
		d.tap("Alert settings");
		assertTrue(subscribed("Library notices"));
		// Tapping the row toggles its checkbox and Done sends the change. Reopening alert settings
		// then reloads the state, so only the tapped subscription must be off.
		d.tap("Library notices");
		d.tap("Done");

		d.tap("Alert settings");
		assertFalse(subscribed("Library notices"));
		assertTrue(subscribed("Campus closures"));
	}

	@Test
	public void distanceUnitChangeIsSentAndKept() {
		openSettings();
		d.tap("Distance unit");
		d.tap("Kilometers");
		// The first kept updateDistanceSetting request carries the chosen unit, and the app
		// defaults hold it at once, before OK is pressed.
		assertEquals("Kilometers", PlatformServer.kept("updateDistanceSetting").get(0).get("setting"));
		assertEquals("Kilometers", ((cmApp) home.getApplication()).defaults.getProperty("distanceSetting"));
		d.tap("OK");
		assertTrue(d.texts().contains("Kilometers"));

		// back in the app later: its /startup brings the kept setting back
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		d.settle();
		assertEquals("Kilometers", ((cmApp) home.getApplication()).defaults.getProperty("distanceSetting"));
		assertTrue(d.texts().contains("Kilometers"));
	}

	@Test
	public void feedbackOffersTheEnabledTypesRefusesAnEmptyCommentAndSendsTheRating() {
		d.openLink("campusm://feedback");
		// The items are sorted before comparing, so the order the dialog lists them in does not
		// matter.
		assertArrayEquals(new CharSequence[] {"Report a problem", "Send feedback"},
				sorted(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		d.tap("Send feedback");
		View form = feedbackForm();
		((RatingBar) form.findViewById(R.id.rbRating)).setRating(4);
		d.tap("Send");
		assertEquals("Please add a comment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No submitUserFeedback request was kept, so an empty comment is refused before anything
		// is sent.
		assertTrue(PlatformServer.kept("submitUserFeedback").isEmpty());

		d.tap("OK");
		((EditText) form.findViewById(R.id.etFeedbackComments)).setText("Easy to find my way around");
		d.tap("Send");
		Map<String, String> sent = PlatformServer.kept("submitUserFeedback").get(0);
		assertEquals("4", sent.get("rating"));
		assertEquals("Easy to find my way around", sent.get("comments"));
		assertEquals("A", sent.get("appOrPage"));
		assertTrue(d.texts().contains("Thank you, your feedback has been sent."));
	}

	@Test
	public void problemReportFromSettingsSendsItsCategory() {
		openSettings();
		d.tap("Feedback");
		d.tap("Report a problem");
		View form = feedbackForm();
		((Spinner) form.findViewById(R.id.spnFeedbackProblem)).setSelection(1);
		((EditText) form.findViewById(R.id.etFeedbackComments)).setText("No bus times");
		d.tap("Send");
		Map<String, String> sent = PlatformServer.kept("submitUserProblem").get(0);
		// Spinner index 1 is the category sent as valueId 502, and the report also carries the
		// title of the page it came from.
		assertEquals("502", sent.get("valueId"));
		assertEquals("No bus times", sent.get("comments"));
		assertEquals("Settings", sent.get("pageTitle"));
	}

	/** Settings, from the action bar's overflow menu on the home page. */
	private void openSettings() {
		// Walks the whole options menu and clicks every item titled Settings; the idle after the
		// loop lets the settings screen open.
		for (int i = 0; i < shadowOf(home).getOptionsMenu().size(); i++) {
			MenuItem item = shadowOf(home).getOptionsMenu().getItem(i);
			if ("Settings".equals(item.getTitle().toString())) {
				shadowOf(home).clickMenuItem(item.getItemId());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View feedbackForm() {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets the dialog fragment be added; its views live in the dialog's own
		// window, not in the home activity's.
		return ((FeedbackDialog) home.getSupportFragmentManager().findFragmentByTag("_FEEDBACKDIALOG")).getDialog().getWindow().getDecorView();
	}

	private boolean subscribed(String subscription) {
		// The label and its checkbox share a parent row, so the row is found from the label's text
		// and then searched for the checkbox.
		return ((CheckBox) ((View) d.viewWithText(subscription).getParent()).findViewById(R.id.subscrtiption)).isChecked();
	}

	private static CharSequence[] sorted(CharSequence[] items) {
		// Sorts the array in place by string value and returns that same array.
		java.util.Arrays.sort(items, (a, b) -> a.toString().compareTo(b.toString()));
		return items;
	}
}
