/*
 * Signs the user in through a single sign-on endpoint, then picks the profile the app switches to.
 * onCreate looks up the chosen profile group, sets up the web view and posts to the group's auth
 * endpoint on a background thread. An HTML reply shows the web view so the user can sign in; an
 * XML reply is parsed into user attributes and role names. selectProfileRunnable then filters the
 * group's profiles by those roles. With one match, completeSetup runs setup, startup, image
 * pre-seeding and opens the home screen, and a failure restores the previous profile. With several
 * matches, the user chooses in AvailableProfile.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class HomeViewSSOSetupUniversityCredentials extends AppCompatActivity {
     WebView webView;
     ProgressBar progressBar = null;
    /**
     * Set just before the single allowed profile replaces cm.profileId;
     * switchToSelectedProfileRunnable reads it to restore that profile when setup or startup
     * fails.
     */
    private String previousProfileId ;
    /**
     * Auth configuration of the profile group; the keys read here are authEndpoint,
     * ldapServiceAccess and authFailureMessage. When the group has no map, it is empty and each
     * lookup yields null.
     */
    HashMap<String, String> authAccess;
    private HashMap<String, Object> profileGroup;
    /**
     * Filled from the XML attrs, keyed by attributeDisplayName, plus the added entries
     * randompassword and rolesLoadFailed; read by selectProfileRunnable and completeSetup.
     */
    private HashMap<String, String> userAttributes;
    /**
     * Role names from the login response, compared against each profile's matchingRoles; stays
     * empty when the response carries no roleNames.
     */
    private ArrayList<String> userRoles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_credentials_sso_view);
        ActionBarIconUtilKt.setActionBarIcon(this,getSupportActionBar());
        CookieManager.getInstance().flush();
        webView = (WebView) this.findViewById(R.id.webView);

        cmApp cm = (cmApp)getApplication();

        // Assumes the launching intent has extras; getInt yields 0 when the key is missing, so the
        // first group in cm.profileGroups is used.
        int profileGroupIndex = getIntent().getExtras().getInt("profileGroupIndex");
        profileGroup = (HashMap) cm.profileGroups.get(profileGroupIndex);
        // authAccess is taken only when it is a HashMap; any other value falls back to an empty
        // map.
        if(profileGroup.containsKey("authAccess") && (profileGroup.get("authAccess") instanceof HashMap)){
            authAccess = (HashMap) profileGroup.get("authAccess");
        }else{
            authAccess = new HashMap();
        }
        userAttributes = new HashMap();
        userRoles = new ArrayList();


        CookieManager.getInstance().flush();
        Dbg.d("SSO","Cookie:===>" + CookieManager.getInstance().getCookie(authAccess.get("authEndpoint")));

            webView.setWebViewClient(new AuthWebViewClient(this));
            WebSettings webSettings = webView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Lets this web view store cookies set by pages from other hosts during sign-in.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);


          webSettings.setJavaScriptEnabled(true);

            progressBar =  findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
           // performSsoLogin does blocking HTTP I/O, which Android does not allow on the main
           // thread, so it runs here and reports back through runOnUiThread.
           new Thread(new Runnable() {
                @Override
                public void run() {

                    performSsoLogin(authAccess.get("authEndpoint"));

                }
            }).start();
    }

    /**
     * The reply body decides the outcome: if it contains "<html", the web view is shown; if it
     * contains "<?xml", the body is parsed. A body with neither marker takes neither branch. Any
     * exception shows the connection error dialog.
     */
    void performSsoLogin(String url){

        try {


            HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(url, "POST");
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            // Sends the web view's cookies for the endpoint with the POST, so a session set up
            // while signing in through the web view goes with the request.
            if (cookieManager.getCookie(authAccess.get("authEndpoint")) != null) {
                connection.setRequestProperty("Cookie", cookieManager.getCookie(authAccess.get("authEndpoint")));
            }

            InputStream is = null;
            // getErrorStream returns null when there is no error reply, and then the body is read
            // through openConnectionCheckRedirects. Otherwise the error body itself is inspected.
            if(connection.getErrorStream()==null) {
                // A static field on HttpClientGenerator, so it is shared with every other user of
                // that class and must be set before the connection is opened.
                HttpClientGenerator.serviceaccessId = authAccess.get("ldapServiceAccess");

                is = HttpClientGenerator.openConnectionCheckRedirects(connection);
            } else{
                is = connection.getErrorStream();
            }
            String s = NetworkHelper.convertStreamToString(is);
            // Checked first, so a body holding both "<html" and "<?xml" is treated as a page.
            if(s.indexOf("<html")!=-1){
                // HTML response: let the user sign in through the web view
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        // Form data and cache are cleared before the endpoint is
                                        // loaded, so the user sees a fresh sign-in page.
                                        webView.clearFormData();
                                        webView.clearCache(true);
                            webView.loadUrl(url);
                        }

                    }
                });
            } else if(s.indexOf("<?xml")!=-1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                                        webView.setVisibility(View.GONE);

                            webView.loadUrl("about:blank");
                        }


                    }
                });
                Dbg.d("SSO","XML :" +s);

                CookieManager.getInstance().flush();
                SAXReader reader = new SAXReader();
                reader.setMergeAdjacentText(true);


                // SAXReader needs a stream, so the string is encoded back to UTF-8 bytes.
                Document doc2 = reader.read(new ByteArrayInputStream(s.getBytes(Charset.forName("UTF-8"))));
                HashMap data = ServiceConnect.parsedom4jXMLDoc(doc2);

                // Each wrapper is unwrapped only when present, so both a full Envelope > Body >
                // loginResponse reply and an already unwrapped one reach the same fields.
                if (data.containsKey("Envelope"))
                {
                    data = (HashMap) data.get("Envelope");
                }
                if (data.containsKey("Body"))
                {
                    data = (HashMap) data.get("Body");
                }
                if (data.containsKey("loginResponse"))
                {
                    data = (HashMap) data.get("loginResponse");
                }
                // attrs parses as a list when several items are present. A single item parses as a
                // map whose attributeitem entry is wrapped into a one-element list, so the loop
                // handles both shapes.
                if (data.containsKey("attrs"))
                {
                    ArrayList userAttributes = new ArrayList();
                    if(data.get("attrs") instanceof ArrayList){
                        userAttributes = (ArrayList) data.get("attrs");
                    }else if(data.get("attrs") instanceof HashMap){
                        HashMap userAttributesHashMap = (HashMap) data.get("attrs");
                        userAttributes = new ArrayList();
                        userAttributes.add(userAttributesHashMap.get("attributeitem"));
                    }
                    for(int i=0;i<userAttributes.size();i++) {
                        HashMap userAttribute = (HashMap)userAttributes.get(i);
                        // Each item gives one entry, attributeDisplayName → attributeValue; a
                        // later item with the same display name overwrites an earlier one.
                        this.userAttributes.put((String)userAttribute.get("attributeDisplayName"), (String)userAttribute.get("attributeValue"));
                    }

                    // An 8-character random value, passed on as the password extra when several
                    // profiles are offered.
                    this.userAttributes.put("randompassword",SimpleCrypto.genRandStringLength(8));
                    String rolesLoadFailed = "false";
                    if(data.containsKey("rolesLoadFailed")){
                        // Only the exact string "true" counts; a missing key or any other value
                        // leaves "false".
                        if(data.get("rolesLoadFailed").equals("true")){
                            rolesLoadFailed = "true";
                        }
                    }
                    this.userAttributes.put("rolesLoadFailed", rolesLoadFailed);

                    // A list replaces userRoles outright; a single map adds just its roleName.
                    if(data.get("roleNames") instanceof ArrayList){
                        this.userRoles = (ArrayList) data.get("roleNames");
                    }else if(data.get("roleNames") instanceof HashMap) {
                        this.userRoles.add((String) ((HashMap) data.get("roleNames")).get("roleName"));
                    }
                }

                // Runs even when attrs is absent; userRoles is then empty, so AUTHGROUP profiles
                // that require roles are all excluded.
                runOnUiThread(this.selectProfileRunnable);
            }
        } catch ( Exception e ) {

            // The dialog is skipped while the activity is finishing, since a dialog needs a live
            // window.
            e.printStackTrace();
            // No answer or an unreadable one: stop the spinner and say so
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    if (!isFinishing())
                        new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
                                .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_connectionError)))
                                .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
                                .show();
                }
            });
        }

    }



    private Runnable showSplashRunnable = new Runnable() {
        public void run(){
            RelativeLayout splash = (RelativeLayout) findViewById(R.id.rlSplashContainer);
            splash.setVisibility(View.VISIBLE);
            getSupportActionBar().hide();
        }
    };

    /**
     * Works out which profiles the user may use, then takes one of three paths: none (failure
     * dialog), one (switch and set up) or several (let the user choose).
     */
    private Runnable selectProfileRunnable = new Runnable() {
        public void run() {
            cmApp cm = (cmApp) getApplication();
            ArrayList profiles;
            // profiles may parse as a list, or as a map whose values are the profiles.
            if( profileGroup.get("profiles") instanceof  ArrayList){
                profiles = (ArrayList) profileGroup.get("profiles");
            }else {
                profiles = new ArrayList();
                profiles.addAll(((HashMap) profileGroup.get("profiles")).values());
            }
            ArrayList profilesAllowed = new ArrayList();
            // In an AUTHGROUP, a profile with no matchingRoles is always allowed; otherwise it
            // needs at least one user role equal to one of its roles. Example: roles [staff,
            // student] against matchingRoles [student] allows it; against [alumni] it is left out.
            // Other group types allow every profile.
            if (profileGroup.get("type").toString().equalsIgnoreCase("AUTHGROUP")) {
                for (int i = 0; i < profiles.size(); i++) {
                    HashMap profile = (HashMap) profiles.get(i);
                    ArrayList matchingRoles = new ArrayList();
                    if (profile.containsKey("matchingRoles")) {
                        if(profile.get("matchingRoles") instanceof ArrayList){
                            matchingRoles = (ArrayList) profile.get("matchingRoles");
                        }else{
                            matchingRoles = new ArrayList();
                            if(profile.get("matchingRoles") instanceof HashMap) {
                                matchingRoles.add((((HashMap) profile.get("matchingRoles")).get("roleName")));
                            }
                        }
                    }
                    if (matchingRoles.size() > 0) {
                        boolean add = false;

                        for (Object role : userRoles) {

                            for (Object matchingrole : matchingRoles) {
                                if (((String)role).equals((String)matchingrole)) {
                                    profilesAllowed.add(profile);
                                    add = true;
                                    break;
                                }
                            }
                            // Once the profile is added, the outer loop stops too, so each profile
                            // is added at most once.
                            if (add) {
                                break;
                            }
                        }

                    } else {
                        profilesAllowed.add(profile);
                    }
                }
            } else {
                profilesAllowed = new ArrayList(profiles);
            }
            // A copy is stored, so later changes to userRoles do not reach the app.
            cm.userAppRoles = new ArrayList(userRoles);

            if (profilesAllowed.size() < 1) {
                // No profile matches the user's roles: show the configured failure message
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception ignored) {}
                }
                // The message comes from authAccess; when the group has no authAccess map it is
                // null.
                new AlertDialog.Builder(HomeViewSSOSetupUniversityCredentials.this)
                        .setMessage(authAccess.get("authFailureMessage"))
                        .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
                        .show();
            } else if (profilesAllowed.size() == 1) {
                HashMap profileDetails = (HashMap) profilesAllowed.get(0);
                // Remember the current profile so it can be restored if setup fails
                previousProfileId = cm.profileId;
                // The app-wide profile is switched before startup data is reloaded, and the recent
                // entry is written, since these steps read cm.profileId.
                cm.profileId = (String)profileDetails.get("profileId");
                // Update the Recent Profiles table
                RecentProfile recent = new RecentProfile();
                AppHelpers.setProfileAndDate(recent, cm.profileId);
                recent.setDesc(
                        cm.getProfileDescriptionByProfileID(
                                cm.profileId
                        )
                );
                cm.getRecentManager().insertRecentProfile(recent);
                // Clear cached feeds for the new profile
                cm.hasUsedLDAPProfile = true;
                cm.switchLanguagePack();
                // Cached feeds and their timestamp are reset so that nothing from the previous
                // profile is reused.
                cm.availableFeeds = null;
                cm.availableFeedsLUD = 0L;
                // Reload startup data for the new profile
                cm.startupData = cm.dh.getStartupData(cm.profileId);
                Runnable completeSetup = new Runnable() {
                    public void run() {
                        completeSetup(HomeViewSSOSetupUniversityCredentials.this);
                    }
                };
                // completeSetup does blocking setup and startup, so it runs off the UI thread and
                // posts its results back.
                Thread thread = new Thread(null, completeSetup, "setupStartupBackground");
                thread.start();
            } else {
                // Registers this activity under UNIAUTHSETUP in cm.tbd; onBackPressed removes it.
                cm.tbd.put("UNIAUTHSETUP", HomeViewSSOSetupUniversityCredentials.this);
                // Close setup progress
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception ignored) {}
                }
                // Display the list of profiles (available profiles only) - user will select profile which will be used from now
                Intent profiles0 = new Intent(HomeViewSSOSetupUniversityCredentials.this, AvailableProfile.class);
                profiles0.putExtra("profileGroupIndex", cm.profileGroups.indexOf(profileGroup));
                profiles0.putExtra("email",userAttributes.get("mail"));
                profiles0.putExtra("firstname",userAttributes.get("first_name"));
                profiles0.putExtra("lastname",userAttributes.get("last_name"));
                profiles0.putExtra("password",userAttributes.get("randompassword"));
                // Boolean.valueOf returns true only for "true", ignoring case.
                profiles0.putExtra("rolesLoadFailed", Boolean.valueOf(userAttributes.get("rolesLoadFailed")));
                startActivity(profiles0);
            }


        }
    };

    /**
     * Swaps any open dialog for a horizontal, non-cancelable one starting at 0. doPreSeedImages
     * receives this dialog, then pre-seeding runs on its own thread.
     */
    private Runnable startPreSeedRunnable = new Runnable() {

        public void run() {
            // check any existing progress dialog
            if (null != progressDialog) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignored) {}
            }
            // create brand new progress dialog
            progressDialog = new ProgressDialog(HomeViewSSOSetupUniversityCredentials.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
            // everything is ready let's start pre seeding images
            Runnable startPreSeed = new Runnable() {
                public void run() {
                    doPreSeed();
                }
            };
            Thread thread = new Thread(null, startPreSeed, "preSeedImages");
            thread.start();
        }
    };

    /**
     * Runs on the preSeedImages thread. After pre-seeding, it waits until
     * cmApp.hasShowTutorialPage becomes true before opening home.
     */
    public void doPreSeed() {
        ((cmApp) getApplication()).doPreSeedImages(this, progressDialog);
        if (!cmApp.hasShowTutorialPage) {
            // The monitor is the Boolean boxed at this moment. Each wait(100) times out after 100
            // ms, and the loop re-reads the static flag, so no notify is needed to end the wait.
            final Boolean tutorialLock = cmApp.hasShowTutorialPage;
            synchronized (tutorialLock) {
                try {
                    while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        runOnUiThread(this.openHomeRunnable);
    }

    /**
     * Undoes a failed switch: deletes the failed profile's recent entry and menu item, restores
     * previousProfileId with its startup data and language pack, then hides both progress
     * indicators.
     */
    private Runnable switchToSelectedProfileRunnable = new Runnable() {

        public void run() {
            cmApp cm = (cmApp) getApplication();
            // Remove the Recent Profile Item and Menu Item of the failed profile
            cm.recentManager.deleteRecentProfileAndMenuItem(cm.profileId);
            // Restore the previous profile
            String profileId = previousProfileId;
            cm.profileId = profileId;
            // Reload startup data
            cm.startupData = cm.dh.getStartupData(profileId);
            // Switch the language pack
            cm.switchLanguagePack();
            // Hide progress
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // Close setup progress
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignored) {}
            }

        }

    };


    /**
     * Runs on the setupStartupBackground thread. First doSetup runs with the name and mail
     * attributes and c.password. Next TutorialPage opens and the splash shows while doStartup
     * runs. If both succeed, pre-seeding starts; if either returns false, the previous profile is
     * restored on the UI thread.
     */
    static void completeSetup(HomeViewSSOSetupUniversityCredentials parent) {
        cmApp c = (cmApp) parent.getApplication();

            boolean result = (c.doSetup(parent, parent.userAttributes.get("first_name"), parent.userAttributes.get("last_name"), parent.userAttributes.get("mail"), c.password,true, Boolean.valueOf(parent.userAttributes.get("rolesLoadFailed"))));
            if (result) {
                parent.startActivity(new Intent(parent, TutorialPage.class));
                // Runnables that touch views are posted with runOnUiThread because this method
                // runs on a background thread.
                parent.runOnUiThread(parent.showSplashRunnable);
                result = c.doStartup(parent, true, true);
                if (result) {
                    // Startup completed successfully
                    parent.runOnUiThread(parent.startPreSeedRunnable);
                } else {
                    // Startup failed - restore the previous profile
                    parent.runOnUiThread(parent.switchToSelectedProfileRunnable);
                }
            } else {
                parent.runOnUiThread(parent.switchToSelectedProfileRunnable);
            }
    }

    /**
     * Last step of a successful setup: closes the progress dialog, registers this activity under
     * UNIAUTHSETUP and opens FragmentHolder, then calls cm.clearHistoryList.
     */
    private Runnable openHomeRunnable = new Runnable() {

        public void run() {
            cmApp cm = (cmApp) getApplication();
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ignored) {}
            }
            cm.tbd.put("UNIAUTHSETUP", HomeViewSSOSetupUniversityCredentials.this);
            Intent activity = new Intent(HomeViewSSOSetupUniversityCredentials.this, FragmentHolder.class);
            startActivity(activity);
            cm.clearHistoryList();
        }

    };

    /**
     * Shared by the runnables above; each dismissal catches exceptions and clears the field, so
     * the next runnable always finds either a showing dialog or null.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        cmApp cm = (cmApp) getApplication();
        // Drops the UNIAUTHSETUP entry added by selectProfileRunnable or openHomeRunnable before
        // leaving.
        cm.tbd.remove("UNIAUTHSETUP");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
