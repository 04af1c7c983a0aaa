/*
 * Collects an email and password, checks them on the UI thread, and sends a login request from a
 * background AsyncTask as a dom4j XML userLoginRequest through ServiceConnect. Results return to
 * the UI thread as Runnables posted to the Handler created in onCreate: an error dialog,
 * dismissing the progress dialog, showing the splash container, or starting configuration. On
 * success the user's details and a set of cache timestamps are stored on the application object
 * and the tutorial page is started. If startup reports more work, a worker thread pre-seeds
 * images, waits for the tutorial flag and then opens FragmentHolder. The progressDialog field is
 * shared by all these steps and is created, replaced and cleared from several threads.
 */
package com.pelnobex.campusm.startup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.CriticalError;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LoginUserInput extends AppCompatActivity implements View.OnClickListener {

	/**
	 * The one progress dialog shared by the login task, the configuration step and the Runnables
	 * below; each closer sets it back to null so later steps see that none is showing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Created in onCreate on the main thread; background login and pre-seed work make UI changes
	 * only by posting through it, so it must exist before a click can start a login.
	 */
	private Handler handler;
	private Runnable showSplashRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted from the background login after success, because the splash container and
			// action bar may only be changed on the main thread.
			final RelativeLayout rlSplashContainer = (RelativeLayout) findViewById(R.id.rlSplashContainer);

			rlSplashContainer.setVisibility(View.VISIBLE);

			getSupportActionBar().hide();
		}
	};

	private Runnable dismissDialogRunnable = new Runnable() {
		@Override
		public void run() {
			// The null check lets this be posted more than once, for example after an error status
			// and again from the catch block, without failing; errors from dismiss are ignored.
			if (progressDialog != null) {
				try {

					progressDialog.dismiss();
					progressDialog = null;

				} catch (Exception e) {
				}
			}
		}
	};

	private Runnable showConfigDialogRunnable = new Runnable() {
		@Override
		public void run() {
			// Closes the indeterminate loading dialog from showProgressDialog before replacing it
			// with a horizontal one that the pre-seed step can update.
			if (progressDialog != null) {
				try {

					progressDialog.dismiss();
					progressDialog = null;

				} catch (Exception e) {
				}
			}

			progressDialog = new ProgressDialog(LoginUserInput.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
			progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
			// Not cancelable, so the user cannot close the dialog while images are pre-seeded.
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);
			progressDialog.show();

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					doPreSeed();
				}
			};

			// doPreSeed runs on its own thread because it blocks while waiting for the tutorial
			// flag; it returns to the UI through the Handler afterwards.
			Thread thread = new Thread(null, runnable, "preSeedImages");

			thread.start();
		}
	};

	private Runnable openFragmentHolderRunnable = new Runnable() {
		@Override
		public void run() {
			cmApp app = ((cmApp) getApplication());

			// There is no null check here; any exception from the dismiss is swallowed and the
			// activity is still registered and FragmentHolder still opened.
			try {

				progressDialog.dismiss();
				progressDialog = null;

			} catch (Exception e) {
			}

			// Stores this activity in the application's tbd map under "LOGIN"; the register path
			// does the same and onBackPressed removes it.
			app.tbd.put("LOGIN", LoginUserInput.this);
			Intent intent = new Intent(LoginUserInput.this, FragmentHolder.class);
			startActivity(intent);
			app.clearHistoryList();
		}
	};

	/**
	 * Run from onClick; onPreExecute shows the loading dialog on the main thread and
	 * doInBackground makes the network call. There is no onPostExecute, since requestLogin itself
	 * posts every result to the Handler.
	 */
	public class PerformLogin extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			int currentOrientation = getRequestedOrientation();
			setRequestedOrientation(currentOrientation);
			showProgressDialog(LoginUserInput.this);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			requestLogin(LoginUserInput.this);
			return null;
		}
	}

	/**
	 * Static and given the activity explicitly so the nested task can call it; the final true
	 * makes the dialog indeterminate.
	 */
	static void showProgressDialog(LoginUserInput c) {
		c.progressDialog = ProgressDialog.show(
			c,
			DataHelper.getDatabaseString(c.getString(R.string.lp_pleaseWait)),
			DataHelper.getDatabaseString(c.getString(R.string.lp_loading)),
			true
		);
	}

	/**
	 * Runs on the background thread and branches on which keys the service response holds. Any
	 * exception from reading the fields, building the document or calling the service is printed
	 * and only closes the dialog, leaving the user on the login screen.
	 */
	static void requestLogin(LoginUserInput c) {
		cmApp app = ((cmApp) c.getApplication());

		try {

			// The field values are read again here rather than passed from onClick, so they are
			// whatever the fields hold when the task runs.
			EditText emailET = (EditText) c.findViewById(R.id.email);
			String email = emailET.getText().toString();
			EditText passwordET = (EditText) c.findViewById(R.id.password);
			String password = passwordET.getText().toString();
			ServiceConnect s = new ServiceConnect();
			Document doc = DocumentHelper.createDocument();
			Namespace nsp = new Namespace("", "http://campusm.gw.com/campusm");

			// The request root is userLoginRequest in the service namespace, with children
			// emailAddress, password and orgCode added in that order.
			Element root = doc.addElement(new QName("userLoginRequest", nsp));

			NetworkHelper.createdom4jElementWithContent(root, "emailAddress", email);
			NetworkHelper.createdom4jElementWithContent(root, "password", password);

			String orgCode = cmApp.getOrgCode(app);

			NetworkHelper.createdom4jElementWithContent(root, "orgCode", orgCode);

			s.app = app;
			s.dom4jpayload = doc;
			// The endpoint is the baseURL property from the app defaults with "/userLogin"
			// appended.
			s.url = app.defaults.getProperty("baseURL") + "/userLogin";

			HashMap<String, Object> response = s.callService();

			// A faultstring key means the call itself failed: the user goes to CriticalError,
			// whose action intent leads back to Main, and this activity finishes.
			if (response.get("faultstring") != null) {
				// Service fault: show the connection error screen
				c.progressDialog.dismiss();
				Intent intent = new Intent(c, CriticalError.class);
				intent.putExtra("errorTitle", "Connection Error");
				intent.putExtra("errorAction", new Intent(c, Main.class));

				c.startActivity(intent);
				c.finish();
			}
			else {
				// Type "E" marks a rejected login; its dialog is posted before the dismiss so both
				// run on the main thread in that order. Any returnStatus, error or not, closes the
				// loading dialog.
				if (response.get("returnStatus") != null) {
					HashMap<String, String> returnStatus = (HashMap<String, String>)
							response.get("returnStatus");

					if ( returnStatus.get("type").equals("E") ) {
						c.handler.post(new ShowLoginStatusDialog(c, response));
					}

					c.handler.post(c.dismissDialogRunnable);
				}

				// Checked separately from returnStatus, so a response carrying both is handled
				// both ways.
				if (response.get("userLoginResponse") != null) {
					HashMap<String, String> userResponse = (HashMap<String, String>)
							response.get("userLoginResponse");

					app.personId = userResponse.get("personId");
					// The password and email are kept from what was typed, not taken from the
					// response.
					app.password = password;
					app.firstName = userResponse.get("firstname");
					app.surname = userResponse.get("surname");
					app.email = email;
					app.optOut = userResponse.get("optOut");

					// Set the last update values to the defaults so that the relevant data gets cached
					app.startupData.put("menuLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("rssLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("mapsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("advertsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("servicesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("coloursLastUpdated", app.defaults.getProperty("defaultLastUpdated"));

					// Unlike the other keys, these three keep a stored value and fall back to the
					// default only when none is present.
					if (app.startupData.get("spiLastUpdated") == null) {
						app.startupData.put("spiLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					}

					if (app.startupData.get("hmpiLastUpdated") == null) {
						app.startupData.put("hmpiLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					}

					if (app.startupData.get("hpiLastUpdated") == null) {
						app.startupData.put("hpiLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					}

					app.startupData.put("webUILastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("webUIToolbarLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("notificationLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("v3HeaderImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("v3BGroundImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("v3ListImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("v3GridImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("v3HeaderLogoImageLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("hpNewsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("pocketGuideLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("locationsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("currentResourcesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("resourcesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("web2ProfileDataLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("web2DataLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("searchSuggestionsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("favouritesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("moduleSettingsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("homepageCodeLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
					app.startupData.put("personalisationLastUpdated", app.defaults.getProperty("defaultLastUpdated"));

					// Posted before the tutorial starts and before doStartup runs.
					c.handler.post(c.showSplashRunnable);

					// Add to most frequently used profiles
					RecentProfile rp = new RecentProfile();
					// Records the current profile with the current time in the recent-profiles
					// list, using the description looked up for that profile id.
					rp.setProfileID(app.profileId);
					rp.setDate(System.currentTimeMillis());
					String desc = app.getProfileDescriptionByProfileID(app.profileId);
					rp.setDesc(desc);
					app.getRecentManager().insertRecentProfile(rp);

					// doPreSeed waits for cmApp.hasShowTutorialPage, which this tutorial page is
					// expected to set, before it opens FragmentHolder.
					Intent intent1 = new Intent(c, com.pelnobex.campusm.startup.TutorialPage.class);
					c.startActivity(intent1);

					// When doStartup returns true, the configuration dialog and pre-seed thread
					// follow, and that is the only route to FragmentHolder in this class; when it
					// returns false, only the loading dialog is closed.
					if (app.doStartup(c, true, true)) {
						c.handler.post(c.showConfigDialogRunnable);
					}
					else {
						c.handler.post(c.dismissDialogRunnable);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			c.handler.post(c.dismissDialogRunnable);
		}
	}

	/**
	 * Runs on the preSeedImages thread and passes the horizontal dialog to doPreSeedImages so it
	 * can report progress.
	 */
	public void doPreSeed() {
		((cmApp) getApplication()).doPreSeedImages(this, progressDialog);

		// This blocks the pre-seed worker thread until the tutorial page has been shown; the
		// bounded wait re-reads the flag, so a missed notify cannot hold it. An
		// interrupt is only printed, and the method then goes on to open FragmentHolder.
		if (!cmApp.hasShowTutorialPage) {
			final Boolean tutorialLock = cmApp.hasShowTutorialPage;
			synchronized (tutorialLock) {
				try {
					while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Posted so that closing the dialog and starting FragmentHolder happen on the main thread.
		handler.post(openFragmentHolderRunnable);
	}

	@Override
	public void onBackPressed() {
		((cmApp) getApplication()).tbd.remove("LOGIN");
		super.onBackPressed();
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View view) {
		cmApp app = ((cmApp) getApplication());

		// Dispatches on the tag string each button was given in onCreate; a tag matching none of
		// the three does nothing.
		if (view.getTag() == "LOGIN") {
			EditText emailET = (EditText) findViewById(R.id.email);
			String emailVal = emailET.getText().toString();

			// An empty email stops here with a prompt; the password is checked only once an email
			// is present, so each tap shows at most one prompt.
			if (emailVal == null || emailVal.equals("") ) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).
						setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_email))).
						setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).
						show();
			}
			else {
				EditText passwordET = (EditText) findViewById(R.id.password);
				String passwordVal = passwordET.getText().toString();

				if (passwordVal == null || passwordVal.equals("") ) {
					AlertDialog alertDialog = new AlertDialog.Builder(this).
							setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_password))).
							setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).
							show();
				}
				else {
					// Hides the soft keyboard before the login starts.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(emailET.getApplicationWindowToken(), 0);
					// Check if internet is available.
					boolean netAvail = NetworkHelper.isNetworkConnected(this);
					// Without a network connection only an alert is shown and no task starts.
					if (netAvail) {
						PerformLogin performLogin = new PerformLogin();

						// The thread-pool executor lets the login run alongside other AsyncTasks
						// instead of waiting behind them on the default serial executor.
						performLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						new AlertDialog.Builder(this).
								setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connected_toInternet))).
								setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).
								show();
					}
				}
			}
		}
		else {
			if (view.getTag() == "SETUP") {
				// Registers this activity before the register flow starts with the terms-of-use
				// screen.
				app.tbd.put("LOGIN", LoginUserInput.this);
				Intent intent = new Intent(this, LoginTermsOfUse.class);
				startActivity(intent);
			}
			else {
				if (view.getTag() == "FORGOTTEN") {
					Intent intent = new Intent(this, LoginForgottenPassword.class);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_login);
		handler = new Handler();

		ActionBar actionbar = getSupportActionBar();
		ActionBarIconUtilKt.setActionBarIcon(this,actionbar);
		actionbar.setTitle("Login");

		// Each button gets a tag for onClick, this activity as its listener, and a label looked up
		// through DataHelper.getDatabaseString.
		Button btn = (Button) findViewById(R.id.login);
		btn.setTag("LOGIN");
		btn.setOnClickListener(this);
		btn.setText(DataHelper.getDatabaseString (getString(R.string.lp_login)));

		btn = (Button)findViewById(R.id.forgotten);
		btn.setTag("FORGOTTEN");
		btn.setOnClickListener(this);
		btn.setText(DataHelper.getDatabaseString(getString(R.string.lp_forgotten_password)));

		btn = (Button)findViewById(R.id.register);
		btn.setTag("SETUP");
		btn.setOnClickListener(this);
		btn.setText(DataHelper.getDatabaseString(getString(R.string.lp_register)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog that is still showing so it does not outlive the activity's window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Moves focus from the email field to the linearLayout_focus container, so the email field
		// is not focused when the screen returns.
		EditText emailET = (EditText) findViewById (R.id.email);
		LinearLayout linearLayout = (LinearLayout) findViewById (R.id.linearLayout_focus);
		emailET.clearFocus();
		linearLayout.requestFocus();
	}

}
