/*
 * Tests the staff form that enters a student's details, and the app's biometric lock. Each test
 * signs in through a new AppDriver. The form tests open the form from the home WebView's menu
 * link, fill it, and read both the screen and PlatformServer.students, which starts with one
 * entry. The lock test marks the device secure and turns the lock on at first sign-in. It then
 * fakes time away by moving back the saved background timestamp while the shell is stopped, and
 * answers the keyguard's confirm-credential request.
 */
package com.pelnobex.campusm.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;


import com.pelnobex.campusm.AppDriver;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.StaffsEnterStudentDetails;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.stub.PlatformServer;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Staff enter a student's details (menu SENTRY, createStudent); the app lock (useBiometrics in /startup). */
@RunWith(RobolectricTestRunner.class)
public class StaffAndLockTest {

	AppDriver driver;
	/**
	 * The Robolectric application, used for system services and for the lock's saved state.
	 */
	cmApp app = (cmApp) RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		driver.stop();
		// This flag is static and keeps its value across tests, so it is set back to true after
		// each one.
		FragmentHolder.askForBiometricOnResume = true;
	}

	@Test
	public void staffEnterAStudentAndTheServerKeepsThem() throws Exception {
		Activity form = openForm();
		fill(form, "lee.new@example.test", true);
		driver.tap("Save");
		assertTrue(driver.texts().contains(text(R.string.lp_details_submitted_successfully)));
		// The newest student is the last entry in the list.
		Map<String, String> kept = PlatformServer.students.get(PlatformServer.students.size() - 1);
		assertEquals("lee.new@example.test", kept.get("emailAddress"));
		assertEquals("Ash", kept.get("firstName"));
		// Only the first ten characters of the stored date are compared, in yyyy-MM-dd form.
		assertEquals("2005-05-17", kept.get("dateOfBirth").substring(0, 10));
		// enteredBy holds the signed-in staff member's id, which is not typed into the form.
		assertEquals("5101", kept.get("enteredBy"));
	}

	@Test
	public void aDateOfBirthLeftEmptyIsRefusedAndThePickerOpens() throws Exception {
		Activity form = openForm();
		fill(form, "lee.new@example.test", false);
		driver.tap("Save");
		assertTrue(driver.texts().contains(text(R.string.lp_enter_DOB)));
		// Still one student: the refused form sent nothing to the server.
		assertEquals(1, PlatformServer.students.size());
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle();
		// Confirming the message opens the date picker, so the missing date can be chosen.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
	}

	@Test
	public void aStudentTheServerAlreadyHasIsRefused() throws Exception {
		Activity form = openForm();
		fill(form, "kim.known@example.test", true);
		driver.tap("Save");
		assertTrue(driver.texts().contains(text(R.string.lp_problem_submitting_details)));
		assertEquals(1, PlatformServer.students.size());
		// A refused save keeps the form open so the details can be corrected.
		assertFalse(form.isFinishing());
	}

	@Test
	public void afterTheTimeoutAwayTheLockShowsAndTheConfirmedCredentialLetsThePersonIn() throws Exception {
		// The device reports a secure lock screen before sign-in, and the first sign-in then
		// offers to turn the lock on.
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		Activity lock = signIn("bea.locked@pelnobex.test", "staff2");
		assertTrue(lock instanceof BiometricActivity); // first time: the offer to turn the lock on
		lock.findViewById(R.id.btnEnableBiometrics).performClick();
		confirm(lock);
		assertTrue(driver.current instanceof FragmentHolder);

		leaveAndComeBack(Duration.ofSeconds(30));
		assertTrue(driver.current instanceof FragmentHolder); // within biometricsTimeout (60 s): no lock
		// 61 seconds is past the 60-second timeout, so coming back shows the lock.
		leaveAndComeBack(Duration.ofSeconds(61));
		assertTrue(driver.current instanceof BiometricActivity);
		confirm(driver.current);
		assertTrue(BiometricActivity.getUserAuthenticationStatus(app));
	}

	/** The keyguard's confirm-credential screen answers OK, and the lock screen closes. */
	void confirm(Activity lock) {
		// The lock screen asks the keyguard for the device credential with a for-result intent,
		// and answering RESULT_OK with no data confirms it.
		Intent prompt = shadowOf(lock).getNextStartedActivityForResult().intent;
		assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.getAction());
		shadowOf(lock).receiveResult(prompt, Activity.RESULT_OK, null);
		assertTrue(lock.isFinishing());
		// The lock screen finishing does not move driver.current, so it is pointed at the newest
		// shell by hand.
		driver.current = holder().get();
	}

	ActivityController<? extends Activity> holder() {
		// Takes the last FragmentHolder controller the driver holds, so the newest shell is used;
		// get() throws when there is none.
		return driver.controllers.stream().filter(c -> c.get() instanceof FragmentHolder).reduce((a, b) -> b).get();
	}

	/** Another app comes to the front for a while, then the person comes back to this one. */
	void leaveAndComeBack(Duration away) {
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.example.other", "Other");
		// Another app's task is put on top while the shell pauses and stops, so the app finds
		// itself in the background.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other));
		holder().pause().stop();
		// the app times the absence with the real clock: the time it saved on leaving is moved back by the time away
		BiometricActivity.saveBiometricBackgroundTimestamp(app, BiometricActivity.getBiometricBackgroundTimestamp(app) - away.toMillis());
		// The task list is emptied before the return, so no other app is on top when the shell
		// resumes.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
		holder().restart().resume();
		driver.settle();
	}

	Activity signIn(String email, String password) throws Exception {
		driver = new AppDriver();
		driver.launch();
		// Opens the Staff group's sign-in screen, fills the fields directly and clicks login. It
		// returns whatever activity settles on top, the home page or the lock offer.
		driver.tap("Staff");
		((EditText) driver.current.findViewById(R.id.email)).setText(email);
		((EditText) driver.current.findViewById(R.id.password)).setText(password);
		driver.current.findViewById(R.id.login).performClick();
		return driver.settle();
	}

	/** Ash (staff) signs in and taps the home page's "Enter student details" (menu 4001, SENTRY). */
	Activity openForm() throws Exception {
		FragmentHolder home = (FragmentHolder) signIn("ash.staff@pelnobex.test", "staff1");
		WebView web = home.findViewById(R.id.webview);
		// The menu link is handed to the WebView client the way the home page would send it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "campusm://menu?menucode=4001");
		Activity form = driver.settle();
		assertTrue(form instanceof StaffsEnterStudentDetails);
		assertEquals("Enter student details", form.getTitle().toString());
		return form;
	}

	/** Name and the staff member's email come filled in; the rest as a member of staff types it. */
	void fill(Activity form, String email, boolean withDob) {
		((EditText) form.findViewById(R.id.email)).setText(email);
		if (withDob) {
			// Clicking the date field opens a picker, the newest dialog, and its positive button
			// sets the date.
			form.findViewById(R.id.dob).performClick();
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// DatePicker months start at zero, so month 4 is May and the date becomes 2005-05-17.
			picker.updateDate(2005, 4, 17);
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		((EditText) form.findViewById(R.id.street1)).setText("1 High Street");
		((EditText) form.findViewById(R.id.street2)).setText("Old Town");
		((EditText) form.findViewById(R.id.postcode)).setText("PX1 2AB");
		((Spinner) form.findViewById(R.id.subject1)).setSelection(1);
		// Settling after the spinner choice lets the form update before Save is tapped.
		driver.settle();
	}

	String text(int id) {
		// Passes the string resource through DataHelper.getDatabaseString, so the expected text is
		// the same as the message the screen shows.
		return DataHelper.getDatabaseString(app.getString(id));
	}
}
