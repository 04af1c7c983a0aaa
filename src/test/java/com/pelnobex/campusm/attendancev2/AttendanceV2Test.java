package com.pelnobex.campusm.attendancev2;

import static com.pelnobex.campusm.webapp.WebPages.top;
import static com.pelnobex.campusm.webapp.WebPages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;
import android.webkit.WebView;

import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.jobServices.DownloadStudentListJobService;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.stub.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

/** Attendance v2: the web product's student and lecturer pages, the student list, reminders. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceV2Test {

	AppDriver driver;
	cmApp app;
	/**
	 * Pages are expected under this base; each test appends its screen name, such as
	 * "attendance-student".
	 */
	String base = "http://127.0.0.1:" + PlatformServer.port() + "/campusm/attendance/";

	@Before
	public void start() throws Exception {
		driver = new AppDriver();
	}

	@After
	public void stop() {
		driver.stop();
	}

	/** Signs in, opens the attendance page by this campusm:// URL from the home page, and plays the page's ready call until the week's classes are pushed to it. */
	private WebView openPage(String username, String password, String url, String screen) {
		// Student and lecturer both sign in through the same group; the username decides the role.
		driver.signIn("Students and staff", username, password);
		app = (cmApp) RuntimeEnvironment.getApplication();
		driver.openFromHome(url);
		FragmentHolder holder = (FragmentHolder) driver.current;
		// The fragment appears only after the app's threads have worked, so it is polled for.
		driver.waitFor("the attendance screen", () -> top(holder) instanceof AttendanceV2Fragment);
		WebView page = webView(top(holder).getView());
		// The web view must have been pointed at the product screen, for example base +
		// "attendance-lecturer".
		assertEquals(base + screen, shadowOf(page).getLastLoadedUrl());
		// The page's ready message. The app answers by pushing its state, and the wait ends once
		// that state holds the class TT-NET.
		load(page, "campusm://mawi/ready");
		driver.waitFor("the classes", () -> state(page).contains("\"eventRef\":\"TT-NET\""));
		return page;
	}

	private void load(WebView page, String url) {
		// The client gets the URL as if the page had loaded it; settling lets the app's work and
		// any pushed state complete.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		driver.settle();
	}

	/** The state the app last pushed to the page (_mawiSetState). */
	private static String state(WebView page) {
		// String.valueOf turns a null (nothing evaluated yet) into "null", so the contains checks
		// fail instead of throwing.
		return String.valueOf(shadowOf(page).getLastEvaluatedJavascript());
	}

	@Test
	public void studentChecksInWithTheClassCode() {
		WebView page = openPage("jstudent", "letmein", "campusm://menu?menucode=2006", "attendance-student");
		// Before any check-in, the pushed state has no status field.
		assertFalse(state(page).contains("\"status\""));

		// otc is the class code: 4821 ends in the present state here, while 1111 in the next test
		// is refused.
		load(page, "campusm://attendance/student/checkin?eventRef=TT-NET&otc=4821");
		driver.waitFor("the checked-in state", () -> state(page).contains("\"status\":\"present\""));
		// Exactly one request is kept, with otc 4821 and checkInType "0". This differs from the
		// "1" the lecturer's check-in by email sends below.
		List<Map<String, String>> kept = PlatformServer.kept("attendanceCheckInRequest");
		assertEquals(1, kept.size());
		assertEquals("4821", kept.get(0).get("otc"));
		assertEquals("0", kept.get(0).get("checkInType"));
	}

	@Test
	public void wrongCodeGetsTheCheckInError() {
		WebView page = openPage("jstudent", "letmein", "campusm://menu?menucode=2006", "attendance-student");

		load(page, "campusm://attendance/student/checkin?eventRef=TT-NET&otc=1111");
		// A refused code shows the app's unknown-error string, leaves nothing kept at the server
		// and adds no status to the state.
		driver.waitForText(app.getString(R.string.lp_unknownError));
		assertTrue(PlatformServer.kept("attendanceCheckInRequest").isEmpty());
		assertFalse(state(page).contains("\"status\""));
	}

	@Test
	public void lecturerFetchesTheStudentListOfAClass() throws Exception {
		WebView page = openPage("astaff", "staffpass", "campusm://productscreen/attendance/attendance-lecturer", "attendance-lecturer");

		// before the list is fetched, a student is checked in by email
		load(page, "campusm://attendance/lecturer/checkin?eventRef=TT-NET&email=j.student@pelnobex.test");
		// The lecturer's check-in reaches the server asynchronously, so the test waits for the
		// kept request.
		driver.waitFor("the lecturer's check-in", () -> PlatformServer.kept("attendanceCheckInRequest").size() == 1);
		assertEquals("1", PlatformServer.kept("attendanceCheckInRequest").get(0).get("checkInType"));

		load(page, "campusm://attendance/lecturer/fetch-students?eventRef=TT-NET");
		// fetch-students schedules job 101. Its extras come from the pending job and go straight
		// to the job service, as the scheduler would hand them.
		PersistableBundle extras = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(101).getExtras();
		Robolectric.setupService(DownloadStudentListJobService.class).onStartJob(jobParameters(extras));
		// Both the student's last name and email must reach the page, and studentsFetching must be
		// false once the list is in.
		driver.waitFor("the students", () -> state(page).contains("\"lastName\":\"Learner\"") && state(page).contains("\"email\":\"j.student@pelnobex.test\""));
		assertTrue(state(page).contains("\"studentsFetching\":false"));
	}

	@Test
	public void reminderAlarmPostsItsNotificationWhichOpensTheCheckIn() throws Exception {
		openPage("jstudent", "letmein", "campusm://menu?menucode=2006", "attendance-student");
		// Leaves the attendance page, so the notification's tap below has to open it again.
		driver.current.onBackPressed();
		driver.settle();

		ShadowAlarmManager.ScheduledAlarm reminder = null;
		int reminders = 0;
		// Keeps alarms whose intent data has the ATM2Reminder scheme and names event TT-NET; an
		// alarm without an operation gets empty data and never matches.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			String data = alarm.operation == null ? "" : String.valueOf(shadowOf(alarm.operation).getSavedIntent().getData());
			if (data.startsWith("ATM2Reminder://") && data.contains("eventID=TT-NET")) {
				reminder = alarm;
				reminders++;
			}
		}
		// the stand-in's second template has no padding and is skipped
		assertEquals(1, reminders);
		// The reminder is scheduled for the future; it is fired here by sending its pending
		// intent, and the notification is posted asynchronously.
		assertTrue(reminder.getTriggerAtMs() > System.currentTimeMillis());
		reminder.operation.send();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		driver.waitFor("the reminder", () -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Check in to Networks", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Sending the content intent starts an activity, which settle follows; it must be a
		// FragmentHolder showing the student page.
		posted.contentIntent.send();
		FragmentHolder opened = (FragmentHolder) driver.settle();
		driver.waitFor("the check-in page", () -> top(opened) instanceof AttendanceV2Fragment);
		assertEquals(base + "attendance-student", shadowOf(webView(top(opened).getView())).getLastLoadedUrl());
	}

	/** The parameters the job scheduler hands a job: only its extras are read. */
	private static JobParameters jobParameters(PersistableBundle extras) throws Exception {
		// Picks the public constructor with the most parameters. Each argument is filled by type:
		// the extras for PersistableBundle, 0 for int, false for boolean and null otherwise.
		Constructor<?> c = JobParameters.class.getConstructors()[0];
		for (Constructor<?> other : JobParameters.class.getConstructors()) {
			c = other.getParameterCount() > c.getParameterCount() ? other : c;
		}
		Object[] args = new Object[c.getParameterCount()];
		for (int i = 0; i < args.length; i++) {
			Class<?> type = c.getParameterTypes()[i];
			args[i] = type == PersistableBundle.class ? extras : type == int.class ? 0 : type == boolean.class ? false : null;
		}
		return (JobParameters) c.newInstance(args);
	}
}
