/*
 * Drives the app from its first screen through each kind of profile-group sign-in, then checks
 * which screen it reaches and what the application object holds afterwards. Each test gets a fresh
 * AppDriver: @Before launches it and waits until SelectProfileGroup shows, and @After stops it.
 * The helpers chain together: choose taps a group, acceptTerms passes the terms screen for groups
 * that have one, signIn fills the form and taps login, and home waits for FragmentHolder. Each
 * helper returns the activity the driver settled on, so a test can assert on the screen it
 * reached.
 */
package com.pelnobex.campusm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.OAuthCallbackActivity;
import com.pelnobex.campusm.activity.profile.LoginTermsOfUseForProfile;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.activity.profile.SetupCredentialsSSOViewController;
import com.pelnobex.campusm.activity.profile.SetupUniversityCredentials;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.util.DataHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the start, choose a profile group on SelectProfileGroup and sign in, with the stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	AppDriver driver;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		driver.launch();
		// Launch alone may return before the group list is up, so up to ten further rounds of
		// settling give the app's background work time to finish.
		settleUntil(() -> driver.current instanceof SelectProfileGroup);
	}

	@After
	public void stop() {
		driver.stop();
	}

	/** Taps the group row with this description on SelectProfileGroup. */
	Activity choose(String group) {
		ViewGroup list = driver.current.findViewById(R.id.profilelist);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Matches the row's title text exactly. Only rows that are children of the list view
			// right now are searched.
			if (group.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
				row.performClick();
				return driver.settle();
			}
		}
		// The message lists the texts on screen, so a failing run shows which groups were offered.
		throw new AssertionError("no profile group " + group + " in " + driver.texts());
	}

	/** Accepts the group's terms of use (the stand-in's terms page) and returns the next screen. */
	Activity acceptTerms() {
		// Only groups that show terms reach this screen, so calling this anywhere else fails here
		// instead of clicking a view that isn't there.
		assertTrue(driver.current instanceof LoginTermsOfUseForProfile);
		driver.current.findViewById(R.id.acceptcontactContainer).performClick();
		return driver.settle();
	}

	/** Settles again while the app's threads are still on their way (a busy machine can pause longer than settle's quiet time). */
	Activity settleUntil(BooleanSupplier done) {
		// At most ten extra settles. If the condition still fails, the current activity is
		// returned anyway, and the caller's own assertion reports the problem.
		for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
			driver.settle();
		}
		return driver.current;
	}

	Activity home() {
		return settleUntil(() -> driver.current instanceof FragmentHolder);
	}

	Activity signIn(String user, String password) {
		((EditText) driver.current.findViewById(R.id.email)).setText(user);
		((EditText) driver.current.findViewById(R.id.password)).setText(password);
		driver.current.findViewById(R.id.login).performClick();
		// Returns whatever the driver settles on: the home screen on success, or the same form
		// when the input is refused.
		return driver.settle();
	}

	@Test
	public void ownAccountReachesHomeAsThatPerson() {
		// The Alumni group goes straight to the email form, with no terms screen.
		assertTrue(choose("Alumni") instanceof LoginUserInput);
		signIn("alex.alumnus@pelnobex.test", "alumni1");
		Activity home = home();
		assertTrue(home instanceof FragmentHolder);
		cmApp app = (cmApp) home.getApplication();
		// 5001, Alex and 301 are the expected person, first name and profile of this account, so
		// these checks show the app took them from the sign-in reply.
		assertEquals("5001", app.personId);
		assertEquals("Alex", app.firstName);
		assertEquals("301", app.profileId);
	}

	@Test
	public void emptyPasswordIsRefusedOnTheForm() {
		choose("Alumni");
		Activity form = signIn("alex.alumnus@pelnobex.test", "");
		assertTrue(form instanceof LoginUserInput);
		// The form's own message is looked up through the same resource string passed through
		// DataHelper.getDatabaseString, the way the app resolves it.
		assertTrue(driver.texts().contains(DataHelper.getDatabaseString(form.getString(R.string.lp_enter_password))));
	}

	@Test
	public void wrongUniversityPasswordShowsTheCodesErrorAndStaysOnTheForm() {
		choose("Students and staff");
		acceptTerms();
		Activity form = signIn("jstudent", "wrong");
		String error = DataHelper.getDatabaseString(form.getString(R.string.lp_incorrect_user_or_password));
		// The error arrives after a request, so this waits for the text before checking that the
		// form is still showing.
		settleUntil(() -> driver.texts().contains(error));
		assertTrue(driver.current instanceof SetupUniversityCredentials);
		assertTrue(driver.texts().contains(error));
	}

	@Test
	public void universitySignInMatchesTheRolesToAProfile() throws Exception {
		choose("Students and staff");
		// Robolectric's WebView fetches nothing, so the URL it was given is fetched directly to
		// check that the terms page is really served.
		String terms = shadowOf((WebView) driver.current.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(get(terms).contains("Terms of use"));
		acceptTerms();
		signIn("jstudent", "letmein");
		Activity home = home();
		assertTrue(home instanceof FragmentHolder);
		cmApp app = (cmApp) home.getApplication();
		// jstudent has the role STUDENT: the group's Student profile (201), not Staff (202)
		assertEquals("201", app.profileId);
		assertEquals("j.student@pelnobex.test", app.email);
		assertEquals("STUDENT", app.userAppRoles.get(0));
	}

	@Test
	public void oAuthCallbackEndsSignedIn() throws Exception {
		choose("Partner college");
		Activity callback = acceptTerms();
		assertTrue(callback instanceof OAuthCallbackActivity);
		// the Custom Tab's part: sign in on the authorize page, which redirects to the app's callback
		HttpURLConnection page = (HttpURLConnection) new URL(callback.getIntent().getStringExtra("authUrl")).openConnection();
		// Stops the 302 from being followed, so the Location header can be read; it carries the
		// callback URL with its code and state.
		page.setInstanceFollowRedirects(false);
		page.setDoOutput(true);
		// Writing the body turns the request into a POST, and reading a header below sends it. The
		// server checks these credentials against the group's directory.
		page.getOutputStream().write("username=ppartner&password=college1".getBytes(StandardCharsets.UTF_8));
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		// Checks that the manifest routes the redirect URL to OAuthCallbackActivity, as a
		// returning browser would, before the intent is delivered by hand.
		assertEquals(OAuthCallbackActivity.class.getName(), callback.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
		((OAuthCallbackActivity) callback).onNewIntent(redirect);
		Activity home = home();
		assertTrue(home instanceof FragmentHolder);
		cmApp app = (cmApp) home.getApplication();
		assertEquals("p.partner@college.test", app.email);
		assertEquals("601", app.profileId);
		// A non-empty access token shows that the code was exchanged and the tokens were stored.
		assertFalse(app.getToken("OAUTH60", "accessToken", "profile").isEmpty());
	}

	@Test
	public void ssoSignInWithTheServerDownSaysSoAndStopsTheSpinner() throws Exception {
		choose("Library members");
		// Set before the terms are accepted, so the SSO screen's very first request finds the
		// server down.
		driver.ssoServerDown();
		Activity sso = acceptTerms();
		assertTrue(sso instanceof SetupCredentialsSSOViewController);
		settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(DataHelper.getDatabaseString(sso.getString(R.string.lp_connectionError)), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The spinner must be fully removed, GONE and not just invisible, once the error is shown.
		assertEquals(View.GONE, sso.findViewById(R.id.progress).getVisibility());
	}

	static String get(String url) throws Exception {
		// Reads the whole response body as UTF-8; try-with-resources closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
