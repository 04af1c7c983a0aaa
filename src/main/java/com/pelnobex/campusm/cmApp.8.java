package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.AttendanceConfigurationParameters;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.startup.PersonalizationConfigManager;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.LegacyHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Application that holds the app-wide session state shared by activities. It also receives the
 * beacon bootstrap callbacks.
 */
public class cmApp extends Application implements BootstrapNotifier {

    public static Boolean hasShowTutorialPage = false;

    //SimpleCrypto
    public static String INSIGHT_HIT_STARTUP = "YOUR_CONFIG_DECRYPTION_KEY";

    public static Activity currentActivity = null;

    public ArrayList<Object> menu;
    public ArrayList<Object> hpNews;
    public ArrayList<Object> adverts;
    public ArrayList<Object> feeds;
    public ArrayList<Object> currentResources;
    public ArrayList<Object> latestResources;
    public ArrayList<Object> webUIComponents;
    public ArrayList<Object> webUIToolbars;
    public ArrayList<Object> positionsFavourites;
    public ArrayList<Object> availableFeeds;
    public ArrayList<Object> profileGroups;
    public HashMap<String,Object> profileServices;

    public List<Object> userAppRoles;
    public HashMap<String,Object> serviceUsernames;
    public HashMap<String,Object> oAuthTokens;
    public HashMap<String,Object> CMAUTHTokens;
    public HashMap<String,String> startupData;

    public HashMap<String,Object> doneStartup;
    public HashMap<String,Object> profileDoneStartup;

    public Properties defaults = new Properties();
    public FileManager fm;
    public RecentManager recentManager;

    private ArrayList<NotificationActionListener> notificationActionListeners = new ArrayList<NotificationActionListener>();

    public HashMap<String,Object> loccats;
    public HashMap<String, Object> aroundsel = new HashMap<String, Object>();
    public HashMap<String,Object> searchsel = new HashMap<String, Object>();
    public HashMap<String,Object> locationMaps = new HashMap<String, Object>();

    public long currentBgRetryTimeLength = 0;

    public String personId;
    public String profileId;
    public String password;
    public String firstName;
    public String surname;
    public String email;
    public String userType;
    public String optOut;
    public String appIcon;
    public String appName;
    public long availableFeedsLUD;
    public String deviceToken;
    public String androidMarketplaceUrl;
    public String backImage;
    public int alertCount;
    public int downloadCount;
    public boolean hasUsedLDAPProfile;
    public boolean hasUsedOAuthProfile;
    public boolean firstRunWipeSinceUpgradeER;
    public String profilesLastUpdated;
    public String rolesLastUpdated;
    public boolean doneUpgrade;
    public boolean isAttendNotifcationEnable;
    public boolean isGeneralNotificationEnable;
    public boolean hasShowAttendanceWelcomePage=false;

    private String userAddress;
    private String userPropertyCategory;
    private String userPropertyId;
    private String userPostCode;

    public String headerBackgroundStartColor;
    public String headerBackgroundMidColor;
    public String headerBackgroundEndColor;
    public String headerBackgroundDirection;
    public String headerSepColor;
    public String headerTextColor;

    private String webHost;
    private boolean connected = false;

    public DataHelper dh;
    private GoogleApiClient googleApiClient;
    private Handler handler;

    public boolean ATM2_ENABLED = false;

    ArrayList<OnRetrieveCalendarRequestComplete> calendarRequestListeners = new ArrayList<>();
    private ArrayList<Beacon> beaconList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        //Show tutorial page
        hasShowTutorialPage = getSharedPreferences("cmPrefs", 0).getBoolean("hasShowTutorialPage", false);

        FirebaseAnalytics.getInstance(this);

        handler = new Handler();

        // connected only tracks these callbacks. connect() below is asynchronous, so connected
        // stays false until onConnected fires.
        googleApiClient = Utils.buildGoogleApiClient(this, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                connected = true;
            }

            @Override
            public void onConnectionSuspended(int i) {
                connected = false;
            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                Dbg.e("GOOGLEPLAYSERVICES", "Failed to connect, reasoning: " + connectionResult.getErrorCode());
            }
        });
        googleApiClient.connect();

        /* Init our singleton Universal App minions Manager */
        UniversalAppMinionsManager.INSTANCE.init(this);

        PersonalizationConfigManager.INSTANCE.init(this);

        dh = new DataHelper(this);
        fm = new FileManager(this);
        recentManager = new RecentManager(this);

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCurrentLocation();
            }
        });
        // dh must exist before this call because loadState reads menus and feeds through it. The
        // location update posted above runs only after onCreate returns, so it also comes after
        // loadState.
        loadState();
        TTStateManager.INSTANCE.init(this);

        // Beacon setup failures are only logged, so the alarms and upload service below are still
        // set up.
        try {
            new BackgroundPowerSaver(this);
            setupBeaconMonitor();

        } catch (Exception e) {
            e.printStackTrace();
        }

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent beaconServiceIntent = new Intent("com.pelnobex.campusm.barcelona.BEACON_WAKEUP");
        PendingIntent pending = PendingIntent.getBroadcast(this, 77321, beaconServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first wakeup is 120000 ms (2 minutes) from now, then roughly every 2 minutes;
        // inexact timing lets the system batch it. FLAG_CANCEL_CURRENT with a fixed request code
        // means each launch replaces the alarm rather than adding another.
        manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 120000L, 120000L, pending);

        /*
         *	setup recurring alarms to process the background queue incase the user
         *	just doesn't use the app
         */
        Intent bgQueueServiceIntent = new Intent("com.pelnobex.campusm.START_BACKGROUND_QUEUE");
        PendingIntent pending2 = PendingIntent.getBroadcast(this, 8839, bgQueueServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // 60 * 1000 * 15 = 900000 ms, so the queue is processed about every 15 minutes.
        manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + (60 * 1000 * 15), (60 * 1000 * 15), pending2);

        // shorten any pending background retry delay
        if (currentBgRetryTimeLength > 0) {
            currentBgRetryTimeLength = 1;
            saveState();
        }
        UploadServiceConnection sc = new UploadServiceConnection(this);
        Intent intent = new Intent(this, UploadQueueService.class);
        bindService(intent, sc, BIND_AUTO_CREATE);
        AttendanceConfigurationParameters.initializeAttendanceConfigParameters("attendance", "attendance-student", "attendance-lecturer");
        AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(this);
        // Relies on the profileId that loadState restored above.
        if (attendanceV2DataHelper.getConfigDataForATM2(profileId) != null)
            ATM2_ENABLED = true;

        JobManager.create(this).addJobCreator(new campusMJobCreator());
    }

    /**
     * Maps JobManager tags to job instances. Returning null for an unknown tag tells JobManager
     * this creator cannot build that job.
     */
    public class campusMJobCreator implements JobCreator {

        @Nullable
        @Override
        public Job create(@NonNull String jobTag) {

            switch (jobTag) {

                case "job_update_locations" : return new LocationUpdateAndroidJob();

                case "job_update_pocketguide" : return new PocketGuideUpdateAndroidJob();

                default: return null;
            }
        }
    }

    /**
     * Does nothing unless the current activity is a FragmentHolder, which also covers the case
     * where it is null.
     */
    public void loadHomePage(){
        if(cmApp.currentActivity instanceof FragmentHolder){
            ((FragmentHolder)cmApp.currentActivity).loadHomePage();
        }
    }

    public void loadBlankUrl(){
        if(cmApp.currentActivity instanceof FragmentHolder){
            ((FragmentHolder)cmApp.currentActivity).loadBlankHomePage();
        }
    }

    public void loadDefaults(){
        try{
            InputStream in=getResources().openRawResource(R.raw.defaults);
            defaults.load(in);
        }catch(Resources.NotFoundException nfe){
            nfe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
        // With no DC URL the full URLs come from resources. Otherwise the resource values are
        // relative paths appended to the DC URL.
        if(getDcUrl().equals("")){
            defaults.put("baseURL", SimpleCrypto.decryptAES(getResources().getString(R.string.URL_PLATFORM), INSIGHT_HIT_STARTUP));
            defaults.put("addonURL", SimpleCrypto.decryptAES(getResources().getString(R.string.URL_ADDONS), INSIGHT_HIT_STARTUP));
            defaults.put("insightBaseURL", SimpleCrypto.decryptAES(getResources().getString(R.string.URL_INSIGHT), INSIGHT_HIT_STARTUP));
            defaults.put("termsOfUse", SimpleCrypto.decryptAES(getResources().getString(R.string.URL_TERMS), INSIGHT_HIT_STARTUP));
        }else{
            defaults.put("baseURL", getDcUrl() + SimpleCrypto.decryptAES(getResources().getString(R.string.URL_PLATFORM_RELATIVE), INSIGHT_HIT_STARTUP));
            defaults.put("addonURL", getDcUrl() + SimpleCrypto.decryptAES(getResources().getString(R.string.URL_ADDONS_RELATIVE), INSIGHT_HIT_STARTUP));
            defaults.put("insightBaseURL", getDcUrl() + SimpleCrypto.decryptAES(getResources().getString(R.string.URL_INSIGHT_RELATIVE), INSIGHT_HIT_STARTUP));
            defaults.put("termsOfUse", getDcUrl() + SimpleCrypto.decryptAES(getResources().getString(R.string.URL_TERMS_RELATIVE), INSIGHT_HIT_STARTUP));
        }

        defaults.put("orgCode", SimpleCrypto.decryptAES(getOrgCode(this), INSIGHT_HIT_STARTUP));
        defaults.put("orgMobilePassword", SimpleCrypto.decryptAES(getOrgPassword(this), INSIGHT_HIT_STARTUP));

        // These two read values loaded from R.raw.defaults, so they must follow defaults.load. If
        // the raw resource failed to load, they read whatever defaults already held.
        defaults.put("authBasicUser", SimpleCrypto.decryptAES(defaults.getProperty("authBasicUser"), INSIGHT_HIT_STARTUP));
        defaults.put("authBasicPass", SimpleCrypto.decryptAES(defaults.getProperty("authBasicPass"), INSIGHT_HIT_STARTUP));

        defaults.put("campusmUrlSchemeForProductScreens", getResources().getString(R.string.campusmUrlSchemeForProductScreens));
    }

    /**
     * Synchronized so concurrent reloads don't interleave their field writes. Defaults load first
     * because the retry length below reads from them.
     */
    public synchronized void loadState(){

        //load all the default properties
        loadDefaults();

        SharedPreferences sp = getSharedPreferences("cmPrefs",0);

        personId = sp.getString("personId", "");
        profileId = sp.getString("profileId", "");
        password = sp.getString("password", "");
        firstName = sp.getString("firstName", "");
        surname = sp.getString("surname", "");
        email = sp.getString("email", "");
        optOut = sp.getString("optOut", "");
        // A failed decrypt is logged and leaves deviceToken at its previous value.
        try {
            deviceToken = EncryptionHelper.decryptText(sp.getString("deviceToken", ""));
        }
        catch (Exception e ) {
            Dbg.e("cmApp : ", "Exception while retrieveing deviceToken", e);
        }
        userType = sp.getString("userType", "");
        alertCount = sp.getInt("alertCount", 0);
        downloadCount = sp.getInt("downloadCount", 0);
        availableFeedsLUD = sp.getLong("availableFeedsLUD", 0);
        appIcon = sp.getString("appIcon", "");
        appName = sp.getString("appName", "");
        androidMarketplaceUrl = sp.getString("androidMarketplaceUrl", "");
        webHost = sp.getString("webHost", "");
        hasUsedLDAPProfile = sp.getBoolean("hasUsedLDAPProfile", false);
        hasUsedOAuthProfile = sp.getBoolean("hasUsedOAuthProfile", false);
        profilesLastUpdated = sp.getString("profilesLastUpdated", "");
        rolesLastUpdated = sp.getString("rolesLastUpdated", "");
        doneUpgrade = sp.getBoolean("doneUpgrade", false);
        firstRunWipeSinceUpgradeER = sp.getBoolean("firstRunWipeSinceUpgradeER", false);
        isAttendNotifcationEnable = sp.getBoolean("NOTIFICATION_SOUND",true);
        isGeneralNotificationEnable = sp.getBoolean("GENERAL_NOTIFICATION_SOUND",false);
        headerBackgroundStartColor = sp.getString("headerBackgroundStartColor", "");
        headerBackgroundMidColor = sp.getString("headerBackgroundMidColor", "");
        headerBackgroundEndColor = sp.getString("headerBackgroundEndColor", "");
        headerBackgroundDirection = sp.getString("headerBackgroundDirection", "");
        headerSepColor = sp.getString("headerSepColor", "");
        backImage = sp.getString("backImage", "");
        headerTextColor = sp.getString("headerTextColor", "");
        hasShowAttendanceWelcomePage=sp.getBoolean("hasShowAttendanceWelcomePage",false);
        try {
            // parseLong runs even when a stored value exists, so a missing or non-numeric
            // bgQueueRetryTime default throws and leaves the retry length at 0. The default is in
            // seconds: "30" gives 30 * 1000 = 30000 ms.
            currentBgRetryTimeLength = sp.getLong("currentBgRetryTimeLength", Long.parseLong((String) defaults.get("bgQueueRetryTime")) * 1000);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            currentBgRetryTimeLength = 0;
        }

        userAddress = getUserAddress();
        userPostCode = getUserPostcode();
        userPropertyId = getUserPropertyID();
        userPropertyCategory = getUserPropertyCategory();
        // Nothing below is loaded without a personId, and the profile-scoped lists also need a
        // profileId. Skipped fields keep their previous values, which are null on first load for
        // most of them. serviceUsernames, oAuthTokens and CMAUTHTokens are never left null once
        // this block runs.
        if (null != personId && !personId.equals("")) {
            if (null != profileId && !profileId.equals("")) {
                menu = dh.getMenuItems(profileId);
                hpNews = dh.gethpNewsItems(profileId);
                adverts = dh.getAdvertItems(profileId);
                feeds = dh.getFeedsItems(profileId);
                currentResources = dh.getCurrentResources(profileId);
                latestResources = dh.getLatestResources(profileId);
                startupData = dh.getStartupData(profileId);
            }
            webUIComponents = loadArrayListState("cm03", true);
            serviceUsernames = loadHashMapState("cm08", true);
            if (null == serviceUsernames) {
                serviceUsernames = new HashMap<>();
            }

            oAuthTokens = loadHashMapState("cm29", true);
            if (null == oAuthTokens) {
                oAuthTokens = new HashMap<>();
            }

            CMAUTHTokens = loadHashMapState("cm31", true);
            if (null == CMAUTHTokens) {
                CMAUTHTokens = new HashMap<>();
            }

            webUIToolbars = loadArrayListState("cm09", true);
            positionsFavourites = loadArrayListState("cm12", true);
            loccats = loadHashMapState("cm16", true);
            aroundsel = loadHashMapState("cm17", true);
            searchsel = loadHashMapState("cm18", true);
            locationMaps = loadHashMapState("cm19", true);
            ArrayList<Object> alertsTemp = loadArrayListState("cm20", true);
            if(null == alertsTemp){
                alertsTemp = new ArrayList<Object>();
            }
            // Alerts still held in the cm20 file are moved into the database once. The
            // forceAlertsUpgrade flag sends this path through even when there is nothing to move.
            boolean needToUpgradeAlerts = (alertsTemp.size() > 0);
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("forceAlertsUpgrade", false) || needToUpgradeAlerts){
                if(alertsTemp.size() > 0){
                    ArrayList<Alert> alertsObjs = new ArrayList<Alert>();
                    for(HashMap<String, String> e : (ArrayList<HashMap<String,String>>)(ArrayList<?>)alertsTemp){
                        alertsObjs.add(new Alert(e));
                    }
                    getDataHelper().removeAlerts(null);
                    getDataHelper().insertAlerts(alertsObjs);
                }
                // The flag is cleared and cm20 is rewritten empty so the move happens only once.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("forceAlertsUpgrade", false).apply();
                alertsTemp.clear();
                saveArrayListState(alertsTemp, "cm20", true);
            }
            boolean alertsFirstInit = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("doneInitialCheckForAlerts",false);
            // After a move alertsTemp is also empty, so a first fetch can still start here. It
            // runs on its own thread because loadState is called from onCreate on the main thread.
            if(alertsTemp.size() == 0 && !alertsFirstInit){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateAlerts();
                    }
                }).start();
            }

            availableFeeds = loadArrayListState("cm22", true);
            profileGroups = loadArrayListState("cm25", true);
            userAppRoles = loadArrayListState("cm26", true);
            doneStartup = loadHashMapState("cm27", true);
            profileDoneStartup = loadHashMapState("cm28", true);
            profileServices = loadHashMapState("cm30", true);

            // One-time move of the older cm07 menu into profileServices under "_" + profileId.
            // Deleting cm07.bin stops this from running again on the next load.
            ArrayList<Object> menuTemp = loadArrayListState("cm07", true);
            if (null != menuTemp){
                if(null == profileServices){
                    profileServices = new HashMap<>();
                }
                profileServices.put("_"+profileId, menuTemp);
                new File(getFilesDir() + File.separator + "cm07.bin").delete();
            }
            // Normalise every profile's services so each value is a list of maps. A value that
            // deserialised as one map becomes a one-element list, and anything that is neither a
            // map nor a list becomes an empty list.
            if(null != profileServices){
                // Values are replaced with put on keys that already exist, which is not a
                // structural change, so iterating keySet stays valid. Adding or removing a key
                // inside this loop would throw ConcurrentModificationException.
                for (String key : profileServices.keySet()) {
                    if(profileServices.get(key) instanceof HashMap<?, ?>){//if for some reason its disovered to be a hashmap make it a list
                        ArrayList<HashMap<String, Object>> fallbackProfileServices = new ArrayList<>();
                        fallbackProfileServices.add((HashMap<String, Object>)profileServices.get(key));
                        profileServices.put(key, fallbackProfileServices);
                    }
                    if(profileServices.get(key) instanceof ArrayList<?>){
                        ArrayList<HashMap<String, Object>> fixableMenuList = (ArrayList<HashMap<String, Object>>)(ArrayList<?>) profileServices.get(key);
                        if(null != fixableMenuList){
                            for(int i=0;i<fixableMenuList.size();i++){
                                // An item wrapped as {"HashMap": item} is unwrapped to the item
                                // itself.
                                if((fixableMenuList.get(i) instanceof HashMap<?, ?>) && ((HashMap<String, Object>)fixableMenuList.get(i)).containsKey("HashMap")){
                                    fixableMenuList.set(i, (HashMap<String, Object>)((HashMap<String, Object>)fixableMenuList.get(i)).get("HashMap"));
                                }
                                // A single sub-item deserialises as a map. Replace it with a
                                // one-element list holding its "HashMap" entry so callers can
                                // always iterate sitems as a list.
                                if (((HashMap<String, Object>)fixableMenuList.get(i)).get("sitems") instanceof HashMap<?, ?>) {
                                    ArrayList<Object> fallbackSitemsList = new ArrayList<>();
                                    fallbackSitemsList.add(((HashMap<String, Object>) ((HashMap<String, Object>) fixableMenuList.get(i)).get("sitems")).get("HashMap"));
                                    ((HashMap<String, Object>) fixableMenuList.get(i)).put("sitems", fallbackSitemsList);
                                }
                            }
                        }
                    } else {
                        profileServices.put(key, new ArrayList<HashMap<String, Object>>());
                    }
                }
            }
        }
    }

    public ArrayList<Object> loadArrayListState(String key, boolean isFile){
        ArrayList<Object> rtn;
        String xmlData = "";
        try{
            xmlData = readStoredState(key, isFile);

            SAXReader reader = new SAXReader();
            reader.setMergeAdjacentText(true);
            Document xml = reader.read(new StringReader(xmlData));
            HashMap<String, Object> result = new HashMap<String, Object>();
            NetworkHelper.dom4jExploreSerialisedXML(xml.getRootElement(), result, false);

            // A list with one entry deserialises as a map rather than a list, so its "ArrayItem"
            // or "HashMap" child is wrapped in a one-element list. A map with neither child gives
            // an empty list.
            if(result.get(key) instanceof ArrayList<?>){
                rtn = (ArrayList<Object>) result.get(key);
            }else{
                rtn = new ArrayList<Object>();
                if (result.get(key) instanceof HashMap<?,?>) {
                    HashMap<String, Object> resultTemp = (HashMap<String, Object>) result.get(key);
                    if (resultTemp.containsKey("ArrayItem")) {
                        rtn.add(((HashMap<String, Object>) result.get(key)).get("ArrayItem"));
                    } else if (resultTemp.containsKey("HashMap")) {
                        rtn.add(((HashMap<String, Object>) result.get(key)).get("HashMap"));
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            //try old method
            if(null != xmlData && !xmlData.equals("")){
                rtn = LegacyHelper.LEGACY_loadArrayListState(key, xmlData);
            }else{
                rtn = LegacyHelper.UPGRADE_loadArrayListState(this, key, isFile);
            }
        }
        return rtn;
    }

    public HashMap<String, Object> loadHashMapState(String key, boolean isFile){
        HashMap<String, Object> rtn;
        try{
            String xmlData = readStoredState(key, isFile);

            SAXReader reader = new SAXReader();
            reader.setMergeAdjacentText(true);
            Document xml = reader.read(new StringReader(xmlData));
            HashMap<String, Object> result = new HashMap<String, Object>();
            NetworkHelper.dom4jExploreSerialisedXML(xml.getRootElement(), result, false);

            rtn = ((HashMap<String, Object>)result.get(key));
            // Older files hold the map entries at the top level instead of under key, so the whole
            // result is returned. An empty result leaves rtn null, and callers must handle that.
            if(null == rtn && result.size() > 0){//handle old formatting
                rtn = result;
            }

        }catch(Exception e){
            // Any read, parse or cast failure falls back to the upgrade loader.
            rtn =  LegacyHelper.UPGRADE_loadHashMapState(this, key, isFile);
        }
        return rtn;
    }

    /**
     * Listeners are called on the caller's thread, in the order they were added.
     */
    public void notifyRetrieveCalendarStarted() {
        for (int i = 0; i < calendarRequestListeners.size(); i++) {
            calendarRequestListeners.get(i).onRetrieveCalendarStarted();
        }
    }

    public void notifyRetrieveCalendarComplete() {
        for (int i = 0; i < calendarRequestListeners.size(); i++) {
            calendarRequestListeners.get(i).onRetrieveCalendarComplete();
        }
    }
}
