/*
 * Copies each non-empty registration value into the cmApp object, clears its input field and,
 * except for the password, shows the new value as the field's hint. It then stores the selected
 * profile id and saves the app state. After that it either shows a success dialog whose OK button
 * closes the registering activity and any open LoginFromAnonUser, or, when switching a guest
 * profile, calls RegisterAnonUser.selectProfile directly.
 */
package com.pelnobex.campusm.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

class SaveRegistrationTask implements Runnable {

	final private RegisterAnonUser r;
	final private cmApp app;
	final private String password;
	final private String email;
	final private String firstName;
	final private String surname;
	final private EditText passwordField;
	final private EditText emailField;
	final private EditText firstNameField;
	final private EditText surnameField;

	SaveRegistrationTask(RegisterAnonUser r, String password, cmApp app, EditText passwordField, String email, EditText emailField, String firstName, EditText firstNameField, String surname, EditText surnameField) {
		this.r = r;
		this.password = password;
		this.app = app;
		this.passwordField = passwordField;
		this.email = email;
		this.emailField = emailField;
		this.firstName = firstName;
		this.firstNameField = firstNameField;
		this.surname = surname;
		this.surnameField = surnameField;
	}

	public void run() {
		// An empty string means the field was left blank, so the value already stored on the app
		// is kept. The password gets no hint, so it is not shown back in the field.
		if (!password.equals("")) {
			app.password = password;
			passwordField.setText("");
		}
		if (!email.equals("")) {
			app.email = email;
			emailField.setText("");
			emailField.setHint(app.email);
		}
		if (!firstName.equals("")) {
			app.firstName = firstName;
			firstNameField.setText("");
			firstNameField.setHint(app.firstName);
		}
		if (!surname.equals("")) {
			app.surname = surname;
			surnameField.setText("");
			surnameField.setHint(app.surname);
		}
		// The profile id is set whether or not any field changed, and before saveState so that it
		// is persisted.
		app.profileId = r.selectProfileId;
		app.saveState();

		if (!r.isForSwitchingGuestProfile) {
			new AlertDialog.Builder(r).setMessage(DataHelper.getDatabaseString(r.getString(R.string.lp_register_successfully))).setPositiveButton(DataHelper.getDatabaseString(r.getString(R.string.lp_OK)),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							r.setResult(Activity.RESULT_OK);
							r.finish();
							if (LoginFromAnonUser.getInstance() != null) LoginFromAnonUser.getInstance().finish();
						}
					}).show();
		}
		else RegisterAnonUser.selectProfile(r, r.selectProfileId, true);
	}

}
