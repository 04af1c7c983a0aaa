/*
 * Collects a username and password for one profile group's login and sends them as an XML login
 * request from a background thread, then works out which of the group's profiles the returned
 * roles unlock. onCreate reads the group chosen by the profileGroupIndex extra and its authAccess
 * map, and onClick stores the credentials and starts doTestLogin on a new thread. doTestLogin
 * fills userAttributes and userRoles and posts loginReturnRunnable. That Runnable filters profiles
 * by role and shows an error, starts doSetupAndStartup, or opens AvailableProfile. Setup then
 * posts preSeedRunnable, doPreSeed waits on a static flag, and startupRunnable opens
 * FragmentHolder; the progressDialog field is shared by all these stages.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppHelpers;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Login screen for a single profile group; it also serves as the click listener of its own login
 * button.
 */
public class SetupUniversityCredentials extends AppCompatActivity implements OnClickListener {
    EditText emailField;
    EditText passwordField;
    Button forgotPasswordButton;
    Button faqButton;
    /**
     * Settings of the chosen profile group: endpoint, basic-auth user and password, service access
     * id, link texts, placeholders and failure message. It is an empty map when the group has
     * none, and stays null when no valid group index was given.
     */
    HashMap<String, String> authAccess;
    /**
     * Read and replaced from both the UI thread and background threads; it is set back to null
     * after each dismissal so later dismiss steps skip it.
     */
    private ProgressDialog progressDialog = null;

    private Runnable loginRunnable;

    /**
     * Intent extra key, read only when the startup biometric setting equals 1.
     */
    public static final String LOGIN_FOR_BIOMETRIC_AUTHENTICATION = "forBiometricAuth";
    /**
     * When true, a successful login saves the user as authenticated for biometric startup.
     */
    boolean biometricAuthRequested = false;

    /**
     * Filled by doTestLogin from the response's attribute display names and values, plus the
     * generated randompassword and the rolesLoadFailed flag stored as a string.
     */
    private HashMap<String, String> userAttributes;
    /**
     * Role names from the login response, compared with each profile's matchingRoles in
     * loginReturnRunnable.
     */
    private ArrayList<String> userRoles;
    /**
     * Group map taken from the app's profileGroups list; its profiles entry may be a map or a
     * list, and its type decides whether roles filter them.
     */
    private HashMap<String, Object> profileGroup;

    /**
     * Posted to the UI thread after a successful setup, so the splash layout covers the form and
     * the action bar is hidden while startup continues.
     */
    private Runnable showSplashRunnable = new Runnable() {
        public void run() {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlSplashContainer);
            rl.setVisibility(View.VISIBLE);
            getSupportActionBar().hide();

        }
    };

    /**
     * Posted from the background threads when a step fails or ends early. The catch absorbs errors
     * from dismissing a dialog whose window has already gone.
     */
    private Runnable dismissProgressRunnable = new Runnable() {
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception iae) {
                }
            }
        }
    };

    /**
     * Runs on the UI thread after a successful login, once userRoles, userAttributes and
     * profileGroup are all set.
     */
    private Runnable loginReturnRunnable = new Runnable() {

        @Override
        public void run() {

            boolean authorised;
            ArrayList<Object> compareRoles;
            ArrayList<Object> profiles;
            ArrayList<Object> authorisedProfiles;
            HashMap<String, Object> temp;

            try {
                String authError;
                cmApp tempApp = ((cmApp) getApplication());
                authorisedProfiles = new ArrayList<Object>();
                profiles = new ArrayList<Object>();

                // A map of profiles is flattened to its values and a list is used as is. Anything
                // else leaves the empty list, so no profile is authorised and the failure message
                // is shown.
                if (profileGroup.get("profiles") instanceof HashMap) {
                    profiles = new ArrayList<Object>();
                    profiles.addAll(((HashMap) profileGroup.get("profiles")).values());
                } else if (profileGroup.get("profiles") instanceof ArrayList) {
                    profiles = (ArrayList<Object>) profileGroup.get("profiles");
                }

                // For an AUTHGROUP, a profile is kept when it lists no matching roles, or when at
                // least one of its roles equals a user role; any other type keeps every profile.
                // Example: roles [staff], profile A with matchingRoles staff and B with student
                // leaves only A.
                if (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP")) {
                    for (int i = 0; i < profiles.size(); i++) {
                        temp = (HashMap<String, Object>) profiles.get(i);
                        compareRoles = new ArrayList<Object>();

                        if (temp.containsKey("matchingRoles")) {
                            // matchingRoles comes as a list for several roles, or as one map
                            // holding roleName for a single role; the single case is wrapped into
                            // a one-item list.
                            if (temp.get("matchingRoles") instanceof ArrayList) {
                                compareRoles = (ArrayList<Object>) temp.get("matchingRoles");
                            } else {
                                compareRoles = new ArrayList<Object>();

                                if (temp.get("matchingRoles") instanceof HashMap) {
                                    compareRoles.add(((HashMap) temp.get("matchingRoles")).get("roleName"));
                                }
                            }
                        }

                        //Check whether any of the compareRoles match one of the user's roles
                        if (compareRoles.size() > 0) {
                            // The inner break stops at the first matching role and the outer break
                            // then ends the user-role loop, so each profile is added at most once.
                            authorised = false;
                            for (String userRoleName : userRoles) {
                                for (Object role2Name : compareRoles) {
                                    if (userRoleName.equals(role2Name)) {
                                        authorisedProfiles.add(temp);
                                        authorised = true;
                                        break;
                                    }
                                }
                                if (authorised) {
                                    break;
                                }
                            }
                        } else {
                            // A profile with no role rule is open to every user of the group.
                            authorisedProfiles.add(temp);
                        }

                    }
                } else {
                    authorisedProfiles = new ArrayList<Object>(profiles);
                }

                tempApp.userAppRoles = new ArrayList<Object>(userRoles);

                // No profile matched: the group's authFailureMessage is shown and the user stays
                // on the form to try again.
                if (authorisedProfiles.size() < 1) {
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                            progressDialog = null;
                        } catch (Exception iae) {
                        }
                    }

                    authError = authAccess.get("authFailureMessage");
                    new AlertDialog.Builder(SetupUniversityCredentials.this).setMessage(authError).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
                } else if (authorisedProfiles.size() == 1) {
                    // In startup-authorisation mode, setup starts at once without choosing a
                    // profile here; doSetupAndStartup takes its own branch for that mode.
                    if (FragmentHolder.isNotAuthorisingOnStartUp()) {
                        new Thread(null, () -> doSetupAndStartup(SetupUniversityCredentials.this), "setupStartupBackground").start();
                        return;

                    }

                    // The only authorised profile becomes the current profile and is saved as a
                    // recent profile. The language pack, feed cache and startup data are then
                    // reset for it before setup runs on a background thread.
                    tempApp.profileId = (String) ((HashMap<String, Object>) authorisedProfiles.get(0)).get("profileId");
                    RecentProfile recent = new RecentProfile();
                    recent.setProfileID(tempApp.profileId);
                    recent.setDate(System.currentTimeMillis());
                    recent.setDesc(((cmApp) getApplication()).getProfileDescriptionByProfileID(tempApp.profileId));
                    tempApp.getRecentManager()
                            .insertRecentProfile(recent);
                    tempApp.hasUsedLDAPProfile = true;
                    tempApp.switchLanguagePack();
                    tempApp.availableFeeds = null;
                    tempApp.availableFeedsLUD = 0;
                    tempApp.startupData = tempApp.dh.getStartupData(tempApp.profileId);
                    new Thread(null, () -> doSetupAndStartup(SetupUniversityCredentials.this), "setupStartupBackground").start();

                } else {
                    // Same early start as the single-profile case: in startup-authorisation mode
                    // the profile chooser is never opened.
                    if (FragmentHolder.isNotAuthorisingOnStartUp()) {
                        new Thread(null, () -> doSetupAndStartup(SetupUniversityCredentials.this), "setupStartupBackground").start();
                        return;
                    }
                    // Several profiles matched. This activity is registered under UNIAUTHSETUP,
                    // and AvailableProfile gets the group index and the user's details so the user
                    // can pick one.
                    tempApp.tbd.put("UNIAUTHSETUP", SetupUniversityCredentials.this);
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                            progressDialog = null;
                        } catch (Exception iae) {
                        }
                    }
                    Intent intent = new Intent(SetupUniversityCredentials.this, AvailableProfile.class);
                    // indexOf finds the group by equality in profileGroups, the same list onCreate
                    // took it from.
                    intent.putExtra("profileGroupIndex", tempApp.profileGroups.indexOf(profileGroup));
                    intent.putExtra("email", userAttributes.get("mail"));
                    intent.putExtra("firstname", userAttributes.get("first_name"));
                    intent.putExtra("lastname", userAttributes.get("last_name"));
                    // The value passed as the password is the random string made in doTestLogin,
                    // not the text typed into the form.
                    intent.putExtra("password", userAttributes.get("randompassword"));
                    // Boolean.valueOf turns the stored string back into a boolean; only a
                    // case-insensitive 'true' gives true.
                    intent.putExtra("rolesLoadFailed", Boolean.valueOf(userAttributes.get("rolesLoadFailed")));
                    startActivity(intent);
                }
            } catch (Exception e) {
                AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupUniversityCredentials : loginReturnRunStartup ", e);
            }
        }
    };

    /**
     * Posted after startup succeeds. It replaces any open dialog with a horizontal progress dialog
     * starting at 0, then runs doPreSeed on a new thread, which reads the field and passes the
     * dialog to image pre-seeding.
     */
    private Runnable preSeedRunnable = new Runnable() {
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception iae) {
                }
            }

            progressDialog = new ProgressDialog(SetupUniversityCredentials.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            // Not cancelable, so the user cannot dismiss it while the app is being configured.
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();

            Runnable sR = new Runnable() {
                public void run() {
                    doPreSeed();
                }
            };

            new Thread(null, sR, "preSeedImages").start();
        }
    };

    /**
     * Last step, on the UI thread: the dialog is closed, FragmentHolder is started, and the app's
     * history list is cleared.
     */
    private Runnable startupRunnable = new Runnable() {
        public void run() {
            cmApp appContext = (cmApp) getApplication();
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception iae) {
                }
            }

            // Registers this activity under UNIAUTHSETUP in the app's tbd map, the key that
            // onBackPressed and doSetupAndStartup remove.
            appContext.tbd.put("UNIAUTHSETUP", SetupUniversityCredentials.this);
            Intent intent = new Intent(SetupUniversityCredentials.this, FragmentHolder.class);
            startActivity(intent);
            ((cmApp) getApplication()).clearHistoryList();
        }
    };

    static String withHttpPrefix(String link) {
        String linkUrl = link;
        // check if URL defined without http: present
        if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
            linkUrl = AppHelpers.concatStrings("http://", linkUrl);
        }
        return linkUrl;
    }

    /**
     * Runs on a background thread. It reads the stored credentials for the group's service access
     * id and posts them as a login document to authEndpoint. The parsed reply then becomes either
     * an error dialog, or userAttributes and userRoles followed by loginReturnRunnable.
     */
    static void doTestLogin(SetupUniversityCredentials activity) {
        cmApp tempApp = ((cmApp) activity.getApplication());
        HashMap<String, String> credentials;
        credentials = tempApp.getCredentialsForServiceWithUserId(activity.authAccess.get("ldapServiceAccess"), activity);
        if (credentials == null) {
            activity.runOnUiThread(new ShowMustEnterDetailsDialogTask(activity));
            activity.runOnUiThread(activity.dismissProgressRunnable);
        }

        try {
            ServiceConnect service = new ServiceConnect();
            HashMap<String, Object> response = null;

            Document xmldoc = DocumentHelper.createDocument();
            // The login root element is placed in this namespace; NetworkHelper adds username and
            // password as children of it.
            Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");

            Element root = xmldoc.addElement(new QName("login", ns));
            NetworkHelper.createdom4jElementWithContent(root, "username", credentials.get("username"));
            NetworkHelper.createdom4jElementWithContent(root, "password", credentials.get("password"));

            service.app = tempApp;
            service.dom4jpayload = xmldoc;
            // The endpoint, the basic-auth user and password, and the service access id all come
            // from the group's authAccess map.
            service.url = activity.authAccess.get("authEndpoint");
            service.basicAuthUser = activity.authAccess.get("authUsername");
            service.basicAuthPassword = activity.authAccess.get("authPassword");
            service.serviceAccessId = activity.authAccess.get("ldapServiceAccess");

            // callService blocks until the reply arrives and returns it as nested maps; the checks
            // below look at faultstring, returnStatus and loginResponse.
            response = service.callService();

            if (response.get("faultstring") != null) {
                activity.runOnUiThread(new ShowFaultStringDialogTask(activity, response));
                activity.runOnUiThread(activity.dismissProgressRunnable);
            }

            if (response.get("returnStatus") != null) {
                // A returnStatus of type E with desc 'Not authorised' or 'password is empty' is
                // shown as wrong credentials, and any other E desc is shown as returned. Statuses
                // of other types only close the dialog.
                if (((HashMap<String, String>) response.get("returnStatus")).get("type").equals("E")) {
                    if (((HashMap<String, String>) response.get("returnStatus")).get("desc").equals("Not authorised")
                            || ((HashMap<String, String>) response.get("returnStatus")).get("desc").equals("password is empty")
                            ) {
                        activity.runOnUiThread(new ShowIncorrectCredentialsDialogTask(activity));
                    } else {
                        activity.runOnUiThread(new ShowReturnStatusDescDialogTask(activity, response));
                    }
                }
                activity.runOnUiThread(activity.dismissProgressRunnable);
            } else if (response.get("loginResponse") != null) {
                HashMap<String, Object> loginResponse = (HashMap<String, Object>) response.get("loginResponse");

                ArrayList attrs = new ArrayList<>();
                // attrs is a list when several attributes come back, and a map holding a single
                // attributeitem when there is one; either way it ends up as a list of attribute
                // maps.
                if (loginResponse.get("attrs") instanceof ArrayList) {
                    attrs = (ArrayList) loginResponse.get("attrs");
                } else if (loginResponse.get("attrs") instanceof HashMap) {
                    attrs = new ArrayList<>();
                    attrs.add(((HashMap<String, Object>) loginResponse.get("attrs")).get("attributeitem"));
                }

                activity.userAttributes = new HashMap<>();

                // Each attribute map adds attributeDisplayName mapped to attributeValue; a
                // repeated display name keeps its last value.
                for (int i = 0; i < attrs.size(); i++) {
                    ((HashMap) activity.userAttributes).put(((HashMap) attrs.get(i)).get("attributeDisplayName"), ((HashMap) attrs.get(i)).get("attributeValue"));
                }

                // An email address is required. Without one, the generic auth failure dialog is
                // shown and no profile is set up.
                if (!activity.userAttributes.containsKey("mail") || activity.userAttributes.get("mail").equals("")) {
                    activity.runOnUiThread(new ShowAuthFailureDialogTask(activity));
                    activity.runOnUiThread(activity.dismissProgressRunnable);
                    return;
                }

                // Missing or empty names are stored as empty strings, so doSetup and
                // AvailableProfile always get a value.
                if (!activity.userAttributes.containsKey("first_name") || activity.userAttributes.get("first_name").equals("")) {
                    activity.userAttributes.put("first_name", "");
                }

                if (!activity.userAttributes.containsKey("last_name") || activity.userAttributes.get("last_name").equals("")) {
                    activity.userAttributes.put("last_name", "");
                }

                // A new 8-character random string is made for each login and used later as the
                // account password by doSetup and AvailableProfile.
                activity.userAttributes.put("randompassword", SimpleCrypto.genRandStringLength(8));

                String rolesLoadFailed = "false";
                // rolesLoadFailed is 'true' only when the response holds exactly 'true'; any other
                // value, or no value, stores 'false'.
                if (loginResponse.containsKey("rolesLoadFailed") && loginResponse.get("rolesLoadFailed").equals("true")) {
                    rolesLoadFailed = "true";
                }
                activity.userAttributes.put("rolesLoadFailed", rolesLoadFailed);

                // roleNames has the same list-or-single-map shape as attrs. With neither, the user
                // has no roles and only profiles without matchingRoles pass the filter.
                if (loginResponse.get("roleNames") instanceof ArrayList) {
                    activity.userRoles = (ArrayList<String>) loginResponse.get("roleNames");
                } else {
                    activity.userRoles = new ArrayList<String>();

                    if (loginResponse.get("roleNames") instanceof HashMap) {
                        ((ArrayList) activity.userRoles).add(((HashMap<String, Object>) loginResponse.get("roleNames")).get("roleName"));
                    }
                }
                // The status is saved only when biometric startup is set to 1 and the activity was
                // opened with the biometric extra set to true.
                if (BiometricActivity.getStartupBiometricSetting(tempApp) == 1) {
                    if (activity.biometricAuthRequested) {
                        // authentication is requested by the user
                        BiometricActivity.saveUserAuthenticationStatus(tempApp, true);
                    }
                }
                // Profile filtering and navigation continue on the UI thread.
                activity.runOnUiThread(activity.loginReturnRunnable);
            } else {
                // A reply with neither returnStatus nor loginResponse only closes the dialog,
                // which leaves the form open for another try.
                activity.runOnUiThread(activity.dismissProgressRunnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelpers.logErrorWithCause(e, new StringBuilder().append(""), "SetupUniversityCredentials : doTestLogin ", e);
            activity.runOnUiThread(activity.dismissProgressRunnable);
        }
    }

    // runs the app setup with the logged-in user's details, then starts up the selected profile
    static void doSetupAndStartup(SetupUniversityCredentials activity) {
        // Runs on a background thread. In startup-authorisation mode, doSetup gets an extra true
        // argument; on success the mode is cleared, UNIAUTHSETUP is removed and the activity
        // finishes with no startup. Otherwise the current profile is recorded as recent before
        // doSetup is called with the user's attributes.
        try {
            boolean doSetupResult;
            cmApp tempApp = ((cmApp) activity.getApplication());
            if (FragmentHolder.isNotAuthorisingOnStartUp()) {
                doSetupResult = tempApp.doSetup(activity, activity.userAttributes.get("first_name"), activity.userAttributes.get("last_name"), activity.userAttributes.get("mail"), activity.userAttributes.get("randompassword"), true, true, Boolean.valueOf(activity.userAttributes.get("rolesLoadFailed")));
                if (doSetupResult) {
                    FragmentHolder.setNotAuthorisingOnStartUp(false);
                    tempApp.tbd.remove("UNIAUTHSETUP");
                    activity.finish();
                    return;
                }
            } else {

                RecentProfile recent = new RecentProfile();
                recent.setProfileID(tempApp.profileId);
                recent.setDate(System.currentTimeMillis());
                recent.setDesc(((cmApp) activity.getApplication()).getProfileDescriptionByProfileID(tempApp.profileId));
                tempApp.getRecentManager()
                        .insertRecentProfile(recent);

                doSetupResult = tempApp.doSetup(activity, activity.userAttributes.get("first_name"), activity.userAttributes.get("last_name"), activity.userAttributes.get("mail"), activity.userAttributes.get("randompassword"), true, Boolean.valueOf(activity.userAttributes.get("rolesLoadFailed")));
            }

            // After a successful setup, the tutorial page opens and the splash is shown, then
            // doStartup runs on this same thread. Success moves on to image pre-seeding, and
            // failure only closes the dialog.
            if (doSetupResult) {
                activity.startActivity(new Intent(activity, TutorialPage.class));
                activity.runOnUiThread(activity.showSplashRunnable);
                if (tempApp.doStartup(activity, true, true)) {
                    activity.runOnUiThread(activity.preSeedRunnable);
                } else {
                    activity.runOnUiThread(activity.dismissProgressRunnable);
                }
            } else {
                activity.runOnUiThread(activity.dismissProgressRunnable);
            }
        } catch (Exception e) {
            AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupUniversityCredentials : doSetupAndStartup ", e);
        }
    }

    @Nullable
    private static String getNonEmptyValue(Map<String, String> attributes, String key) {
        if (attributes.containsKey(key)) {
            String value = attributes.get(key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Treats null and the empty string alike: (null, 'FAQ') and ('', 'FAQ') both give 'FAQ', while
     * ('Help', 'FAQ') gives 'Help'.
     */
    private static String valueOrDefault(@Nullable String value, String defaultValue) {
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    /**
     * Runs on the preSeedImages thread. It pre-seeds images with the current progress dialog, then
     * waits until cmApp.hasShowTutorialPage is true, and only then posts startupRunnable.
     */
    public void doPreSeed() {
        try {
            ((cmApp) getApplication()).doPreSeedImages(this, progressDialog);
            if (!cmApp.hasShowTutorialPage) {
                final Boolean tutorialLock = cmApp.hasShowTutorialPage;
                synchronized (tutorialLock) {
                    try {

                        // The timed wait wakes every 100 ms so the loop re-reads the static flag
                        // even without a notify. An interrupt ends the wait early and startup
                        // still goes ahead.
                        while (!cmApp.hasShowTutorialPage) {
                            tutorialLock.wait(100);
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            this.runOnUiThread(startupRunnable);
        } catch (Exception e) {
            AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupUniversityCredentials : doPreSeed ", e);

        }
    }

    @Override
    public void onBackPressed() {
        // In startup-authorisation mode Back does nothing, so the login cannot be left. Otherwise
        // UNIAUTHSETUP is removed before the normal Back handling closes the activity.
        if (FragmentHolder.isNotAuthorisingOnStartUp()) {
            return;

        }


        ((cmApp) getApplication()).tbd.remove("UNIAUTHSETUP");
        super.onBackPressed();

    }

    @Override
    public void onClick(final View v) {
        try {
            // The view is disabled at once so repeated taps cannot start several logins. It is
            // enabled again on each validation failure, when offline, and by the login thread
            // after doTestLogin returns.
            v.setClickable(false);
            String errorString;
            final cmApp tempApp = ((cmApp) getApplication());

            // The login button gets this tag in onCreate.
            if (v.getTag() == "CONTINUE") {
                String email;
                String password;

                // The field is labelled as a username, and its text is stored as the user id for
                // the service.
                email = emailField.getText().toString();
                if (email == null || email.equals("")) {
                    new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_your_name))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
                    v.setClickable(true);
                    return;
                }

                password = passwordField.getText().toString();
                if (password == null || password.equals("")) {
                    new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_your_password))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
                    v.setClickable(true);
                    return;
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailField.getApplicationWindowToken(), 0);

                // Credentials are stored under the group's service access id before the network
                // check, and doTestLogin reads them back from there rather than from the fields.
                tempApp.setCredentialsForServiceWithUserId(authAccess.get("ldapServiceAccess"), email, password);

                // When offline, no login is tried and the user is told to go online first.
                if (NetworkHelper.isNetworkConnected(this)) {
                    progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
                    loginRunnable = new Runnable() {
                        public void run() {

                            // doTestLogin blocks this thread until the service replies, so the
                            // button is re-enabled only after the whole login attempt.
                            doTestLogin(SetupUniversityCredentials.this);
                            v.setClickable(true);
                        }
                    };
                    new Thread(null, loginRunnable, "MagentoBackground").start();
                } else {
                    errorString = DataHelper.getDatabaseString(getString(R.string.lp_mustbeOnline_toRegisterApplication));
                    new AlertDialog.Builder(this).setMessage(errorString).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
                    v.setClickable(true);
                }
            }
        } catch (Exception e) {
            AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupUniversityCredentials : onClick ", e);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);

            forgotPasswordButton = (Button) findViewById(R.id.ldapForgotPassword);
            faqButton = (Button) findViewById(R.id.faqLdap);
            emailField = (EditText) findViewById(R.id.email);
            passwordField = (EditText) findViewById(R.id.password);

            String usernameHint = DataHelper.getDatabaseString(getString(R.string.lp_username));
            String passwordHint = getString(R.string.login_password);

            ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
            final cmApp tempApp = ((cmApp) getApplication());
            // -1 marks a missing extra and fails the range check below.
            int profileGroupIndex = -1;

            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("profileGroupIndex")) {
                profileGroupIndex = getIntent().getExtras().getInt("profileGroupIndex");
            }
            // The biometric extra is read only when biometric startup is set to 1, so in any other
            // case biometricAuthRequested stays false.
            if (BiometricActivity.getStartupBiometricSetting(tempApp) == 1) {
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().containsKey(LOGIN_FOR_BIOMETRIC_AUTHENTICATION)) {
                        biometricAuthRequested = getIntent().getExtras().getBoolean(LOGIN_FOR_BIOMETRIC_AUTHENTICATION);
                    }
                }
            }

            // The index must be inside profileGroups; for example, index 2 needs at least 3
            // groups.
            if (profileGroupIndex >= 0 && tempApp.profileGroups != null && tempApp.profileGroups.size() > profileGroupIndex) {
                profileGroup = (HashMap<String, Object>) tempApp.profileGroups.get(profileGroupIndex);

                // A missing or non-map authAccess becomes an empty map, so every lookup below
                // gives null and the defaults apply.
                if (profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap) {
                    authAccess = (HashMap<String, String>) profileGroup.get("authAccess");
                } else {
                    authAccess = new HashMap<>();
                }

                // Each link button is shown only when its URL is set, and its label falls back to
                // a localised default text. Link 1 drives the forgot-password button and link 2
                // the FAQ button.
                final String loginLink1Url = getNonEmptyValue(authAccess, "loginLink1Url");
                final String loginLink1Description = valueOrDefault(getNonEmptyValue(authAccess, "loginLink1Description"),
                        DataHelper.getDatabaseString(this, R.string.lpForgot_Username_or_Password));

                final String loginLink2Url = getNonEmptyValue(authAccess, "loginLink2Url");
                final String loginLink2Description = valueOrDefault(getNonEmptyValue(authAccess, "loginLink2Description"),
                        DataHelper.getDatabaseString(this, R.string.lpView_our_FAQs_for_help_and_assistance));

                if (loginLink2Url != null) {
                    faqButton.setVisibility(View.VISIBLE);
                    faqButton
                            .setOnClickListener(new OnClickListener() {
                                public void onClick(View arg1) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, Uri.parse(withHttpPrefix(loginLink2Url)));
                                    startActivity(intent);
                                }
                            });
                    faqButton.setText(loginLink2Description);
                }
                if (loginLink1Url != null) {
                    forgotPasswordButton.setVisibility(View.VISIBLE);
                    forgotPasswordButton
                            .setOnClickListener(new OnClickListener() {
                                public void onClick(View arg1) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW, Uri.parse(withHttpPrefix(loginLink1Url)));
                                    startActivity(intent);
                                }
                            });
                    forgotPasswordButton.setText(loginLink1Description);
                }

                // Non-empty placeholders from authAccess replace the localised hints.
                usernameHint = valueOrDefault(getNonEmptyValue(authAccess, "usernamePlaceholder"), usernameHint);
                passwordHint = valueOrDefault(getNonEmptyValue(authAccess, "passwordPlaceholder"), passwordHint);

                Button loginButton = (Button) findViewById(R.id.login);
                loginButton.setTag("CONTINUE");
                loginButton.setOnClickListener(this);
                // The branding image and the extra login options are hidden on this form.
                ImageView img = (ImageView) findViewById(R.id.ivBranding);
                img.setVisibility(View.GONE);

                LinearLayout llLoginExtras = (LinearLayout) findViewById(R.id.llLoginExtras);
                llLoginExtras.setVisibility(View.GONE);

                emailField.setHint(usernameHint);
                passwordField.setHint(passwordHint);

                // In startup-authorisation mode a stored username is filled in and locked, so only
                // the password can be entered; without one the field stays editable.
                if (FragmentHolder.isNotAuthorisingOnStartUp()) {
                    HashMap<String, String> credentials = tempApp.getCredentialsForServiceWithUserId(authAccess.get("ldapServiceAccess"), this);

                    if (credentials != null && credentials.containsKey("username")) {
                        emailField.setText(credentials.get("username"));
                        emailField.setEnabled(false);
                    } else {
                        emailField.setEnabled(true);
                    }

                    ArrayList<Object> profiles = null;

                    // Same map-or-list handling of profiles as in loginReturnRunnable.
                    if (profileGroup.get("profiles") instanceof HashMap) {
                        profiles = new ArrayList<Object>();
                        profiles.addAll(((HashMap) profileGroup.get("profiles")).values());
                    } else if (profileGroup.get("profiles") instanceof ArrayList) {
                        profiles = (ArrayList<Object>) profileGroup.get("profiles");
                    }
                    String profId;
                    if (profiles != null) {
                        profId = (String) ((HashMap<String, Object>) profiles.get(0)).get("profileId");
                    }
                }
            }
        } catch (Exception e) {
            AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupUniversityCredentials : onCreate ", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The sign-out item is added only in startup-authorisation mode, where Back is blocked.
        // Sign-out is refused while the app downloads in the background, and otherwise needs a yes
        // in a confirmation dialog handled by UniversityLogoutClickListener.
        if (FragmentHolder.isNotAuthorisingOnStartUp()) {
            getMenuInflater().inflate(R.menu.settings_basic, menu);
            menu.findItem(R.id.action_logout).setTitle(DataHelper.getDatabaseString(this, R.string.lp_sign_out));

            menu.findItem(R.id.action_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    try {
                        if (cmApp.isDownloadingInBackground()) {
                            new AlertDialog.Builder(SetupUniversityCredentials.this).setTitle(DataHelper.getDatabaseString(getString(R.string.lp_logout)))
                                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannotLogout_waitTillAppLoadsData))).setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null).show();
                        } else {
                            new AlertDialog.Builder(SetupUniversityCredentials.this)
                                    .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_are_you_sure))).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_youWantto_logoutofApp)))
                                    .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)),

                                            new UniversityLogoutClickListener(SetupUniversityCredentials.this)).setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), null).show();
                        }
                    } catch (Exception e) {
                        AppHelpers.logErrorWithCause(e, AppHelpers.newStringBuilder(""), "SetupUniversityCredentials : startSignOut ", e);

                    }
                    // Returning false leaves the click unconsumed, so normal menu dispatch still
                    // goes on.
                    return false;


                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
