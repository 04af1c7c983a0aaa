/*
 * Exercises the CAL timetable: each test signs in as a student, opens menu code 2001, picks the
 * Lectures calendar and waits for its week. One test works the options menu: the calendar filter,
 * the event details, and a date picker set 70 days ahead. The other inserts a beacon-equipped
 * room, refreshes the list, and fires the reminder alarm the refresh scheduled. reminder() finds
 * that alarm among those held by Robolectric's AlarmManager shadow, so the test can trigger it
 * without waiting for its time.
 */
package com.pelnobex.campusm.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarListFragment;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/** The timetable of the CAL service, its calendar filter, event details and class reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CalendarTest {

	AppDriver driver;
	cmApp app;

	/** Signs in as a student, opens the CAL menu item from the home page (the calendar list), then the week. */
	@Before
	public void openTimetable() throws Exception {
		driver = new AppDriver();
		driver.signIn("Students and staff", "jstudent", "letmein");
		app = (cmApp) RuntimeEnvironment.getApplication();
		driver.openFromHome("campusm://menu?menucode=2001");
		// The calendar list shows before any week, so the test waits for one of its entries before
		// choosing Lectures.
		driver.waitForText("Exams");
		driver.click("Lectures");
		driver.waitForText("Algorithms");
	}

	@After
	public void stop() {
		driver.stop();
	}

	/** This week's events of both calendars; unticking one hides its events; an event opens its details; a week without events shows its days only. */
	@Test
	public void weekFilterDetailsAndEmptyWeek() {
		// The exam appears only once the second calendar's events have loaded as well.
		driver.waitFor("both calendars' events", () -> driver.texts().contains("Databases exam"));

		driver.current.findViewById(R.id.btnMore).performClick();
		driver.click(app.getString(R.string.lp_selectCalendar));
		// Tapping Exams unticks that calendar, so after Done only Lectures' classes remain.
		driver.click("Exams");
		driver.click(app.getString(R.string.lp_done));
		assertTrue(driver.texts().contains("Algorithms"));
		assertFalse(driver.texts().contains("Databases exam"));

		driver.click("Algorithms");
		driver.waitForText("Lecture Theatre 1");
		driver.current.onBackPressed();
		// Settle lets the week view come back before the options menu is opened again.
		driver.settle();

		Calendar later = Calendar.getInstance();
		// A date 70 days ahead picks a week in which neither class runs.
		later.add(Calendar.DAY_OF_MONTH, 70);
		driver.current.findViewById(R.id.btnMore).performClick();
		driver.click(app.getString(R.string.lp_selectDate));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The header shows the chosen date as dd/MM/yyyy; waiting for it confirms that week has
		// loaded.
		driver.waitForText(new SimpleDateFormat("dd/MM/yyyy").format(later.getTime()));
		assertFalse(driver.texts().contains("Algorithms") || driver.texts().contains("Networks"));
	}

	/** A pull to refresh fetches the week again; the class in a beacon room gets a reminder whose alarm posts the check-in notification. */
	@Test
	public void reminderAlarmPostsItsNotification() throws Exception {
		HashMap<String, Object> room = new HashMap<>();
		room.put("posCode", "R204");
		room.put("desc", "Room 2.04");
		room.put("locRef", "R204");
		room.put("order", "1");
		room.put("beaconUdid", "B9407F30-F5F8-466E-AFF9-25556B57FE6D");
		// The room row gets a beaconUdid and goes in under the current profile, which makes the
		// class held there one that gets a check-in reminder.
		app.dh.insertPositions(new ArrayList<Object>(List.of(room)), app.profileId);
		// Among the pages held by the front content fragment's child manager, only the resumed
		// list page is refreshed, and the break keeps it to a single refresh.
		for (Fragment page : ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentById(R.id.fvFrontContent).getChildFragmentManager().getFragments()) {
			if (page instanceof CombiCalendarListFragment && page.isResumed()) {
				((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
				break;
			}
		}
		// The refresh schedules the reminder in the background, so the test polls the alarms until
		// it appears.
		driver.waitFor("the class reminder's alarm", () -> reminder() != null);
		assertTrue(reminder().getTriggerAtMs() > System.currentTimeMillis());
		// Sending the PendingIntent does what the AlarmManager would do when the trigger time
		// comes.
		reminder().operation.send();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification means the alarm posted this reminder and nothing else.
		driver.waitFor("the reminder notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Check-in event reminder for Networks", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	/** The first reminder alarm set for the Networks class, or null. */
	private ShadowAlarmManager.ScheduledAlarm reminder() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Alarms with no PendingIntent yield an empty string, which never matches.
			String data = alarm.operation == null ? "" : String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData());
			// Only the first reminder for TT-NET counts; any alarm whose data says
			// isSecondReminder=true is passed over.
			if (data.contains("eventID=TT-NET") && data.contains("isSecondReminder=false")) return alarm;
		}
		return null;
	}
}
