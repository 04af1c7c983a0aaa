/*
 * Checks the Application that Robolectric builds for each test against the local platform server.
 * It covers the base URL and org code, the menuitems table in the app's SQLCipher database, and
 * the profile-list call. That call should succeed with the configured credentials and, with a
 * wrong org password, return false and show the server's fault text in a dialog. The server is
 * started once before the class and stopped after it, so all tests share it.
 */
package com.pelnobex.campusm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.pelnobex.campusm.stub.PlatformServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Application, its settings and database, and a platform call through ServiceConnect. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	@BeforeClass
	public static void startServer() throws Exception {
		PlatformServer.start();
	}

	@AfterClass
	public static void stopServer() {
		PlatformServer.stop();
	}

	@Test
	public void applicationStartsWithTheStandInsSettingsAndDatabase() {
		cmApp app = (cmApp) RuntimeEnvironment.getApplication();
		// The base URL carries whatever port the shared server was given, so it is built from
		// PlatformServer.port() rather than written out.
		assertEquals("http://127.0.0.1:" + PlatformServer.port() + "/platform", cmApp.getBaseUrl(app));
		assertEquals("CMSTUB", cmApp.getOrgCode(app));
		// Looking up sqlite_master by name with a bound argument gives exactly one row when the
		// table exists and none when it does not; the cursor is closed after counting.
		net.sqlcipher.Cursor tables = app.dh.getDb().rawQuery("select name from sqlite_master where name = ?", new String[]{"menuitems"});
		assertEquals(1, tables.getCount());
		tables.close();
	}

	@Test
	public void profileListComesBackParsed() {
		cmApp app = (cmApp) RuntimeEnvironment.getApplication();
		// Called with no activity; success is judged by the return value and by profileGroups
		// having been filled from the reply.
		assertTrue(app.doGetListProfiles(null));
		assertFalse(app.profileGroups.isEmpty());
	}

	@Test
	public void wrongOrgPasswordShowsTheServersFault() {
		cmApp app = (cmApp) RuntimeEnvironment.getApplication();
		// Robolectric builds a new Application for every test, so this changed password does not
		// reach the other tests.
		app.defaults.setProperty("orgMobilePassword", "wrong");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(app.doGetListProfiles(activity));
		// Idling the main looper runs whatever was posted to it, so a dialog queued by the failed
		// call exists before getLatestAlertDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Invalid organisation code or password", shadowOf(dialog).getMessage().toString());
	}
}
