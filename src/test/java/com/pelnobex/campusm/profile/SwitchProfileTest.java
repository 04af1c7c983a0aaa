/*
 * Exercises what a user does after the first screen: switching profile from settings or from a
 * page link, a guest registering and then signing in, changing personal details, and logging out.
 * @Before only launches, so each test picks a group itself with choose. The tests reach into the
 * app through Robolectric shadows, simulating the home page's script, menu clicks and WebView
 * callbacks. They read PlatformServer.calls to see which requests the app made and in what order.
 */
package com.pelnobex.campusm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewSSOSetupUniversityCredentials;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.stub.PlatformServer;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Switching profile, a guest registering, changing details, logging out. */
@RunWith(RobolectricTestRunner.class)
public class SwitchProfileTest {

	AppDriver driver;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		driver.launch();
	}

	@After
	public void stop() {
		driver.stop();
	}

	/** Taps the row with this title on a profile list (SelectProfileGroup, HomeViewProfileGroups). */
	Activity choose(String description) {
		ViewGroup list = driver.current.findViewById(R.id.profilelist);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Exact title match. Only rows currently attached as children of the list are
			// searched.
			if (description.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString())) {
				list.getChildAt(i).performClick();
				return driver.settle();
			}
		}
		throw new AssertionError("no profile group " + description);
	}

	/** The home page's part: it asks for the state, as its script does once loaded; the script the app hands back. */
	String homeState(Activity home) {
		WebView web = webView(((FragmentHolder) home).getSupportFragmentManager().findFragmentById(R.id.fvHomeContent).getView());
		// This is the URL the page's script loads once ready. The app answers by evaluating a
		// setState call, and that script carries the home state the tests inspect.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://message?type=ready&setState=CampusM.page.setState");
		return shadowOf(web).getLastEvaluatedJavascript();
	}

	static WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		// Searches the view tree depth-first. The first WebView found wins, and null means there
		// is none below v.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) return w;
		}
		return null;
	}

	Activity settings() {
		// the home page's menu item "Settings" (FragmentHolder.MENU_SETTINGS)
		shadowOf(driver.current).clickMenuItem(Menu.FIRST + 3);
		return driver.settle();
	}

	Activity tap(int id) {
		driver.current.findViewById(id).performClick();
		return driver.settle();
	}

	void type(int id, String text) {
		((EditText) driver.current.findViewById(id)).setText(text);
	}

	@Test
	public void switchingProfileSetsUpAndStartsTheNewOneAndHomeShowsItsMenu() {
		choose("Visitors");
		settings();
		// Opens the profile list from settings, where choose is used again to pick the new
		// profile.
		tap(R.id.llProfileProfile);
		// Cleared just before the switch, so indices 0 and 1 hold the switch's own requests. Each
		// entry reads "operation path profileId".
		PlatformServer.calls.clear();
		Activity home = choose("Open day guests");
		assertTrue(home instanceof FragmentHolder);
		assertEquals("901", ((cmApp) home.getApplication()).profileId);
		// setupUser for the new profile must come before its startup.
		assertEquals("setupUserRequest /platform/setupUser 901", PlatformServer.calls.get(0));
		assertEquals("startupRequest /platform/startup 901", PlatformServer.calls.get(1));
		String state = homeState(home);
		// The new profile's menu item appears and the old profile's does not, so the menu was
		// replaced and not merged.
		assertTrue(state, state.contains("Open day programme"));
		assertFalse(state.contains("About the campus"));
	}

	@Test
	public void aPagesSwitchProfileLinkSwitchesWithoutCrashing() throws Exception {
		Activity home = choose("Visitors");
		List<Throwable> crashes = new ArrayList<>();
		// Collects exceptions thrown on any thread during the switch. The handler is reset in
		// finally so later tests keep the default one.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			WebView web = webView(((FragmentHolder) home).getSupportFragmentManager().findFragmentById(R.id.fvHomeContent).getView());
			// a profile no group holds: the error dialog
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://switchprofile?profile_id=9999");
			// Runs the main-thread work the link posted, so the dialog exists before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Cannot switch profile", shadowOf(error).getMessage().toString());
			// Dismisses the error so the second link starts from a clear screen.
			error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://switchprofile?profile_id=901");
			driver.settle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		// Comparing the list as text puts any caught exception into the failure message.
		assertEquals("[]", crashes.toString());
		assertEquals("901", ((cmApp) home.getApplication()).profileId);
		assertTrue(PlatformServer.calls.contains("startupRequest /platform/startup 901"));
	}

	@Test
	public void switchingToTheLibraryProfileWithItsSsoServerDownSaysSo() throws Exception {
		choose("Visitors");
		driver.ssoServerDown();
		Activity sso = driver.open("campusm://switchprofile?profile_id=401");
		assertTrue(sso instanceof HomeViewSSOSetupUniversityCredentials);
		// The dialog already exists when open returns, so no extra settling is done before reading
		// it.
		assertEquals(DataHelper.getDatabaseString(sso.getString(R.string.lp_connectionError)), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(View.GONE, sso.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void aGuestWhoRegistersCanSignInWithTheNewPassword() {
		Activity home = choose("Open day guests");
		cmApp app = (cmApp) home.getApplication();
		String guest = app.personId;
		// When a person has no email, the server's setupUser answers with an address in this
		// domain.
		assertTrue(app.email.endsWith("@anonymous_campusm.com"));
		settings();
		tap(R.id.llPersonalReg);
		// The first register tap opens registration and the terms come next. The register tap
		// further down sends the filled form.
		tap(R.id.register);
		tap(R.id.acceptcontactContainer);
		type(R.id.firstname, "Gina");
		type(R.id.lastname, "Guest");
		type(R.id.email, "gina@pelnobex.test");
		type(R.id.newpassword, "opendays");
		home = tap(R.id.register);
		assertTrue(home instanceof FragmentHolder);
		// The same app object now holds the new address, so the registration updated the signed-in
		// person.
		assertEquals("gina@pelnobex.test", app.email);
		app.doLogout(home);
		driver.settle();
		choose("Alumni");
		type(R.id.email, "gina@pelnobex.test");
		type(R.id.password, "opendays");
		assertTrue(tap(R.id.login) instanceof FragmentHolder);
		// Signing in with the new email and password finds the person the guest already was, so
		// registration kept the person id.
		assertEquals(guest, app.personId);
		assertEquals("Gina", app.firstName);
	}

	@Test
	public void changingDetailsWithAWrongCurrentPasswordIsRefused() {
		choose("Alumni");
		type(R.id.email, "alex.alumnus@pelnobex.test");
		type(R.id.password, "alumni1");
		Activity home = tap(R.id.login);
		cmApp app = (cmApp) home.getApplication();
		settings();
		tap(R.id.llPersonalDetails);
		type(R.id.firstname, "Alexander");
		// the password the app holds is not the account's any more (changed on another device)
		app.password = "alumni0";
		// The Done button is the second child of the action bar's custom view, so this line
		// depends on that layout.
		View done = ((ViewGroup) ((FragmentHolder) home).getSupportActionBar().getCustomView()).getChildAt(1);
		done.performClick();
		driver.settle();
		// The server's refusal text is shown, and the first name stays as it was.
		assertTrue(driver.texts().contains("Not authorised"));
		assertEquals("Alex", app.firstName);
	}

	@Test
	public void signOutInSettingsAsksOnce() {
		Activity home = choose("Visitors");
		settings();
		// The count is taken beforehand, so one tap must add exactly one dialog, a single
		// confirmation.
		int shown = ShadowDialog.getShownDialogs().size();
		shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.action_logout, 0);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void logoutClearsThePersonAndReturnsToTheProfileList() {
		Activity home = choose("Visitors");
		cmApp app = (cmApp) home.getApplication();
		assertNotNull(app.personId);
		settings();
		shadowOf(home).clickMenuItem(R.id.action_logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted logout work, so the logout WebView has been set up before its callback
		// is driven.
		shadowOf(Looper.getMainLooper()).idle();
		// the blank page on the web host has loaded (its storage is cleared first)
		WebView page = home.findViewById(R.id.logoutwebview);
		// Robolectric's WebView fetches nothing, so the finished callback is called by hand with
		// the web host address the app got at startup.
		shadowOf(page).getWebViewClient().onPageFinished(page, app.startupData.get("webHost"));
		assertTrue(driver.settle() instanceof SelectProfileGroup);
		assertTrue(TextUtils.isEmpty(app.personId));
		// Back on the group list, Visitors is listed again for the next sign-in.
		assertTrue(driver.texts().contains("Visitors"));
	}
}
