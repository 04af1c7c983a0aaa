/*
 * Hosts the attendance web screen: a WebView loads the URL passed in the arguments, while the
 * fragment ranges Bluetooth beacons in the background and keeps, in a static list, the nearest
 * reading for each beacon whose UUID is configured in the database. onCreate binds the beacon
 * service and registers the broadcast receiver; once the library reports the service connected,
 * ranging starts and the range notifier fills the list. Broadcasts about data changes, student
 * list downloads or download errors make the web client redraw the student or lecturer screen, and
 * a stop broadcast or onDestroy ends ranging. Static fields carry fetch flags and the beacon list
 * so other classes can read them.
 */
package com.pelnobex.campusm.attendanceV2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.jobServices.CheckinHistoryCacher;
import com.pelnobex.campusm.attendanceV2.util.BeaconDataModel;
import com.pelnobex.campusm.attendanceV2.util.BeaconListParser;
import com.pelnobex.campusm.attendanceV2.util.CrowdSourceCheckinSettings;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

/**
 * Implements BeaconConsumer so the beacon library can bind its service through the fragment; the
 * overrides below forward to the host activity, so they only work while the fragment is attached.
 */
public class AttendanceV2Fragment extends Fragment implements BeaconConsumer{

    // Request code
    public static final int ATM2_LOCATION_SERVICE_REQUEST_CODE = 5003;

    // Constants
    public final static String DEVICE_PLATFORM = "android";
    /**
     * Broadcast actions the receiver below listens for; each one is registered separately in
     * onCreate and onResume.
     */
    public final static String ACTION_ATTENDANCEV2_DATA_CHANGED = "com.pelnobex.campusm.ATTENDANCE_DATA_CHANGED";
    public final static String ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE ="come.pelnobex.campusm.ATTENDANCE_STUDENT_LIST_DOWNLOADED";
    public final static String ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR ="come.pelnobex.campusm.ATTENDANCE_STUDENT_LIST_DOWNLOAD_ERROR";
    public final static String ACTION_LOCATION_PERMISSION_GRANTED ="com.pelnobex.campusm.ACTION_LOCATION_PERMISSION_GRANTED";
    public final static String ACTION_STOP_RANGING_BEACONS ="com.pelnobex.campusm.ACTION_STOP_RANGING_BEACONS";

    public static String EXTRA_SCREEN_TYPE_STUDENT = "student";
    public static String EXTRA_SCREEN_TYPE_LECTURER = "lecturer";
    /**
     * Shared-preference keys read and written in onCreate.
     */
    public static final String PERMISSION_TO_CAPTURE_LOCATION = "_permission_to_capture_location";
    public static final String CHECK_LOCATION_SETTING_FOR_GPSCAPTURE = "check_location_setting_for_gpscapture";

    //Fragment variables
    private WebView webView;
    private View rootView;
    AttendanceV2WebViewClient webViewClient;

    // Member variables
    cmApp app;

    /**
     * Set in setupAndStartBeaconRanging; stays null if that setup throws, and later calls on it
     * then throw and are caught by the surrounding try blocks.
     */
    private BeaconManager beaconManager = null;
    /**
     * Created when the beacon service connects and removed again in stopRangingBeacons.
     */
    private RangeNotifier rangeNotifier = null;
    /**
     * UUID strings read from the database in onCreate; only beacons whose first identifier equals
     * one of these are recorded.
     */
    ArrayList<String> beaconUuids = new ArrayList<>();
    /**
     * Static and shared: one entry per uuid/major/minor triple, holding the smallest distance seen
     * so far as a string. It is replaced with a fresh list in onCreate and when the beacon service
     * connects, so readings start empty for each fragment.
     */
    public static ArrayList<BeaconDataModel> beaconsToSend = new ArrayList<>();

    /**
     * Static fetch state, reset each time the view is created; the receiver sets
     * studentsFetchError to "SERVERERROR" and clears studentsFetching.
     */
    public static String studentsFetchError = "";
    public static boolean studentsFetching = false;
    public static boolean eventsFetching = false;
    String screenType = "";
    public static Long eventsLastUpdated = null;

    /**
     * Returns the live list, not a copy, so callers see later updates from the range notifier.
     */
    public static ArrayList<BeaconDataModel> getBeaconsList (){
        return beaconsToSend;
    }

    public static Long getEventsLastUpdated() {
        return eventsLastUpdated;
    }

    public static void setEventsLastUpdated(Long eventsLastUpdated) {
        AttendanceV2Fragment.eventsLastUpdated = eventsLastUpdated;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection conn, int mode) {
        // Part of the BeaconConsumer contract; getActivity() is null once the fragment is
        // detached, so this only works while attached.
        return getActivity().bindService(intent,conn,mode);
    }

    @Override
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onBeaconServiceConnect() {

        try {
            beaconsToSend = new ArrayList<BeaconDataModel>();
            // A region with all identifiers null matches every beacon; filtering by configured
            // UUID happens in the notifier below.
            Region region = new Region("myBeaons", null, null, null);
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // For each ranged beacon matching a configured UUID, either updates the existing entry
            // with the same uuid, major and minor or appends a new one. Example: a stored entry
            // with proximity "3.2" and a new reading of 1.5 is replaced by a new model holding
            // "1.5"; a reading of 4.0 leaves it as is.
            rangeNotifier = new RangeNotifier() {
                @Override public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                    if (beacons != null && beacons.size() > 0) {
                        for (Beacon b: beacons) {
                            if(beaconUuids != null && beaconUuids.size() > 0) {
                                for (String beaconUUID: beaconUuids) {
                                    if(b.getId1().toString().equals(beaconUUID)) {
                                        // Becomes true when a matching uuid/major/minor entry is
                                        // found, whether or not it was replaced, so no duplicate
                                        // is appended.
                                        boolean checkIfUUIDExists = false;
                                        for (int i=0; i< beaconsToSend.size(); i++){

                                            if(beaconsToSend.get(i).getUuid().equals(beaconUUID)){

                                                if (b.getId1().toString().equals(beaconsToSend.get(i).getUuid())
                                                        && b.getId2().toString().equals(beaconsToSend.get(i).getMajorNo())
                                                        && b.getId3().toString().equals(beaconsToSend.get(i).getMinorNo())){

                                                    // Proximity is stored as String.valueOf(double), so
                                                    // parsing it back gives the earlier distance for the
                                                    // comparison.
                                                    double existingProximity = Double.parseDouble(beaconsToSend.get(i).getProximity());
                                                    double currentProximity = b.getDistance();

                                                    if (existingProximity > currentProximity){
                                                        BeaconDataModel beacon = new BeaconDataModel();
                                                        beacon.setUuid(b.getId1().toString());
                                                        beacon.setMajorNo(b.getId2().toString());
                                                        beacon.setMinorNo(b.getId3().toString());
                                                        beacon.setProximity(String.valueOf(b.getDistance()));

                                                        beaconsToSend.set(i, beacon);
                                                    }
                                                    checkIfUUIDExists = true;
                                                }
                                            }
                                        }
                                        // No entry for this triple yet, so the first reading is
                                        // stored as is.
                                        if (!checkIfUUIDExists) {
                                            BeaconDataModel beacon = new BeaconDataModel();
                                            beacon.setUuid(b.getId1().toString());
                                            beacon.setMajorNo(b.getId2().toString());
                                            beacon.setMinorNo(b.getId3().toString());
                                            beacon.setProximity(String.valueOf(b.getDistance()));

                                            beaconsToSend.add(beacon);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };
            beaconManager.addRangeNotifier(rangeNotifier);

        } catch (Exception e){
            // Any other failure while starting ranging is logged and leaves the beacon list empty,
            // since it was reset at the top.
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceFragmentV2 : onBeaconServiceConnect : ");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app  = (cmApp) getActivity().getApplication();
        // History caching only starts when a network is available; the beacon and receiver setup
        // below runs either way.
        if (NetworkHelper.isNetworkConnected(getApplicationContext())){

            // Cache the check-in history in the background
            CheckinHistoryCacher checkinHistoryCacher = new CheckinHistoryCacher(app);
            checkinHistoryCacher.execute();
        }
        // The bind(this) inside leads the library to call onBeaconServiceConnect once its service
        // is up.
        setupAndStartBeaconRanging();
        beaconUuids = new BeaconListParser(getApplicationContext()).getUuidFromDatabase();
        beaconsToSend = new ArrayList<BeaconDataModel>();

        if(SharedPreferencesHelper.getBoolean(app, PERMISSION_TO_CAPTURE_LOCATION)) {
            SharedPreferencesHelper.saveBoolean(app, PERMISSION_TO_CAPTURE_LOCATION, true);
        }
        if(SharedPreferencesHelper.getBoolean(app, CHECK_LOCATION_SETTING_FOR_GPSCAPTURE)) {
            SharedPreferencesHelper.saveBoolean(app, CHECK_LOCATION_SETTING_FOR_GPSCAPTURE, true);
        }
        // One registration per action with the same receiver; onPause unregisters it.
        IntentFilter filter = new IntentFilter(ACTION_ATTENDANCEV2_DATA_CHANGED);
        getActivity().registerReceiver(receiver,filter);
        filter = new IntentFilter(ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE);
        getActivity().registerReceiver(receiver,filter);
        filter = new IntentFilter(ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR);
        getActivity().registerReceiver(receiver,filter);
        filter = new IntentFilter(ACTION_LOCATION_PERMISSION_GRANTED);
        getActivity().registerReceiver(receiver,filter);
        filter = new IntentFilter(ACTION_STOP_RANGING_BEACONS);
        getActivity().registerReceiver(receiver,filter);

        // Paired with the removal in onDestroy.
        app.addOnonRetrieveCalendarRequestListeners(calendarListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle  savedInstanceState) {

        super.onCreate(savedInstanceState);
        setScreenTitle();
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE);
        rootView = inflater.inflate(R.layout.fragment_attendance_fragment_v2, null);
        // Resets the static fetch state each time the view is built, so values from an earlier
        // screen do not carry over.
        eventsFetching = false;

        studentsFetching = false;
        studentsFetchError = "";
        screenType = "";

        webView = (WebView) rootView.findViewById(R.id.webView_attendance);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        String url = "";
        Bundle args = getArguments();
        // Without arguments the URL and screen type stay empty strings; with arguments lacking
        // these keys they become null.
        if (args != null) {
            url = args.getString("atmUrl");
            screenType = args.getString("screenType");
        }
        // setup the webview window
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAppCacheEnabled(true);
        // Serves cached resources when present, even if expired, and goes to the network
        // otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabasePath(getActivity().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Grants 5 * 1024 * 1024 = 5,242,880 bytes whenever the page's database exceeds
                // its quota.
                quotaUpdater.updateQuota(5 * 1024 * 1024);
            }
        });

        // Clearing the cache, including disk files, right before loading means this load is
        // fetched from the network despite the cache-first mode.
        webView.clearCache(true);
        // The web view client gets the screen type and is what the receiver calls to redraw the
        // student or lecturer screen.
        this.webViewClient = new AttendanceV2WebViewClient(webView, app, getActivity(), screenType);
        webView.setWebViewClient(this.webViewClient);
        webView.loadUrl(url);

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Stops ranging and unbinds the beacon service before the fragment is torn down.
        stopRangingBeacons();
        super.onDestroy();
        // Remove listener from CalendarList
        app.removeRetrieveCalendarListeners(calendarListener);
    }

    // to handle specific key presses in this case back button.
    public boolean onKeyDown(){
        // Returns true only when the WebView went back a page; false tells the caller the key was
        // not consumed.
        boolean returnVal = false;
        try {
            if (webView != null){
                if (webView.canGoBack()){
                    webView.goBack();
                    returnVal = true;
                }
            } else {
                // With no WebView, back handling passes to the activity and false is still
                // returned.
                getActivity().onBackPressed();
            }
        } catch (Exception e){
            AppHelpers.logError(e,new StringBuilder(""),"AttendanceFragmentV2 : onKeyDown : ");
        }
        return returnVal;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for attendance broadcasts
        getActivity().unregisterReceiver(receiver);
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register the receiver again, since onPause unregisters it
        IntentFilter filter = new IntentFilter(ACTION_ATTENDANCEV2_DATA_CHANGED);
        getActivity().registerReceiver(receiver,filter);
        filter = new IntentFilter(ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE);
        getActivity().registerReceiver(receiver,filter);
        filter = new IntentFilter(ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR);
        getActivity().registerReceiver(receiver,filter);
        filter = new IntentFilter(ACTION_LOCATION_PERMISSION_GRANTED);
        getActivity().registerReceiver(receiver,filter);
        filter = new IntentFilter(ACTION_STOP_RANGING_BEACONS);
        getActivity().registerReceiver(receiver,filter);
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles each action independently; a null webViewClient or action throws and is caught, only
     * logging the message.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Dbg.i("attendanceReceiverV2 : onReceive :"," Inside onReceive()");
                if (intent != null) {
                    cmApp app = (cmApp) context.getApplicationContext();
                    String action = intent.getAction();
                    // The student screen is only refreshed when the web client's user type is
                    // "student".
                    if (action.equals(ACTION_ATTENDANCEV2_DATA_CHANGED) && webViewClient.userType.equals("student")) {
                        //reload the webpage
                        webViewClient.updateStudentScreen();
                    }
                    if (action.equals(ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE)) {
                        // Download finished, so the fetching flag is cleared before the lecturer
                        // screen is redrawn.
                        studentsFetching = false;
                        webViewClient.updateLecturerScreen();
                    }
                    if (action.equals(ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR)) {
                        // Same value as StudentFetchErrors.SERVERERROR; studentsFetching is left
                        // as it was.
                        AttendanceV2Fragment.studentsFetchError = "SERVERERROR";
                        webViewClient.updateLecturerScreen();
                    }
                    if (action.equals(ACTION_STOP_RANGING_BEACONS)) {
                        CrowdSourceCheckinSettings crowdSourceCheckinSettings = new CrowdSourceCheckinSettings(app);
                        // Ranging stops only when crowd-source validation or capture is enabled in
                        // the settings.
                        if (crowdSourceCheckinSettings.getCrowdSourceValidate() || crowdSourceCheckinSettings.getCrowdSourceCapture()){
                            stopRangingBeacons();
                        }
                    }
                }
            }catch (Exception e) {
                Dbg.e("attendanceReceiverV2 : onReceive : ", e.getMessage());
            }
        }
    };

    /**
     * Both callbacks do nothing; the listener is only registered in onCreate and removed in
     * onDestroy.
     */
    cmApp.OnRetrieveCalendarRequestComplete calendarListener = new cmApp.OnRetrieveCalendarRequestComplete() {
        @Override
        public void onRetrieveCalendarStarted() {
        }

        @Override
        public void onRetrieveCalendarComplete() {
        }
    };

    /**
     * The title comes from the "screenTitle" field of the stored config for the current profile;
     * with no config stored the title is left unchanged.
     */
    public void setScreenTitle() {
        try {
            // To set the screenTitle
            AttendanceV2DataHelper dh = new AttendanceV2DataHelper(getApplicationContext());
            String modInstanceID = app.profileId;
            String atmConfigData = dh.getConfigDataForATM2(modInstanceID);

            // For retrieving the screenTitle from ATMsettings data
            if (atmConfigData != null) {
                JSONObject settingsObject = new JSONObject(atmConfigData);
                // getString throws when the key is missing, so the catch below logs it and no
                // title is set.
                String screenBasedTitle = settingsObject.getString("screenTitle");

                // Requires the host activity to be a FragmentHolder; otherwise the cast throws and
                // is logged.
                if(screenBasedTitle != null && !screenBasedTitle.equals("")) {
                    // Setting the screenTitle in action bar according to the returned value
                    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(screenBasedTitle);
                } else {
                    // Fall back to the capitalised product name
                    String productTitle = app.getSharedPreferences("cmPrefs", 0).getString("ATM2_PRODUCT_NAME", "Attendance");
                    // Upper-cases the first letter and lower-cases the rest, e.g. "ATTENDANCE"
                    // becomes "Attendance"; an empty name throws here and is logged.
                    String finalScreenTitle = productTitle.substring(0, 1).toUpperCase() + productTitle.substring(1).toLowerCase();
                    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(finalScreenTitle);
                }
            }
        } catch (Exception e) {
           AppHelpers.logError(e, new StringBuilder(""), "AttendanceFragmentV2 : stopRangingBeacons : ");
        }
    }

    public void setupAndStartBeaconRanging() {
        try{
            beaconManager = BeaconManager.getInstanceForApplication(getActivity());
            // Layout read by the beacon library: matcher bytes 2-3 equal to 0215, a 16-byte first
            // identifier at 4-19, two 2-byte identifiers at 20-21 and 22-23, and the power byte at
            // 24.
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.bind(this);
        } catch (Exception e){
            AppHelpers.logError(e, new StringBuilder(""), "AttendanceFragmentV2 : setupBeaconRanging : ");
        }
    }

    public void stopRangingBeacons() {
        try{
            try {
                final Region region = new Region("myBeaons", null, null, null);
                // Same all-null region as in onBeaconServiceConnect, so this stops the ranging
                // started there; a RemoteException is printed and unbinding still goes ahead.
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Unbinding releases the service bound in setupAndStartBeaconRanging; any failure,
            // e.g. a null beaconManager, is logged.
            beaconManager.unbind(AttendanceV2Fragment.this);
            beaconManager.removeRangeNotifier(rangeNotifier);
        } catch (Exception e){
            AppHelpers.logError(e,new StringBuilder(""),"AttendanceFragmentV2 : stopRangingBeacons : ");
        }
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Paired with bindService above for the BeaconConsumer contract.
        getActivity().unbindService(conn);
    }

}
