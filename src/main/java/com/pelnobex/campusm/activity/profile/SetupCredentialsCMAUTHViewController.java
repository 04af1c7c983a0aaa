/*
 * Runs web-based sign-on for one profile group and then sets up the app from the result. A WebView
 * loads the group's cmauth login page, and when that page redirects to the callback scheme, the
 * token cookie is read and decoded as a JWT. loadUserDetails fills user attributes from the JWT
 * and, when an auth endpoint exists, loads roles through a login service call. It then hands over
 * to startupRunnable, which filters the group's profiles by those roles and either shows a failure
 * message, runs setup and startup for a single match, or opens AvailableProfile for several.
 * Worker threads reach the UI only through runOnUiThread, and they share userAttributes,
 * userRoles, authAccess and progressDialog with the runnables.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;
import com.pelnobex.campusm.util.jwt.JWT;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Activity that walks one profile group through sign-on, setup, pre-seeding and opening the home
 * screen, chaining background threads and UI-thread runnables in that order.
 */
public class SetupCredentialsCMAUTHViewController extends AppCompatActivity
{

	/**
	 * Any URL starting with this value is intercepted in shouldOverrideUrlLoading. onCreate also
	 * passes it as the redirect parameter, so the login page returns here when it is done.
	 */
	public static String kcmAuthCallback = "campusm://cmauthdone";
	public static String kcmAuthSSOPath = "/cmauth/login/";

	private ProgressBar progressBar = null;
	private ProgressDialog progressDialog;

	/**
	 * Taken from the profile group's "authAccess" entry, or an empty map when that entry is
	 * missing or not a map. The keys read here are authEndpoint, authUsername, authPassword,
	 * ldapServiceAccess and authFailureMessage.
	 */
	private HashMap<String, String> authAccess;
	/**
	 * Starts empty and is replaced by the service's roleNames list. It is set to null when there
	 * is no auth endpoint, and null turns off role filtering and sends nullMatchingRoles to
	 * AvailableProfile.
	 */
	private ArrayList<String> userRoles;

	/**
	 * Written by loadUserDetails under mail, randompassword, personId, first_name, last_name and
	 * rolesLoadFailed. startupRunnable and doSetupAndStartup read these values back.
	 */
	private HashMap<String, String> userAttributes;
	private HashMap<String, Object> profileGroup;
	/**
	 * Value of the cmAuthToken cookie, set only in the callback branch. loadUserDetails does
	 * nothing while it is null.
	 */
	private String cmAuthToken;
	/**
	 * Set only when not authorising on start up, from the first profile in the group, and passed
	 * to doSetup.
	 */
	private String initialProfileId;
	/**
	 * True only when the startup biometric setting is 1 and the intent carried forBiometricAuth as
	 * true.
	 */
	private boolean biometricAuth = false;
	/**
	 * Show splash runnable
	 */
	private Runnable showSplashRunnable = new Runnable() {
		// Posted after setup succeeds, so the splash covers the screen while startup runs and the
		// tutorial opens.
		public void run() {
			((RelativeLayout) findViewById(R.id.rlSplashContainer)).setVisibility(View.VISIBLE);
			getSupportActionBar().hide();
		}
	};
	/**
	 * Dismiss progress runnable
	 */
	private Runnable dismissProgressRunnable = new Runnable() {
		public void run() {
			// Any exception from dismiss is ignored, and the field is nulled so later runnables
			// see no dialog to close.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {}
			}
		}
	};
	/**
	 * Runs on the UI thread once loadUserDetails has filled userAttributes and userRoles. It
	 * decides between three outcomes: no profile, one profile or several profiles.
	 */
	private Runnable startupRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				cmApp app = ((cmApp) getApplication());

				ArrayList<HashMap<String, Object>> profiles = new ArrayList<HashMap<String, Object>>();

				// The group may hold its profiles as a map, whose values are copied into a new
				// list, or as a list, which is used directly.
				if(profileGroup.get("profiles") instanceof HashMap)
				{
					HashMap<String,HashMap<String, Object>> map = ((HashMap<String,HashMap<String, Object>>)profileGroup.get("profiles"));
					profiles.addAll(map.values());
				}
				else
					profiles = ((ArrayList<HashMap<String, Object>>)profileGroup.get("profiles"));

				ArrayList<HashMap<String, Object>> filteredProfiles = new ArrayList<HashMap<String, Object>>();

				// Filtering happens only when roles are known and the group type is AUTHGROUP or
				// CMAUTH, compared without case. In every other case all profiles are kept and the
				// app's stored roles are cleared.
				if(userRoles != null && (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String) profileGroup.get("type")).equalsIgnoreCase("CMAUTH")) )
				{
					for(int i=0;i<profiles.size();i++)
					{
						HashMap<String, Object> p = profiles.get(i);

						ArrayList<String> matchingRoles = new ArrayList<String>();
						// matchingRoles may be a list, or a single map whose roleName becomes a
						// one-item list. Any other value leaves the list empty, so the profile is
						// kept.
						if(p.containsKey("matchingRoles"))
						{
							if(p.get("matchingRoles") instanceof ArrayList)
								matchingRoles = (ArrayList<String>)p.get("matchingRoles");
							else
							{
								matchingRoles = new ArrayList<String>();
								if(p.get("matchingRoles") instanceof HashMap)
									matchingRoles.add((String)((HashMap<String,Object>)p.get("matchingRoles")).get("roleName"));
							}
						}

						// For example, user roles [staff, student] and profile roles [student] add
						// the profile once. The found flag stops the outer loop, so a profile is
						// never added twice when several roles match.
						if(matchingRoles.size() > 0)
						{
							boolean found = false;
							for(String role : userRoles)
							{
								for(String matchingRole : matchingRoles)
								{
									if(role.equals(matchingRole))
									{
										filteredProfiles.add(p);
										found = true;
										break;
									}
								}
								if(found) break;
							}
						}
						else //no matching roles on profile, so add it.
							filteredProfiles.add(p);
					}
					//load the user application roles into the app config
					app.userAppRoles = new ArrayList<Object>(userRoles);
				}
				else
				{
					filteredProfiles =  new ArrayList<HashMap<String, Object>>(profiles);
					//make sure no roles stored on app config
					app.userAppRoles = new ArrayList<Object>();
				}

				// No profile survived filtering, so the progress dialog is closed and the group's
				// authFailureMessage is shown with an OK button.
				if (filteredProfiles.size() < 1)
				{
					if (progressDialog != null){
						try{
							progressDialog.dismiss();
							progressDialog = null;
						} catch (Exception e){}
					}

					new AlertDialog.Builder(SetupCredentialsCMAUTHViewController.this).setMessage(authAccess.get("authFailureMessage")).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
				}
				else if (filteredProfiles.size() == 1)
				{
					progressDialog = ProgressDialog.show(SetupCredentialsCMAUTHViewController.this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);

					HashMap<String, Object> profile = filteredProfiles.get(0);

					// When not authorising on start up, app.profileId is not set here.
					// doSetupAndStartup works from initialProfileId instead.
					if (FragmentHolder.isNotAuthorisingOnStartUp()) {
						Runnable setupToBackgroundPerform = new Runnable() {
							public void run() {
								doSetupAndStartup(SetupCredentialsCMAUTHViewController.this);
							}
						};
						Thread setupStartupWorker = new Thread(null, setupToBackgroundPerform, "setupStartupBackground");

						// Start Thread
						setupStartupWorker.start();
					} else {
						// Before the worker starts, the chosen profile is made current, recorded
						// as a recent profile, and its language pack and startup data are loaded
						// with the cached feeds reset.
						app.profileId = (String) (profile.get("profileId"));

						//insert recent profile
						RecentProfile recentProfile = new RecentProfile();
						recentProfile.setProfileID(app.profileId);
						recentProfile.setDate(System.currentTimeMillis());
						recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
						app.getRecentManager().insertRecentProfile(recentProfile);

						app.hasUsedLDAPProfile = true;

						app.switchLanguagePack();

						app.availableFeeds = null;
						app.availableFeedsLUD = 0;
						app.startupData = app.dh.getStartupData(app.profileId);

						app.personId = userAttributes.get("personId");

						// Start a Startup background Thread
						Runnable startupWorkerRunnable = new Runnable() {
							public void run() {
								doSetupAndStartup(SetupCredentialsCMAUTHViewController.this);
							}
						};
						Thread startupWorker = new Thread(null, startupWorkerRunnable, "setupStartupBackground");
						startupWorker.start();
					}
				}
				//multiple
				else
				{
					// Several profiles remain, so the user picks one in AvailableProfile. It
					// receives the group index, the user attributes, any stored non-empty token,
					// and nullMatchingRoles when roles were never loaded.
					app.tbd.put("UNIAUTHSETUP", SetupCredentialsCMAUTHViewController.this);
					if (progressDialog != null) {
						try {
							progressDialog.dismiss();
							progressDialog = null;
						} catch (Exception e) {}
					}

					Intent profileSelection = new Intent(SetupCredentialsCMAUTHViewController.this, AvailableProfile.class);
					profileSelection.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
					profileSelection.putExtra("email", userAttributes.get("mail"));
					profileSelection.putExtra("firstname", userAttributes.get("first_name"));
					profileSelection.putExtra("lastname", userAttributes.get("last_name"));
					profileSelection.putExtra("password", userAttributes.get("randompassword"));
					profileSelection.putExtra("rolesLoadFailed", Boolean.valueOf(userAttributes.get("rolesLoadFailed")));
					profileSelection.putExtra("personId", userAttributes.get("personId"));

					// The stored token is looked up under the ldapServiceAccess key and passed on
					// only when it is present and non-empty.
					if (app.getCMAUTHToken(authAccess.get("ldapServiceAccess")) != null)
					{
						String token = (String) app.getCMAUTHToken(authAccess.get("ldapServiceAccess")).get("token");
						if (token != null && !token.equals(""))
						    profileSelection.putExtra("cmAuthToken", token);
					}

					if(userRoles == null)
						profileSelection.putExtra("nullMatchingRoles", true);

					startActivity(profileSelection);
				}
			}
			catch (Exception e){
				// The exception is logged and then rethrown, so the failure still reaches the
				// caller.
				AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupCredentialsCMAUTHViewController : loginReturnRunStartup : ", e);
				throw e;
			}
		}
	};
	/**
	 * Pre seed runnable
	 */
	private Runnable preSeedRunnable = new Runnable() {
		public void run() {
			if (progressDialog != null){
				try{
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e){}
			}

			// A horizontal dialog that cannot be cancelled and starts at 0 is handed to
			// doPreSeedImages, which can report progress through it.
			progressDialog = new ProgressDialog(SetupCredentialsCMAUTHViewController.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
			progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);
			progressDialog.show();

			// Start a Sync background Thread
			Runnable seedWorkerRunnable = new Runnable() {
				public void run() {
					doPreSeed();
				}
			};
			// The image pre-seed runs on its own thread so the dialog stays responsive. doPreSeed
			// posts openHomeRunnable when it finishes.
			Thread loginWorker = new Thread(null, seedWorkerRunnable, "preSeedImages");
			loginWorker.start();
		}
	};
	/**
	 * Open home runnable
	 */
	private Runnable openHomeRunnable = new Runnable() {
		public void run() {
			cmApp app = ((cmApp) getApplication());


			if (progressDialog != null){
				try{
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e){}
			}

			// The activity is registered under UNIAUTHSETUP before FragmentHolder starts, and the
			// history list is cleared afterwards.
			app.tbd.put("UNIAUTHSETUP", SetupCredentialsCMAUTHViewController.this);

			Intent myIntent = new Intent(SetupCredentialsCMAUTHViewController.this, FragmentHolder.class);
			SetupCredentialsCMAUTHViewController.this.startActivity(myIntent);

			app.clearHistoryList();
		}
	};
	private WebView webView;

	private void setupWebView()
	{
		try{
			// Cookies are flushed before the auth endpoint's cookie is read, and only its presence
			// is logged, never its value.
			CookieManager.getInstance().flush();

			CookieManager cookieManager = CookieManager.getInstance();
			if(authAccess != null && authAccess.get("authEndpoint") != null)
			{
				String cookie = cookieManager.getCookie(authAccess.get("authEndpoint"));
				Dbg.d("SSO", "Cookie:===>" + (cookie != null ? "<set>" : "<none>"));
			}

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Dbg.d("CMAUTH","Finished loading:  "+url);
					// Hides the spinner that onCreate showed, after every finished page load.
					progressBar.setVisibility(View.GONE);
					CookieManager.getInstance().flush();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{

					// A URL containing accounts.google switches the WebView's user agent string
					// before that page loads.
					if(url.toLowerCase().contains("accounts.google"))
					{
						view.getSettings().setUserAgentString("Chrome/56.0.0.0 Mobile");
					}

					// Callback reached. The web host's cookies are split on ';', and the first one
					// containing cmAuthToken yields everything after its first '='. For example,
					// "a=1; cmAuthToken=xyz" gives "xyz", which is stored under the
					// ldapServiceAccess key.
					if(url.startsWith(kcmAuthCallback))
					{
						cmApp app = (cmApp) getApplication();
						String c = CookieManager.getInstance().getCookie(cmApp.getWebHost(app));
						String[] cookies = (c == null ? "" : c).split(";");
						for(String cookie : cookies)
						{
							if(cookie.contains("cmAuthToken"))
							{
								cmAuthToken = cookie.substring(cookie.indexOf('=') + 1);
								app.setCMAUTHToken(authAccess.get("ldapServiceAccess"), cmAuthToken);
								break;
							}
						}

						// loadUserDetails may make a network call, so it runs off the UI thread.
						// It falls back to a null endpoint when authAccess has none.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								if(authAccess != null && authAccess.get("authEndpoint") != null)
									loadUserDetails(SetupCredentialsCMAUTHViewController.this, authAccess.get("authEndpoint"));
								else
									loadUserDetails(SetupCredentialsCMAUTHViewController.this, null);
							}
						});

						t.start();

						CookieManager.getInstance().flush();
						// Returning true keeps the WebView from trying to load the custom callback
						// scheme.
						return true;
					}
					else
					{
						// Every other URL is loaded explicitly, and false is returned.
						view.loadUrl(url);
						return false;
					}
				}
			});

			WebSettings webSettings = webView.getSettings();
			// JavaScript, database and DOM storage are enabled, with databases kept in the
			// app-private "databases" directory.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDatabaseEnabled(true);
			String databasePath = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
			webSettings.setDatabasePath(databasePath);
			webSettings.setDomStorageEnabled(true);
			webSettings.setMixedContentMode(2);

			// Third-party cookies are accepted for this WebView as well.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
		} catch(Exception e) {
			AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupCredentialsCMAUTHViewController : setupWebView : ", e);
			throw e;
		}
	}

	/**
	 * Called from onCreate and again from the callback. It only works once cmAuthToken is set, so
	 * the early call from onCreate normally returns without doing anything.
	 */
	static void loadUserDetails(SetupCredentialsCMAUTHViewController inst, String authEndpoint)
	{
		try {
			if(inst.cmAuthToken != null)
			{
				// The username, mail, cmPersonId, firstName and lastName claims are read from the
				// token. The password attribute is an 8-character string from
				// SimpleCrypto.genRandStringLength.
				JWT jwt = new JWT(inst.cmAuthToken);

				String username = jwt.getClaim("username").asString();
				String email = jwt.getClaim("mail").asString();
				String id = jwt.getClaim("cmPersonId").asString();
				String first_name = jwt.getClaim("firstName").asString();
				String last_name = jwt.getClaim("lastName").asString();
				String rolesLoadFailed = "false";

				inst.userAttributes.put("mail", email);
				inst.userAttributes.put("randompassword", SimpleCrypto.genRandStringLength(8));
				inst.userAttributes.put("personId", id);
				inst.userAttributes.put("first_name", first_name);
				inst.userAttributes.put("last_name", last_name);

				// Roles are loaded only when there is a non-empty endpoint. Without one, userRoles
				// becomes null and the profiles are not filtered.
				if(authEndpoint != null && authEndpoint.length() > 0)
				{
					ServiceConnect sc = new ServiceConnect();
					// The payload is a login element in the campusm namespace holding the username
					// and an empty password. The request carries basic-auth credentials from
					// authAccess and any stored cmauth token.
					Document dom4jpayload = DocumentHelper.createDocument();
					Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
					QName qname = new QName("login", namespace);
					Element rootElem = dom4jpayload.addElement(qname);

					NetworkHelper.createdom4jElementWithContent(rootElem, "username", username);
					NetworkHelper.createdom4jElementWithContent(rootElem, "password", "");

					sc.app = (cmApp) inst.getApplication();
					sc.dom4jpayload = dom4jpayload;
					sc.url = inst.authAccess.get("authEndpoint");
					sc.basicAuthUser = inst.authAccess.get("authUsername");
					sc.basicAuthPassword = inst.authAccess.get("authPassword");

					cmApp app = (cmApp) inst.getApplication();

					HashMap<String, Object> cmAuthTokenMap = app.getCMAUTHToken(inst.authAccess.get("ldapServiceAccess"));
					if(cmAuthTokenMap !=null)
					{
						String cmAuthToken = ((String) cmAuthTokenMap.get("token"));
						sc.cmAuthToken = cmAuthToken;
					}

					HashMap<String, Object> map = sc.callService();

					// The reply is unwrapped from loginResponse when that wrapper is present, and
					// rolesLoadFailed is copied only as the string "true".
					if(map.containsKey("loginResponse"))
					{
						map = (HashMap<String, Object>) map.get("loginResponse");
					}

					if(map.containsKey("rolesLoadFailed") && map.get("rolesLoadFailed").equals("true"))
						rolesLoadFailed = "true";

					// A roleNames list replaces userRoles, and a single map appends its roleName
					// to the existing list. Any other value leaves userRoles unchanged.
					if(map.get("roleNames") instanceof ArrayList)
						inst.userRoles = (ArrayList<String>) map.get("roleNames");
					else if (map.get("roleNames") instanceof HashMap)
						inst.userRoles.add((String) ((HashMap<String, Object>) map.get("roleNames")).get("roleName"));
				}else{
					inst.userRoles = null;
				}

				inst.userAttributes.put("rolesLoadFailed", rolesLoadFailed);

				// The user is saved as authenticated only when biometric startup is on (setting 1)
				// and this screen was opened for biometric auth.
				if(BiometricActivity.getStartupBiometricSetting((cmApp) inst.getApplication()) == 1 && inst.biometricAuth)
					BiometricActivity.saveUserAuthenticationStatus((cmApp) inst.getApplication(), true);

				// Control returns to the UI thread for profile filtering.
				inst.runOnUiThread(inst.startupRunnable);
			}
		} catch(Exception e) {
			AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupCredentialsCMAUTHViewController : callURL : ", e);
			throw e;
		}
	}

	/**
	 * Runs on a worker thread. It performs the setup, then startup, and posts the matching UI
	 * runnable for each outcome.
	 */
	static void doSetupAndStartup(SetupCredentialsCMAUTHViewController inst)
	{
		try {
			boolean wasSuccessful;
			cmApp app = (cmApp) inst.getApplication();
			boolean hasUserConfigGTwoOneStart = true;
			if (FragmentHolder.isNotAuthorisingOnStartUp()) {
				// When not authorising on start up, setup uses initialProfileId. On success the
				// activity is finished and the method returns, so the tutorial, startup and
				// pre-seed steps are skipped.
				wasSuccessful = app.doSetup(inst, inst.userAttributes.get("first_name"), inst.userAttributes.get("last_name"), inst.userAttributes.get("mail"), inst.userAttributes.get("randompassword"), true, true, inst.initialProfileId, Boolean.valueOf(inst.userAttributes.get("rolesLoadFailed")));

				if (wasSuccessful) {
					// Stop checking for authentication on startup
					FragmentHolder.setNotAuthorisingOnStartUp(false);
					// Remove from to be destroyed map
					app.tbd.remove("UNIAUTHSETUP");
					// Finish this activity
					inst.finish();
					return;
				}
			} else {
				//insert recent profile
				RecentProfile recentProfile = new RecentProfile();
				recentProfile.setProfileID(app.profileId);
				recentProfile.setDate(System.currentTimeMillis());
				recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
				app.getRecentManager().insertRecentProfile(recentProfile);

				wasSuccessful = app.doSetup(inst, inst.userAttributes.get("first_name"), inst.userAttributes.get("last_name"), inst.userAttributes.get("mail"), inst.userAttributes.get("randompassword"), true, Boolean.valueOf(inst.userAttributes.get("rolesLoadFailed")));
			}

			// On success the tutorial opens first, the splash is shown, and then doStartup runs.
			// Success leads to pre-seeding; any failure only closes the progress dialog.
			if (wasSuccessful) {
				// Start up the tutorial screens
				inst.startActivity(new Intent(inst, TutorialPage.class));
				inst.runOnUiThread(inst.showSplashRunnable);
				if (app.doStartup(inst, true, hasUserConfigGTwoOneStart))
					inst.runOnUiThread(inst.preSeedRunnable);
				else
					inst.runOnUiThread(inst.dismissProgressRunnable);
			} else
				inst.runOnUiThread(inst.dismissProgressRunnable);
		} catch(Exception e) {
			AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupCredentialsCMAUTHViewController : doSetupAndStartup : ", e);
			throw e;
		}
	}

	public void doPreSeed() {
		try {
			cmApp app = (cmApp) getApplication();

			app.doPreSeedImages(this, progressDialog);

			// Polls every 100 ms until hasShowTutorialPage is true, so the home screen does not
			// open before the tutorial has been shown.
			if (!cmApp.hasShowTutorialPage) {
				final Boolean tutorialLock = cmApp.hasShowTutorialPage;
				synchronized (tutorialLock) {
					try {
						while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			runOnUiThread(openHomeRunnable);
		} catch (Exception e) {
			AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupCredentialsCMAUTHViewController : doPreSeed : ", e);
			throw e;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first moves through the WebView's history. After that it is ignored while not
		// authorising on start up; otherwise the UNIAUTHSETUP entry is removed and the activity
		// closes normally.
		if (webView != null && webView.canGoBack())
			webView.goBack();
		else {
			if (FragmentHolder.isNotAuthorisingOnStartUp())
				// Cannot go back
				return;
			else {
				cmApp app = (cmApp) getApplication();
				app.tbd.remove("UNIAUTHSETUP");
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.setup_credentials_sso_view);
			ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());

			CookieManager.getInstance().flush();


			webView = (WebView) findViewById(R.id.webView);

			cmApp app = (cmApp) getApplication();

			// Stays -1 without the extra. Any index that does not select a group skips the whole
			// setup, leaving the WebView empty.
			int profileGroupIndex = -1;
			if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("profileGroupIndex"))
				profileGroupIndex = getIntent().getExtras().getInt("profileGroupIndex");

			if(BiometricActivity.getStartupBiometricSetting(app) == 1 && getIntent().getExtras() != null && getIntent().getExtras().containsKey("forBiometricAuth"))
				biometricAuth = getIntent().getExtras().getBoolean("forBiometricAuth");

			//get the profileGroup according to the index passed in for config.
			if(profileGroupIndex >= 0 && app.profileGroups != null && app.profileGroups.size() > profileGroupIndex)
			{
				profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);
				if(profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap)
					authAccess = (HashMap<String, String>) profileGroup.get("authAccess");
				else
					authAccess =  new HashMap<String, String>();

				userAttributes =  new HashMap<String, String>();
				userRoles = new ArrayList<String>();
				// setupWebView runs after authAccess is assigned, because it reads authEndpoint.
				setupWebView();

				progressBar = (ProgressBar) findViewById(R.id.progress);
				progressBar.setVisibility(View.VISIBLE);

				final SetupCredentialsCMAUTHViewController inst = this;

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						loadUserDetails(inst, (String) authAccess.get("authEndpoint"));
					}
				});

				thread.start();

				// Determine the initial profile when not authorising on start up
				if (FragmentHolder.isNotAuthorisingOnStartUp()) {
					ArrayList<HashMap<String, Object>> profiles = null;
					if (profileGroup.get("profiles") instanceof HashMap) {
						profiles = new ArrayList<>();
						profiles.addAll(((HashMap<String,HashMap<String, Object>>)profileGroup.get("profiles")).values());
					} else if (profileGroup.get("profiles") instanceof ArrayList)
						profiles = ((ArrayList<HashMap<String, Object>>)profileGroup.get("profiles"));

					if (profiles != null)
						initialProfileId = (String) (profiles.get(0).get("profileId"));
				}

				// The login page is loaded only after the WebView client is installed, so the
				// callback redirect is caught.
				String webUrl = cmApp.getWebHost(app) + kcmAuthSSOPath + profileGroup.get("groupId") + "?redirect="+kcmAuthCallback;
				webView.loadUrl(webUrl);
			}

		} catch(Exception e) {
			AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupCredentialsCMAUTHViewController : onCreate : ", e);
			throw e;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Sign-out is offered only when not authorising on start up. It is refused while a
		// background download runs; otherwise the user confirms before CmAuthLogoutClickListener
		// handles it.
		if (FragmentHolder.isNotAuthorisingOnStartUp()) {
			getMenuInflater().inflate(R.menu.settings_basic, menu); //inflate

			menu.findItem(R.id.action_logout).setTitle(DataHelper.getDatabaseString(this, R.string.lp_sign_out));

			menu.findItem(R.id.action_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try {
						if (cmApp.isDownloadingInBackground())
							new AlertDialog.Builder(SetupCredentialsCMAUTHViewController.this).setTitle(DataHelper.getDatabaseString(getString(R.string.lp_logout))).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannotLogout_waitTillAppLoadsData))).setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null).show();
						else
							new AlertDialog.Builder(SetupCredentialsCMAUTHViewController.this).setTitle(DataHelper.getDatabaseString(getString(R.string.lp_are_you_sure))).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_youWantto_logoutofApp))).setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new CmAuthLogoutClickListener(SetupCredentialsCMAUTHViewController.this)).setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), null).show();

						return false;
					} catch(Exception e) {
						AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupCredentialsCMAUTHViewController : startSignOut : ", e);
						throw e;
					}
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}
}
