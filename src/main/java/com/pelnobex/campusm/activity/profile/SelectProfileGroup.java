/*
 * Shows the app's profile groups as tappable rows and routes a tap by the group's "type" value and
 * how many profiles it holds. Auth-type groups open the terms-of-use login, ADDRESS groups open
 * the local information screen, and groups with several profiles open a picker. A single
 * anonymous-type profile shows a loading dialog and starts a SelectProfileGroupTask on a new
 * thread; setupStartup then posts preSeedTask, whose worker thread runs doPreSeed and finally
 * posts openFragmentHolderTask. The progressDialog field is shared by these runnables and threads,
 * and each one that dismisses it also sets it back to null. Creation also asks for the
 * write-storage permission and records, once a result arrives, that the check was done.
 */
package com.pelnobex.campusm.activity.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.helpers.AppHelpers;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.universalApp.UniversalAppConfigManagerKt;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.TrackEventsHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * Landing screen listing the profile groups to choose from.
 */
public class SelectProfileGroup extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles every result
     * the same way without comparing requestCode against it.
     */
    public static final int INTENT_PERMISSION = 125;

    private cmApp app;
    private LayoutInflater inflater;
    private Button changeOrgButton;

    /**
     * Null means no dialog is showing; it holds either the indeterminate loading dialog from
     * onClick or the horizontal one from preSeedTask.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Built in onCreate and used here only for the logo when no minion organisation image is set.
     */
    private ImageLoader imageLoader = null;

    /** Dismiss progress bar task */
    private Runnable dismissProgressTask = new Runnable() {
        @Override
        public void run() {
            // The null check lets this run when no dialog is open, and any exception from dismiss
            // is caught so the UI task still completes.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ex) {
                }
            }
        }
    };

    /** Pre seed task */
    private Runnable preSeedTask = new Runnable() {
        @Override
        public void run() {
            // Closes the indeterminate loading dialog from onClick so the new one can take its
            // place in the same field.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception ex) {
                }
            }
            // Replace the loading dialog with a horizontal progress dialog for the image pre-seeding
            progressDialog = new ProgressDialog(SelectProfileGroup.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            // The same dialog object is handed to app.doPreSeedImages on the worker thread started
            // below.
            progressDialog.setProgress(0);
            progressDialog.show();
            Runnable preSeedRunnable = new Runnable() {
                @Override
                public void run() {
                    doPreSeed();
                }
            };
            // Runs on its own thread because doPreSeed can block until the tutorial flag is set,
            // which must not stall the UI thread.
            Thread thread = new Thread(null, preSeedRunnable, "preSeedImages");
            thread.start();
        }
    };

    /** Show splash screen task */
    private Runnable showSplashTask = new Runnable() {
        @Override
        public void run() {
            // Posted through runOnUiThread by setupStartup because it touches views.
            getSupportActionBar().hide();
            RelativeLayout rlSplashLayout = (RelativeLayout) findViewById(R.id.rlSplashContainer);
            rlSplashLayout.setVisibility(View.VISIBLE);
        }
    };

    /** Open Fragment holder task */
    private Runnable openFragmentHolderTask = new Runnable() {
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
                catch (Exception ex) {}
            }
            // Registers this activity in app.tbd under AVAILABLEPROFILE before FragmentHolder
            // starts; clearHistoryList runs after startActivity.
            app.tbd.put("AVAILABLEPROFILE", SelectProfileGroup.this);
            Intent i = new Intent(SelectProfileGroup.this, FragmentHolder.class);
            startActivity(i);
            app.clearHistoryList();
        }
    };

    /**
     * Handles the setup of an anonymous user account and runs the app startup
     *
     * @param selectProfileGroup
     *            Current activity
     */
    static void setupStartup(final SelectProfileGroup selectProfileGroup) {
        // Posts every UI step through runOnUiThread, so it can run on a worker thread; if
        // doSetupAnonUser returns false, only the loading dialog is dismissed and the user stays
        // here.
        if (selectProfileGroup.app.doSetupAnonUser(selectProfileGroup)) {
            // The tutorial opens before startup work begins; doPreSeed later waits for
            // cmApp.hasShowTutorialPage before leaving for FragmentHolder.
            selectProfileGroup.startActivity(new Intent(selectProfileGroup, TutorialPage.class));
            selectProfileGroup.runOnUiThread(selectProfileGroup.showSplashTask);

            // Records the chosen profile with its description in the recent-profile store.
            RecentProfile recentProfile = new RecentProfile();
            AppHelpers.setProfileAndDate(recentProfile, selectProfileGroup.app.profileId);
            recentProfile.setDesc(selectProfileGroup.app.getProfileDescriptionByProfileID(selectProfileGroup.app.profileId));
            selectProfileGroup.app.getRecentManager().insertRecentProfile(recentProfile);

            // If doStartup returns true, preSeedTask swaps in the horizontal dialog and starts
            // pre-seeding; if false, the loading dialog is just dismissed.
            boolean startedOK = selectProfileGroup.app.doStartup(selectProfileGroup, true, true);
            if (startedOK) {
                selectProfileGroup.runOnUiThread(selectProfileGroup.preSeedTask);
            } else {
                selectProfileGroup.runOnUiThread(selectProfileGroup.dismissProgressTask);
            }
        } else {
            selectProfileGroup.runOnUiThread(selectProfileGroup.dismissProgressTask);
        }
    }

    /**
     * Pre-seeds the images, waits for the tutorial page and then opens the fragment holder
     */
    public void doPreSeed() {
        // Runs on the "preSeedImages" thread, so the UI step at the end is posted rather than
        // called directly.
        app.doPreSeedImages(this, progressDialog);
        // wait while tutorialPage is doing its thing
        if (!cmApp.hasShowTutorialPage) {
            // This thread blocks until the flag is set; the bounded wait re-reads it, so a notify
            // that comes before the wait is not missed. If the flag becomes true before this
            // block is entered, the wait is skipped. An interrupt ends the wait early and the
            // fragment holder opens anyway.
            final Boolean tutorialLock = cmApp.hasShowTutorialPage;
            // The lock is the Boolean value read on entry, while the loop condition re-reads the
            // static field each time.
            synchronized (tutorialLock) {
                try {
                    while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Posted to the UI thread because it dismisses the dialog and starts an activity.
        runOnUiThread(openFragmentHolderTask);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the layout is set so it is ready when the logo is loaded below.
        this.imageLoader = new ImageLoader(getApplicationContext(), 50);

        this.setContentView(R.layout.activity_profile_select);
        app = (cmApp) this.getApplication();

        // The cache directory is cleared every time this screen is created.
        app.deleteCacheDir();

        TrackEventsHelper.setProperties(app, this);

        // With no profile groups it returns to Main and finishes; the rest of onCreate still runs,
        // and the later null check skips building the list.
        if (app.profileGroups == null) {
            Intent intent = new Intent(this, Main.class);
            startActivity(intent);
            finish();
        }

        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
        inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // UI strings here pass through DataHelper.getDatabaseString before display.
        this.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_select_profile)));

        // Storage Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Shown when a rationale is needed: Continue requests the permission, while Cancel
                // only closes the dialog, so no result arrives and _shouldCheckStorage is not
                // written.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.permission_request_title))
                        .setMessage(getString(R.string.file_default_permission_rationale))
                        .setPositiveButton(
                                getString(R.string.permission_continue),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        ActivityCompat.requestPermissions(SelectProfileGroup.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                INTENT_PERMISSION);
                                    }
                                })
                        .setNegativeButton(
                                getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(SelectProfileGroup.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        INTENT_PERMISSION);
            }
        }

        ImageView ivLogo = (ImageView) findViewById(R.id.universityicon);
        changeOrgButton = (Button) findViewById(R.id.changeOrgButton);

        // The tag holds app.appIcon whichever loader fills the view below.
        ivLogo.setTag(app.appIcon);

        // use the minion organisation's image when one is set
        if (UniversalAppMinionsManager.INSTANCE.getMinionOrgImage() != null) {
            // A minion organisation image, when set, takes the place of the app icon.
            Picasso.get().load(UniversalAppMinionsManager.INSTANCE.getMinionOrgImage()).into(ivLogo);
        } else {
            this.imageLoader.DisplayImage(app.appIcon, this, ivLogo);
        }

        ((TextView) findViewById(R.id.universityname)).setText(app.appName);
        ((TextView) findViewById(R.id.welcomemessage)).setText(app.welcomeMessage);
        LinearLayout pList = (LinearLayout) findViewById(R.id.profilelist);
        View v;
        HashMap<String, Object> profileGroup;

        if (app.profileGroups != null) {
            // Each group becomes one inflated row, and the group map itself is stored as the tag
            // so onClick can read it back.
            for (int i = 0; i < app.profileGroups.size(); i++) {
                profileGroup = (HashMap<String, Object>) app.profileGroups.get(i);
                v = inflater.inflate(R.layout.listitem_profile, null);

                TextView tv = (TextView) v.findViewById(R.id.tvTitle);

                int iconResource = R.drawable.ic_person;

                // Example: a "profiles" list of 3 picks ic_group, while a single map or a list of
                // 1 keeps ic_person; the lock icon below overrides either for AUTHGROUP, SSOGROUP
                // and CMAUTH.
                if (profileGroup.get("profiles") instanceof ArrayList<?> && ((ArrayList<Object>) profileGroup.get("profiles")).size() > 1)
                    iconResource = R.drawable.ic_group;
                
                // Types are compared ignoring case; OAUTH gets no lock icon here although onClick
                // treats it as an auth group.
                if (((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String)profileGroup.get("type")).equalsIgnoreCase("SSOGROUP") || ((String)profileGroup.get("type")).equalsIgnoreCase("CMAUTH"))
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
                else
                	tv.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);

                tv.setText((String) profileGroup.get("description"));
                v.setTag(profileGroup);
                v.setOnClickListener(this);
                pList.addView(v);
            }
        }


        changeOrgButton.setText(DataHelper.getDatabaseString(this, R.string.lp_change_org));
        // The change-organisation button is shown only when the app is a universal app.
        changeOrgButton.setVisibility(UniversalAppConfigManagerKt.isUniversalApp(app) ? View.VISIBLE : View.GONE);
        changeOrgButton.setOnClickListener(new ClearAndRestartClickListener(this));

    }

    @Override
    public void onClick(View v) {
        // Starts at 1 so a group whose "profiles" key is missing or null reaches the
        // single-profile branch, where the null check returns without action.
        int profilesSize = 1;

        // get the list of profiles i.e the profile group
        HashMap<String, Object> profileGroup = (HashMap<String, Object>) v.getTag();

        // groups that require authentication
        if (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String)profileGroup.get("type")).equalsIgnoreCase("SSOGROUP") || ((String)profileGroup.get("type")).equalsIgnoreCase("OAUTH") || ((String)profileGroup.get("type")).equalsIgnoreCase("CMAUTH")) {

            // register this activity for the next screen
            app.tbd.put("SELPROFILE", this);

            // get the profiles from the group
            ArrayList<Object> profiles = null;
            // Only the first profile's id is used, setting app.profileId before the login screen
            // opens.
            if (profileGroup.get("profiles") instanceof ArrayList<?>) {

                // cast to ArrayList
                profiles = (ArrayList<Object>) profileGroup.get("profiles");
            } else {

                // create a new array list if there is just one
                // profileGroup get("profiles") has a hashmap
                profiles = new ArrayList<Object>();
                profiles.add(profileGroup.get("profiles"));
            }

            // cast to hash map
            HashMap<String, Object> profile = (HashMap<String, Object>) profiles.get(0);
            app.profileId = (String) profile.get("profileId");

            // Set language settings
            app.switchLanguagePack();

            // Call login page for profile
            Intent i = new Intent(this, LoginTermsOfUseForProfile.class);
            // indexOf compares maps by content, so two groups with identical contents give the
            // first one's index; the next screen uses it to find the group in app.profileGroups.
            int selectedProfileIndex = app.profileGroups.indexOf(profileGroup);
            i.putExtra("profileGroupIndex", selectedProfileIndex);
            i.putExtra("profileGroupType", (String) profileGroup.get("type"));
            startActivity(i);

        } else if (profileGroup.get("type") != null && ((String) profileGroup.get("type")).equalsIgnoreCase("ADDRESS")){
            app.tbd.put("SELPROFILE", this);
            // Open the local information screen for the selected group
            int selectedProfileIndex = app.profileGroups.indexOf(profileGroup);
            Intent i = new Intent(this, GetLocalInformation.class);
            if (profileGroup.containsKey("subtype"))
            	i.putExtra("subtype", (String) profileGroup.get("subtype"));
            i.putExtra("profileGroupIndex", selectedProfileIndex);
            startActivity(i);
        } else {

            //Check how many profiles are within the group.
            if (profileGroup.containsKey("profiles") && profileGroup.get("profiles") != null) {
                ArrayList<Object> profiles = (ArrayList<Object>) profileGroup.get("profiles");
                profilesSize = profiles.size();
            }

            // Example: a list of 2 goes to AvailableProfile; a list of 1 uses its only profile
            // below.
            if (profilesSize == 1) {
                // A group without profiles has nothing to open.
                if (profileGroup.get("profiles") == null) {
                    return;
                }
                // Anonymous profile types
                if (profileGroup.get("type") != null && (profileGroup.get("type").equals("ANON") || profileGroup.get("type").equals("COUNCIL") || profileGroup.get("type").equals("ANONREG"))) {

                    // Get the first profile
                    HashMap<String, Object> profile = ((HashMap<String, Object>) ((ArrayList<Object>) profileGroup.get("profiles")).get(0));
                    app.profileId = (String) profile.get("profileId");
                    // get the startup data
                    app.startupData = app.dh.getStartupData(app.profileId);
                    app.switchLanguagePack(); // Apply translation (if applicable) and language settings

                    // Show progress dialog
                    progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(this.getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(this.getString(R.string.lp_loading)), true);

                    // Start a call of the anonymous user with a progress dialog
                    SelectProfileGroupTask setupStartupBackgroundTask = new SelectProfileGroupTask(this);

                    // Anonymous setup runs off the UI thread while the dialog stays up.
                    Thread thread = new Thread(null, setupStartupBackgroundTask, "setupStartupBackground");
                    thread.start();
                } else {

                    // Get the first profile
                    HashMap<String, Object> profile = ((HashMap<String, Object>) ((ArrayList<Object>) profileGroup.get("profiles")).get(0));
                    app.profileId = (String) profile.get("profileId");
                    app.startupData = app.dh.getStartupData(app.profileId);

                    app.switchLanguagePack();// Apply translation to values if needed
                    app.tbd.put("SELPROFILE", this);
                    // Any other single-profile type goes to user-input login with this activity
                    // registered as SELPROFILE.
                    Intent i = new Intent(this, LoginUserInput.class);
                    startActivity(i);
                }
            } else {
                // Several profiles: let the user pick one
                app.tbd.put("SELPROFILE", this);
                // The group's index tells AvailableProfile which profiles to list.
                Intent i = new Intent(this, AvailableProfile.class);
                i.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
                startActivity(i);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The flag is written false for any outcome, granted or denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // We are done "checking" for storage - don't care now it was denied or accepted
        SharedPreferencesHelper.saveBoolean(this, "_shouldCheckStorage",
                false);

        // Only the first result is checked; an empty array, as when the request is interrupted,
        // shows nothing.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_denied))
                    .setMessage(getString(R.string.permissions_file_failure))
                    .setPositiveButton(
                            getString(R.string.permissions_settings),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens settings first, then closes the dialog.
                                    launchAppSettingsIntent();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(
                            getString(R.string.generic_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }

    /**
     * Opens the system details screen for this package so the user can grant the permission by
     * hand.
     */
    public void launchAppSettingsIntent() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", this.getApplication().getPackageName(), null));
        startActivity(i);
    }
}
