/*
 * An Android screen where staff fill in a prospective student's details and submit them. onCreate
 * fills the spinners from resource arrays, prefills name and email from the application object,
 * and wires the date-of-birth field to a date picker. The six subject spinners share one listener
 * class that rebuilds every subject list, so a subject picked in one spinner disappears from the
 * other five. Tapping save checks the required fields in a fixed order, gathers every value into a
 * string map, checks the network, shows a progress dialog and starts a background thread.
 * submitDetails stores the map through the application and posts a success or failure runnable to
 * the UI thread. A back press asks for confirmation once anything beyond the prefilled values has
 * been entered.
 */
package com.pelnobex.campusm.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import app.helpers.AppHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class StaffsEnterStudentDetails extends AppCompatActivity implements
		View.OnClickListener {

	/**
	 * The chosen date of birth as Calendar fields, with month zero-based (0 is January). It seeds
	 * the date picker and is also rebuilt into the submitted dateOfBirth, so the map never reads
	 * the formatted text in the dob field.
	 */
	private int year, month, dayOfMonth;
	/**
	 * Shared between onClick, which creates it, and the two result runnables, which dismiss it and
	 * reset it to null; null means no progress dialog is showing.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Each subject spinner gets its own instance, but every instance does the same work: whichever
	 * spinner changed, all six lists are rebuilt from the current selections.
	 */
	public class subOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Fresh full copies are built on every call, so a subject filtered out earlier comes
			// back once no other spinner holds it.
			ArrayList<String>subjectArray1 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
			ArrayList<String>subjectArray2 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
			ArrayList<String>subjectArray3 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
			ArrayList<String>subjectArray4 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
			ArrayList<String>subjectArray5 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
			ArrayList<String>subjectArray6 = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
			Spinner spinner1 = (Spinner) findViewById(R.id.subject1);
			Spinner spinner2 = (Spinner) findViewById(R.id.subject2);
			Spinner spinner3 = (Spinner) findViewById(R.id.subject3);
			Spinner spinner4 = (Spinner) findViewById(R.id.subject4);
			Spinner spinner5 = (Spinner) findViewById(R.id.subject5);
			Spinner spinner6 = (Spinner) findViewById(R.id.subject6);
			// All six selections are read before any adapter is changed, so every filter below
			// works from the same snapshot.
			String s1 = (String) spinner1.getSelectedItem();
			String s2 = (String) spinner2.getSelectedItem();
			String s3 = (String) spinner3.getSelectedItem();
			String s4 = (String) spinner4.getSelectedItem();
			String s5 = (String) spinner5.getSelectedItem();
			String s6 = (String) spinner6.getSelectedItem();
			// Each spinner offers every subject except those picked in the other spinners
			for (int i = subjectArray1.size() - 1; i > 0; i--) {
				 // Walking from the end keeps removals from shifting entries not yet visited. The
				 // loop stops above index 0, so the first entry, which the save and back checks
				 // treat as no choice, stays in every list. Example: with entries [E0, X, Y, Z],
				 // spinner2 on X and spinner3 on Y, spinner1's list becomes [E0, Z]: i=3 keeps Z,
				 // i=2 drops Y, i=1 drops X.
				 if (subjectArray1.get(i).equals(s2))subjectArray1.remove(i);
				 else if (subjectArray1.get(i).equals(s3))subjectArray1.remove(i);
				 else if (subjectArray1.get(i).equals(s4))subjectArray1.remove(i);
				 else if (subjectArray1.get(i).equals(s5))subjectArray1.remove(i);
				 else if (subjectArray1.get(i).equals(s6))subjectArray1.remove(i); 
			}
			// The adapter was built over its own ArrayList in onCreate, so clear and add change
			// that list, and notifyDataSetChanged redraws the spinner.
			subjectAdapter1.clear();
			for (int i =0; i < subjectArray1.size(); i++) {subjectAdapter1.add(subjectArray1.get(i));}
			subjectAdapter1.notifyDataSetChanged();
			// Positions shift after filtering, so the old selection is found again by its text;
			// the filter never removes a spinner's own pick unless another spinner holds the same
			// text.
			spinner1.setSelection(subjectArray1.indexOf(s1));
			for (int i = subjectArray2.size() - 1; i > 0; i--) {
				 if (subjectArray2.get(i).equals(s1))subjectArray2.remove(i);
				 else if (subjectArray2.get(i).equals(s3))subjectArray2.remove(i);
				 else if (subjectArray2.get(i).equals(s4))subjectArray2.remove(i);
				 else if (subjectArray2.get(i).equals(s5))subjectArray2.remove(i);
				 else if (subjectArray2.get(i).equals(s6))subjectArray2.remove(i); 
			}
			subjectAdapter2.clear();
			for (int i =0; i < subjectArray2.size(); i++) {subjectAdapter2.add(subjectArray2.get(i));}
			subjectAdapter2.notifyDataSetChanged();
			spinner2.setSelection(subjectArray2.indexOf(s2));
			for (int i = subjectArray3.size() - 1; i > 0; i--) {
				 if (subjectArray3.get(i).equals(s1))subjectArray3.remove(i);
				 else if (subjectArray3.get(i).equals(s2))subjectArray3.remove(i);
				 else if (subjectArray3.get(i).equals(s4))subjectArray3.remove(i);
				 else if (subjectArray3.get(i).equals(s5))subjectArray3.remove(i);
				 else if (subjectArray3.get(i).equals(s6))subjectArray3.remove(i); 
			}
			subjectAdapter3.clear();
			for (int i =0; i < subjectArray3.size(); i++) {subjectAdapter3.add(subjectArray3.get(i));}
			subjectAdapter3.notifyDataSetChanged();
			spinner3.setSelection(subjectArray3.indexOf(s3));
			for (int i = subjectArray4.size() - 1; i > 0; i--) {
				 if (subjectArray4.get(i).equals(s1))subjectArray4.remove(i);
				 else if (subjectArray4.get(i).equals(s2))subjectArray4.remove(i);
				 else if (subjectArray4.get(i).equals(s3))subjectArray4.remove(i);
				 else if (subjectArray4.get(i).equals(s5))subjectArray4.remove(i);
				 else if (subjectArray4.get(i).equals(s6))subjectArray4.remove(i); 
			}
			subjectAdapter4.clear();
			for (int i =0; i < subjectArray4.size(); i++) {subjectAdapter4.add(subjectArray4.get(i));}
			subjectAdapter4.notifyDataSetChanged();
			spinner4.setSelection(subjectArray4.indexOf(s4));
			for (int i = subjectArray5.size() - 1; i > 0; i--) {
				 if (subjectArray5.get(i).equals(s1))subjectArray5.remove(i);
				 else if (subjectArray5.get(i).equals(s2))subjectArray5.remove(i);
				 else if (subjectArray5.get(i).equals(s3))subjectArray5.remove(i);
				 else if (subjectArray5.get(i).equals(s4))subjectArray5.remove(i);
				 else if (subjectArray5.get(i).equals(s6))subjectArray5.remove(i); 
			}
			subjectAdapter5.clear();
			for (int i =0; i < subjectArray5.size(); i++) {subjectAdapter5.add(subjectArray5.get(i));}
			subjectAdapter5.notifyDataSetChanged();
			spinner5.setSelection(subjectArray5.indexOf(s5));
			for (int i = subjectArray6.size() - 1; i > 0; i--) {
				 if (subjectArray6.get(i).equals(s1))subjectArray6.remove(i);
				 else if (subjectArray6.get(i).equals(s2))subjectArray6.remove(i);
				 else if (subjectArray6.get(i).equals(s3))subjectArray6.remove(i);
				 else if (subjectArray6.get(i).equals(s4))subjectArray6.remove(i);
				 else if (subjectArray6.get(i).equals(s5))subjectArray6.remove(i); 
			}
			subjectAdapter6.clear();
			for (int i =0; i < subjectArray6.size(); i++) {subjectAdapter6.add(subjectArray6.get(i));}
			subjectAdapter6.notifyDataSetChanged();
			spinner6.setSelection(subjectArray6.indexOf(s6));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	/**
	 * Created in onCreate and refilled by subOnItemSelectedListener, each over a separate copy of
	 * the subject array.
	 */
	private ArrayAdapter<CharSequence> subjectAdapter1, subjectAdapter2, subjectAdapter3, subjectAdapter4, subjectAdapter5,subjectAdapter6;
	/**
	 * Replaced on every save that passes validation and the network check; it is the task run by
	 * the saveBackground thread.
	 */
	private Runnable saveTask;
	/**
	 * Must run on the UI thread because it touches dialogs; submitDetails posts it with
	 * runOnUiThread. Tapping OK on the success message closes the screen.
	 */
	private Runnable submitSuccessRunnable = new Runnable(){
		public void run(){
			if (progressDialog != null){
				// Any exception from dismiss is swallowed so the result message still appears; in
				// that case progressDialog keeps its old value because the reset is skipped.
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception ex){
					//do nothing
				}
			}
			new AlertDialog.Builder(StaffsEnterStudentDetails.this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_details_submitted_successfully))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();						
				}
				
			}).show();
		}
	};

	/**
	 * Same teardown as the success case, but OK has no action, so the filled-in form stays open
	 * for another try.
	 */
	private Runnable submitFailureRunnable = new Runnable(){
		public void run(){
			if (progressDialog != null){
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception ex){
					//do nothing
				}
			}
			new AlertDialog.Builder(StaffsEnterStudentDetails.this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_problem_submitting_details))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
		}
	};

	/**
	 * Static and given the activity explicitly; it passes the map to saveStudentData and picks a
	 * runnable from its boolean result. Posting through runOnUiThread lets it be called from a
	 * non-UI thread, since both runnables create dialogs.
	 */
	static void submitDetails(StaffsEnterStudentDetails me,HashMap <String, String> userDetails){
		cmApp appData = (cmApp) me.getApplication();
		if (appData.saveStudentData( userDetails)){
			me.runOnUiThread(me.submitSuccessRunnable);						
		} else {
			me.runOnUiThread(me.submitFailureRunnable);
		}
	}

	/**
	 * Stores the picked values before calling updateDobField, which reads them back from the
	 * activity; swapping the order would show the previous date.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int y, int m, int d) {
			year = y;
			month = m;
			dayOfMonth = d;
			updateDobField(StaffsEnterStudentDetails.this);
		}
	};

	/**
	 * Starts from the current date and time and overwrites only year, month and day, so the time
	 * of day stays the current one. Example: picking 1 March 2000 arrives as y=2000, m=2, d=1. The
	 * text is formatted by the application's getDateFormat under the key "dateFormat".
	 */
	static void updateDobField(StaffsEnterStudentDetails me) {
		cmApp appData = (cmApp) me.getApplication();
		EditText e = (EditText) me.findViewById(R.id.dob);
		// Build the chosen year/month/day
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, me.year);
		c.set(Calendar.MONTH, me.month);
		c.set(Calendar.DATE, me.dayOfMonth);
		e.setText(appData.getDateFormat("dateFormat", c.getTime(), me));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staffsenteruserdetails);
		// The title comes from the "desc" extra of the launching intent; the screen expects extras
		// to be present.
		setTitle(getIntent().getExtras().getString("desc"));

		// The title spinner is looked up by androidx.media.R.id.title; onBackPressed and onClick
		// use the same id, so all three must stay in step.
		Spinner spinner = (Spinner) findViewById(androidx.media.R.id.title);
		// These spinners use fixed lists straight from resources and are never filtered, unlike
		// the subject spinners below.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.title_array,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner = (Spinner) findViewById(R.id.gender);
		adapter = ArrayAdapter.createFromResource(this, R.array.gender_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner = (Spinner) findViewById(R.id.startyear);
		adapter = ArrayAdapter.createFromResource(this, R.array.startyear_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner = (Spinner) findViewById(R.id.doingnow);
		adapter = ArrayAdapter.createFromResource(this, R.array.doingnow_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		spinner = (Spinner) findViewById(R.id.wherehear);
		adapter = ArrayAdapter.createFromResource(this, R.array.wherehear_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		spinner = (Spinner) findViewById(R.id.typeofstudy);
		adapter = ArrayAdapter.createFromResource(this, R.array.studytype_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		Spinner subjectspinner1 = (Spinner) findViewById(R.id.subject1);
		Spinner subjectspinner2 = (Spinner) findViewById(R.id.subject2);
		Spinner subjectspinner3 = (Spinner) findViewById(R.id.subject3);
		Spinner subjectspinner4 = (Spinner) findViewById(R.id.subject4);
		Spinner subjectspinner5 = (Spinner) findViewById(R.id.subject5);
		Spinner subjectspinner6 = (Spinner) findViewById(R.id.subject6);
		
		// Each subject adapter needs its own mutable list; one shared list would make clear and
		// add on one adapter change all six spinners.
		ArrayList<CharSequence>subjects1 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		ArrayList<CharSequence>subjects2 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		ArrayList<CharSequence>subjects3 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		ArrayList<CharSequence>subjects4 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		ArrayList<CharSequence>subjects5 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));
		ArrayList<CharSequence>subjects6 = new ArrayList<CharSequence>(Arrays.asList(getResources().getStringArray(R.array.subject_array)));

		// Apply the adapter to the spinner
		subjectAdapter1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, subjects1);
		subjectAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectspinner1.setAdapter(subjectAdapter1);
		// Setting a listener on each spinner means a change in any one of them re-filters all six.
		subjectspinner1.setOnItemSelectedListener(new subOnItemSelectedListener());
		subjectAdapter2 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, subjects2);
		subjectAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectspinner2.setAdapter(subjectAdapter2);
		subjectspinner2.setOnItemSelectedListener(new subOnItemSelectedListener());
		subjectAdapter3 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, subjects3);
		subjectAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectspinner3.setAdapter(subjectAdapter3);
		subjectspinner3.setOnItemSelectedListener(new subOnItemSelectedListener());
		subjectAdapter4 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, subjects4);
		subjectAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectspinner4.setAdapter(subjectAdapter4);
		subjectspinner4.setOnItemSelectedListener(new subOnItemSelectedListener());
		subjectAdapter5 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, subjects5);
		subjectAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectspinner5.setAdapter(subjectAdapter5);
		subjectspinner5.setOnItemSelectedListener(new subOnItemSelectedListener());
		subjectAdapter6 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, subjects6);
		subjectAdapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectspinner6.setAdapter(subjectAdapter6);
		subjectspinner6.setOnItemSelectedListener(new subOnItemSelectedListener());

		EditText e = (EditText) findViewById(R.id.dob);
		// Seeds the picker at 1 January 1985; the dob text stays empty until a date is picked, so
		// the save check still demands a choice.
		year = 1985;
		month = 0;
		dayOfMonth = 1;
		// showDialog(0) asks onCreateDialog for the dialog on first use; the activity then keeps
		// and reuses that managed dialog.
		e.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the date picker
				showDialog(0);
			}
		});

		// Name and email are prefilled from the application object, and onBackPressed compares
		// against these same fields to decide whether anything was entered.
		cmApp appData = (cmApp) getApplicationContext();
		e = (EditText) findViewById(R.id.forename);
		e.setText(appData.firstName);
		e = (EditText) findViewById(R.id.surname);
		e.setText(appData.surname);
		e = (EditText) findViewById(R.id.email);
		e.setText(appData.email);

		Button b = (Button) findViewById(R.id.save);
		// The tag is what onClick checks to recognise the save button.
		b.setTag("save");
		b.setOnClickListener(this);
	}

	/**
	 * A plain message with a single OK button that only closes it.
	 */
	private void showAlert(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0, the date picker seeded from the current date fields, is known; any other id
		// gets null.
		switch (id) {
		case 0:
			return new DatePickerDialog(this, dateSetListener, year, month,
					dayOfMonth);
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// need to remove focus from whatever is currently focus. Should avoid
		// keyboard at startup of the activity.
		EditText e = (EditText) findViewById(R.id.forename);
		LinearLayout linearLayout_focus = (LinearLayout) findViewById(R.id.linearLayout_focus);
		e.clearFocus();

		linearLayout_focus.requestFocus();
	}

	@Override
	public void onBackPressed() {
		// Name and email count as untouched when empty or still equal to the prefilled values;
		// every other text field must be empty and every spinner must sit at position 0.
		cmApp appData = (cmApp) getApplication();
		EditText forename = (EditText) findViewById(R.id.forename);
		EditText surname = (EditText) findViewById(R.id.surname);
		EditText dob = (EditText) findViewById(R.id.dob);
		EditText email = (EditText) findViewById(R.id.email);
		EditText street1 = (EditText) findViewById(R.id.street1);
		EditText street2 = (EditText) findViewById(R.id.street2);
		EditText postcode = (EditText) findViewById(R.id.postcode);
		Spinner subject1 = (Spinner) findViewById(R.id.subject1);
		Spinner title = (Spinner) findViewById(androidx.media.R.id.title);
		Spinner gender = (Spinner) findViewById(R.id.gender);
		Spinner subject2 = (Spinner) findViewById(R.id.subject2);
		Spinner subject3 = (Spinner) findViewById(R.id.subject3);
		Spinner subject4 = (Spinner) findViewById(R.id.subject4);
		Spinner subject5 = (Spinner) findViewById(R.id.subject5);
		Spinner subject6 = (Spinner) findViewById(R.id.subject6);
		Spinner startYear = (Spinner) findViewById(R.id.startyear);
		Spinner doingNow = (Spinner) findViewById(R.id.doingnow);
		Spinner typeOfStudy = (Spinner) findViewById(R.id.typeofstudy);
		Spinner whereHear = (Spinner) findViewById(R.id.wherehear);
		EditText telNo = (EditText) findViewById(R.id.phonenumber);
		EditText mobileNo = (EditText) findViewById(R.id.mobile);
		EditText street3 = (EditText) findViewById(R.id.street3);
		EditText town = (EditText) findViewById(R.id.town);
		EditText county = (EditText) findViewById(R.id.county);

		// Nothing entered beyond the prefilled user details
		boolean unchanged = (AppHelpers.textEquals(forename, "") || forename.getText().toString().equals(appData.firstName))
				&& (AppHelpers.textEquals(surname, "") || surname.getText().toString().equals(appData.surname))
				&& AppHelpers.textEquals(dob, "")
				&& (AppHelpers.textEquals(email, "") || email.getText().toString().equals(appData.email))
				&& AppHelpers.textEquals(street1, "") && AppHelpers.textEquals(street2, "")
				&& AppHelpers.textEquals(street3, "") && AppHelpers.textEquals(town, "")
				&& AppHelpers.textEquals(county, "") && AppHelpers.textEquals(postcode, "")
				&& AppHelpers.textEquals(telNo, "") && AppHelpers.textEquals(mobileNo, "")
				&& subject1.getSelectedItemPosition() == 0 && title.getSelectedItemPosition() == 0
				&& gender.getSelectedItemPosition() == 0 && subject2.getSelectedItemPosition() == 0
				&& subject3.getSelectedItemPosition() == 0 && subject4.getSelectedItemPosition() == 0
				&& subject5.getSelectedItemPosition() == 0 && subject6.getSelectedItemPosition() == 0
				&& startYear.getSelectedItemPosition() == 0 && doingNow.getSelectedItemPosition() == 0
				&& typeOfStudy.getSelectedItemPosition() == 0 && whereHear.getSelectedItemPosition() == 0;

		// Yes calls StaffsEnterStudentDetails.super.onBackPressed directly, which skips this
		// override so the check does not run again; No just closes the dialog and keeps the form.
		if (!unchanged) {
			new AlertDialog.Builder(this).setTitle("Are you sure you wish to cancel?")
					.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_warningFor_unsavedInfo_willBeLost)))
					.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_Yes)),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									StaffsEnterStudentDetails.super.onBackPressed();
								}
							})
					.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_No)), null).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();

		// Only the save button sets this listener, and it dispatches on the tag set in onCreate.
		if (tag.equals("save")) {
			// Check if the user is happy
			EditText forename = (EditText) StaffsEnterStudentDetails.this
					.findViewById(R.id.forename);
			// Checks run in a fixed order (forename, surname, date of birth, email, street1,
			// street2, postcode, subject1). The first failure shows one alert, usually moves focus
			// to the field, and returns, so the user sees one problem at a time.
			if (AppHelpers.textEquals(forename, "")) {
				showAlert(DataHelper.getDatabaseString(getString(R.string.lp_information_missing)), DataHelper.getDatabaseString(getString(R.string.lp_please_enter_firstName)));
				forename.requestFocus();
				return;
				
			}

			EditText surname = (EditText) StaffsEnterStudentDetails.this
					.findViewById(R.id.surname);
			if (AppHelpers.textEquals(surname, "")) {
				showAlert(DataHelper.getDatabaseString(getString(R.string.lp_information_missing)), DataHelper.getDatabaseString(getString(R.string.lp_please_enter_lastName)));
				surname.requestFocus();
				return;
				
			}

			EditText dob = (EditText) StaffsEnterStudentDetails.this
					.findViewById(R.id.dob);

			if (AppHelpers.textEquals(dob, "")) {
				// Unlike the other checks, focus is not moved here; the OK button goes to
				// StaffsDialogClickListener with this activity.
				new AlertDialog.Builder(StaffsEnterStudentDetails.this)
						.setTitle(
								DataHelper
										.getDatabaseString(getString(R.string.lp_information_missing)))
						.setMessage(
								DataHelper.getDatabaseString(getString(R.string.lp_enter_DOB)))
						.setPositiveButton(
								DataHelper.getDatabaseString(getString(R.string.lp_OK)),
								new StaffsDialogClickListener(
										StaffsEnterStudentDetails.this)).show();
				return;
			}

			EditText email = (EditText) StaffsEnterStudentDetails.this
					.findViewById(R.id.email);
			// Email only has to be non-empty and contain "@": "a@b" passes, while "ab" or an empty
			// field fails.
			if (AppHelpers.textEquals(email, "")
					|| !email.getText().toString().contains("@")) {
				showAlert(DataHelper.getDatabaseString(getString(R.string.lp_information_missing)), DataHelper.getDatabaseString(getString(R.string.lp_enter_valid_email)));
				email.requestFocus();
				return;
			}

						 
			EditText street1 = (EditText) findViewById(R.id.street1);
			if (AppHelpers.textEquals(street1, "")) {
				showAlert(DataHelper.getDatabaseString(getString(R.string.lp_information_missing)), DataHelper.getDatabaseString(getString(R.string.lp_enter_valid_addrLine1)));
				street1.requestFocus();
				return;
			}
			 
			EditText street2 = (EditText) findViewById(R.id.street2);
			if (AppHelpers.textEquals(street2, "")) {
				showAlert(DataHelper.getDatabaseString(getString(R.string.lp_information_missing)), DataHelper.getDatabaseString(getString(R.string.lp_enter_valid_addrLine2)));
				street2.requestFocus();
				return;
			}			

			EditText postcode = (EditText) findViewById(R.id.postcode);
			if (AppHelpers.textEquals(postcode, "")) {
				showAlert(DataHelper.getDatabaseString(getString(R.string.lp_information_missing)), DataHelper.getDatabaseString(getString(R.string.lp_enter_postCode)));
				postcode.requestFocus(); 
				return; 
			}

			Spinner s1 = (Spinner) findViewById(R.id.subject1);
			String sBBCSubject1 = (String) s1.getSelectedItem(); 
			// Subject1 is compared by its displayed text against the lp_not_specified string, not
			// by position as the other optional spinners are; its OK button goes to
			// SpinnerClickListener with that spinner.
			if (sBBCSubject1.equals(DataHelper.getDatabaseString(getString(R.string.lp_not_specified)))) {
				new AlertDialog.Builder(StaffsEnterStudentDetails.this)
				.setTitle(
						DataHelper
								.getDatabaseString(getString(R.string.lp_information_missing)))
				.setMessage(
						DataHelper.getDatabaseString(getString(R.string.lp_enter_subject1)))
				.setPositiveButton(
						DataHelper.getDatabaseString(getString(R.string.lp_OK)),
						new SpinnerClickListener(
								StaffsEnterStudentDetails.this,s1)).show();
				return;
			}
			
			// Title and course start year take whatever item is selected, even at position 0,
			// unlike the optional spinners that follow.
			String title = (String) ((Spinner) findViewById(androidx.media.R.id.title)).getSelectedItem();

			s1 = (Spinner) findViewById(R.id.gender);
			String gender = null;
			// At position 0 an optional spinner sends an empty string instead of the first entry's
			// text; from position 1 up it sends the displayed item.
			if (s1.getSelectedItemPosition() > 0) { gender = (String) s1.getSelectedItem(); }
			else { gender = ""; }
			s1 = (Spinner) findViewById(R.id.subject2);
			String sBBCSubject2 = null;
			if (s1.getSelectedItemPosition() > 0) { sBBCSubject2 = (String) s1.getSelectedItem(); }
			else { sBBCSubject2 = ""; }
			s1 = (Spinner) findViewById(R.id.subject3);
			String sBBCSubject3 = null;
			if (s1.getSelectedItemPosition() > 0) { sBBCSubject3 = (String) s1.getSelectedItem(); }
			else { sBBCSubject3 = ""; }
			s1 = (Spinner) findViewById(R.id.subject4);
			String sBBCSubject4 = null;
			if (s1.getSelectedItemPosition() > 0) { sBBCSubject4 = (String) s1.getSelectedItem(); }
			else { sBBCSubject4 = ""; }
			s1 = (Spinner) findViewById(R.id.subject5);
			String sBBCSubject5 = null;
			if (s1.getSelectedItemPosition() > 0) { sBBCSubject5 = (String) s1.getSelectedItem(); }
			else { sBBCSubject5 = ""; }
			s1 = (Spinner) findViewById(R.id.subject6);
			String sBBCSubject6 = null;
			if (s1.getSelectedItemPosition() > 0) { sBBCSubject6 = (String) s1.getSelectedItem(); }
			else { sBBCSubject6 = ""; }
			s1 = (Spinner) findViewById(R.id.startyear);
			String courseStartYear = (String) s1.getSelectedItem();
			s1 = (Spinner) findViewById(R.id.doingnow);
			String sCurrentCourse = null;
			if (s1.getSelectedItemPosition() > 0) { sCurrentCourse = (String) s1.getSelectedItem(); }
			else { sCurrentCourse = ""; }
			s1 = (Spinner) findViewById(R.id.typeofstudy);
			String sTypeOfStudy = null;
			if (s1.getSelectedItemPosition() > 0) { sTypeOfStudy = (String) s1.getSelectedItem(); }
			else { sTypeOfStudy = ""; }
			s1 = (Spinner) findViewById(R.id.wherehear);
			String sWhereHear = null;
			if (s1.getSelectedItemPosition() > 0) { sWhereHear = (String) s1.getSelectedItem(); }
			else { sWhereHear = ""; }

			
			// The submitted date of birth is rebuilt from the picker fields with the current time
			// of day, in the same way as updateDobField.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DATE, dayOfMonth);
			
			EditText sTelNo = (EditText) findViewById(R.id.phonenumber);
			EditText sMobileNo = (EditText) findViewById(R.id.mobile);
			 
			EditText sAddressLine3 = (EditText) findViewById(R.id.street3);
			EditText sAddressLine4 = (EditText) findViewById(R.id.town);
			EditText sAddressLine5 = (EditText) findViewById(R.id.county);
			
			 CheckBox sEUCitizen = (CheckBox) findViewById(R.id.ukeucitizen);
			 CheckBox sUKResident = (CheckBox) findViewById(R.id.permanent);
			 CheckBox sCompetition = (CheckBox) findViewById(R.id.prizedraw);
			 CheckBox sRequestedSubjectInfo = (CheckBox) findViewById(R.id.sendguide);
			 CheckBox sPlaceBooking = (CheckBox) findViewById(R.id.placebooking);
			 CheckBox sCOnsentBox = (CheckBox) findViewById(R.id.moreinfo);
			

			// Collect the details to submit.
			HashMap<String, String> updateDb = new HashMap<String,String>();
	
			// The submission time, formatted with toServiceString in the same way as dateOfBirth.
			updateDb.put("currentDateTime", TTCalendarUtilKt.toServiceString(Calendar.getInstance()));
			updateDb.put("title",title);
			updateDb.put("firstName",forename.getText().toString());
			updateDb.put("lastName",surname.getText().toString());
			updateDb.put("sex",gender);
			updateDb.put("dateOfBirth", TTCalendarUtilKt.toServiceString(c));
			updateDb.put("emailAddress",email.getText().toString());
			updateDb.put("telNo",sTelNo.getText().toString());
			updateDb.put("mobileNo",sMobileNo.getText().toString());
			updateDb.put("addressLine1",street1.getText().toString());
			updateDb.put("addressLine2",street2.getText().toString());
			updateDb.put("addressLine3",sAddressLine3.getText().toString());
			updateDb.put("addressLine4",sAddressLine4.getText().toString());
			updateDb.put("addressLine5",sAddressLine5.getText().toString());
			updateDb.put("postCode",postcode.getText().toString());

			// Check boxes are sent as "Y" when ticked and "N" otherwise.
			updateDb.put("euCitizen",sEUCitizen.isChecked()?"Y":"N");
			updateDb.put("ukResident",sUKResident.isChecked()?"Y":"N");

			updateDb.put("subject1",sBBCSubject1);
			updateDb.put("subject2",sBBCSubject2);
			updateDb.put("subject3",sBBCSubject3);
			updateDb.put("subject4",sBBCSubject4);
			updateDb.put("subject5",sBBCSubject5);
			updateDb.put("subject6",sBBCSubject6);
			updateDb.put("courseStartYear",courseStartYear);
			updateDb.put("currentCourse",sCurrentCourse);
			updateDb.put("studyInterest",sTypeOfStudy);			
			updateDb.put("whereDidYouHearAboutUs",sWhereHear);
			
			updateDb.put("competition",sCompetition.isChecked()?"Y":"N");
			
			updateDb.put("requestedSubjectInfo",sRequestedSubjectInfo.isChecked()?"Y":"N");
			updateDb.put("placeBooking",sPlaceBooking.isChecked()?"Y":"N");
			updateDb.put("contactConsent",sCOnsentBox.isChecked()?"Y":"N");
			
			// If the network's not there. Inform the user about that.
			if (!NetworkHelper.isNetworkConnected(this)) {
				showAlert(DataHelper.getDatabaseString(getString(R.string.lp_network_missing)), DataHelper
						.getDatabaseString(getString(R.string.lp_mustBConnected_toSubmitEntry)));
				return;

			}
			// The progress dialog is assigned before the thread starts, so whichever result
			// runnable runs later finds it to dismiss. The dialog is indeterminate and stays up
			// until one of those runnables closes it.
			saveTask = new PopulateRunnable(this,updateDb);
			progressDialog = ProgressDialog.show(this,
					DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
					DataHelper.getDatabaseString(getString(R.string.lp_submitting_details)), true);
			Thread savedata = new Thread(null, saveTask, "saveBackground");
			savedata.start();
		}
	} 
}
