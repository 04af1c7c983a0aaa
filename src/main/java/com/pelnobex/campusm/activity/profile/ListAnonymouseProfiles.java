/*
 * Lists the profiles of one profile group whose IDs were passed in, and logs in anonymously as the
 * one the user taps. A tap stores the chosen profile ID on the application object and starts a
 * background thread. That thread sets up the anonymous user, sends services when a postcode is
 * known, then runs startup through continueLogin. UI work is posted back with runOnUiThread: a
 * splash over this screen, a progress dialog that changes from a spinner to a horizontal bar for
 * image pre-seeding, and finally the home screen. The single progressDialog field is shared by all
 * these steps, and the runnables dismiss and null it before moving on.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAnonymouseProfiles extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys: the group index into the application's profileGroups list, and the String
     * array of profile IDs to show.
     */
    public static final String CURRENT_SELECT_PROFILE_GROUP = "profileGroupID";
    public static final String PROFILE_ID_LIST_KEY = "profileIDList";
    private int profileGroupIndex;
    private ProgressDialog progressDialog;

    /**
     * Runs off the UI thread when called from setMatchingProfile and blocks on doStartup, so every
     * UI change goes through runOnUiThread. The tutorial page is started and the splash shown
     * first, then the chosen profile is recorded as recent before startup runs. A successful
     * startup moves on to pre-seeding through configureAppRunnable; a failed one only removes the
     * dialog and leaves the user on this list.
     */
    public void continueLogin() {
        cmApp app = (cmApp) this.getApplication();

        Intent intent = new Intent(this, TutorialPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        runOnUiThread(showSplashRunnable);

        RecentProfile rp = new RecentProfile();
        AppHelpers.setProfileAndDate(rp, app.profileId);
        rp.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
        app.getRecentManager().insertRecentProfile(rp);

        boolean setupValid = app.doStartup(this, true, true);
        if (setupValid) {
            runOnUiThread(configureAppRunnable);
        } else {
            runOnUiThread(dismissProgressRunnable);
        }
    }

    /**
     * Sends services in the background; onPostExecute then hands this task to an
     * AnonymousProfilesContinueLoginTask run on its own thread named
     * continueSetupStartupBackground.
     */
    class MatchingProfileTask extends AsyncTask<ArrayList, Void, Void> {
        /**
         * Activity reference that doInBackground uses to build the submitter.
         */
        final ListAnonymouseProfiles outer = ListAnonymouseProfiles.this;
        @Override
        protected Void doInBackground(ArrayList... params) {
            // Sends the address's services, as GetLocalInformation.SendServicesTask does, before login continues.
            new FlowServiceSubmitter(outer).sendServices(params[0]);
            return null;
        }

        protected void onPostExecute(Void result) {
            AnonymousProfilesContinueLoginTask continueSetupStartup = new AnonymousProfilesContinueLoginTask(this);
            Thread continueSetupStartupThread = new Thread(null, continueSetupStartup, "continueSetupStartupBackground");
            continueSetupStartupThread.start();
        }
    }

    /**
     * Runs on the preSeedImages thread started by configureAppRunnable, so progressDialog here is
     * the horizontal bar that runnable has just created.
     */
    public void doPreSeed() {
        cmApp app = (cmApp) this.getApplication();
        app.doPreSeedImages(this, progressDialog);

        // The wait is skipped when the tutorial page has already been shown. Otherwise this thread
        // waits until the flag is set; the bounded wait re-reads it. An interrupt is logged and
        // the home screen still opens.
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
    }




    /**
     * Each row's tag is the profile map set in onCreate, so its profileId becomes the app's
     * current profile. State is saved and a spinner shown before the slow setup moves to the
     * setupStartupBackground thread, which keeps doSetupAnonUser and startup off the UI thread.
     */
    @Override
    public void onClick(View v) {
        cmApp app = (cmApp) this.getApplication();
        HashMap<String, String> profile = (HashMap) v.getTag();
        app.profileId = profile.get("profileId");

        // Startup data is looked up by the new profileId, so the ID must be assigned first.
        app.startupData = app.dh.getStartupData(app.profileId);

        app.saveState();

        progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);

        SetupMatchingProfile setupProfile = new SetupMatchingProfile();
        Thread setupProfileThread = new Thread(null, setupProfile, "setupStartupBackground");
        setupProfileThread.start();
    }

    /**
     * getExtras() and the ID array are read without a null check, so the launching intent must
     * supply both extras. Rows follow the group's own order and appear only for profiles whose
     * profileId is in the passed array. Example: IDs {"b","a"} with group profiles a, c, b gives
     * rows a then b.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_anonymouse_profiles);
        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());

        String[] profileIdList = getIntent().getExtras().getStringArray(PROFILE_ID_LIST_KEY);
        profileGroupIndex = getIntent().getExtras().getInt(CURRENT_SELECT_PROFILE_GROUP);
        ArrayList<String> profileIdArray = new ArrayList<>();
        for (String id : profileIdList) {
            profileIdArray.add(id);
        }

        cmApp app = (cmApp) this.getApplication();
        LinearLayout ll = (LinearLayout) findViewById(R.id.profilelist);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each profileGroups entry is a map whose "profiles" value is a list of profile maps with
        // "profileId" and "description" keys.
        HashMap<String, ArrayList> profileGroup = (HashMap) app.profileGroups.get(profileGroupIndex);
        ArrayList<HashMap<String, String>> profiles = profileGroup.get("profiles");

        for (HashMap<String, String> profile : profiles) {
            if (profileIdArray.contains(profile.get("profileId"))) {
                View breakLine = inflater.inflate(R.layout.listitem_profile, null);
                TextView line = (TextView) breakLine.findViewById(R.id.tvTitle);
                line.setText(profile.get("description"));
                breakLine.setTag(profileGroup);
                breakLine.setOnClickListener(this);
                // This later tag is the one onClick reads back as the profile map.
                breakLine.setTag(profile);

                ll.addView(breakLine);
            }
        }
    }

    /**
     * Swaps the loading spinner for a non-cancelable horizontal bar at 0, then starts pre-seeding
     * on a preSeedImages thread. The field is reassigned before that thread starts, so doPreSeed
     * hands this new dialog to doPreSeedImages.
     */
    private Runnable configureAppRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception eDismissFail) {
                }
            }
            progressDialog = new ProgressDialog(ListAnonymouseProfiles.this);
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
            Thread thread =  new Thread(null, runnable, "preSeedImages");
            thread.start();
        }
    };

    private Runnable dismissProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                // If dismiss throws, the exception is dropped and the field keeps the old dialog.
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception eDismissFail) {
                }
            }
        }
    };

    /**
     * Last step of login: removes the dialog, registers this activity in app.tbd under
     * AVAILABLEPROFILE, opens FragmentHolder and clears the app's history list.
     */
    private Runnable openHomeRunnable = new Runnable() {
        @Override
        public void run() {
            cmApp app = (cmApp) getApplication();

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception eDismissFail) {
                }
            }

            app.tbd.put("AVAILABLEPROFILE", ListAnonymouseProfiles.this);
            Intent intent = new Intent(ListAnonymouseProfiles.this, FragmentHolder.class);
            startActivity(intent);
            app.clearHistoryList();
        }
    };

    /**
     * Hides the action bar and reveals the rlSplashContainer overlay. It touches views, so it must
     * run on the UI thread, which is why continueLogin posts it.
     */
    private Runnable showSplashRunnable = new Runnable() {
        @Override
        public void run() {
            getSupportActionBar().hide();

            final RelativeLayout rlSplashContainer = (RelativeLayout) findViewById(R.id.rlSplashContainer);
            rlSplashContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs on the setupStartupBackground thread. A failed doSetupAnonUser ends with only the
     * dialog dismissed. With a postcode, services are sent first and login continues from
     * MatchingProfileTask. With an empty postcode, continueLogin runs directly on this thread.
     */
    public void setMatchingProfile() {
        cmApp app = (cmApp) this.getApplication();

        boolean setupValid = app.doSetupAnonUser(this);
        if (setupValid) {
            String postCode = app.getUserPostcode();
            // Only the empty string skips sending services: a null postcode fails equals and still
            // takes the task path.
            if (!"".equals(postCode)) {
                MatchingProfileTask longSetupStartup = new MatchingProfileTask();
                // The list passed is empty; doInBackground sends exactly params[0].
                longSetupStartup.execute(new ArrayList());
            } else {
                continueLogin();
            }
        } else {
            runOnUiThread(dismissProgressRunnable);
        }
    }


    /**
     * Thread body for onClick; it only calls setMatchingProfile.
     */
    private class SetupMatchingProfile implements Runnable {

        public void run() {
            setMatchingProfile();
        }
    }
}
