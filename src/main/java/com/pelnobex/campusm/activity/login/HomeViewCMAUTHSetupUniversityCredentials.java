/*
 * Runs single sign-on for a university profile group, then picks the app profile that matches the
 * signed-in user's roles. onCreate loads a web sign-in page for the group chosen by index.
 * loadUserAndRoles runs off the UI thread: it reads the user's claims from idToken, may fetch role
 * names from a service, and then posts onRolesLoadedRunnable. That runnable filters the group's
 * profiles by role: if none remain it shows the group's failure message, if exactly one remains it
 * is set up through completeSetup on a worker thread, and if several remain a profile-picker
 * screen opens. Setup then chains UI runnables and a pre-seed thread until the home screen opens,
 * or on failure switches back to the previous profile; all of these share profileGroup,
 * authAccess, roleNames, userDetails and the one progressDialog field.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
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

public class HomeViewCMAUTHSetupUniversityCredentials extends AppCompatActivity {

/**
 * Parsed as a JWT whose claims supply the user's name, mail and person id; loadUserAndRoles does
 * nothing while it is null.
 */
String idToken;
private WebView webView;
ProgressBar progressBar;
private ProgressDialog progressDialog;
/**
 * Entry of the app's profileGroups list chosen in onCreate; its "profiles" value may be a list or
 * a map of profile maps, and its "type" decides whether role filtering applies.
 */
private HashMap<String, Object> profileGroup;
/**
 * Taken from the group's "authAccess" map, or an empty map when that key is absent or not a map,
 * in which case lookups such as authFailureMessage yield null.
 */
HashMap<String, String> authAccess;
/**
 * Starts empty in onCreate, is replaced or extended from the service reply, and is set to null
 * when no service access id is given, which turns role filtering off.
 */
private ArrayList<String> roleNames;
/**
 * Holds mail, first_name, last_name, personId, randompassword and rolesLoadFailed, filled by
 * loadUserAndRoles and read by setup and by the picker intent.
 */
private HashMap<String, String> userDetails;
/**
 * Profile active before a single matching profile was applied, so restoreProfileRunnable can
 * switch back if setup or startup fails.
 */
private String previousProfileId;

public HomeViewCMAUTHSetupUniversityCredentials() {
	progressBar = null;
}

/**
 * Posted from the setup thread to show the splash container and hide the action bar while startup
 * runs.
 */
private Runnable splashRunnable = new Runnable() {
      public void run() {
    ((RelativeLayout) HomeViewCMAUTHSetupUniversityCredentials.this.findViewById(R.id.rlSplashContainer)).setVisibility(View.VISIBLE);
    HomeViewCMAUTHSetupUniversityCredentials.this.getSupportActionBar().hide();
      }
};

/**
 * Undoes the single-profile switch: it removes the recent-profile entry and menu item of the
 * failed profile, then reloads startup data and the language pack for previousProfileId before
 * clearing the progress UI.
 */
private Runnable restoreProfileRunnable = new Runnable() {
	public void run(){
		cmApp app =  (cmApp)HomeViewCMAUTHSetupUniversityCredentials.this.getApplication();
		app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
		app.profileId = HomeViewCMAUTHSetupUniversityCredentials.this.previousProfileId;
		app.startupData = app.dh.getStartupData(app.profileId);
		app.switchLanguagePack();
		
		if(HomeViewCMAUTHSetupUniversityCredentials.this.progressBar != null)
		{
			HomeViewCMAUTHSetupUniversityCredentials.this.progressBar.setVisibility(View.GONE);
		}
		if(HomeViewCMAUTHSetupUniversityCredentials.this.progressDialog != null)
		{
			// Any exception from dismiss is swallowed, and the field is cleared only when dismiss
			// returns normally.
			try
			{
				HomeViewCMAUTHSetupUniversityCredentials.this.progressDialog.dismiss();
				HomeViewCMAUTHSetupUniversityCredentials.this.progressDialog = null;
			}
			catch (Exception e)
			{
				//catch, but ignore
			}
		}
	}
};

/**
 * Runs on the UI thread after loadUserAndRoles and chooses, from the number of profiles left after
 * role filtering, whether to fail, set up one profile, or open the picker.
 */
private Runnable onRolesLoadedRunnable = new Runnable()
{
	@SuppressWarnings("unchecked")
	public void run()
	{
		cmApp app = (cmApp) getApplication();
		ArrayList<HashMap<String, Object>> allProfiles;
		// A map of profiles is flattened into a list of its values, so the order then follows
		// HashMap iteration.
		if (HomeViewCMAUTHSetupUniversityCredentials.this.profileGroup.get("profiles") instanceof ArrayList)
			{
				allProfiles = (ArrayList<HashMap<String, Object>>) HomeViewCMAUTHSetupUniversityCredentials.this.profileGroup.get("profiles");
			}
		else
			{
				allProfiles = new ArrayList<HashMap<String, Object>>();
				allProfiles.addAll(((HashMap<String, HashMap<String, Object>>) HomeViewCMAUTHSetupUniversityCredentials.this.profileGroup.get("profiles")).values());
			}
		ArrayList<HashMap<String, Object>> filteredProfiles = new ArrayList<HashMap<String, Object>>();
		boolean matchingRoles = false;
		// Filtering applies only when roles are known and the group type is AUTHGROUP or CMAUTH,
		// compared ignoring case; otherwise every profile is kept and the app gets an empty role
		// list.
		if ((HomeViewCMAUTHSetupUniversityCredentials.this.roleNames != null) && (((String) (HomeViewCMAUTHSetupUniversityCredentials.this.profileGroup.get("type"))).equalsIgnoreCase("AUTHGROUP")
				|| ((String) (HomeViewCMAUTHSetupUniversityCredentials.this.profileGroup.get("type"))).equalsIgnoreCase("CMAUTH")))
			{
				for (int i = 0; i < allProfiles.size(); ++i)
					{
						HashMap<String, Object> profile = allProfiles.get(i);
						ArrayList<String> requiredRoles = new ArrayList<String>();
						// matchingRoles may be a list of role names or a single map holding
						// roleName; a single map becomes a one-item list, and any other value
						// leaves the list empty.
						if (profile.containsKey("matchingRoles"))
							{
								if (profile.get("matchingRoles") instanceof ArrayList)
									{
										requiredRoles = (ArrayList<String>) (profile.get("matchingRoles"));
									}
								else
									{
										requiredRoles = new ArrayList<String>();
										if (profile.get("matchingRoles") instanceof HashMap) requiredRoles.add((String) ((HashMap) (profile.get("matchingRoles"))).get("roleName"));
									}
							}
						// Example: with roleNames [staff], a profile needing [student] is dropped,
						// one needing [staff, student] is added once because of the breaks, and
						// one with no required roles is kept, so two remain and the picker opens.
						if (requiredRoles.size() > 0)
							{
								matchingRoles = false;
								for (String role: HomeViewCMAUTHSetupUniversityCredentials.this.roleNames)
									{
										for (String requiredRole: requiredRoles)
											{
												if (role.equals(requiredRole))
													{
														filteredProfiles.add(profile);
														matchingRoles = true;
														break;
													}
											}
										if (matchingRoles) break;
									}
							}
						else
							{
								filteredProfiles.add(profile);
							}
					}
				app.userAppRoles = new ArrayList<Object>(HomeViewCMAUTHSetupUniversityCredentials.this.roleNames);
			}
		else
			{
				filteredProfiles = new ArrayList<HashMap<String, Object>>(allProfiles);
				app.userAppRoles = new ArrayList<Object>();
			}
		// When no profile is left, the failure text from authAccess is shown and the user stays on
		// this screen.
		if(filteredProfiles.size()<1) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
					//catch, but ignore
				}
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(HomeViewCMAUTHSetupUniversityCredentials.this);
			dialog.setMessage(authAccess.get("authFailureMessage"));
			dialog.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null);
			dialog.show();
		}else if (filteredProfiles.size() == 1) {
			// This indeterminate spinner stays open while completeSetup runs, until a later
			// runnable dismisses or replaces it.
			progressDialog = ProgressDialog.show(HomeViewCMAUTHSetupUniversityCredentials.this,
					DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
					DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
				@SuppressWarnings("unchecked")
			HashMap<String, Object> profile = (HashMap<String, Object>) filteredProfiles.get(0);
			// The current profile id is saved before switching so that a failed setup can restore
			// it.
			previousProfileId = app.profileId;
			app.profileId = (String) profile.get("profileId");
			RecentProfile profileRecord = new RecentProfile();
			AppHelpers.setProfileAndDate(profileRecord, app.profileId);
			profileRecord.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(profileRecord);
			app.hasUsedLDAPProfile = true;
			app.switchLanguagePack();
			app.availableFeeds = null;
			app.availableFeedsLUD = 0;
			app.startupData = app.dh.getStartupData(app.profileId);
			app.personId = userDetails.get("personId");

			// Only a profile already recorded in profileDoneStartup has its state refreshed and
			// saved here; completeSetup uses the same check to decide whether to show the
			// tutorial.
			if(app.profileDoneStartup!=null &&app.profileDoneStartup.containsKey(app.profileId)) {
				app.refreshState();
				app.saveState();
			}

			Runnable setupRunnable = new Runnable()
				{
					public void run()
						{
							HomeViewCMAUTHSetupUniversityCredentials.completeSetup(HomeViewCMAUTHSetupUniversityCredentials.this);
						}
				};
			// completeSetup posts all of its UI work back through runOnUiThread, so it can run on
			// this named worker thread.
			Thread setupThread = new Thread(null, setupRunnable, "setupStartupBackground");
			setupThread.start();
	}else{
		// With several profiles, this activity is registered in the app's tbd map under
		// UNIAUTHSETUP before the picker opens; onBackPressed removes that entry.
		app.tbd.put("UNIAUTHSETUP",HomeViewCMAUTHSetupUniversityCredentials.this);
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				//catch, but ignore
			}
		}
		Intent intent = new Intent(HomeViewCMAUTHSetupUniversityCredentials.this, HomeViewProfileAvailableProfile.class);
		// The picker gets the group as its position in app.profileGroups; indexOf returns -1 if
		// this map is not in that list.
		intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
		intent.putExtra("email", userDetails.get("mail"));
		intent.putExtra("firstname", userDetails.get("first_name"));
		intent.putExtra("lastname", userDetails.get("last_name"));
		intent.putExtra("password", userDetails.get("randompassword"));
		// rolesLoadFailed is stored as the string true or false and is turned into a Boolean for
		// the extra.
		intent.putExtra("rolesLoadFailed", Boolean.valueOf(userDetails.get("rolesLoadFailed")));
		intent.putExtra("personId", userDetails.get("personId"));
		// The token for ldapServiceAccess is passed only when one exists and is non-empty.
		if(app.getCMAUTHToken(authAccess.get("ldapServiceAccess"))!=null) {
			String token = (String) app.getCMAUTHToken(authAccess.get("ldapServiceAccess")).get("token");
			if (token != null && !token.equals(""))
				intent.putExtra("cmAuthToken", token);
		}
		// A null role list, set when no service access id was given, is flagged apart from an
		// empty one.
		if (roleNames == null) intent.putExtra("nullMatchingRoles", true);
		HomeViewCMAUTHSetupUniversityCredentials.this.startActivity(intent);
	}


	}
};

/**
 * Replaces any spinner with a non-cancellable horizontal progress dialog starting at 0, then runs
 * doPreSeed on a worker thread, which hands that dialog on.
 */
private Runnable showPreSeedDialogRunnable = new Runnable()
	{
		public void run()
			{
				if (progressDialog != null) {
					try
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
					catch (Exception e)
						{
							// catch, but ignore
						}
				}
				progressDialog = new ProgressDialog(HomeViewCMAUTHSetupUniversityCredentials.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
				progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
				progressDialog.setCancelable(false);
				progressDialog.setProgress(0);
				progressDialog.show();

				Runnable preSeedRunnable = new Runnable()
					{

						public void run()
							{
								HomeViewCMAUTHSetupUniversityCredentials.this.doPreSeed();
							}

					};
				Thread preSeedThread = new Thread(null, preSeedRunnable, "preSeedImages");
				preSeedThread.start();
			}

	};

	/**
	 * Final step: dismisses progress, registers this activity under UNIAUTHSETUP, starts
	 * FragmentHolder, and then clears the app's history list.
	 */
	private Runnable openHomeRunnable = new Runnable()
	{
		public void run()
			{

				cmApp app = (cmApp) HomeViewCMAUTHSetupUniversityCredentials.this.getApplication();
				if (progressDialog != null) {
					try
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
					catch (Exception e)
						{
							// catch, but ignore
						}
				}
				app.tbd.put("UNIAUTHSETUP",HomeViewCMAUTHSetupUniversityCredentials.this);

				Intent intent = new Intent(HomeViewCMAUTHSetupUniversityCredentials.this, FragmentHolder.class);
				HomeViewCMAUTHSetupUniversityCredentials.this.startActivity(intent);
				app.clearHistoryList();
			}
	};

	/**
	 * Runs on the preSeedImages thread and hands progressDialog to the app's image pre-seed; it
	 * then blocks until the tutorial flag is set before posting openHomeRunnable, so home never
	 * opens while that flag is false.
	 */
	public void doPreSeed()
		{
			cmApp app = (cmApp) getApplication();
			app.doPreSeedImages(this, progressDialog);
			// wait until the tutorial page has been shown
			if (!cmApp.hasShowTutorialPage)
				{
					Boolean showTP;
					showTP = cmApp.hasShowTutorialPage;
					synchronized (showTP)
						{
							try
								{
									// cmApp.finishedTutorial notifies before it sets the flag, so a
									// bounded wait re-reads the flag instead of missing the wakeup.
									while (!cmApp.hasShowTutorialPage)
										{
											showTP.wait(100);
										}
								}
							catch (InterruptedException e)
								{
									e.printStackTrace();
								}
						}
				}
			runOnUiThread(openHomeRunnable);
		}

/**
 * getExtras must return a bundle holding profileGroupIndex, or the unboxing and lookup fail; the
 * method then configures the web view and starts loading the sign-in page.
 */
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setup_credentials_sso_view);
	ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
	CookieManager.getInstance().flush();
    webView = (WebView) findViewById(R.id.webView);

	cmApp application = (cmApp) getApplication();
	Bundle extras = getIntent().getExtras();
	int profileGroupIndex = (int) extras.getInt("profileGroupIndex");
	profileGroup = (HashMap<String, Object>) application.profileGroups.get(profileGroupIndex);

	// A missing or non-map authAccess falls back to an empty map, so later get calls return null
	// instead of failing on a cast.
	if (profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap)
		{
			authAccess = (HashMap<String, String>) profileGroup.get("authAccess");
		}
		else
		{
			authAccess = new HashMap<String, String>();
		}

	// These start fresh on each creation; loadUserAndRoles appends to this roleNames list when the
	// reply holds a single role map.
	userDetails = new HashMap<String, String>();
	roleNames = new ArrayList<String>();
	CookieManager.getInstance().flush();
	webView.setWebViewClient(new SsoWebViewClient(this));
	WebSettings webSettings = webView.getSettings();
	// JavaScript, DOM storage and a private databases directory are enabled for the sign-in page,
	// and third-party cookies are accepted for this view.
	webSettings.setJavaScriptEnabled(true);
	webSettings.setDatabaseEnabled(true);
	String databasePath = this.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
	webSettings.setDatabasePath(databasePath);
	webSettings.setDomStorageEnabled(true);
	webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	progressBar = (ProgressBar) findViewById(R.id.progress);
	progressBar.setVisibility(View.VISIBLE);
	// The sign-in URL is the web host, the SSO path, and the group's groupId, followed by a
	// redirect query naming the callback path.
	String url = cmApp.getWebHost(application) + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + profileGroup.get("groupId") + "?redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
	webView.loadUrl(url);
}


/**
 * Removes the UNIAUTHSETUP entry so the app's map does not keep this activity after the user backs
 * out.
 */
public void onBackPressed() {
	cmApp app = (cmApp) getApplication();
	app.tbd.remove("UNIAUTHSETUP");
	super.onBackPressed();
}

public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
}

/**
 * Runs off the UI thread: it makes a blocking service call and hands its results back through
 * runOnUiThread. If idToken is null it returns without posting anything, so the screen keeps
 * waiting. Any exception is printed, the spinner is hidden and the failure message is shown.
 */
static void loadUserAndRoles(HomeViewCMAUTHSetupUniversityCredentials activity, String cmAuthServiceAccess) {
	try {
		String username;
		String mail;
		String personId;
		String firstName;
		String lastName;
		String username2;
		String rolesLoadFailed = "false";

		if (activity.idToken != null) {
			JWT parsedJWT = new JWT(activity.idToken);

			username = parsedJWT.getClaim("username").asString();
			mail = parsedJWT.getClaim("mail").asString();
			personId = parsedJWT.getClaim("cmPersonId").asString();
			firstName = parsedJWT.getClaim("firstName").asString();
			lastName = parsedJWT.getClaim("lastName").asString();
			username2 = username;
			activity.userDetails.put("mail", mail);
			// A random 8-character string is stored under randompassword and later sent to the
			// picker as its password extra.
			activity.userDetails.put("randompassword", SimpleCrypto.genRandStringLength(8));
			activity.userDetails.put("personId", personId);
			activity.userDetails.put("first_name", firstName);
			activity.userDetails.put("last_name", lastName);
			// Roles are fetched only when a service access id is given; otherwise roleNames
			// becomes null and filtering is skipped.
			if (cmAuthServiceAccess != null && cmAuthServiceAccess.length() > 0) {
				ServiceConnect service = new ServiceConnect();
				Document payload = DocumentHelper.createDocument();
				Namespace namespace = new Namespace("", "http://app-services.example/ns");
				Element loginXML = payload.addElement(new QName("login", namespace));
				NetworkHelper.createdom4jElementWithContent(loginXML, "username", username2);
				NetworkHelper.createdom4jElementWithContent(loginXML, "password", "");
				service.app = (cmApp) activity.getApplication();
				service.dom4jpayload = payload;
				service.url = activity.authAccess.get("authEndpoint");
				service.basicAuthUser = activity.authAccess.get("authUsername");
				service.basicAuthPassword = activity.authAccess.get("authPassword");
				service.serviceAccessId = activity.authAccess.get("ldapServiceAccess");

				cmApp app = (cmApp)activity.getApplication();
				HashMap<String, Object> cmAuthTokenResponse = app.getCMAUTHToken(activity.authAccess.get("ldapServiceAccess"));

				if (cmAuthTokenResponse != null){
					service.cmAuthToken = (String)cmAuthTokenResponse.get("token");
				}
				HashMap<String, Object> result = service.callService();

				// A reply wrapped in loginResponse is unwrapped so the keys below are read from
				// the inner map.
				if (result.containsKey("loginResponse")) {
					result = (HashMap<String, Object>) result.get("loginResponse");
				}

				// Only a value equal to the string true marks roles as failed; anything else keeps
				// false.
				if (result.containsKey("rolesLoadFailed") && result.get("rolesLoadFailed").equals("true")) {
					rolesLoadFailed = "true";
				}

				// A list replaces roleNames and a single map adds its roleName; any other value
				// leaves the empty list from onCreate, so only profiles with no required roles
				// survive filtering.
				if (result.get("roleNames") instanceof ArrayList) {
					activity.roleNames = (ArrayList<String>) result.get("roleNames");
				} else if (result.get("roleNames") instanceof HashMap) {
					activity.roleNames.add((String) ((HashMap) result.get("roleNames")).get("roleName"));
				}
			} else {
				activity.roleNames = null;
			}
			// rolesLoadFailed is stored on both branches before control passes back to the UI
			// thread.
			activity.userDetails.put("rolesLoadFailed", rolesLoadFailed);
			activity.runOnUiThread(activity.onRolesLoadedRunnable);
		}
	} catch (Exception e) {
		e.printStackTrace();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (activity.progressBar != null) {
					activity.progressBar.setVisibility(View.GONE);
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setMessage(activity.authAccess.get("authFailureMessage"));
				dialog.setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null);
				dialog.show();
			}
		});
	}

	}

/**
 * Runs on the setupStartupBackground thread and ends by posting either the pre-seed dialog or
 * restoreProfileRunnable; every UI step is posted.
 */
static void completeSetup(HomeViewCMAUTHSetupUniversityCredentials activity) {
    cmApp app = (cmApp) activity.getApplication();

    // doSetup gets the names and mail from the sign-in claims, the app's own password field, and
    // the role-failure flag parsed back to a Boolean.
    if (app.doSetup(activity, activity.userDetails.get("first_name"), activity.userDetails.get("last_name"), activity.userDetails.get("mail"), app.password, true, Boolean.valueOf(activity.userDetails.get("rolesLoadFailed")))) {
        // The tutorial opens only for a profile that has not completed startup before; doPreSeed
        // later waits on the tutorial flag.
        if (app.profileDoneStartup == null || !app.profileDoneStartup.containsKey(app.profileId)) {
            Intent tutIntent = new Intent(activity, TutorialPage.class);
            activity.startActivity(tutIntent);
        }

        activity.runOnUiThread(activity.splashRunnable);

        // A startup failure rolls back the same way as a setup failure.
        if (app.doStartup(activity, true, true)) {
            activity.runOnUiThread(activity.showPreSeedDialogRunnable);
        } else {
            activity.runOnUiThread(activity.restoreProfileRunnable);
        }
    } else {
        activity.runOnUiThread(activity.restoreProfileRunnable);
    }
}

}
