/*
 * Switches the app's current profile and uses the target's profile group to decide whether the
 * switch can happen at once or needs a login, credentials, location or profile-choice screen
 * first. switchProfile may ask for confirmation. switchIfLoggedIn then either switches a logged-in
 * group directly or passes the work to sortProfileFromProfileGroup. switchToProfile changes the
 * app's profile state, shows a spinner and then either preseeds images or runs setup and startup
 * on a background thread, restoring previousProfileId if setup fails. OAuth groups go through
 * authComplete, OAuthLoginRunnable, OAuthResultRunnable and AuthSetupTask, which share
 * progressDialog, profileGroupIndex and oAuthHelper with this class.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewCMAUTHSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile;
import com.pelnobex.campusm.activity.login.HomeViewSSOSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.HomeViewSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Profile;
import com.pelnobex.campusm.object.ProfileGroup;
import com.pelnobex.campusm.object.ProfileGroupType;
import com.pelnobex.campusm.object.ProfileParser;
import com.pelnobex.campusm.recent.RecentProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.pelnobex.campusm.object.ProfileGroupKt.containsProfile;
import static com.pelnobex.campusm.object.ProfileGroupKt.findIndexInApp;
import static com.pelnobex.campusm.object.ProfileGroupKt.findProfile;
import static com.pelnobex.campusm.object.ProfileGroupKt.getAllowedProfiles;
import static com.pelnobex.campusm.object.ProfileGroupKt.hasLoggedIn;
import static com.pelnobex.campusm.object.ProfileGroupKt.isAnonType;
import static com.pelnobex.campusm.object.ProfileGroupKt.isAuthedType;

/**
 * Acts as the OAuth login listener; only authComplete does any work, and the two token callbacks
 * are empty.
 */
public class SwitchProfileHelper implements OAuthHelper.OAuthLoginListener {

    /**
     * Group type names; the OAuth one also serves as the debug log tag.
     */
    public static final String GUEST_GROUP_TYPE = "GROUP";
    public static final String AUTH_GROUP_TYPE = "AUTHGROUP";
    public static final String SSO_AUTH_GROUP_TYPE = "SSOGROUP";
    public static final String CMAUTH_GROUP_TYPE = "CMAUTH";
    public static final String OAUTH_AUTHGROUP_TYPE = "OAUTH";

    /**
     * The profile that was active before the last switch, kept so a failed setup in
     * setupAndStartup can restore it.
     */
    private String previousProfileId;

    Context context;
    Activity activity;
    /**
     * One dialog slot shared with the OAuth classes. Most paths set it to null after dismissing
     * it, so later null checks can build a new one.
     */
    ProgressDialog progressDialog;
    /**
     * These dialogs are static, so a dialog still showing from any helper instance makes the next
     * switchProfile call only dismiss it.
     */
    private static AlertDialog confirmDialog;
    private static AlertDialog errorDialog;

    /**
     * Set on each switchProfile call, used for the error dialog and passed on to the credentials
     * screen.
     */
    private boolean showError = false;
    private String errorMessage = "Cannot switch profile";
    private cmApp app;

    /**
     * The activity serves as both context and activity; its Application must be a cmApp or the
     * cast throws.
     */
    public SwitchProfileHelper(Activity context) {
        this.context = context;
        this.activity = context;
        this.app = (cmApp) context.getApplication();
    }

    /**
     * Entry point. showConfirm and showError count as on only for "Y", in any case. If a confirm
     * or error dialog from an earlier call is still showing, this call only closes it and switches
     * nothing. Otherwise the switch runs at once, or after the user taps Yes.
     */
    public void switchProfile(final String profileId, String showConfirm, String confirmMsg, String showError, String errorMsg) {

        if ((confirmDialog != null) && (confirmDialog.isShowing())) {
            confirmDialog.dismiss();
        } else if ((errorDialog != null) && (errorDialog.isShowing())) {
            errorDialog.dismiss();
        } else {

            this.showError = ((showError != null) && (showError.equalsIgnoreCase("Y")));
            boolean showConfirmMsg = ((showConfirm != null) && (showConfirm.equalsIgnoreCase("Y")));
            this.errorMessage = (errorMsg != null) ? errorMsg : "Cannot switch profile";

            if (showConfirmMsg) {
                confirmDialog = new AlertDialog.Builder(this.activity)
                        .setTitle(DataHelper.getDatabaseString(context.getString(R.string.lp_confirm)))
                        .setMessage(((confirmMsg != null) ? confirmMsg : "Are you sure you want to switch profile?"))
                        .setPositiveButton(DataHelper.getDatabaseString(context.getString(R.string.lp_YES)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switchIfLoggedIn(profileId);
                            }
                        })
                        .setNegativeButton(DataHelper.getDatabaseString(context.getString(R.string.lp_NO)), null)
                        .create();

                confirmDialog.show();
            } else {
                switchIfLoggedIn(profileId);
            }

        }
    }

    /**
     * Switching to the profile already in use only brings the home screen forward, and only when
     * the activity is a FragmentHolder. A logged-in group is switched to directly: state is
     * refreshed and saved, the home screen restarts on a cleared task and this activity finishes.
     * A group that is not logged in goes to sortProfileFromProfileGroup. An unknown profile shows
     * the error dialog only when showError was set.
     */
    private void switchIfLoggedIn(String profileId) {
        boolean isCurrentProfile = app.profileId != null && app.profileId.equalsIgnoreCase(profileId);
        if (isCurrentProfile) {
            if (activity instanceof FragmentHolder){
                FragmentHolder fragmentHolder = (FragmentHolder) activity;
                fragmentHolder.forceHomeScreenOnTop();
            }
            return;
        }

        ProfileGroup profileGroup = getProfileGroup(profileId);
        // The profile group is null when no group holds profileId: that counts as not logged in,
        // so the error dialog is shown below.
        boolean result = profileGroup != null && hasLoggedIn(profileGroup, app);

        if (result) {
            // previousProfileId is taken before app.profileId changes, and startupData is then
            // read for the new id.
            this.previousProfileId = app.profileId;
            app.profileId = profileId;
            app.startupData = app.dh.getStartupData(profileId);
            // Only LDAP groups set this flag; any other type clears it.
            app.hasUsedLDAPProfile = profileGroup.getType() == ProfileGroupType.LDAP;
            app.refreshState();
            app.saveState();

            Intent forceHomeScreenIntent = new Intent(activity, FragmentHolder.class);
            forceHomeScreenIntent.putExtra("_switchedProfiles", true);
            // The two flags are separate bits, so adding them gives the same value as OR-ing them
            // together.
            forceHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(forceHomeScreenIntent);

            activity.finish();
            app.clearHistoryList();
        }

        if ((profileGroup != null) && (!result)) {
            sortProfileFromProfileGroup(profileId, profileGroup);
        } else if (this.showError && !result) {
            String msg = (this.errorMessage != null) ? this.errorMessage : "Cannot switch profile";
            errorDialog = new AlertDialog.Builder(activity)
                    .setTitle(DataHelper.getDatabaseString(context.getString(R.string.lp_Error)))
                    .setPositiveButton(DataHelper.getDatabaseString(context.getString(R.string.lp_OK)), null)
                    .setMessage(msg).create();

            errorDialog.show();
        }

    }

    // Token Complete
    @Override
    public void oAuthTokenComplete(String token) {
    }

    /**
     * Returns the index in app.profileGroups of the first group that holds the current profile and
     * whose type matches the given type, ignoring case. Returns -1 when no group matches. Every
     * group map is parsed again on each call. Any exception, such as the one raised when the
     * current profile id is null, is logged and also gives -1.
     */
    public int isCurrentProfile(String type) {
        try {
            for (int i = 0; i < app.profileGroups.size() ; i++) {
                HashMap<String, Object> profileGroupHashMap = (HashMap<String, Object>) app.profileGroups.get(i);
                ProfileGroup profileGroup = ProfileParser.INSTANCE.parseProfileGroup(profileGroupHashMap);
                for (Profile profile : profileGroup.getProfiles()) {
                    if (app.profileId.equalsIgnoreCase(profile.getProfileId()) && profileGroup.getType().getType().equalsIgnoreCase(type)) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "SwitchProfileHelper : isCurrentProfile : ");
        }
        return -1;
    }

    // Token Failed
    @Override
    public void oAuthTokenFailed(String errMsg) {

    }

    /**
     * Parses the group maps in app.profileGroups in order and returns the first group that
     * contains the profile, or null if none does. A profile found in two groups resolves to the
     * earlier group.
     */
    public ProfileGroup getProfileGroup(String profileId) {
        for (Object group : app.profileGroups) {
            ProfileGroup profileGroup = ProfileParser.INSTANCE.parseProfileGroup((HashMap<String, Object>) group);
            if (containsProfile(profileGroup, profileId)) {
                return profileGroup;
            }
        }
        return null;
    }

    /**
     * Decides how to reach profileId within its group. ADDRESS groups, authenticated groups and
     * all other groups each take their own branch. Depending on state it switches directly, starts
     * OAuth authorisation, or opens a credentials, location, guest login or profile list screen;
     * some cases do nothing at all.
     */
    public void sortProfileFromProfileGroup(String profileId, ProfileGroup profileGroup) {
        boolean auth = (profileGroup.getType() == ProfileGroupType.SSO);
        boolean isOAuthAuthGroup = (profileGroup.getType() == ProfileGroupType.OAUTH);
        boolean isCMAuthAuthGroup = (profileGroup.getType() == ProfileGroupType.CMAUTH);
        boolean anon = isAnonType(profileGroup);

        // For ADDRESS groups that have done startup, only profiles that have themselves done
        // startup are candidates; if there are none, nothing happens.
        if (profileGroup.getType() == ProfileGroupType.ADDRESS) {
            if (app.doneStartup.containsKey(profileGroup.getGroupId())) {
                ArrayList<Profile> profiles = new ArrayList<>();
                for (Profile profile : profileGroup.getProfiles()) {
                    if (app.profileDoneStartup.containsKey(profile.getProfileId())) {
                        profiles.add(profile);
                    }
                }

                if (profiles.size() == 1) {
                    Profile profile = profiles.get(0);
                    if (profile.equals(profileId)) {
                        app.hasUsedLDAPProfile = true;
                    } else {
                        // The matching roles of the one started profile become the user's app
                        // roles, and the switch then runs without a refresh.
                        app.userAppRoles = Collections.singletonList(profile.getMatchingRoles());
                        switchToProfile(profile.getProfileId(), false);
                    }
                } else if (profiles.size() > 1) {
                    // Several started profiles open the profile list with the group index and the
                    // user's stored details.
                    Intent profileExistanceIntent = new Intent(context, HomeViewProfileAvailableProfile.class);
                    profileExistanceIntent.putExtra("profileGroupIndex", findIndexInApp(profileGroup, app));
                    profileExistanceIntent.putExtra("email", app.email);
                    profileExistanceIntent.putExtra("firstname", app.firstName);
                    profileExistanceIntent.putExtra("lastname", app.surname);
                    profileExistanceIntent.putExtra("password", app.password);
                    context.startActivity(profileExistanceIntent);
                }
            } else {
                // A group that has not done startup opens the local information screen first,
                // passing its subtype when it has one.
                Intent localIntent = new Intent(context, GetLocalInformation.class);
                if (profileGroup.getSubType() != null) {
                    localIntent.putExtra("subtype", profileGroup.getSubType());
                }
                localIntent.putExtra("profileGroupIndex", findIndexInApp(profileGroup, app));
                context.startActivity(localIntent);
            }
        } else {
            // For authenticated groups that have done startup, only profiles allowed for this user
            // count. A CMAUTH group with no stored token for its service access id goes back to
            // the credentials screen first.
            if ((isAuthedType(profileGroup))) {
                if (app.doneStartup.containsKey(profileGroup.getGroupId())) {
                    List<Profile> profileList = getAllowedProfiles(profileGroup, app);
                    if ((isCMAuthAuthGroup) && app.getCMAUTHToken(profileGroup.getServiceAccessId()) == null) {
                        Intent cmAuthIntent = new Intent(context, HomeViewCMAUTHSetupUniversityCredentials.class);
                        cmAuthIntent.putExtra("profileGroupIndex", findIndexInApp(profileGroup, app));
                        context.startActivity(cmAuthIntent);
                    } else {
                        // When the one allowed profile is already current, only a used-profile
                        // flag is set. OAuth groups set hasUsedOAuthProfile. For other groups the
                        // type test is true, since ADDRESS groups took the earlier branch, so
                        // hasUsedLDAPProfile becomes true.
                        if (profileList.size() == 1) {
                            if (profileList.get(0).getProfileId().equals(app.profileId)) {
                                if (isOAuthAuthGroup) {
                                    app.hasUsedOAuthProfile = true;
                                } else {
                                    app.hasUsedLDAPProfile = (profileGroup.getType() != ProfileGroupType.ADDRESS);
                                }
                            } else {
                                // This switches to the allowed profile that was checked just above.
                                switchToProfile(profileList.get(0).getProfileId(), true);
                            }
                        } else if (profileList.size() > 1) {
                            // Several allowed profiles open the profile list; with none, nothing
                            // happens.
                            Intent profileExistanceIntent = new Intent(context, HomeViewProfileAvailableProfile.class);
                            profileExistanceIntent.putExtra("profileGroupIndex", findIndexInApp(profileGroup, app));
                            profileExistanceIntent.putExtra("email", app.email);
                            profileExistanceIntent.putExtra("firstname", app.firstName);
                            profileExistanceIntent.putExtra("lastname", app.surname);
                            profileExistanceIntent.putExtra("password", app.password);
                            context.startActivity(profileExistanceIntent);
                        }
                    }
                } else {
                    // Before startup, the group type picks the login route: the SSO, CMAUTH or
                    // general credentials screen, or OAuth authorisation started from here.
                    if (auth) {
                        Intent authIntent = new Intent(context, HomeViewSSOSetupUniversityCredentials.class);
                        authIntent.putExtra("profileGroupIndex", findIndexInApp(profileGroup, app));
                        context.startActivity(authIntent);
                    } else if (isCMAuthAuthGroup) {
                        Intent cmAuthIntent = new Intent(context, HomeViewCMAUTHSetupUniversityCredentials.class);
                        cmAuthIntent.putExtra("profileGroupIndex", findIndexInApp(profileGroup, app));
                        context.startActivity(cmAuthIntent);
                    } else if (isOAuthAuthGroup) {
                        // The index and helper are kept in fields because the OAuth runnables read
                        // them when the callback arrives through authComplete on this listener.
                        profileGroupIndex = findIndexInApp(profileGroup, app);
                        oAuthHelper = new OAuthHelper();
                        oAuthHelper.setLoginListener(this);
                        oAuthHelper.doAuthorisationWithProfileGroupId(profileGroupIndex, activity, app);
                    } else {
                        Intent authIntent = new Intent(context, HomeViewSetupUniversityCredentials.class);
                        authIntent.putExtra("profileGroupIndex", findIndexInApp(profileGroup, app));
                        // The credentials screen gets this switch's error settings, with showError
                        // sent as "Y" or as an empty string.
                        authIntent.putExtra("showError", (this.showError) ? "Y" : "");
                        authIntent.putExtra("errorMsg", this.errorMessage);
                        context.startActivity(authIntent);
                    }
                }
            } else {

                // For other groups with one profile, nothing happens if that profile is current.
                // For an anonymous user, an anon group switches to the requested profileId, while
                // any other group opens the guest login screen with that id. A signed-in user
                // switches to the group's profile.
                if (profileGroup.getProfiles().size() == 1) {
                    Profile profile = profileGroup.getProfiles().iterator().next();

                    if (profile.getProfileId().equals(app.profileId)) {
                        return;
                    }

                    if (DataHelper.isAnonEmail(app.email)) {
                        if (anon){
                            switchToProfile(profileId, false);
                        } else {
                            Intent switchGuestProfileIntent = new Intent(context, LoginFromAnonUser.class);
                            switchGuestProfileIntent.putExtra("selectProfileID", profileId);
                            switchGuestProfileIntent.putExtra("isForSwithchingGuestProfile", true);
                            context.startActivity(switchGuestProfileIntent);
                        }
                    } else {
                        switchToProfile(profile.getProfileId(), false);
                    }

                } else {
                    // Groups with several profiles look up the requested one. If exactly one
                    // matches and it is not current, an anon group switches to it, with refresh
                    // only for a signed-in user. Every other case falls through to the profile
                    // list below.
                    final Collection<Profile> profiles = findProfile(profileGroup.getProfiles(), profileId);
                    if (profiles.size() == 1) {
                        Profile profile = profiles.iterator().next();

                        if (profile.getProfileId().equals(app.profileId)) {
                            return;
                        }

                        if (DataHelper.isAnonEmail(app.email)) {
                            if (anon) {
                                switchToProfile(profile.getProfileId(), false);
                                return;
                            }
                        }

                        if (!DataHelper.isAnonEmail(app.email) && anon) {
                            switchToProfile(profile.getProfileId(), true);
                            return;
                        }
                    }

                    Intent profileExistanceIntent = new Intent(context, HomeViewProfileAvailableProfile.class);
                    profileExistanceIntent.putExtra("profileGroupIndex", findIndexInApp(profileGroup, app));
                    profileExistanceIntent.putExtra("email", app.email);
                    profileExistanceIntent.putExtra("firstname", app.firstName);
                    profileExistanceIntent.putExtra("lastname", app.surname);
                    profileExistanceIntent.putExtra("password", app.password);
                    context.startActivity(profileExistanceIntent);

                }
            }
        }
    }

    /**
     * Posted to the UI thread before startup; the activity must be an AppCompatActivity with a
     * support action bar.
     */
    private Runnable hideActionBarRunnable = new Runnable() {

        public void run() {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }

    };

    /**
     * Closes the spinner after a failed setup or startup; clearing the field lets later code
     * create a new dialog.
     */
    private Runnable dismissProgressRunnable = new Runnable() {

        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }
        }

    };

    /**
     * This closes the spinner and then runs preseeding on a new thread. doPreSeed reports its
     * progress on the closed spinner (its thread can't make a dialog), and it leaves to the home
     * screen when done.
     */
    private Runnable preSeedRunnable = new Runnable() {

        public void run() {
            // dismiss the progressdialog

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            Runnable preSeedImages = new Runnable() {

                public void run() {
                    doPreSeed();
                }
            };
            Thread preSeedImgTask = new Thread(null, preSeedImages, "preSeedImages");
            preSeedImgTask.start();
        }
    };

    /**
     * Last step after preseeding: closes the spinner, clears the app's history list, restarts the
     * home screen on a cleared task and finishes this activity.
     */
    private Runnable openHomeRunnable = new Runnable() {

        public void run() {
            // dismiss the progressdialog
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }

            app.clearHistoryList();

            Intent FH = new Intent(context, FragmentHolder.class);
            FH.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(FH);
            activity.finish();

        }
    };

    /**
     * Makes profileId current in the app. It records it as a recent profile, loads its startup
     * data and language pack, drops the cached feeds and logs a session hit, all before the
     * spinner shows. A profile that has done startup has its state refreshed and saved, then goes
     * straight to doPreSeed on this thread unless refresh is set. In every other case
     * setupAndStartup runs on a background thread with the app's stored name, email and password.
     */
    private void switchToProfile(String profileId, boolean refresh) {
        // This must run before app.profileId changes, since setupAndStartup restores this value on
        // failure.
        previousProfileId = app.profileId;
        app.profileId = profileId;
        final RecentProfile rp = new RecentProfile();
        AppHelpers.setProfileAndDate(rp, app.profileId);
        rp.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
        app.getRecentManager().insertRecentProfile(rp);
        app.startupData = app.dh.getStartupData(app.profileId);
        app.switchLanguagePack();
        app.availableFeeds = null;
        app.availableFeedsLUD = 0;

        app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);
        // The indeterminate spinner is kept in progressDialog; doPreSeed reuses it, and the
        // failure paths dismiss it.
        progressDialog = ProgressDialog.show(context, DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(context.getString(R.string.lp_loading)), true);

        if ((app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId))) {
            app.refreshState();
            app.saveState();
        }

        // Example: switchToProfile("B", false) for a started profile B preseeds at once. The same
        // call with refresh true, or for a profile that never started, runs setup in the
        // background instead.
        if ((app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId)) && !refresh) {
            doPreSeed();
        } else {
            Runnable setupStartup = new Runnable() {
                public void run() {
                    setupAndStartup(SwitchProfileHelper.this, app.firstName, app.surname, app.email, app.password, refresh);
                }
            };
            Thread setupStartupTask = new Thread(null, setupStartup, "setupStartupBackground");
            setupStartupTask.start();
        }
    }


    /**
     * Runs on a background thread. When online and setup succeeds, the action bar is hidden and
     * startup runs. A successful startup goes on to preseeding; a failed one only closes the
     * spinner and keeps the new profile. When setup fails or the device is offline, the
     * not-connected dialog shows if still offline, the new profile's recent entry is deleted, and
     * the previous profile, its startup data and its language pack are restored before the spinner
     * closes.
     */
    static void setupAndStartup(SwitchProfileHelper helper, String firstname, String surname, String email, String password, boolean refresh) {
        if (NetworkHelper.isNetworkConnected(helper.context)) {
            if (helper.app.doSetup(helper.activity, firstname, surname, email, password, refresh, false)) {
                helper.activity.runOnUiThread(helper.hideActionBarRunnable);
                if (helper.app.doStartup(helper.activity, true, true)) {
                    helper.activity.runOnUiThread(helper.preSeedRunnable);
                } else {
                    helper.activity.runOnUiThread(helper.dismissProgressRunnable);
                }
            } else {
                // The network is checked again, so the not-connected dialog appears only if the
                // device is offline at this point.
                if (!NetworkHelper.isNetworkConnected(helper.context)) {
                    helper.activity.runOnUiThread(new ProfileNotConnectedDialog(helper));
                }
                helper.app.recentManager.deleteRecentProfileAndMenuItem(helper.app.profileId);
                // profileId is restored before startupData is read, so the data and language pack
                // match the previous profile.
                helper.app.profileId = helper.previousProfileId;
                helper.app.startupData = helper.app.dh.getStartupData(helper.app.profileId);
                helper.app.switchLanguagePack();
                helper.activity.runOnUiThread(helper.dismissProgressRunnable);
            }
        } else {
            if (!NetworkHelper.isNetworkConnected(helper.context)) {
                helper.activity.runOnUiThread(new ProfileNotConnectedDialog(helper));
            }
            helper.app.recentManager.deleteRecentProfileAndMenuItem(helper.app.profileId);
            helper.app.profileId = helper.previousProfileId;
            helper.app.startupData = helper.app.dh.getStartupData(helper.app.profileId);
            helper.app.switchLanguagePack();
            helper.activity.runOnUiThread(helper.dismissProgressRunnable);
        }
    }

    /**
     * Builds a progress dialog in style 1, ProgressDialog's horizontal bar, only when none is
     * open, so a spinner left by switchToProfile is reused. Image preseeding runs on the calling
     * thread and receives this dialog; openHomeRunnable is then posted to the UI thread.
     * switchToProfile calls this on the UI thread, and preSeedRunnable calls it from a background
     * thread.
     */
    public void doPreSeed() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(1);
            progressDialog.setTitle(DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(context.getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        app.doPreSeedImages(context, progressDialog);
        activity.runOnUiThread(openHomeRunnable);
    }

    /**
     * Called with the OAuth code. When online, it shows the spinner and runs OAuthLoginRunnable on
     * its own thread, which reads the profileGroupIndex and oAuthHelper set when authorisation
     * started. When offline, it only shows an alert.
     */
    @Override
    public void authComplete(String code, String serviceAccessId) {
        Dbg.v(OAUTH_AUTHGROUP_TYPE, "Code received | Service Access : " + serviceAccessId);
        final cmApp app = (cmApp) activity.getApplication();
        if (NetworkHelper.isNetworkConnected(context)) {
            progressDialog = ProgressDialog.show(context, DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(context.getString(R.string.lp_loading)), true);
            OAuthLoginRunnable r = new OAuthLoginRunnable(this, app, code, serviceAccessId);
            Thread t = new Thread(null, r, "MagentoBackground");
            t.start();
        } else {
            new AlertDialog.Builder(activity).setMessage(DataHelper.getDatabaseString(context.getString(R.string.lp_must_be_online_to_switch_profile_not_used_before))).setPositiveButton(DataHelper.getDatabaseString(context.getString(R.string.lp_OK)), null).show();
        }
    }

    /**
     * Both fields are set only in the OAuth branch of sortProfileFromProfileGroup and are read by
     * the OAuth runnables and showSetupProgress; oAuthHelper stays null otherwise.
     */
    int profileGroupIndex;
    OAuthHelper oAuthHelper;


    /**
     * Called on the UI thread after AuthSetupTask's setup succeeds. It commits the OAuth login
     * data if a helper exists and hides the action bar. It replaces the spinner with a
     * non-cancelable progress bar starting at 0, then runs ProfileSwitchStartupTask on a new
     * thread.
     */
    static void showSetupProgress(SwitchProfileHelper activitySwitchProfileHelper, cmApp app) {
        if (activitySwitchProfileHelper.oAuthHelper != null) {
            activitySwitchProfileHelper.oAuthHelper.commitLoginData(activitySwitchProfileHelper.activity);
        }
        if (activitySwitchProfileHelper.progressDialog != null) {
            try {
                activitySwitchProfileHelper.progressDialog.dismiss();
                activitySwitchProfileHelper.progressDialog = null;
            } catch (Exception e) {
                ;
            }
        }
        activitySwitchProfileHelper.activity.runOnUiThread(activitySwitchProfileHelper.hideActionBarRunnable);
        activitySwitchProfileHelper.progressDialog = new ProgressDialog(activitySwitchProfileHelper.activity);
        activitySwitchProfileHelper.progressDialog.setProgressStyle(1);
        activitySwitchProfileHelper.progressDialog.setTitle(DataHelper.getDatabaseString(activitySwitchProfileHelper.context.getString(R.string.lp_pleaseWait)));
        activitySwitchProfileHelper.progressDialog.setMessage(DataHelper.getDatabaseString(activitySwitchProfileHelper.context.getString(R.string.lp_configuring_app)));
        activitySwitchProfileHelper.progressDialog.setCancelable(false);
        activitySwitchProfileHelper.progressDialog.setProgress(0);
        activitySwitchProfileHelper.progressDialog.show();
        Runnable startupTask = new ProfileSwitchStartupTask(activitySwitchProfileHelper, app);
        Thread startupThread = new Thread(startupTask);
        startupThread.start();

    }

    /**
     * Tells the user the switch failed. A null message falls back to the generic error text.
     */
    void showAuthFailedDialog(String message) {
        new AlertDialog.Builder(activity).setMessage(message != null ? message : DataHelper.getDatabaseString(context.getString(R.string.lp_unknownError))).setPositiveButton(DataHelper.getDatabaseString(context.getString(R.string.lp_OK)), null).show();
    }

    /**
     * Logs a page hit labelled with the localized change-profile string; it is used on the
     * one-profile OAuth path.
     */
    static void addChangeProfileHit(SwitchProfileHelper activitySwitchProfileHelper) {
        cmApp app = (cmApp) activitySwitchProfileHelper.activity.getApplication();
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(activitySwitchProfileHelper.context.getString(R.string.lp_change_profile)));
    }

    /**
     * Undoes an OAuth switch. It deletes the recent entry of the profile that is now current,
     * restores the given profile, person and password, and reloads the startup data and language
     * pack. The alternate not-connected dialog shows only when offline, and the spinner is closed
     * afterwards. Both callers run on the UI thread.
     */
    static void switchOffline(SwitchProfileHelper activitySwitchProfileHelper, cmApp app, String profileId, String personId, String password) {
        // The delete must come first, while app.profileId still holds the profile being abandoned.
        app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
        app.profileId = profileId;
        app.personId = personId;
        app.password = password;
        app.startupData = app.dh.getStartupData(profileId);
        app.switchLanguagePack();
        if (!NetworkHelper.isNetworkConnected(activitySwitchProfileHelper.activity)) {
            activitySwitchProfileHelper.activity.runOnUiThread(new ProfileNotConnectedDialogAlt(activitySwitchProfileHelper));
        }
        if (activitySwitchProfileHelper.progressDialog != null) {
            try {
                activitySwitchProfileHelper.progressDialog.dismiss();
                activitySwitchProfileHelper.progressDialog = null;
            } catch (Exception e) {
                ;
            }
        }
    }
}
