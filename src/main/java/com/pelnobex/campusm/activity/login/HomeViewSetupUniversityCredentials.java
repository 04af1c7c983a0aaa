/*
 * Collects a username and password for one profile group, saves them against the group's service
 * access id, and sends them from a background thread as a dom4j login payload to the endpoint
 * named in the group's authAccess map. The response is parsed into userAttributes and userRoles.
 * All UI work is posted back through runOnUiThread: either error dialogs followed by
 * dismissProgressRunnable, or a ProfileSelector that picks a profile from the roles.
 * loginInProgress blocks repeated taps; onClick sets it, and dismissProgressRunnable,
 * ProfileSelector or onClick's early returns clear it. progressDialog is shared with the
 * runnables, ProfileSelector and SetupTask, and each of them dismisses it and then sets it to
 * null.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class HomeViewSetupUniversityCredentials extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Set by onClick before the background thread starts and cleared when the attempt ends, so
	 * taps made while a request is running are ignored.
	 */
	boolean					loginInProgress	= false;
	/**
	 * The group picked by the launching intent's profileGroupIndex; ProfileSelector reads its
	 * "profiles" and "type" entries.
	 */
	HashMap<String, Object>	profileGroup;
	/**
	 * Read from the intent; ProfileSelector shows errorMessage only when this equals "Y" ignoring
	 * case, shows nothing for any other non-null value, and falls back to authFailureMessage when
	 * it is null.
	 */
	String					showError;
	String					errorMessage;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());

		cmApp app = (cmApp) getApplication();

		// Reads getExtras() without a null check, so the activity expects to be started with
		// extras that carry profileGroupIndex.
		int profileGroupIndex = getIntent().getExtras().getInt("profileGroupIndex");
		profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);

		// authAccess is used only when it is a map; otherwise an empty map is used, so later
		// lookups return null instead of failing on the map itself.
		if (profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap)
		{
			authConfig = (HashMap<String, String>) profileGroup.get("authAccess");
		}
		else
		{
			authConfig = new HashMap<>();
		}

		if (getIntent().getExtras() != null)
		{
			showError		= getIntent().getExtras().getString("showError");
			errorMessage	= getIntent().getExtras().getString("errorMsg");
		}

		Button loginButton = (Button) findViewById(R.id.login);
		// onClick checks this tag to recognise the button.
		loginButton.setTag("CONTINUE");
		loginButton.setOnClickListener(this);

		LinearLayout llLoginExtras = (LinearLayout) findViewById(R.id.llLoginExtras);
		llLoginExtras.setVisibility(View.GONE);

		EditText emailField = (EditText) findViewById(R.id.email);
		emailField.setHint(DataHelper.getDatabaseString(getString(R.string.lp_username)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Keys read from this map are ldapServiceAccess, authEndpoint, authUsername, authPassword and
	 * authFailureMessage.
	 */
	HashMap<String, String>		authConfig;
	/**
	 * Filled by login from the response attributes, keyed by attributeDisplayName; it also holds
	 * randompassword and rolesLoadFailed as strings for ProfileSelector and SetupTask.
	 */
	HashMap<String, String>		userAttributes;
	ArrayList<String>			userRoles;
	private Runnable			loginTask;
	/**
	 * Posted by SetupTask after setup succeeds; it hides the action bar and shows the splash
	 * container.
	 */
	Runnable					showSplashRunnable	= new Runnable()
													{
														@Override
														public void run()
														{
															getSupportActionBar().hide();
															findViewById(R.id.rlSplashContainer).setVisibility(View.VISIBLE);
														}
													};
	ProgressDialog				progressDialog		= null;
	/**
	 * Ends a failed attempt by closing the dialog if it is open and re-enabling the login button;
	 * exceptions from dismiss are swallowed so loginInProgress is still reset.
	 */
	private Runnable			dismissProgressRunnable	= new Runnable()
													{
														@Override
														public void run()
														{
															if (progressDialog != null)
														      {
														          try
														          {
														              progressDialog.dismiss();
														              progressDialog = null;
														          }
														          catch (Exception e)
														          {
														          }
														      }
															loginInProgress = false;
														}
													};
	/**
	 * Posted after a successful login; it keeps this activity so it can read profileGroup,
	 * userRoles and userAttributes.
	 */
	private Runnable			profileSelectRunnable	= new ProfileSelector(this);
	/**
	 * Clears the app's history list and opens FragmentHolder with NEW_TASK and CLEAR_TOP, then
	 * finishes this activity so Back does not return to the login screen.
	 */
	private Runnable			finishToHomeRunnable	= new Runnable()
													{
														public void run()
														{
															if (progressDialog != null)
														      {
														          try
														          {
														              progressDialog.dismiss();
														              progressDialog = null;
														          }
														          catch (Exception e)
														          {
														          }
														      }

															((cmApp) getApplication()).clearHistoryList();

															Intent intent = new Intent(HomeViewSetupUniversityCredentials.this, FragmentHolder.class);
															intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
															finish();
														}
													};

	public void doPreSeed()
	{
		// It can be called from a worker thread, because the only UI step, finishToHomeRunnable,
		// is posted with runOnUiThread.
		cmApp app = (cmApp) getApplication();
		app.doPreSeedImages(this, progressDialog);

		runOnUiThread(finishToHomeRunnable);
	}

	/**
	 * Runs on the background thread started by onClick. It reads the saved credentials back by
	 * service id, builds a login element with username and password children, and calls the
	 * service with basic auth from authConfig. A faultstring posts a fault dialog. returnStatus is
	 * checked before loginResponse: type "E" with desc "Not authorised" or "password is empty"
	 * shows the incorrect-credentials dialog, and any other "E" shows the generic status dialog.
	 * Any returnStatus ends the attempt. Exceptions are printed and also end it.
	 */
	@SuppressWarnings("unchecked")
	static void login(final HomeViewSetupUniversityCredentials cmAppR)
	{
		cmApp app = (cmApp) cmAppR.getApplication();

		HashMap<String, String> userCredentials = app.getCredentialsForServiceWithUserId(cmAppR.authConfig.get("ldapServiceAccess"), cmAppR);

		if (userCredentials == null)
		{
			cmAppR.runOnUiThread(new NullCredentialsAlert(cmAppR));
			cmAppR.runOnUiThread(cmAppR.dismissProgressRunnable);
		}

		try
		{
			ServiceConnect service = new ServiceConnect();

			Document doc = DocumentHelper.createDocument();
			Namespace ns = new Namespace("", "http://gateway.example/service");
			QName qName = new QName("login", ns);

			Element element = doc.addElement(qName);

			NetworkHelper.createdom4jElementWithContent(element, "username", userCredentials.get("username"));
			NetworkHelper.createdom4jElementWithContent(element, "password", userCredentials.get("password"));

			service.app = app;
			service.dom4jpayload = doc;

			service.url = cmAppR.authConfig.get("authEndpoint");

			service.basicAuthUser = cmAppR.authConfig.get("authUsername");
			service.basicAuthPassword = cmAppR.authConfig.get("authPassword");

			service.serviceAccessId = cmAppR.authConfig.get("ldapServiceAccess");

			HashMap<String, Object> response = service.callService();

			if (response.get("faultstring") != null)
			{
				cmAppR.runOnUiThread(new ShowFaultDialog(cmAppR, response));
				cmAppR.runOnUiThread(cmAppR.dismissProgressRunnable);
			}

			if (response.get("returnStatus") != null)
			{
				Object returnStatusType = ((HashMap<String, Object>) response.get("returnStatus")).get("type");

				if (returnStatusType.equals("E"))
				{
					Object returnStatusDesc = ((HashMap<String, Object>) response.get("returnStatus")).get("desc");
					if (returnStatusDesc.equals("Not authorised") || returnStatusDesc.equals("password is empty"))
					{
						cmAppR.runOnUiThread(new ShowIncorrectCredentialsDialog(cmAppR));
					}
					else
					{
						cmAppR.runOnUiThread(new ShowReturnStatusDialog(cmAppR, response));
					}
				}
				cmAppR.runOnUiThread(cmAppR.dismissProgressRunnable);
			}
			else if (response.get("loginResponse") != null)
			{
				HashMap<String, Object> loginResponse = (HashMap<String, Object>) response.get("loginResponse");

				ArrayList<HashMap<String, String>> attrs = null;

				// attrs arrives either as a list of items or as a map holding one attributeitem;
				// both are turned into a list, and a missing value becomes an empty list.
				if (loginResponse.get("attrs") instanceof ArrayList)
				{
					attrs = (ArrayList<HashMap<String, String>>) loginResponse.get("attrs");
				}
				else if (loginResponse.get("attrs") instanceof HashMap)
				{
					HashMap<String, Object> attr = (HashMap<String, Object>) loginResponse.get("attrs");
					attrs = new ArrayList<HashMap<String, String>>();
					attrs.add((HashMap<String, String>) attr.get("attributeitem"));
				}
				else
				{
					attrs = new ArrayList<HashMap<String, String>>();
				}

				cmAppR.userAttributes = new HashMap<String, String>();
				// For example, an item {attributeDisplayName=mail, attributeValue=a@b} gives
				// userAttributes mail → a@b; a later item with the same display name overwrites
				// the earlier one.
				for (int i = 0; i < attrs.size(); i++)
				{
					cmAppR.userAttributes.put(attrs.get(i).get("attributeDisplayName"), attrs.get(i).get("attributeValue"));
				}

				// A missing or empty mail attribute is treated as an authentication failure, even
				// though the service returned a loginResponse.
				if (!cmAppR.userAttributes.containsKey("mail") || cmAppR.userAttributes.get("mail").equals(""))
				{
					cmAppR.runOnUiThread(new ShowAuthFailureDialog(cmAppR));
					cmAppR.runOnUiThread(cmAppR.dismissProgressRunnable);
				}
				else
				{

					// Missing names are stored as empty strings, so SetupTask and the
					// multi-profile intent receive "" rather than null.
					if (!cmAppR.userAttributes.containsKey("first_name") || cmAppR.userAttributes.get("first_name").equals(""))
					{
						cmAppR.userAttributes.put("first_name", "");
					}

					if (!cmAppR.userAttributes.containsKey("last_name") || cmAppR.userAttributes.get("last_name").equals(""))
					{
						cmAppR.userAttributes.put("last_name", "");
					}

					// Stores app.password, not the password typed on this screen.
					cmAppR.userAttributes.put("randompassword", app.password);
					
					// Becomes "true" only when the response holds exactly the string "true";
					// otherwise it is "false". Later steps parse it with Boolean.valueOf.
					String rolesLoadFailed = (loginResponse.containsKey("rolesLoadFailed") && loginResponse.get("rolesLoadFailed").equals("true")) ? "true" : "false";
					cmAppR.userAttributes.put("rolesLoadFailed", rolesLoadFailed);

					// roleNames is handled like attrs: it may be a list, a single map with
					// roleName, or absent, which gives an empty list.
					if (loginResponse.get("roleNames") instanceof ArrayList)
					{
						cmAppR.userRoles = (ArrayList<String>) loginResponse.get("roleNames");
					}
					else
					{
						cmAppR.userRoles = new ArrayList<String>();

						if (loginResponse.get("roleNames") instanceof HashMap)
						{
							cmAppR.userRoles.add((String) ((HashMap<String, Object>) loginResponse.get("roleNames")).get("roleName"));
						}
					}

					// The progress dialog stays open here; ProfileSelector decides when to close
					// it.
					cmAppR.runOnUiThread(cmAppR.profileSelectRunnable);
				}
			}
			else
			{
				// A response with neither returnStatus nor loginResponse ends the attempt without
				// a message.
				cmAppR.runOnUiThread(cmAppR.dismissProgressRunnable);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			cmAppR.runOnUiThread(cmAppR.dismissProgressRunnable);
		}
	}

	@Override
	public void onClick(View v)
	{
		cmApp app = (cmApp) getApplication();

		// The == comparison matches because setTag was given the same interned string literal.
		if (v.getTag() == "CONTINUE")
		{
			if (loginInProgress)
			{
				return;
			}
			else
			{
				loginInProgress = true;
			}

			EditText emailField = (EditText) findViewById(R.id.email);

			String email = emailField.getText().toString();

			// On an empty field the flag is reset before returning, so the user can correct the
			// field and tap again.
			if (email == null || email.equals(""))
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_your_name))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
				loginInProgress = false;
				return;
			}

			EditText passwordField = (EditText) findViewById(R.id.password);
			String password = passwordField.getText().toString();

			if (password == null || password.equals(""))
			{
				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_your_password))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
				loginInProgress = false;
				return;
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailField.getApplicationWindowToken(), 0);

			// The credentials are saved before the network check, so login can read them back with
			// getCredentialsForServiceWithUserId.
			app.setCredentialsForServiceWithUserId(authConfig.get("ldapServiceAccess"), email, password);

			if (NetworkHelper.isNetworkConnected(this))
			{
				// An indeterminate dialog stored in the shared field; one of the runnables or
				// ProfileSelector closes it later.
				progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);

				loginTask = new Runnable()
				{
					public void run()
					{
						HomeViewSetupUniversityCredentials.login(HomeViewSetupUniversityCredentials.this);
					}
				};
				// The network call runs off the UI thread; login posts all of its UI work back.
				Thread thread = new Thread(null, loginTask, "MagentoBackground");
				thread.start();
			}
			else
			{
				// When offline, no request is made and the flag is reset.
				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toRegisterFor_thisProfile))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
				loginInProgress = false;
				return;
			}
		}
	}
}
