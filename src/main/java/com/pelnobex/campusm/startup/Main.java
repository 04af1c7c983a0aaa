/*
 * Decides what the app's launch screen does next, using the saved state in the cmApp application
 * object. onCreate checks storage, registers for push messages, restores or wipes stored user data
 * and fills empty collections with defaults. It then takes one of three paths: no signed-in person
 * leads to org or profile selection, a finished upgrade leads to startupWithProfileTask, and an
 * unfinished upgrade runs doUpgrade on a worker thread. Worker threads hand their results back
 * through Runnables posted with runOnUiThread. The single progressDialog field is replaced and
 * dismissed as control passes between these tasks. The path usually ends by opening FragmentHolder
 * or SelectProfileGroup and finishing this activity.
 */
package com.pelnobex.campusm.startup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.universalApp.MinionOrgResponse;
import com.pelnobex.campusm.universalApp.UniversalAppConfigManagerKt;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DynamicLinksHandler;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Main extends AppCompatActivity
{

  /**
   * The one progress dialog for every phase; tasks dismiss the current one before showing a new
   * one, and dismissProgressDialog resets it to null so a later isShowing check sees no dialog.
   */
  private ProgressDialog progressDialog = null;
  private Runnable backgroundTask;
  /**
   * Set in onCreate from the launch extras and passed on unchanged to FragmentHolder by
   * returnToHomepageTask.
   */
  private boolean nfcNotification = false;
  private String nfcUrl = null;
  /**
   * Key in the default shared preferences; once it is true, the saveState call in the signed-in
   * branch of onCreate is not repeated on later launches.
   */
  String wipeCalendarPrefKey = "_wipeCalendar3325";
  
  /**
   * Posted with runOnUiThread, either from onCreate itself or from the profile-list worker thread,
   * so it always runs on the UI thread.
   */
  private Runnable startupWithProfileTask=new Runnable() {
    public void run(){
      try
      {
        
        cmApp app = (cmApp)getApplication();
        
        app.startupData= app.dh.getStartupData(app.profileId);
        
        app.switchLanguagePack();
        
        // Shows a dialog only for a signed-in user when none is already visible, so a dialog
        // opened earlier is not stacked.
        if (app.personId!=null && !app.personId.equals("") && (progressDialog==null || !progressDialog.isShowing()) ){
          progressDialog = ProgressDialog.show(Main.this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
        }
        
        // Missing or empty timestamps fall back to the configured default, so later update checks
        // always have a value to compare against; the same three keys are filled in doUpgrade.
        if (app.startupData.get("latestLocationsLastUpdated")==null || app.startupData.get("latestLocationsLastUpdated").equals("")){
          app.startupData.put("latestLocationsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
        }
        if (app.startupData.get("latestMapsLastUpdated")==null || app.startupData.get("latestMapsLastUpdated").equals("")){
          app.startupData.put("latestMapsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
        }
        if (app.startupData.get("latestPocketGuideLastUpdated")==null || app.startupData.get("latestPocketGuideLastUpdated").equals("")){
          app.startupData.put("latestPocketGuideLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
        }

        // On the UI thread runOnUiThread runs the task at once, so the homepage opens and this
        // activity finishes before run returns.
        runOnUiThread(returnToHomepageTask);
      }
      catch (Exception e){
        AppHelpers.logErrorWithCause(e,new StringBuilder(),"Main : startupWithProfileActions : ",e);
        // Rethrown after logging so the failure is not hidden from the caller.
        throw e;
      }
    }
  };
  
  private Runnable splashUrlTask=new Runnable() {
    public void run(){
      cmApp app = (cmApp)getApplication();
  
      String splashURL = app.getSplashURLByProfileID(app.profileId);
      
      if (splashURL!=null && !splashURL.equals("")){
      }
    }
  };

  /**
   * Runs on the "upgradeBackground" thread. It resumes the saved profile if there is one;
   * otherwise it clears the user's credentials and sends them to profile selection.
   */
  void doUpgrade(){
    try{
      cmApp app = (cmApp)getApplication();
      
       
      // A null result is what sends control to the else branch that wipes the user data.
      String defaultProfile = app.doGetCurrentProfile(this);
      
      if (defaultProfile!=null){
        app.profileId=defaultProfile;
        
        
        // Records the resumed profile with the current time in milliseconds as its entry in the
        // recent-profiles list.
        RecentProfile rp = new RecentProfile();
        rp.setProfileID(app.profileId);
        rp.setDate(System.currentTimeMillis());
        rp.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
        app.getRecentManager().insertRecentProfile(rp);
        
        app.startupData= app.dh.getStartupData(app.profileId);
        app.updateLocsOnProfileChange();
        // With false the profile list is still fetched, but no selection screen or dismiss task is
        // posted; this path goes on to the tutorial instead.
        openNextScreen(false);
        app.switchLanguagePack();
        
        runOnUiThread(splashUrlTask);
        
        if (app.startupData.get("latestLocationsLastUpdated")==null || app.startupData.get("latestLocationsLastUpdated").equals("")){
          app.startupData.put("latestLocationsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
        }
        if (app.startupData.get("latestMapsLastUpdated")==null || app.startupData.get("latestMapsLastUpdated").equals("")){
          app.startupData.put("latestMapsLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
        }
        if (app.startupData.get("latestPocketGuideLastUpdated")==null || app.startupData.get("latestPocketGuideLastUpdated").equals("")){
          app.startupData.put("latestPocketGuideLastUpdated", app.defaults.getProperty("defaultLastUpdated"));
        }
  
        // doPreSeed later waits for cmApp.hasShowTutorialPage before this screen moves on to the
        // homepage.
        Intent myIntent = new Intent(this, TutorialPage.class);
        startActivity(myIntent);
        app.doStartup(this,false,true);
  
        // Hands control back to the UI thread, which swaps the loading dialog for a progress bar
        // and starts seeding images.
        runOnUiThread(preSeedTask);
      }
      else {
        
        // no current profile, so clear the stored user data
        app.personId=null;
        app.userAppRoles=null;
        app.profileId = null;
        app.password = null;
        app.startupData=null;
        // Each stored service username is also a key in the "cmPrefs" preferences, so both are
        // removed together.
        SharedPreferences settings = getSharedPreferences("cmPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        for (Iterator<Map.Entry<String, Object>> it = app.serviceUsernames.entrySet().iterator(); it.hasNext();){
          Map.Entry<String,Object> o = it.next();
          
          editor.remove(o.getKey());
          
          // Removing through the iterator lets entries be dropped during the loop without a
          // ConcurrentModificationException.
          it.remove();
        }
        app.serviceUsernames= new HashMap<String, Object>();
        editor.apply();
        app.saveState();
        
        // With true, a successful profile list opens SelectProfileGroup and a failed one only
        // dismisses the dialog.
        openNextScreen(true);
      }
    }
    catch (Exception e){
      AppHelpers.logErrorWithCause(e,new StringBuilder(),"Main : doUpgrade : ",e);
      throw e;
    }
  }
  
  /**
   * Safe to call on any path, including when no dialog exists; it is called before each new dialog
   * is shown and in onDestroy.
   */
  final void dismissProgressDialog(){
    if (progressDialog!=null){
      // only dismiss while the owning activity is not finishing
      
      Context cur = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
      
      // Skips dismiss when the dialog's base context is an activity that is already finishing; any
      // other base context is dismissed directly.
      if ((cur != null && cur instanceof Activity) ){
        if (!((Activity)cur).isFinishing()){
          progressDialog.dismiss();
        }
      }
      else {
        progressDialog.dismiss();
      }
      
      // Cleared in every case, so a second call does nothing.
      progressDialog=null;
    }
  }
  
  /**
   * Must run on the UI thread because it builds and shows a dialog; the long work is passed to a
   * separate thread.
   */
  private Runnable preSeedTask = new Runnable() {
    public void run(){
      dismissProgressDialog();
      progressDialog = new ProgressDialog(Main.this);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
      progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
      // Not cancelable, so the user can't leave the screen part-way through seeding.
      progressDialog.setCancelable(false);
      progressDialog.setProgress(ZERO);
      progressDialog.show();
      
      Runnable preSeedRunnable = new Runnable() {
        public void run() {
          doPreSeed();
        }
      };
      // The named thread runs doPreSeed, which reads progressDialog after this task has already
      // assigned it.
      new Thread(null,preSeedRunnable,"preSeedImages").start();
    }
  };
  
  /**
   * Runs off the UI thread. It seeds images while reporting through the current dialog, then waits
   * for the tutorial flag before opening the homepage.
   */
  public void doPreSeed() {
    try{
      cmApp app = (cmApp)getApplication();
      
      // Gets the dialog that preSeedTask just showed, for progress updates.
      app.doPreSeedImages(this, progressDialog);
  
      // Waits until the flag is set; if it is already true the wait is skipped. The bounded wait
      // re-reads the flag, so a notify that comes before the wait, or on a reassigned flag object,
      // cannot block this thread forever.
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
      // Reached only after both the seeding and the tutorial wait have finished.
      runOnUiThread(returnToHomepageTask);
    }
    catch (Exception e){
      AppHelpers.logErrorWithCause(e,new StringBuilder(),"Main : doPreSeed : ",e);
      throw e;
    }
  };
  
  /**
   * Final step for the signed-in paths: clears alert and location menu entries, then opens
   * FragmentHolder with any pending NFC or alert request.
   */
  private Runnable returnToHomepageTask = new Runnable() {
    public void run(){
      
      dismissProgressDialog();
      
      int openNotifications = 0;
      
      try{
        cmApp app = (cmApp) getApplication();
        
        // A failure here or in the extras check is only logged; the homepage still opens.
        app.dh.removeMenuItems("ALERT",null);
        app.dh.removeMenuItems("FLOC",null);
        
        // Only the presence of the "openAlerts" key counts; its value is never read.
        if (getIntent().getExtras()!=null && getIntent().getExtras().containsKey("openAlerts")){
          openNotifications=1;
        }
        
      }
      catch (Exception e){
        e.printStackTrace();
        AppHelpers.logErrorWithCause(e,new StringBuilder(),"Main: ReturnRunHomepage : ",e);
      }

      Intent myIntent = new Intent(Main.this, FragmentHolder.class);
      
      // If we're a notification and need to redirect
      if (nfcNotification){
        myIntent.putExtra("nfcnotification", true);
        myIntent.putExtra("nfcurl", nfcUrl);
      }

      if (openNotifications==1){
        // Passed as the string "true", not a boolean.
        myIntent.putExtra("showAlerts","true");
      }
      
      startActivity(myIntent);
      // Finishing removes the splash screen from the back stack.
      Main.this.finish();
    }
  };

  private Runnable dismissProgressTask = new Runnable() {
    public void run () {
      dismissProgressDialog();
    }
  };
  
  /**
   * Normalizes the loaded profile groups and then opens the group picker with a flag marking the
   * launch from this screen.
   */
  private Runnable selectProfileGroupTask = new Runnable() {
      public void run(){
        
        dismissProgressDialog();
        
        cmApp app = (cmApp) getApplication();

        for (int i=0;i<app.profileGroups.size();i++){
          HashMap<String,Object> profileGroup = (HashMap<String,Object>) app.profileGroups.get(i);
          // Each "profiles" value becomes an ArrayList: a HashMap such as {profile=P} becomes [P],
          // a list is kept as it is, and any other value becomes an empty list.
          if ( ! (profileGroup.get("profiles") instanceof ArrayList)){
            ArrayList<Object> nam=new ArrayList<Object>();
            if (profileGroup.get("profiles") instanceof HashMap){
              nam.add(((HashMap<String, Object>)profileGroup.get("profiles")).get("profile"));
            }
            profileGroup.put("profiles", nam);
          }
        }

        if (app.profileGroups!=null){
          Intent myIntent = new Intent(Main.this, SelectProfileGroup.class);
          
          // The extra "frommain" = 1 tells SelectProfileGroup that it was opened from this screen.
          myIntent.putExtra("frommain", 1);
          
          startActivity(myIntent);
          Main.this.finish();
        }
      }
  };
  
  /**
   * Called from worker threads; it fetches the profile list and then posts either the group picker
   * or a plain dialog dismiss to the UI thread.
   */
  private void openNextScreen(Boolean selectProfile){
    cmApp app = (cmApp) getApplication();
    
    if ((app.doGetListProfiles(this))){
      if (selectProfile){
        runOnUiThread(selectProfileGroupTask);
      }
    }
    else {
      if (selectProfile){
        runOnUiThread(dismissProgressTask);
      }
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
  }
  
  @SuppressLint("NewApi")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Window features must be requested before any content is added, so this precedes
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
  
    (new DynamicLinksHandler()).handleDynamicLinks(this, this.getIntent());

    setContentView(R.layout.activity_splash);
    
    // Null when the launch intent has no extras, which the check below covers.
    Bundle startupExtras = getIntent().getExtras();

    // if this has been opened from an NFC notification,
    // pass its URL on to the next screen
    
    if (startupExtras!=null && startupExtras.containsKey("nfcnotification")){
      if (startupExtras.getBoolean("nfcnotification")){
        nfcNotification = true;
        nfcUrl = startupExtras.getString("nfcurl");
      }
    }

    // Without mounted external storage the app cannot run; the dialog closes the activity and
    // onCreate returns before any state is loaded.
    if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
      
      new AlertDialog.Builder(this)
                    .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_sd_card_required)))
                    .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_appRequiresSDCard_tryAgainWhenYouInstall)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new DialogInterface.OnClickListener() {

                      public void onClick(DialogInterface dialog, int whichButton)
                      {
                        finish();
                      }
                    }).show();
                    return;
    }
    
    cmApp app = (cmApp)getApplication();

    // Gives the HTTP client factory the application object before any worker thread makes a
    // request.
    HttpClientGenerator.app = app;

    Utils.logHeap(this.getClass());
    
    Dbg.i("Main : onCreate : ", "calling setupAndRegisterToFirebase");
    try{
      cmApp app2= (cmApp) getApplication();

      // create the notification channel first
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // The channel is created before the token registrar starts, so notifications posted later
        // have a channel; the version check limits this to API 26 and up.
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationManager notificationManager =
            getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH));
      }

      FirebaseTokenRegistrar registrar = new FirebaseTokenRegistrar(
          this, app2);
      // The registrar runs on its own thread; any exception while setting it up is logged and
      // startup goes on.
      new Thread(registrar).start();
    }
    catch (Exception e){
        AppHelpers.logErrorWithCause(e,new StringBuilder(),"Main : setupAndRegisterToFirebase : ",e);
    }
    
    if (cmApp.DEBUG){
      WebView.setWebContentsDebuggingEnabled(true);
    }

    
    // get the memory heap size in MB
    
    long heapSize = Runtime.getRuntime().maxMemory();
    
    // Converts bytes to megabytes, e.g. a 33,554,432-byte limit gives 32.0, which is above 31 and
    // sets isBigMem; a 31.0 limit does not.
    double heapMBs = heapSize/(1024.0*1024.0); 
    
    if (heapMBs>31){
      app.isBigMem=true;
    }

    app.loadState();
    
    // check if we need to wipe out the user and profile
    if ("Y".equals(app.defaults.getProperty("wipeOnFirstRun"))){
      // The wipe happens once: the flag is set and saved right after, so later launches skip it.
      if (!app.firstRunWipeSinceUpgradeER){
        app.personId=null;
        app.password=null;
        app.profileId=null;
        app.firstName=null;
        app.surname=null;
        app.email=null;
        app.optOut=null;
        app.adverts=null;
        app.availableFeeds=null;
        app.availableFeedsLUD=-1;
        app.feeds=null;
        app.appIcon=null;
        app.appName=null;
        app.androidMarketplaceUrl=null;
        app.hasUsedLDAPProfile=false;
        app.profilesLastUpdated=null;
        app.doneUpgrade=false;
        app.menu = null;
        app.hpNews = null;
        app.adverts=null;
        app.currentResources=null;
        app.latestResources=null;
        app.webUIComponents=null;
        app.profileServices=null;
        app.webUIToolbars=null;
        app.positionsFavourites=null;
        app.loccats = null;
        app.aroundsel = null;
        app.searchsel = null;
        app.locationMaps = null;
        app.setAlerts(null);
        app.profileGroups = null;
        app.doneStartup=null;
        app.profileDoneStartup=null;
        // Service usernames also live as keys in "cmPrefs", so they are removed from there before
        // the map is dropped.
        if (app.serviceUsernames !=null){
          SharedPreferences settings = getSharedPreferences("cmPrefs", 0);

          SharedPreferences.Editor editor = settings.edit();
          
          for (Iterator<Map.Entry<String, Object>> it = app.serviceUsernames.entrySet().iterator(); it.hasNext();){
            Map.Entry<String,Object> o = it.next();
            
            editor.remove(o.getKey());
            
            it.remove();
          }
          editor.apply();
        }
        app.serviceUsernames=null;
        
        // Saving here makes the wipe and its flag last across restarts.
        app.firstRunWipeSinceUpgradeER=true;
        app.saveState();
        System.gc();
      }
    }

    // Stored in whole seconds, e.g. 1,700,000,000,500 ms becomes 1,700,000,000.
    app.startupTime=System.currentTimeMillis() / 1000;

    // Fills each collection that is still null, after loading or after a wipe, with an empty one
    // so later code can use it without null checks.
    if (app.locationMaps==null){
      app.locationMaps = new HashMap<String, Object>();
    }

    if (app.searchsel==null){
      app.searchsel = new HashMap<String, Object>();
    }

    if (app.aroundsel==null){
      app.aroundsel = new HashMap<String, Object>();
    }

    if (app.availableFeeds==null){
      app.availableFeeds = new ArrayList<Object>();
    }
    
    if (app.profileServices==null){
      app.profileServices = new HashMap<String, Object>();
    }
    
    if (app.serviceUsernames==null){
      app.serviceUsernames = new HashMap<String, Object>();
    }
    
    if (app.doneStartup==null){
      app.doneStartup = new HashMap<String, Object>();
    }
    
    if (app.profileDoneStartup==null){
      app.profileDoneStartup = new HashMap<String, Object>();
    }
    
    if (app.userAppRoles == null){
      app.userAppRoles = new ArrayList<Object>();  
    }
    
    if (app.rolesLastUpdated==null || app.rolesLastUpdated.equals("")){
      app.rolesLastUpdated = app.defaults.getProperty("defaultLastUpdated");
    }

    if (app.personId == null || app.personId.equals("")){
      app.deleteCacheDir();
      
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

      PackageManager packageManager = getPackageManager();

      // Stays -1 if the package lookup fails, and that value is still stored.
      int versionCode = -1;

      try {
        versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      editor.putInt("_appVersion", versionCode);
      editor.putBoolean(wipeCalendarPrefKey, true);
      editor.apply();
      
      if (NetworkHelper.isNetworkConnected(this)){
        // First-run path: the worker thread either loads the organisation list for a universal app
        // or goes straight to the profile list.
        backgroundTask = new Runnable() {
          public void run() {
            
            if (UniversalAppConfigManagerKt.isUniversalApp(app)) {
  
              UniversalAppMinionsManager minionConfigManager = UniversalAppMinionsManager.INSTANCE;
              // An organisation already chosen skips the lookup and goes straight to profile
              // selection.
              if (minionConfigManager.getSelectedOrg() == null) {
                MinionOrgResponse orgResponse = minionConfigManager.getMinionOrgs(getApplicationContext());
  
                String error = orgResponse == null ? null : orgResponse.getError();
                // A null response, an error message or a missing list each count as failure, e.g.
                // a response with no error but a null list gives hasError true and error null.
                boolean hasError = orgResponse == null || error != null || orgResponse.getOrgsList() == null;
  
                if (!hasError) {
                  minionConfigManager.setMinionOrgs(orgResponse.getOrgsList());
                  minionConfigManager.setMainLabel(orgResponse.getMainLabel());
                  minionConfigManager.setSecondaryLabel(orgResponse.getSecondaryLabel());
                  minionConfigManager.setSearchLabel(orgResponse.getSearchLabel());
                }
                
                // The result is handed to StartupResultTask on the UI thread, which receives both
                // the failure flag and the message.
                runOnUiThread(new StartupResultTask(Main.this, hasError, error));
              } else {
                openNextScreen(true);
              }
            } else {
              openNextScreen(true);
            }
          }};
          (new Thread(null,backgroundTask,"getRegInfo")).start();
          // Shown after the thread starts, but the worker's posted tasks run only once onCreate
          // returns, so they always see this dialog.
          progressDialog = ProgressDialog.show(Main.this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
      } else {
        new AlertDialog.Builder(this)
              .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_network_connection_required)))
              .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_needInternetForFirstTime_tryAgainWhenConnected)))
              .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                  finish();
                }
              }).show();
      }
    } else {
      SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Runs only on the first launch that has a signed-in person after the key was introduced;
      // setting the key stops this save from repeating.
      if (!defaultPrefs.getBoolean(wipeCalendarPrefKey, false)){
        app.saveState();
        SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putBoolean(wipeCalendarPrefKey, true);
        editor.apply();
      }
      // doneUpgrade selects between the normal profile startup and the one-time upgrade in
      // doUpgrade.
      if ((app.doneUpgrade)){
        if (app.profileGroups==null){
          // When the groups are not loaded and there is no network, this branch starts nothing.
          if (NetworkHelper.isNetworkConnected(this)){
            backgroundTask = new Runnable() {
              public void run() {
                app.doGetListProfiles(null);
                runOnUiThread(startupWithProfileTask);
              }};
              Thread profileThread = new Thread(null,backgroundTask,"getProfileData");
              // Low priority, since this thread only reloads the profile list before posting
              // startupWithProfileTask.
              profileThread.setPriority(Thread.MIN_PRIORITY);
              profileThread.start();
          }
        }
        else{
          runOnUiThread(startupWithProfileTask);
        }
      }
      else {
        if (NetworkHelper.isNetworkConnected(this)){
          // The dialog is shown before the upgrade thread starts, because doUpgrade's UI tasks
          // replace or dismiss it.
          progressDialog = ProgressDialog.show(Main.this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
          backgroundTask = new Runnable() {
            public void run() {
              doUpgrade();
            }};
          Thread bgUpgrade = new Thread(null,backgroundTask,"upgradeBackground");
          bgUpgrade.setPriority(Thread.NORM_PRIORITY);
          bgUpgrade.start();
        } else {
          new AlertDialog.Builder(this)
              .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_network_connection_required)))
              .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_cantUpgrade_tryWithInternetConnection)))
              .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                  finish();
                }
              }).show();
        }
      }
    }
  }
  
  @Override
  public void onDestroy(){
    super.onDestroy();
    // Called after super.onDestroy so a dialog still open is not left behind when the activity
    // goes away.
    dismissProgressDialog();
  }
  
  @Override
  public void onResume(){
    super.onResume();
    // Registers this screen as the app's current activity each time it comes to the front.
    cmApp.currentActivity=this;
  }
  
  @Override
  public void onStart(){
    // Dynamic links are also handled here, not only in onCreate, so the handler runs on each start
    // of the activity.
    super.onStart();
    
    (new DynamicLinksHandler()).handleDynamicLinks(this, this.getIntent());
    
  }
  
  /**
   * Starting value for the horizontal progress bar shown by preSeedTask.
   */
  public static final int ZERO = 0;
  
}
