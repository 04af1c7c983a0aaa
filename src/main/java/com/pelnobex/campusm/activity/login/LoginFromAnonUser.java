/*
 * Signs in a user from a chosen profile who is not yet logged in. It reads the email and password,
 * posts them as an XML login request on a background thread and, on success, resets the app's
 * stored login state and runs the app's startup. loginAsNewUser checks the input and the network,
 * then runs performLogin on a worker thread, which sends every dialog and view change back through
 * runOnUiThread using the Runnable fields. If startup returns true, setupRunnable shows a progress
 * bar and starts doPreSeed on another thread; doPreSeed waits for the tutorial flag and then posts
 * openMainRunnable to open the main screen. The progressDialog field is shared across these
 * threads, and several runnables replace or clear it.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginForgottenPassword;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class LoginFromAnonUser extends AppCompatActivity implements View.OnClickListener{
    /**
     * Comes from the "selectProfileID" intent extra and is null when the extra is absent. A
     * successful login stores it as app.profileId, and the registration screen receives it as
     * well.
     */
    private String selectedProfileId;
    /**
     * Holds whichever activity last ran onCreate; getInstance returns it, or null before any
     * onCreate.
     */
    private static LoginFromAnonUser instance;
    /**
     * Read from the intent with a default of false; only forwarded to TermAndConditionUse.
     */
    private boolean switchingGuestProfile = false;
    /**
     * Shared by the UI-thread runnables and by doPreSeed, which passes it to app.doPreSeedImages.
     * Each runnable that dismisses it also sets it to null, so a later null check skips the
     * dismiss.
     */
    private ProgressDialog progressDialog=null;
    /**
     * A new runnable is built for each login attempt; it only calls performLogin with this
     * activity.
     */
    private Runnable loginRunnable;
    /**
     * Hides the action bar and shows the splash container over the form; performLogin posts it
     * once the login succeeds, before the recent-profile insert and startup run.
     */
    private Runnable showSplashRunnable = new Runnable(){
        public void run()
        {
            ActionBar bar = getSupportActionBar();
            bar.hide();
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlSplashContainer);
            rl.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Undoes showSplashRunnable; posted when startup returns false or when login throws, so the
     * form is usable again.
     */
    private Runnable hideSplashRunnable = new Runnable(){
        public void run()
        {
            ActionBar bar = getSupportActionBar();
            bar.show();
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlSplashContainer);
            rl.setVisibility(View.GONE);
        }
    };

    /**
     * Dismiss errors are swallowed, and the null check means posting this twice does nothing the
     * second time.
     */
    private Runnable hideProgressRunnable = new Runnable(){
        public void run()
        {
            if (progressDialog != null)
            {
                try{ progressDialog.dismiss(); progressDialog = null; }catch (Exception e){}
            }
        }};

    /**
     * Switches from the indeterminate login dialog to a non-cancelable horizontal bar starting at
     * 0, so that doPreSeed has a dialog to report progress on.
     */
    private Runnable setupRunnable = new Runnable(){
        public void run()
        {
            // lets hide the progress first
            if (progressDialog != null)
            {
                try{ progressDialog.dismiss(); progressDialog = null; }catch (Exception e){}
            }

            progressDialog = new ProgressDialog(LoginFromAnonUser.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();

            // The field is assigned before the thread starts, so doPreSeed reads this new dialog
            // rather than the old one.
            final Runnable preSeedRunnable = new Runnable()
            {
                public void run(){
                    doPreSeed();
                }};

            Thread myThread = new Thread(null, preSeedRunnable, "preSeedImages");
            myThread.start();
        }
    };

    /**
     * Final step of a successful login, run on the UI thread after doPreSeed returns from its
     * wait.
     */
    private Runnable openMainRunnable = new Runnable(){
        public void run(){
            cmApp app = (cmApp) getApplication();
            //hide the progress.
            try{ progressDialog.dismiss(); progressDialog = null; }catch (Exception e){}
            // Stores this activity in app.tbd under "LOGIN" before the history list is cleared and
            // the main holder is started in a new task.
            app.tbd.put("LOGIN",LoginFromAnonUser.this);
            app.clearHistoryList();
            Intent intent = new Intent(LoginFromAnonUser.this, FragmentHolder.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LoginFromAnonUser.this.startActivity(intent);
        }};

    /**
     * Runs on the background login thread, never on the UI thread. Every dialog or view change is
     * therefore posted through runOnUiThread. Any exception is printed, and the progress dialog
     * and splash overlay are then hidden so the user can try again.
     */
    static void performLogin(LoginFromAnonUser activity){
        cmApp app = (cmApp)activity.getApplication();
        try{
            // The field values are read again here, so the credentials sent are the ones on screen
            // when the thread runs.
            String email = ((EditText) activity.findViewById(R.id.email)).getText().toString();
            String password = ((EditText) activity.findViewById(R.id.password)).getText().toString();

            ServiceConnect sc = new ServiceConnect();
            // Builds a root element userLoginRequest in a default namespace, with emailAddress,
            // password and orgCode child elements in that order.
            Document doc = DocumentHelper.createDocument();
            Namespace campusNS = new Namespace("", "http://campusm.gw.com/campusm");

            QName qn = new QName("userLoginRequest", campusNS);
            Element payload=doc.addElement(qn);
            NetworkHelper.createdom4jElementWithContent(payload, "emailAddress", email);
            NetworkHelper.createdom4jElementWithContent(payload, "password", password);
            NetworkHelper.createdom4jElementWithContent(payload, "orgCode", cmApp.getOrgCode(app));
            sc.app = app;
            sc.dom4jpayload = doc;


            // Endpoint is the baseURL property from app.defaults with "/userLogin" appended.
            sc.url = app.defaults.getProperty("baseURL")+"/userLogin";
            HashMap result = sc.callService();
            // The three checks below are separate ifs, not else-ifs, so a result holding several
            // of these keys runs each matching branch.
            if (result.get("faultstring") != null)
            {
                activity.runOnUiThread(new ShowLoginFaultDialog(activity, result));
                activity.runOnUiThread(activity.hideProgressRunnable);
            }
            if (result.get("returnStatus") != null)
            {
                // A returnStatus of type "E" shows the status dialog; any other type only hides
                // the progress dialog.
                if (((HashMap)result.get("returnStatus")).get("type").equals("E"))
                {
                    activity.runOnUiThread(new ShowLoginStatusDialog(activity, result));
                }

                activity.runOnUiThread(activity.hideProgressRunnable);
            }
            if (result.get("userLoginResponse") != null)
            {
                HashMap userDetails = (HashMap)result.get("userLoginResponse");
                // Clears the old login data before the new user's fields are assigned.
                app.deleteAllLoginData();
                app.personId = (String)userDetails.get("personId");
                app.password = password;
                app.firstName = (String)userDetails.get("firstname");
                app.surname = (String)userDetails.get("surname");
                app.email = email;
                app.optOut = (String)userDetails.get("optOut");
                app.profileId = activity.selectedProfileId;
                // A fresh map means every LastUpdated key below starts at the defaultLastUpdated
                // property.
                app.startupData = new HashMap<>();
                app.startupData.put("menuLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("rssLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("mapsLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("advertsLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("servicesLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("coloursLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                // Because startupData was just replaced by an empty map, these three null checks
                // always pass, so spi, hmpi and hpi also get the default.
                if (app.startupData.get("spiLastUpdated")==null){
                    app.startupData.put("spiLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                }
                if (app.startupData.get("hmpiLastUpdated")==null){
                    app.startupData.put("hmpiLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                }
                if (app.startupData.get("hpiLastUpdated")==null){
                    app.startupData.put("hpiLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                }
                app.startupData.put("webUILastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("webUIToolbarLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("notificationLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("v3HeaderImageLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("v3BGroundImageLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("v3ListImageLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("v3GridImageLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("v3HeaderLogoImageLastUpdated",app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("hpNewsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("pocketGuideLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("locationsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("currentResourcesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("resourcesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("web2ProfileDataLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("web2DataLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("searchSuggestionsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("favouritesLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("moduleSettingsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("homepageCodeLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
                app.startupData.put("personalisationLastUpdated", app.defaults.getProperty("defaultLastUpdated"));

                activity.runOnUiThread(activity.showSplashRunnable);

                //insert the recent profile data here
                RecentProfile entity = new RecentProfile();
                // Records the selected profile as recent, stamped with the current time in
                // milliseconds and its description looked up by id.
                entity.setProfileID(app.profileId);
                entity.setDate(System.currentTimeMillis());
                entity.setDesc(app.getProfileDescriptionByProfileID(app.profileId));

                app.getRecentManager().insertRecentProfile(entity);

                // TutorialPage is opened before doStartup; doPreSeed later polls
                // cmApp.hasShowTutorialPage before opening the main screen.
                activity.startActivity(new Intent(activity,TutorialPage.class));
                // True leads to image pre-seeding through setupRunnable; false hides the progress
                // dialog and splash and leaves the user on the login form.
                if (app.doStartup(activity,true,true)){
                    Dbg.d("LOGIN","LOGIN RETURNN RUN SETUP");
                    activity.runOnUiThread(activity.setupRunnable);
                }else{
                    Dbg.d("LOGIN","Return");
                    activity.runOnUiThread(activity.hideProgressRunnable);
                    activity.runOnUiThread(activity.hideSplashRunnable);
                }
            }
        }catch(Exception e){
            // Any exception in building, sending or handling the request ends here; after the
            // progress dialog and splash are hidden, an unknown-error alert is shown.
            e.printStackTrace();
            activity.runOnUiThread(activity.hideProgressRunnable);
            activity.runOnUiThread(activity.hideSplashRunnable);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_unknownError)))
                            .setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
                            .show();
                }
            });
        }
    }

    public static LoginFromAnonUser getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBarIconUtilKt.setActionBarIcon(this,getSupportActionBar());
        //get selected profile id here from intent
        Intent profileIntent = getIntent();
        // Null when the caller sent no "selectProfileID" extra; it is then stored as null in
        // app.profileId on login.
        selectedProfileId = profileIntent.getStringExtra("selectProfileID");
        // The key must match the caller's spelling exactly, or the default false is used.
        switchingGuestProfile = profileIntent.getBooleanExtra("isForSwithchingGuestProfile", false);
        
        Button loginButton = (Button) findViewById(R.id.login);
        // onClick compares these tags with ==, which matches because identical string literals are
        // the same interned object.
        loginButton.setTag("LOGIN");
        loginButton.setOnClickListener(this);
        // Each label is passed through DataHelper.getDatabaseString before it is shown.
        loginButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_login)));

        Button forgottenButton = (Button) findViewById(R.id.forgotten);
        forgottenButton.setTag("FORGOTTEN");
        forgottenButton.setOnClickListener(this);
        forgottenButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_forgotten_password)));

        Button newUserButton = (Button) findViewById(R.id.register);
        newUserButton.setTag("SETUP");
        newUserButton.setOnClickListener(this);
        newUserButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_newUser_Register)));
        setTitle(DataHelper.getDatabaseString(getString(R.string.lp_login)));
        // Set last, after the views are wired.
        instance = this;
    }

    /**
     * Checks run in order (email, then password, then network), and each failure shows its own
     * alert and stops. For example, an empty email with a filled password only shows the
     * enter-email alert.
     */
    public void loginAsNewUser(){
        EditText emailEditText = (EditText) findViewById(R.id.email);
        String email = emailEditText.getText().toString();
        if (email != null && !email.equals("")){

            String password = ((EditText) findViewById(R.id.password)).getText().toString();
            if (password != null && !password.equals("")){
                InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the progress dialog covers the form.
                inputManager.hideSoftInputFromWindow(emailEditText.getApplicationWindowToken(),0);

                if (NetworkHelper.isNetworkConnected(LoginFromAnonUser.this)){
                    loginRunnable = new Runnable(){
                        public void run()
                        {
                            performLogin(LoginFromAnonUser.this);
                        }
                    };
                    // The thread starts before the dialog is created. This is sound because the
                    // hide runnables it posts are queued on this same UI thread and run only after
                    // this method returns.
                    Thread thread = new Thread(null, loginRunnable, "MagentoBackground");
                    thread.start();
                    progressDialog = ProgressDialog.show(LoginFromAnonUser.this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connected_toInternet)))
                            .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
                            .show();
                }
            }else{
                new AlertDialog.Builder(this)
                        .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_password)))
                        .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
                        .show();
            }
        }else{
            new AlertDialog.Builder(this)
                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_enter_email)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
                    .show();
        }
    } 

    /**
     * Routes by the tag set in onCreate; a view with any other tag does nothing.
     */
    public void onClick(View v){
        if (v.getTag() == "LOGIN"){
            loginAsNewUser();
        }else if (v.getTag() == "FORGOTTEN")
        {
            Intent forgottenPW = new Intent(this,LoginForgottenPassword.class);
            startActivity(forgottenPW);
        }else if (v.getTag() == "SETUP")
        {
            // Registration goes through the terms screen, which receives the same profile id and
            // guest-switch flag this activity got.
            Intent forgottenPW = new Intent(this,TermAndConditionUse.class);
            forgottenPW.putExtra("selectProfileID",selectedProfileId);
            forgottenPW.putExtra("isForSwithchingGuestProfile", switchingGuestProfile);
            startActivity(forgottenPW);
        }
    }

    /**
     * Runs on the "preSeedImages" thread started by setupRunnable, and blocks that thread until
     * the pre-seed and tutorial wait finish.
     */
    public void doPreSeed(){
        cmApp app = (cmApp) getApplication();
        app.doPreSeedImages(LoginFromAnonUser.this,progressDialog);
        if (!cmApp.hasShowTutorialPage){
            // The lock is the Boolean value read at this moment. The loop rechecks the static flag
            // every 100 ms after each timed wait, so it exits when the flag turns true even if no
            // one notifies.
            final Boolean tutorialLock = cmApp.hasShowTutorialPage;
            synchronized (tutorialLock){
                try {
                    while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the main screen is still opened below.
                    e.printStackTrace();
                }
            }
        }
            // Posted to the UI thread because it dismisses the dialog and starts an activity.
            runOnUiThread(openMainRunnable);

    }
}
