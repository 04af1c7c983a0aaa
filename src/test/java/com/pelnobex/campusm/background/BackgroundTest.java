/*
 * Covers app work that happens away from the visible screens. It checks /startup on returning to
 * the app, the repeating upload queue alarm, the insight hits sent when the app is left, and the
 * JSON debug log. Sign-in is either a guest group tap (signIn) or an email and password login.
 * menu() replays the home page's ready message and parses the tiles out of the app's JavaScript
 * answer. shown() gives the controller used to pause, stop, restart and resume the app. startups()
 * counts the /startup requests the server recorded.
 */
package com.pelnobex.campusm.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.insightIntentService;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.stub.PlatformServer;
import com.pelnobex.campusm.util.TrackEventsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The background work: /startup on coming back, the upload queue alarm, the insight records and the JSON debug log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * setState names the page function the app calls back; menu() parses the single argument of
	 * that call as the state object.
	 */
	static final String READY = "campusm://message?type=ready&setState=CampusM.page.setState";
	AppDriver driver;
	cmApp app = (cmApp) RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		driver.stop();
		// the debug log's level and events are static: back to what a profile without logLevel leaves
		TrackEventsHelper.setStartupLogLevel("");
		TrackEventsHelper.removeAllEventLogs();
	}

	@Test
	public void comingBackToTheAppRunsStartupAndTheHomePageShowsTheServersNewMenu() throws Exception {
		WebView web = signIn("Visitors");
		// The tile is added at the server after sign-in, so the state first pushed to the page
		// must lack it.
		PlatformServer.addMenuItem("101", "1099", "NEWS", "Open day news");
		assertFalse(menu(web).contains("1099 Open day news"));
		shown().pause().stop();
		// The count is taken while the app is stopped, so the wait below needs a new startup
		// request, and isStartupRunning false means that request has finished.
		int startups = startups();
		shown().restart().resume();
		driver.waitFor("/startup", () -> startups() > startups && !cmApp.isStartupRunning);
		assertTrue(menu(web).contains("1099 Open day news"));
		// the guests' profiles send logLevel 0: no debug log
		assertTrue(PlatformServer.kept("debuglog").isEmpty());
	}

	@Test
	public void theQueueAlarmSendsAQueuedCheckIn() throws Exception {
		driver = new AppDriver();
		driver.signIn("Students and staff", "klearner", "learn1"); // Software engineering (TT-SE) is in their timetable
		// start is 600000 ms before now and end is 3600000 ms after start, so the present moment
		// lies inside the class window.
		long start = System.currentTimeMillis() - 600000, end = start + 3600000;
		// queued as AttendanceCheckInTask queues a check-in the server could not take at the time
		AttendanceQueueItem item = new AttendanceQueueItem(app.profileId, app.personId, cmApp.getOrgCode(app), AttendanceQueueItem.CHECK_IN,
				System.currentTimeMillis(), 2, "B101", app.deviceToken, 0D, 1D, "TT-SE", start, end, "Software engineering", false, true, end, -1,
				"Room B1.01", "Software engineering", start, end, true, 0, "");
		// The queue row points at the attendance row through the id this insert returns.
		long id = app.dh.insertAttendanceQueueItem(item);
		app.dh.insertQueueItem(new QueueItem(1, (int) id, System.currentTimeMillis()));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// The last scheduled alarm whose intent carries the START_BACKGROUND_QUEUE action is
		// taken; 15 * 60 * 1000 = 900000 ms, a 15-minute repeat.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (a.operation != null && "com.pelnobex.campusm.START_BACKGROUND_QUEUE".equals(shadowOf(a.operation).getSavedIntent().getAction())) alarm = a;
		}
		assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
		PendingIntent queueAlarm = alarm.operation;
		// the alarm goes off (again, as it repeats) until the queue is empty
		driver.waitFor("the queued check-in to be sent", () -> {
			try {
				queueAlarm.send();
			} catch (PendingIntent.CanceledException e) {
				throw new AssertionError(e);
			}
			return app.dh.getQueueItems().isEmpty();
		});
		// Passing needs both the server's record of a checkInOutRequest and the local TT-SE item
		// marked uploaded.
		assertTrue(PlatformServer.calls.stream().anyMatch(c -> c.startsWith("checkInOutRequest ")));
		assertTrue(app.dh.getAttendanceQueueItem(app.profileId, "TT-SE").isUploaded());
	}

	@Test
	public void leavingTheAppSendsTheMenuHitsToTheInsightService() throws Exception {
		signIn("Visitors");
		driver.openFromHome("campusm://menu?menucode=1001");
		// another app comes to the front
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		// With another app's task on top, pausing and stopping the shown activity is taken as
		// leaving the app; the started-service intents are then read in order until the one for
		// insightIntentService.
		shown().pause().stop();
		Intent started = shadowOf(app).getNextStartedService();
		while (!started.getComponent().getClassName().equals(insightIntentService.class.getName())) started = shadowOf(app).getNextStartedService();
		// The service is built with that exact intent and started with flags 0 and start id 1.
		Robolectric.buildService(insightIntentService.class, started).create().startCommand(0, 1);
		driver.waitFor("the insight records", () -> app.dh.getInsightRecords().isEmpty());
		List<String> hits = new ArrayList<>();
		// Each kept post becomes "ht des pid id", for example "Menu 1001 101 " followed by the
		// personId; the whole list is the failure message, so a miss prints every hit.
		for (Map<String, String> hit : PlatformServer.kept("insightCaptureService")) hits.add(hit.get("ht") + " " + hit.get("des") + " " + hit.get("pid") + " " + hit.get("id"));
		assertTrue(hits.toString(), hits.contains("Menu 1001 101 " + app.personId));
	}

	@Test
	public void withALogLevelFromStartupTheDebugEventsReachTheServer() throws Exception {
		driver = new AppDriver();
		driver.launch();
		// Alumni leads to an email and password form rather than the direct guest sign-in.
		driver.tap("Alumni");
		((EditText) driver.current.findViewById(R.id.email)).setText("dee.debug@pelnobex.test");
		((EditText) driver.current.findViewById(R.id.password)).setText("debug1");
		driver.current.findViewById(R.id.login).performClick();
		driver.waitFor("the debug log", () -> !PlatformServer.kept("debuglog").isEmpty());
		Map<String, String> post = PlatformServer.kept("debuglog").get(0);
		assertEquals("CMSTUB", post.get("org"));
		// The post's json field holds the whole log as one JSON string.
		JSONObject log = new JSONObject(post.get("json"));
		assertEquals("android", log.getString("platform"));
		JSONArray events = log.getJSONArray("events");
		assertTrue(events.length() > 0);
		// level 3 (debug) lets errors (1), info (2) and debug (3) events through
		for (int i = 0; i < events.length(); i++) {
			assertTrue(events.getJSONObject(i).toString(), events.getJSONObject(i).getString("logLevel").matches("[123]"));
			// Every event must also carry a non-empty tag.
			assertFalse(events.getJSONObject(i).getString("tag").isEmpty());
		}
	}

	/**
	 * Tapping a guest group signs in without credentials; settle returns the screen reached, and
	 * its webview is the home page.
	 */
	WebView signIn(String group) throws Exception {
		driver = new AppDriver();
		driver.launch();
		driver.tap(group);
		return driver.settle().findViewById(R.id.webview);
	}

	/** The home page's tiles ("code desc") in the state the app answers the page's ready message with. */
	List<String> menu(WebView web) throws Exception {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, READY);
		driver.settle();
		String js = shadowOf(web).getLastEvaluatedJavascript();
		// The state is the text between the first '(' and the last ')'. For example,
		// f({"menu":[{"code":"1001","desc":"News"}]}) yields the tile "1001 News".
		JSONArray menu = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getJSONArray("menu");
		List<String> tiles = new ArrayList<>();
		for (int i = 0; i < menu.length(); i++) tiles.add(menu.getJSONObject(i).getString("code") + " " + menu.getJSONObject(i).getString("desc"));
		return tiles;
	}

	/** The controller of the activity shown. */
	ActivityController<? extends Activity> shown() {
		return driver.controllers.get(driver.controllers.size() - 1);
	}

	static int startups() {
		// A copy is counted, since the server may record further calls while the count runs.
		return (int) new ArrayList<>(PlatformServer.calls).stream().filter(c -> c.startsWith("startupRequest ")).count();
	}
}
