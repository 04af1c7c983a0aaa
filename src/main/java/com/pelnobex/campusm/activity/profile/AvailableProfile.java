/*
 * Lists the profiles of one profile group as tappable rows and, when a row is tapped, sets up that
 * profile and launches the home screen. onCreate reads the group index and optional user details
 * from the intent extras, filters AUTHGROUP and CMAUTH profiles by the user's roles, and inflates
 * one row per profile. onClick picks the profile, then either runs completeProfileSetup on a
 * background thread or hands off to LoginUserInput. Background work reports back through
 * runOnUiThread tasks that share the progressDialog field: clearSessionTask on failure, and
 * preSeedTask then launchHomeTask on success.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class AvailableProfile extends AppCompatActivity implements android.view.View.OnClickListener {

    /**
     * Shared by every stage; each UI task dismisses and nulls it before a new dialog is shown, and
     * doPreSeed passes it to the image preseeding.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Chosen by profileGroupIndex; its type string decides both the filtering in onCreate and the
     * setup path in onClick.
     */
    private HashMap<String, Object> profileGroup;
    private LayoutInflater layoutInflater;
    /**
     * These defaults (empty strings, null personId and token) are what doSetup and onClick see
     * when the intent carries no email extra.
     */
    private String email = "";
    private String firstName = "";
    private String surname = "";
    private String password = "";
    private String personId = null;
    private Boolean rolesLoadFailed = false;
    private String cmAuthToken = null;
    /**
     * When true, role filtering is skipped and every profile in the group is listed.
     */
    private Boolean nullMatchingRoles = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_profiles);
        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
        layoutInflater = (android.view.LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cmApp app = (cmApp) getApplication();
        ((TextView) findViewById(R.id.availableprofile_label)).setText(DataHelper.getDatabaseString(getString(R.string.lp_available_profiles)));
        LinearLayout inner = (LinearLayout) findViewById(R.id.availableprofile_list);
        // A missing profileGroupIndex reads as 0, so the first group is shown.
        int profileGroupIndex = getIntent().getExtras().getInt("profileGroupIndex");
        // The other user extras are read only when email is present; absent keys give null strings
        // and false booleans.
        if (getIntent().getExtras().containsKey("email")) {
            email = getIntent().getExtras().getString("email");
            firstName = getIntent().getExtras().getString("firstname");
            surname = getIntent().getExtras().getString("lastname");
            password = getIntent().getExtras().getString("password");
            personId = getIntent().getExtras().getString("personId");
            rolesLoadFailed = getIntent().getExtras().getBoolean("rolesLoadFailed");
            cmAuthToken = getIntent().getExtras().getString("cmAuthToken");
            nullMatchingRoles = getIntent().getExtras().getBoolean("nullMatchingRoles", false);

        }
        profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);
        ArrayList profiles = (ArrayList) profileGroup.get("profiles");
        ArrayList<HashMap> filteredProfiles = new ArrayList<HashMap>();
        // Role filtering applies only to AUTHGROUP and CMAUTH groups (case-insensitive) and only
        // while nullMatchingRoles is false.
        if (!nullMatchingRoles && (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String) profileGroup.get("type")).equalsIgnoreCase("CMAUTH"))){

            for (int i = 0; i < profiles.size(); i++) {
                boolean inScope = false;
                HashMap profile = (HashMap) profiles.get(i);
                ArrayList<String> matchingRoles = new ArrayList<String>();
                // matchingRoles may arrive as a list of role names or as a single map with a
                // roleName entry, which becomes a one-item list, for example {roleName: staff}
                // becomes [staff]. Any other type leaves the list empty.
                if (profile.containsKey("matchingRoles")) {
                    if (profile.get("matchingRoles") instanceof ArrayList) {
                        matchingRoles = (ArrayList<String>) profile.get("matchingRoles");
                    }
                    else {
                        matchingRoles = new ArrayList<String>();
                        if (profile.get("matchingRoles") instanceof HashMap) {
                            matchingRoles.add((String) ((HashMap) profile.get("matchingRoles")).get("roleName"));
                        }
                    }
                }
                // The profile is kept as soon as one of app.userAppRoles equals one of its roles,
                // and inScope breaks both loops so it is added once. For example, roles [staff,
                // student] against user roles [student] add it once. A profile with no roles is
                // always kept; one with no match is dropped.
                if (matchingRoles.size() > 0) { 
                    for (int j = 0; j < app.userAppRoles.size(); j++) {
                        String userRole = (String) app.userAppRoles.get(j);
                        for (String role : matchingRoles) {
                            if (userRole.equals(role)) {
                                filteredProfiles.add(profile);
                                inScope = true;
                                break;
                            }	
                        }
                        if (inScope) break;
                    }
                }
                else filteredProfiles.add(profile);
            }
        }
        else{
            // Every non-filtered branch takes a full copy of the list, so filteredProfiles is
            // never the group's own list.
            if (((String) profileGroup.get("type")).equalsIgnoreCase("OAUTH"))  {
                filteredProfiles = new ArrayList<HashMap>(profiles);
            }
            else  if (((String) profileGroup.get("type")).equalsIgnoreCase("ADDRESS"))  {
                filteredProfiles = new ArrayList<HashMap>(profiles);
            }
            else filteredProfiles = new ArrayList<HashMap>(profiles);
        }

        for (int j = 0; j < filteredProfiles.size(); j++) {
            HashMap<String, Object> profile = (HashMap<String, Object>) filteredProfiles.get(j);
            // Each row is tagged with its profile map so that onClick can recover the profile from
            // the tapped view.
            LinearLayout outer = (LinearLayout) layoutInflater.inflate(R.layout.listitem_profile, null);
            ((TextView) outer.findViewById(R.id.tvTitle)).setText((CharSequence) profile.get("description"));
            outer.setTag(profile);
            outer.setOnClickListener(this);
            inner.addView(outer);
        }
    }

    /**
     * Makes the tapped profile the app's current one, loads its startup data and language pack,
     * then chooses a setup path from the group type.
     */
    public void onClick(View v) {
        HashMap profile = (HashMap) v.getTag();
        cmApp app = (cmApp) getApplication();
        app.profileId = (String) profile.get("profileId");
        app.startupData = app.dh.getStartupData(app.profileId);
        app.switchLanguagePack();
        // AUTHGROUP and CMAUTH run the non-anonymous setup on a background thread behind a
        // progress dialog; the token and personId are applied only when they are non-null.
        if (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String) profileGroup.get("type")).equalsIgnoreCase("CMAUTH")) {

            app.hasUsedLDAPProfile = true;

            progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
            if (cmAuthToken != null) app.setCMAUTHToken((String) app.getAuthInfoFromProfileGroup(profileGroup).get("ldapServiceAccess"), cmAuthToken);
            if (personId != null) app.personId = personId;
            Runnable runnable = new Runnable() {
                public void run() {
                    completeProfileSetup(AvailableProfile.this, false);
                }
            };
            new Thread(null, runnable, "setupStartupBackground").start();
        }
        else {
            // OAUTH also runs the non-anonymous setup, but it sets personId unconditionally, so
            // personId becomes null when the intent had none.
            if (((String) profileGroup.get("type")).equalsIgnoreCase("OAUTH"))  {
                app.hasUsedOAuthProfile = true;
                progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
                app.personId = personId;
                Runnable runnable = new Runnable() {
                    public void run() {
                        completeProfileSetup(AvailableProfile.this, false);
                    }
                };
                new Thread(null, runnable, "setupStartupBackground").start();
            }                
            else {
                // These type checks are case-sensitive, unlike the ones above. They reload the
                // startup data and language pack before the anonymous setup.
                if (profileGroup.get("type") != null && (profileGroup.get("type").equals("ANON") || profileGroup.get("type").equals("COUNCIL") || profileGroup.get("type").equals("ANONREG"))) {
                    app.startupData = app.dh.getStartupData(app.profileId);
                    app.switchLanguagePack();
                    startProfileSetup();
                }
                else
                    if (profileGroup.get("type").equals("ADDRESS")) {
                        startProfileSetup();
                    }
                    else {
                        // Any other type registers this activity in app.tbd under AVAILABLEPROFILE
                        // and opens LoginUserInput with the group's index in app.profileGroups.
                        app.tbd.put("AVAILABLEPROFILE", this);
                        Intent i = new Intent(this, LoginUserInput.class);
                        i.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
                        startActivity(i);
                    }
            }
        }
    }

    /**
     * Shows an indeterminate progress dialog and runs completeProfileSetup in anonymous mode on a
     * background thread.
     */
    private void startProfileSetup() {
        progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
        Runnable runnable = new Runnable() {
            public void run() {
                completeProfileSetup(AvailableProfile.this, true);
            }
        };
        new Thread(null, runnable, "setupStartupBackground").start();
    }

    /**
     * Runs off the UI thread: anonUser selects doSetupAnonUser, and otherwise doSetup runs with
     * the stored user details and rolesLoadFailed. UI work goes through runOnUiThread.
     */
    static void completeProfileSetup(final AvailableProfile activity, boolean anonUser) {
        cmApp app = (cmApp) activity.getApplication();
        boolean complete;
        if (!anonUser) complete = app.doSetup(activity, activity.firstName, activity.surname, activity.email, activity.password, true, activity.rolesLoadFailed);
        else complete = app.doSetupAnonUser(activity);
        if (complete) {
            FragmentHolder.setNotAuthorisingOnStartUp(false);
            // The OAuth helper's login data is committed once, and the field is then nulled so a
            // later setup does not commit it again.
            if (app.oaHelper != null) {
                app.oaHelper.commitLoginData(activity);
                app.oaHelper = null;
            }
            // TutorialPage starts before doStartup runs; doPreSeed later waits for
            // cmApp.hasShowTutorialPage before launching home.
            activity.startActivity(new Intent(activity, TutorialPage.class));
            activity.runOnUiThread(activity.showSplashTask);
            // The recent-profile entry is written before doStartup, so it is recorded even when
            // startup then fails.
            RecentProfile recentProfile = new RecentProfile();
            AppHelpers.setProfileAndDate(recentProfile, app.profileId);
            String desc = app.getProfileDescriptionByProfileID(app.profileId);
            recentProfile.setDesc(desc);
            app.getRecentManager().insertRecentProfile( recentProfile);
            complete = app.doStartup(activity, true, true);
            if (complete) activity.runOnUiThread(activity.preSeedTask);
            else activity.runOnUiThread(activity.clearSessionTask);
        }
        else activity.runOnUiThread(activity.clearSessionTask);
    }

    /**
     * Failure path on the UI thread: it clears personId and profileId so the chosen profile is not
     * kept, then dismisses the dialog, ignoring any exception.
     */
    private Runnable clearSessionTask = new Runnable() {
        public void run() {
            cmApp app = (cmApp) getApplication();
            app.personId = null;
            app.profileId = null;
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch (Exception ignore) {}
            }
        }
    };

    /**
     * Replaces the indeterminate dialog with a non-cancelable horizontal bar at 0 before starting
     * the preSeedImages thread, because doPreSeed hands this dialog to doPreSeedImages.
     */
    private Runnable preSeedTask = new Runnable() {
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch (Exception ignore) {}
            }
            progressDialog = new ProgressDialog(AvailableProfile.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
            Runnable runnable = new Runnable() {
                public void run() {
                    doPreSeed();
                }
            };
            Thread t = new Thread(null, runnable, "preSeedImages");
            t.start();
        }
    };

    /**
     * Runs on the preSeedImages thread: it preseeds images while updating the dialog, then blocks
     * until the tutorial page has been shown before posting launchHomeTask.
     */
    public void doPreSeed() {
        cmApp app = (cmApp) getApplication();
        app.doPreSeedImages(this, progressDialog);
        if (!cmApp.hasShowTutorialPage){
            // Polls cmApp.hasShowTutorialPage every 100 ms by waiting on the Boolean read before
            // the loop; an interrupt ends the wait, and home is still launched.
            final Boolean tutorialLock = cmApp.hasShowTutorialPage;
            synchronized (tutorialLock) {
                try {
                    while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        runOnUiThread(launchHomeTask);
    }

    /**
     * Posted from completeProfileSetup right after TutorialPage starts; it hides the action bar
     * and reveals the splash container.
     */
    private Runnable showSplashTask = new Runnable() {
        public void run() {
            getSupportActionBar().hide(); 
            ((RelativeLayout) findViewById(R.id.rlSplashContainer)). setVisibility(View.VISIBLE);
        }
    };

    /**
     * Dismisses the dialog, registers this activity in app.tbd under AVAILABLEPROFILE, starts
     * FragmentHolder and clears the app's history list.
     */
    private Runnable launchHomeTask = new Runnable() {
        public void run() {
            cmApp app = (cmApp) getApplication();
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch (Exception ignore) {}
            }
            app.tbd.put("AVAILABLEPROFILE", AvailableProfile.this);
            Intent i = new Intent(AvailableProfile.this, FragmentHolder.class);
            startActivity(i);
            app.clearHistoryList();
        }
    };

    public void onBackPressed() {
        cmApp app = (cmApp) getApplication();
        // The entry is removed before normal back handling, so app.tbd no longer holds this
        // activity once the user leaves it.
        app.tbd.remove("AVAILABLEPROFILE");
        super.onBackPressed();
    }
}
