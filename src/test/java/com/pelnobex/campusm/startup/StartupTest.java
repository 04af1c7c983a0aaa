/*
 * Checks the first screens after launch: the profile group list, the universal app's organisation
 * picker in both of its search modes, and the connection error when the platform can't be reached.
 * @Before only builds the driver and takes the application object, so each test can change app
 * settings before it calls launch.
 */
package com.pelnobex.campusm.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.stub.PlatformServer;
import com.pelnobex.campusm.universalApp.MasterAppWelcomeActivity;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.DataHelper;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** What Main shows first, from a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	AppDriver driver;
	cmApp app;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		// The application under test, shared with the activities the driver starts.
		app = (cmApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		driver.stop();
		// the chosen organisation is held in a singleton that outlives the test's app
		UniversalAppMinionsManager.INSTANCE.setSelectedOrg(null);
		UniversalAppMinionsManager.INSTANCE.setSelectionOption("app_name");
	}

	@Test
	public void freshInstallReachesTheProfileGroupsTheStandInSent() {
		Activity screen = driver.launch();
		assertTrue(screen instanceof SelectProfileGroup);
		assertTrue(driver.texts().contains("Visitors"));
		// Every group the app received must be on screen, not only Visitors.
		for (Object group : app.profileGroups) {
			assertTrue(driver.texts().contains(((HashMap) group).get("description")));
		}
	}

	@Test
	public void universalAppListsTheOrganisationsAndTakesTheProfilesFromTheChosenOne() {
		// the app is of this kind when its defaults say so (UniversalAppConfigManager.isUniversalApp)
		app.defaults.setProperty("universalApp", "Y");
		// a phone starts the providers of the merged manifest; Robolectric starts none
		Robolectric.setupContentProvider(PicassoProvider.class);
		// The defaults flag set above makes the launch open the welcome screen instead of the
		// group list.
		Activity welcome = driver.launch();
		assertTrue(welcome instanceof MasterAppWelcomeActivity);
		welcome.findViewById(R.id.search_icon).performClick();
		// The search icon leads to the organisation list.
		Activity orgs = driver.settle();
		assertTrue(driver.texts().contains("Pelnobex School of Art"));
		ViewGroup list = orgs.findViewById(R.id.orgList);
		for (int i = 0; i < list.getChildCount(); i++) {
			if ("Pelnobex College".equals(((TextView) list.getChildAt(i).findViewById(R.id.orgName)).getText().toString())) {
				// The loop has no break, so it clicks every row named Pelnobex College.
				list.getChildAt(i).performClick();
			}
		}
		Activity profiles = driver.settle();
		assertTrue(profiles instanceof SelectProfileGroup);
		// The chosen org code is kept in the MinionSettings preferences.
		assertEquals("CMSTUB2", app.getSharedPreferences("MinionSettings", Context.MODE_PRIVATE).getString("selectedOrgCode", null));
		assertTrue(driver.texts().contains("Everyone"));
		String last = PlatformServer.calls.get(PlatformServer.calls.size() - 1);
		// The profile list was requested at the chosen org's own path, its dcUrl.
		assertTrue(last, last.startsWith("listAvailableProfilesRequest /dc/CMSTUB2/"));
	}

	@Test
	public void universalAppListSearchedByCodeShowsAnOrganisationOnceItsCodeIsTyped() {
		app.defaults.setProperty("universalApp", "Y");
		Robolectric.setupContentProvider(PicassoProvider.class);
		// With org_code selection, the list shows no organisation until its code is typed.
		PlatformServer.setAppSelection("org_code");
		driver.launch().findViewById(R.id.search_icon).performClick();
		Activity orgs = driver.settle();
		assertFalse(driver.texts().contains("Pelnobex College"));
		((EditText) orgs.findViewById(R.id.orgPicker)).setText("CMSTUB2");
		// Typing the code is enough to show the match; no tap is needed.
		driver.settle();
		assertTrue(driver.texts().contains("Pelnobex College"));
	}

	@Test
	public void withoutThePlatformTheStartShowsTheConnectionError() {
		// The driver is stopped before launch, so the start has no platform to reach.
		driver.stop();
		Activity screen = driver.launch();
		assertTrue(screen instanceof Main);
		// Main stays on screen showing the connection error, and no profile group appears.
		assertTrue(driver.texts().contains(DataHelper.getDatabaseString(screen.getString(R.string.lp_connectionError))));
		assertFalse(driver.texts().contains("Visitors"));
	}
}
