/*
 * Builds the settings screen as a fragment. It inflates one layout, then three setup passes fill
 * the personal, profile and help sections. Each pass looks up views in the shared root view `v`
 * and reads the application object `app` for profile groups, defaults and startup data. Those
 * passes run when the view is created and again on every resume, so they re-read app state each
 * time the fragment returns. Most row taps hand off to the hosting FragmentHolder by a numeric
 * navigation code or start another activity. Sign-out confirms, clears web storage in a hidden
 * WebView, then asks the app to log out.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewProfileGroups;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.dialog.ShareDialog;
import com.pelnobex.campusm.dialog.TermsOfUseDialog;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.FeedbackTypeManager;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;
import com.pelnobex.councilm.object.ProfileAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every setup method dereferences `v`, `app` and `ab`, so all three must be assigned in
 * onCreateView before any setup pass runs.
 */
public class Settings extends Fragment {

    /**
     * Root of the inflated settings layout; every view lookup in this class goes through it.
     */
    public View v;
    /**
     * Application object cast from the host activity; source of profile, defaults, startup data
     * and the data helper `dh`.
     */
    private cmApp app;
    /**
     * Turns the About button's built URL into an action instance for the host activity.
     */
    private ActionBroker ab;

    /**
     * Recursive check. A list is true if any element is true. A map is true only when its
     * "profiles" value is a List with more than one entry. Anything else is false. Example:
     * [{profiles:[a]}, {profiles:[b,c]}] is true through the second map.
     */
    private boolean hasMultipleProfiles(Object profileGroups) {
        boolean moreThanOne = false;
        if (profileGroups instanceof ArrayList) {
            ArrayList<Object> list = (ArrayList<Object>) profileGroups;

            for (int i = 0; i < list.size(); i++) {
                if (hasMultipleProfiles(list.get(i))) {  //a profile group in the list has multiple profiles
                    return true;
                }

            }
        } else {
            if (profileGroups instanceof HashMap) {
                HashMap<String, Object> group = (HashMap<String, Object>) profileGroups;
                // A group without a "profiles" key counts as having no profiles.
                if (!group.containsKey("profiles")) {
                    return false;
                }
                Object profiles = group.get("profiles");
                // A "profiles" value that is not a List, such as a single map, counts as at most
                // one profile.
                if (profiles instanceof List) {
                    if (((List) profiles).size() > 1) {
                        return true;
                    }
                }
            }
        }
        // `moreThanOne` is never reassigned, so every path that reaches here returns false.
        return moreThanOne;
    }

    /**
     * Fills the help section: tutorial row, About, terms of use, share, feedback and the two
     * version labels. Rows whose backing data is absent are hidden rather than left without a
     * listener.
     */
    private void setupHelpSection() {

        // Tutorial content is keyed by the current profile, so switching profiles can show or hide
        // the tutorial row.
        String tutorialLPCode = app.getPGTutorialRootCodeByProfileID(app.profileId);


        LinearLayout llHelpTutorial = v.findViewById(R.id.llHelpTutorial);
        TextView helpHeader = v.findViewById(R.id.helpHeader);

        // Every label here passes through DataHelper.getDatabaseString, so visible text comes from
        // that lookup rather than straight from the string resource.
        String helpSectionLabel = DataHelper.getDatabaseString(getContext(), R.string.lp_Help);
        helpHeader.setText(helpSectionLabel);

        TextView tvTutorial = v.findViewById(R.id.tvTutorial);

        String tvTutorialTitle = DataHelper.getDatabaseString(getString(R.string.lp_show_introduction_again));
        tvTutorial.setText(tvTutorialTitle);

        // A null mapping list means no tutorial exists for this profile, and the row is hidden.
        ArrayList<HashMap<String, Object>> thMappings = app.dh.getTutorialHTMLMappings(tutorialLPCode);
        if (thMappings != null) {
            llHelpTutorial.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openTutorial();
                }
            });
        } else {
            llHelpTutorial.setVisibility(View.GONE);
        }

        Button btnAbout = v.findViewById(R.id.btnAbout);
        String btnAboutTitle = DataHelper.getDatabaseString(getString(R.string.lp_About));
        btnAbout.setText(btnAboutTitle);
        // About appears only when startup data carries an "aboutMenu" code.
        if (app.startupData.containsKey("aboutMenu")) {
            btnAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    String aboutMenu = app.startupData.get("aboutMenu");
                    // The menu code is resolved against the current profile when tapped, not when
                    // the screen is built.
                    ArrayList<Object> aLPItems = app.dh.getPGItemsFromMenuCode(aboutMenu, app.profileId);
                    String itemNoOrCode = aboutMenu;
                    // The first item's itemNo is used when the menu has items; otherwise the raw
                    // menu code is used. Example: aboutMenu "ABT" with a first item numbered "123"
                    // gives pg_code=123, and with no items gives pg_code=ABT.
                    if (aLPItems.size() > 0) {
                        itemNoOrCode = (String) ((HashMap<String, Object>) aLPItems.get(0)).get("itemNo");
                    }
                    itemNoOrCode = "campusm://pocketguide?pg_code=" + itemNoOrCode;

                    // The built pocketguide URL is parsed into an action, which the host activity
                    // then performs.
                    ActionBroker.ActionInstance ai = ab.parseUrlAction(itemNoOrCode, false);
                    ((FragmentHolder) getActivity()).performAction(ai);
                }

            });
        } else {
            btnAbout.setVisibility(View.GONE);
        }

        Button btnTermsOfUse = v.findViewById(R.id.btnTermsOfUse);
        String btnTermsOfUseTitle = DataHelper.getDatabaseString(getString(R.string.lp_view_terms_ofUse));
        btnTermsOfUse.setText(btnTermsOfUseTitle);

        // Terms of use are offered only when the defaults contain a "termsOfUse" entry.
        if (app.defaults.containsKey("termsOfUse")) {

            btnTermsOfUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    DialogFragment dialog = new TermsOfUseDialog();
                    dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                    // Shown with the child fragment manager, so the dialog's lifetime is tied to
                    // this fragment.
                    dialog.show(getChildFragmentManager(), "_TERMSOFUSE");
                }
            });
        } else {
            btnTermsOfUse.setVisibility(View.GONE);
        }

        Button btnShare = v.findViewById(R.id.btnShare);
        String btnShareTitle = DataHelper.getDatabaseString(getString(R.string.lp_share_with_others));
        btnShare.setText(btnShareTitle);

        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The share dialog receives skipToAction=1 in its arguments.
                args.putInt("skipToAction", 1);
                DialogFragment dialog = new ShareDialog();
                dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                dialog.setArguments(args);
                dialog.show(getChildFragmentManager(), "_SHAREDIALOG");

            }
        });

        Button btnFeedback = v.findViewById(R.id.btnFeedback);
        // Visibility comes from FeedbackTypeManager. The click listener below is attached either
        // way, but it is unreachable while the button is GONE.
        int btnFeedbackVisibility = FeedbackTypeManager.INSTANCE.shouldShowInMenu()?View.VISIBLE:View.GONE;
        btnFeedback.setVisibility(btnFeedbackVisibility);
        String btnFeedbackTitle = DataHelper.getDatabaseString(getString(R.string.lp_Feedback));
        btnFeedback.setText(btnFeedbackTitle);

        btnFeedback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((FragmentHolder) getActivity()).showFeedbackOptionDialog();
            }
        });

        String versionName = "";
        // If the package lookup throws, versionName stays empty and the label shows the title
        // followed by a single trailing space.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView tvAppVersion = v.findViewById(R.id.tvAppVersion);
        String versionTitle = DataHelper.getDatabaseString(getString(R.string.lp_settings_help_version));
        tvAppVersion.setText(versionTitle + " " + versionName);

        TextView tvcmVersion = v.findViewById(R.id.tvcmVersion);
        // This label is set directly from a resource, without the database string lookup used
        // everywhere else.
        tvcmVersion.setText(R.string.campusm_release_name);
    }

    /**
     * Fills the personal section. Which rows appear depends on the profile group's "type", whether
     * the email is anonymous, and several defaults and startup flags.
     */
    private void setupPersonalSection() {
        String alertReceive =  null;
        String id = app.profileId;
        // May be null when the current profile belongs to no known group. That case hides both the
        // details row and the register row.
        HashMap<String, Object> profileGroup = app.getProfileGroupByProfileID(id);

        boolean isAnon = DataHelper.isAnonEmail(app.email);
        // Holds the "userCanChangeDistanceUnit" default ("N" if absent). Containing "Y" both shows
        // the distance-unit row and keeps the personal header visible in the branches that would
        // otherwise hide it.
        String cutQuietTimeSetting = app.defaults.getProperty("userCanChangeDistanceUnit", "N");

        TextView tvRegister = v.findViewById(R.id.personRegLabel);
        String registerLabel = DataHelper.getDatabaseString(getString(R.string.lp_register));
        tvRegister.setText(registerLabel);

        TextView tvAlzertLabel = v.findViewById(R.id.tvPersonalAlertLabel);
        String alertLabel = DataHelper.getDatabaseString(getString(R.string.lp_alert_settings));
        tvAlzertLabel.setText(alertLabel);

        TextView personalHeader = v.findViewById(R.id.personalHeader);
        String personalHeaderLabel = DataHelper.getDatabaseString(getString(R.string.lp_personal));
        personalHeader.setText(personalHeaderLabel);

        TextView tvDuLabel = v.findViewById(R.id.tvDistanceUnitLabel);
        String duLabel = DataHelper.getDatabaseString(getString(R.string.lp_distance_unit));
        tvDuLabel.setText(duLabel);

        TextView tvSoundSetting = v.findViewById(R.id.tvSoundSetting);
        String soundSettingLabel = DataHelper.getDatabaseString(getString(R.string.lp_notification_sound_setting));
        tvSoundSetting.setText(soundSettingLabel);

        TextView currentProfile = v.findViewById(R.id.tvCurrentProfile);
        String currProfileLabel = DataHelper.getDatabaseString(getString(R.string.lp_current_profile));
        currentProfile.setText(currProfileLabel);

        View personalHeaderSp = v.findViewById(R.id.personalHeaderSp);

        if (profileGroup != null) {

            // The group's "type" is read as a String and compared case-insensitively. A missing
            // type would throw here.
            boolean councilAccount = ((String) profileGroup.get("type")).equalsIgnoreCase("COUNCIL");
            boolean isAddCont = ((String) profileGroup.get("type")).equalsIgnoreCase("ADDRESS");

            // COUNCIL groups always hide both rows. ADDRESS and ANON groups hide them only with an
            // anonymous email. Example: an ADDRESS group with a non-anonymous email falls through
            // to the final branch and shows personal details.
            if (councilAccount || (isAddCont && isAnon) || (((String) profileGroup.get("type")).equalsIgnoreCase("ANON") && isAnon)) {
                v.findViewById(R.id.llPersonalDetails).setVisibility(View.GONE);
                v.findViewById(R.id.llPersonalReg).setVisibility(View.GONE);
                if (!cutQuietTimeSetting.contains("Y")) {
                    personalHeader.setVisibility(View.GONE);
                    personalHeaderSp.setVisibility(View.GONE);
                }
            } else if (((String) profileGroup.get("type")).equalsIgnoreCase("ANONREG") && isAnon) {
                v.findViewById(R.id.llPersonalDetails).setVisibility(View.GONE);
                v.findViewById(R.id.llPersonalReg).setVisibility(View.VISIBLE);
                v.findViewById(R.id.llPersonalReg).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The current activity is stored in app.tbd under "Settings" before the
                        // login screen starts.
                        app.tbd.put("Settings", getActivity());
                        String nowSelProfId = app.profileId;
                        Intent lafu = new Intent(getActivity(), LoginFromAnonUser.class);

                        lafu.putExtra("selectProfileID", nowSelProfId);
                        // The extras pass the current profile id and mark the login as a
                        // guest-profile switch.
                        lafu.putExtra("isForSwithchingGuestProfile", true);
                        startActivity(lafu);
                    }
                });
            } else {
                // Any other group type, or an anonymous-only type with a real email, shows the
                // personal details row.
                v.findViewById(R.id.llPersonalReg).setVisibility(View.GONE);
                v.findViewById(R.id.llPersonalDetails).setVisibility(View.VISIBLE);
                v.findViewById(R.id.llPersonalDetails).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((FragmentHolder) getActivity()).navigate(11, null);
                    }
                });
            }
        } else {
            v.findViewById(R.id.llPersonalDetails).setVisibility(View.GONE);
            v.findViewById(R.id.llPersonalReg).setVisibility(View.GONE);
            if (!cutQuietTimeSetting.contains("Y")) {
                personalHeader.setVisibility(View.GONE);
                personalHeaderSp.setVisibility(View.GONE);
            }

        }

        Button btnChangeCouncilSettings = v.findViewById(R.id.btnChangeCouncilSettings);
        String btnChangeCouncilSettingsTitle = DataHelper.getDatabaseString(getString(R.string.lp_push_notifications));
        btnChangeCouncilSettings.setText(btnChangeCouncilSettingsTitle);
        btnChangeCouncilSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((FragmentHolder) getActivity()).navigate(31, null);
            }
        });
        // The listener is attached before this check, but the button is only visible when the app
        // has a startup flow.
        if (!app.hasStartupFlow()) {
            btnChangeCouncilSettings.setVisibility(View.GONE);
        }

        if (cutQuietTimeSetting.contains("Y")) {
            LinearLayout llDistanceUnit = v.findViewById(R.id.llDistanceUnit);

            llDistanceUnit.setVisibility(View.VISIBLE);

            String savedDU = app.defaults.getProperty("distanceUnit", "Miles");
            // "distanceSetting" defaults to the text "distanceUnit". When it contains that text,
            // the real unit is read from "distanceUnit" instead, which defaults to "Miles".
            String dunit = app.defaults.getProperty("distanceSetting", "distanceUnit");

            if (dunit.contains("distanceUnit")) {
                dunit = app.defaults.getProperty("distanceUnit", "Miles");
            }
            TextView tvDistanceUnitMin = v.findViewById(R.id.tvDistanceUnitMin);

            // Example: no distanceSetting and distanceUnit "Kilometers" gives the kilometers
            // label. A value containing neither word leaves the label as the layout set it.
            if (dunit.contains("Kilometers")) {
                String litersLabel = DataHelper.getDatabaseString(getString(R.string.lp_kilometers));
                tvDistanceUnitMin.setText(litersLabel);
            } else if (dunit.contains("Miles")) {
                String milesLabal = DataHelper.getDatabaseString(getString(R.string.lp_Miles));
                tvDistanceUnitMin.setText(milesLabal);
            }
            llDistanceUnit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FragmentHolder) getActivity()).navigate(33, null);
                }
            });

        }

        TextView personalEmail = v.findViewById(R.id.tvPersonalEmail);
        personalEmail.setText(app.email);

        // Shown on the address button when there is no stored address or the stored address is
        // empty.
        String newAddress = "Not set";

        ProfileAddress address = app.dh.getProfileAddress(app.profileId);
        if (address != null) {
            if (!address.getAddress().isEmpty()) {
                newAddress = address.getAddress();
            }
        }

        Button changeAddressBtn = v.findViewById(R.id.btnChangeCouncilAddress);
        changeAddressBtn.setText(newAddress);

        boolean receiveAlerts = false;
        // Alerts count as enabled only when "receiveAlerts" is present and exactly "Y". Absent,
        // null or any other value hides the alert row.
        if (app.startupData.containsKey("receiveAlerts")) {
            alertReceive = (String) app.startupData.get(
                    "receiveAlerts");

            if ((alertReceive != null) && (alertReceive.equals("Y"))) receiveAlerts = true;
            else receiveAlerts = false;
        }

        if (receiveAlerts) {
            LinearLayout llPersonalAlert = v.findViewById(R.id.llPersonalAlert);

            llPersonalAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FragmentHolder) getActivity()).navigate(10, null);
                }
            });
        } else {
            v.findViewById(R.id.llPersonalAlert).setVisibility(View.GONE);
        }

        Button btnAttendanceSettings = v.findViewById(R.id.btnAttendanceSettings);
        String attendanceSettingsTitle = DataHelper.getDatabaseString(getString(R.string.lp_Attendance));
        btnAttendanceSettings.setText(attendanceSettingsTitle);

        // The button starts GONE and becomes visible only when every check passes: beacons
        // deployed, attendance auto_visible "Y", beacon access state not 3, and an attendance menu
        // item for this profile.
        int attendanceVisibility = View.GONE;
        // Testing containsKey first avoids calling equals on the null that get returns for a
        // missing key.
        boolean beacons = app.defaults.containsKey("beaconsDeployed") ? app.defaults.get("beaconsDeployed").equals("Y") : false;
        if (beacons) {
            String autoVisible = ModuleSettingHelper.getModuleSetting(app, app.profileId, "attendance", "auto_visible");

            if (autoVisible != null) {
                if (autoVisible.equals("Y")&&app.getBeaconAccessState()!=3) {
                    boolean haveAtt = app.dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE);

                    if (haveAtt) {

                        attendanceVisibility = View.VISIBLE;
                        btnAttendanceSettings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                ((FragmentHolder) getActivity()).navigate(41, null);
                            }
                        });
                    }
                }
            }
        }
        btnAttendanceSettings.setVisibility(attendanceVisibility);

        LinearLayout llSoundSetting = v.findViewById(R.id.llSoundSetting);

        llSoundSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentHolder) getActivity()).navigate(45, null);
            }
        });
        // The sound-setting row depends only on the attendance menu item, independent of the
        // beacon checks above.
        boolean haveAtt = app.dh.haveMenuItemWithCode(app.profileId, ActionBroker.MENU_OPTION_ATTENDANCE);
        if (!haveAtt) {
            llSoundSetting.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the profile section and the biometrics toggle. Its name lookup rewrites each group's
     * "profiles" entry into a list inside app.profileGroups.
     */
    private void setupProfileSection() {
        // The group count alone misses one group with several profiles. Example: a single group
        // holding two profiles has size 1, but hasMultipleProfiles returns true.
        if (app.profileGroups.size() > 1 || hasMultipleProfiles(app.profileGroups)) { //show change profile only if user has multiple profiles in one or many profile group

            TextView changeProfileLabel = v.findViewById(R.id.tvChangeProfile);
            String changeProfileTitle = DataHelper.getDatabaseString(getString(R.string.lp_change_profile));
            changeProfileLabel.setText(changeProfileTitle);

            LinearLayout llProfileHolder = v.findViewById(R.id.llProfileHolder);
            llProfileHolder.setVisibility(View.VISIBLE);

            LinearLayout changeProfile = v.findViewById(R.id.llProfileProfile);

            changeProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The go-home listener is removed before the profile-group screen starts.
                    app.removeGoHomeListener();
                    app.tbd.put("Setting", getActivity());
                    Intent profGroup = new Intent(getActivity(), HomeViewProfileGroups.class);
                    getActivity().startActivity(profGroup);
                }
            });

            TextView tvPersonalLabel = v.findViewById(R.id.tvPersonalLabel);
            String personalDetailsTitle = DataHelper.getDatabaseString(getString(R.string.lp_personal_details));
            tvPersonalLabel.setText(personalDetailsTitle);

            TextView tvProfileName = v.findViewById(R.id.tvProfileName);

            // Stays as the label when no profile in any group matches the current profile id.
            String profileName = "No Profile";

            // A group's "profiles" entry may not be a list; turn it into one before searching it
            outer:
            for (int i = 0; i < app.profileGroups.size(); i++) {
                HashMap<String, Object> profileGroup = (HashMap<String, Object>) app.profileGroups.get(i);
                // A map with a "profile" or "HashMap" key becomes a one-element list; any other
                // value becomes an empty list. The new list is written back into the shared group
                // map, so later passes and hasMultipleProfiles see a List.
                if (!(profileGroup.get("profiles") instanceof ArrayList)) {
                    ArrayList<Object> ah = new ArrayList<Object>();
                    if (profileGroup.get("profiles") instanceof HashMap) {
                        HashMap<Object, Object> profileHash = (HashMap<Object, Object>) profileGroup.get("profiles");
                        if (profileHash.containsKey("profile")) {
                            ah.add(((HashMap<Object, Object>) profileGroup.get("profiles")).get("profile"));
                        } else if (profileHash.containsKey("HashMap")) {
                            ah.add(((HashMap<Object, Object>) profileGroup.get("profiles")).get("HashMap"));
                        }
                    }


                    profileGroup.put("profiles", ah);
                }

                ArrayList<Object> aH = (ArrayList<Object>) profileGroup.get("profiles");
                for (int j = 0; j < aH.size(); j++) {
                    HashMap<String, Object> profile = (HashMap<String, Object>) aH.get(j);
                    // Comparison is by equals on the stored profileId. The labelled break stops
                    // both loops at the first match.
                    if (profile.get("profileId").equals(app.profileId)) {
                        profileName = (String) profile.get("description");
                        break outer;
                    }
                }
            }
            tvProfileName.setText(profileName);
        } else {

            LinearLayout llProfileHolder = v.findViewById(R.id.llProfileHolder);
            llProfileHolder.setVisibility(View.GONE);
        }

        final View biometricsUnit = v.findViewById(R.id.biometricsUnit);

        KeyguardManager mKeyguardManager = (KeyguardManager) app.getSystemService(app.KEYGUARD_SERVICE);
        // Biometrics stay hidden unless the device has a secure lock, the startup biometric
        // setting is exactly 1, and the profile is not anonymous by isProfileAnon.
        if (mKeyguardManager.isKeyguardSecure() == false || BiometricActivity.getStartupBiometricSetting(app) != 1 || isProfileAnon()) {
            biometricsUnit.setVisibility(View.GONE);
        } else {
            biometricsUnit.setVisibility(View.VISIBLE);
            Switch switch1 = (Switch) biometricsUnit.findViewById(R.id.biometricInnerUnit).findViewById(R.id.biometricsSwitch);
            setLabelForBiometricsSwitch(biometricsUnit);
            // Stored 101 checks the switch and 100 unchecks it. Any other value leaves the
            // switch's layout state.
            if (BiometricActivity.getUserBiometricSetting(app) == 101) {
                switch1.setChecked(true);
            } else if (BiometricActivity.getUserBiometricSetting(app) == 100) {
                switch1.setChecked(false);
            }
            // Each toggle persists 100 or 101 and records a matching insight hit, so the stored
            // value follows the switch.
            switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switch1.setChecked(isChecked);
                    if (!isChecked) {
                        BiometricActivity.saveUserBiometricSetting(app, 100);
                        app.addHitToInsight(app.INSIGHT_HIT_BIOMETRICS, "BIOMETRIC_DISABLED");
                    } else {
                        BiometricActivity.saveUserBiometricSetting(app, 101);
                        app.addHitToInsight(app.INSIGHT_HIT_BIOMETRICS, "BIOMETRIC_ENABLED");
                    }
                }
            });

        }
    }

    /**
     * Returns true only when all five group-type checks on the current profile return -1.
     */
    public boolean isProfileAnon() {
        SwitchProfileHelper sh = new SwitchProfileHelper(getActivity());
        int cmToUse = sh.isCurrentProfile("AUTHGROUP");
        int sso = sh.isCurrentProfile("SSOGROUP");
        int cmLogin = sh.isCurrentProfile("CMAUTH");
        int softwUnapped = sh.isCurrentProfile("GROUP");
        int hasoTokenAuth = sh.isCurrentProfile("OAUTH");
        if ((cmLogin == -1) && (cmToUse == -1) && (sso == -1) && (softwUnapped == -1) && (hasoTokenAuth == -1)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * While a background download runs, only an informational dialog appears, and its OK button
     * does nothing. Otherwise a Yes/No confirmation guards the logout.
     */
    private void showLogoutDialog() {
        if (cmApp.isDownloadingInBackground()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_logout)))
                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cannotLogout_waitTillAppLoadsData)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.ok)), null)
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_are_you_sure)))
                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_youWantto_logoutofApp)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(android.R.string.yes)), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The logout WebView lives in the settings layout and is made visible
                            // only when logout is confirmed.
                            final WebView xmlContent = v.findViewById(R.id.logoutwebview);

                            xmlContent.setVisibility(View.VISIBLE);
                            xmlContent.getSettings().setJavaScriptEnabled(true);
                            xmlContent.getSettings().setDomStorageEnabled(true);
                            // JavaScript and DOM storage must be enabled, or the
                            // localStorage.clear call in onPageFinished could not run.
                            xmlContent.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                            CookieManager.getInstance().setAcceptThirdPartyCookies(xmlContent, true);
                            xmlContent.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Because the empty page was loaded with webHost as its base
                                    // URL, this clears localStorage for that origin.
                                    view.loadUrl("javascript:localStorage.clear();");
                                    view.clearCache(true);
                                    view.clearFormData();
                                    view.clearHistory();
                                    // Logout runs only after the page has loaded and the web data
                                    // is cleared. If the page never finishes, logout never
                                    // happens.
                                    app.doLogout(getActivity());
                                }
                            });
                            // Loading a blank document under the webHost base URL is what triggers
                            // onPageFinished and the cleanup above.
                            xmlContent.loadDataWithBaseURL(app.startupData.get("webHost"), "<html></html>", "text/html", "utf-8", null);

                        }
                    })
                    .setNegativeButton(DataHelper.getDatabaseString(getString(android.R.string.no)), null).show();
        }
    }

    /**
     * The item listener returns true, which consumes the click, so onOptionsItemSelected is not
     * reached for this item. Both paths open the same dialog.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.settings_basic, menu);
        menu.findItem(R.id.action_logout).setTitle(DataHelper.getDatabaseString(getContext(), R.string.lp_sign_out));
        menu.findItem(R.id.action_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                showLogoutDialog();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout's root layout parameters from the XML are not
        // applied against the container.
        v = inflater.inflate(R.layout.fragment_settings, null);
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        app = (cmApp) getActivity().getApplication();
        ab = new ActionBroker(getActivity());
        setHasOptionsMenu(true);
        // On first display, onResume runs these same three passes again, so each pass executes
        // twice.
        setupPersonalSection();
        setupProfileSection();
        setupHelpSection();

        // Records a page hit for the settings screen, named by the localized settings label.
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(getString(R.string.lp_settings)));

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_logout) {
            showLogoutDialog();
            return true;
        }
        // Returning false lets other handlers process any menu item other than logout.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(
                DataHelper.getDatabaseString(getString(R.string.lp_settings)));
        getActivity().setTitle(R.string.page_settings);
        // Re-running the passes picks up changes made in screens started from here, such as a
        // profile switch or registration.
        setupPersonalSection();
        setupProfileSection();
        setupHelpSection();
    }

    /**
     * Launches the tutorial, marked with "fromSettings" = true, after removing the go-home
     * listener.
     */
    private void openTutorial() {
        Intent tutorial = new Intent(getActivity(), TutorialPage.class);
        app.removeGoHomeListener();
        tutorial.putExtra("fromSettings", true);
        getActivity().startActivity(tutorial);
    }

    /**
     * Chooses fingerprint or screen-lock wording for the biometrics switch. Only API level 23 uses
     * FingerprintManager's hardware check. Levels 24, 26 and 28 test the fingerprint system
     * feature, then enrolled fingerprints through FingerprintManagerCompat. Any other level, such
     * as 25 or 30, gets screen-lock labels. Exceptions are only logged, leaving the layout's
     * labels.
     */
    @SuppressLint("NewApi")
    public void setLabelForBiometricsSwitch(View rootView) {
        try {
            int version = Build.VERSION.SDK_INT;
            if (version == 23) {
                FingerprintManager fingerprintManager =
                        (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
                if (!fingerprintManager.isHardwareDetected()) {
                    setLabelsForScreenLock(rootView);
                } else {
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        setLabelsForFingerprint(rootView);
                    } else {
                        setLabelsForScreenLock(rootView);
                    }
                }

            } else if (version == 24 || version == 26 || version == 28) {
                //check if device has fingerprint support
                if (!app.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    setLabelsForScreenLock(rootView);
                } else {
                    if (FingerprintManagerCompat.from(app).hasEnrolledFingerprints()) {
                        setLabelsForFingerprint(rootView);
                    } else {
                        setLabelsForScreenLock(rootView);
                    }
                }
            } else {
                setLabelsForScreenLock(rootView);
            }
        } catch (Exception e) {
            Log.e("Settings : setLabelForBiometricsSwitch : ", "" + e.getMessage());
        }
    }

    /**
     * Sets the switch text and icon for fingerprint unlock. A lookup failure is logged and leaves
     * both unchanged.
     */
    public void setLabelsForFingerprint(View rootView) {
        try {
            Switch fingerprintSwitch = (Switch) rootView.findViewById(R.id.biometricInnerUnit).findViewById(R.id.biometricsSwitch);
            ImageView biometricImageView = (ImageView) rootView.findViewById(R.id.biometricImageView);
            fingerprintSwitch.setText(R.string.lp_biometric_activity_title_fingerprint);
            biometricImageView.setImageResource(R.drawable.ic_fingerprint);
        } catch (Exception e) {
            Log.e("Settings : setLabelsForFingerprint : ", "" + e.getMessage());
        }
    }

    /**
     * Sets the switch text and icon for screen-lock unlock. Failures are logged the same way as
     * for the fingerprint labels.
     */
    public void setLabelsForScreenLock(View rootView) {
        try {
            Switch fingerprintSwitch = (Switch) rootView.findViewById(R.id.biometricInnerUnit).findViewById(R.id.biometricsSwitch);
            ImageView biometricImageView = (ImageView) rootView.findViewById(R.id.biometricImageView);
            fingerprintSwitch.setText(R.string.lp_biometric_activity_title_screenlock);
            biometricImageView.setImageResource(R.mipmap.ic_biometric_lock);
        } catch (Exception e) {
            Log.e("Settings : setLabelsForScreenLock : ", "" + e.getMessage());
        }
    }
}
