/*
 * Drives the whole app under Robolectric through an AppDriver to exercise attendance check-in.
 * Each test signs in, runs the location jobs scheduled at start-up, and opens the attendance menu
 * (code 2005). It then fakes either a beacon or a GPS fix before checking in or reporting a
 * problem. What reached the server is read back from PlatformServer.kept(name), a list of the
 * parameter maps of each request of that kind, in order. beaconsDeployed must run before the
 * screen opens, and inRange is called after the screen shows, so the ranging notifiers it loops
 * over include the screen's own.
 */
package com.pelnobex.campusm.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evernote.android.job.JobManager;
import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.stub.PlatformServer;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.simulator.StaticBeaconSimulator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Attendance check-in by beacon, GPS or by hand, the history, and reporting a problem. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AttendanceTest {

	/** The iBeacon of Room B1.01 (the stand-in's Teaching rooms), where Software engineering runs now. */
	static final String ROOM_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

	AppDriver driver;
	cmApp app;

	/** Signs in as a student (Kim Learner, whose class runs now) and runs the content jobs the start-up scheduled (the positions, beacon rooms included). */
	@Before
	public void signIn() throws Exception {
		driver = new AppDriver();
		driver.signIn("Students and staff", "klearner", "learn1");
		app = (cmApp) RuntimeEnvironment.getApplication();
		// The start-up schedules the location update asynchronously, so runJobs must wait until a
		// job with that tag exists; running it earlier would leave the beacon rooms out of the
		// positions table.
		driver.waitFor("the start-up's map download", () -> !JobManager.instance().getAllJobRequestsForTag("job_update_locations").isEmpty());
		driver.runJobs();
	}

	@After
	public void stop() {
		// The simulator, the AltBeacon singleton and cmApp.currentLocation are static, so they
		// outlive the test; clearing them gives the next test a fresh manager with no notifiers or
		// position carried over.
		BeaconManager.setBeaconSimulator(null);
		// sInstance is cleared by reflection so the next getInstanceForApplication builds a new
		// manager instead of returning this test's one.
		ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
		cmApp.currentLocation = null;
		driver.stop();
	}

	/** AM, then the room's simulated beacon during the class lists the class; its Check in reaches /checkIn and the screen shows the check-in. */
	@Test
	public void beaconCheckInReachesTheServer() {
		// Beacons are switched on before the screen opens, since the screen reads that state when
		// it starts.
		Region region = beaconsDeployed();
		driver.openFromHome("campusm://menu?menucode=2005");
		driver.waitFor("the attendance screen", () -> driver.viewWithText(app.getString(R.string.lp_checkPrevCheckins)) != null);
		inRange(region);
		driver.click("Software engineering");
		driver.current.findViewById(R.id.btnCheckIn).performClick();
		// The check-in is sent in the background, so the test waits until PlatformServer has kept
		// a request before reading its first entry.
		driver.waitFor("the check-in", () -> !PlatformServer.kept("checkInOutRequest").isEmpty());
		Map<String, String> sent = PlatformServer.kept("checkInOutRequest").get(0);
		assertEquals("TT-SE", sent.get("eventReference"));
		// The location reference comes from the room whose beacon was ranged, not from anything
		// typed.
		assertEquals("B101", sent.get("locationReference"));
		assertEquals("false", sent.get("isCheckOut"));
		driver.waitForText(app.getString(R.string.lp_youAreCheckedIn));
		assertTrue(driver.texts().contains("Room B1.01"));
		// the room's beacon also reports the visit (ENTERBEACONREGION, with the service's default credentials)
		driver.waitFor("the room's visit", () -> PlatformServer.beaconVisits.containsKey("B101"));
	}

	/** With the stand-in stopped the check-in is queued (the history shows it waiting); back, the history's refresh sends it (wasQueued), and the history then has it from the server. */
	@Test
	public void queuedCheckInIsSentLaterAndListedInTheHistory() throws Exception {
		Region region = beaconsDeployed();
		driver.openFromHome("campusm://menu?menucode=2005");
		driver.waitFor("the attendance screen", () -> driver.viewWithText(app.getString(R.string.lp_checkPrevCheckins)) != null);
		inRange(region);
		driver.click("Software engineering");
		// The server is stopped only after the class is chosen, so the listing works and only the
		// check-in itself fails and is queued.
		PlatformServer.stop();
		driver.current.findViewById(R.id.btnCheckIn).performClick();
		driver.waitForText(app.getString(R.string.lp_noConnection_checkinToBeUploadedLater));

		PlatformServer.resume();
		driver.click(app.getString(R.string.lp_checkPrevCheckins));
		driver.waitForText("Software engineering");
		// The hourglass marks an entry still waiting in the upload queue.
		assertEquals(R.drawable.ic_hourglass, checkInIcon("Software engineering"));
		// The refresh retries the queue, so the queued request reaches the server now and carries
		// wasQueued set to true.
		refreshHistory();
		driver.waitFor("the queued check-in", () -> !PlatformServer.kept("checkInOutRequest").isEmpty());
		assertEquals("true", PlatformServer.kept("checkInOutRequest").get(0).get("wasQueued"));
		// Leaving and reopening the history makes it load again, now from the server, where the
		// entry shows the green tick.
		driver.current.onBackPressed();
		driver.click(app.getString(R.string.lp_checkPrevCheckins));
		driver.waitFor("the check-in in the history", () -> checkInIcon("Software engineering") == R.drawable.ic_green_tick);
	}

	/** Without beacons (the build's defaults), AM lists the class by GPS; far from the room the app warns, and going on checks in by GPS (method 5). */
	@Test
	public void gpsCheckInFarFromTheRoomWarns() {
		// Fine location is granted before the screen opens, so the screen can read the simulated
		// fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		driver.openFromHome("campusm://menu?menucode=2005");
		Location london = new Location(LocationManager.GPS_PROVIDER);
		london.setLatitude(51.5074);
		london.setLongitude(-0.1278);
		london.setTime(System.currentTimeMillis());
		// The shadow LocationManager hands the fix to the app's location listeners, as a real GPS
		// update would.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(london);
		driver.click("Software engineering");
		assertTrue(driver.texts().contains(app.getString(R.string.lp_classCannotBeFound_continueCheckin)));
		driver.click(app.getString(R.string.lp_continue));
		driver.current.findViewById(R.id.btnCheckIn).performClick();
		driver.waitFor("the check-in", () -> !PlatformServer.kept("checkInOutRequest").isEmpty());
		assertEquals("5", PlatformServer.kept("checkInOutRequest").get(0).get("checkInOutType"));
		// The latitude is sent as the decimal string of the simulated fix.
		assertEquals("51.5074", PlatformServer.kept("checkInOutRequest").get(0).get("gpsLat"));
	}

	/** The list's problem report: intro, the two questions, the class and room filled in from the timetable, sent to /checkInProblem with the beacons in range. */
	@Test
	public void problemReportReachesTheServer() {
		Region region = beaconsDeployed();
		driver.openFromHome("campusm://menu?menucode=2005");
		driver.waitFor("the attendance screen", () -> driver.viewWithText(app.getString(R.string.lp_checkPrevCheckins)) != null);
		inRange(region);
		driver.click(app.getString(R.string.lp_reportProblem_with_checkin));
		// The first Next leaves the intro; settle lets the question step appear before its radio
		// buttons are looked up.
		driver.current.findViewById(R.id.btnNext).performClick();
		driver.settle();
		// The answers Yes and "cannot see event" become currentProblem Y and problemCategory
		// NO_VISIBLE_EVENT in the request.
		driver.current.findViewById(R.id.rbYes).performClick();
		driver.current.findViewById(R.id.rbNotSeeEvent).performClick();
		driver.current.findViewById(R.id.btnNext).performClick();
		driver.waitFor("the details step", () -> driver.current.findViewById(R.id.btnSubmit) != null);
		((android.widget.TextView) driver.current.findViewById(R.id.etProblemDetail)).setText("The room is not listed");
		driver.current.findViewById(R.id.btnSubmit).performClick();
		driver.waitFor("the report", () -> !PlatformServer.kept("checkInProblemRequest").isEmpty());
		Map<String, String> sent = PlatformServer.kept("checkInProblemRequest").get(0);
		assertEquals("Y", sent.get("currentProblem"));
		assertEquals("NO_VISIBLE_EVENT", sent.get("problemCategory"));
		assertEquals("FIND_ROOMS_PAGE", sent.get("source"));
		assertEquals("Software engineering", sent.get("eventName"));
		assertEquals("Room B1.01", sent.get("location"));
		// Detected beacons are sent as id1_id2_id3: the simulated beacon gives ROOM_UUID, then
		// "_101", then "_1".
		assertEquals(ROOM_UUID + "_101_1", sent.get("detectedBeacons"));
		driver.waitForText(app.getString(R.string.lp_details_submitted_successfully));
		driver.current.findViewById(R.id.btnDone).performClick();
		// Done returns to the attendance screen, which is found again by its previous check-ins
		// link.
		driver.waitFor("the attendance screen", () -> driver.viewWithText(app.getString(R.string.lp_checkPrevCheckins)) != null);
	}

	/** The history's pull to refresh (it also retries the upload queue). */
	private void refreshHistory() {
		// The history is a child fragment held in fvContent inside the front content fragment, so
		// it is reached through two fragment managers.
		Fragment history = ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentById(R.id.fvFrontContent);
		((SwipeRefreshLayout.OnRefreshListener) history.getChildFragmentManager().findFragmentById(R.id.fvContent)).onRefresh();
		// Calling onRefresh directly does what the pull gesture would; settle lets the queued
		// upload run.
		driver.settle();
	}

	/** The drawable resource of the check-in icon on the history row of this class, or 0. */
	private int checkInIcon(String title) {
		View row = driver.viewWithText(title);
		while (row != null && row.findViewById(R.id.ivCheckInType) == null) row = (View) row.getParent();
		ImageView icon = row == null ? null : row.findViewById(R.id.ivCheckInType);
		// Gives 0 when the title is not shown, the row has no icon, or the icon has no drawable;
		// otherwise it gives the resource id the drawable was created from, which is compared with
		// R.drawable ids.
		return icon == null || icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The org has beacons (beaconsDeployed Y; the build's defaults say N) and the phone Bluetooth LE:
	 * the app's beacon manager is AltBeacon's, whose simulator holds the room's beacon.
	 */
	private Region beaconsDeployed() {
		// Bluetooth LE is reported as present and the adapter as on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The app's private beaconManager field is set to the AltBeacon singleton, the same
		// instance inRange reads its notifiers from and stop() later discards.
		ReflectionHelpers.setField(app, "beaconManager", BeaconManager.getInstanceForApplication(app));
		app.defaults.setProperty("beaconsDeployed", "Y");
		StaticBeaconSimulator simulator = new StaticBeaconSimulator();
		// One beacon, id2 101 and id3 1, with an RSSI of -60 and a transmit power of -59.
		simulator.setBeacons(new ArrayList<>(List.of(new Beacon.Builder().setId1(ROOM_UUID).setId2("101").setId3("1").setRssi(-60).setTxPower(-59).build())));
		BeaconManager.setBeaconSimulator(simulator);
		// The region matches id1 and id2; a null id3 matches any minor, so the simulated beacon
		// with id3 1 falls inside it.
		return new Region(ROOM_UUID + "_101", Identifier.parse(ROOM_UUID), Identifier.parse("101"), null);
	}

	/** Plays AltBeacon's part: the region's monitor reports the entry, then a scan cycle hands the simulator's beacons to the range notifiers. */
	private void inRange(Region region) {
		// The region entry comes first, as AltBeacon's monitor would report it before any ranging
		// results.
		app.didEnterRegion(region);
		for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
			// Every registered ranging notifier gets the simulator's full beacon list for this one
			// region.
			notifier.didRangeBeaconsInRegion(BeaconManager.getBeaconSimulator().getBeacons(), region);
		}
		driver.settle();
	}
}
