package com.pelnobex.campusm.products;

import static com.pelnobex.campusm.webapp.WebPages.follow;
import static com.pelnobex.campusm.webapp.WebPages.top;
import static com.pelnobex.campusm.webapp.WebPages.waitFor;
import static com.pelnobex.campusm.webapp.WebPages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.QRButtonActioner;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.Browser;
import com.pelnobex.campusm.iaap.ProductsFragment;
import com.pelnobex.campusm.iaap.TokenManager;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.stub.PlatformServer;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.webapp.WebPages;
import com.pelnobex.councilm.object.LocationBeacon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Product screens; touchpoints (QR position actions, beacon points of interest). */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	AppDriver driver;
	FragmentHolder holder;
	cmApp app;
	String base;

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
		holder = WebPages.visitorHome(driver);
		app = (cmApp) holder.getApplication();
		// The root of every URL the local server hands out; it is built per test because the port
		// comes from PlatformServer.port().
		base = "http://127.0.0.1:" + PlatformServer.port();
	}

	@After
	public void stop() {
		driver.stop();
	}

	private static String pageOf(Fragment screen) {
		// The URL the screen's WebView last loaded is what tells which product or touchpoint page
		// opened.
		return shadowOf(webView(screen.getView())).getLastLoadedUrl();
	}

	/** The position actions /startup had fetched (positionActions) are stored. */
	private void touchpointsStored() throws Exception {
		// Waits until locRef TP2 has exactly two stored actions, the count the choice test relies
		// on; scanning before this could find nothing to open.
		waitFor("the position actions", () -> app.dh.getPositionActionByLocRef(app.profileId, "TP2").size() == 2);
	}

	/** The touchpoint page's scan button, and the scanner's answer. */
	private void scan(String contents) {
		// Starts the scanner for a result, then answers it with RESULT_OK and a SCAN_RESULT extra,
		// the way a scanner app returns a code.
		new QRButtonActioner(holder).onClick(null);
		Intent scanner = shadowOf(holder).getNextStartedActivityForResult().intent;
		shadowOf(holder).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
	}

	@Test
	public void productMenuItemOpensItsScreenWhosePageSavesTheMoodleToken() throws Exception {
		// a product the app does not hold goes back to where it came from
		follow(WebPages.home(holder), "campusm://productscreen/nosuchproduct/home");
		// An unknown product adds nothing to the back stack, so the count stays at zero.
		assertEquals(0, holder.getSupportFragmentManager().getBackStackEntryCount());

		follow(WebPages.home(holder), "campusm://menu?menucode=1020");
		waitFor("the product screen", () -> top(holder) instanceof ProductsFragment);
		assertEquals(base + "/campusm/moodle/home", pageOf(top(holder)));
		assertEquals("Moodle", String.valueOf(holder.getSupportActionBar().getTitle()));

		WebView page = webView(top(holder).getView());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "campusm://token=mdl-7f3a");
		assertEquals("mdl-7f3a", new TokenManager().getMoodleToken(app));
		// an insight hit with an empty description is taken too
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "campusm://insight/log?des="));
	}

	@Test
	public void scannedCodeOpensItsPositionActionOrOffersTheChoice() throws Exception {
		touchpointsStored();
		// A TP1 code opens its action straight in a Browser, with no choice shown.
		scan(base + "/qr?actionid=TP1");
		waitFor("the library touchpoint", () -> top(holder) instanceof Browser);
		assertEquals(base + "/tp/library", pageOf(top(holder)));
		// Opening the touchpoint also records it among the current profile's recent touch points,
		// matched here by its locRef.
		waitFor("the recent touch point", () -> app.recentManager.getRecentTouchPointByProfileID(app.profileId).stream().anyMatch(p -> "TP1".equals(p.getLocRef())));

		scan(base + "/qr?actionid=TP2");
		// TP2 has two actions, so a picker is shown instead. The wait is on the picker's view
		// because the fragment can exist before its view does.
		waitFor("the choice", () -> holder.getSupportFragmentManager().findFragmentByTag("_NFCQRPICKER").getView() != null);
		ListView choices = holder.getSupportFragmentManager().findFragmentByTag("_NFCQRPICKER").getView().findViewById(R.id.lvList);
		assertEquals(2, choices.getCount());
		// The adapter order is not fixed, so the row of Union events is found first: 0 if row 0
		// matches, otherwise 1. This only holds because the list has exactly two rows.
		int events = "Union events".equals(((ActionBroker.ActionInstance) choices.getItemAtPosition(0)).getDescription()) ? 0 : 1;
		assertEquals("Union events", ((ActionBroker.ActionInstance) choices.getItemAtPosition(events)).getDescription());
		choices.performItemClick(null, events, events);
		waitFor("the events touchpoint", () -> base.concat("/tp/events").equals(pageOf(top(holder))));
	}

	@Test
	public void touchpointBeaconsNotificationOpensItsAction() throws Exception {
		touchpointsStored();
		BeaconHelper.handleTouchpoint(app, "TP1");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the notification's content intent starts the screen it carries; settle returns
		// the activity then on top, which is checked instead of the holder field.
		shadowOf(notifications).getNotification(87121).contentIntent.send();
		FragmentHolder opened = (FragmentHolder) driver.settle();
		assertEquals(base + "/tp/library", pageOf(top(opened)));

		// a point-of-interest beacon's visit is counted for its locRef, though the visitor stored no service credentials
		LocationBeacon room = new LocationBeacon(null);
		room.setLocRef("B101");
		// handleWebservice reports the visit to the server, so the check is made on the server's
		// record, keyed by the room's locRef.
		BeaconHelper.handleWebservice(app, room);
		waitFor("the room's visit", () -> PlatformServer.beaconVisits.containsKey("B101"));
	}
}
