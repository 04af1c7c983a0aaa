/*
 * Asks the user whether to protect the app with the device lock, shown as fingerprint or screen
 * lock, and launches the system credential confirmation when that is enabled. The static helpers
 * read and write the biometric settings in the "cmPrefs" shared preferences: a switch and timeout
 * taken from startup, the user's own choice, a background timestamp and whether the last
 * confirmation succeeded. onCreate sets the labels from the device's fingerprint support. It then
 * authenticates at once, waits for the user's choice, or closes. onActivityResult records a
 * successful confirmation, and back and key presses are swallowed so the screen cannot be
 * dismissed that way.
 */
package com.pelnobex.campusm.security;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;

public class BiometricActivity extends Activity implements android.view.View.OnClickListener {
    cmApp app;
    TextView title;
    ImageView image;
    Button skipButton;
    Button enableButton;
    private KeyguardManager keyguardManager;
    Intent credentialIntent;
    /**
     * Passed to startActivityForResult so onActivityResult can recognise the credential
     * confirmation result.
     */
    public static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 5004;
    public static final int DEFAULT_TIMESTAMP = 0;
    public static final int DEFAULT_TIMEOUT = 0;
    public static final String BIOMETRIC_ENABLED_FROM_STARTUP = "BIOMETRIC_ENABLED_FROM_STARTUP";
    public static final String BIOMETRIC_TIMEOUT_FROM_STARTUP = "BIOMETRIC_TIMEOUT_FROM_STARTUP";
    public static final String BIOMETRICS_FIRSTRUN = "BIOMETRICS_FIRSTRUN";
    /**
     * Filled by one of the setLabelSettings methods during onCreate and used as the first word of
     * the credential prompt title.
     */
    String keyguardTitle = null;
    public static final String HIT_DESCRIPTION_BIOMETRIC_ENABLED = "BIOMETRIC_ENABLED";
    public static final String HIT_DESCRIPTION_BIOMETRIC_DISABLED = "BIOMETRIC_DISABLED";

    //User settings
    public static final String BIOMETRIC_BACKGROUND_TIMESTAMP = "BIOMETRIC_BACKGROUND_TIMESTAMP";
    public static final String USER_ENABLED_BIOMETRIC = "USER_ENABLED_BIOMETRIC";
    public static final String USER_AUTHENTICATION_SUCCESSFULL = "USER_AUTHENTICATION_SUCCESSFULL";
    /**
     * The user's choice is stored under USER_ENABLED_BIOMETRIC. 101 means enabled, 100 means
     * skipped, and 102 is the default when nothing is stored, meaning the user has not chosen yet.
     */
    public static final int USER_BIOMETRIC_ENABLED = 101;
    public static final int USER_BIOMETRIC_DISABLED = 100;
    public static final int DONT_ASK_USER_TO_ENABLE_BIOMETRIC = 102;
    //Biometric setting
    public static final int BIOMETRIC_ENABLED = 1;
    public static final int BIOMETRIC_DISABLED = 0;
    public static final int BIOMETRIC_RENABLED = 2;


    /**
     * Returns 0 when no timestamp has been saved.
     */
    public static long getBiometricBackgroundTimestamp(cmApp app){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getLong(BIOMETRIC_BACKGROUND_TIMESTAMP, DEFAULT_TIMESTAMP);
    }
    /**
     * Defaults to BIOMETRIC_DISABLED, so with no stored startup value onCreate finishes straight
     * away.
     */
    public static int getStartupBiometricSetting(cmApp app){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(BIOMETRIC_ENABLED_FROM_STARTUP, BIOMETRIC_DISABLED);
    }
    public static int getStartupBiometricTimeout(cmApp app){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(BIOMETRIC_TIMEOUT_FROM_STARTUP, DEFAULT_TIMEOUT);
    }

    public static boolean getUserAuthenticationStatus(cmApp app){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(USER_AUTHENTICATION_SUCCESSFULL, false);
    }

    /**
     * Defaults to DONT_ASK_USER_TO_ENABLE_BIOMETRIC when the user has never pressed either button.
     */
    public static int getUserBiometricSetting(cmApp app){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(USER_ENABLED_BIOMETRIC, DONT_ASK_USER_TO_ENABLE_BIOMETRIC);
    }

    /**
     * apply() writes to disk asynchronously, but later reads through the same preferences already
     * see the new value.
     */
    public static void saveBiometricBackgroundTimestamp(cmApp app, long timestamp){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(BIOMETRIC_BACKGROUND_TIMESTAMP, timestamp);
        editor.apply();
    }
    /**
     * Stores whatever value is passed, including BIOMETRIC_ENABLED, despite the parameter name.
     */
    public static void saveStartupBiometricSetting(cmApp app, int disabled){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BIOMETRIC_ENABLED_FROM_STARTUP, disabled);
        editor.apply();
    }
    public static void saveStartupBiometricTimeout(cmApp app, int timeout){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BIOMETRIC_TIMEOUT_FROM_STARTUP, timeout);
        editor.apply();
    }
    public static void saveUserAuthenticationStatus(cmApp app, boolean status){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(USER_AUTHENTICATION_SUCCESSFULL, status);
        editor.apply();
    }
    public static void saveUserBiometricSetting(cmApp app, int userSetting){
        SharedPreferences sharedPreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(USER_ENABLED_BIOMETRIC, userSetting);
        editor.apply();
    }

    /**
     * The title joins keyguardTitle and the app name with a space. The system returns a null
     * intent when no secure lock screen is set up; then nothing is launched and the screen stays
     * open.
     */
    public void handleUserAuthentication(){
        credentialIntent = this.keyguardManager.createConfirmDeviceCredentialIntent(keyguardTitle + " " +app.appName,
                getResources().getString(R.string.lp_biometric_keyguard_desc));

        if (credentialIntent != null) {
            startActivityForResult(credentialIntent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric);

        skipButton = (Button) findViewById(R.id.btnSkipBiometrics);
        skipButton.setOnClickListener(this);
        enableButton = (Button) findViewById(R.id.btnEnableBiometrics);
        enableButton.setOnClickListener(this);
        title = (TextView) findViewById(R.id.tv_biometric_title);
        image = (ImageView)findViewById(R.id.biometric_activity_image);
        app = (cmApp) getApplication();

        // Must be set before handleUserAuthentication runs, which can happen later in this same
        // method.
        this.keyguardManager = (KeyguardManager)app.getSystemService(KEYGUARD_SERVICE);

        int biometricSetting = getUserBiometricSetting(app);
        int startupBiometricSetting = getStartupBiometricSetting(app);

//        Updating the labels
        try {
            // Only API 23 uses the platform FingerprintManager, and API 24 to 28 use the compat
            // manager behind a feature check. Every other level gets the screen-lock labels, so
            // for example an API 29 device with enrolled fingerprints still shows screen-lock
            // wording.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) app.getSystemService(android.content.Context.FINGERPRINT_SERVICE);
                if (fingerprintManager.isHardwareDetected()) {
                    if (fingerprintManager.hasEnrolledFingerprints()){
                        setLabelSettingsForFingerprint();
                    } else {
                        setLabelSettingsForScreenLock();
                    }
                } else {
                    setLabelSettingsForScreenLock();
                }
            } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.O ||
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.P){
                PackageManager packageManager = app.getPackageManager();
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)){
                    FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(app);
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        setLabelSettingsForFingerprint();
                    } else {
                        setLabelSettingsForScreenLock();
                    }
                } else {
                    setLabelSettingsForScreenLock();
                }

            } else {
                setLabelSettingsForScreenLock();
            }
        }catch(Exception e){
            // A failure here is only logged, and the labels keep whatever the layout defines.
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "BiometricActivity : setDataForFragment : ");
        }

        // Startup 1 with user 101 authenticates now, and startup 1 with user 102 keeps the screen
        // open for a choice. Any other pair closes the screen, for example startup 2 with user
        // 101, or startup 1 with user 100.
        if((startupBiometricSetting == BIOMETRIC_ENABLED) && (biometricSetting == USER_BIOMETRIC_ENABLED)){
            handleUserAuthentication();
        } else if((startupBiometricSetting == BIOMETRIC_ENABLED) && (biometricSetting == DONT_ASK_USER_TO_ENABLE_BIOMETRIC)){
            //User has not made a choice yet: keep this screen open
        } else{
            // nothing to ask the user here
            finish();
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            if (resultCode == Activity.RESULT_OK) {
                // The success status is saved before the first-run flag is cleared and the screen
                // is closed.
                saveUserAuthenticationStatus(app, true);
                // change the user's first run to false so this activity will not be shown again
                SharedPreferencesHelper.saveBoolean(app, BIOMETRICS_FIRSTRUN, false);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // On cancel during the first run nothing happens, so the screen stays open and the
                // user can choose again.
                boolean firstRun = SharedPreferencesHelper.getBoolean(app, BIOMETRICS_FIRSTRUN);
                if (!firstRun) {
                    finish();
                    // onActivityResult already runs on the main thread, so the runnable executes
                    // at once, after finish() has only been requested.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginPromptToAuthorise();
                        }
                    });
                }
            }
        }
    }

    public void showLoginPromptToAuthorise() {

        // Only sets a static flag on FragmentHolder; this activity takes no further action itself.
        FragmentHolder.setNotAuthorisingOnStartUp(true);

    }

    /**
     * An empty body, so the back button cannot close the screen without a choice.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean  	onKeyDown(int keyCode, KeyEvent event){
        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnSkipBiometrics:
                // Skipping stores the user's choice as 100, so later launches of onCreate close
                // the screen, and it clears the first-run flag before logging the choice.
                saveUserBiometricSetting(app, USER_BIOMETRIC_DISABLED);
                SharedPreferencesHelper.saveBoolean(app, BIOMETRICS_FIRSTRUN, false);
                app.addHitToInsight(cmApp.INSIGHT_HIT_BIOMETRICS, HIT_DESCRIPTION_BIOMETRIC_DISABLED);
                finish();
                break;
            case R.id.btnEnableBiometrics:
                // Enabling stores 101 but leaves the first-run flag alone; that flag is cleared
                // only after a successful confirmation, so cancelling keeps the screen open.
                saveUserBiometricSetting(app, USER_BIOMETRIC_ENABLED);
                app.addHitToInsight(cmApp.INSIGHT_HIT_BIOMETRICS, HIT_DESCRIPTION_BIOMETRIC_ENABLED);
                handleUserAuthentication();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static flag however the screen was closed: by skipping, by success, by
        // cancelling after the first run, or by onCreate finishing at once.
        FragmentHolder.askForBiometricOnResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * keyguardTitle is set first so the credential prompt matches the shown wording. An exception
     * is logged and not rethrown, so onCreate continues.
     */
    public void setLabelSettingsForScreenLock() {
        try {
            keyguardTitle = getResources().getString(R.string.lp_biometric_keyguard_title_screenlock);
            title.setText(R.string.lp_biometric_activity_title_screenlock);
            image.setImageResource(R.drawable.biometric_lock_image);
            enableButton.setText(R.string.lp_biometric_activity_enable_screenLock);
        } catch(Exception e){
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "BiometricActivity : setLabelSettingsForScreenLock : ");
        }
    }

    /**
     * Same steps as the screen-lock version, with fingerprint title, image and button text.
     */
    public void setLabelSettingsForFingerprint(){
        try {
            keyguardTitle = getResources().getString(R.string.lp_biometric_keyguard_title_fingerprint);
            title.setText(R.string.lp_biometric_activity_title_fingerprint);
            image.setImageResource(R.drawable.biometric_finger_print_image);
            enableButton.setText(R.string.lp_biometric_activity_enable_fingerprint);
        } catch(Exception e){
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "BiometricActivity : setLabelSettingsForFingerprint : ");
        }
    }

}
