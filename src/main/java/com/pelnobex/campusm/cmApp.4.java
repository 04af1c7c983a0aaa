package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.RateUsManager;
import com.pelnobex.campusm.util.StartupHelper;
import com.pelnobex.campusm.util.TrackEventsHelper;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Application-wide session state shared by every activity: login identity, startup data, branding
 * and cached server lists. It implements BootstrapNotifier so it can receive beacon region
 * callbacks.
 */
public class cmApp extends Application implements BootstrapNotifier {
    /**
     * Static and boxed. It is reset to false on logout together with the stored preference of the
     * same name.
     */
    public static Boolean hasShowTutorialPage = false;
    public String personId;
    public String profileId;
    public String password;
    public String email;
    public HashMap<String, String> startupData;
    public HashMap<String, Object> doneStartup;
    public HashMap<String, Object> profileDoneStartup;
    public ArrayList<Object> menu;
    public HashMap<String, Object> serviceUsernames; //to store service usernames
    public HashMap<String, Object> oAuthTokens; //to store oAuthTokens
    public HashMap<String, Object> CMAUTHTokens; //to store CMAUTH tokens

    public List<Object> userAppRoles; //to store roles for the profile
    public boolean hasUsedLDAPProfile;
    public boolean hasUsedOAuthProfile;
    public String userType;
    public Properties defaults = new Properties();
    public boolean hasShowAttendanceWelcomePage = false;

    public String profilesLastUpdated;
    public String rolesLastUpdated;

    public boolean isAdvRotate = true;

    public DataHelper dh;

    public int alertCount;
    public int downloadCount;

    public HashMap<String, Object> profileServices; //to store services
    public ArrayList<Object> adverts;

    public ArrayList<Object> profileGroups;

    public String headerTextColor;
    public String headerBackgroundStartColor;
    public String headerBackgroundEndColor;
    public String headerBackgroundMidColor;
    public String headerBackgroundDirection;
    public String headerSepColor;
    public String appIcon;
    public String appName;
    public String welcomeMessage;
    public String androidMarketplaceUrl;
    public String backImage;
    private String webHost;

    private String notificationCategory = "";
    /**
     * Reset to 0 on logout.
     */
    public long calendarLUD = 0;

    /**
     * Maps a language id to a map of uid to text. It stays null until the first successful profile
     * list, and because it is static it is shared by all instances.
     */
    public static HashMap<String,HashMap<String,String>> fullLanguagePack  = null;

    // recent manager
    public RecentManager recentManager;

    private BeaconParser beaconParser;
    private BeaconManager beaconManager;

    private boolean currentlyInForeground = false;
    private ArrayList<Beacon> monitoredBeacons = new ArrayList<Beacon>();


    @Override
    public void didExitRegion(Region region) {
        //Note: Compulsory in the interface
        try{
            Dbg.v("BEACONS","Did Exit Region for " + region);

            // All range notifiers are removed, not only those for the exited region. Any failure
            // is only logged.
            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.removeAllRangeNotifiers();

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    AlertDialog alertDialog;

    public void dismissPasswordPromptForStartupNotAuthorising() {
        if(alertDialog!=null) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set to null even if dismiss throws, so a later call does nothing.
            alertDialog = null;
        }
    }


    /**
     * Returns the server's current profile id. It returns null on no response, a fault, a response
     * without getCurrentProfileResponse, or any exception.
     */
    public String doGetCurrentProfile(Activity activity){
        try{
            ServiceConnect sc1 = new ServiceConnect();
            Document doc = DocumentHelper.createDocument();
            Namespace ns=new Namespace("","http://campusm.gw.com/campusm");
            Element root = doc.addElement(new QName("getCurrentProfileRequest", ns));

            NetworkHelper.createdom4jElementWithContent(root,"orgCode",cmApp.getOrgCode(this));
            NetworkHelper.createdom4jElementWithContent(root,"orgMobilePassword",cmApp.getOrgPassword(this));
            NetworkHelper.createdom4jElementWithContent(root,"personId",personId);

            if(userType!=null){
                NetworkHelper.createdom4jElementWithContent(root,"userType",userType);
            }
            sc1.app = this;
            sc1.dom4jpayload = doc;
            String url = cmApp.getBaseUrl(this);
            url += "/getCurrentProfile";
            sc1.url = url;
            // callService returns only after the request completes, so this method is meant for a
            // worker thread. That is why the fault dialog is posted with runOnUiThread.
            final HashMap<String,Object> response = sc1.callService();

            //check for fault strings
            if(response==null){
                return null;
            }
            if(response.get("faultstring")!=null){
                // activity must be non-null. Otherwise this call throws, the catch below swallows
                // it, and null is returned.
                if(!activity.isFinishing()) {
                    Runnable doReportError = new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(activity)
                                    .setMessage((String) response.get("faultstring"))
                                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
                                    .show();
                        }
                    };
                    activity.runOnUiThread(doReportError);
                }
                return null;
            }

            if(response.get("getCurrentProfileResponse")!=null){
                HashMap profileRespose = (HashMap) response.get("getCurrentProfileResponse");

                String retProfileId = (String) profileRespose.get("profileId");
                return retProfileId;

            }


        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the profile list and applies branding, profile groups, tutorials and language packs
     * from it. It returns true only when listAvailableProfilesResponse was present and fully
     * processed.
     */
    public boolean doGetListProfiles(Activity activity){
        try{
            ServiceConnect sc1 = new ServiceConnect();
            Document doc = DocumentHelper.createDocument();

            Namespace ns=new Namespace("","http://campusm.gw.com/campusm");
            Element root = doc.addElement(new QName("listAvailableProfilesRequest", ns));

            NetworkHelper.createdom4jElementWithContent(root,"orgCode",cmApp.getOrgCode(this));
            NetworkHelper.createdom4jElementWithContent(root,"orgMobilePassword",cmApp.getOrgPassword(this));
            NetworkHelper.createdom4jElementWithContent(root,"platform","ANDROID");
            // The configured device property is kept only if reading the Build fields throws.
            String deviceModel = defaults.getProperty("device");
            try{
                deviceModel = Build.MANUFACTURER +" "+ Build.MODEL;
            }catch(Exception e){
                e.printStackTrace();
            }
            NetworkHelper.createdom4jElementWithContent(root,"deviceModel",deviceModel);

            Dbg.d("STARTUP", "Device: " + deviceModel);

            //send the callback type that was configured
            String oAuthCallbackType = defaults.getProperty("oAuthCallbackType");
            // The callback type is sent only when it is configured and non-empty.
            if (oAuthCallbackType != null && oAuthCallbackType.length()>0) NetworkHelper.createdom4jElementWithContent(root, "oAuthCallbackURLType", oAuthCallbackType);

            NetworkHelper.createdom4jElementWithContent(root,"clientVersion","9.21.2");

            sc1.app = this;
            sc1.dom4jpayload = doc;
            String url = cmApp.getBaseUrl(this);
            url += "/listAvailableProfiles";
            sc1.url = url;
            final HashMap<String,Object> response = sc1.callService();

            //check for fault strings
            if(response==null){
                return false;
            }
            if(response.get("faultstring")!=null){
                // activity may be null here, for example during a background refresh. In that case
                // the fault is not shown, but false is still returned.
                if(activity!=null) {
                    if (!activity.isFinishing()) {
                        Runnable doReportError = new Runnable() {
                            public void run() {
                                // The dialog is shown only when faultstring is a String. Any other
                                // value is dropped silently.
                                if(response.get("faultstring") instanceof String) {
                                    new AlertDialog.Builder(activity)
                                            .setMessage((String) response.get("faultstring"))
                                            .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
                                            .show();
                                }
                            }
                        };
                        activity.runOnUiThread(doReportError);
                    }
                }
                return false;
            }

            if(response.get("listAvailableProfilesResponse")!=null){
                HashMap parsedRespose = (HashMap) response.get("listAvailableProfilesResponse");

                // An empty string is passed on when the server sends no logLevel.
                String logLevel = "";

                if(parsedRespose.get("logLevel")!=null) {
                    Object parsedLogLevel = parsedRespose.get("logLevel");
                    logLevel = parsedLogLevel.toString();
                }
                TrackEventsHelper.setStartupLogLevel(logLevel);

                appIcon = (String) parsedRespose.get("icon");
                appName = (String) parsedRespose.get("appName");
                welcomeMessage = (String) parsedRespose.get("welcomeMessage");
                androidMarketplaceUrl = (String) parsedRespose.get("androidMarketplaceUrl");
                webHost = (String) parsedRespose.get("webHost");
                setAccessiblityEnabled((String)parsedRespose.get("androidAccessibilitySupport"));

                // If headerColors is absent, the get on the next line throws. The outer catch then
                // returns false, and the fields assigned above keep their new values.
                HashMap headerColors = (HashMap) parsedRespose.get("headerColors");
                headerBackgroundStartColor = (String) headerColors.get("headerBackgroundStartColor");
                headerBackgroundMidColor = (String) headerColors.get("headerBackgroundMidColor");
                headerBackgroundEndColor = (String) headerColors.get("headerBackgroundEndColor");
                headerBackgroundDirection = (String) headerColors.get("headerBackgroundDirection");
                headerSepColor = (String) headerColors.get("headerSepColor");
                backImage = (String) headerColors.get("backImage");
                headerTextColor = (String) headerColors.get("headerTextColor");

                // The parsed response holds either a list, for repeated elements, or a map that
                // wraps a single entry under the singular key. Both forms become a list, and a
                // missing element becomes an empty list. The same rule is applied to tutorials,
                // language packs and mappings below.
                if(parsedRespose.get("profileGroups") instanceof ArrayList) {
                    profileGroups = (ArrayList) parsedRespose.get("profileGroups");
                }else if(parsedRespose.get("profileGroups") instanceof HashMap) {
                    ArrayList profileGroupsAL = new ArrayList();
                    HashMap tempMap = (HashMap) parsedRespose.get("profileGroups");
                    profileGroupsAL.add(tempMap.get("profileGroup"));
                    profileGroups = profileGroupsAL;
                }else{
                    profileGroups = new ArrayList<Object>();
                }
                // Runs after profileGroups has been replaced, so pruning works against the list
                // just received.
                pruneRecentProfiles();

                ArrayList profileTutorialsAL;
                if(parsedRespose.get("profileTutorials") instanceof ArrayList) {
                    profileTutorialsAL = (ArrayList) parsedRespose.get("profileTutorials");
                }else if(parsedRespose.get("profileTutorials") instanceof HashMap) {
                    profileTutorialsAL = new ArrayList();
                    HashMap tempMap = (HashMap) parsedRespose.get("profileTutorials");
                    // Unlike the other lists, the wrapped tutorial map is unwrapped here before it
                    // is added, so the list always holds tutorial maps.
                    tempMap = (HashMap) tempMap.get("profileTutorial");
                    profileTutorialsAL.add(tempMap);
                }else{
                    profileTutorialsAL = new ArrayList<Object>();
                }

                cacheTutorials(profileTutorialsAL);

                storeStartupFlows();

                ArrayList languagePacks;
                if(parsedRespose.get("languagePacks") instanceof ArrayList) {
                    languagePacks = (ArrayList) parsedRespose.get("languagePacks");
                }else if(parsedRespose.get("languagePacks") instanceof HashMap) {
                    languagePacks = new ArrayList();
                    HashMap tempMap = (HashMap) parsedRespose.get("languagePacks");
                    languagePacks.add(tempMap.get("languagePack"));
                }else{
                    languagePacks = new ArrayList();
                }

                // The whole pack is built in a local map and assigned to the static field only
                // once it is complete. Readers never see a partly filled pack.
                HashMap<String,HashMap<String,String>> tempFLP = new  HashMap<String,HashMap<String,String>>();

                for(int i=0;i<languagePacks.size();i++){

                    HashMap<String,String>mapElements = new HashMap<String,String>();
                    HashMap<String,Object> languagePack = (HashMap) languagePacks.get(i);
                    String languageID = (String)languagePack.get("id");

                    ArrayList mappings;
                    if(languagePack.get("mappings") instanceof ArrayList) {
                        mappings = (ArrayList) languagePack.get("mappings");
                    }else if(languagePack.get("mappings") instanceof HashMap) {
                        mappings = new ArrayList();
                        HashMap tempMap = (HashMap) languagePack.get("mappings");
                        mappings.add(tempMap.get("mapping"));
                    }else{
                        mappings = new ArrayList();
                    }

                    for(int index=0; index < mappings.size(); index ++){
                        HashMap<String,Object> lnk = (HashMap) mappings.get(index);
                        String k = (String)lnk.get("uid");
                        String v = (String)lnk.get("text");
                        // If a uid repeats within one pack, the later text replaces the earlier
                        // one. A repeated language id also replaces the earlier pack.
                        mapElements.put(k,v);
                    }

                    tempFLP.put(languageID,mapElements);
                }

                fullLanguagePack = tempFLP;

                //FOR SQL DB:
                dh.deleteAllLanguagePack();
                dh.insertFullLanguagePack();

                SharedPreferences settings = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
                // The flag is written only after the insert call returns. A throw above reaches
                // the outer catch and leaves the flag unset.
                settings.edit().putBoolean("hasFinishedInsert", true).apply();


                // The instanceof test already excludes null. Only a FragmentHolder gets its
                // settings fragment refreshed, and that refresh runs on the UI thread.
                if(activity != null && activity instanceof FragmentHolder){
                    final FragmentHolder holder = (FragmentHolder)activity;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.forceSettingFragmentFreshOnMainThread();
                        }
                    });
                }

                return true;
            }


        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public void doGetListProfilesAndRoles(Activity activity, boolean shouldRefresh){
        // Roles are synced even when the profile list call fails, because its boolean result is
        // ignored.
        doGetListProfiles(activity);
        syncRoles(activity, shouldRefresh);
    }


    public void doLogout(Activity activity){
        //Remove all the cache for the logged
        WebStorage.getInstance().deleteAllData();
        HomeWeb.clearWebViewCache(getApplicationContext().getCacheDir().getAbsolutePath());
        this.deleteCacheDir();

        TTMain.INSTANCE.clearData(this);
        AttendanceNotificationManagerV2.cancelV2Notifications(this);

        dh.deleteAllStartupData();
        dh.deleteAllAEK();
        dh.deleteAllInsight();
        dh.deleteAllLanguagePack();
        dh.deleteCalendarData();
        dh.removeAllProfileAddress();
        dh.deleteAttendanceData();
        dh.deleteAttendanceV2Data();
        dh.deleteTileComponentsData();
        recentManager.deleteAllRecentData();

        SharedPreferences settings = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("hasShowTutorialPage", false);
        editor.putBoolean("hasUsedLDAPProfile",false);
        editor.putBoolean("hasUsedOAuthProfile",false);
        editor.remove("_prefCheckInSinceLastAutoPrompt");
        editor.remove("NOTIFICATION_SOUND");
        editor.remove("hasShowAttendanceWelcomePage");
        editor.remove("_shouldCheckLocation");
        editor.remove("_shouldCheckStorage");
        editor.remove("_shouldCheckCameraAndStorage");
        editor.remove("_permission_to_capture_location");
        editor.remove("USER_AUTHENTICATION_SUCCESSFULL");
        editor.remove("BIOMETRIC_ENABLED_FROM_STARTUP");
        editor.remove("USER_ENABLED_BIOMETRIC");
        editor.remove("BIOMETRICS_FIRSTRUN");
        editor.remove(StartupHelper.LAST_LOGIN_DATE);
        editor.apply();
        hasShowTutorialPage = false;
        hasUsedLDAPProfile = false;
        hasUsedOAuthProfile = false;
        dh.removeBeaconSeenTimes();
        dh.removeNotifiedEventRefs();

        // profileId is still set at this point and is needed by these two calls. They must stay
        // above the line that clears profileId.
        dh.removeAttendancePreferences(profileId);
        ModuleSettingHelper.deleteModuleSetting(this,profileId);
        NotificationManager nm = (NotificationManager)this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        nm.cancel(9920);

        personId = null;
        userAppRoles = null;
        profileId = null;
        password = null;
        email = null;
        webHost = null;
        startupData = null;
        doneStartup = null;
        profileDoneStartup = null;
        isAdvRotate = false;
        calendarLUD = 0;

        profilesLastUpdated = null;
        // Reset to the configured default rather than null, unlike profilesLastUpdated.
        rolesLastUpdated = defaults.getProperty("defaultLastUpdated");

        hasShowAttendanceWelcomePage = false;

        //ending life of session cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        this.deleteDatabase("webview.db");
        this.deleteDatabase("webviewCache.db");
        // clearCache is an instance method, so a throwaway WebView is created only to reach the
        // shared cache. Passing true also removes files on disk.
        WebView webView = new WebView(this);
        webView.clearCache(true);


        if(serviceUsernames != null) {
            SharedPreferences pref = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();

            // The keys of serviceUsernames double as keys in cmPrefs. Each preference is removed
            // by the same key, and iterator.remove empties the map in the same pass without a
            // ConcurrentModificationException.
            Iterator iterator = serviceUsernames.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry) iterator.next();
                edit.remove((String) pairs.getKey());
                iterator.remove();
            }
            edit.apply();
        }

        if(oAuthTokens != null) {
            SharedPreferences pref = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();

            Iterator iterator = oAuthTokens.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry) iterator.next();
                edit.remove((String) pairs.getKey());
                iterator.remove();
            }
            edit.apply();
        }


        // The maps are replaced with empty ones rather than null, so later code can use them
        // without a null check.
        serviceUsernames = new HashMap<String, Object>();
        oAuthTokens = new HashMap<String, Object>();
        CMAUTHTokens = new HashMap<String, Object>();

        profileServices = null;

        // Called after every session field has been cleared, so the saved state reflects the
        // logged-out user.
        saveState();

        dh.removeBeaconSeenTimes();
        RateUsManager.INSTANCE.clear(this);
        SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor usbd = user.edit();
        // This clears the default preferences file entirely. cmPrefs is separate and only loses
        // the keys listed above.
        usbd.clear();
        usbd.apply();
        FragmentHolder.notAuthorisingOnStartUp = false;
        dh.removeStartupFlows();

        Intent intent = new Intent(activity, Main.class);
        // CLEAR_TASK together with NEW_TASK discards the whole back stack, so Main becomes the
        // only activity. activity must be non-null.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        activity.finish();
    }


    public void doPreSeedImages(Context context, ProgressDialog pDialog){
        int totalPreSeedCount = 0;
        int totalPreSeedCountCurrent = 0;
        ImageLoader mImageLoader = new ImageLoader(context, 320); //Creates the image renderer
        // Starts at 5 to reserve one progress step for each header image below (header, logo,
        // background, list, grid). For example, 10 menu items and 3 adverts give 18 steps, so the
        // first step sets progress to (int)(1/18*100) = 5 and the last sets it to 100.
        double totalMenu = 5;
        double totalImages = 0;
        if(menu!=null){
            totalMenu += menu.size();
        }
        if(adverts!=null){
            totalImages += adverts.size();
        }
        totalPreSeedCount = (int) (totalMenu + totalImages);

        // startupData must be non-null before this method runs. Each of the five header images
        // counts toward progress whether or not it has a URL, which keeps the count in step with
        // the 5 reserved above.
        if(startupData.get("v3HeaderImage") != null && !startupData.get("v3HeaderImage").equals("")){
            totalPreSeedCountCurrent++;
            mImageLoader.LoadImage(startupData.get("v3HeaderImage"), 320); //Load the header image into the cache
        }else{
            totalPreSeedCountCurrent++;
        }

        pDialog.setProgress((int) ((totalPreSeedCountCurrent * 1.0/totalPreSeedCount) * 100 )); //update the progress

        if(startupData.get("v3HeaderLogoImage") != null && !startupData.get("v3HeaderLogoImage").equals("")){
            totalPreSeedCountCurrent++;
            mImageLoader.LoadImage(startupData.get("v3HeaderLogoImage"), 320); //Load the header logo image into the cache
        }else{
            totalPreSeedCountCurrent++;
        }

        pDialog.setProgress((int) ((totalPreSeedCountCurrent * 1.0/totalPreSeedCount) * 100 )); //update the progress
        if(startupData.get("v3BGroundImage") != null && !startupData.get("v3BGroundImage").equals("")){
            totalPreSeedCountCurrent++;
            mImageLoader.LoadImage(startupData.get("v3BGroundImage"), 320); //Load the background image into the cache
        }else{
            totalPreSeedCountCurrent++;
        }

        pDialog.setProgress((int) ((totalPreSeedCountCurrent * 1.0/totalPreSeedCount) * 100 )); //update the progress
        if(startupData.get("v3ListImage") != null && !startupData.get("v3ListImage").equals("")){
            totalPreSeedCountCurrent++;
            mImageLoader.LoadImage(startupData.get("v3ListImage"), 35); //Load the list image into the cache
        }else{
            totalPreSeedCountCurrent++;
        }

        pDialog.setProgress((int) ((totalPreSeedCountCurrent * 1.0/totalPreSeedCount) * 100 )); //update the progress
        if(startupData.get("v3GridImage") != null && !startupData.get("v3GridImage").equals("")){
            totalPreSeedCountCurrent++;
            mImageLoader.LoadImage(startupData.get("v3GridImage"), 35); //Load the grid image into the cache
        }else{
            totalPreSeedCountCurrent++;
        }

        pDialog.setProgress((int) ((totalPreSeedCountCurrent * 1.0/totalPreSeedCount) * 100 )); //update the progress
        if(menu!=null){
            for(int i=0;i<menu.size();i++){
                HashMap<String, Object> item = (HashMap<String, Object>) menu.get(i);
                if(item != null) {
                    if (item.containsKey("gridImg") && item.get("gridImg") != null && !item.get("gridImg").equals("")) {
                        mImageLoader.LoadImage((String) item.get("gridImg"), 32);
                    }

                    if (item.containsKey("img") && item.get("img") != null && !item.get("img").equals("")) {
                        mImageLoader.LoadImage((String) item.get("img"), 32);
                    }
                }
                // The step is counted even when an item is null or has no image, so progress still
                // reaches 100.
                totalPreSeedCountCurrent++;
                pDialog.setProgress((int) ((totalPreSeedCountCurrent * 1.0/totalPreSeedCount) * 100 )); //update the progress
            }
        }
        if(adverts!=null){
            for(int i=0;i<adverts.size();i++){
                String imgUrl = (String) ((HashMap<String, Object>) adverts.get(i)).get("imageURL");
                if(imgUrl != null && !imgUrl.equals("")){
                    mImageLoader.LoadImage(imgUrl, 320);
                }
                // Counted for every advert, with or without an image URL, for the same reason.
                totalPreSeedCountCurrent++;

                pDialog.setProgress((int) ((totalPreSeedCountCurrent * 1.0/totalPreSeedCount) * 100 )); //update the progress
            }
        }
    }

    public boolean doRefreshUpdateAlertsCount(){
        boolean changed = false;
        int newCount = dh.getAlertCount(true);
        // Only an increase is reported as a change. A lower count is stored silently, so a badge
        // can drop without prompting the user.
        if(newCount != alertCount){
            if(newCount > alertCount){
                changed = true;
            }
            alertCount = newCount;
        }
        // State is saved on every call, even when the count is unchanged.
        saveState();
        return changed;
    }

    public boolean doRefreshUpdateDownloadCount(){
        boolean changed = false;
        int newCount = 0;
        // Checks four content types: maps, locations, pocket guide and resources. A type counts as
        // updated only when both timestamps are present and the latest one is strictly later. A
        // missing or empty value on either side means the type is not counted.
        for(int i=0; i<4; i++){
            Calendar currentUpdateTime = null;
            Calendar newUpdateTime = null;
            if(i==0){
                if(startupData.get("mapsLastUpdated") != null && !startupData.get("mapsLastUpdated").equals("")){
                    currentUpdateTime = DateHelper.getCalFromString(startupData.get("mapsLastUpdated"));
                }
            }else if(i==1){
                if(startupData.get("locationsLastUpdated") != null && !startupData.get("locationsLastUpdated").equals("")){
                    currentUpdateTime = DateHelper.getCalFromString(startupData.get("locationsLastUpdated"));
                }
            }else if(i==2){
                if(startupData.get("pocketGuideLastUpdated") != null && !startupData.get("pocketGuideLastUpdated").equals("")){
                    currentUpdateTime = DateHelper.getCalFromString(startupData.get("pocketGuideLastUpdated"));
                }
            }else if(i==3){
                // For resources, the stored time is under currentResourcesLastUpdated and the
                // newer time is under resourcesLastUpdated. This does not follow the latest*
                // naming used by the other three types.
                if(startupData.get("currentResourcesLastUpdated") != null && !startupData.get("currentResourcesLastUpdated").equals("")){
                    currentUpdateTime = DateHelper.getCalFromString(startupData.get("currentResourcesLastUpdated"));
                }
            }

            if(i==0){
                if(startupData.get("latestMapsLastUpdated") != null && !startupData.get("latestMapsLastUpdated").equals("")){
                    newUpdateTime = DateHelper.getCalFromString(startupData.get("latestMapsLastUpdated"));
                }
            }else if(i==1){
                if(startupData.get("latestLocationsLastUpdated") != null && !startupData.get("latestLocationsLastUpdated").equals("")){
                    newUpdateTime = DateHelper.getCalFromString(startupData.get("latestLocationsLastUpdated"));
                }
            }else if(i==2){
                if(startupData.get("latestPocketGuideLastUpdated") != null && !startupData.get("latestPocketGuideLastUpdated").equals("")){
                    newUpdateTime = DateHelper.getCalFromString(startupData.get("latestPocketGuideLastUpdated"));
                }
            }else if(i==3){
                if(startupData.get("resourcesLastUpdated") != null && !startupData.get("resourcesLastUpdated").equals("")){
                    newUpdateTime = DateHelper.getCalFromString(startupData.get("resourcesLastUpdated"));
                }
            }

            if(newUpdateTime != null && currentUpdateTime != null){
                if(newUpdateTime.getTimeInMillis() > currentUpdateTime.getTimeInMillis()){
                    newCount++;
                }
            }


        }

        // Returns true only when the count rises. A drop still updates downloadCount but reports
        // no change.
        if(newCount != downloadCount){
            if(newCount > downloadCount){
                changed = true;
            }
            downloadCount = newCount;
        }

        return changed;
    }

}
