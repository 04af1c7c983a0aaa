package com.pelnobex.campusm.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.pocketguide.GuideList;
import com.pelnobex.campusm.startup.PersonalizationConfigManager;
import com.pelnobex.campusm.stub.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home page (HomeWeb) of a signed-in person, answered by the stand-in; the page's part is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	static final String READY = "campusm://message?type=ready&setState=CampusM.page.setState";
	AppDriver driver;
	/**
	 * Robolectric's application; its personId and startupData are read after sign-in.
	 */
	cmApp app = (cmApp) RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		driver.stop();
	}

	@Test
	public void homePageGetsThePersonsMenuAndItsTilesOpenTheirScreens() throws Exception {
		WebView web = signIn("Visitors");
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:" + PlatformServer.port() + "/campusm/android", url);
		// Fetches the page from the server itself and checks its script text holds
		// "message?type=ready&setState=CampusM.page.setState".
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(READY.replace("campusm://", "")));
		}
		JSONObject state = state(web);
		assertEquals(app.personId, state.getString("personID"));
		JSONArray menu = state.getJSONArray("menu");
		List<String> tiles = new ArrayList<>();
		// Each tile becomes code plus description, for example "1001 About the campus".
		for (int i = 0; i < menu.length(); i++) tiles.add(menu.getJSONObject(i).getString("code") + " " + menu.getJSONObject(i).getString("desc"));
		assertTrue(tiles.toString(), tiles.containsAll(Arrays.asList("1001 About the campus", "1004 Campus map")));

		// a page that navigates to a link: the load's start hands it on
		shadowOf(web).getWebViewClient().onPageStarted(web, "campusm://loadaek?toolbar=NEWS&a=1&b=2", null);
		driver.settle();
		Fragment top = ((FragmentHolder) driver.current).getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
		assertEquals("a=1&b=2", top.getArguments().getString("extra_params"));
		// Going back returns to the home page before the next tile is opened.
		driver.current.onBackPressed();
		driver.settle();

		// Menu code 1001 opens a GuideList fragment whose arguments carry menuCode "1001".
		page(web, "campusm://menu?menucode=1001");
		top = ((FragmentHolder) driver.current).getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
		assertTrue(top instanceof GuideList);
		assertEquals("1001", top.getArguments().getString("menuCode"));
	}

	@Test
	public void personalisationIsKeptByTheServerAndComesBackInStartup() throws Exception {
		WebView web = signIn("Visitors");
		String config = "{\"hidden\":[\"1004\"]}";
		// The JSON config {"hidden":["1004"]}, naming tile 1004, is URL-encoded into the query.
		page(web, "campusm://setPersonalisationConfig?config=" + URLEncoder.encode(config, "UTF-8"));
		// Polls at most 100 times 50 ms, about 5 seconds, while the upload is still pending.
		for (int i = 0; i < 100 && PersonalizationConfigManager.INSTANCE.getUpdatePending(); i++) Thread.sleep(50);
		String kept = PersonalizationConfigManager.INSTANCE.getHomeWebLastUpdated();
		// The kept value compares as text, so one beginning with a year after 2020 passes.
		assertTrue(kept.compareTo("2020") > 0);
		// as on another phone: nothing kept locally; the next start's /startup brings it back
		PersonalizationConfigManager.INSTANCE.setConfig("", true, null, app);
		// Launching again runs startup, whose answer must bring back both the same config and the
		// same last-updated value.
		web = ((FragmentHolder) driver.launch()).findViewById(R.id.webview);
		JSONObject state = state(web);
		assertEquals(config, state.getJSONObject("personalisation").getString("personConfigJson"));
		assertEquals(kept, state.getString("personalisationLastUpdated"));
	}

	@Test
	public void forceLogoutFromStartupLogsThePersonOut() throws Exception {
		driver = new AppDriver();
		driver.launch();
		driver.tap("Alumni");
		((EditText) driver.current.findViewById(R.id.email)).setText("sam.leaver@pelnobex.test");
		((EditText) driver.current.findViewById(R.id.password)).setText("leaver1");
		driver.current.findViewById(R.id.login).performClick();
		// Startup answers this person with a forced logout. The "Logged out" alert is picked out
		// of the shown dialogs; if none matches, dialog stays null and the next line fails.
		WebView web = driver.settle().findViewById(R.id.webview);
		AlertDialog dialog = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && "Logged out".equals(shadowOf((AlertDialog) d).getTitle().toString())) dialog = (AlertDialog) d;
		}
		assertEquals("You have been logged out. Please log in again.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the page the app then loads has finished
		shadowOf(web).getWebViewClient().onPageFinished(web, app.startupData.get("webHost"));
		assertTrue(driver.settle() instanceof SelectProfileGroup);
		assertTrue(TextUtils.isEmpty(app.personId));
	}

	/**
	 * Visitors needs no form, so tapping the group leads straight to the home screen, whose web
	 * view is returned.
	 */
	WebView signIn(String group) throws Exception {
		driver = new AppDriver();
		driver.launch();
		driver.tap(group);
		return driver.settle().findViewById(R.id.webview);
	}

	/** The page loads a campusm:// URL. */
	void page(WebView web, String url) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		driver.settle();
	}

	/** The page's ready message and the state the app answers it with. */
	JSONObject state(WebView web) throws Exception {
		page(web, READY);
		String js = shadowOf(web).getLastEvaluatedJavascript();
		String call = "javascript:CampusM.page.setState(";
		// The app's last script must be the setState call; anything else fails here.
		assertTrue(js.startsWith(call));
		// Cuts off the call prefix and the last ")" so the argument alone is parsed as a JSON
		// object.
		return new JSONObject(js.substring(call.length(), js.lastIndexOf(')')));
	}
}
