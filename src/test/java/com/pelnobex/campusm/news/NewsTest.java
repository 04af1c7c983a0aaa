/*
 * Drives one visitor session through the news feeds. It opens the feed list from a menu link,
 * opens a feed's items, and opens one item in a Browser screen. It then backs out to the feed list
 * and subscribes to a second feed in the feed manager. Finally it wipes the app's own feed list
 * and reruns startup, so the last check can only pass if the server kept the subscription. The
 * driver is always stopped in the finally block, so a failed assertion leaves no activities
 * running.
 */
package com.pelnobex.campusm.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.Browser;
import com.pelnobex.campusm.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The person's news feeds, each feed's RSS items, and subscribing in the feed manager. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Test
	public void feedsShowTheirItemsAndANewSubscriptionIsKept() throws Exception {
		AppDriver driver = new AppDriver();
		try {
			driver.launch();
			driver.tap("Visitors");
			driver.open("campusm://menu?menucode=1031");
			// Kept for its fragment manager and its application, which later steps use directly.
			FragmentHolder holder = (FragmentHolder) driver.current;
			assertEquals(Arrays.asList("Campus news"), driver.texts(R.id.fvFrontContent));

			driver.tap(R.id.fvFrontContent, "Campus news");
			// Uses containsAll, not equality, so extra rows or a different row order in the feed
			// do not fail the test.
			assertTrue(driver.texts(R.id.fvFrontContent).containsAll(Arrays.asList("Library opens late for exams", "New bike racks by the lake")));
			driver.tap(R.id.fvFrontContent, "Library opens late for exams");
			Fragment article = holder.getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
			assertTrue(article instanceof Browser);
			// The item's link points at the local server, whose port is only known at run time, so
			// the expected URL is built from PlatformServer.port().
			assertEquals("http://127.0.0.1:" + PlatformServer.port() + "/news/library", article.getArguments().getString("url"));

			// The first back press leaves the article and the second leaves the feed's item list,
			// which returns to the feed list with its feed manager link.
			holder.onBackPressed();
			holder.onBackPressed();
			driver.settle();
			driver.tap("Add or remove feeds");
			driver.tap(R.id.fvFrontContent, "Events this week");
			// Back from the feed manager returns to the feed list; settle lets the list redraw
			// before its texts are read.
			holder.onBackPressed();
			driver.settle();
			assertEquals(Arrays.asList("Campus news", "Events this week"), driver.texts(R.id.fvFrontContent));

			// Kept by the platform: with the local copy gone, the next /startup brings both back.
			cmApp app = (cmApp) holder.getApplication();
			// Clearing the in-memory list first means any feed present afterwards can only have
			// come from the startup response.
			app.feeds.clear();
			app.doStartup(holder, false, true);
			List<Object> codes = new ArrayList<>();
			// Each feed is a map, and only its code is compared, in order, so changed titles or
			// other fields do not break the test.
			for (Object feed : app.feeds) codes.add(((HashMap<?, ?>) feed).get("code"));
			assertEquals(Arrays.asList("CAMPUS", "EVENTS"), codes);
		} finally {
			driver.stop();
		}
	}
}
