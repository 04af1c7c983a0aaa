package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Personal details (screen 11): changes the name, email address and password of the signed-in
 * person with an updatePerson request. Blank fields are left out of the request and keep their
 * stored value, which the field shows as its hint. Done saves, Discard goes back.
 */
public class SettingsProfile extends Fragment
{
	cmApp			app;
	ProgressDialog	progressDialog;
	Handler			handler;
	/**
	 * The new password while an update is under way; ProfileSaveRunnable clears it.
	 */
	String			password;

	private EditText emailField;
	private EditText firstNameField;
	private EditText surnameField;
	private EditText passwordField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The registration form holds the same four fields; its register button is not used here.
		View rootView = inflater.inflate(R.layout.activity_register_anon_user, container, false);
		rootView.findViewById(R.id.register).setVisibility(View.GONE);

		app = (cmApp) getActivity().getApplication();
		// Created on the UI thread, so runnables posted from the update thread run there.
		handler = new Handler();

		((TextView) rootView.findViewById(R.id.tvFirstName)).setText(DataHelper.getDatabaseString(getString(R.string.lp_firstName)));
		((TextView) rootView.findViewById(R.id.tvLastName)).setText(DataHelper.getDatabaseString(getString(R.string.lp_lastName)));
		((TextView) rootView.findViewById(R.id.emaillabel)).setText(DataHelper.getDatabaseString(getString(R.string.lp_emailAddress)));
		((TextView) rootView.findViewById(R.id.passwordlabel)).setText(DataHelper.getDatabaseString(getString(R.string.lp_new_password)));

		emailField = (EditText) rootView.findViewById(R.id.email);
		firstNameField = (EditText) rootView.findViewById(R.id.firstname);
		surnameField = (EditText) rootView.findViewById(R.id.lastname);
		passwordField = (EditText) rootView.findViewById(R.id.newpassword);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		emailField.setHint(app.email);
		firstNameField.setHint(app.firstName);
		surnameField.setHint(app.surname);

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Profile Settings");
		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_personal_details)));
		((FragmentHolder) getActivity()).setDoneDiscardActionBar(new ProfileClickListener(this), new BackClickListener(this));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		((FragmentHolder) getActivity()).resetActionBar();
	}

	/**
	 * Sends the entered values on a background thread. With every field blank there is nothing to
	 * send and the screen just goes back.
	 */
	void attemptUpdate()
	{
		final String newPassword = passwordField.getText().toString();
		final String email = emailField.getText().toString().trim();
		final String firstName = firstNameField.getText().toString().trim();
		final String surname = surnameField.getText().toString().trim();

		if (newPassword.equals("") && email.equals("") && firstName.equals("") && surname.equals(""))
		{
			getActivity().onBackPressed();
			return;
		}
		if (!email.equals("") && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			new AlertDialog.Builder(getActivity())
					.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_valid_email)))
					.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
					.show();
			return;
		}
		// Offline: warn and return before any thread or progress dialog is created.
		if (!NetworkHelper.isNetworkConnected(getActivity()))
		{
			new AlertDialog.Builder(getActivity())
					.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_not_Connected)))
					.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toUpdatProfile)))
					.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
					.show();
			return;
		}

		password = newPassword;
		progressDialog = ProgressDialog.show(getActivity(), DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
				DataHelper.getDatabaseString(getString(R.string.lp_updating)), true);

		Runnable updateRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Document request = DocumentHelper.createDocument();
					Namespace dfNS = new Namespace("", "http://campusm.gw.com/campusm");
					Element updatePerson = request.addElement(new QName("updatePerson", dfNS));
					NetworkHelper.createdom4jElementWithContent(updatePerson, "personId", app.personId);
					NetworkHelper.createdom4jElementWithContent(updatePerson, "currentPassword", app.password);
					if (!newPassword.equals(""))
					{
						NetworkHelper.createdom4jElementWithContent(updatePerson, "newPassword", newPassword);
					}
					if (!email.equals(""))
					{
						NetworkHelper.createdom4jElementWithContent(updatePerson, "emailAddress", email);
					}
					if (!firstName.equals(""))
					{
						NetworkHelper.createdom4jElementWithContent(updatePerson, "firstName", firstName);
					}
					if (!surname.equals(""))
					{
						NetworkHelper.createdom4jElementWithContent(updatePerson, "surname", surname);
					}

					ServiceConnect connector = new ServiceConnect();
					connector.app = app;
					connector.dom4jpayload = request;
					connector.url = app.defaults.getProperty("baseURL") + "/updatePerson";
					HashMap receivedData = connector.callService();

					// Fault and returnStatus are checked separately, as in the other settings
					// screens.
					if (receivedData.get("faultstring") != null)
					{
						handler.post(new FaultDialogRunnable(SettingsProfile.this, receivedData));
					}
					if (receivedData.get("returnStatus") != null)
					{
						if (((HashMap) receivedData.get("returnStatus")).get("type").equals("E"))
						{
							handler.post(new ReturnStatusDialogRunnable(SettingsProfile.this, receivedData));
						}
						else if (((HashMap) receivedData.get("returnStatus")).get("type").equals("S"))
						{
							handler.post(new ProfileSaveRunnable(SettingsProfile.this, newPassword, passwordField,
									email, emailField, firstName, firstNameField, surname, surnameField));
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Posted on every path, so the progress dialog always closes.
				handler.post(new ProfileDismissRunnable(SettingsProfile.this));
			}
		};
		new Thread(null, updateRunnable, "updateProfileBackground").start();
	}
}
