/*
 * Signs a student in through AppDriver before each test, then checks alerts against the local
 * platform server: the badge count, the list's read and unread icons, reading and deleting one
 * alert, and a push message whose notification leads back to the alert list. The app does its
 * network work on its own threads, so checks go through waitFor. Store checks call updateAlerts()
 * first and then read the local store through stored(). Each test gets a fresh driver, whose
 * server is stopped afterwards.
 */
package com.pelnobex.campusm.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.FCM.CampusmMessagingService;
import com.pelnobex.campusm.FCM.FCMNotificationBroker;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** The person's alerts from the platform, reading and deleting them, and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	AppDriver driver;
	cmApp app;
	Activity home;

	@Before
	public void signIn() throws Exception {
		driver = new AppDriver();
		// signIn ends only once a FragmentHolder is current, so home is the home screen; its badge
		// and list views are looked up on it later.
		home = driver.signIn("Students and staff", "jstudent", "letmein");
		app = (cmApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		driver.stop();
	}

	/** The badge counts the unread alert and opens the list (unread marked); opening one reads it at the platform, deleting one removes it there and here. */
	@Test
	public void alertsAreListedReadAndDeleted() {
		// The badge view may not exist until the alerts arrive, so the condition null-checks it
		// before reading its text; "1" means one of the two alerts is unread.
		driver.waitFor("the badge's unread count", () -> home.findViewById(R.id.tvNumber) != null
				&& "1".equals(((TextView) home.findViewById(R.id.tvNumber)).getText().toString()));
		((View) home.findViewById(R.id.tvNumber).getParent()).performClick();
		driver.waitForText("Library opening hours");
		ListView list = home.findViewById(R.id.lvList);
		// Both alerts are listed, and the stored dates show AL100 is the newer of the two.
		assertEquals(2, list.getCount());
		assertTrue(stored("AL100").getDate() > stored("AL101").getDate());
		// iconOf compares the resource id each row's image was created from.
		assertEquals(R.drawable.ic_alert_unread, iconOf(list, "Library opening hours"));
		assertEquals(R.drawable.ic_alert_read, iconOf(list, "Welcome back"));

		// click waits for the title, then walks up to the list row and performs an item click on
		// it.
		driver.click("Library opening hours");
		driver.waitFor("the alert", () -> home.findViewById(R.id.deletealert) != null);
		assertTrue(driver.texts().contains("Library opening hours"));
		// updateAlerts runs on every poll so the local store is refreshed; stored is only
		// consulted when it returns true.
		driver.waitFor("the platform to have it read", () -> app.updateAlerts() && stored("AL100").isRead());

		home.findViewById(R.id.deletealert).performClick();
		// Deleting asks for confirmation; the latest alert dialog's positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The list is looked up afresh on each poll because the screen goes back to the list; its
		// count drops from 2 to 1.
		driver.waitFor("the list without it", () -> home.findViewById(R.id.lvList) != null && ((ListView) home.findViewById(R.id.lvList)).getCount() == 1);
		assertTrue(driver.texts().contains("Welcome back"));
		// After a refresh AL100 is gone from the store while AL101 remains, so only the chosen
		// alert was removed.
		driver.waitFor("the platform to have deleted it", () -> app.updateAlerts() && stored("AL100") == null && stored("AL101") != null);
	}

	/** A data message with openAlerts refreshes the alerts and posts a notification; its tap opens the alerts. */
	@Test
	public void pushWithOpenAlertsPostsANotificationThatOpensTheAlerts() throws Exception {
		CampusmMessagingService service = Robolectric.setupService(CampusmMessagingService.class);
		RemoteMessage message = new RemoteMessage.Builder("stub@fcm.googleapis.com")
				.addData("category", "ALERT").addData("openAlerts", "true").addData("payload", "Exam timetable published").build();
		// The message is delivered on a separate thread and join waits for it, so the notification
		// is already posted when the asserts run.
		Thread delivery = new Thread(() -> service.onMessageReceived(message));
		delivery.start();
		delivery.join();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's text is the message's payload field.
		assertEquals("Exam timetable published", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The app is in front: the device lists its task, FragmentHolder at the base.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, FragmentHolder.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The notification's content intent is replayed through the broker activity. waitForText
		// reads the current activity's views, so current is pointed back at home, where the alert
		// list is expected.
		driver.start(shadowOf(posted.contentIntent).getSavedIntent(), FCMNotificationBroker.class);
		driver.current = home;
		driver.waitForText("Library opening hours");
	}

	/**
	 * Only the list's laid-out children are searched; a row that is not laid out is not found and
	 * ends in an AssertionError.
	 */
	private static int iconOf(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString())) {
				return shadowOf(((ImageView) row.findViewById(R.id.ivImage)).getDrawable()).getCreatedFromResId();
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Scans all stored alerts and returns null when the code is absent, which the deletion check
	 * relies on.
	 */
	private Alert stored(String code) {
		for (Alert alert : app.dh.getAlerts(null)) {
			if (code.equals(alert.getCode())) return alert;
		}
		return null;
	}
}
