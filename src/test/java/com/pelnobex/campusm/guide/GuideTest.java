/*
 * Checks the pocket guide on a fresh install per test: a visitor signs in, the guide download jobs
 * scheduled at start-up are run, and menu 1001 lists the guide's items, whose pages load as HTML
 * into a WebView. Search depends on text built by a background thread after the downloads, so the
 * search test waits for that thread to end and for the database to return a match. The updates
 * screen is tested with the start-up jobs cancelled, so that its PocketGuide download is the only
 * one that fills the guide.
 */
package com.pelnobex.campusm.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.evernote.android.job.JobManager;
import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.map.MapTest;
import com.pelnobex.campusm.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The pocket guide's items, pages and search; the updates screen and its downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapTest.FreshInstall.class)
public class GuideTest {

	/**
	 * Made anew before each test; the application is MapTest.FreshInstall, which reset
	 * DataHelper's instance on creation.
	 */
	private AppDriver driver;
	private cmApp app;

	@Before
	public void start() throws Exception {
		app = (cmApp) RuntimeEnvironment.getApplication();
		driver = new AppDriver();
	}

	@After
	public void stop() {
		driver.stop();
	}

	@Test
	public void pocketGuideListsTheGuidesItemsAndAnItemShowsItsPage() {
		openGuide();
		assertTrue(driver.texts().containsAll(Arrays.asList("Welcome", "Getting here", "Student services")));
		driver.click("Student services");
		assertTrue(driver.texts().containsAll(Arrays.asList("Health centre", "Careers")));
		driver.click("Health centre");
		// The page is the WebView inside the fragment at fvFrontContent; its last
		// loadDataWithBaseURL call carries the HTML shown.
		WebView page = ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentById(R.id.fvFrontContent)
				.getView().findViewById(R.id.webview);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		// the item's HTML inside the device header and footer, with its stylesheet
		assertTrue(html, html.startsWith("<div class=\"pg\"><STYLE type=\"text/css\">body { font-family: sans-serif;"));
		assertTrue(html, html.contains("<h1>Health centre</h1><p>See a nurse without an appointment"));
	}

	@Test
	public void aGuideSearchFindsAnItemByTheTextOfItsPage() {
		openGuide();
		// the search text of the pages is built a few seconds after each of the start-up's guide downloads
		driver.waitFor("the guide's search text", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("PocketGuideSearchBackground"))
				&& !app.dh.getPocketGuideItems(app.profileId, "railway", null).isEmpty());
		// The wait above ends only when no PocketGuideSearchBackground thread is alive and the
		// database already matches railway, so this query runs against finished search text.
		searchView().setQuery("railway", false);
		driver.settle();
		// Only texts under fvFrontContent are read, so the count covers the result list alone,
		// where Getting here must appear exactly once.
		List<String> found = driver.texts(R.id.fvFrontContent);
		assertTrue(found.toString(), found.contains("Getting here"));
		assertFalse(found.toString(), found.contains("Welcome"));
		assertEquals(found.toString(), 1, Collections.frequency(found, "Getting here"));

		// back from the page found, a new search is run at once
		driver.click("Getting here");
		driver.current.onBackPressed();
		driver.settle();
		// The new query must replace the old results: Health centre, found by the nurse text of
		// its page, appears and Getting here is gone.
		searchView().setQuery("nurse", false);
		driver.settle();
		found = driver.texts(R.id.fvFrontContent);
		assertTrue(found.toString(), found.contains("Health centre"));
		assertFalse(found.toString(), found.contains("Getting here"));
	}

	/** The guide list's search field: the options menu's visible search item, opened. */
	private SearchView searchView() {
		// Only a visible action_search item is taken; if several are visible the loop keeps the
		// last.
		MenuItem search = null;
		Menu menu = shadowOf(driver.current).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == R.id.action_search && menu.getItem(i).isVisible()) search = menu.getItem(i);
		}
		// The item is expanded so its SearchView is open before setQuery drives it.
		search.expandActionView();
		return (SearchView) search.getActionView();
	}

	@Test
	public void updatesListTheStandInsChangesAndADownloadStoresItAndClearsIt() {
		startVisitor();
		// the phone has not run the start-up's content jobs yet
		JobManager.instance().cancelAll();
		// With the jobs cancelled the guide has no items under 1001, and the updates list still
		// offers PocketGuide among its downloads.
		driver.open("campusm://update?type=all");
		assertTrue(driver.texts().containsAll(Arrays.asList("Maps", "Locations", "PocketGuide", "View Previous Updates")));
		assertTrue(app.dh.getPGItemsFromMenuCode("1001", app.profileId).isEmpty());

		// Clicking PocketGuide schedules its download, which runJobs executes; the row leaves the
		// list once done, and the guide then holds three items under 1001.
		driver.click("PocketGuide");
		driver.runJobs();
		driver.waitFor("the download to finish", () -> !driver.texts().contains("PocketGuide"));
		assertTrue(driver.texts().containsAll(Arrays.asList("Maps", "Locations")));
		assertEquals(3, app.dh.getPGItemsFromMenuCode("1001", app.profileId).size());

		// a resource opened again is opened from the copy its first opening stored
		driver.waitFor("the start-up's resources", () -> app.currentResources != null);
		// Opening resource 1 twice must leave exactly one file, campus-guide.txt, in
		// cmCacheFileDir, so the second opening adds nothing.
		driver.open("campusm://resource?id=1");
		driver.open("campusm://resource?id=1");
		assertEquals(Arrays.asList("campus-guide.txt"), Arrays.asList(Utils.GetFileCacheDir(app, "cmCacheFileDir").list()));
	}

	private void startVisitor() {
		// launch reaches SelectProfileGroup and Visitors signs in; the wait holds until home shows
		// and a job_update_pocketguide request exists, so callers can run or cancel it.
		driver.launch();
		driver.click("Visitors");
		driver.waitFor("the start-up's guide download", () -> driver.current instanceof FragmentHolder
				&& !JobManager.instance().getAllJobRequestsForTag("job_update_pocketguide").isEmpty());
	}

	/** Main → the visitor profile → home, runs the content jobs the start-up scheduled, then the home page's guide tile. */
	private void openGuide() {
		startVisitor();
		// runJobs executes the scheduled content jobs, the guide download among them, before menu
		// 1001 is opened.
		driver.runJobs();
		driver.open("campusm://menu?menucode=1001");
	}
}
