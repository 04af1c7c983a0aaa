/*
 * Covers the campus maps screen for a visitor: its list of maps and categories, a category's
 * positions with their notes and detail, favourites kept by the server, the around-here list
 * ordered from a simulated location, and the map search. openMaps signs in, waits until the
 * start-up has scheduled the location update job, runs the jobs and opens menu 1004. Tests then
 * move between the screen's tabs and read its child fragments through page and texts.
 * FreshInstall, also used by GuideTest, clears DataHelper's static instance before each
 * application starts.
 */
package com.pelnobex.campusm.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evernote.android.job.JobManager;
import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.TestcmApp;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.map.AroundHereFragment;
import com.pelnobex.campusm.fragment.map.FavListFragment;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The campus maps, their categories and positions, favourites, around me and the map search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapTest.FreshInstall.class)
public class MapTest {

	/** Each test a fresh install: DataHelper keeps its open database in a static field that outlives one test's Application. */
	public static class FreshInstall extends TestcmApp {
		@Override
		public void onCreate() {
			// Cleared before super.onCreate so the new application's use of DataHelper cannot get
			// the previous test's instance.
			ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);
			super.onCreate();
		}
	}

	private AppDriver driver;
	private cmApp app;

	@Before
	public void start() throws Exception {
		app = (cmApp) RuntimeEnvironment.getApplication();
		// Both permissions are granted before the driver starts, so no test meets a permission
		// request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		driver = new AppDriver();
	}

	@After
	public void stop() {
		driver.stop();
	}

	@Test
	public void mapsListCategoriesPositionsAndDetailAndAFavouriteIsKept() {
		openMaps();
		List<String> maps = driver.texts();
		for (String shown : new String[] {"Main campus", "City centre", "Libraries", "Cafes", "Halls of residence"}) {
			assertTrue(shown + " in " + maps, maps.contains(shown));
		}
		driver.click("Libraries");
		// the category's positions, with the real-time feed's note for each
		driver.waitFor("the availability notes", () -> driver.texts().containsAll(Arrays.asList("Main Library", "12 of 40 PCs free", "Science Library", "3 of 20 PCs free")));
		driver.click("Main Library");
		driver.waitFor("the position's detail", () -> driver.texts().containsAll(Arrays.asList("Main Library", "Library Building, College Road, Pelnobex, PX1 1AA", "Add to favourites")));

		driver.click("Add to favourites");
		// The button's label changing to Remove favorite shows the add was accepted.
		driver.waitForText("Remove favorite");
		// what the stand-in kept comes back when the app fetches the favourites again
		app.positionsFavourites.clear();
		app.getFavourites(driver.current);
		assertEquals("MLIB", ((HashMap<?, ?>) app.positionsFavourites.get(0)).get("posCode"));

		// Two backs leave the detail and the category for the maps screen, where tab 2 is the
		// favourites page listing the one position.
		driver.current.onBackPressed();
		driver.settle();
		driver.current.onBackPressed();
		driver.settle();
		tab(2);
		assertEquals(Arrays.asList("Main Library", "Show on map"), texts(page(FavListFragment.class).getView()));
	}

	@Test
	public void aroundMeOrdersPositionsByDistanceFromTheDevicesLocation() {
		openMaps();
		driver.click("Libraries");
		driver.click("Show on map");
		// the campus map's "show location" starts the location updates; the device then reports a fix
		Menu menu = shadowOf(driver.current).getOptionsMenu();
		// performIdentifierAction fires the locate item as a tap would.
		menu.performIdentifierAction(R.id.action_locate, 0);
		driver.settle();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.2085);
		here.setLongitude(0.1140);
		here.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix to listeners registered with the LocationManager, here
		// those the locate action started.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		driver.settle();
		driver.current.onBackPressed();
		driver.settle();
		driver.current.onBackPressed();
		driver.settle();

		// Tab 3 is the around-here page; rows are built through the adapter's getView, so titles
		// are read even for rows never laid out.
		tab(3);
		ListView list = page(AroundHereFragment.class).getView().findViewById(R.id.lvList);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
		}
		// The expected order runs across categories, nearest first from the simulated fix, not in
		// the maps list's category order.
		assertEquals(Arrays.asList("Science Library", "Main Library", "Courtyard Cafe", "Riverside Coffee", "Castle Hall"), titles);
	}

	@Test
	public void aSearchWithNoMatchListsNoPositions() {
		openMaps();
		MenuItem search = null;
		Menu menu = shadowOf(driver.current).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Only a visible action_search item is used; the last one found wins.
			if (menu.getItem(i).getItemId() == R.id.action_search && menu.getItem(i).isVisible()) search = menu.getItem(i);
		}
		// The search view is expanded and settled before any query is set.
		search.expandActionView();
		driver.settle();
		((SearchView) search.getActionView()).setQuery("Library", false);
		driver.settle();
		assertTrue(driver.texts().containsAll(Arrays.asList("Main Library", "Science Library")));
		((SearchView) search.getActionView()).setQuery("Zebra", false);
		driver.settle();
		assertFalse(driver.texts().contains("Main Library"));
		assertTrue(driver.texts().contains("No files match your search"));
	}

	/** Main → the visitor profile → home, runs the content jobs the start-up scheduled, then the home page's map tile. */
	private void openMaps() {
		driver.launch();
		driver.click("Visitors");
		// Waits for home and for a job_update_locations request, so runJobs below has the map
		// download to run.
		driver.waitFor("the start-up's map download", () -> driver.current instanceof FragmentHolder
				&& !JobManager.instance().getAllJobRequestsForTag("job_update_locations").isEmpty());
		driver.runJobs();
		driver.open("campusm://menu?menucode=1004");
	}

	private void tab(int index) {
		((AppCompatActivity) driver.current).getSupportActionBar().getTabAt(index).select();
		// Settling after selecting the tab by index lets its fragment attach before page looks for
		// it.
		driver.settle();
	}

	/** The maps screen's page of this type. */
	private Fragment page(Class<? extends Fragment> type) {
		// The maps screen is the fragment at fvFrontContent; its pages are child fragments
		// searched by type, and the first instance is returned.
		Fragment maps = ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
		for (Fragment f : maps.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// Collects non-empty TextView texts depth-first in child order, so the list follows the
		// layout's nesting.
		if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}
}
