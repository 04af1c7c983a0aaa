/*
 * Shows the organisation's terms of use in a WebView and, on acceptance, starts the login route
 * chosen by the profile group type passed in the intent. OAUTH groups are handled here.
 * OAuthHelper reports an authorisation code to authComplete, a background OAuthLoginTask exchanges
 * it for login data, and OAuthResultHandler on the UI thread reports failure, finishes setup for a
 * single profile, or opens AvailableProfile to choose among several. Other group types hand off to
 * credential screens and leave this activity registered in app.tbd. Setup and startup run off the
 * UI thread and post runnables back to show the splash, swap progress dialogs, pre-seed images and
 * open the home screen.
 */
package com.pelnobex.campusm.activity.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;

import java.util.ArrayList;
import java.util.HashMap;

import app.helpers.AppHelpers;

@SuppressLint("SetJavaScriptEnabled")
public class LoginTermsOfUseForProfile extends AppCompatActivity implements View.OnClickListener, OAuthHelper.OAuthLoginListener {

    private WebView webView;
    /**
     * The dialog currently on screen, or null. It is shared by the WebView callbacks, the
     * runnables and the nested handler. Each dismissal clears the field afterwards, so a null
     * check tells whether a dialog is showing.
     */
    ProgressDialog progressDialog = null;
    /**
     * Created on accept for OAUTH groups. The background task and finishSetup use this same
     * instance.
     */
    OAuthHelper oAuthHelper;
    /**
     * Index into app.profileGroups, read from the intent; OAuthLoginTask reads it through the
     * activity.
     */
    int profileGroupIndex;
    /**
     * OAUTH, AUTHGROUP and CMAUTH each have their own route in onClick; any other value takes the
     * SSO route.
     */
    private String profileGroupType;

    /**
     * Called on the setupStartupBackground thread with the OAuth login data of a single-profile
     * group. It records the current profile as recent, then runs doSetup with the name, email and
     * password from loginData. commitLoginData is called only after doSetup succeeds. A failure of
     * either doSetup or doStartup posts resetSessionRunnable, which clears the person and profile
     * IDs.
     */
    static void finishSetup(final LoginTermsOfUseForProfile activity, HashMap<String, String> loginData) {

        cmApp app = (cmApp) activity.getApplication();
        RecentProfile rp = new RecentProfile();
        AppHelpers.setProfileAndDate(rp, app.profileId);
        rp.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
        app.getRecentManager().insertRecentProfile(rp);

        boolean setupValid = app.doSetup(activity, loginData.get("firstName"), loginData.get("surname"), loginData.get("emailAddress"), loginData.get("password"), true, false);

        if (setupValid) {
            activity.oAuthHelper.commitLoginData(activity);

            activity.startActivity(new Intent(activity, TutorialPage.class));
            // The splash covers this screen while doStartup blocks this background thread.
            activity.runOnUiThread(activity.showSplashRunnable);
            boolean doSetupStartupValid = app.doStartup(activity, true, true);
            if (doSetupStartupValid) {
                activity.runOnUiThread(activity.configureAppRunnable);
            } else {
                activity.runOnUiThread(activity.resetSessionRunnable);
            }
        } else {
            activity.runOnUiThread(activity.resetSessionRunnable);
        }

    }

    /**
     * OAuthHelper callback with the authorisation code. When offline, only an alert is shown. When
     * online, a spinner is shown and OAuthLoginTask runs on its own thread, so the exchange does
     * not run on the UI thread.
     */
    public void authComplete(String code, String serviceAccess) {
        Dbg.v("OAUTH", "Code received | Service Access : " + serviceAccess);
        cmApp app = (cmApp) this.getApplication();
        boolean networkConnected = NetworkHelper.isNetworkConnected(this);
        if (networkConnected) {
            this.progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);

            OAuthLoginTask oauthLoginTask = new OAuthLoginTask(this, app, code, serviceAccess);
            Thread magentoBackgroundThread = new Thread(null, oauthLoginTask, "MagentoBackground");
            magentoBackgroundThread.start();
        } else {
            new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toLoginApp))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
        }
    }

    public void oAuthTokenComplete(String accessToken) {

    }

    public void oAuthTokenFailed(String errorMessage) {

    }

    /**
     * Same wait as the anonymous flow: the preSeedImages thread polls cmApp.hasShowTutorialPage
     * every 100 ms until it is true, then posts the home screen.
     */
    public void doPreSeed() {
        cmApp app = (cmApp) this.getApplication();
        app.doPreSeedImages(this, this.progressDialog);

        if (!cmApp.hasShowTutorialPage) {
            final Boolean tutorialLock = cmApp.hasShowTutorialPage;
            synchronized (tutorialLock) {
                try {
                    while (!cmApp.hasShowTutorialPage) {
                        tutorialLock.wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        this.runOnUiThread(openHomeRunnable);
    }

    /**
     * Tags are set in onCreate. ACCEPT picks the route from profileGroupType. The three credential
     * screens get the group index as an extra, and this activity is stored in app.tbd under
     * TERMSOFUSEFORPROFILE. DECLINE behaves like the back button, and any other tag does nothing.
     */
    @Override
    public void onClick(View arg0) {
        cmApp app = (cmApp) this.getApplication();

        if (arg0.getTag() == "ACCEPT") {
            if (this.profileGroupType.equals("OAUTH")) {
                // A new helper is made for each accept. This activity becomes its listener, so the
                // code comes back through authComplete.
                oAuthHelper = new OAuthHelper();
                oAuthHelper.setLoginListener(this);
                oAuthHelper.doAuthorisationWithProfileGroupId(this.profileGroupIndex, this, app);
            } else if (this.profileGroupType.equals("AUTHGROUP")) {
                Intent showSetupCredentials = new Intent(this, SetupUniversityCredentials.class);
                showSetupCredentials.putExtra("profileGroupIndex", this.profileGroupIndex);
                startActivity(showSetupCredentials);

                app.tbd.put("TERMSOFUSEFORPROFILE", this);
            } else if (this.profileGroupType.equals("CMAUTH")) {
                Intent showSetupCredentials = new Intent(this, SetupCredentialsCMAUTHViewController.class);
                showSetupCredentials.putExtra("profileGroupIndex", this.profileGroupIndex);
                startActivity(showSetupCredentials);

                app.tbd.put("TERMSOFUSEFORPROFILE", this);
            } else {
                Intent showCredentialsSSO = new Intent(this, SetupCredentialsSSOViewController.class);
                showCredentialsSSO.putExtra("profileGroupIndex", this.profileGroupIndex);
                startActivity(showCredentialsSSO);

                app.tbd.put("TERMSOFUSEFORPROFILE", this);
            }
        } else {
            if (arg0.getTag() == "DECLINE") {
                onBackPressed();
            }

        }
    }

    /**
     * The intent extras are optional here; without them the index stays 0 and the type stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logintermsofuse);

        cmApp app = (cmApp) this.getApplication();

        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());

        if (this.getIntent().getExtras() != null) {
            this.profileGroupIndex = this.getIntent().getExtras().getInt("profileGroupIndex");
            this.profileGroupType = this.getIntent().getExtras().getString("profileGroupType");
        }

        this.webView = (WebView) findViewById(R.id.webview);
        WebSettings webviewSettings = this.webView.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webviewSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (LoginTermsOfUseForProfile.this.progressDialog != null) {
                    try {
                        LoginTermsOfUseForProfile.this.progressDialog.dismiss();
                        LoginTermsOfUseForProfile.this.progressDialog = null;
                    } catch (Exception eDismissFail) {
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facicon) {
                // A spinner is created only when none is showing, so repeated page starts reuse
                // one dialog; onPageFinished removes it.
                if (LoginTermsOfUseForProfile.this.progressDialog == null) {
                    LoginTermsOfUseForProfile.this.progressDialog = ProgressDialog.show(LoginTermsOfUseForProfile.this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
                }
            }

            // Any navigation the page requests opens in an external app via ACTION_VIEW. Returning
            // true keeps the WebView on the terms page.
            @Override
            public boolean shouldOverrideUrlLoading(WebView awebView, String aURL) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aURL));
                startActivity(browserIntent);
                return true;
            }
        });
        // The org code is appended directly to the configured termsOfUse value, with no separator
        // added here.
        this.webView.loadUrl(app.defaults.getProperty("termsOfUse") + cmApp.getOrgCode(app));

        Button acceptButton = (Button) findViewById(R.id.acceptcontactContainer);
        acceptButton.setTag("ACCEPT");
        acceptButton.setOnClickListener(this);

        Button declineButton = (Button) findViewById(R.id.decline);
        declineButton.setTag("DECLINE");
        declineButton.setOnClickListener(this);

    }

    /**
     * Runs on the UI thread after startup succeeds. The spinner is replaced by a non-cancelable
     * horizontal bar at 0. The field is set before the preSeedImages thread starts, so doPreSeed
     * passes this bar to doPreSeedImages.
     */
    private Runnable configureAppRunnable = new Runnable() {
        @Override
        public void run() {
            if (LoginTermsOfUseForProfile.this.progressDialog != null) {
                try {
                    LoginTermsOfUseForProfile.this.progressDialog.dismiss();
                    LoginTermsOfUseForProfile.this.progressDialog = null;
                } catch (Exception eDismissFail) {
                }
            }

            LoginTermsOfUseForProfile.this.progressDialog = new ProgressDialog(LoginTermsOfUseForProfile.this);
            LoginTermsOfUseForProfile.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            LoginTermsOfUseForProfile.this.progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            LoginTermsOfUseForProfile.this.progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            LoginTermsOfUseForProfile.this.progressDialog.setCancelable(false);
            LoginTermsOfUseForProfile.this.progressDialog.setProgress(0);
            LoginTermsOfUseForProfile.this.progressDialog.show();

            Runnable runnable = new Runnable() {
                public void run() {
                    LoginTermsOfUseForProfile.this.doPreSeed();
                }
            };

            Thread thread = new Thread(null, runnable, "preSeedImages");
            thread.start();
        }
    };

    /**
     * Failure path for finishSetup: clears the person and profile IDs on the app and removes any
     * dialog, leaving the terms page showing.
     */
    private Runnable resetSessionRunnable = new Runnable() {
        @Override
        public void run() {
            cmApp app = (cmApp) LoginTermsOfUseForProfile.this.getApplication();
            app.personId = null;
            app.profileId = null;
            if (LoginTermsOfUseForProfile.this.progressDialog != null) {
                try {
                    LoginTermsOfUseForProfile.this.progressDialog.dismiss();
                    LoginTermsOfUseForProfile.this.progressDialog = null;
                } catch (Exception eDismissFail) {
                }
            }
        }
    };

    /**
     * Final step: removes the dialog, registers this activity in app.tbd under LOGINTOU, opens
     * FragmentHolder and clears the app's history list.
     */
    private Runnable openHomeRunnable = new Runnable() {
        @Override
        public void run() {
            cmApp app = (cmApp) LoginTermsOfUseForProfile.this.getApplication();

            if (LoginTermsOfUseForProfile.this.progressDialog != null) {
                try {
                    LoginTermsOfUseForProfile.this.progressDialog.dismiss();
                    LoginTermsOfUseForProfile.this.progressDialog = null;
                } catch (Exception eDismissFail) {
                }
            }

            app.tbd.put("LOGINTOU", LoginTermsOfUseForProfile.this);
            Intent intent = new Intent(LoginTermsOfUseForProfile.this, FragmentHolder.class);
            startActivity(intent);
            app.clearHistoryList();
        }
    };

    /**
     * Reveals the rlSplashContainer overlay and hides the action bar; finishSetup posts it after
     * starting the tutorial page.
     */
    private Runnable showSplashRunnable = new Runnable() {
        @Override
        public void run() {
            final RelativeLayout rlSplashContainer = (RelativeLayout) LoginTermsOfUseForProfile.this.findViewById(R.id.rlSplashContainer);
            rlSplashContainer.setVisibility(View.VISIBLE);
            LoginTermsOfUseForProfile.this.getSupportActionBar().hide();
        }
    };

    /**
     * Background half of the OAuth exchange. It reads profileGroupIndex and oAuthHelper from the
     * activity, so it depends on onClick having created the helper before authComplete starts it.
     */
    static class OAuthLoginTask implements Runnable {

        final LoginTermsOfUseForProfile activity;
        final cmApp app;
        final String code, serviceAccess;

        OAuthLoginTask(LoginTermsOfUseForProfile activity, cmApp app, String code, String serviceAccess) {
            this.activity = activity;
            this.app = app;
            this.code = code;
            this.serviceAccess = serviceAccess;
        }

        @Override
        public void run() {
            // The group map is expected to carry "groupId", "profiles" and, optionally, an
            // "authAccess" map.
            HashMap<String, Object> profileGroup = (HashMap) this.app.profileGroups.get(this.activity.profileGroupIndex);
            HashMap<String, String> loginData = null;
            // Get the authAccess
            HashMap<String, Object> authAccess = null;
            // authAccess stays null unless both code and serviceAccess arrived. A missing or
            // non-map "authAccess" entry becomes an empty map, which makes oAuthCallbackType null
            // in the call below. With a null authAccess no exchange happens and loginData stays
            // null, which the handler treats as failure.
            if (code != null && serviceAccess != null) {
                authAccess = (!profileGroup.containsKey("authAccess") || !(profileGroup.get("authAccess") instanceof HashMap)) ? new HashMap<String, Object>() : (HashMap) profileGroup.get("authAccess");
            }

            if (authAccess != null && profileGroup != null)
                loginData = (HashMap<String, String>) (HashMap<?, ?>) activity.oAuthHelper.doOAuthLoginData(activity, this.code, null, (String) profileGroup.get("groupId"), (String) authAccess.get("oAuthCallbackType"));

            Dbg.v("OAUTH", "Data received : " + (loginData != null));

            // Runs for every result, including a null loginData, before the handler sees it.
            activity.oAuthHelper.saveLoginDataAndProfileGroupId((HashMap<String, Object>) (HashMap<?, ?>) loginData, (String) profileGroup.get("groupId"));

            // Results go to the UI thread because the handler touches dialogs and starts
            // activities.
            OAuthResultHandler oAuthResultHandler = new OAuthResultHandler(this, loginData, profileGroup, authAccess);
            activity.runOnUiThread(oAuthResultHandler);

        }

        /**
         * UI-thread half, which decides from loginData and the group's profile count. Example: a
         * null loginData only closes the dialog; 0 profiles shows the group's authFailureMessage;
         * 1 profile finishes setup on a new thread; 3 profiles open AvailableProfile.
         */
        static class OAuthResultHandler implements Runnable {

            final OAuthLoginTask task;
            final HashMap<String, String> loginData;
            final HashMap<String, Object> profileGroup;
            final HashMap<String, Object> authAccess;

            OAuthResultHandler(OAuthLoginTask task, HashMap<String, String> loginData, HashMap<String, Object> profileGroup, HashMap<String, Object> authAccess) {
                this.task = task;
                this.loginData = loginData;
                this.profileGroup = profileGroup;
                this.authAccess = authAccess;
            }

            @Override
            public void run() {
                if (this.loginData == null) {
                    if (this.task.activity.progressDialog != null) {
                        try {
                            this.task.activity.progressDialog.dismiss();
                            this.task.activity.progressDialog = null;
                        } catch (Exception eDismissFail) {
                        }
                    }
                    return;
                }
                ArrayList<?> profiles = (ArrayList<?>) this.profileGroup.get("profiles");

                // A copy of the group's list; only its size is used below.
                ArrayList<?> availProfiles = new ArrayList<>(profiles);

                if (availProfiles.size() < 1) {
                    if (this.task.activity.progressDialog != null) {
                        try {
                            this.task.activity.progressDialog.dismiss();
                            this.task.activity.progressDialog = null;
                        } catch (Exception eDismissFail) {
                        }
                    }
                    // loginData can be non-null only when authAccess was non-null, so this lookup
                    // has a map; an empty map gives a null message.
                    new AlertDialog.Builder(this.task.activity).setMessage((CharSequence) this.authAccess.get("authFailureMessage")).setPositiveButton(DataHelper.getDatabaseString(this.task.activity.getString(R.string.lp_OK)), null).show();
                } else {
                    if (availProfiles.size() == 1) {

                        // Single profile: app state is reset for the OAuth user (feeds cleared,
                        // last-update time 0, personId taken from loginData) before startup data
                        // is read for the current profileId.
                        this.task.app.hasUsedOAuthProfile = true;
                        this.task.app.switchLanguagePack();
                        this.task.app.availableFeeds = null;
                        this.task.app.availableFeedsLUD = 0L;
                        this.task.app.personId = this.loginData.get("personId");

                        this.task.app.startupData = this.task.app.dh.getStartupData(this.task.app.profileId);

                        // finishSetup blocks on doSetup and doStartup, so it runs on its own
                        // setupStartupBackground thread.
                        SetupStartupRunnable setupStartup = new SetupStartupRunnable(this);
                        Thread setupStartupThread = new Thread(null, setupStartup, "setupStartupBackground");
                        setupStartupThread.start();
                    } else {
                        // Several profiles: this activity is registered in app.tbd under
                        // HomeViewProfile. AvailableProfile receives the group's position in
                        // profileGroups plus the login details from loginData as extras.
                        this.task.app.tbd.put("HomeViewProfile", this.task.activity);
                        if (this.task.activity.progressDialog != null) {
                            try {
                                this.task.activity.progressDialog.dismiss();
                                this.task.activity.progressDialog = null;
                            } catch (Exception eDismissFail) {
                            }
                        }

                        Intent selectProfileIntent = new Intent(this.task.activity, AvailableProfile.class);
                        selectProfileIntent.putExtra("profileGroupIndex", this.task.app.profileGroups.indexOf(this.profileGroup));
                        selectProfileIntent.putExtra("email", this.loginData.get("emailAddress"));
                        selectProfileIntent.putExtra("firstname", this.loginData.get("firstName"));
                        selectProfileIntent.putExtra("lastname", this.loginData.get("surname"));
                        selectProfileIntent.putExtra("password", this.loginData.get("password"));
                        selectProfileIntent.putExtra("personId", this.loginData.get("personId"));

                        // The helper is placed on the app object before the picker activity is
                        // started.
                        this.task.app.oaHelper = this.task.activity.oAuthHelper;

                        this.task.activity.startActivity(selectProfileIntent);
                    }
                }
            }

            /**
             * Thread body that hands the handler's activity and loginData to finishSetup.
             */
            static class SetupStartupRunnable implements Runnable {
                final OAuthResultHandler handler;

                SetupStartupRunnable(OAuthResultHandler handler) {
                    this.handler = handler;
                }

                @Override
                public void run() {
                    finishSetup(this.handler.task.activity, this.handler.loginData);
                }
            }
        }
    }
}
