/*
 * Hosts the home screen as a WebView page loaded from the configured web host and keeps that page
 * fed with native data through JavaScript calls. onCreateView copies the menu, configures and
 * loads the WebView, acts on launch arguments, and registers observers, receivers and location
 * permission requests. onResume pushes attendance and Bluetooth updates, checks the force-upgrade
 * and force-logout flags, and resends the full state object that sendStateToWeb builds from
 * profile, menu, feeds, adverts, colours, device, tiles, personalisation, products, calendars and
 * language data. Page actions, banner taps and launch arguments all lead through handleAction,
 * onClick and openMenuItem to FragmentHolder.navigate screen numbers. The menuItems copy, the
 * callback names, the dialog fields and the static homeUrl are the state these paths share.
 */
package com.pelnobex.campusm.fragment;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.StaffsEnterStudentDetails;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.iaap.ProductsDataHelper;
import com.pelnobex.campusm.iaap.ProductsDataModel;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.startup.PersonalizationConfigManager;
import com.pelnobex.campusm.startup.PersonalizationConfigObserver;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.RateUsManager;
import com.pelnobex.campusm.util.StartupHelper;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.campusm.util.tileComponents.TileComponentDataHelper;
import com.pelnobex.campusm.util.timetable.data.TTDataRange;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;
import com.pelnobex.campusm.util.timetable.main.CalendarCache;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import app.helpers.AppHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that changes in the cmApp.pgDownloading and cmApp.locDownloading
 * observables reach update() and resend state. Implements PersonalizationConfigObserver so that
 * personalisation changes do the same while the fragment is resumed.
 */
public class HomeWeb extends Fragment implements Observer, PersonalizationConfigObserver {
    public static final String TAG_BACKBACK = "callback";
    static final String TAG = HomeWeb.class.getSimpleName();
    protected static Bitmap screenShotForSharing = null;
    /**
     * Static, so the last home URL worked out from startupData "webHost" is kept across fragment
     * instances. onCreateView, loadHomePage and refreshHomeWebView overwrite it. The initial value
     * is used only when no web host has ever been found.
     */
    private static String homeUrl = "http://portal.example/home/native";
    cmApp app;
    WebView webView;
    ActionBroker actionBroker;
    private View rootView;
    /**
     * Holds the same HashMap objects as app.menu, in the same order, after each refreshMenu.
     * openMenuItem relies on that order when it turns an app.menu index into a menuItems index.
     */
    private ArrayList<Object> menuItems;
    /**
     * Set in onCreateView to the application cache directory. clearDirectory deletes everything
     * under this path, so a refresh clears the whole app cache directory, not only WebView files.
     */
    private String webCachePath = "";
    /**
     * Name of a page JavaScript function. While it is empty, sendAttendanceUpdate returns without
     * doing anything.
     */
    String attendanceCallback = "";
    /**
     * Name of a page JavaScript function. While it is empty, sendBluetoothStatus returns without
     * doing anything.
     */
    String bluetoothCallback = "";
    /**
     * Non-null only while the force-upgrade dialog exists.
     * refreshHomeViewFragmentForceUgradeAndLogout uses it so that it never stacks a second copy
     * and can dismiss this one.
     */
    private AlertDialog forceUpgradeDialog = null;
    /**
     * Non-null only while the force-logout dialog exists. While it is set, the upgrade dialog is
     * never created.
     */
    private AlertDialog forceLogoutDialog = null;
    /**
     * Set once the rate dialog has been shown, which limits it to one showing per fragment
     * instance. setRetainInstance keeps the instance, and so this flag, across configuration
     * changes.
     */
    private boolean rateDialogShown = false;

    /**
     * Registered in onCreateView for BluetoothAdapter.ACTION_STATE_CHANGED and unregistered in
     * onDestroy. Every adapter state change pushes a fresh bluetoothEnabled value to the page.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            sendBluetoothStatus();
        }
    };

    /**
     * Registered through LocalBroadcastManager for EVENT_CHECK_IN, so only in-process broadcasts
     * reach it. Each check-in resends the latest attendance summary.
     */
    private BroadcastReceiver checkinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendAttendanceUpdate();
        }
    };
    /**
     * Registered on the activity in onResume and unregistered in onPause. Any
     * ACTION_SEND_ATTENDANCEV2_DATA_TO_HOME_SCREEN broadcast, including the one onResume sends
     * itself, makes it resend the whole page state.
     */
    private BroadcastReceiver attendanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendStateToWeb("CampusM.page.setState");
        }

    };

    /**
     * Receives the three outcomes of RateUsDialog. Each one dismisses the dialog first and then
     * records the outcome with RateUsManager. These methods refer to rateUsDialog only when they
     * run, after the field below has been set, so declaring this host first works.
     */
    private final RateUsDialog.RateDialogHost rateDialogHost = new RateUsDialog.RateDialogHost() {
        @Override
        public void launchRateFlow() {
            rateUsDialog.dismiss();
            String method = "launchRateFlow";
            String tag = Dbg.getMethodTag(TAG, method);
            if (getContext() == null) {
                Dbg.d(tag, "null context");
                return;
            }
            // Play in-app review takes two steps: requestReviewFlow gets a ReviewInfo
            // asynchronously, and only then can launchReviewFlow show the review sheet on an
            // activity.
            ReviewManager manager = ReviewManagerFactory.create(getContext());
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull @NotNull Task<ReviewInfo> task) {
                    // The task can complete after the fragment has detached. A null activity
                    // therefore sends control to the store-page fallback instead of launching the
                    // flow.
                    if (task.isSuccessful() && getActivity() != null) {
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull @NotNull Task<Void> task) {
                                // This runs whenever the flow finishes, whether or not the user
                                // wrote a review, because the completion carries no outcome.
                                // Finishing the flow is therefore recorded as having rated.
                                RateUsManager.INSTANCE.markUserHasRated();
                            }
                        });
                    } else {
                        // If the review info could not be obtained, the exception message is
                        // logged and the app's store listing is opened instead.
                        Exception exception = task.getException();
                        if (exception != null) {
                            Dbg.d(tag, exception.getMessage());
                        }
                        if (getContext() == null) {
                            return;
                        }
                        String packageName = getContext().getPackageName();
                        // The market: scheme needs a store app to handle it. If no activity
                        // resolves it, ActivityNotFoundException switches to the web listing for
                        // the same package name.
                        try {
                            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            startActivity(playStoreIntent);
                        } catch (ActivityNotFoundException anfe) {
                            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            startActivity(playStoreIntent);
                        }

                    }
                }
            });
        }

        @Override
        public void writeFeedback() {
            // The host activity is assumed to be a FragmentHolder, which shows the feedback
            // options. The opened-count used by RateUsManager is then reset, so the prompt waits
            // for a new count before it appears again.
            rateUsDialog.dismiss();
            ((FragmentHolder) getActivity()).showFeedbackOptionDialog();
            RateUsManager.INSTANCE.clearLastOpenedCount();
        }

        @Override
        public void dismiss() {
            // Dismissing only resets the opened-count. Nothing is marked as rated, so the dialog
            // can come back later.
            rateUsDialog.dismiss();
            RateUsManager.INSTANCE.clearLastOpenedCount();
        }
    };
    /**
     * Built once per fragment and reused. showRateDialogIfNeeded shows this same instance under
     * the tag "rateUsDialogFragment".
     */
    private final RateUsDialog rateUsDialog = RateUsDialog.Companion.invoke(rateDialogHost);

    // Passes stored credentials to a callback of a page served from the web host
    static void sendCredentials(HomeWeb homeWeb, String callback, String serviceWithUserId, String serviceName) {
        // Nothing is sent unless startupData has "webHost", the current page passes isWebHostPage,
        // and at least one lookup key is given. serviceWithUserId takes precedence over
        // serviceName.
        if (homeWeb.app.startupData.containsKey("webHost")) {
            String webHost = homeWeb.app.startupData.get("webHost");
            if (isWebHostPage(homeWeb.webView.getUrl(), webHost) && (serviceWithUserId != null || serviceName != null)) {
                HashMap<String, String> credentials;
                if (serviceWithUserId != null) {
                    credentials = homeWeb.app.getCredentialsForServiceWithUserId(serviceWithUserId, null);
                } else {
                    credentials = homeWeb.app.getCredentialsForService(serviceName);
                }
                try {
                    JSONObject credentialsObject = new JSONObject();
                    // A failed lookup still gives the callback both keys, filled with empty
                    // strings, so the page always receives the same object shape.
                    if (credentials != null) {
                        credentialsObject.put("username", credentials.get("username"));
                        credentialsObject.put("password", credentials.get("password"));
                    } else {
                        credentialsObject.put("username", "");
                        credentialsObject.put("password", "");
                    }
                    // The callback name is spliced into a javascript: URL and run with loadUrl.
                    // For callback "cb", username "a" and password "b" this gives
                    // javascript:cb({"username":"a","password":"b"}); JSON or WebView errors are
                    // swallowed, so the page then gets no call at all.
                    String js = "javascript:" + callback + "(" + credentialsObject.toString() + ");";
                    Dbg.v("HOMEWEB - CREDENTIALS", callback);
                    WebView view = homeWeb.webView;
                    if (view != null) {
                        view.loadUrl(js);
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    // True when the page url lies under the web host and has the same scheme, host and port
    private static boolean isWebHostPage(String url, String webHost) {
        if (url == null || webHost == null || !url.startsWith(webHost)) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri host = Uri.parse(webHost);
        return host.getScheme() != null && host.getScheme().equalsIgnoreCase(page.getScheme())
                && host.getHost() != null && host.getHost().equalsIgnoreCase(page.getHost())
                && host.getPort() == page.getPort();
    }

    // Position of the recent item in the menu, or -1
    static int findMenuIndex(HomeWeb homeWeb, RecentMenuItem item) {
        // Scans in order and returns the first entry whose "menuRefCode" equals the item's code
        // and whose "desc" equals its description. Both must match. Menu entries missing either
        // key never match, because equals(null) is false.
        for (int i = 0; i < homeWeb.menuItems.size(); i++) {
            HashMap<String, String> menuItem = (HashMap<String, String>) homeWeb.menuItems.get(i);
            String menuRefCode = menuItem.get("menuRefCode");
            String desc = menuItem.get("desc");
            boolean codeMatches = item.getCode().equals(menuRefCode);
            if (item.getDesc().equals(desc) & codeMatches) {
                return i;
            }
        }
        return -1;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the layout is not attached to the container here; the
        // fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_home,
                null);

        Handler handler = new Handler();

        // The activity's Application is assumed to be cmApp. Every later method reads startupData,
        // the menu, the database helper and profile data through this field.
        app = (cmApp) getActivity().getApplication();
        actionBroker = new ActionBroker(getActivity());

        // Adds the "campusm/android" path to the web host, inserting a slash only when the host
        // lacks one. Both "x" and "x/" give "x/campusm/android". A null host keeps whatever static
        // homeUrl was there before.
        if (app.startupData.containsKey("webHost")) {
            String webHost = app.startupData.get("webHost");
            if (webHost != null)
                if (webHost.endsWith("/")) {
                    homeUrl = AppHelpers.concatStrings(webHost, "campusm/android");
                } else {
                    homeUrl = AppHelpers.concatStrings(webHost, "/campusm/android");
                }
        }

        // The list must exist before refreshMenu, which clears it and refills it from app.menu.
        menuItems = new ArrayList<>();
        refreshMenu();

        webView = (WebView) rootView.findViewById(R.id.webview);
        webView.setBackgroundColor(getResources().getColor(R.color.startup_background));

        // Writes pending cookies to storage before the page loads, so the session state is
        // current.
        CookieManager.getInstance().flush();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they are stale and goes to the
        // network only for missing ones. This is why refreshHomeWebView clears the cache before it
        // reloads.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The page's Web SQL databases go into a private "databases" directory of the app.
        webSettings.setDatabasePath(getActivity().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new HomeWebChromeClient(this));

        // The same directory is given to the WebView app cache here and is later wiped by
        // clearDirectory during refreshHomeWebView.
        webCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(webCachePath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Compatibility mode lets the page load some insecure sub-resources, such as images, over
        // a secure page, while blocking riskier mixed content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Page navigation and JavaScript dialogs are handled by HomeWebViewClient and
        // HomeWebChromeClient, which both get this fragment so they can call back into it.
        webView.setWebViewClient(new HomeWebViewClient(this));
        // The home page starts loading before the launch arguments are handled, so any navigation
        // they trigger opens over a home screen that is already loading.
        webView.loadUrl(homeUrl);

        Bundle args = getArguments();

        // An update notification opens screen 8, the same screen onClick opens for the "updates"
        // banner subtype.
        if (args != null && args.containsKey("updateNotification") && args.getBoolean("updateNotification")) {
            ((FragmentHolder) getActivity()).navigate(8, null);
        }

        // Alert notifications run HomeWebStartupRunnable on a named thread at minimum priority, so
        // the UI thread is not blocked.
        if (args != null && args.containsKey("alertnotification") && args.getBoolean("alertnotification")) {
            HomeWebStartupRunnable run1 = new HomeWebStartupRunnable(this);
            Thread newThread = new Thread(null, run1, "startupBackground");
            newThread.setPriority(Thread.MIN_PRIORITY);
            newThread.start();
        }

        // A recent-menu launch reopens the stored RecentMenuItem through RecentMenuOpenTask on a
        // separate thread.
        if(args != null && args.containsKey("recentMenu")){
            RecentMenuItem item = (RecentMenuItem) args.get("recentMenu");
            Thread thread = new Thread(new RecentMenuOpenTask(this, item));
            thread.start();
        }

        // An NFC notification passes its "nfcurl" argument to cmApp.doExternalAction.
        if (args != null && args.containsKey("nfcnotification") && args.getBoolean("nfcnotification")) {
            String url = args.getString("nfcurl");
            cmApp.doExternalAction(getActivity(), url);
        }

        // Arguments carrying "action" use the same keys that page and notification actions use, so
        // they go through handleAction.
        if (args != null && args.containsKey("action")) {
            handleAction(args);
        }

        // Download progress of both observables triggers update(). Both observers are removed in
        // onDestroy.
        cmApp.pgDownloading.addObserver(this);
        cmApp.locDownloading.addObserver(this);

        // The fragment instance, and so its fields such as rateDialogShown and menuItems, survives
        // configuration changes. Only the view is rebuilt.
        setRetainInstance(true);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothReceiver, filter);

        LocalBroadcastManager.getInstance(app).registerReceiver(checkinReceiver, new IntentFilter(EVENT_CHECK_IN));
        IntentFilter attendanceFilter = new IntentFilter(ACTION_SEND_ATTENDANCEV2_DATA_TO_HOME_SCREEN);
        getActivity().registerReceiver(attendanceReceiver, attendanceFilter);

        // Location permissions are requested only when the profile has position-action beacons.
        // Before Android 11, coarse and background location can be requested together, and the
        // "_shouldCheckCoarseAndBackground" preference is cleared only when both are granted.
        if (app.dh.hasPositionActionBeacons(app.profileId)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                String[] permissions = new String[]{ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION};
                OnPermissionRequestListener permissionRequest = new OnPermissionRequestListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                        // A cancelled request gives empty result arrays, so the length check comes
                        // before reading both entries.
                        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckCoarseAndBackground", false);
                        }
                    }
                };
                String rationale = getActivity().getString(R.string.location_default_permission_rationale);
                PermissionsHelper.checkMultiplePermissions(getActivity(), permissions, "_shouldCheckCoarseAndBackground", rationale, permissionRequest);
            } else {
                // From Android 11 on, background location has to be requested separately, after a
                // foreground location grant. The first request asks for coarse location. Only if
                // that is granted does its listener start the second request for background
                // location.
                OnPermissionRequestListener permissionRequest1 = new OnPermissionRequestListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            OnPermissionRequestListener permissionRequest2 = new OnPermissionRequestListener() {
                                @Override
                                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        // The preference is cleared only after background location
                                        // is granted. If it is denied, the flag stays as it is.
                                        SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckCoarseAndBackground", false);
                                    }
                                }
                            };
                            PermissionsHelper.checkPermissions(getActivity(), ACCESS_BACKGROUND_LOCATION, "_shouldCheckCoarseAndBackground", getActivity().getString(R.string.location_default_permission_rationale), permissionRequest2);
                        }
                    }
                };
                PermissionsHelper.checkPermissions(getActivity(), ACCESS_COARSE_LOCATION, "_shouldCheckFineAndBackground", getActivity().getString(R.string.location_default_permission_rationale), permissionRequest1);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and the field set to null, so later calls such as callJs,
        // sendCredentials and setJavaScriptExecution find null and skip the view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        cmApp.pgDownloading.deleteObserver(this);
        cmApp.locDownloading.deleteObserver(this);

        // These two receivers were registered in onCreateView. attendanceReceiver is unregistered
        // in onPause instead, to match its registration in onResume.
        getActivity().unregisterReceiver(bluetoothReceiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(checkinReceiver);

        Dbg.e("HOMEWEB", "Home menu was destroyed.");

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Flushing cookies while paused keeps the web session if the process is then killed.
        // Removing the personalisation observer stops state pushes while the page is hidden, and
        // onResume adds it back after a fresh push.
        getActivity().unregisterReceiver(attendanceReceiver);
        CookieManager.getInstance().flush();
        getActivity().invalidateOptionsMenu();

        PersonalizationConfigManager.INSTANCE.removeObserver(this);
    }

    @Override
    public void onPersonalizationConfigChange(boolean configModeActive, @NonNull String reason) {
        // Every change sends the full state again, whatever configModeActive or reason says.
        refreshHomeViewFragmentWebContent();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        Utils.logHeap(this.getClass());

        // Registering here comes before the broadcast below, so this fragment's own
        // attendanceReceiver catches it and resends state.
        IntentFilter attendanceFilter = new IntentFilter(ACTION_SEND_ATTENDANCEV2_DATA_TO_HOME_SCREEN);
        getActivity().registerReceiver(attendanceReceiver, attendanceFilter);

        // With attendance V2 enabled, a broadcast with EXTRA_SEND_ATM2_DATA set to true asks
        // listeners for this action to send their attendance data to the home screen.
        if (app.ATM2_ENABLED) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SEND_ATM2_DATA, true);
            intent.setAction(ACTION_SEND_ATTENDANCEV2_DATA_TO_HOME_SCREEN);
            app.sendBroadcast(intent);
        }
        FragmentHolder holder = ((FragmentHolder) getActivity());
        // The host activity is assumed to be a FragmentHolder with a support action bar. Its title
        // is reset to the app name each time the fragment resumes.
        holder.getSupportActionBar().setTitle(app.appName);

        CookieManager.getInstance().flush();

        sendAttendanceUpdate();
        sendBluetoothStatus();

        getActivity().invalidateOptionsMenu();

        // The force-upgrade and force-logout dialogs are checked before the state push. Both steps
        // post to the UI thread and run in this order.
        refreshHomeViewFragmentForceUgradeAndLogout();
        refreshHomeViewFragmentWebContent();

        PersonalizationConfigManager.INSTANCE.addObserver(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends only the last item of the pending (false) attendance queue, taken as the most recent
     * check-in, to the page callback with event name "attendanceUpdate". An empty queue sends
     * nothing.
     */
    void sendAttendanceUpdate() {
        if (attendanceCallback != null && attendanceCallback.length() > 0) {
            if (app != null) {
                ArrayList<AttendanceQueueItem> attendanceQueue = app.dh.getAttendanceQueueItems(false);
                if (attendanceQueue != null && attendanceQueue.size() > 0) {
                    AttendanceQueueItem item = attendanceQueue.get(attendanceQueue.size() - 1);
                    JSONObject attendanceUpdate = new JSONObject();
                    long lastCheckinTs = item.getCheckDate();
                    long lastCheckinClassStartTs = item.getEventStart();
                    long lastCheckinClassEndTs = item.getEventEnd();
                    String lastCheckinClassName = item.getEventDescription();
                    String lastCheckinClassRoom = (String) app.dh.getLocationFromLocRef(item.getProfileId(), item.getLocationRef()).get("desc");
                    String lastCheckinClassEventId = item.getEventId();
                    // The padding defaults are whole seconds, multiplied by 1000 to get
                    // milliseconds. For a class from 10:00 to 11:00 with start padding "300" and
                    // end padding "600", attendanceActive is true only from 10:05 to 10:50
                    // inclusive.
                    long startPadding = Long.parseLong((String) app.defaults.get("attendanceStartPadding")) * 1000;
                    long endPadding = Long.parseLong((String) app.defaults.get("attendanceEndPadding")) * 1000;
                    boolean attendanceActive = ((lastCheckinClassStartTs + startPadding) <= System.currentTimeMillis() && System.currentTimeMillis() <= (lastCheckinClassEndTs - endPadding));
                    try {
                        attendanceUpdate.put("lastCheckinTimestamp", lastCheckinTs);
                        attendanceUpdate.put("lastCheckinClassStartTimestamp", lastCheckinClassStartTs);
                        attendanceUpdate.put("lastCheckinClassEndTimestamp", lastCheckinClassEndTs);
                        attendanceUpdate.put("lastCheckinClassName", lastCheckinClassName);
                        attendanceUpdate.put("lastCheckinClassRoom", lastCheckinClassRoom);
                        attendanceUpdate.put("lastCheckinClassEventId", lastCheckinClassEventId);
                        attendanceUpdate.put("attendanceActive", attendanceActive);

                        callJs(attendanceCallback, "attendanceUpdate", attendanceUpdate);
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Pushes {"bluetoothEnabled": true or false}, taken from app.checkBluetoothStatus, to the page
     * callback under the event name "servicesUpdate".
     */
    void sendBluetoothStatus() {
        if (bluetoothCallback != null && bluetoothCallback.length() > 0) {
            if (app != null) {
                boolean bluetoothStatus = app.checkBluetoothStatus();
                try {
                    JSONObject attendanceUpdate = new JSONObject();
                    attendanceUpdate.put("bluetoothEnabled", bluetoothStatus);
                    callJs(bluetoothCallback, "servicesUpdate", attendanceUpdate);
                } catch (JSONException jex) {
                    jex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds callback("event", data) and evaluates it, ignoring the result. For callback "f" and
     * event "servicesUpdate" it runs javascript:f("servicesUpdate",{"bluetoothEnabled":true});
     * With evaluateJavascript the leading "javascript:" parses as a statement label, so the call
     * still runs.
     */
    private void callJs(String callback, String eventName, JSONObject eventData) {
        String js = "javascript:" + callback + "(\"" + eventName + "\"," + eventData.toString() + ");";
        if (webView != null) {
            webView.evaluateJavascript(js, null);
        }
    }

    /**
     * Dispatches on the "action" argument. An unknown or missing action does nothing. The navigate
     * numbers are FragmentHolder screen ids shared with openMenuItem and onClick, so the same
     * number always opens the same screen.
     */
    void handleAction(Bundle args) {
        String action = args.getString("action");
        String action_desc = args.getString("action_desc");
        if ("openurl".equals(action)) {
            Bundle bundle = new Bundle();
            bundle.putString("url", args.getString("action_url"));
            bundle.putString("title", action_desc);

            ((FragmentHolder) getActivity()).navigate(17, bundle);
        } else if ("menu".equals(action)) {
            // Looks the menu code up by the item's "code" key, not "menuRefCode". If nothing
            // matches, index stays -1, and openMenuItem does nothing for -1 with no advert.
            if (args.containsKey("action_menucode")) {
                String code = args.getString("action_menucode");
                int index = -1;
                int i = 0;
                while (i < menuItems.size()) {
                    if (code.equals(((HashMap<String, String>) menuItems.get(i)).get("code"))) {
                        index = i;
                        break;
                    }
                    i++;
                }
                openMenuItem(index, -1);
            }
        } else if ("pocketguide".equals(action)) {
            if (args.containsKey("action_menucode")) {
                // A menu code opens the list screen 6. An item code is looked up instead, and only
                // the first match is used.
                Bundle bundle = AppHelpers.bundleWithString("title", action_desc);
                bundle.putString("menuCode", args.getString("action_menucode"));
                ((FragmentHolder) getActivity()).navigate(6, bundle);
            } else if (args.containsKey("action_pg_code")) {
                HashMap<String, String> pgItem = null;
                ArrayList<Object> itemList = app.dh.getPGItemsFromItemNo(args.getString("action_pg_code"), app.profileId);
                if (itemList.size() > 0) {
                    pgItem = (HashMap<String, String>) itemList.get(0);
                }
                if (pgItem != null) {
                    String html = app.dh.getContentForItemNo(pgItem.get("itemNo"), app.profileId);
                    // Stored HTML content wins and opens screen 7. Without content, the item URL's
                    // extension picks the handler: .pdf (either case) is downloaded and opened,
                    // .mp3 and .mp4 or .3gp go to an external player, and anything else opens in
                    // screen 17.
                    if (html != null && !html.equals("")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("title", pgItem.get("desc"));
                        bundle.putString("itemHTML", html);
                        bundle.putString("itemCSS", pgItem.get("stylesheet"));
                        bundle.putString("itemNo", pgItem.get("itemNo"));
                        ((FragmentHolder) getActivity()).navigate(7, bundle);
                    } else {
                        String itemUrl = pgItem.get("url");
                        if (itemUrl.endsWith(".pdf") || itemUrl.endsWith(".PDF")) {
                            NetworkHelper.downloadAndOpenFileWithURL(itemUrl, getActivity());
                        } else if (itemUrl.endsWith(".mp3")) {
                            app.removeGoHomeListener();
                            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(Uri.parse(itemUrl), "audio/*");
                            startActivity(mediaIntent);
                        } else if (itemUrl.endsWith(".mp4") || itemUrl.endsWith(".3gp")) {
                            app.removeGoHomeListener();
                            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(Uri.parse(itemUrl), "video/*");
                            startActivity(mediaIntent);
                        } else {
                            Bundle bundle = AppHelpers.bundleWithString("url", itemUrl);
                            ((FragmentHolder) getActivity()).navigate(17, bundle);
                        }
                    }
                } else {
                    // If no item matches the code, it is treated as a menu code and the list
                    // screen 6 is opened with it.
                    Bundle bundle = AppHelpers.bundleWithString("title", action_desc);
                    bundle.putString("menuCode", args.getString("action_pg_code"));
                    ((FragmentHolder) getActivity()).navigate(6, bundle);
                }
            }
        } else if ("loadaek".equals(action)) {
            // A "loadaek" action opens screen 16 with the code taken from "action_toolbar". The
            // service id and extra parameters are copied only when the action carries them.
            Bundle bundle = new Bundle();
            bundle.putString("code", args.getString("action_toolbar"));
            bundle.putString("desc", action_desc);
            if (args.containsKey("action_sid")) {
                bundle.putString("serviceAccessId", args.getString("action_sid"));
            }
            if (args.containsKey("action_extra_params")) {
                bundle.putString("extra_params", args.getString("action_extra_params"));
            }
            ((FragmentHolder) getActivity()).navigate(16, bundle);
        } else if ("uniloc".equals(action)) {
            // A "uniloc" action only records an insight hit and stores the found location on
            // app.linkItem. It does not navigate.
            HashMap<String, String> item = app.dh.getLocFromPosCode(args.getString("posCode"), app.profileId);
            if (item != null) {
                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Locations");
                app.linkItem = item;
            }
        } else if ("message".equals(action)) {
            // A "message" action pushes state only when its type is "ready". The page names the
            // setter function to call in "action_setState".
            if (args.containsKey("action_type") && args.containsKey("action_setState") && "ready".equals(args.getString("action_type"))) {
                sendStateToWeb(args.getString("action_setState"));
            }
        } else if ("alerts".equals(action)) {
            Bundle bundle = new Bundle();
            if (args.containsKey("selectedAlert")) {
                bundle.putString("selectedAlert", args.getString("selectedAlert"));
            }
            ((FragmentHolder) getActivity()).navigate(14, bundle);
        }
    }

    /**
     * Rebuilds the full state object and passes it to the named page function. refreshMenu runs
     * first, so the "menu" array reflects app.menu right now. Any exception abandons the whole
     * push, and the rate-dialog check with it.
     */
    @SuppressLint("NewApi")
    void sendStateToWeb(String setState) {
        String tag = Dbg.getMethodTag(TAG, "sendDataToWebview");
        refreshMenu();

        try {
            JSONObject stateObject = new JSONObject();
            stateObject.put("personID", app.personId);
            stateObject.put("profileID", app.profileId);
            stateObject.put("orgCode", cmApp.getOrgCode(app));
            stateObject.put("email", app.email);
            stateObject.put("firstname", String.valueOf(app.firstName));
            stateObject.put("surname", String.valueOf(app.surname));
            stateObject.put("colours", "");

            String web2Data;
            String tileStyle;
            // The web2Data and tileStyle values are stored as JSON text strings, not parsed
            // objects. A present but empty value becomes "{}". When "web2Data" is absent, the key
            // is left out of the state entirely.
            if (app.startupData.get("web2Data") != null) {
                if (app.startupData.get("web2Data") != null && !"".equals(app.startupData.get("web2Data"))) {
                    web2Data = app.startupData.get("web2Data");
                } else {
                    web2Data = "{}";
                }
                if (app.startupData.get("tileStyle") != null && !"".equals(app.startupData.get("tileStyle"))) {
                    tileStyle = app.startupData.get("tileStyle");
                } else {
                    tileStyle = "{}";
                }


                JSONObject web2DataObject = new JSONObject();
                web2DataObject.put("web2Data", web2Data);
                web2DataObject.put("tileStyle", tileStyle);
                stateObject.put("web2Data", web2DataObject);
            } else {
                web2Data = "{}";
                tileStyle = "{}";
            }

            // Empty profile values fall back to the values from the block above. For example, with
            // web2Data "W", no tileStyle, profileWeb2Data "P" and an empty profileTileStyle, the
            // result is web2Data {W, "{}"} and profileWeb2Data {P, "{}"}.
            if (app.startupData.get("profileWeb2Data") != null) {
                if (app.startupData.get("profileWeb2Data") != null && !"".equals(app.startupData.get("profileWeb2Data"))) {
                    web2Data = app.startupData.get("profileWeb2Data");
                }
                if (app.startupData.get("profileTileStyle") != null && !"".equals(app.startupData.get("profileTileStyle"))) {
                    tileStyle = app.startupData.get("profileTileStyle");
                }


                JSONObject web2DataObject = new JSONObject();
                web2DataObject.put("web2Data", web2Data);
                web2DataObject.put("tileStyle", tileStyle);
                stateObject.put("profileWeb2Data", web2DataObject);
            }

            stateObject.put("web2DataLastUpdated", app.startupData.get("web2DataLastUpdated"));

            stateObject.put("platform", app.defaults.getProperty("platform"));
            stateObject.put("servicesUpd", app.startupData.get("servicesLastUpdated"));

            // Every string field defaults to "", so the page always sees the same keys. The two
            // boolean flags appear only when the menu map has them, and only the exact text "true"
            // counts as true.
            if (menuItems != null) {
                JSONArray menu = new JSONArray();
                for (int i = 0; i < menuItems.size(); i++) {
                    JSONObject menuItem = new JSONObject();
                    HashMap<String, String> item = (HashMap<String, String>) menuItems.get(i);
                    menuItem.put("desc", item.get("desc") != null ? item.get("desc") : "");
                    menuItem.put("code", item.get("code") != null ? item.get("code") : "");
                    menuItem.put("menuRefCode", item.get("menuRefCode") != null ? item.get("menuRefCode") : "");
                    menuItem.put("order", item.get("order") != null ? item.get("order") : "");
                    menuItem.put("img", item.get("img") != null ? item.get("img") : "");
                    menuItem.put("gridImg", item.get("gridImg") != null ? item.get("gridImg") : "");
                    menuItem.put("mapCode", item.get("mapCode") != null ? item.get("mapCode") : "");
                    menuItem.put("locationCode", item.get("locationCode") != null ? item.get("locationCode") : "");
                    menuItem.put("serviceAccessId", item.get("serviceAccessId") != null ? item.get("serviceAccessId") : "");
                    menuItem.put("aekCode", item.get("aekCode") != null ? item.get("aekCode") : "");
                    menuItem.put("web2Data", item.get("web2Data") != null ? item.get("web2Data") : "");
                    menuItem.put("tileStyle", item.get("tileStyle") != null ? item.get("tileStyle") : "");
                    menuItem.put("productInstanceID", item.get("productInstanceID") != null ? item.get("productInstanceID") : "");

                    if (item.get("disablePersonalisationHideTile") != null) {
                        if (item.get("disablePersonalisationHideTile").equals("true")) {
                            menuItem.put("disablePersonalisationHideTile", true);
                        } else {
                            menuItem.put("disablePersonalisationHideTile", false);
                        }
                    }

                    if (item.get("personTileHiddenByDefault") != null) {
                        if (item.get("personTileHiddenByDefault").equals("true")) {
                            menuItem.put("personTileHiddenByDefault", true);
                        } else {
                            menuItem.put("personTileHiddenByDefault", false);
                        }
                    }

                    // PG and LOC tiles carry loading "Y" while their downloads run. The Observer
                    // update() resends state when download progress changes, which clears the flag
                    // once the download ends.
                    if ("PG".equals(item.get("menuRefCode"))) {
                        if (cmApp.pgDownloading.isDownloading()) {
                            menuItem.put("loading", "Y");
                        }
                    }
                    if ("LOC".equals(item.get("menuRefCode"))) {
                        if (cmApp.locDownloading.isDownloading()) {
                            menuItem.put("loading", "Y");
                        }
                    }

                    menu.put(menuItem);
                }
                stateObject.put("menu", menu);
            }

            if (app.hpNews != null) {
                JSONArray feeds = new JSONArray();
                for (int i = 0; i < app.hpNews.size(); i++) {
                    // Each news or advert map is copied key by key into its own JSON object.
                    feeds.put(new JSONObject((Map) app.hpNews.get(i)));
                }
                stateObject.put("feeds", feeds);
            }

            if (app.adverts != null) {
                JSONArray adverts = new JSONArray();
                for (int i = 0; i < app.adverts.size(); i++) {
                    adverts.put(new JSONObject((Map) app.adverts.get(i)));
                }
                stateObject.put("adverts", adverts);
            }

            JSONObject colors = new JSONObject();
            // Missing colour settings become "" so that homepageColors always has all thirteen
            // keys.
            colors.put("headerBackgroundStartColor", app.startupData.get("headerBackgroundStartColor") != null ? app.startupData.get("headerBackgroundStartColor") : "");
            colors.put("headerBackgroundMidColor", app.startupData.get("headerBackgroundMidColor") != null ? app.startupData.get("headerBackgroundMidColor") : "");
            colors.put("headerBackgroundEndColor", app.startupData.get("headerBackgroundEndColor") != null ? app.startupData.get("headerBackgroundEndColor") : "");
            colors.put("headerBackgroundDirection", app.startupData.get("headerBackgroundDirection") != null ? app.startupData.get("headerBackgroundDirection") : "");
            colors.put("headerBannerSepColor", app.startupData.get("headerBannerSepColor") != null ? app.startupData.get("headerBannerSepColor") : "");
            colors.put("menuButtonStartColor", app.startupData.get("menuButtonStartColor") != null ? app.startupData.get("menuButtonStartColor") : "");
            colors.put("menuButtonMidColor", app.startupData.get("menuButtonMidColor") != null ? app.startupData.get("menuButtonMidColor") : "");
            colors.put("menuButtonEndColor", app.startupData.get("menuButtonEndColor") != null ? app.startupData.get("menuButtonEndColor") : "");
            colors.put("menuButtonDirection", app.startupData.get("menuButtonDirection") != null ? app.startupData.get("menuButtonDirection") : "");
            colors.put("subHeaderStartColor", app.startupData.get("subHeaderStartColor") != null ? app.startupData.get("subHeaderStartColor") : "");
            colors.put("subHeaderMidColor", app.startupData.get("subHeaderMidColor") != null ? app.startupData.get("subHeaderMidColor") : "");
            colors.put("subHeaderEndColor", app.startupData.get("subHeaderEndColor") != null ? app.startupData.get("subHeaderEndColor") : "");
            colors.put("subHeaderDirection", app.startupData.get("subHeaderDirection") != null ? app.startupData.get("subHeaderDirection") : "");

            stateObject.put("homepageColors", colors);


            // The default "device" property is used only if reading Build fails. Otherwise it
            // becomes the manufacturer followed by the model.
            String nativeDevice = app.defaults.getProperty("device");
            try {
                nativeDevice = Build.MANUFACTURER + " " + Build.MODEL;
            } catch (Exception e) {
                e.printStackTrace();
            }


            String nativeAppVersion = "";

            try {
                // If the package lookup fails, the app version is sent as "".
                nativeAppVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }

            stateObject.put("nativeAppVersion", nativeAppVersion);
            stateObject.put("nativeAppOSVersion", Build.VERSION.RELEASE);
            stateObject.put("nativeDevice", nativeDevice);


            TileComponentDataHelper tileComponentDataHelper = new TileComponentDataHelper(app);
            JSONArray tileComponentsJson = tileComponentDataHelper.getTileComponentsJson();
            if (tileComponentsJson != null) {
                stateObject.put("tileComponents", tileComponentsJson);
            }

            PersonalizationConfigManager personalConfig = PersonalizationConfigManager.INSTANCE;
            // The personalisation node and its last-updated value are sent together, so the page
            // can tell whether its copy is current.
            stateObject.put("personalisation", personalConfig.getHomeWebJSONNode());
            stateObject.put("personalisationLastUpdated", personalConfig.getHomeWebLastUpdated());

            stateObject.put("products", generateProductsJsonObject());
            // generateCalendarDataForHomeScreen can return null. Putting null into an org.json
            // object removes the key, so the page then receives no "calendars" key.
            stateObject.put("calendars", generateCalendarDataForHomeScreen());

            if (app.getLanguagePack() != null) {
                JSONObject languagePack = new JSONObject(app.getLanguagePack());
                stateObject.put("languagePack", languagePack);
            }


            // The state is passed as one JSON literal argument to the setter, such as
            // CampusM.page.setState({...}); the whole script, user fields included, is then
            // logged.
            String js = "javascript:" + setState + "(" + stateObject.toString() + ");";

            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
            Dbg.d(tag, "setting state: " + js);

            // The rate dialog is considered only after a push that completed without error.
            showRateDialogIfNeeded();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showRateDialogIfNeeded() {
        // Returns when the fragment is detached, has no fragment manager, or has already shown the
        // dialog in this instance. The RateUsManager rules then decide whether it is due.
        if (getContext() == null || getFragmentManager() == null || rateDialogShown) {
            return;
        }

        if (!RateUsManager.INSTANCE.shouldShowRateUsDialog(getContext())) {
            return;
        }

        // A dialog already added under the same tag, for example one restored by the fragment
        // manager, stops a second copy from being shown.
        Fragment existingFragment = (RateUsDialog) getFragmentManager().findFragmentByTag("rateUsDialogFragment");
        if (existingFragment != null && existingFragment.isAdded()) {
            return;
        }

        rateUsDialog.show(getFragmentManager(), "rateUsDialogFragment");
        rateDialogShown = true;
    }

    /**
     * isSinglePG returns the single item of the "aboutMenu" guide, or null. With no single item,
     * the about guide opens as list screen 6. Otherwise its HTML, URL and stylesheet open screen
     * 7, with isAbout set in both cases.
     */
    public void doAbout() {
        HashMap<String, Object> pgItem = app.isSinglePG(app.startupData.get("aboutMenu"));
        if (pgItem == null) {
            Bundle bundle = AppHelpers.bundleWithTwoStrings("title", "About", "menuCode", "aboutMenu");
            bundle.putBoolean("isAbout", true);
            ((FragmentHolder) getActivity()).navigate(6, bundle);
        } else {
            Bundle bundle = AppHelpers.bundleWithString("title", "About");
            bundle.putString("itemURL", (String) pgItem.get("url"));
            bundle.putString("itemHTML", app.dh.getContentForItemNo((String) pgItem.get("itemNo"), app.profileId));
            bundle.putString("itemCSS", (String) pgItem.get("stylesheet"));
            bundle.putBoolean("isAbout", true);
            ((FragmentHolder) getActivity()).navigate(7, bundle);
        }
    }

    /**
     * Synchronized, so concurrent callers build the calendar JSON one at a time. Every cached
     * calendar view appears, with its events inside the home-screen range around now for its
     * calType. Each event carries its attendance V2 check-in status when a check-in with the same
     * eventRef exists, found by a linear scan of all check-ins.
     */
    public synchronized JSONArray generateCalendarDataForHomeScreen() {
        JSONArray calendarsArray = null;
        try {

            Collection<CalendarCache> calendarDefaults = TTStateManager.INSTANCE.getCalendarViews();
            Collection<CalendarItemV2> atmV2Data = new AttendanceV2DataHelper(app).getAttendanceV2CheckinEventsList();

            calendarsArray = new JSONArray();

            Pair<Calendar, Calendar> range = TTCalendarUtilKt.getHomeScreenRange(Calendar.getInstance());
            for (CalendarCache cal : calendarDefaults) {
                JSONObject calendar = new JSONObject();
                JSONArray eventsArray = new JSONArray();

                try {
                    calendar.put("desc", cal.getDesc());
                    calendar.put("calType", cal.getCalType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TTDataSelector selector = TTDataSelector.INSTANCE;
                Collection<CalendarItem> events = selector.getEventsInRangeForCalType(new TTDataRange(cal.getCalType(), range.getFirst(), range.getSecond()));

                for (CalendarItem event : events) {

                    CalendarItemV2 matchedItem = null;
                    for (CalendarItemV2 i : atmV2Data) {
                        if (i.getEventRef().equals(event.getEventRef())) {
                            matchedItem = i;
                            break;
                        }
                    }

                    JSONObject eventData = new JSONObject();
                    eventData.put("eventRef", event.getEventRef());
                    eventData.put("desc1", event.getDesc1());
                    eventData.put("start", event.getStart().getTime());
                    eventData.put("end", event.getEnd().getTime());
                    eventData.put("desc2", event.getDesc2());
                    eventData.put("teacherName", event.getTeacherName());
                    eventData.put("teacherEmail", event.getTeacherEmail());
                    eventData.put("locAdd1", event.getLocAdd1());

                    // This test amounts to dropping only events whose flag is exactly "true".
                    // Boolean.valueOf ignores case, so "TRUE" is kept and sent with
                    // attendanceExclude true, while null and "" are sent as false.
                    if (event.getAttendanceExclude() == null || event.getAttendanceExclude().equals("") || !event.getAttendanceExclude().equals("true")) {

                        eventData.put("attendanceExclude", Boolean.valueOf(event.getAttendanceExclude()));

                        // checkinStatus is added only when a matched check-in has a non-empty
                        // status. Its checkinTime is written in epoch milliseconds when present.
                        if (matchedItem != null && matchedItem.getCheckinStatus() != null && !matchedItem.getCheckinStatus().equals("")) {
                            JSONObject checkinStatus = new JSONObject();
                            checkinStatus.put("status", matchedItem.getCheckinStatus());
                            if (matchedItem.getCheckinTime() != null && !matchedItem.getCheckinTime().equals("")) {
                                checkinStatus.put("checkinTime", matchedItem.getCheckinTime().getTime());
                            }
                            eventData.put("checkinStatus", checkinStatus);
                        }
                        eventsArray.put(eventData);
                    }
                }

                // The "events" key is left out for an empty calendar, but the calendar itself is
                // still listed with its desc and calType.
                if (eventsArray.length() > 0) {
                    calendar.put("events", eventsArray);
                }
                calendarsArray.put(calendar);
            }
        } catch (Exception e) {
            // An exception before the array is created returns null. A failure partway through
            // returns the calendars built so far.
            Dbg.e("HomeWeb : generateCalendarDataForHomeScreen : ", "" + e.getMessage());
        }
        return calendarsArray;
    }

    /**
     * Groups product instances by product name into {name, instances:[{id, config}]}. For A#1,
     * B#2, A#3 this gives A with [1, 3] and B with [2]. Instances keep their list order, but
     * HashMap iteration leaves the order of products unspecified. A null list or any failure
     * returns an empty or partial array, never null.
     */
    public JSONArray generateProductsJsonObject() {
        JSONArray productsArray = new JSONArray();
        try {
            ProductsDataHelper productsDataHelper = new ProductsDataHelper(app);
            ArrayList<ProductsDataModel> productsList = productsDataHelper.getAllProductDetails();
            if (productsList != null) {
                HashMap<String, List<ProductsDataModel>> productMap = new HashMap<>();
                for (ProductsDataModel details : productsList) {
                    String productKey = details.getProductName();
                    List<ProductsDataModel> dataList;
                    if (productMap.containsKey(productKey)) {
                        dataList = productMap.get(productKey);
                    } else {
                        dataList = new ArrayList<>();
                    }
                    dataList.add(details);
                    productMap.put(productKey, dataList);
                }

                for (String key : productMap.keySet()) {
                    Collection<ProductsDataModel> value = productMap.get(key);

                    JSONObject productObject = new JSONObject();
                    JSONArray instanceArray = new JSONArray();
                    productObject.put("name", key);

                    for (ProductsDataModel detail : value) {

                        JSONObject instanceObject = new JSONObject();
                        instanceObject.put("id", detail.getProductInstanceId());
                        instanceObject.put("config", detail.getProductConfig());
                        instanceArray.put(instanceObject);
                    }
                    productObject.put("instances", instanceArray);
                    productsArray.put(productObject);
                }
            }
        } catch (Exception e) {
            AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "HomeWeb : generateProductsJsonObject : ");
        }
        return productsArray;
    }

    /**
     * Lets other code switch JavaScript off and on again. It has no effect once onDestroy has
     * cleared the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setJavaScriptExecution(boolean enabled) {
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(enabled);
        }
    }

    /**
     * Posts to the UI thread because WebView calls must run there. Unlike refreshHomeWebView,
     * nothing loads when "webHost" is missing or null.
     */
    public void loadHomePage() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (app.startupData.containsKey("webHost")) {
                    String webHost = app.startupData.get("webHost");
                    if (webHost != null) {
                        if (webHost.endsWith("/")) {
                            homeUrl = AppHelpers.concatStrings(webHost, "campusm/android");
                        } else {
                            homeUrl = AppHelpers.concatStrings(webHost, "/campusm/android");
                        }
                        if (webView != null) {
                            webView.loadUrl(homeUrl);
                        }
                    }
                }
            }
        });
    }

    public void loadBlankPage() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.loadUrl("about:blank");
                }
            }
        });
    }

    /**
     * Stops loading, clears the in-memory and disk cache and the history, deletes the files under
     * webCachePath, then reloads. It needs these steps because LOAD_CACHE_ELSE_NETWORK would
     * otherwise keep serving stale cached pages. The reload uses homeUrl even without a web host.
     */
    public void refreshHomeWebView() {
        Dbg.d("STARTUPHELPER", "================================RefreshHomeWebView");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.stopLoading();
                webView.clearCache(true);
                webView.clearHistory();
                clearDirectory(HomeWeb.this);
                if (app.startupData.containsKey("webHost")) {
                    String webHost = app.startupData.get("webHost");
                    if (webHost != null) {
                        if (webHost.endsWith("/")) {
                            homeUrl = AppHelpers.concatStrings(webHost, "campusm/android");
                        } else {
                            homeUrl = AppHelpers.concatStrings(webHost, "/campusm/android");
                        }
                    }
                }
                webView.loadUrl(homeUrl);
            }
        });
    }

    /**
     * Empties the directory but keeps the directory itself, using the list as a stack. For a
     * folder D holding a file f: the stack is [D]; deleting D fails, so f is pushed, giving [D,
     * f]; f is deleted and popped, giving [D]; D now deletes and is popped. A file that fails to
     * delete is still popped.
     */
    static void clearDirectory(HomeWeb hw) {
        Dbg.v("STARTUPHELPER", hw.webCachePath);
        File webCacheDir = new File(hw.webCachePath);
        if (webCacheDir.isDirectory()) {
            try {
                ArrayList<File> list = new ArrayList<>(); //We have to add all dirs and subdirs into an ArrayList
                File[] fileArray = webCacheDir.listFiles();
                for (File child : fileArray) {
                    list.add(child);
                }
                while (list.size() > 0) { //As long there are Files in the ArrayList, we delete them
                    File helpFile = list.get(list.size() - 1); //We use the last one
                    if (helpFile.isDirectory()) {
                        if (helpFile.delete() == false) {
                            File[] array = helpFile.listFiles(); //The dir. is not empty, so we add those files to the ArrayList
                            if (array.length != 0) {
                                for (File child : array) {
                                    list.add(child);
                                }
                            }
                        } else {
                            list.remove(list.size() - 1); //We deleted it, so we don`t need to remember
                        }
                    } else {
                        helpFile.delete();
                        list.remove(list.size() - 1); //We deleted it, so we don`t need to remember
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same stack-based emptying as clearDirectory, for any path given. Being public and
     * static, it needs no fragment instance.
     */
    public static void clearWebViewCache(String webCachePath) {
        Dbg.v("STARTUPHELPER", webCachePath);
        File webCacheDir = new File(webCachePath);
        if (webCacheDir.isDirectory()) {
            try {
                ArrayList<File> list = new ArrayList<>(); //We have to add all dirs and subdirs into an ArrayList
                File[] fileArray = webCacheDir.listFiles();
                for (File child : fileArray) {
                    list.add(child);
                }
                while (list.size() > 0) { //As long there are Files in the ArrayList, we delete them
                    File helpFile = list.get(list.size() - 1); //We use the last one
                    if (helpFile.isDirectory()) {
                        if (helpFile.delete() == false) {
                            File[] array = helpFile.listFiles(); //The dir. is not empty, so we add those files to the ArrayList
                            if (array.length != 0) {
                                for (File child : array) {
                                    list.add(child);
                                }
                            }
                        } else {
                            list.remove(list.size() - 1); //We deleted it, so we don`t need to remember
                        }
                    } else {
                        helpFile.delete();
                        list.remove(list.size() - 1); //We deleted it, so we don`t need to remember
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-negative advertIndex replaces index with the position in app.menu whose "code" equals
     * the advert's "menuCode". That position is valid for menuItems only because refreshMenu
     * copies app.menu in order. If no entry matches, the given index is kept, which is -1 from
     * onClick, so nothing opens.
     */
    void openMenuItem(int index, int advertIndex) {
        if (advertIndex >= 0) {
            HashMap<String, String> advert = (HashMap<String, String>) app.adverts.get(advertIndex);

            String menuCode = advert.get("menuCode");
            for (int i = 0; i < app.menu.size(); i++) {
                HashMap<String, String> hashMapMenuItem = (HashMap<String, String>) app.menu.get(i);
                String code = hashMapMenuItem.get("code");
                if (code.equals(menuCode)) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0) {
            HashMap<String, String> menuItem = (HashMap<String, String>) menuItems.get(index);

            String menuRefCode = menuItem.get("menuRefCode");
            String aekCode = menuItem.get("aekCode");
            String desc = menuItem.get("desc");
            String menuItemMCode = menuItem.get("code");
            String serviceAccessId = menuItem.get("serviceAccessId");
            String showToolbar;
            String mapCode = menuItem.get("mapCode");
            String locationCode = menuItem.get("locationCode");
            // Items without "webUIToolbar" are opened with "N" as their hasToolbar value.
            if (menuItem.containsKey("webUIToolbar")) {
                showToolbar = menuItem.get("webUIToolbar");
            } else {
                showToolbar = "N";
            }

            // Every opened item is stored as a recent entry with nulls replaced by "", unless it
            // has excludeFromRecents "Y". The recents view is refreshed either way, and an insight
            // hit is recorded only for a non-empty code.
            RecentMenuItem rmi = new RecentMenuItem();
            rmi.setCode(menuRefCode == null ? "" : menuRefCode);
            rmi.setAekcode(aekCode == null ? "" : aekCode);
            rmi.setSid(serviceAccessId == null ? "" : serviceAccessId);
            rmi.setMapcode(mapCode == null ? "" : mapCode);
            rmi.setDesc(desc == null ? "" : desc);
            rmi.setLocationCode(locationCode == null ? "" : locationCode);
            rmi.setDate(System.currentTimeMillis());

            HashMap<String, String> gridItem = (HashMap<String, String>) menuItems.get(index);

            String img = gridItem.get("gridImg");
            rmi.setGridImage(img == null ? "" : img);
            rmi.setProfileID(app.profileId);
            rmi.setMCode(menuItemMCode);

            if (!"Y".equals(menuItem.get("excludeFromRecents"))) {
                app.getRecentManager().insertRecentTable(rmi, app.profileId);
            }
            ((FragmentHolder) getActivity()).refreshRecents();

            if (menuItemMCode != null && !menuItemMCode.equals("")) {
                app.addHitToInsight(cmApp.INSIGHT_HIT_MENU, menuItemMCode);
            }

            // The order of the checks decides the screen. DIR, NEWS and ALERT come before the AEK
            // test, so they ignore aekCode. CAL is kept out of the AEK branch so it always opens
            // screen 1. Any other item with aekCode "AEK" opens screen 16 before the MD, LIB or
            // MOODLE checks are reached.
            if (menuRefCode.equals("DIR")) {
                Bundle bundle = AppHelpers.bundleWithTwoStrings("code", menuRefCode, "desc", desc);
                ((FragmentHolder) getActivity()).navigate(4, bundle);
            } else if (menuRefCode.equals("NEWS")) {
                Bundle bundle = AppHelpers.bundleWithString("desc", desc);
                ((FragmentHolder) getActivity()).navigate(12, bundle);
            } else if (menuRefCode.equals("ALERT")) {
                ((FragmentHolder) getActivity()).navigate(14, null);
            } else if (aekCode != null && aekCode.equals("AEK") && !menuRefCode.equals("CAL")) {
                Bundle bundle = AppHelpers.bundleWithTwoStrings("code", menuRefCode, "desc", desc);
                bundle.putString("serviceAccessId", serviceAccessId);
                bundle.putString("hasToolbar", showToolbar);
                ((FragmentHolder) getActivity()).navigate(16, bundle);
            } else if (menuRefCode.equals("CAL")) {
                Bundle bundle = AppHelpers.bundleWithTwoStrings("code", menuRefCode, "desc", desc);
                bundle.putString("hasToolbar", showToolbar);
                ((FragmentHolder) getActivity()).navigate(1, bundle);
            } else if (menuRefCode.equals("BCAL")) {
                ((FragmentHolder) getActivity()).navigate(47, null);
            } else if (menuRefCode.equals("LOC")) {
                // no action for LOC
            } else if (menuRefCode.equals("LOCSC")) {
                app.removeGoHomeListener();
            } else if (menuRefCode.equals("MD")) {
                Bundle args = AppHelpers.bundleWithTwoStrings("code", menuRefCode, "desc", desc);
                args.putString("serviceAccessId", serviceAccessId);
                args.putString("hasToolbar", showToolbar);
                ((FragmentHolder) getActivity()).navigate(16, args);
            } else if (menuRefCode.equals("LIBVG") || menuRefCode.equals("LIBEX")) {
                Bundle args = AppHelpers.bundleWithTwoStrings("code", menuRefCode, "desc", desc);
                args.putString("serviceAccessId", serviceAccessId);
                args.putString("hasToolbar", showToolbar);
                ((FragmentHolder) getActivity()).navigate(16, args);
            } else if (menuRefCode.equals("SENTRY")) {
                Intent staffSentryIntent = new Intent(getActivity(), StaffsEnterStudentDetails.class);
                staffSentryIntent.putExtra("code", menuRefCode);
                staffSentryIntent.putExtra("desc", desc);
                getActivity().startActivity(staffSentryIntent);
            } else if (menuRefCode.equals("MOODLE1") || menuRefCode.equals("MOODLE2")) {
                Bundle args = AppHelpers.bundleWithTwoStrings("code", menuRefCode, "desc", desc);
                args.putString("serviceAccessId", serviceAccessId);
                args.putString("hasToolbar", showToolbar);
                ((FragmentHolder) getActivity()).navigate(16, args);
            } else if (menuRefCode.equals("PG")) {
                // While the guide is downloading, the tap returns here, after the recent entry and
                // insight hit have already been recorded.
                if (cmApp.pgDownloading.isDownloading()) {
                    return;
                }

                HashMap<String, Object> pgItem = app.isSinglePG(menuItemMCode);
                if (pgItem == null) {
                    Bundle bundle = AppHelpers.bundleWithTwoStrings("title", desc, "menuCode", menuItemMCode);
                    ((FragmentHolder) getActivity()).navigate(6, bundle);
                } else {
                    // Same choice as in handleAction: stored HTML opens screen 7, otherwise the
                    // URL extension chooses download, an audio or video player, or screen 17.
                    String html = app.dh.getContentForItemNo((String) pgItem.get("itemNo"), app.profileId);
                    if (html != null && !html.equals("")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("title", (String) pgItem.get("desc"));
                        bundle.putString("itemHTML", html);
                        bundle.putString("itemCSS", (String) pgItem.get("stylesheet"));
                        bundle.putString("itemNo", (String) pgItem.get("itemNo"));

                        ((FragmentHolder) getActivity()).navigate(7, bundle);
                    } else {
                        String itemUrl = (String) pgItem.get("url");
                        if (itemUrl.endsWith(".pdf") || itemUrl.endsWith(".PDF")) {
                            NetworkHelper.downloadAndOpenFileWithURL(itemUrl, getActivity());
                        } else if (itemUrl.endsWith(".mp3")) {
                            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(Uri.parse(itemUrl), "audio/*");
                            startActivity(mediaIntent);
                        } else if (itemUrl.endsWith(".mp4") || itemUrl.endsWith(".3gp")) {
                            app.removeGoHomeListener();
                            Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                            mediaIntent.setDataAndType(Uri.parse(itemUrl), "video/*");
                            startActivity(mediaIntent);
                        } else {
                            Bundle bundle = AppHelpers.bundleWithString("url", itemUrl);
                            ((FragmentHolder) getActivity()).navigate(17, bundle);
                        }
                    }
                }
            } else if (menuRefCode.equals("FILEM")) {
                ((FragmentHolder) getActivity()).navigate(25, null);
                app.removeGoHomeListener();
            }
        }
    }

    /**
     * Banner and tile views carry a HashMap tag, and its "type" picks the handler. Views without a
     * map tag are ignored. "menuitem" passes "adindex" as an advert index, while "menu" passes
     * "position" straight to menuItems.
     */
    public void onClick(View v) {
        Object tag = v.getTag();

        if (tag instanceof HashMap) {
            HashMap<String, String> bannerTag = (HashMap<String, String>) tag;

            if (bannerTag.get("type").equals("hpnews") || bannerTag.get("type").equals("advert")) {
                app.addHitToInsight(cmApp.INSIGHT_HIT_BANNER, bannerTag.get("url"));
                String url = bannerTag.get("url");
                if (NetworkHelper.isFileToDownload(url)) {
                    NetworkHelper.downloadAndOpenFileWithURL(url, getActivity());
                } else {
                    Bundle bundle = AppHelpers.bundleWithString("url", url);
                    ((FragmentHolder) getActivity()).navigate(17, bundle);
                }
            } else if (bannerTag.get("type").equals("menuitem")) {
                openMenuItem(-1, Integer.parseInt(bannerTag.get("adindex")));
            } else if (bannerTag.get("type").equals("pocketguide")) {
                HashMap<String, String> pgItem = null;
                // Only a banner with a "pgCode" that matches an item opens screen 7. Otherwise the
                // tap does nothing.
                if (bannerTag.containsKey("pgCode")) {
                    ArrayList<Object> itemList = app.dh.getPGItemsFromItemNo(bannerTag.get("pgCode"), app.profileId);

                    if (itemList.size() > 0) {
                        pgItem = (HashMap<String, String>) itemList.get(0);
                    }
                    if (pgItem != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("itemURL", (String) pgItem.get("url"));
                        bundle.putString("itemHTML", app.dh.getContentForItemNo((String) pgItem.get("itemNo"), app.profileId));
                        bundle.putString("itemCSS", (String) pgItem.get("stylesheet"));
                        bundle.putString("itemNo", (String) pgItem.get("itemNo"));
                        bundle.putString("title", (String) pgItem.get("desc"));

                        ((FragmentHolder) getActivity()).navigate(7, bundle);
                    }
                }
            } else if (bannerTag.get("type").equals("menu")) {
                openMenuItem(Integer.parseInt(bannerTag.get("position")), -1);
            } else if (bannerTag.get("type").equals("other")) {
                // "other" banners open fixed screens: alerts 14, updates 8, settings 11, or the
                // about page through doAbout.
                if (bannerTag.get("subtype").equals("alerts")) {
                    ((FragmentHolder) getActivity()).navigate(14, null);
                } else if (bannerTag.get("subtype").equals("updates")) {
                    ((FragmentHolder) getActivity()).navigate(8, null);
                } else if (bannerTag.get("subtype").equals("settings")) {
                    ((FragmentHolder) getActivity()).navigate(11, null);
                } else if (bannerTag.get("subtype").equals("about")) {
                    doAbout();
                }
            }
        }
    }

    /**
     * A null app.menu leaves the previous list in place rather than emptying it. The ActionBroker
     * menu is refreshed as well, once onCreateView has created the broker.
     */
    public void refreshMenu() {
        if (app.menu != null) {
            menuItems.clear();
            for (int i = 0; i < app.menu.size(); i++) {
                HashMap<String, String> item = (HashMap<String, String>) app.menu.get(i);
                menuItems.add(item);
            }
        }
        if (actionBroker != null) {
            actionBroker.refreshMenu();
        }
    }

    public void toggleConfigureMode() {
        // Calls the page's config-mode toggle directly. This needs the WebView, so it must not be
        // called after onDestroy.
        webView.evaluateJavascript("CampusM.toggleConfigMode();", null);
    }

    /**
     * Posts the push to the UI thread because sendStateToWeb evaluates JavaScript on the WebView.
     */
    public void refreshHomeViewFragmentWebContent() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendStateToWeb("CampusM.page.setState");
            }
        });
    }

    /**
     * Reads both flags from "cmPrefs" each time. Force logout has priority: it dismisses any
     * upgrade dialog, and no upgrade dialog is created while the logout dialog exists. A cleared
     * flag dismisses its dialog, and the upgrade dialog also needs a non-empty marketplace URL.
     */
    public void refreshHomeViewFragmentForceUgradeAndLogout() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
                Boolean forceUpgrade = prefs.getBoolean("forceUpgrade", false);
                Boolean forceLogout = prefs.getBoolean(StartupHelper.FORCE_LOGOUT, false);

                if (forceLogout) {
                    if (forceUpgradeDialog != null) {
                        forceUpgradeDialog.dismiss();
                        forceUpgradeDialog = null;
                    }
                    if (forceLogoutDialog == null) {
                        forceLogoutDialog = createConfirmDialog(HomeWeb.this,
                                DataHelper.getDatabaseString(getString(R.string.lp_forcelogout)),
                                DataHelper.getDatabaseString(getString(R.string.lp_forcelogout_message)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        forceLogoutDialog = null;
                                        if (webView == null)
                                            return;

                                        // Logout swaps in a bare WebViewClient and then loads an
                                        // empty page with the web host as base URL. That page runs
                                        // in the host's origin, so localStorage.clear() in
                                        // onPageFinished clears that origin's storage before the
                                        // cache, form data and history are wiped and doLogout
                                        // runs.
                                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                                        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                                        webView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public void onPageFinished(WebView view, String url) {
                                                view.loadUrl("javascript:localStorage.clear();");
                                                view.clearCache(true);
                                                view.clearFormData();
                                                view.clearHistory();
                                                app.doLogout(getActivity());
                                            }
                                        });
                                        webView.loadDataWithBaseURL(app.startupData.get("webHost"), "<html></html>", "text/html", "utf-8", null);
                                    }
                                });
                        forceLogoutDialog.show();
                    }
                } else {
                    if (forceLogoutDialog != null) {
                        forceLogoutDialog.dismiss();
                        forceLogoutDialog = null;
                    }
                }

                if (forceUpgrade && app.androidMarketplaceUrl != null && app.androidMarketplaceUrl.length() > 0) {
                    if (forceUpgradeDialog == null) {
                        if (forceLogoutDialog != null)
                            return;

                        forceUpgradeDialog = createConfirmDialog(HomeWeb.this,
                                DataHelper.getDatabaseString(getString(R.string.lp_oldVersion)),
                                DataHelper.getDatabaseString(getString(R.string.lp_appNeedUpdated_redirectToPlayStore)),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                        browserIntent.setData(Uri.parse(app.androidMarketplaceUrl));
                                        startActivity(browserIntent);
                                        // The dialog cannot be cancelled. After OK opens the
                                        // marketplace URL, the field is reset, so a later resume
                                        // shows the dialog again while the flag is still set.
                                        forceUpgradeDialog = null;
                                    }
                                });
                        forceUpgradeDialog.show();
                    }
                } else {
                    if (forceUpgradeDialog != null) {
                        forceUpgradeDialog.dismiss();
                        forceUpgradeDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Builds a dialog with a single OK button that cannot be cancelled by touch. Its key events go
     * to HomeWebKeyListener with this fragment.
     */
    static AlertDialog createConfirmDialog(HomeWeb homeWeb, String title, String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                homeWeb.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(DataHelper.getDatabaseString(homeWeb.getString(R.string.lp_OK)), okListener)
                .setCancelable(false)
                .setOnKeyListener(new HomeWebKeyListener(homeWeb));

        return builder.create();
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // Observable notifications can come from any thread, so the state push is posted to the UI
        // thread. This refreshes the "loading" flags of the PG and LOC tiles.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                sendStateToWeb("CampusM.page.setState");
            }
        });
    }

    /**
     * Broadcast action shared by onResume, which sends it, and attendanceReceiver, which resends
     * state when it arrives.
     */
    public final static String ACTION_SEND_ATTENDANCEV2_DATA_TO_HOME_SCREEN =
            "com.pelnobex.campusm.SEND_ATTENDANCEV2_DATA_TO_HOME_SCREEN";

    /**
     * Local broadcast action that checkinReceiver listens for to resend the attendance summary.
     */
    public static final String EVENT_CHECK_IN = "_checkinChange";

    /**
     * Boolean extra that onResume sets to true on the attendance broadcast.
     */
    public static final String EXTRA_SEND_ATM2_DATA = "sendATM2Data";
}
