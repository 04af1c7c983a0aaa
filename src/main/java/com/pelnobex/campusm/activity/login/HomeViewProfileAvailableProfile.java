/*
 * Lists the profiles of one profile group and switches the app to the profile the user taps.
 * onCreate picks the group from application.profileGroups using the "profileGroupIndex" extra. For
 * AUTHGROUP and CMAUTH groups it can filter the profiles by the user's roles. It then inflates one
 * clickable row per profile, tagged with that profile's map. onClick changes the application's
 * active profile, keeping the previous id, person id and password for rollback, and then does one
 * of three things: relaunches home for a profile that already did startup, hands off to
 * LoginFromAnonUser, or runs setupAndStartProfile on a background thread. That thread posts
 * runnables to the UI thread that show the splash and then a configuration dialog, whose pre-seed
 * thread finally launches FragmentHolder; progressDialog is shared by all of these steps.
 */
package com.pelnobex.campusm.activity.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is the click listener for every row built in onCreate, and each row's tag carries
 * the profile map that onClick reads.
 */
public class HomeViewProfileAvailableProfile extends AppCompatActivity implements View.OnClickListener
{

    private LayoutInflater layoutInflater;

    /**
     * The group map chosen in onCreate; its "type" string selects the login path in onClick, and
     * its "profiles" list fills the screen.
     */
    private HashMap<String,Object> profileGroup;

    /**
     * Shared by the UI thread and background threads: onClick and showConfigDialogRunnable assign
     * it, doPreSeed hands it to doPreSeedImages, and the dismiss steps reset it to null.
     */
    private ProgressDialog progressDialog = null;

    /**
     * A snapshot of the application's active profile taken in onClick before switching, so
     * setupAndStartProfile can restore it when setup fails.
     */
    private String savedProfileId;
    private String savedPersonId;
    private String savedPassword;

    /**
     * Credentials from the launching intent, left empty unless the extras contain "email"; they
     * are passed to setup for AUTHGROUP, CMAUTH and OAUTH groups.
     */
    private String email = "";

    private String firstName = "";

    private String surname = "";

    private String password = "";

    /**
     * Null unless supplied as an extra; when set, it is stored against the group's
     * "ldapServiceAccess" value whenever an AUTHGROUP or CMAUTH profile is chosen, or on the fast
     * path for any profile that already did startup.
     */
    private String cmAuthToken = null;

    private String personId = null;

    /**
     * Read from the intent and only forwarded to application.doSetup.
     */
    private Boolean rolesLoadFailed = false;

    /**
     * When true, onCreate skips role filtering and shows every profile of the group.
     */
    private Boolean nullMatchingRoles = false;

    /**
     * The snapshot fields start as empty strings; onClick overwrites them before it starts any
     * thread that can read them.
     */
    public HomeViewProfileAvailableProfile()
    {
        savedProfileId = "";
        savedPersonId = "";
        savedPassword = "";
    }

    /**
     * Posted to the UI thread. It dismisses the shared dialog and resets it to null; if dismiss
     * throws, the exception is ignored and the field keeps its value.
     */
    private Runnable    dismissDialogRunnable  = new Runnable()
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
                catch (Exception ex)
                {
                }
            }
        }
    };

    /**
     * Posted after doStartup returns true. It replaces the loading spinner with a horizontal
     * progress dialog, commits any pending oaHelper login data, and starts image pre-seeding on
     * its own thread.
     */
    private Runnable    showConfigDialogRunnable  = new Runnable()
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
                catch (Exception ex)
                {
                }
            }

            cmApp application = (cmApp)getApplication();
            // The helper is cleared right after its commit, so a later run of this runnable finds
            // null and commits nothing again.
            if (application.oaHelper != null)
            {
                application.oaHelper.commitLoginData(HomeViewProfileAvailableProfile.this);
                application.oaHelper = null;
            }

            // The dialog cannot be cancelled and starts at 0. It is created before the thread
            // starts because doPreSeed passes this same field to doPreSeedImages.
            progressDialog = new ProgressDialog(HomeViewProfileAvailableProfile.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();

            Runnable preSeedRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    doPreSeed();
                }
            };

            // Pre-seeding runs off the UI thread; doPreSeed ends by posting launchHomeRunnable.
            Thread preSeedThread = new Thread(null, preSeedRunnable, "preSeedImages");
            preSeedThread.start();
        }
    };

    /**
     * Hides the action bar and shows the splash container; setupAndStartProfile posts it after
     * doSetup succeeds and before doStartup runs.
     */
    private Runnable    showSplashRunnable  = new Runnable()
    {
        @Override
        public void run()
        {
            getSupportActionBar().hide();
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.rlSplashContainer);
            rl.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Last step of each successful switch: it dismisses the dialog, clears the application's
     * history list, opens FragmentHolder and finishes this screen.
     */
    private Runnable    launchHomeRunnable  = new Runnable()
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
                catch (Exception ex)
                {
                }
            }
            cmApp application = (cmApp)getApplication();
            application.clearHistoryList();
            final Intent intent = new Intent(HomeViewProfileAvailableProfile.this, FragmentHolder.class);
            // With CLEAR_TOP, if FragmentHolder already runs in the task, the activities above it
            // are removed instead of being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
        }
    };

    /**
     * Runs on the pre-seed thread, so it may block. Home is posted to the UI thread only after the
     * images are pre-seeded and any tutorial page has closed.
     */
    public void doPreSeed()
    {
        cmApp application = (cmApp)getApplication();
        application.doPreSeedImages(HomeViewProfileAvailableProfile.this, progressDialog);

        //if need to show the tutorial page, wait for the page to close
        if (!cmApp.hasShowTutorialPage)
        {
            // Blocks until the tutorial page has closed; the bounded wait re-reads the flag, so a
            // notify that comes before the wait is not missed.
            final Boolean tutorialLock = cmApp.hasShowTutorialPage;
            synchronized (tutorialLock)
            {
                try {
                    while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
                } catch (InterruptedException e) {
                    // On interruption the wait ends early and home is launched anyway.
                    e.printStackTrace();
                }
            }
       }
        runOnUiThread(launchHomeRunnable);
    }

    /**
     * Runs on a background thread. Success needs a network connection and a true result from
     * doSetup, followed by the splash; doStartup then chooses between the configuration dialog
     * (true) and a plain dismiss (false). On failure the newly chosen profile's recent entry and
     * menu item are deleted, and the saved id, person id and password are put back.
     */
    static void setupAndStartProfile(HomeViewProfileAvailableProfile profile, String profile_firstname, String profile_surname, String profile_email, String profile_password, boolean setupCheckRoles)
    {
        cmApp application = (cmApp)profile.getApplication();
        // Because && evaluates left to right, doSetup is never called while offline.
        if(NetworkHelper.isNetworkConnected(profile) && application.doSetup(profile,profile_firstname, profile_surname,profile_email,profile_password, setupCheckRoles, profile.rolesLoadFailed))
        {
            profile.runOnUiThread(profile.showSplashRunnable);
            if (application.doStartup(profile,true,true))
                profile.runOnUiThread(profile.showConfigDialogRunnable);
            else
                profile.runOnUiThread(profile.dismissDialogRunnable);
        }
        else
        {
            // The connection is checked again, so the network error appears only when offline; a
            // doSetup failure while online just rolls back and dismisses the dialog.
            if(!NetworkHelper.isNetworkConnected(profile))
            {
                profile.runOnUiThread(new NetworkErrorNotifier(profile));
            }
            // This uses the new profileId, which must happen before the next line replaces it with
            // the saved id.
            application.recentManager.deleteRecentProfileAndMenuItem(application.profileId);
            application.profileId = profile.savedProfileId;
            application.personId = profile.savedPersonId;
            application.password = profile.savedPassword;
            // Startup data and the language pack are keyed by profileId, so both are reloaded for
            // the restored profile.
            application.startupData = application.dh.getStartupData(application.profileId);
            application.switchLanguagePack();
            profile.runOnUiThread(profile.dismissDialogRunnable);
        }
    }

    @Override
    public void onClick(View viewClicked)
    {
        final cmApp application = (cmApp)getApplication();
        // The tag is the profile map attached to the row in onCreate.
        HashMap<String, Object> tag = (HashMap)viewClicked.getTag();

        // Tapping the profile that is already active just closes the screen and changes no state.
        if(((String) tag.get("profileId")).equals(application.profileId)){
            finish();
            return;
        }
        // The snapshot is taken before profileId changes, so that a failed setup can roll back to
        // it.
        savedProfileId = application.profileId;
        savedPersonId = application.personId;
        savedPassword = application.password;

        application.profileId = (String) tag.get("profileId");

        // Startup data and the language pack are reloaded as soon as profileId changes, keyed by
        // the new id.
        application.startupData = application.dh.getStartupData(application.profileId);
        application.switchLanguagePack();

        // Fast path for a profile in profileDoneStartup: state is refreshed, the intent's person
        // id and token are applied, state is saved and home opens with no setup. Since this is
        // already the UI thread, runOnUiThread runs launchHomeRunnable at once.
        if (application.profileDoneStartup != null && application.profileDoneStartup.containsKey(tag.get("profileId")))
        {
            application.refreshState();
            if (personId != null) {
                application.personId = personId;
            }

            if (cmAuthToken != null) {
                HashMap<String, String> splashParams = application.getAuthInfoFromProfileGroup(profileGroup);
                application.setCMAUTHToken((String) splashParams.get("ldapServiceAccess"), cmAuthToken);
            }

            application.saveState();
            runOnUiThread(launchHomeRunnable);

            return;
        }

        // ANON, COUNCIL and ANONREG types need the first packet, compared without case; for
        // example, type "council" sets doFirstPacket.
        boolean doFirstPacket = false;

        if (((String) profileGroup.get("type")).equalsIgnoreCase("ANON"))
            doFirstPacket = true;
        else if (((String) profileGroup.get("type")).equalsIgnoreCase("COUNCIL"))
            doFirstPacket = true;
        else if (((String) profileGroup.get("type")).equalsIgnoreCase("ANONREG"))
            doFirstPacket = true;

        // AUTHGROUP, SSOGROUP, OAUTH and CMAUTH mark post-LDAP groups. An anonymous user choosing
        // one of them skips LoginFromAnonUser and goes to the setup branch below.
        boolean postLDAPSetup = false;
        if (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") ||
            ((String) profileGroup.get("type")).equalsIgnoreCase("SSOGROUP") ||
            ((String) profileGroup.get("type")).equalsIgnoreCase("OAUTH") ||
			((String) profileGroup.get("type")).equalsIgnoreCase("CMAUTH"))
        {
            postLDAPSetup = true;
        }

        cmApp app = (cmApp)getApplication();
        final String splashImageURL = app.getSplashURLByProfileID(app.profileId);
        // The splash image is loaded only when the new profile has a non-null, non-empty splash
        // URL; the view's tag is set to that URL.
        if(splashImageURL!=null && !splashImageURL.equals("")){
            ImageLoader imgLoader = new ImageLoader(HomeViewProfileAvailableProfile.this,320);
            ImageView splashImageView = (ImageView)findViewById(R.id.splash);
            splashImageView.setTag(splashImageURL);
            imgLoader.DisplayImage(splashImageURL, HomeViewProfileAvailableProfile.this, splashImageView);
            splashImageView.requestLayout();
        }

        // Anonymous user in a first-packet group: the profile is recorded as recent, a spinner
        // appears and AnonSetupRunnable runs on a background thread.
        if (DataHelper.isAnonEmail(application.email) && doFirstPacket)
        {
            RecentProfile recent = new RecentProfile();
            AppHelpers.setProfileAndDate(recent,application.profileId);
            recent.setDesc(application.getProfileDescriptionByProfileID(application.profileId));
            application.getRecentManager().insertRecentProfile(recent);
            progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);

            cmApp myApp = (cmApp)getApplication();
            Runnable setupRunnable = new AnonSetupRunnable(this,myApp);
            Thread thread = new Thread(null, setupRunnable, "setupStartupBackground");
            thread.start();
        }
        else if (DataHelper.isAnonEmail(application.email) && !postLDAPSetup)
        {
            application.tbd.put("HomeAvaliableProfile",HomeViewProfileAvailableProfile.this);
            String profileId = (String) tag.get("profileId");
            final Intent intent = new Intent(HomeViewProfileAvailableProfile.this, LoginFromAnonUser.class);
            intent.putExtra("selectProfileID", profileId);
            intent.putExtra("isForSwithchingGuestProfile",true);
            startActivity(intent);
        }
        else
        {
            // Remaining cases: users with a non-anonymous email, and anonymous users in post-LDAP
            // groups. The profile is recorded as recent before setup starts.
            RecentProfile recent = new RecentProfile();
            AppHelpers.setProfileAndDate(recent,application.profileId);
            recent.setDesc(application.getProfileDescriptionByProfileID(application.profileId));
            application.getRecentManager().insertRecentProfile(recent);

            application.startupData = application.dh.getStartupData(application.profileId);

            application.addHitToInsight(cmApp.INSIGHT_HIT_SESSION,cmApp.INSIGHT_HIT_SESSION);

            application.switchLanguagePack();
            // The feed cache and its last-update value are cleared for the new profile.
            application.availableFeeds = null;
            application.availableFeedsLUD = 0;

            progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);


            // AUTHGROUP and CMAUTH: the person id and token are applied only when the intent
            // supplied them, and setup then runs with the intent's credentials and role checking
            // on.
            if (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") ||
				((String) profileGroup.get("type")).equalsIgnoreCase("CMAUTH"))
            {
                application.hasUsedLDAPProfile = true;
                if (personId != null) {
                    application.personId = personId;
                }

                if (application.profileDoneStartup != null && application.profileDoneStartup.containsKey(application.profileId))
                {
                    application.refreshState();
                    application.saveState();
                }

                if (cmAuthToken != null) {
                    HashMap<String, String> splashParams = application.getAuthInfoFromProfileGroup(profileGroup);
                    application.setCMAUTHToken((String) splashParams.get("ldapServiceAccess"), cmAuthToken);
                }

                Runnable setupRunnable = new Runnable()  { public void run() {
                    setupAndStartProfile(HomeViewProfileAvailableProfile.this,firstName,surname,email,password,true);
                } };
                Thread thread = new Thread(null, setupRunnable, "setupStartupBackground");
                thread.start();
            }
            else if (((String) profileGroup.get("type")).equalsIgnoreCase("OAUTH"))
            {
                // OAUTH assigns personId even when it is null, so a missing intent value replaces
                // the application's person id; no token is stored.
                application.hasUsedOAuthProfile = true;
                application.personId = personId;

                if (application.profileDoneStartup != null && application.profileDoneStartup.containsKey(application.profileId))
                {
                    application.refreshState();
                    application.saveState();
                }

                Runnable setupRunnable = new Runnable()  { public void run() {
                    setupAndStartProfile(HomeViewProfileAvailableProfile.this,firstName,surname,email,password,true);
                } };
                Thread thread = new Thread(null, setupRunnable, "setupStartupBackground");
                thread.start();
            }
            else
            {
                // Any other type, for example SSOGROUP or ANON for a non-anonymous user, uses the
                // application's stored name, email and password with role checking off.
                Runnable setupRunnable = new Runnable()  { public void run() {
                    setupAndStartProfile(HomeViewProfileAvailableProfile.this,application.firstName,application.surname,application.email,application.password,false);
                } };
                Thread thread = new Thread(null, setupRunnable, "setupStartupBackground");
                thread.start();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub_profiles);

        ActionBarIconUtilKt.setActionBarIcon(this,getSupportActionBar());
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final cmApp application = (cmApp)getApplication();

        com.pelnobex.campusm.control.TextView tv = (com.pelnobex.campusm.control.TextView )findViewById(R.id.availableprofile_label);
        tv.setTextColor(Color.DKGRAY);
        tv.setText(DataHelper.getDatabaseString(getString(R.string.lp_available_profiles)));

        final LinearLayout profileListLL = (LinearLayout)findViewById(R.id.availableprofile_list);

        // The extras bundle is read without a null check, so the launching intent must supply
        // "profileGroupIndex".
        final int profileGroupIndex = getIntent().getExtras().getInt("profileGroupIndex");

        // The credential fields are read only when "email" is present; otherwise they keep their
        // defaults, with personId and cmAuthToken staying null.
        if (getIntent().getExtras().containsKey("email"))
        {
            email = getIntent().getExtras().getString("email");
            firstName = getIntent().getExtras().getString("firstname");
            surname = getIntent().getExtras().getString("lastname");
            password = getIntent().getExtras().getString("password");
            personId = getIntent().getExtras().getString("personId");
            rolesLoadFailed = getIntent().getExtras().getBoolean("rolesLoadFailed");
            cmAuthToken = getIntent().getExtras().getString("cmAuthToken");
            // If the extra is absent, the default is false, so filtering still applies to
            // role-based groups.
            nullMatchingRoles = getIntent().getExtras().getBoolean("nullMatchingRoles", false);
        }

        profileGroup = (HashMap<String,Object>)application.profileGroups.get(profileGroupIndex);
        ArrayList<HashMap<String,Object>>	profiles	= (ArrayList<HashMap<String,Object>>)profileGroup.get("profiles");

        ArrayList<HashMap<String,Object>>	finalProfiles = new ArrayList<HashMap<String,Object>>();

        // only role-based groups are filtered by the user's roles
        if (nullMatchingRoles || !(((String)profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String)profileGroup.get("type")).equalsIgnoreCase("CMAUTH")))
            finalProfiles = new ArrayList<HashMap<String,Object>>(profiles);
        else
        {
            // A profile is kept when it lists no matching roles, or when any of its roles equals
            // any entry in application.userAppRoles; found stops the loops so the profile is added
            // only once. For example, with matchingRoles ["staff"] and userAppRoles
            // ["student","staff"], the profile is added on the second outer pass.
            for (int i=0; i<profiles.size(); i++)
            {
                HashMap<String,Object> profile = (HashMap<String,Object>)profiles.get(i);
                ArrayList<String> matchingRoles = new ArrayList<String>();
                // matchingRoles may be a list of names or a single map whose "roleName" is used.
                // Any other value gives an empty list, so that profile is shown.
                if (profile.containsKey("matchingRoles"))
                {
                    if (profile.get("matchingRoles") instanceof ArrayList)
                        matchingRoles = (ArrayList<String>)profile.get("matchingRoles");
                    else
                    {
                        matchingRoles = new ArrayList<String>();
                        if (profile.get("matchingRoles") instanceof HashMap) {
                            HashMap<String, Object> role = (HashMap<String, Object>) profile.get("matchingRoles");
                            matchingRoles.add((String) role.get("roleName"));
                        }
                    }
                }

                if (matchingRoles.size() > 0)
                {
                    boolean found = false;
                    for (int j=0; j<application.userAppRoles.size(); j++)
                    {
                        String role = (String) application.userAppRoles.get(j);
                        for (String match : matchingRoles)
                        {
                            if (role.equals(match))
                            {
                                found = true;
                                finalProfiles.add(profile);
                                break;
                            }
                        }

                        if (found)
                            break;
                    }
                }
                else
                    finalProfiles.add(profile);
            }
        }

        // One row per kept profile, in list order. The active profile's row gets the person icon
        // on the left and the accept icon on the right.
        for (int i=0; i<finalProfiles.size(); i++)
        {
            HashMap<String,Object>	profile	= (HashMap<String,Object>)finalProfiles.get(i);
            // The row is inflated with no parent and attached to the list by addView below.
            LinearLayout v = (LinearLayout)layoutInflater.inflate(R.layout.listitem_profile, null);
            com.pelnobex.campusm.control.TextView description = (com.pelnobex.campusm.control.TextView )v.findViewById(R.id.tvTitle);
            description.setText((CharSequence)profile.get("description"));
            v.setTag(profile);
            if (((String)profile.get("profileId")).equals(application.profileId))
                description.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person,0, R.drawable.ic_accept, 0);

            v.setOnClickListener(this);
            profileListLL.addView(v);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up/home button acts like Back, and super is still called for every item.
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
