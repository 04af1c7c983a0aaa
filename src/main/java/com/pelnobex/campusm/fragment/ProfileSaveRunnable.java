/*
 * Applies submitted profile values to the app object after a successful update, then confirms this
 * and leaves the screen. Each of the four values replaces the app's copy only when it is not
 * empty, and its input field is cleared. For email, first name and surname the new value becomes
 * the field's hint, so the field shows what is now stored. State is saved once after all fields, a
 * success alert is shown, and going back is posted to the profile handler so it runs after this
 * runnable.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.widget.EditText;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ProfileSaveRunnable implements Runnable {

	/**
	 * Each submitted string is paired with the input field that gets cleared; all four strings
	 * must be non-null, because equals is called on each.
	 */
	final SettingsProfile profile;
	final String password;
	final EditText passwordField;
	final String email;
	final EditText emailField;
	final String firstName;
	final EditText firstNameField;
	final String surname;
	final EditText surnameField;

	ProfileSaveRunnable(SettingsProfile profile, String password, EditText passwordField,
			String email, EditText emailField, String firstName, EditText firstNameField,
			String surname, EditText surnameField) {
		this.profile = profile;
		this.password = password;
		this.passwordField = passwordField;
		this.email = email;
		this.emailField = emailField;
		this.firstName = firstName;
		this.firstNameField = firstNameField;
		this.surname = surname;
		this.surnameField = surnameField;
	}

	public void run() {
		// An empty string leaves the stored password untouched; unlike the other fields, the
		// password is never written into a hint.
		if (!password.equals("")) {
			profile.app.password = password;
			passwordField.setText("");
		}
		if (!email.equals("")) {
			profile.app.email = email;
			emailField.setText("");
			emailField.setHint(profile.app.email);
		}
		if (!firstName.equals("")) {
			profile.app.firstName = firstName;
			firstNameField.setText("");
			firstNameField.setHint(profile.app.firstName);
		}
		if (!surname.equals("")) {
			profile.app.surname = surname;
			surnameField.setText("");
			surnameField.setHint(profile.app.surname);
		}
		// The profile fragment's own password copy is dropped once the value has moved to the app
		// object.
		profile.password = null;
		// Saving happens once, after every non-empty field has been copied, so all changes are
		// stored together.
		profile.app.saveState();
		new AlertDialog.Builder(profile.getActivity())
				.setMessage(
						DataHelper.getDatabaseString(profile.getString(R.string.lp_updated_successfully)))
				.setPositiveButton(DataHelper.getDatabaseString(profile.getString(R.string.lp_OK)), null)
				.show();
		// Going back is queued on the handler instead of called here, so it runs only after this
		// runnable and the alert call have returned.
		profile.handler.post(new Runnable() {

			public void run() {
				profile.getActivity().onBackPressed();
			}
		});
	}
}
