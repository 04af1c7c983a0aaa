package com.pelnobex.campusm.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.Directory;
import com.pelnobex.campusm.fragment.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recents panel (recentData.sqlite) and the local search (campusm://search). */
@RunWith(RobolectricTestRunner.class)
public class RecentsSearchTest {

	@Test
	public void openedItemsAreListedNewestFirstAndReopenInTheirProfile() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			driver.launch();
			driver.tap("Visitors");
			driver.open("campusm://menu?menucode=1006"); // My files, excluded from recents
			driver.open("campusm://menu?menucode=1030");
			driver.open("campusm://menu?menucode=1031");
			openPanel(driver);
			// 1031 (Campus news) was opened after 1030 (Staff directory), so it comes first. The
			// profile name and Home lead the list.
			assertEquals(Arrays.asList("Visitor", "Home", "Campus news", "Staff directory"), driver.texts(R.id.fvBackContent));
			driver.tap(R.id.fvBackContent, "Staff directory");
			// Tapping a recent item reopens its screen in the front pane.
			assertTrue(top(driver) instanceof Directory);

			// Signed in to the student profile, the panel shows that profile; the visitor's items are a spinner choice away.
			driver.open("campusm://switchprofile?profile_id=201");
			((EditText) driver.current.findViewById(R.id.email)).setText("jstudent");
			((EditText) driver.current.findViewById(R.id.password)).setText("letmein");
			driver.current.findViewById(R.id.login).performClick();
			driver.settle();
			cmApp app = (cmApp) driver.current.getApplication();
			assertEquals("201", app.profileId);
			openPanel(driver);
			// Only the student profile's entries are listed, and nothing but Home has been opened
			// there yet.
			assertEquals(Arrays.asList("Student", "Home"), driver.texts(R.id.fvBackContent));
			((Spinner) driver.current.findViewById(R.id.spnProfile)).setSelection(1);
			driver.settle();
			driver.tap(R.id.fvBackContent, "Staff directory");
			// Opening one of the visitor's items switches back to that profile, 101.
			assertEquals("101", app.profileId);
			assertTrue(top(driver) instanceof Directory);
		} finally {
			driver.stop();
		}
	}

	@Test
	public void searchFindsMenuItemsAndPositionsAndRemembersTheQuery() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			driver.launch();
			driver.tap("Visitors");
			cmApp app = (cmApp) driver.current.getApplication();
			// Called directly so the campus positions are cached without waiting for the scheduled
			// job.
			app.getCachedMapPositions(app); // the location update job's work: the campus positions
			driver.open("campusm://search");
			find(driver.current.getWindow().getDecorView(), SearchView.class).setQuery("ca", false);
			driver.settle();
			AdapterView<?> results = driver.current.findViewById(R.id.fvFrontContent).findViewById(R.id.gvItems);
			// "ca" matches menu items and cached positions alike. containsAll leaves room for
			// other matches.
			assertTrue(rows(results).containsAll(Arrays.asList("Menu options", "Campus map", "Campus news", "Locations", "Courtyard Cafe")));
			driver.tap(R.id.fvFrontContent, "Campus news");
			assertTrue(top(driver) instanceof News);
			// opened from the menu too, its recents cell shows the icon that the results have already loaded
			driver.open("campusm://menu?menucode=1031");
			openPanel(driver);
			// The recents cell is found through its text's parent row, then that row's image view.
			ImageView icon = ((View) AppDriver.find(driver.current.findViewById(R.id.fvBackContent), "Campus news").getParent()).findViewById(R.id.ivImage);
			assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
			((SlidingPaneLayout) driver.current.findViewById(R.id.rpSlidingPane)).closePane();

			((FragmentHolder) driver.current).forceHomeScreenOnTop();
			driver.open("campusm://search");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the history panel fades in
			// The earlier query is offered as search history.
			assertTrue(driver.texts(R.id.fvFrontContent).contains("ca"));

			find(driver.current.getWindow().getDecorView(), SearchView.class).setQuery("zzz", false);
			driver.settle();
			results = driver.current.findViewById(R.id.fvFrontContent).findViewById(R.id.gvItems);
			// No rows at all, not just none visible, and the empty-results message is shown.
			assertEquals(0, results.getAdapter().getCount());
			assertTrue(driver.texts(R.id.fvFrontContent).contains("No results found"));
		} finally {
			driver.stop();
		}
	}

	/** Slides the recents panel open, as the swipe from the left edge does. */
	static void openPanel(AppDriver driver) {
		((SlidingPaneLayout) driver.current.findViewById(R.id.rpSlidingPane)).openPane();
		// Lets the slide animation finish before settling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		driver.settle();
	}

	static Fragment top(AppDriver driver) {
		return ((FragmentHolder) driver.current).getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
	}

	/** The texts of every row of a list or grid, shown or scrolled away. */
	static List<String> rows(AdapterView<?> list) {
		List<String> out = new ArrayList<>();
		// Each row is built fresh through the adapter with no recycled view, so rows scrolled off
		// screen are included too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, (ViewGroup) list), out);
		return out;
	}

	static void collect(View v, List<String> out) {
		// Hidden views and their children are skipped, and empty texts are left out.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search; returns null when no view of the type is below v.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
