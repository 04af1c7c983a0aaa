package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.object.DownloadingFlag;
import com.pelnobex.campusm.object.GoHomeListener;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentTouchPoint;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.campusm.util.cmGPSListener;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.StartupFlow;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;
import app.helpers.AppHelpers;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.activity.profile.SetupCredentialsSSOViewController;
import com.pelnobex.campusm.activity.profile.SetupUniversityCredentials;
import com.pelnobex.campusm.attendanceV2.AttendanceConfigurationParameters;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.filemanager.FileViewController;
import com.pelnobex.campusm.fragment.AuthorizingFragmentListener;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.receiver.BeaconReceiver;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.startup.PersonalizationConfigManager;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.LegacyHelper;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.RateUsManager;
import com.pelnobex.campusm.util.SimpleCrypto;
import com.pelnobex.campusm.util.StartupHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;
import com.pelnobex.campusm.util.TrackEventsHelper;
import com.pelnobex.campusm.util.jwt.JWT;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;
import com.pelnobex.councilm.object.LocationBeacon;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.services.ReportItUpdateService;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import net.sqlcipher.database.SQLiteDatabase;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.dom4j.io.SAXReader;

/**
 * Implements BootstrapNotifier so that every RegionBootstrap created in setupBeaconMonitor or
 * reinitBeaconMonitor reports region entry and exit back to didEnterRegion and didExitRegion on
 * this object; didDetermineStateForRegion is kept empty.
 */
public class cmApp extends Application implements BootstrapNotifier {

	/**
	 * Callback run by setNotificationAction whenever a non-empty action is set.
	 * addNotificationActionListener clears the list before adding, so at most one listener is
	 * registered at a time.
	 */
	public abstract static class NotificationActionListener {
		public abstract void notificationActionChanged();
	}

	/**
	 * Notified through notifyRetrieveCalendarStarted and notifyRetrieveCalendarComplete, in
	 * registration order and on the calling thread; listeners live in calendarRequestListeners,
	 * which refuses duplicates.
	 */
	public abstract static class OnRetrieveCalendarRequestComplete {
		public abstract void onRetrieveCalendarComplete();

		public abstract void onRetrieveCalendarStarted();
	}

	/** to handle servicetokens from Oauth
	 * Let's other activities handle the callback
	 * **/
	public interface OAuthCallbackListener {
		void authorisationSuccessful(Uri uri, Activity activity);

		boolean isOauthCallBackURLValid(Uri uri, Activity activity);
	}

	/** beacon instance **/
	private BeaconManager beaconManager;
	/**
	 * checkBluetoothStatus writes the literals 0, 2 and 3 into beaconAccessState rather than these
	 * names, so the numbers here and there must stay in step. BEACON_STATE_INACTIVE is only the
	 * starting value, and BEACON_STATE_BLUETOOTH_INIT_FAULT is never assigned in this class.
	 */
	public static final int BEACON_STATE_OK=0;
	public static final int BEACON_STATE_INACTIVE=1;
	public static final int BEACON_STATE_BLUETOOTH_DISABLED=2;
	public static final int BEACON_STATE_BLUETOOTH_LE_UNAVAILABLE=3;
	public static final int BEACON_STATE_BLUETOOTH_INIT_FAULT=4;
	/** listeners told about beacons in range while ranging **/
	private ArrayList<OnBeaconInRangeListener>beaconInRangeListeners=new ArrayList<OnBeaconInRangeListener>();
    // 0 = available, 2 = bluetooth off or unavailable, 3 = no BLE support or no beacon manager
	private int beaconAccessState=BEACON_STATE_INACTIVE;
	/**
	 * Beacons already passed to processSightedBeacon by the ranging notifier set up in
	 * didEnterRegion; a beacon equal to one in this list is skipped. Nothing in this class removes
	 * entries, so each beacon is processed at most once while this Application object lives.
	 * getInteractiveBeacons hands out this same list.
	 */
	private ArrayList<Beacon>beaconList=new ArrayList<Beacon>();
	/**
	 * Set to true and false by the GoogleApiClient connection callbacks installed in onCreate, and
	 * read by isGoogleApiClientConnected.
	 */
	private boolean connected=false;
	/** is the app currently active **/
	private boolean currentlyInForeground=false;
	/**
	 * Created on the first beacon setup; while it is non-null, setupBeaconMonitor and
	 * reinitBeaconMonitor leave the BeaconManager's parser list as it is instead of clearing it
	 * and adding the layout again.
	 */
	private BeaconParser beaconParser;
	public boolean isNeedReloadHomePage=false;
	/** user check in enabled **/
	private boolean attendanceEnabled=false;
	/**
	 * Counts the delayed runs of reinitBeaconMonitor. It is incremented inside the posted runnable
	 * and never reset here, so once three runs have happened every later call returns at once.
	 */
	private int retryCount=0;
	/**
	 * Set to true in onCreate when AttendanceV2DataHelper holds configuration for the restored
	 * profileId; nothing in this class sets it back to false.
	 */
	public boolean ATM2_ENABLED = false;
	/**
	 * Guards registerReceiver so that repeated setupBeaconMonitor calls, including the ones
	 * triggered by beaconRescanReceiver itself, register the Bluetooth state receiver only once.
	 */
	private boolean beaconRescanReceiverRegistered = false;
	/**
	 * Any broadcast this receiver gets re-runs the full beacon monitor setup.
	 * This BroadcastReceiver is called when Bluetooth is turned on/off
	 * It repeats the process in setupBeaconMonitor above
	 */
	private final BroadcastReceiver beaconRescanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			setupBeaconMonitor();
		}
	};

	public static boolean DEBUG;
	public static final String FILE_MANAGER_CACHE_DIR = "cmCacheFileDir";
	public static final String IMAGE_CACHE_DIR = "cmImageCacheDir";
	public static final String LANGUAGEPACK_KEY = "hasFinishedInsert";
	public static final int MILLION_SECOND_IN_SECOND = 1000;
	/**
	 * Most code in this class uses the literal "cmPrefs" instead of this constant, so a change of
	 * the preference file name has to be made in both places.
	 */
	public static final String PREFS_NAME = "cmPrefs";
	public static final String PROPERTY_CALENDAR_TIME_FORMAT = "calendarTimeFormat";
	public static final String PROPERTY_DATE_FORMAT = "dateFormat";
	public static final String PROPERTY_NEWS_DATE_FORMAT = "newsDateFormat";
	public static final String PROPERTY_NEWS_DATE_TIME_FORMAT = "newsDateTimeFormat";
	public static final String PROPERTY_TIME_DATE_FORMAT = "timeDateFormat";
	public static final String SENDERID = "YOUR_SENDER_ID";
	public static final String TAG = "CM";
	public static final String USE_BACKGROUND_LOCATION_KEY = "useBackgroundLocation";
	public static final String campusmUrlSchemeForProductScreens = "";
	/**
	 * Static so any component can read it. updateCurrentLocation refreshes it and can leave it
	 * null when no provider has a last known location.
	 */
	public static Location currentLocation;
	/**
	 * While this is true, doResume does not start a startup run; doResume then clears it, so only
	 * the first resume after an OAuth hand-off is skipped.
	 */
	public static boolean isOauthing;
    /**Used to flag that the startup is currently running.
     *
     */
	public static boolean isStartupRunning;
	public static String keyPart2 = "";
	/**
	 * Also used as a monitor: finishedTutorial calls notifyAll on the current object before
	 * assigning true, so a waiting thread must lock the same object it read. Values set by
	 * autoboxing, as in onCreate, are the shared Boolean.TRUE or Boolean.FALSE instances.
	 */
	public static Boolean hasShowTutorialPage = Boolean.FALSE;
	public static String nfcUrl = null;
    /**The current session ID of the calling client
     *
     */
	public static String currentClientSessionId = "";
	public static Long gpstimeoffset = 0L;
	public static WebApp webfragGPS = null;
	/**
	 * Hit types for addHitToInsight; the whitelist check in addHitToInsightExtendedParams uses the
	 * hitTypes array, not these fields, so a new type has to be added to hitTypes as well.
	 */
	public static String INSIGHT_HIT_PAGE = "Page";
	public static String INSIGHT_HIT_MENU = "Menu";
	public static String INSIGHT_HIT_MAP = "Maps";
	public static String INSIGHT_HIT_CONTENT = "Content";
	public static String INSIGHT_HIT_LOCATION = "Locations";
	public static String INSIGHT_HIT_RESOURCES = "Resources";
	public static String INSIGHT_HIT_BANNER = "Banner";
	public static String INSIGHT_HIT_SESSION = "Session";
    //SimpleCrypto
	public static String INSIGHT_HIT_STARTUP = "StartupHitStartupHit";
	public static String INSIGHT_HIT_BIOMETRICS = "Biometrics";
	public static String INSIGHT_ACTIONTYPE_FILEMANAGER = "FM";
	public static String INSIGHT_ACTIONTYPE_ADDFOLDER = "CreateFolder";
	private static String[] insightHitTypes = {"Page", "Menu", "Maps", "Content", "Locations", "Resources", "Banner", "Session",
			"StartupHitStartupHit", "Biometrics"};
	/**
	 * Language id mapped to a uid-to-text map. doGetListProfiles builds a complete new map from
	 * the languagePacks reply and assigns it here in one step, just before the stored language
	 * pack rows are replaced.
	 */
	public static HashMap<String, HashMap<String, String>> fullLanguagePack = null;
	/** languagePack mapping **/
    /**The language pack
     *
     */
	public static HashMap<String, String> languagePack = null;
	/**
	 * Guards doExternalAction so that only one action lookup thread runs at a time;
	 * doCleanupSpinner clears it, and the lookup thread calls that before it records anything.
	 */
	public static boolean isExtActRunning = false;
	public static ArrayList<cmGPSListener> gpsListenerArray = new ArrayList<>();
    /**Downloading flag for PG data
     *
     */
	public static DownloadingFlag pgDownloading = new DownloadingFlag();
    /**Downloading flag for location data
     *
     */
	public static DownloadingFlag locDownloading = new DownloadingFlag();
	/**
	 * Set to true for the duration of the comparison loop in getResources;
	 * isDownloadingInBackground does not look at this flag.
	 */
	public static DownloadingFlag resourceDownloading = new DownloadingFlag();
	/**
	 * Last activity passed to doResume. loadHomePage and loadBlankUrl act on it only when it is a
	 * FragmentHolder.
	 */
	public static Activity currentActivity = null;
	/**
	 * Changed only by setAccessiblityEnabled: null or "Y" gives true, any other text gives false.
	 */
	public static boolean accessiblityEnabled = true;
	/**
	 * Keyed by "_" + alias; each value is a map holding "token" and "expiryDate" (epoch
	 * milliseconds as text). Written by setCMAUTHToken, read by getCMAUTHToken and saved as the
	 * cm31 file.
	 */
	public HashMap<String, Object> CMAUTHTokens;
	private String sharedValue;
	/**
	 * Advert maps for the current profile; doPreSeedImages loads each "imageURL", and saveState
	 * removes and reinserts the stored rows whenever this list is non-null.
	 */
	public ArrayList<Object> adverts;
	public int alertCount;
	public String androidMarketplaceUrl;
	public String appIcon;
	public String appName;
	/**
	 * Filled by getAvailableFeeds, which clears it before adding, so it has to be non-null by
	 * then; saved as the cm22 file.
	 */
	public ArrayList<Object> availableFeeds;
	/**
	 * Seconds since the epoch of the last successful getAvailableFeeds, e.g. 1700000000123 ms is
	 * stored as 1700000000.
	 */
	public long availableFeedsLUD;
	public String backImage;
	/**
	 * Resources the device already has. getResources compares it with latestResources by "id" and
	 * afterwards replaces it with a copy of latestResources.
	 */
	public ArrayList<Object> currentResources;
	public HashMap<String, String> detailItem;
	/**
	 * Written encrypted under "deviceToken" by saveState and decrypted by loadState; if decryption
	 * fails at load time the field keeps its previous value.
	 */
	public String deviceToken;
	/** the data helper. Maintains the user database and provides access to all the data objects **/
    /** The campusm dataHelper to be used throughout the App.
     *
     */
	public DataHelper dh;
	public HashMap<String, Object> doneStartup;
	public boolean doneUpgrade;
	public int downloadCount;
	public String email;
	private String cachedText;
	/**
	 * RSS feed subscriptions of the current profile; updateFeeds sends them in list order and
	 * first writes each entry's index into its "order" value.
	 */
	public ArrayList<Object> feeds;
	/** user name **/
	public String firstName;
	public boolean firstRunWipeSinceUpgradeER;
	public FileManager fm;
	private String savedText;
	private String storedText;
	/**
	 * When true, createPasswordPromptForStartupNotAuthorising opens a credentials screen instead
	 * of the login dialog. doLogout sets it and its preference back to false.
	 */
	public boolean hasUsedLDAPProfile;
	public boolean hasUsedOAuthProfile;
	public String headerBackgroundDirection;
	public String headerBackgroundEndColor;
	public String headerBackgroundMidColor;
	public String headerBackgroundStartColor;
	public String headerSepColor;
	public String headerTextColor;
	public ArrayList<Object> hpNews;
	private String extraText;
	public boolean isAttendNotifcationEnable;
	public boolean isGeneralNotificationEnable;
	/**
	 * Dialog used by the startup password prompt. While it is showing no second prompt is started,
	 * and dismissPasswordPromptForStartupNotAuthorising dismisses it and sets the field to null.
	 */
	AlertDialog loginDialog;
	ProgressDialog progressDialog;
	/** beacon bootstraps for monitoring **/
	private ArrayList<RegionBootstrap> beaconBootstraps;
	public CouncilAddress lastSelectAddress;
	/**
	 * Newest resource list, each entry with "id", "url" and "lastUpdated". getResources treats a
	 * null value as nothing to download and only copies the timestamp.
	 */
	public ArrayList<Object> latestResources;
	public HashMap<String, String> linkItem;
	/**
	 * Location category code mapped to its description. getCachedMapPositions and
	 * updateLocsOnProfileChange rebuild it, and at the same time put "Y" into aroundsel and
	 * searchsel for every code.
	 */
	public HashMap<String, Object> loccats;
	public AlertUpdateListener mAlertListUpdateListener;
	public AlertUpdateListener mAlertUpdateListener;
	public GoHomeListener mGoHomeListener;
	/**
	 * Menu item maps for the current profile, loaded from dh in loadState and refreshState and
	 * written back by saveState; doPreSeedImages loads each item's "gridImg" and "img".
	 */
	public ArrayList<Object> menu;
	/** OAuth token details, keyed by token type, scope and service access id **/
	public HashMap<String, Object> oAuthTokens;
	public OAuthHelper oaHelper;
	public OAuthCallbackListener oaListener;
	/**
	 * Set to an empty string by both setup paths and saved with the other identity fields.
	 */
	public String optOut;
	private GoogleApiClient googleApiClient;
	/**
	 * Sent as the password element of most requests built here. doSetup and doSetupAnonUser
	 * replace it from the setup reply, and doLogout sets it to null.
	 */
	public String password;
	/**
	 * Server-assigned person id. loadState restores the profile lists and the XML state files only
	 * when this is non-empty.
	 */
	public String personId;
	public ArrayList<Object> positionsFavourites;
	public HashMap<String, Object> profileDoneStartup;
	/** user profile groups (SSO Groups), used by syncRoles **/
    /**
     * All the profile groups
     */
	public ArrayList<Object> profileGroups;
	/** user profile id **/
    /**The profileId to limit the beacon ranging to
     *
     */
	public String profileId;
	/**
	 * Service lists keyed by "_" + profileId. getServices returns an empty list when the key is
	 * absent, and loadState turns any HashMap value or wrapped entry into a list of service maps.
	 */
	public HashMap<String, Object> profileServices;
	public String profilesLastUpdated;
	/**
	 * Created in onCreate, which runs on the main thread, so posted runnables run there; used for
	 * the delayed location retry and for reinitBeaconMonitor.
	 */
	private Handler handler;
    // recent manager
    /**Manager of the recent profiles
     *
     */
	public RecentManager recentManager;
	/**
	 * doLogout resets this to the defaultLastUpdated default instead of null, unlike
	 * profilesLastUpdated.
	 */
	public String rolesLastUpdated;
	UploadQueueService uploadService;
	/** usernames for the services, keyed by service user id **/
	public HashMap<String, Object> serviceUsernames;
	/** app startup data **/
	public HashMap<String, String> startupData;
	/**
	 * Seconds since the epoch when doResume last began a startup run.
	 */
	public long startupTime;
	public String surname;
	/** user app roles **/
	public List<Object> userAppRoles;
	/**
	 * Sent with the getCurrentProfile request only when it is non-null.
	 */
	public String userType;
	public ArrayList<Object> webUIComponents;
	public ArrayList<Object> webUIToolbars;
	public String welcomeMessage;
	/** the app defaults, filled by loadDefaults **/
    /**Default properties configured for the application
     *
     */
	public Properties defaults = new Properties();
	private String pendingValue = "";
	private String currentValue = "";
	private String lastValue = "";
	/** listeners for notification actions **/
	private ArrayList<NotificationActionListener> notificationActionListeners = new ArrayList<>();
	public ArrayList<Object> pgPass = null;
	public HashMap<String, Object> dirPass = null;
	/**
	 * Location category codes mapped to "Y"; reset together with loccats and saved as the cm17
	 * file.
	 */
	public HashMap<String, Object> aroundsel = new HashMap<>();
	public HashMap<String, Object> searchsel = new HashMap<>();
	/**
	 * When true, getCachedMapPositions also downloads the images of changed maps through
	 * cacheChangedImages after storing the new data.
	 */
	public boolean isBigMem = false;
	public HashMap<String, HashMap<String, String>> locationFilter = new HashMap<>();
	public ArrayList<Object> searchNearLocations = new ArrayList<>();
	public HashMap<String, Object> locationMaps = new HashMap<>();
	public ArrayList<Object> listlocations = new ArrayList<>();
	public boolean showOwnLocation = false;
	public boolean locNeedsRefresh = false;
	public boolean overlayNeedsRefresh = false;
	public boolean locNeedsDetailPan = false;
	public boolean showFavourites = true;
	public boolean donearhere = false;
	public HashMap<String, Object> regInfo = null;
	/**
	 * Holds activities under keys such as "CurrentActivity". clearHistoryList finishes every
	 * non-null value and then empties the map, so every value stored here must be an Activity.
	 */
	public HashMap<String, Object> tbd = new HashMap<>();
	/**
	 * Lock taken for the whole of getCachedMapPositions, so concurrent calls of that method run
	 * one after another.
	 */
	public Object loadingMaplock = new Object();
	public long calendarLUD = 0L;
	public long calLUD = 0L;
	/**
	 * Retry delay in milliseconds. loadState uses the saved value, else bgQueueRetryTime × 1000
	 * (e.g. 30 gives 30000), and 0 when that default is absent or not a whole number. onCreate
	 * turns any positive value into 1.
	 */
	public long currentBgRetryTimeLength = 0L;
	public boolean isAdvRotate = true;
	public boolean hasShowAttendanceWelcomePage = false;
	/** the calendar request listeners for this application **/
	ArrayList<OnRetrieveCalendarRequestComplete> calendarRequestListeners = new ArrayList<>();
	private ArrayList<Beacon> monitoredBeacons = new ArrayList<>();

	/**
	 * Rebuilds the stored startup flows from profileGroups. For every profile in every group, each
	 * startupFlows entry becomes a StartupFlow carrying its FlowStrings and FlowServices. All
	 * stored flows are then removed and the new list is inserted. The input keeps the server's map
	 * shape, where one child may be a map and several an ArrayList, and each level handles both
	 * shapes. profileGroups must already be set, as doGetListProfiles does just before calling
	 * this.
	 */
	private void storeStartupFlows(){

		ArrayList <StartupFlow> startupFlows = new ArrayList <StartupFlow> ();

		// The double cast only changes the element type so each group can be read as a map; the
		// same list is used, not a copy.
		for (HashMap<String, Object> groupHashmap : (ArrayList<HashMap<String, Object>>) (ArrayList) profileGroups) {

			ArrayList <Object> profiles = new ArrayList<Object>();

			// A group with a single profile holds it directly instead of in a list; wrapping it
			// lets the loop below treat both shapes alike.
			if(groupHashmap.get("profiles") instanceof ArrayList){
				profiles =(ArrayList<Object>) groupHashmap.get("profiles");
			} else {
				profiles.add(groupHashmap.get("profiles"));
			}

			for(int profileCount = 0 ; profileCount < profiles.size(); profileCount++){

				HashMap<String,Object> profileHashmap =  (HashMap<String, Object>) profiles.get(profileCount);

				// an entry may wrap its data in a "profile" map
				if(profileHashmap.get("profile") != null)profileHashmap = (HashMap<String, Object>) profileHashmap.get("profile");

				// Every flow built below is stored with this profile id, so flows stay separate
				// per profile.
				String profileId = (String) profileHashmap.get("profileId");

				if(profileHashmap.containsKey("startupFlows")){

					ArrayList <HashMap<String,Object>> startupFlowList = new ArrayList<HashMap<String,Object>>();

					// A single flow arrives as a map holding one "startupFlow" entry; several
					// arrive as a list of flow maps.
					if(profileHashmap.get("startupFlows") instanceof HashMap){

						startupFlowList.add((HashMap<String, Object>)((HashMap<String,Object>)profileHashmap.get("startupFlows")).get("startupFlow"));

					} else {

						startupFlowList = (ArrayList <HashMap<String,Object>> )profileHashmap.get("startupFlows");

					}			

					for (HashMap<String,Object>startupFlowHashmap : startupFlowList) {

						ContentValues vals = new ContentValues();
						vals.put("flowId", (String) startupFlowHashmap.get("startupFlowId"));
						vals.put("nativeComponent", (String) startupFlowHashmap.get("nativeComponent"));
						// sortOrder arrives as text, e.g. "2" becomes 2. A missing or non-numeric
						// value throws, which abandons the whole rebuild before the old flows are
						// removed.
						vals.put("sortOrder", Integer.parseInt( (String) startupFlowHashmap.get("sortOrder") ) );
						vals.put("stepDescription", (String) startupFlowHashmap.get("stepDescription"));
						vals.put("stepPrompt", (String) startupFlowHashmap.get("stepPrompt"));
						vals.put("menuDescription", (String) startupFlowHashmap.get("menuDescription"));
						vals.put("useOnStartup", (String) startupFlowHashmap.get("useOnStartup"));
						vals.put("profileId", profileId );

						StartupFlow flow = new StartupFlow( vals );						

						ArrayList <FlowString> flowStrings = new ArrayList <FlowString>();
						// flowStrings is only read as a list; when it is null the flow gets an
						// empty string list.
						ArrayList <HashMap<String,String>> flowStringList = (ArrayList <HashMap<String,String>>)startupFlowHashmap.get("flowStrings");

						if(flowStringList != null){
							for (HashMap<String,String>flowStringHashmap : flowStringList) {
								String keyValue = (String) flowStringHashmap.get("keyValue");
								String description = (String) flowStringHashmap.get("description");
								// Each FlowString is tied to its flow through flow.getFlowId(),
								// taken from the startupFlowId value above.
								FlowString string = new FlowString( -1, flow.getFlowId(), keyValue, description );
								flowStrings.add(string);
							}
						}

						flow.setFlowStrings(flowStrings);

						ArrayList <FlowService> flowServices = new ArrayList <FlowService>();
						ArrayList <HashMap<String,String>> flowServiceMaps = new ArrayList<HashMap<String,String>>();
						// Every flow must carry "flowServices": a list of service maps, or a map
						// holding one "flowService" entry, wrapped so the loop below handles both;
						// a map without one gives no FlowService.
						if(startupFlowHashmap.get("flowServices") instanceof ArrayList){
							flowServiceMaps = (ArrayList <HashMap<String,String>>) startupFlowHashmap.get("flowServices");
						} else if(((HashMap<String,Object>)startupFlowHashmap.get("flowServices")).get("flowService") != null){
							flowServiceMaps.add((HashMap<String, String>)((HashMap<String,Object>)startupFlowHashmap.get("flowServices")).get("flowService"));
						}

						for (HashMap<String, String> flowServiceList : flowServiceMaps) {

							String keyValue = (String) flowServiceList.get("keyValue");
							String description = (String) flowServiceList.get("description");
							String requireAddressTemp = (String) flowServiceList.get("requireAddress");
							// Each Y/N flag is true only for exactly "Y"; null, "N" or a
							// lower-case "y" all give false. The same rule applies to
							// requirePostcode, requireEmail and defaultIsOn.
							boolean requireAddress = ( requireAddressTemp != null ) ? ( requireAddressTemp.equals("Y") ? true : false ) : false;
							String requirePostcodeTemp = (String) flowServiceList.get("requirePostcode");
							boolean requirePostcode = ( requirePostcodeTemp != null ) ? ( requirePostcodeTemp.equals("Y") ? true : false ) : false;
							String requireEmailTemp = (String) flowServiceList.get("requireEmail");
							boolean requireEmail = ( requireEmailTemp != null ) ? ( requireEmailTemp.equals("Y") ? true : false ) : false;
							String defaultIsOnTemp = (String) flowServiceList.get("defaultIsOn");
							boolean defaultIsOn = ( defaultIsOnTemp != null ) ? ( defaultIsOnTemp.equals("Y") ? true : false ) : false;
							String serviceURL = (String) flowServiceList.get("serviceUrl");
							String httpUsername = (String) flowServiceList.get("httpUsername");
							String httpPassword = (String) flowServiceList.get("httpPassword");
							String captureField = (String) flowServiceList.get("captureField");

							// The URL, HTTP user name, HTTP password and capture field are set
							// after construction because the constructor only takes the flags and
							// texts.
							FlowService service = new FlowService(-1, flow.getFlowId(), keyValue, description, requireAddress, requirePostcode, requireEmail, defaultIsOn);
							service.setServiceURL(serviceURL);
							service.setHttpUsername(httpUsername);
							service.setHttpPassword(httpPassword);
							service.setCaptureField(captureField);

							flowServices.add(service);

						}

						flow.setFlowServices(flowServices);

						startupFlows.add(flow);

					}

				}

			}

		}

		// The old flows are removed only after every profile has been parsed, so an exception
		// during parsing leaves the previously stored flows in place.
		Dbg.d("STARTUP", "Inserting "+startupFlows.size()+" startup flows.");
		dh.removeStartupFlows();
		dh.insertStartupFlows(startupFlows);

	}

	/**
	 * Sets the background scan timing from the beaconBGScanBetweenPeriod and beaconBGScanPeriod
	 * defaults, passed to BeaconManager as milliseconds. When either key is absent or not a whole
	 * number it falls back to 30000 between scans and 60000 per scan; e.g. beaconBGScanPeriod
	 * "abc" makes the parse throw and both values fall back. beaconManager must be non-null; the
	 * callers reach here only after checkBluetoothStatus returned true.
	 */
	private void applyBeaconScanPeriods() {
		if(defaults.containsKey("beaconBGScanBetweenPeriod") && defaults.containsKey("beaconBGScanPeriod")){
			try{
				long bg = Long.parseLong(defaults.getProperty("beaconBGScanBetweenPeriod"));
				long scan = Long.parseLong(defaults.getProperty("beaconBGScanPeriod"));
				beaconManager.setBackgroundBetweenScanPeriod(bg);
				beaconManager.setBackgroundScanPeriod(scan);
			}catch(Exception e) {
				beaconManager.setBackgroundBetweenScanPeriod(30000);
				beaconManager.setBackgroundScanPeriod(60000);
			}
		}else{
			beaconManager.setBackgroundBetweenScanPeriod(30000);
			beaconManager.setBackgroundScanPeriod(60000);
		}
	}

	/**
	 * Compares the current map list from dh (curLoc) with items, the list captured before the
	 * refresh, by "code". A map whose current "upd" is later than the old one, or that did not
	 * exist before, has its image downloaded again through cacheImage. getCachedMapPositions calls
	 * this after storing the new maps, so curLoc holds the new data and items the old.
	 */
	private void cacheChangedImages(ArrayList<Object> items, Context context){

		ArrayList<Object>curLoc=dh.getMaps(profileId);

		for(int i=0;i<curLoc.size();i++){
			boolean fnd=false;
			HashMap<String,String>curmap=(HashMap<String,String>) curLoc.get(i);
			for(int j=0;j<items.size();j++){
				HashMap<String,String>map=(HashMap<String,String>) items.get(j);
				// Example: for the same code an old "upd" one hour earlier than the current "upd"
				// makes orgcal later, so the image is fetched again; equal times skip it.
				if(map.get("code").equals(curmap.get("code"))){
					fnd=true;
					Calendar c = Calendar.getInstance();
					Calendar curcal = DateHelper.getCalFromString(map.get("upd"));
					c = Calendar.getInstance();
					Calendar orgcal = DateHelper.getCalFromString(curmap.get("upd"));
					if(orgcal.getTimeInMillis()>curcal.getTimeInMillis()){
						//Cache image
						cacheImage(curmap);
					}
					// Setting j to the list size ends the inner scan after the first matching
					// code, just as a break would.
					j=items.size();
				}
			}
			if(fnd==false){
				//Cache image
				cacheImage(curmap);
			}
		}
	}
	/**
	 * Downloads map["img"] into the image cache folder, creating the folder if needed. A map
	 * without "img", or with an empty value, does nothing. Download errors are only printed.
	 */
	private void cacheImage(HashMap<String,String>map){
		File f = Utils.GetFileCacheDir(getApplicationContext(),IMAGE_CACHE_DIR);

	    if(!f.exists()) {
	       f.mkdirs();
	    }
		if(map.containsKey("img")==false) return;
		String loc=map.get("img");
		if(loc.equals("") || loc.length()==0) return; //don't clear image cache
		String imgkey = loc + "XL";
		// The file name is the decimal hashCode of the URL with "XL" appended, e.g. "a.png" gives
		// the key "a.pngXL" and a file named after that key's hash, which may be negative.
		File cacheFile = new File(f,String.valueOf(imgkey.hashCode()) );
		try{
			InputStream is = HttpClientGenerator.openConnectionCheckRedirects(HttpClientGenerator.getHttpURLConnectionWithoutAnyHeader(loc, "GET"));
			FileOutputStream fos = new FileOutputStream(cacheFile);
			Utils.CopyStream(is, fos);
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}
	// writes the string to files of at most 50000 characters each
	private void writeChunkedFile(String str,String ns,Boolean encrypted)throws IOException,  InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		//delete existing file
		File dr=new File(getFilesDir()+File.separator+ns+".bin");
		// An old single file (ns.bin) and every numbered part are deleted first, because
		// readDataFile prefers ns.bin when it exists and otherwise reads parts until a number is
		// absent; a stale file would be read instead of, or after, the new data.
		if(dr.exists()){
			dr.delete();
		}
		int fileCount=0;
		dr=new File(getFilesDir()+File.separator+ns+"_"+fileCount+".bin");
		// Deletes ns_0.bin, ns_1.bin and so on up to the first absent number, so an earlier,
		// longer write cannot leave extra parts behind.
		while(dr.exists()){
			dr.delete();
			fileCount++;
			dr=new File(getFilesDir()+File.separator+ns+"_"+fileCount+".bin");
		}
		fileCount=0;
		
		// Example: a 120000-character string is written as ns_0.bin (characters 0 to 49999),
		// ns_1.bin (50000 to 99999) and ns_2.bin (the last 20000). An empty string writes no file,
		// and readDataFile then returns an empty string.
		while(str.length()>0){
			String dataString =str;
			if(str.length()>50000){
				dataString=str.substring(0, 50000);
			}
			
			Writer output = new FileWriter(getFilesDir()+File.separator+ns+"_"+fileCount+".bin");
			// Each part is encrypted on its own, so readDataFile decrypts part by part and then
			// joins the plain text; the caller's compress or isFile argument is what selects
			// encryption.
			if(encrypted){
				output.write(EncryptionHelper.encryptText(dataString));
			}else{
				output.write(dataString);
			}
			fileCount++;
	        output.close();
	        if(str.length()>50000){
				str=str.substring(50000);
				
			}else{
				str="";
			}	
        }
	}

	static String getSharedValue(cmApp app){
		return app.sharedValue;
	}

	/**
	 * Clears the guard so doExternalAction can start another lookup.
	 */
	public static void doCleanupSpinner(Activity activity){
		isExtActRunning = false;
	}

	/**
	 * Acts only on URLs that contain the webHost value of startupData (not the webHost field) and
	 * an "actionid=" parameter. On a background thread it looks up the position actions for that
	 * reference and, when any exist, records a recent touch point for it. Calls made while a
	 * lookup is running are ignored.
	 */
	public static void doExternalAction(final Activity activity, String url){
		if(isExtActRunning) return;
		// startupData must be loaded and hold webHost; url.contains is given that value directly.
		if(url.contains(((cmApp) activity.getApplicationContext()).startupData.get("webHost")) && url.contains("actionid=")){
			// Adding 9 skips the nine characters of "actionid=", e.g. "...?actionid=L42" gives
			// "L42"; any query parameters after it stay in the value.
			final String locRef = url.substring(url.indexOf("actionid=")+9);
			isExtActRunning = true;
			Runnable actionRunnable = new Runnable() {
				@Override
				public void run() {
					cmApp app = (cmApp) activity.getApplication();
					ArrayList<HashMap<String, String>> actions = app.dh.getPositionActionByLocRef(app.profileId, locRef);
					// The guard is cleared before the result is looked at, so a new action can
					// start while this thread is still recording its touch point.
					cmApp.doCleanupSpinner(activity);
					if(actions.size()>0){
						RecentTouchPoint point = new RecentTouchPoint();
						point.setCreateDate(System.currentTimeMillis());
						point.setProfileID(app.profileId);
						point.setLocRef(locRef);
						app.recentManager.insertRecentTouchPoint(point);
					}
				}
			};
			new Thread(null, actionRunnable, "MagentoBackground").start();
		}
	}

	/**
	 * Posts a positionActionRequest for the user and current profile to the baseURL default plus
	 * "/positionActions" and returns ServiceConnect's parsed map unchanged; with allActions true
	 * the locRef element is left out.
	 */
	public static HashMap<String, Object> doGetActions(cmApp app, String locRef, boolean allActions){
		ServiceConnect connect = new ServiceConnect();
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(new QName("positionActionRequest", new Namespace("", "http://gateway.example/schema")));
		NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);
		NetworkHelper.createdom4jElementWithContent(root, "password", app.password);
		NetworkHelper.createdom4jElementWithContent(root, "profileId", app.profileId);
		if(!allActions){
			NetworkHelper.createdom4jElementWithContent(root, "locRef", locRef);
		}
		connect.app = app;
		connect.dom4jpayload = document;
		connect.url = app.defaults.getProperty("baseURL") + "/positionActions";
		return connect.callService();
	}

	/**
	 * Starts insightIntentService only while a network connection is present; nothing is queued
	 * when offline.
	 */
	public static void doInsightIntent(Activity activity){
		if(NetworkHelper.isNetworkConnected(activity)){
			activity.startService(new Intent(activity, insightIntentService.class));
		}
	}

	/**
	 * Same value as getMasterBaseUrl: the "baseURL" default, which loadDefaults builds from
	 * getDcUrl when an organisation is selected.
	 */
	public static String getBaseUrl(Context context){
		return getMasterBaseUrl(context);
	}

	/**
	 * Creates the session id on first use from the current UTC epoch milliseconds;
	 * setCurrentClientSessionId replaces it at the start of each doResume run.
	 */
	public static String getCurrentClientSessionId(){
		if(currentClientSessionId.equals("")){
			currentClientSessionId = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
		}
		return currentClientSessionId;
	}

	/**
	 * An empty string when no organisation is selected; loadDefaults uses that to choose between
	 * the full URL resources and the relative ones.
	 */
	public static String getDcUrl(){
		UniversalAppMinionsManager manager = UniversalAppMinionsManager.INSTANCE;
		if(manager.getSelectedOrg() != null){
			return manager.getSelectedOrg().getDcUrl();
		}
		return "";
	}

	public static String getDevice(Context context){
		return ((cmApp) context.getApplicationContext()).defaults.getProperty("device");
	}

    /**The web host of the application
     *
     */
    private String webHost;

    private ArrayList<Beacon> pendingBeacons = new ArrayList<>();

    /**
     * processSightedBeacon skips any beacon equal to one in this list.
     */
    private ArrayList<Beacon> ignoredBeacons = new ArrayList<>();

    /**
     * Checks whether the top running task belongs to another package. If it does, GPS is stopped
     * and the insight upload is started, so context must be an Activity, since it is cast to one
     * on that path.
     */
    public static boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks( 1 );
        if ( !tasks.isEmpty() ) {
            ComponentName topActivity = tasks.get( 0 ).topActivity;
            if ( !topActivity.getPackageName().equals( context.getPackageName() ) ) {
                final Activity activity = (Activity) context;
                LocationHelper.stopGPS(activity);
                doInsightIntent(activity);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if the pgDownloading or locDownloading flags are true, or the startup is running.
     * @return state of pgDownloading, locDownloading or isStartupRunning
     */
    public static boolean isDownloadingInBackground() {
        return pgDownloading.isDownloading() || locDownloading.isDownloading() || isStartupRunning;
    }

    /**
     * Handles a sighted beacon: records when its matching location beacons were last seen and runs
     * their attendance, webservice and touchpoint actions once their intervals have passed.
     */
    static void processSightedBeacon(cmApp app, Beacon beacon, Region region) {
        String profileId = app.profileId;
        // Without a current profile no location beacons are looked up; the beacon is only removed
        // from pendingBeacons.
        if (profileId != null && !profileId.equals("")) {
            boolean notIgnored = true;
            for (Beacon ignored : app.ignoredBeacons) {
                if (ignored.equals(beacon)) {
                    notIgnored = false;
                    break;
                }
            }
            if (notIgnored) {
                // Absent identifiers become empty strings so the database lookup still runs; uuid,
                // major and minor select the LocationBeacon rows of this profile.
                String uuid = beacon.getId1() != null ? beacon.getId1().toString() : "";
                String major = beacon.getId2() != null ? beacon.getId2().toString() : "";
                String minor = beacon.getId3() != null ? beacon.getId3().toString() : "";
                // One sighting can match several location beacons; each one is handled with its
                // own last-seen time.
                for (LocationBeacon locationBeacon : app.dh.getBeacons(app.profileId, uuid, major, minor)) {
                    // The previous sighting time is read before the new one is stored, so the
                    // interval checks below measure from the last sighting rather than from now.
                    long lastTimeBeaconSeen = app.dh.getLastTimeBeaconSeen(locationBeacon.getBeaconUuid(),
                            locationBeacon.getBeaconMajor(), locationBeacon.getBeaconMinor());
                    // The new time is stored for every match even when no action fires, so each
                    // interval below runs from the previous sighting, not from the last action.
                    app.dh.submitLastSeenBeacon(locationBeacon.getBeaconUuid(), locationBeacon.getBeaconMajor(),
                            locationBeacon.getBeaconMinor(), System.currentTimeMillis());
                    if (app.attendanceEnabled) {
                        String currentProfileId = app.profileId;
                        if (currentProfileId != null
                                && app.dh.haveMenuItemWithCode(currentProfileId, ActionBroker.MENU_OPTION_ATTENDANCE)
                                && locationBeacon.isAttendance()
                                && lastTimeBeaconSeen + 60000L < System.currentTimeMillis()) {
                            new Thread(new BeaconAttendanceTask(app, locationBeacon)).start();
                        }
                    }
                    // The webservice action needs its own frequency plus 60000 ms since the last
                    // sighting, both added to millisecond timestamps; e.g. a frequency of 300000
                    // means more than 360000 ms must have passed.
                    if (locationBeacon.isWebservice() && locationBeacon.getWebserviceFrequency()
                            + (lastTimeBeaconSeen + 60000L) < System.currentTimeMillis()) {
                        BeaconHelper.handleWebservice(app, locationBeacon);
                    }
                    // Touchpoints follow the same rule with their own frequency and are handled by
                    // location reference.
                    if (locationBeacon.isTouchpoint() && locationBeacon.getTouchpointFrequency()
                            + (lastTimeBeaconSeen + 60000L) < System.currentTimeMillis()) {
                        BeaconHelper.handleTouchpoint(app, locationBeacon.getLocRef());
                    }
                }
                app.pendingBeacons.remove(beacon);
            }
            return;
        }
        app.pendingBeacons.remove(beacon);
    }

	/**
	 * Reads the webHost field, set by doGetListProfiles or loadState and cleared to null by
	 * doLogout.
	 */
	public static String getWebHost(Context context) {
		return ((cmApp)context.getApplicationContext()).webHost;
	}

    /**
     * A selected organisation's code overrides the "orgCode" default; getMasterOrgCode always
     * returns the default.
     */
    public static String getOrgCode(Context c) {
        UniversalAppMinionsManager minions = UniversalAppMinionsManager.INSTANCE;

        if (minions.getSelectedOrg() != null) {
            return minions.getSelectedOrg().getOrgCode();
        } else {
            return cmApp.getMasterOrgCode(c);
        }
    }

    public static String getMasterOrgCode(Context c) {
        return ((cmApp)c.getApplicationContext()).defaults.getProperty("orgCode");
    }

    /**
     * A selected organisation's password overrides the "orgMobilePassword" default in the same
     * way.
     */
    public static String getOrgPassword(Context c) {
        UniversalAppMinionsManager minions = UniversalAppMinionsManager.INSTANCE;

        if (minions.getSelectedOrg() != null) {
            return minions.getSelectedOrg().getPassword();
        } else {
            return cmApp.getMasterOrgPassword(c);
        }
    }

    public static String getMasterOrgPassword(Context c) {
        return ((cmApp)c.getApplicationContext()).defaults.getProperty("orgMobilePassword");
    }

    public static String getMasterBaseUrl(Context c) {
        return ((cmApp)c.getApplicationContext()).defaults.getProperty("baseURL");
    }


    public static String getOAuthCallbackType(Context c) {
        return ((cmApp)c.getApplicationContext()).defaults.getProperty("oAuthCallbackType");
    }

    /**
     * Starts a new session id from the current UTC epoch milliseconds, e.g. "1700000000000";
     * doResume calls this at the start of each run.
     */
    public static void setCurrentClientSessionId() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cmApp.currentClientSessionId = String.valueOf(c.getTimeInMillis());
    }


    /**
     * Get the application's accessibility setting
     */
    public static boolean isAccessiblityEnabled() {
        return accessiblityEnabled;
    }

    /**
     * Set the application's accessibility setting
     */
    public static void setAccessiblityEnabled(String access) {
        if (access != null) {
            // Only an exact "Y" enables it; "y" or "N" disables it.
            if (access.equals("Y")) {
                accessiblityEnabled = true;
            } else {
                accessiblityEnabled = false;
            }
        } else {
            //If no value has been passed from the app, assume that we are enabled
            accessiblityEnabled = true;
        }
    }

    /**
     * Replaces the static reference in one assignment, so a reader sees either the whole old map
     * or the whole new map.
     */
    public static void setLanguagePack(HashMap<String, String> newLpMap) {
        synchronized (newLpMap) {
            languagePack = newLpMap;
        }
    }

    /**
     * Deletes each recent profile, together with its menu item, whose id no longer appears in any
     * group of profileGroups. doGetListProfiles calls it right after replacing profileGroups, so
     * profiles of removed groups are dropped.
     */
    private void pruneRecentProfiles() {
    	ArrayList<RecentProfile> recents = recentManager.getAllRecentProfiles();
    	Iterator<RecentProfile> it = recents.iterator();
    	while (it.hasNext()) {
    		RecentProfile rp = it.next();
    		String recentProfileId = rp.getProfileID();
    		boolean foundProfile = false;
    		// Scans every group and stops at the first profile with a matching id.
    		for (Iterator<Object> allProfiles = this.profileGroups.iterator(); allProfiles.hasNext();) {
    			HashMap<String, Object> group = (HashMap<String, Object>)allProfiles.next();
				ArrayList<HashMap<String, String>> profiles = null ;

				// A group with one profile holds a map with a "profile" entry instead of a list;
				// it is wrapped into a one-element list for the scan.
				if (group.get("profiles") instanceof java.util.ArrayList){
					profiles = (ArrayList<HashMap<String, String>>) group.get("profiles");
				}else {
					profiles = new ArrayList<HashMap<String, String>>();
					profiles.add( (HashMap<String, String>)
							((HashMap<String, Object>) group.get("profiles")).get("profile"));
				}
				for (int j = 0; j < profiles.size(); j++) {
					HashMap<String, String> p = profiles.get(j);
					if (p.get("profileId").equals(recentProfileId)) {
						foundProfile = true;
						break;
					}
				}
				if (foundProfile) break;
    		}
    		if (!foundProfile) {
    			// Delete the recent profile because the profile has been removed.
    			recentManager.deleteRecentProfileAndMenuItem(rp.getProfileID());
    		}
    	}
    }

    /**
     * Depth first: children go before their folder, and the first failure stops the walk and
     * returns false, leaving the rest. Returns false for null or for a path that is neither a file
     * nor a folder.
     */
    private static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();

            if (children != null) {
                for (String aChildren : children) {
                    boolean success = deleteRecursively(new File(dir, aChildren));

                    if (!success) {
                        return false;
                    }
                }
            }

            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * True only for an exact "Y" in the useBackgroundLocation default; the key must be present in
     * defaults.
     */
    public static boolean useBackgroundLocation(Context context) {
        return ((cmApp) context.getApplicationContext()).defaults.getProperty("useBackgroundLocation").equals("Y");

    }

    /**
     * Logs in with the stored credentials of the user and returns the LDAP data and matching roles,
     * or null if the login failed.
     */
    private HashMap<String, Object> loginWithStoredCredentials(String userId, String url, String basicAuthUser,
            String basicAuthPassword, Activity activity) {
        // The stored username and decrypted password for this service user id, or defaults when
        // allowed; null means there is nothing to log in with, so no request is sent.
        HashMap<String, String> credentials = getCredentialsForServiceWithUserId(userId, activity);
        if (credentials == null) {
            return null;
        }
        try {
            ServiceConnect connect = new ServiceConnect();
            Document document = DocumentHelper.createDocument();
            Namespace namespace = new Namespace("", "http://app-service.example/ns");
            Element element = document.addElement(new QName("login", namespace));
            NetworkHelper.createdom4jElementWithContent(element, "username", credentials.get("username"));
            NetworkHelper.createdom4jElementWithContent(element, "password", credentials.get("password"));
            connect.app = this;
            connect.dom4jpayload = document;
            connect.url = url;
            connect.basicAuthUser = basicAuthUser;
            connect.basicAuthPassword = basicAuthPassword;
            connect.serviceAccessId = credentials.get("serviceAccessId");
            HashMap<String, Object> response = connect.callService();
            // A fault or any returnStatus counts as a failed login; only a loginResponse element
            // yields data.
            if (response.get("faultstring") != null) {
                return null;
            }
            if (response.get("returnStatus") != null) {
                return null;
            }
            if (response.get("loginResponse") != null) {
                HashMap loginResponse = (HashMap) response.get("loginResponse");
                ArrayList attrs;
                // attrs is a list of attribute items, or a map holding one "attributeitem" when
                // the server sent a single attribute; without attrs the list is empty.
                if (loginResponse.get("attrs") instanceof ArrayList) {
                    attrs = (ArrayList) loginResponse.get("attrs");
                } else if (loginResponse.get("attrs") instanceof HashMap) {
                    attrs = new ArrayList<>();
                    attrs.add(((HashMap) loginResponse.get("attrs")).get("attributeitem"));
                } else {
                    attrs = new ArrayList<>();
                }
                HashMap<String, Object> result = new HashMap<>();
                HashMap ldapData = new HashMap<>();
                // Flattens the attributes into name to value, e.g. an item with
                // attributeDisplayName "mail" and attributeValue V becomes mail → V.
                for (int i = 0; i < attrs.size(); i++) {
                    ldapData.put(((HashMap) attrs.get(i)).get("attributeDisplayName"),
                            ((HashMap) attrs.get(i)).get("attributeValue"));
                }
                // A login without a non-empty mail attribute is treated as failed; absent or empty
                // first and last names become empty strings so callers can read them.
                if (ldapData.containsKey("mail") && !((String) ldapData.get("mail")).equals("")) {
                    if (!ldapData.containsKey("first_name") || ((String) ldapData.get("first_name")).equals("")) {
                        ldapData.put("first_name", "");
                    }
                    if (!ldapData.containsKey("last_name") || ((String) ldapData.get("last_name")).equals("")) {
                        ldapData.put("last_name", "");
                    }
                    // rolesLoadFailed becomes the text "true" only when the reply holds exactly
                    // "true"; anything else, or no value, gives "false".
                    ldapData.put("rolesLoadFailed",
                            loginResponse.containsKey("rolesLoadFailed")
                            && loginResponse.get("rolesLoadFailed").equals("true") ? "true" : "false");
                    ArrayList roleNames;
                    // One role arrives as a map with a "roleName" entry. No roleNames gives an
                    // empty list, which syncRoles compares like any other list, so a user who held
                    // roles before is seen as having lost them all.
                    if (loginResponse.get("roleNames") instanceof ArrayList) {
                        roleNames = (ArrayList) loginResponse.get("roleNames");
                    } else {
                        roleNames = new ArrayList<>();
                        if (loginResponse.get("roleNames") instanceof HashMap) {
                            roleNames.add(((HashMap) loginResponse.get("roleNames")).get("roleName"));
                        }
                    }
                    result.put("ldapData", ldapData);
                    result.put("matchingRoles", roleNames);
                    return result;
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the stored tutorial pages of each tutorial with the ones in the given data.
     */
    private void storeTutorials(ArrayList<Object> tutorials) {
        for (int i = 0; i < tutorials.size(); i++) {
            HashMap tutorial = (HashMap) tutorials.get(i);
            String rootPgCode = (String) tutorial.get("pgCode");
            // The stored pages for this root code are deleted first, even when the new data has no
            // guide items, so a tutorial sent without pages clears the stored one.
            dh.deleteTutorialDataByTutorialRootPGCode(rootPgCode);
            ArrayList guideItems = new ArrayList<>();
            ArrayList deviceInfo = new ArrayList<>();
            ArrayList cssInfo = new ArrayList<>();
            // Each content section may hold one item as a map or several as a list; both shapes
            // become lists, and an absent section stays an empty list.
            if (tutorial.containsKey("content")) {
                HashMap content = (HashMap) tutorial.get("content");
                if (content.containsKey("cachedPGItems")) {
                    HashMap cachedItems = (HashMap) content.get("cachedPGItems");
                    if (cachedItems.containsKey("cachedPGItem")) {
                        HashMap cachedItem = (HashMap) cachedItems.get("cachedPGItem");
                        if (cachedItem.containsKey("guideItemNode")) {
                            Object node = cachedItem.get("guideItemNode");
                            if (node instanceof ArrayList) {
                                guideItems = (ArrayList) node;
                            } else if (node instanceof HashMap) {
                                guideItems = new ArrayList<>();
                                guideItems.add(node);
                            } else {
                                guideItems = new ArrayList<>();
                            }
                        }
                    }
                }
                if (content.get("deviceInfo") instanceof ArrayList) {
                    deviceInfo = (ArrayList) content.get("deviceInfo");
                } else if (content.get("deviceInfo") instanceof HashMap) {
                    deviceInfo = new ArrayList<>();
                    deviceInfo.add(((HashMap) content.get("deviceInfo")).get("deviceItem"));
                }
                if (content.get("cssInfo") instanceof ArrayList) {
                    cssInfo = (ArrayList) content.get("cssInfo");
                } else if (content.get("cssInfo") instanceof HashMap) {
                    cssInfo = new ArrayList<>();
                    cssInfo.add(((HashMap) content.get("cssInfo")).get("cssItem"));
                }
            }
            // Stylesheets are indexed by cssUrl so each page below can find its CSS through its
            // "stylesheet" value.
            HashMap stylesheets = new HashMap<>();
            for (int j = 0; j < cssInfo.size(); j++) {
                HashMap cssItem = (HashMap) cssInfo.get(j);
                stylesheets.put(cssItem.get("cssUrl"), cssItem.get("cssContent"));
            }
            String footer = "";
            String header = "";
            // Only device entries named "Android" set the header and footer; when there are
            // several, the last one wins.
            for (int j = 0; j < deviceInfo.size(); j++) {
                HashMap deviceItem = (HashMap) deviceInfo.get(j);
                if (((String) deviceItem.get("deviceName")).equals("Android")) {
                    footer = deviceItem.get("footer") == null ? "" : (String) deviceItem.get("footer");
                    header = deviceItem.get("header") == null ? "" : (String) deviceItem.get("header");
                }
            }
            for (int j = 0; j < guideItems.size(); j++) {
                HashMap item = (HashMap) guideItems.get(j);
                // A guide node may wrap its data in a "pgitem1" entry.
                if (item.containsKey("pgitem1")) {
                    item = (HashMap) item.get("pgitem1");
                }
                String htmlContent = (String) item.get("htmlContent");
                String sortOrder = (String) item.get("sortOrder");
                // Pages with HTML are stored assembled and flagged false; items without HTML are
                // stored as they are and flagged true.
                if (htmlContent != null && !htmlContent.equals("")) {
                    Object stylesheet = item.get("stylesheet");
                    String style = " ";
                    if (stylesheet != null && !item.get("stylesheet").equals("")) {
                        String css = (String) stylesheets.get(item.get("stylesheet"));
                        if (css != null) {
                            style = "<STYLE type=\"text/css\">" + css + "</STYLE>";
                        }
                    }
                    // Page text is header, then an optional STYLE block, then the content, then
                    // the footer, each trimmed; e.g. header "<h>", no stylesheet and content "
                    // <p>x</p> " give "<h><p>x</p>" followed by the footer.
                    String page = header.trim() + style.trim() + htmlContent.trim() + footer.trim();
                    try {
                        // sortOrder text sets the page position; a bad value skips only this page.
                        dh.insertTutorial(page, false, Integer.parseInt(sortOrder), rootPgCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Items without HTML content are stored as they are, flagged accordingly
                    String emptyContent = (String) item.get("htmlContent");
                    try {
                        dh.insertTutorial(emptyContent, true, Integer.parseInt(sortOrder), rootPgCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Logs in with the given auth token and returns the LDAP data taken from its claims and the
     * matching roles, or null if there is no token or the login failed.
     */
    private HashMap<String, Object> loginWithAuthToken(String url, HashMap<String, String> authSettings,
            String cmAuthToken) {
        if (cmAuthToken == null) {
            return null;
        }
        try {
            HashMap<String, Object> result = new HashMap<>();
            // The user's identity comes from the token's claims, not from the server reply; only
            // roles and rolesLoadFailed are read from the response.
            JWT jwt = new JWT(cmAuthToken);
            String username = jwt.getClaim("username").asString();
            String mail = jwt.getClaim("mail").asString();
            String personId = jwt.getClaim("cmPersonId").asString();
            String firstName = jwt.getClaim("firstName").asString();
            String lastName = jwt.getClaim("lastName").asString();
            ServiceConnect connect = new ServiceConnect();
            Document document = DocumentHelper.createDocument();
            Namespace namespace = new Namespace("", "http://app-service.example/ns");
            Element element = document.addElement(new QName("login", namespace));
            NetworkHelper.createdom4jElementWithContent(element, "username", username);
            // The password element is sent empty, and the token itself travels to ServiceConnect
            // through cmAuthToken.
            NetworkHelper.createdom4jElementWithContent(element, "password", "");
            connect.cmAuthToken = cmAuthToken;
            connect.app = this;
            connect.dom4jpayload = document;
            connect.url = url;
            connect.basicAuthUser = authSettings.get("authUsername");
            connect.basicAuthPassword = authSettings.get("authPassword");
            connect.cmAuthToken = cmAuthToken;
            HashMap response = connect.callService();
            if (response.containsKey("loginResponse")) {
                response = (HashMap) response.get("loginResponse");
            }
            HashMap ldapData = new HashMap<>();
            ldapData.put("mail", mail);
            // randompassword is a random 8-character string generated here for the caller.
            ldapData.put("randompassword", SimpleCrypto.genRandStringLength(8));
            ldapData.put("personId", personId);
            ldapData.put("first_name", firstName);
            ldapData.put("last_name", lastName);
            ldapData.put("rolesLoadFailed",
                    response.containsKey("rolesLoadFailed") && response.get("rolesLoadFailed").equals("true")
                    ? "true" : "false");
            ArrayList roleNames;
            // Unlike the stored-credentials login, absent roleNames give null, which syncRoles
            // treats as no role information and so leaves the roles unchanged.
            if (response.get("roleNames") instanceof ArrayList) {
                roleNames = (ArrayList) response.get("roleNames");
            } else if (response.get("roleNames") instanceof HashMap) {
                roleNames = new ArrayList<>();
                roleNames.add((String) ((HashMap) response.get("roleNames")).get("roleName"));
            } else {
                roleNames = null;
            }
            result.put("ldapData", ldapData);
            result.put("matchingRoles", roleNames);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts to the given URL with the cookies of the auth endpoint. Returns the login URL if an HTML
     * page comes back, the LDAP data and matching roles if an XML login response comes back, else null.
     */
    private HashMap<String, Object> loginWithSessionCookie(String url, HashMap<String, String> authSettings) {
        try {
            // The POST carries the cookies the web view holds for authEndpoint, so a session from
            // an earlier web login can be reused.
            HttpURLConnection httpURLConnection = HttpClientGenerator.getHttpURLConnection(url, "POST");
            CookieManager instance = CookieManager.getInstance();
            if (instance.getCookie(authSettings.get("authEndpoint")) != null) {
                httpURLConnection.setRequestProperty("Cookie", instance.getCookie(authSettings.get("authEndpoint")));
            }
            // The error stream is read when the server returned one; otherwise the body is read
            // after following redirects.
            String body = NetworkHelper.convertStreamToString(httpURLConnection.getErrorStream() == null
                    ? HttpClientGenerator.openConnectionCheckRedirects(httpURLConnection)
                    : httpURLConnection.getErrorStream());
            HashMap<String, Object> result = new HashMap<>();
            // An HTML body means no session was found. The final URL after redirects is returned
            // under "loginurl", and syncRoles then opens the web login.
            if (body.indexOf("<html") != -1) {
                result.put("loginurl", httpURLConnection.getURL().toString());
                return result;
            }
            if (body.indexOf("<?xml") != -1) {
                // An XML body means the cookies were accepted; the cookie store is flushed before
                // the body is parsed.
                CookieManager.getInstance().flush();
                SAXReader reader = new SAXReader();
                // Adjacent text nodes are merged so a value split across several nodes arrives as
                // one string.
                reader.setMergeAdjacentText(true);
                HashMap response = ServiceConnect.parsedom4jXMLDoc(
                        reader.read(new ByteArrayInputStream(body.getBytes(Charset.forName("UTF-8")))));
                // Unwraps the SOAP Envelope and Body when present, then loginResponse; each step
                // is skipped if that level is absent.
                if (response.containsKey("Envelope")) {
                    response = (HashMap) response.get("Envelope");
                }
                if (response.containsKey("Body")) {
                    response = (HashMap) response.get("Body");
                }
                if (response.containsKey("loginResponse")) {
                    response = (HashMap) response.get("loginResponse");
                }
                ArrayList attrs;
                if (response.get("attrs") instanceof ArrayList) {
                    attrs = (ArrayList) response.get("attrs");
                } else if (response.get("attrs") instanceof HashMap) {
                    attrs = new ArrayList<>();
                    attrs.add(((HashMap) response.get("attrs")).get("attributeitem"));
                } else {
                    attrs = new ArrayList<>();
                }
                HashMap ldapData = new HashMap<>();
                for (int i = 0; i < attrs.size(); i++) {
                    ldapData.put(((HashMap) attrs.get(i)).get("attributeDisplayName"),
                            ((HashMap) attrs.get(i)).get("attributeValue"));
                }
                if (ldapData.containsKey("mail") && !((String) ldapData.get("mail")).equals("")) {
                    if (!ldapData.containsKey("first_name") || ((String) ldapData.get("first_name")).equals("")) {
                        ldapData.put("first_name", "");
                    }
                    if (!ldapData.containsKey("last_name") || ((String) ldapData.get("last_name")).equals("")) {
                        ldapData.put("last_name", "");
                    }
                    ldapData.put("rolesLoadFailed",
                            response.containsKey("rolesLoadFailed") && response.get("rolesLoadFailed").equals("true")
                            ? "true" : "false");
                    ArrayList roleNames;
                    if (response.get("roleNames") instanceof ArrayList) {
                        roleNames = (ArrayList) response.get("roleNames");
                    } else {
                        roleNames = new ArrayList<>();
                        if (response.get("roleNames") instanceof HashMap) {
                            roleNames.add(((HashMap) response.get("roleNames")).get("roleName"));
                        }
                    }
                    result.put("ldapData", ldapData);
                    result.put("matchingRoles", roleNames);
                    return result;
                }
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A body that is neither HTML nor XML, or any exception, gives null.
        return null;
    }
    /**
     * Whitelist checked by addHitToInsightExtendedParams; a hit type not in this array is dropped
     * with -1.
     */
    private static String[] hitTypes = {"Page", "Menu", "Maps", "Content", "Locations", "Resources", "Banner", "Session","StartupHitStartupHit", "Biometrics" };
    private String userPropertyCategory;

    /**
     * Reads fileName.bin when it exists, otherwise joins fileName_0.bin, fileName_1.bin and so on
     * until the first absent index. With no file at all it returns an empty string, which the XML
     * parser in the load methods rejects, sending them to their LegacyHelper fallback. With
     * encrypted true each file is decrypted on its own before joining.
     */
    private String readDataFile(String fileName, boolean encrypted) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String separator = File.separator;
        String path = getFilesDir() + separator + fileName + ".bin";
        String content;
        if (new File(path).exists()) {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(path), 4096);
            content = encrypted ? EncryptionHelper.decryptText(NetworkHelper.convertStreamToString(stream))
                    : NetworkHelper.convertStreamToString(stream);
        } else {
            // No single file: join the numbered parts fileName_0.bin, fileName_1.bin, ...
            int index = 0;
            String partPath = getFilesDir() + separator + fileName + "_" + 0 + ".bin";
            content = "";
            // Example: with parts _0 and _1 present and _2 absent, the result is part 0 followed
            // by part 1.
            while (new File(partPath).exists()) {
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(partPath), 4096);
                content = encrypted ? content + EncryptionHelper.decryptText(NetworkHelper.convertStreamToString(stream))
                        : content + NetworkHelper.convertStreamToString(stream);
                index++;
                partPath = getFilesDir() + File.separator + fileName + "_" + index + ".bin";
            }
        }
        return content;
    }

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be loaded
     * from then on.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Returns true only when a BeaconManager exists, the library reports Bluetooth LE as available
     * and the default adapter is enabled. Every path records its result in beaconAccessState: 0
     * for usable, 2 for switched off, 3 for no BLE support, no adapter or no manager.
     */
    public boolean checkBluetoothStatus() {
        if (beaconManager == null) {
            this.beaconAccessState = 3;
            return false;
        }
        try {
            // updateScanPeriods throws RemoteException when the library cannot reach its scanning
            // service; that case schedules reinitBeaconMonitor, and the availability check below
            // still runs.
            this.beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            reinitBeaconMonitor();
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            // checkAvailability returning false gives 2; a BleNotAvailableException gives 3.
            if (this.beaconManager.checkAvailability()) {
                BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBTAdapter == null) {
                    this.beaconAccessState = 3;
                    return false;
                } else if (mBTAdapter.isEnabled()) {
                    this.beaconAccessState = 0;
                    return true;
                } else {
                    this.beaconAccessState = 2;
                    return false;
                }
            }
            this.beaconAccessState = 2;
            return false;
        } catch (BleNotAvailableException e3) {
            this.beaconAccessState = 3;
            return false;
        }
    }

    /**
     * Builds a SimpleDateFormat for datePattern adjusted to the device's 12 or 24-hour setting,
     * and may store the adjusted pattern back into defaults under key. It first finds the
     * positions of the day ("d") and month ("M") in the pattern, and from them whether the day
     * comes first; only day-first patterns are moved to 24-hour, and month-first patterns with HH
     * are moved to 12-hour. The date and context arguments only feed the 24-hour check.
     */
    public SimpleDateFormat convertDate(String datePattern, String key, Date value, Context context) {
        int monthFormat;
        int dateFormat;
        Locale locale = getResources().getConfiguration().locale;
        Boolean b24TimeOn = DateFormat.is24HourFormat(context);
        if (key.contains("timeDateFormat") || key.contains("dateFormat") || key.contains("newsDateFormat") || key.contains("newsDateTimeFormat")) {
            monthFormat = datePattern.indexOf("M");
            dateFormat = datePattern.indexOf("d");
            // The positions are saved as dateOrderDD and dateOrderMM so later calls with other
            // keys, which fall into the last branch, reuse the order of the last date format seen.
            SharedPreferences.Editor editor = getSharedPreferences("cmPrefs", 0).edit();
            editor.putInt("dateOrderDD", dateFormat);
            editor.putInt("dateOrderMM", monthFormat);
            editor.apply();
        } else if (key.contains("calendarTimeFormat")) {
            String timeDateFormat = (String) this.defaults.get("timeDateFormat");
            monthFormat = timeDateFormat.indexOf("M");
            dateFormat = timeDateFormat.indexOf("d");
        } else {
            // Other keys reuse the saved positions. With none saved both are 0: an hh pattern is
            // then never switched to HH, while an HH pattern still becomes hh on a 12-hour device.
            dateFormat = getSharedPreferences("cmPrefs", 0).getInt("dateOrderDD", 0);
            monthFormat = getSharedPreferences("cmPrefs", 0).getInt("dateOrderMM", 0);
        }
        // 24-hour device with day-first order: e.g. "dd/MM/yyyy hh:mm a" becomes "dd/MM/yyyy
        // HH:mm"; only " a" with its leading space is removed.
        if (datePattern.contains("hh") && b24TimeOn && monthFormat > dateFormat) {
            datePattern = datePattern.replace("hh", "HH");
            if (datePattern.contains("a")) {
                datePattern = datePattern.replace(" a", "");
            }
            this.defaults.put(key, datePattern);
            return new SimpleDateFormat(datePattern, Locale.getDefault());
        } else if ((!datePattern.contains("HH") || b24TimeOn) && (!datePattern.contains("HH") || dateFormat <= monthFormat)) {
            return new SimpleDateFormat(datePattern, Locale.getDefault());
        } else {
            // Otherwise HH becomes hh and " a" is inserted after the last lower-case m:
            // "MM/dd/yyyy HH:mm" becomes "MM/dd/yyyy hh:mm a" even on a 24-hour device. A pattern
            // without any "m" gets the marker at its start, since lastIndexOf gives -1.
            datePattern = datePattern.replace("HH", "hh");
            datePattern = new StringBuffer(datePattern).insert(datePattern.lastIndexOf("m") + 1, " a").toString();
            this.defaults.put(key, datePattern);
            return new SimpleDateFormat(datePattern, Locale.getDefault());
        }
    }

    /**
     * Same calendar prompt with no completion listener.
     */
    public AlertDialog createPasswordPromptForCalendarView(String itemName, Activity activity) {
        return createPasswordPromptForCalendarView(itemName, activity, null);
    }

    /**
     * Shows a username and password dialog for the service item named itemName. The prompt text
     * and optional prefilled defaults come from the service that owns that item in the current
     * profile's service list. OK stores the typed credentials through setCredentialsForService and
     * then tells the FileViewController or FragmentHolder to continue; Cancel does nothing. The
     * dialog is shown only while the activity is not finishing, but it is returned either way.
     */
    public AlertDialog createPasswordPromptForFileManager(String itemName, Activity activity) {
        ArrayList<Object> serviceArr = getServices(profileId);
        int promptDefaultCredentials = 0;
        String defaultUsername = null;
        String defaultPassword = null;
        String prompt = "";
        for (int x = 0; x < serviceArr.size(); x++) {
            if ((((HashMap) serviceArr.get(x)).get("sitems") instanceof ArrayList<?>)) {
                for (int y = 0; y < ((ArrayList) ((HashMap) serviceArr.get(x)).get("sitems")).size(); y++) {
                    if (((HashMap) ((ArrayList) ((HashMap) serviceArr.get(x)).get("sitems")).get(y)).get("sname").equals(itemName)) {
                        final String finalUserId = (String) ((HashMap) serviceArr.get(x)).get("userid");
                        prompt = (String) ((HashMap) serviceArr.get(x)).get("prompt");
                        defaultUsername = (String) ((HashMap) serviceArr.get(x)).get("defaultUsername");
                        defaultPassword = (String) ((HashMap) serviceArr.get(x)).get("defaultPassword");
                        String promptDCFlag = (String) ((HashMap) serviceArr.get(x)).get("promptDefaultCredentials");
                        if (promptDCFlag != null && promptDCFlag.equalsIgnoreCase("Y")) {
                            promptDefaultCredentials = 1;
                        }
                        // The break leaves only the item loop; later services are still scanned,
                        // so a later match overwrites the prompt and defaults, and a prefill flag
                        // set once stays set.
                        break;
                    }
                }
            }
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_password_prompt, null);
        ((EditText) dialogView.findViewById(R.id.username)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_username)));
        ((EditText) dialogView.findViewById(R.id.password)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_password)));
        // Defaults are prefilled only when the service's promptDefaultCredentials is "Y" in any
        // case.
        if (promptDefaultCredentials == 1) {
            EditText username = dialogView.findViewById(R.id.username);
            EditText password = dialogView.findViewById(R.id.password);
            if (defaultUsername != null) {
                username.setText(defaultUsername);
            }
            if (defaultPassword != null) {
                password.setText(defaultPassword);
            }
        }
        // The button labels are fixed English text, while the field hints come from the language
        // pack.
        AlertDialog create = new AlertDialog.Builder(activity).setMessage(prompt).setView(dialogView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setCredentialsForService(itemName, ((EditText) dialogView.findViewById(R.id.username)).getText().toString(), ((EditText) dialogView.findViewById(R.id.password)).getText().toString());
                if (activity instanceof FileViewController) {
                   ((FileViewController) activity).doDialogReturn();
                } else if (activity instanceof FragmentHolder) {
                    ((FragmentHolder) activity).doDialogReturnForFileViewController();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        // The dialog is created in any case, so callers get a dialog object even when nothing was
        // shown.
        if (!activity.isFinishing()) {
            create.show();
        }
        return create;
    }

    /**
     * Same lookup and dialog as the file-manager prompt, but OK only stores the credentials
     * through setCredentialsForService; nothing else is triggered.
     */
    public AlertDialog createPasswordPromptForService(String itemName, Activity activity) {
        ArrayList<Object> serviceArr = getServices(profileId);
        int promptDefaultCredentials = 0;
        String defaultUsername = null;
        String defaultPassword = null;
        String prompt = "";
        for (int x = 0; x < serviceArr.size(); x++) {
            if ((((HashMap) serviceArr.get(x)).get("sitems") instanceof ArrayList<?>)) {
                for (int y = 0; y < ((ArrayList) ((HashMap) serviceArr.get(x)).get("sitems")).size(); y++) {
                    if (((HashMap) ((ArrayList) ((HashMap) serviceArr.get(x)).get("sitems")).get(y)).get("sname").equals(itemName)) {
                        final String finalUserId = (String) ((HashMap) serviceArr.get(x)).get("userid");
                        prompt = (String) ((HashMap) serviceArr.get(x)).get("prompt");
                        defaultUsername = (String) ((HashMap) serviceArr.get(x)).get("defaultUsername");
                        defaultPassword = (String) ((HashMap) serviceArr.get(x)).get("defaultPassword");
                        String promptDCFlag = (String) ((HashMap) serviceArr.get(x)).get("promptDefaultCredentials");
                        if (promptDCFlag != null && promptDCFlag.equalsIgnoreCase("Y")) {
                            promptDefaultCredentials = 1;
                        }
                        break;
                    }
                }
            }
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.dialog_password_prompt, null);
        EditText username = dialogView.findViewById(R.id.username);
        EditText password = dialogView.findViewById(R.id.password);
        username.setHint(DataHelper.getDatabaseString(getString(R.string.lp_username)));
        password.setHint(DataHelper.getDatabaseString(getString(R.string.lp_password)));
        if (promptDefaultCredentials == 1) {
            if (defaultUsername != null) {
                username.setText(defaultUsername);
            }
            if (defaultPassword != null) {
                password.setText(defaultPassword);
            }
        }
        AlertDialog create = new AlertDialog.Builder(activity).setMessage(prompt).setView(dialogView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setCredentialsForService(itemName, ((EditText) dialogView.findViewById(R.id.username)).getText().toString(), ((EditText) dialogView.findViewById(R.id.password)).getText().toString());
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        if (!activity.isFinishing()) {
            create.show();
        }
        return create;
    }

    /**
     * Overload that fills in the saved username (prefillUsername true).
     */
    public AlertDialog createPasswordPromptForServiceWithUserId(String itemName, WebApp activity, MenuItem item) {
        return createPasswordPromptForServiceWithUserId(itemName, activity, item, true);
    }

    /**
     * After an LDAP-type login the user is sent to the credentials screen for the first matching
     * type of the current profile, checked in the order AUTHGROUP, SSOGROUP, CMAUTH, with
     * forBiometricAuth set. The calling activity is kept in tbd under "CurrentActivity" so
     * clearHistoryList can finish it later. Otherwise a login dialog is posted to the UI thread
     * unless one is already showing.
     */
    public void createPasswordPromptForStartupNotAuthorising(Activity activity) {
        if (hasUsedLDAPProfile) {
            SwitchProfileHelper sph = new SwitchProfileHelper(activity);
            // Each index is passed on as profileGroupIndex; a negative value means the current
            // profile is not of that type.
            int index = sph.isCurrentProfile("AUTHGROUP");
            int index2 = sph.isCurrentProfile("SSOGROUP");
            int index3 = sph.isCurrentProfile("CMAUTH");
            if (index >= 0) {
                Intent currentActivity = new Intent(activity, SetupUniversityCredentials.class);
                currentActivity.putExtra("profileGroupIndex", index);
                currentActivity.putExtra("forBiometricAuth", true);
                activity.startActivity(currentActivity);
                ((cmApp) activity.getApplication()).tbd.put("CurrentActivity", activity);
            } else if (index2 >= 0) {
                // The SSO and CMAUTH screens start from an empty, flushed cookie store, so their
                // web login begins without an earlier session.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                Intent currentActivity2 = new Intent(activity, SetupCredentialsSSOViewController.class);
                currentActivity2.putExtra("profileGroupIndex", index2);
                currentActivity2.putExtra("forBiometricAuth", true);
                activity.startActivity(currentActivity2);
                ((cmApp) activity.getApplication()).tbd.put("CurrentActivity", activity);
            } else if (index3 >= 0) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                Intent currentActivity3 = new Intent(activity, SetupCredentialsCMAUTHViewController.class);
                currentActivity3.putExtra("profileGroupIndex", index3);
                currentActivity3.putExtra("forBiometricAuth", true);
                activity.startActivity(currentActivity3);
                ((cmApp) activity.getApplication()).tbd.put("CurrentActivity", activity);
            }
        } else if (!(this.loginDialog == null || !this.loginDialog.isShowing())) {
            // a prompt is already on screen
        } else {
            activity.runOnUiThread(new PasswordPromptTask(this,activity));
        }
    }

    /**
     * Wraps a single alert so it goes through the same request as deleteAlerts.
     */
    public void deleteAlert(Alert alert) {
        ArrayList<Alert> tmp = new ArrayList<>();
        tmp.add(alert);
        deleteAlerts(tmp);
    }

    /**
     * Sends every given alert with its code, date, title, message and read flag to
     * "/deleteAlerts". On a returnStatus of type S, notificationLastUpdated moves to the server's
     * timestamp, or to the request time when none is sent, and the state is saved. Any other
     * reply, or an exception, leaves the local data unchanged, and the local alert rows are not
     * removed here.
     */
    public void deleteAlerts(ArrayList<Alert> alerts) {
        try {
            ServiceConnect conn = new ServiceConnect();
            Document doc = DocumentHelper.createDocument();
            Namespace ns = new Namespace("", "http://campusm.example/campusm");
            Element node = doc.addElement(new QName("deleteAlertsRequest", ns));
            // updt is the request time; it is sent with the request and reused as the fallback
            // notificationLastUpdated.
            String updt = TTCalendarUtilKt.toServiceString(Calendar.getInstance());
            NetworkHelper.createdom4jElementWithContent(node, "personId", personId);
            NetworkHelper.createdom4jElementWithContent(node, "password", password);
            NetworkHelper.createdom4jElementWithContent(node, "updt", updt);
            Element alertsEl = node.addElement("alerts");
            Iterator<Alert> it = alerts.iterator();
            while (it.hasNext()) {
                Alert alert = it.next();
                Element alertEl = alertsEl.addElement("alert");
                NetworkHelper.createdom4jElementWithContent(alertEl, "code", alert.getCode());
                NetworkHelper.createdom4jElementWithContent(alertEl, "dt", alert.getFormattedDate());
                NetworkHelper.createdom4jElementWithContent(alertEl, "note", alert.getTitle());
                NetworkHelper.createdom4jElementWithContent(alertEl, "message", alert.getMessage());
                String read = "N";
                if (alert.isRead()) {
                    read = "Y";
                }
                NetworkHelper.createdom4jElementWithContent(alertEl, "read", read);
            }
            conn.app = this;
            conn.dom4jpayload = doc;
            conn.url = getBaseUrl(this) + "/deleteAlerts";
            HashMap resp = conn.callService();
            if (resp == null) {
                return;
            }
            if (resp.get("returnStatus") != null) {
                if (((HashMap) resp.get("returnStatus")).get("type").equals("S")) {
                    if (((HashMap) resp.get("returnStatus")).containsKey("timestamp")) {
                        ((HashMap) this.startupData).put("notificationLastUpdated", ((HashMap) resp.get("returnStatus")).get("timestamp"));
                    } else {
                        this.startupData.put("notificationLastUpdated", updt);
                    }
                    saveState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears startup, insight, calendar and recent data in the database only; unlike doLogout it
     * keeps preferences, tokens, cookies and the in-memory fields.
     */
    public void deleteAllLoginData() {
        dh.deleteAllStartupData();
        dh.deleteAllAEK();
        dh.deleteAllInsight();
        dh.deleteCalendarData();
        recentManager.deleteAllRecentData();
    }

    /**
     * From API 30 the folder GetFileCacheDir returns for a null name is deleted; below that only
     * the image and file-manager cache folders are. Deletion inside a folder stops at the first
     * failure.
     */
    public void deleteCacheDir() {
        if (Build.VERSION.SDK_INT >= 30) {
            deleteRecursively(Utils.GetFileCacheDir(this.getApplicationContext(), null));
        } else {
            deleteRecursively(Utils.GetFileCacheDir(this.getApplicationContext(), "cmImageCacheDir"));
            deleteRecursively(Utils.GetFileCacheDir(this.getApplicationContext(), "cmCacheFileDir"));
        }
    }

    /**
     * Adds a new RangeNotifier and starts ranging in the entered region. Each ranging callback
     * first passes the beacons to every registered listener, dropping any listener that throws,
     * and then runs processSightedBeacon for beacons not yet in beaconList. Entering a region
     * again adds another notifier, and didExitRegion removes them all.
     */
    @Override
    public void didEnterRegion(Region region) {
        Dbg.v("BEACONS", "Did Enter Region for " + region);
        this.beaconManager.addRangeNotifier(new RangeNotifier() {

            public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
                if (cmApp.this.beaconInRangeListeners.size() > 0) {
                    // The loop runs over a copy, so a failing listener can be removed from the
                    // real list without a ConcurrentModificationException.
                    for (OnBeaconInRangeListener listener : new ArrayList<OnBeaconInRangeListener>(cmApp.this.beaconInRangeListeners)) {
                        try {
                            listener.onBeaconInRange(collection, region);
                        } catch (Exception e) {
                            cmApp.this.beaconInRangeListeners.remove(listener);
                            e.printStackTrace();
                        }
                    }
                }
                for (Beacon b : collection) {
                    boolean process = true;
                    // each beacon is only handled the first time it is seen
                    for (Beacon eb : cmApp.this.beaconList) {
                        if (b.equals(eb)) {
                            process = false;
                            Dbg.i("BEACON", "Prevented beacon with UUID " + b.getId1() + " from triggering due to duplication.");
                            break;
                        }
                    }
                    if (process) {
                        try {
                            // The beacon is added before processing, so one whose processing
                            // throws still counts as seen.
                            cmApp.this.beaconList.add(b);
                            cmApp.processSightedBeacon(cmApp.this, b, region);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }
        });
        // A failure to start ranging is only printed; the notifier added above stays registered.
        try {
            this.beaconManager.startRangingBeaconsInRegion(region);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns -1 for null values, an empty profile id or an empty description; otherwise records
     * the hit with no extra parameters and returns whatever the insert returns.
     */
    public long addHitToInsight(String hitType,String hitDescription){
        if(hitType != null && hitDescription != null && profileId != null && !profileId.isEmpty()&& !hitDescription.isEmpty()) {
            return addHitToInsightExtendedParams(hitType, hitDescription, null, null, null, null, null, null);
        }
        return -1;
    }

    /**
     * Stores one insight record for the current profile stamped with the current time in service
     * format. Returns -1 for null arguments, an empty profile id or a hit type that hitTypes does
     * not list, and also -1 for an empty description, in which case nothing is stored. The metric
     * and the five extra parameters are stored as given, null included.
     */
    public long addHitToInsightExtendedParams(String hitType ,String hitDescription,String hitMetric, String extraParamOne, String extraParamTwo, String extraParamThree, String extraParamFour, String extraParamFive){
    long result = -1;
        if(hitType != null && hitDescription != null && profileId != null && !profileId.isEmpty()) {
            // The whitelist is the exact-match, case-sensitive hitTypes array; e.g. "page" is
            // rejected while "Page" is accepted.
            if(!(Arrays.asList(hitTypes).contains(hitType))) return -1;
                if(!hitDescription.isEmpty()){
                    Dbg.d("cmApp:addHitToInsightExtendedParams","adding an insight record for hit type :" + hitType + "and desc: "+ hitDescription);
                    result = dh.insertInsightRecord(this.profileId, hitType, hitDescription, TTCalendarUtilKt.toServiceString(Calendar.getInstance()),hitMetric,extraParamOne,extraParamTwo,extraParamThree,extraParamFour,extraParamFive);
                }
        }
    return result;
    }

    /**
     * Replaces any earlier listener, so only the most recent registrant is notified.
     */
    public void addNotificationActionListener(NotificationActionListener listener) {
        notificationActionListeners.clear();
        notificationActionListeners.add(listener);
    }

    /**
     * Duplicates are allowed; a listener added twice is called twice per ranging callback.
     */
    public void addOnBeaconInRangeListener(OnBeaconInRangeListener listener) {
        beaconInRangeListeners.add(listener);
    }

    /**
     * A listener already registered (by equals) is not added again.
     */
    public void addOnonRetrieveCalendarRequestListeners(OnRetrieveCalendarRequestComplete listener) {
        if (!calendarRequestListeners.contains(listener)) {
            calendarRequestListeners.add(listener);
        }
    }

    /**
     * Finishes every activity stored in tbd and empties the map. Putting null for an existing key
     * while iterating does not change the map's structure, so the iteration is not disturbed.
     */
    public void clearHistoryList() {
        for (Map.Entry<String, Object> entry : tbd.entrySet()) {
            if (entry.getValue() != null) {
                ((Activity) entry.getValue()).finish();
                tbd.put(entry.getKey(), null);
            }
        }
        tbd.clear();
    }

    private String notificationCategory = "";


    /**
     * Stops ranging for the region and removes every range notifier, including ones added by
     * startRangingImmediately or for other regions.
     */
    @Override
    public void didExitRegion(Region region) {
        //Note: Compulsory in the interface
        try{
            Dbg.v("BEACONS","Did Exit Region for " + region);

            beaconManager.stopRangingBeaconsInRegion(region);
            beaconManager.removeAllRangeNotifiers();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog exists; the field is cleared even when dismiss throws.
     */
    public void dismissPasswordPromptForStartupNotAuthorising() {
        if(loginDialog!=null) {
            try {
                loginDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loginDialog = null;
        }
    }


    /**
     * Asks "/getCurrentProfile" for the server's current profile id of personId, using the
     * organisation code and password; userType is sent only when set. Returns that id, or null
     * when there is no reply, a fault (shown in an alert on the UI thread if the activity is still
     * alive), an unexpected reply or an exception.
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
            final HashMap<String,Object> response = sc1.callService();

            //check for fault strings
            if(response==null){
                return null;
            }
            if(response.get("faultstring")!=null){
                // The alert is posted through runOnUiThread because dialogs may only be shown on
                // the UI thread.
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
     * Fetches "/listAvailableProfiles" and applies the reply: app name, icon, welcome text, store
     * URL, web host, accessibility flag and header colours; then profileGroups, followed by
     * pruning recents, storing tutorials and startup flows; then the language packs, which replace
     * both fullLanguagePack and the stored packs. Returns true only when all of that succeeds; no
     * reply, a fault or any exception gives false, possibly after some fields have already
     * changed. Nothing here calls saveState, so the new fields persist only with a later save.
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
            String deviceModel = defaults.getProperty("device");
            try{
                // The manufacturer and model replace the device default; the default is kept only
                // if reading them throws.
                deviceModel = Build.MANUFACTURER +" "+ Build.MODEL;
            }catch(Exception e){
                e.printStackTrace();
            }
            NetworkHelper.createdom4jElementWithContent(root,"deviceModel",deviceModel);

            Dbg.d("STARTUP", "Device: " + deviceModel);

            //send the callback type that was configured
            String oAuthCallbackType = defaults.getProperty("oAuthCallbackType");
            // The callback type element is added only when the oAuthCallbackType default is
            // non-empty.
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
                if(activity!=null) {
                    if (!activity.isFinishing()) {
                        Runnable doReportError = new Runnable() {
                            public void run() {
                                // Only a text fault is shown; a fault given as a structure
                                // produces no alert, but the method still returns false.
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

                String logLevel = "";

                // logLevel may arrive as any object and its toString is used; without one an empty
                // string is passed on.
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

                // headerColors is required: without it the cast gives null and the next read
                // throws, so the method returns false with the earlier fields already set.
                HashMap headerColors = (HashMap) parsedRespose.get("headerColors");
                headerBackgroundStartColor = (String) headerColors.get("headerBackgroundStartColor");
                headerBackgroundMidColor = (String) headerColors.get("headerBackgroundMidColor");
                headerBackgroundEndColor = (String) headerColors.get("headerBackgroundEndColor");
                headerBackgroundDirection = (String) headerColors.get("headerBackgroundDirection");
                headerSepColor = (String) headerColors.get("headerSepColor");
                backImage = (String) headerColors.get("backImage");
                headerTextColor = (String) headerColors.get("headerTextColor");

                // profileGroups may be a list, a map holding one "profileGroup", or absent, which
                // gives an empty list.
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
                // Pruning runs against the new groups, so recent profiles that belong to removed
                // groups are deleted.
                pruneRecentProfiles();

                ArrayList profileTutorialsAL;
                if(parsedRespose.get("profileTutorials") instanceof ArrayList) {
                    profileTutorialsAL = (ArrayList) parsedRespose.get("profileTutorials");
                }else if(parsedRespose.get("profileTutorials") instanceof HashMap) {
                    profileTutorialsAL = new ArrayList();
                    HashMap tempMap = (HashMap) parsedRespose.get("profileTutorials");
                    tempMap = (HashMap) tempMap.get("profileTutorial");
                    profileTutorialsAL.add(tempMap);
                }else{
                    profileTutorialsAL = new ArrayList<Object>();
                }

                // Order matters: storeTutorials and storeStartupFlows run after profileGroups is
                // set, and storeStartupFlows reads that field.
                storeTutorials(profileTutorialsAL);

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

                HashMap<String,HashMap<String,String>> tempFLP = new  HashMap<String,HashMap<String,String>>();

                // Each pack becomes uid to text under its id; e.g. id "en" with a mapping uid
                // "lp_ok" and text "OK" gives tempFLP["en"]["lp_ok"] = "OK". A single mapping
                // arrives as a map holding "mapping" and is wrapped.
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
                        mapElements.put(k,v);
                    }

                    tempFLP.put(languageID,mapElements);
                }

                // The static map is assigned only after every pack is built, and before the stored
                // language pack rows are replaced.
                fullLanguagePack = tempFLP;

                //FOR SQL DB:
                dh.deleteAllLanguagePack();
                dh.insertFullLanguagePack();

                SharedPreferences settings = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
                // hasFinishedInsert (the LANGUAGEPACK_KEY value) records that language pack rows
                // have been stored.
                settings.edit().putBoolean("hasFinishedInsert", true).apply();


                // The settings fragment refresh is posted to the UI thread because views may only
                // be touched there; other activities are not refreshed.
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

    /**
     * Runs the role sync even when the profile list request failed, using whatever profileGroups
     * already holds.
     */
    public void doGetListProfilesAndRoles(Activity activity, boolean shouldRefresh){
        doGetListProfiles(activity);
        syncRoles(activity, shouldRefresh);
    }


    /**
     * Removes everything tied to the signed-in user: web storage and caches, timetable and
     * attendance data, many database tables, selected cmPrefs keys, cookies and the web view
     * databases, the stored service usernames and their preference entries, and the token maps. It
     * then clears the in-memory identity fields, saves that cleared state, clears the default
     * preferences and restarts Main as a new task while finishing the calling activity.
     */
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

        // These two calls run before profileId is cleared below, because both need the old profile
        // id.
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
        // Unlike profilesLastUpdated, which becomes null, this goes back to the defaultLastUpdated
        // default.
        rolesLastUpdated = defaults.getProperty("defaultLastUpdated");

        hasShowAttendanceWelcomePage = false;

        //ending life of session cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        this.deleteDatabase("webview.db");
        this.deleteDatabase("webviewCache.db");
        // A throw-away WebView is created only to clear the shared web cache, disk files included.
        WebView webView = new WebView(this);
        webView.clearCache(true);


        if(serviceUsernames != null) {
            SharedPreferences pref = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();

            Iterator iterator = serviceUsernames.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry) iterator.next();
                // The stored passwords live under the same "campusMid" + user id keys as
                // serviceUsernames, so removing each key from cmPrefs also removes that password,
                // and iterator.remove empties the map as it goes.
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


        serviceUsernames = new HashMap<String, Object>();
        oAuthTokens = new HashMap<String, Object>();
        CMAUTHTokens = new HashMap<String, Object>();

        profileServices = null;

        // This save writes the cleared fields; with profileId null the database part of saveState
        // is skipped and the address fields are written instead.
        saveState();

        dh.removeBeaconSeenTimes();
        RateUsManager.INSTANCE.clear(this);
        SharedPreferences user = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor usbd = user.edit();
        // Clears the whole default SharedPreferences file, which is separate from cmPrefs.
        usbd.clear();
        usbd.apply();
        FragmentHolder.notAuthorisingOnStartUp = false;
        dh.removeStartupFlows();

        Intent intent = new Intent(activity, Main.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity of the task before
        // Main starts, so back navigation cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        activity.finish();
    }


    /**
     * Loads the startupData header, logo, background, list and grid images, then every menu and
     * advert image, into the image cache, moving pDialog's progress after each step. The total is
     * five fixed steps plus one per menu item and advert; e.g. 10 menu items and 3 adverts give 18
     * steps, and after the fifth fixed image the bar shows 5/18 × 100 truncated to 27. Empty or
     * absent URLs still count as a step. startupData must be non-null.
     */
    public void doPreSeedImages(Context context, ProgressDialog pDialog){
        int totalPreSeedCount = 0;
        int totalPreSeedCountCurrent = 0;
        ImageLoader mImageLoader = new ImageLoader(context, 320); //Creates the image renderer
        // Starts at 5 for the five fixed startupData images.
        double totalMenu = 5;
        double totalImages = 0;
        if(menu!=null){
            totalMenu += menu.size();
        }
        if(adverts!=null){
            totalImages += adverts.size();
        }
        totalPreSeedCount = (int) (totalMenu + totalImages);

        if(startupData.get("v3HeaderImage") != null && !startupData.get("v3HeaderImage").equals("")){
            totalPreSeedCountCurrent++;
            mImageLoader.LoadImage(startupData.get("v3HeaderImage"), 320); //Load the header image into the cache
        }else{
            totalPreSeedCountCurrent++;
        }

        // Integer percentage of steps done, truncated: e.g. 1 of 18 gives 5.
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
            // List and grid images are loaded at size 35 and menu icons at 32, the other images at
            // 320.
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
                totalPreSeedCountCurrent++;

                pDialog.setProgress((int) ((totalPreSeedCountCurrent * 1.0/totalPreSeedCount) * 100 )); //update the progress
            }
        }
    }

    /**
     * Reads the alert count from dh with getAlertCount(true) and returns true only when it rose; a
     * drop still updates alertCount but returns false. The state is saved in every case.
     */
    public boolean doRefreshUpdateAlertsCount(){
        boolean changed = false;
        int newCount = dh.getAlertCount(true);
        if(newCount != alertCount){
            if(newCount > alertCount){
                changed = true;
            }
            alertCount = newCount;
        }
        saveState();
        return changed;
    }

    /**
     * Counts how many of maps, locations, pocket guide and resources (loop indexes 0 to 3) have a
     * later server timestamp than the local one, and stores that in downloadCount. Returns true
     * only when the count rose. An item with either timestamp absent or empty is not counted.
     * startupData must be non-null, and the new count is not saved here.
     */
    public boolean doRefreshUpdateDownloadCount(){
        boolean changed = false;
        int newCount = 0;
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
                if(startupData.get("currentResourcesLastUpdated") != null && !startupData.get("currentResourcesLastUpdated").equals("")){
                    currentUpdateTime = DateHelper.getCalFromString(startupData.get("currentResourcesLastUpdated"));
                }
            }

            // The second pass picks the server-side timestamp for the same index; for resources
            // the pair is currentResourcesLastUpdated (local) against resourcesLastUpdated
            // (server).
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

            // Example: a local maps time one hour older than latestMapsLastUpdated is counted;
            // equal times are not.
            if(newUpdateTime != null && currentUpdateTime != null){
                if(newUpdateTime.getTimeInMillis() > currentUpdateTime.getTimeInMillis()){
                    newCount++;
                }
            }


        }

        if(newCount != downloadCount){
            if(newCount > downloadCount){
                changed = true;
            }
            downloadCount = newCount;
        }

        return changed;
    }

	/**
	 * Passes its sixth argument on as firstTime and its seventh as rolesLoadFailed, with
	 * personIdFailed false and the current profileId.
	 */
	public boolean doSetup(final Activity activity, String firstName, String surname, String email, String password, Boolean optOut, Boolean pCurrent)
    {
        return doSetup(activity, firstName, surname, email, password, optOut, false, pCurrent);
    }

    /**
     * Unless a startup run or an OAuth flow is in progress, starts a minimum-priority background
     * thread that opens a new client session, records a Session insight hit for a known profile,
     * stores startupTime and, when online, runs doStartup without monitoring and with broadcast.
     * isOauthing is cleared after the check, and the activity becomes currentActivity.
     */
    public void doResume(final Activity activity)
    {
        
        if (!cmApp.isStartupRunning && !cmApp.isOauthing)
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    // isStartupRunning stays true for the whole run, so isDownloadingInBackground
                    // reports it and other resumes skip; it is reset even when there is no
                    // network.
                    cmApp.isStartupRunning = true;
                    
                    cmApp.setCurrentClientSessionId();
                    if (profileId != null && !"".equals(profileId))
                    {
                        addHitToInsight(INSIGHT_HIT_SESSION, INSIGHT_HIT_SESSION);
                    }
                    
                    // Seconds since the epoch, e.g. 1700000000123 ms gives 1700000000.
                    startupTime = System.currentTimeMillis() / 1000;
                    
                    if (NetworkHelper.isNetworkConnected(activity))
                    {
                        doStartup(activity, false, true);
                    }
                    cmApp.isStartupRunning = false;
                }
            };
            
            Thread thread = new Thread(null, r, "MagentoBackground");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            
        }
        
        cmApp.isOauthing = false;
        
        cmApp.currentActivity = activity;
        
    }
    
    /**
     * Registers the device without personal details through "/setupUser", sending roles, platform,
     * OS, model, any known personId and email, and the placeholder password "x" when none is set.
     * On success it keeps the returned personId, password and generated email, blanks the names
     * and sets every LastUpdated entry of the profile's startup data to the defaultLastUpdated
     * default before saving. Faults and error statuses are shown on the UI thread and return
     * false.
     */
    public boolean doSetupAnonUser(final Activity activity)
    {
        
        try
        {
            // phoneModel is "Android:<release>:<model>", e.g. "Android:13:" followed by the model
            // name.
            String phoneVersion = "Android" + ":" + Build.VERSION.RELEASE;
            phoneVersion += ":" + android.os.Build.MODEL;
            
            ServiceConnect thisCon = new ServiceConnect();
            
            Document doc = DocumentHelper.createDocument();
            
            Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
            
            Element setupUserRequest = doc.addElement(new QName("setupUserRequest", ns));
            
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "orgCode", cmApp.getOrgCode(this));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "profileId", profileId);
            
            if (userAppRoles != null && userAppRoles.size() > 0)
            {
                Element appRoles = setupUserRequest.addElement("appRoles");
                
                for (int m = 0; m < userAppRoles.size(); m++)
                {
                    NetworkHelper.createdom4jElementWithContent(appRoles, "appRoleName", (String) userAppRoles.get(m));
                }
            }

            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "platform", defaults.getProperty("platform"));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "osVersion", Build.VERSION.RELEASE);
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "phoneModel", phoneVersion);
            
            if (personId != null && personId.length() > 0)
            {
                NetworkHelper.createdom4jElementWithContent(setupUserRequest, "personId", personId);
            }
            
            if (email != null && email.length() > 0)
            {
                NetworkHelper.createdom4jElementWithContent(setupUserRequest, "emailAddress", email);
            }
            
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "menuLastUpdated", defaults.getProperty("defaultLastUpdated"));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "rssLastUpdated", defaults.getProperty("defaultLastUpdated"));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "mapsLastUpdated", defaults.getProperty("defaultLastUpdated"));
            
            // A null password is sent as "x"; an empty one is sent as it is.
            if (password != null)
            {
                NetworkHelper.createdom4jElementWithContent(setupUserRequest, "password", password);
            }
            else
            {
                NetworkHelper.createdom4jElementWithContent(setupUserRequest, "password", "x");
            }
            
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "orgMobilePassword", cmApp.getOrgPassword(this));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "clientVersion", "9.21.2");
            
            thisCon.app = this;
            thisCon.dom4jpayload = doc;
            thisCon.url = cmApp.getBaseUrl(this) + "/setupUser";
            final HashMap<String, Object> response = thisCon.callService();
            
            if (response.get("faultstring") != null)
            {
                // error returned.
                if (!activity.isFinishing())
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            new AlertDialog.Builder(activity).setMessage((String) response.get("faultstring")).setPositiveButton("Ok", null).show();
                        }
                    });
                }
                
                return false;
                
            }
            else if (response.get("returnStatus") != null)
            {
                // return status returned.
                
                if (((HashMap<String, String>) response.get("returnStatus")).get("type").equals("E") && !activity.isFinishing())
                {
                    // error returned.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            new AlertDialog.Builder(activity).setMessage(((HashMap<String, String>) response.get("returnStatus")).get("desc")).setPositiveButton("Ok", null).show();
                        }
                    });
                    return false;
                    
                }
            }
            else if (response.get("setupUserResponse") != null)
            {
                
                HashMap<String, String> setupUserResponse = (HashMap<String, String>) response.get("setupUserResponse");
                
                personId = setupUserResponse.get("personId");
                password = setupUserResponse.get("password");
                firstName = "";
                surname = "";
                email = setupUserResponse.get("generatedEmailAddress");
                optOut = "";
                
                // reset the last updated dates to their defaults
                startupData = dh.getStartupData(profileId);
                
                // Each of these timestamps restarts from the defaultLastUpdated value, and
                // distanceSetting takes the distanceUnit default.
                startupData.put("menuLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("rssLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("mapsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("advertsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("servicesLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("coloursLastUpdated", defaults.getProperty("defaultLastUpdated"));
                
                // spi, hmpi and hpi keep an existing value and are only filled when absent.
                if (startupData.get("spiLastUpdated") == null)
                {
                    startupData.put("spiLastUpdated", defaults.getProperty("defaultLastUpdated"));
                }
                
                if (startupData.get("hmpiLastUpdated") == null)
                {
                    startupData.put("hmpiLastUpdated", defaults.getProperty("defaultLastUpdated"));
                }
                
                if (startupData.get("hpiLastUpdated") == null)
                {
                    startupData.put("hpiLastUpdated", defaults.getProperty("defaultLastUpdated"));
                }
                
                startupData.put("webUILastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("webUIToolbarLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("notificationLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3HeaderImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3BGroundImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3ListImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3GridImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3HeaderLogoImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("hpNewsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("pocketGuideLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("locationsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("currentResourcesLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("resourcesLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("web2ProfileDataLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("web2DataLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("searchSuggestionsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("favouritesLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("moduleSettingsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("homepageCodeLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("distanceSetting", defaults.getProperty("distanceUnit"));
                startupData.put("personalisationLastUpdated", defaults.getProperty("defaultLastUpdated"));
                
                saveState();
                
                return true;
            }

            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // Reached for a returnStatus that is not an error, an E status while the activity is
        // finishing, an unrecognised reply or an exception.
        return false;
    }
	
	/**
	 * All of the startup work lives in StartupHelper.doStartup, which receives this app object
	 * together with the arguments.
	 */
	public boolean doStartup(final Activity activity, boolean monitoringEnabled, boolean broadcast)
	{
		return StartupHelper.doStartup(this, activity, monitoringEnabled, broadcast);				
	}

	/**
	 * Saves the flag, wakes any thread waiting on the current hasShowTutorialPage object and then
	 * assigns true. notifyAll runs before the assignment, so waiters must have locked the old
	 * value.
	 */
	public void finishedTutorial()
	{
		SharedPreferences prefs = getSharedPreferences("cmPrefs",MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		prefs = getSharedPreferences("cmPrefs",MODE_PRIVATE);
		editor.putBoolean("hasShowTutorialPage", true);
		editor.apply();
		synchronized (cmApp.hasShowTutorialPage)
		{
			cmApp.hasShowTutorialPage.notifyAll();
		}
		cmApp.hasShowTutorialPage = true;
	}

	public ArrayList<Alert> getAlerts()
	{

			return dh.getAlerts(null);
	}

	/**
	 * Returns the group's authAccess map itself, not a copy, or a new empty map when the group is
	 * null or authAccess is absent or not a map; the result is never null.
	 */
	public HashMap<String, String> getAuthInfoFromProfileGroup(HashMap<String, Object> profileGroup)
	{
		if (profileGroup == null || ! profileGroup.containsKey("authAccess") || !(profileGroup.get("authAccess") instanceof HashMap))
		{
			return new HashMap<String, String>();
		}
		
		return (HashMap<String, String>)profileGroup.get("authAccess");
	}

	/**
	 * Replaces availableFeeds with the rssCategories of "/listAvailableFeeds", stamps
	 * availableFeedsLUD in seconds, saves and returns true. No reply, a fault, any returnStatus, a
	 * reply without rssCategories or an exception return false, and faults and E statuses are
	 * shown while the activity is alive.
	 */
	public boolean getAvailableFeeds(final Activity activity)
	{

		try
		{
			ServiceConnect thisCon = new ServiceConnect();

			Document doc = DocumentHelper.createDocument();

			Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");

			Element appId = doc.addElement(new QName("listAvailableFeedsRequest", ns));

			NetworkHelper.createdom4jElementWithContent(appId, "personId", personId);
			NetworkHelper.createdom4jElementWithContent(appId, "password", password);
			NetworkHelper.createdom4jElementWithContent(appId, "profileId", profileId);

			thisCon.app = this;
			thisCon.dom4jpayload = doc;
			thisCon.url = cmApp.getBaseUrl(this) + "/listAvailableFeeds";

			final HashMap<String, Object> response = thisCon.callService();

			if (response == null)
				return false;

			if (response.get("faultstring") != null)
			{

				// error returned.
				if (!activity.isFinishing())
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(activity).setMessage((String) response.get("faultstring")).setPositiveButton("Ok", null).show();
						}
					});
				}
				return false;

			}
			else if (response.get("returnStatus") != null)
			{
				// return status returned.

				if (((HashMap<String, String>) response.get("returnStatus")).get("type").equals("E") && !activity.isFinishing())
				{
					// error returned.
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(activity).setMessage(((HashMap<String, String>) response.get("returnStatus")).get("desc")).setPositiveButton("Ok", null).show();
						}
					});
					return false;

				}
			}
			else if (response.get("listAvailableFeedsResponse") != null)
			{
				// returned rss data.
				// update list of results.

				if ((response.get("listAvailableFeedsResponse") != null) && (((HashMap<String, Object>) response.get("listAvailableFeedsResponse")).get("rssCategories") != null))
				{
					// The list is cleared only once a reply with rssCategories has arrived, so
					// failures keep the previous feeds.
					availableFeeds.clear();
					HashMap<String, Object> feeds = (HashMap<String, Object>) response.get("listAvailableFeedsResponse");

					if (feeds != null)
					{
						if (feeds.get("rssCategories") instanceof ArrayList)
						{
							ArrayList<?> feeds_data = (ArrayList<?>) feeds.get("rssCategories");

							for (int i = 0; i < feeds_data.size(); i++)
							{
								availableFeeds.add(feeds_data.get(i));
							}
						}
						else
						{
							if (feeds.get("rssCategories") instanceof HashMap)
							{
								// A single category arrives as a map holding "rssCategory" and is
								// unwrapped.
								availableFeeds.add(((HashMap<String, Object>) feeds.get("rssCategories")).get("rssCategory"));
							}
						}

					}
					availableFeedsLUD = System.currentTimeMillis() / 1000;
					saveState();
					return true;
				}

			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

    public int getBeaconAccessState()
    {
        return beaconAccessState;
    }

    /**
     * Finds the groupId of a profile group whose authAccess ldapServiceAccess equals groupID.
     * Among matching groups, the one that contains the current profileId wins; otherwise the first
     * match, or null when none match. As a side effect every group's "profiles" is rewritten into
     * list form inside profileGroups.
     */
    public String getCMAUTHProfileGroupFromServiceAccessId(String groupID)
	{
		if (groupID == null)
		{
			return null;
		}
		
		ArrayList<HashMap<String,Object>> relevantHashMaps = new ArrayList<HashMap<String, Object>>();
		
		for (int idx = 0; idx < profileGroups.size(); idx ++)
		{
			HashMap<String, Object> cmauthProfileGroup = (HashMap<String, Object>) profileGroups.get(idx);
			
			// a single profile entry is turned into a list
			if (!(cmauthProfileGroup.get("profiles") instanceof ArrayList))
			{
				ArrayList<Object> profiles = new ArrayList<Object>();
				
				if (cmauthProfileGroup.get("profiles") instanceof HashMap)
				{
					if (((HashMap<String, String>) cmauthProfileGroup.get("profiles")).containsKey("profile"))
					{
						profiles.add(((HashMap<String, Object>) cmauthProfileGroup.get("profiles")).get("profile"));
					}
					else if (((HashMap<String, String>) cmauthProfileGroup.get("profiles")).containsKey("HashMap"))
					{
						// Entries restored from the saved files may be wrapped under a "HashMap"
						// key, the same wrapper that loadArrayListState and loadState unwrap, so
						// both wrappers are accepted here.
						profiles.add(((HashMap<String, Object>) cmauthProfileGroup.get("profiles")).get("HashMap"));
					}
				}
				// The normalised list is written back into the group, which changes profileGroups
				// in place.
				cmauthProfileGroup.put("profiles", profiles);
			}
			
			HashMap<String, String> authInfo = getAuthInfoFromProfileGroup(cmauthProfileGroup);
			
			if (authInfo != null && authInfo.containsKey("ldapServiceAccess") && 
					authInfo.get("ldapServiceAccess").equals(groupID))
			{
				relevantHashMaps.add(cmauthProfileGroup);
			}
		}
		
		// First pass: the matching group that lists the current profile.
		for (int idx = 0; idx < relevantHashMaps.size(); idx ++)
		{
			HashMap<String, Object> profileGroup = relevantHashMaps.get(idx);
			ArrayList<HashMap<String, String>> profiles = (ArrayList<HashMap<String, String>>) profileGroup.get("profiles");
			
			for (int jdx = 0; jdx < profiles.size(); jdx ++)
			{
				HashMap<String, String>profile = profiles.get(jdx);
				if (profile.get("profileId").equals(profileId))
				{
					return (String) profileGroup.get("groupId");
				}
			}
		}
		
		// Fallback to the first match: e.g. groups G1 and G2 both use access id A and the current
		// profile is in neither, so G1's id is returned.
		if (relevantHashMaps.size() > 0)
		{
			return (String) relevantHashMaps.get(0).get("groupId");
		}
		
		return null;
		
	}

	/**
	 * Looks up the CMAUTH token stored for the user id of the "CAL" service; with no such service
	 * the alias is null and so is the result.
	 */
	public HashMap<String, Object> getCMAUTHToken()
	{
		HashMap<String, String> spiData = getDetailsForService("CAL");
		String calUserID = null;
		
		if (spiData.containsKey("userid"))
		{
			calUserID = spiData.get("userid");
		}
		
		return getCMAUTHToken(calUserID);
	}
	
	/**
	 * Downloads all maps, location categories and positions from "/cachedMapPosition" and stores
	 * them in the profile's location tables in one database transaction. It rebuilds loccats,
	 * aroundsel and searchsel with every category selected and records the new maps and locations
	 * timestamps. Returns true only when such a reply was applied; faults, error statuses or an
	 * exception give false. The whole method runs under loadingMaplock.
	 */
	public boolean getCachedMapPositions(Context ctx)
	{
		boolean returnvar = false;
		
		// The map list is captured before the refresh so cacheChangedImages can compare the old
		// list with the new one.
		ArrayList<Object> cached_maps = dh.getMaps(profileId);
		
		synchronized (loadingMaplock)
		{
			try
			{
				ServiceConnect thisCon = new ServiceConnect();
	
				Document doc = DocumentHelper.createDocument();
	
				Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
	
				Element appId = doc.addElement(new QName("cachedMapPositionRequest", ns));
	
				NetworkHelper.createdom4jElementWithContent(appId, "orgCode", cmApp.getOrgCode(this));
				NetworkHelper.createdom4jElementWithContent(appId, "personId", personId);
				NetworkHelper.createdom4jElementWithContent(appId, "password", password);
				NetworkHelper.createdom4jElementWithContent(appId, "profileId", profileId);
	
				thisCon.app = this;
				thisCon.dom4jpayload = doc;
				thisCon.url = cmApp.getBaseUrl(this) + "/cachedMapPosition";
	
				HashMap<String, Object> response = thisCon.callService();
	
				if (response != null)
				{
					if (response.get("faultstring") != null)
					{
						returnvar = false;
		
					}
					else
					{
						if (response.get("returnStatus") != null)
						{
							// return status returned.
							if (((HashMap<String, String>) response.get("returnStatus")).get("type").equals("E"))
							{
		
								Dbg.e("cmApp", "getCachedMapPositions returnStatus : " + ((HashMap<String, String>) response.get("returnStatus")).get("desc"));
								returnvar = false;
							}
		
						}
						else
						{
							if (response.get("cachedMapPositionResponse") != null)
							{
								ArrayList<HashMap<String, Object>> locations = new ArrayList<HashMap<String, Object>>();
		
								dh.deleteLocationData(profileId);
		
								HashMap<String, Object> thisEntry = (HashMap<String, Object>) response.get("cachedMapPositionResponse");
		
								loccats = new HashMap<String, Object>();
		
								aroundsel = new HashMap<String, Object>();
								searchsel = new HashMap<String, Object>();
		
								// cachedMapItems may be a list, a single map holding "mapItem", or
								// absent, in which case nothing is inserted.
								if (thisEntry.get("cachedMapItems") instanceof ArrayList)
								{
									locations = (ArrayList<HashMap<String, Object>>) thisEntry.get("cachedMapItems");
		
								}
								else
								{
		
									if (thisEntry.get("cachedMapItems") instanceof HashMap)
									{
										locations.add((HashMap<String, Object>) ((HashMap<String, Object>) thisEntry.get("cachedMapItems")).get("mapItem"));
									}
									else
									{
										locations = new ArrayList<HashMap<String, Object>>();
									}
								}
		
								ArrayList<HashMap<String, Object>> locs;
		
								SQLiteDatabase db = dh.getDb();
		
								Dbg.v("SETUP", "Start Updating Locations");
								// All inserts share one transaction. endTransaction in the finally
								// block commits only if setTransactionSuccessful was reached, so
								// an exception rolls the inserts and timestamp changes in the
								// database back.
								db.beginTransaction();
								try {
		
								for (int i = 0; i < locations.size(); i++)
								{
									HashMap<String, Object> thisLoc = locations.get(i);
		
									dh.insertMap((HashMap<String, String>) thisLoc.get("map"), profileId);
		
									// Each map's locations, and each location's positions below,
									// are turned into lists in place before being stored.
									if (thisLoc.get("locations") instanceof ArrayList)
									{
										locs = (ArrayList<HashMap<String, Object>>) thisLoc.get("locations");
										thisLoc.put("locations", locs);
									}
									else
									{
		
										if (thisLoc.get("locations") instanceof HashMap)
										{
											locs = new ArrayList<HashMap<String, Object>>();
											locs.add((HashMap<String, Object>) ((HashMap<String, Object>) thisLoc.get("locations")).get("litem"));
									
											thisLoc.put("locations", locs);
										}
										else
										{
											thisLoc.put("locations", new ArrayList<String>());
										}
									}
									for (int j = 0; j < ((ArrayList<HashMap<String, Object>>) thisLoc.get("locations")).size(); j++)
									{
										HashMap<String, Object> thisLocItem = ((ArrayList<HashMap<String, Object>>) thisLoc.get("locations")).get(j);
		
										// add to global vars as well
		
										loccats.put((String) thisLocItem.get("code"), thisLocItem.get("desc"));
		
										// Every category code is marked "Y" in both aroundsel and
										// searchsel, so earlier deselections are lost after a
										// refresh.
										aroundsel.put((String) thisLocItem.get("code"), "Y");
		
										searchsel.put((String) thisLocItem.get("code"), "Y");
		
										// store in local DB
										HashMap<String, String> newMap = new HashMap<String, String>();
		
										newMap.put("code", (String) thisLocItem.get("code"));
										newMap.put("desc", (String) thisLocItem.get("desc"));
										newMap.put("img", (String) thisLocItem.get("img"));
										newMap.put("order", (String) thisLocItem.get("order"));
										// Each category row records the code of the map it belongs
										// to.
										newMap.put("mapCode", (String) ((HashMap<String, Object>) thisLoc.get("map")).get("code"));
										newMap.put("realTimeData", (String) thisLocItem.get("realTimeData"));
										newMap.put("realTimeServiceName", (String) thisLocItem.get("realTimeServiceName"));
		
										dh.insertCategory(newMap, profileId);
		
										ArrayList<HashMap<String, Object>>lpos;
										if (thisLocItem.get("positions") instanceof ArrayList)
										{
											lpos = (ArrayList<HashMap<String, Object>>) thisLocItem.get("positions");
											thisLocItem.put("positions", (ArrayList<HashMap<String, Object>>) lpos);
										}
										else
										{
		
											if (thisLocItem.get("positions") instanceof HashMap)
											{
												lpos = new ArrayList<HashMap<String, Object>>();
												lpos.add((HashMap<String, Object>) ((HashMap<String, Object>) thisLocItem.get("positions")).get("pitem"));
												
												thisLocItem.put("positions",lpos);
		
											}
											else
											{
												thisLocItem.put("positions", new ArrayList<HashMap<String, Object>>());
											}
		
										}
		
										dh.insertPositions((ArrayList<Object>) thisLocItem.get("positions"), profileId);
									}
								}
		
								// store the new lud dates
		
								startupData.put("mapsLastUpdated", (String) thisEntry.get("mapsLastUpdated"));
								startupData.put("locationsLastUpdated", (String) thisEntry.get("locationsLastUpdated"));
		
								db.setTransactionSuccessful();
								} finally {
									db.endTransaction();
								}
		
								Dbg.v("SETUP", "Finish Updating Locations");
		
								saveState();
		
								returnvar = true;
		
								// Images are only refreshed on devices flagged with isBigMem.
								if (isBigMem)
								{
									cacheChangedImages(cached_maps, ctx);
								}
								
								// The downloaded list is emptied once its data is in the database
								// and the selection maps.
								locations.clear();
								
							}
		
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				returnvar = false;
			}
		}
		return returnvar;
	}

	/**
	 * Gets the cached pocket guide.
	 *
	 * @return true, if successful
	 */
	public boolean getCachedPocketGuide()
	{
		// Downloads the pocket guide from "/cachedPocketGuide" and rebuilds the profile's guide
		// tables: items (through processPocketGuideItems), CSS, device headers and footers, and
		// JavaScript, all inside one transaction. A background thread then rebuilds the search
		// content. Returns false for no reply, a fault, any returnStatus or an exception, and true
		// otherwise, including when the reply has no cachedGuideItems, in which case nothing is
		// deleted or inserted.
		ArrayList pgItems = new ArrayList();
		ArrayList<Object> cssItems = new ArrayList<Object>();
		ArrayList<Object> jsItems = new ArrayList<Object>();
		ArrayList<Object> devInfo = new ArrayList<Object>();
		HashMap returnData;
		try
		{
			ServiceConnect sc = new ServiceConnect();
			Document doc = DocumentHelper.createDocument();

			Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
			QName qNames = new QName("cachedPocketGuideRequest",namespace);
			Element top = doc.addElement(qNames);

			NetworkHelper.createdom4jElementWithContent(top, "personId", personId);
			NetworkHelper.createdom4jElementWithContent(top, "password", password);
			NetworkHelper.createdom4jElementWithContent(top, "profileId", profileId);

			sc.app = this;
			sc.dom4jpayload = doc;
			sc.url = getBaseUrl(this)+"/cachedPocketGuide";

			returnData = sc.callService();

			if(returnData == null) //connection error
			return false;

			if (returnData.get("faultstring") != null)
			{
				Dbg.e("cmApp","getCachedPocketGuide FaultString : "+(String)returnData.get("faultstring"));
				return false;
			}
			else if(returnData.get("returnStatus") != null)
			{
				//error handling.
				if(((HashMap)returnData.get("returnStatus")).get("type").equals("E"))
				Dbg.e("cmApp","getCachedPocketGuide returnStatus : "+(String)((HashMap)returnData.get("returnStatus")).get("desc"));
				// Any returnStatus counts as a failure; only type E is logged.
				return false;
			}
			else //good return
			{
				if(returnData.get("cachedPocketGuideResponse")!= null
				&& returnData.get("cachedPocketGuideResponse") != null
				&& ((HashMap)returnData.get("cachedPocketGuideResponse")).get("cachedGuideItems") != null)
				{

					HashMap cachedGuideItems = (HashMap)((HashMap)returnData.get("cachedPocketGuideResponse")).get("cachedGuideItems");

					//DELETES THE PG BEFORE UPDATING IT.

					dh.deletePGData(profileId);

					// Each section may be a list, a single wrapped item or absent; absent leaves
					// the empty list created above.
					if(cachedGuideItems.get("cachedPGItems") instanceof ArrayList)
					pgItems = (ArrayList)cachedGuideItems.get("cachedPGItems");
					else if(cachedGuideItems.get("cachedPGItems") instanceof HashMap)
					pgItems.add(((HashMap)cachedGuideItems.get("cachedPGItems")).get("cachedPGItem"));

					if(cachedGuideItems.get("deviceInfo") instanceof ArrayList)
					devInfo = (ArrayList)cachedGuideItems.get("deviceInfo");
					else if(cachedGuideItems.get("deviceInfo") instanceof HashMap)
					{
						devInfo = new ArrayList<Object>();
						devInfo.add(((HashMap)cachedGuideItems.get("deviceInfo")).get("deviceItem"));
					}


					if(cachedGuideItems.get("cssInfo") instanceof ArrayList)
					cssItems = (ArrayList)cachedGuideItems.get("cssInfo");
					else if(cachedGuideItems.get("cssInfo") instanceof HashMap)
					{
						cssItems = new ArrayList<Object>();
						cssItems.add(((HashMap)cachedGuideItems.get("cssInfo")).get("cssItem"));
					}

					if(cachedGuideItems.get("javascriptInfo") instanceof ArrayList)
					jsItems = (ArrayList)cachedGuideItems.get("javascriptInfo");
					else if(cachedGuideItems.get("javascriptInfo") instanceof HashMap)
					{
						jsItems = new ArrayList<Object>();
						jsItems.add(((HashMap)cachedGuideItems.get("javascriptInfo")).get("javascriptItem"));
					}

					// The new pocketGuideLastUpdated goes into startupData and is persisted by
					// saveState below.
					startupData.put("pocketGuideLastUpdated",(String)cachedGuideItems.get("pocketGuideLastUpdated"));
				}

			}
			//now start to process these items.
			SQLiteDatabase mDb;
			mDb = dh.getDb();
			mDb.beginTransaction();
			ArrayList pgDetails=null;
			String menuCode;
			String searchMenuCode;
			HashMap pocketGuideItems;
			try {

			for(int i=0;i<pgItems.size();i++)
			{
				pocketGuideItems = (HashMap)pgItems.get(i);
				menuCode = (String)pocketGuideItems.get("menuCode");
				// searchMenuCode defaults to an empty string and is passed on as each item's
				// section.
				searchMenuCode =(pocketGuideItems.containsKey("searchMenuCode")? (String)pocketGuideItems.get("searchMenuCode"):"");
				// guideItemNode may be a list of nodes or one node wrapping "pgitem1"; a menu code
				// without it is skipped.
				if(((HashMap)pgItems.get(i)).get("guideItemNode") instanceof ArrayList)
				pgDetails = (ArrayList)((HashMap)pgItems.get(i)).get("guideItemNode");
				else if(((HashMap)pgItems.get(i)).get("guideItemNode") instanceof HashMap)
				{
					pgDetails = new ArrayList<Object>();
					pgDetails.add(((HashMap)((HashMap)pgItems.get(i)).get("guideItemNode")).get("pgitem1"));
				}
				else
				pgDetails=null; //it has no content therefore nothing to process.

				// Top-level items get an empty parent number and the guide's menuCode as their
				// guide id.
				if(pgDetails!= null)
				processPocketGuideItems(pgDetails,"",menuCode,searchMenuCode);

			}

			for(int i=0;i<cssItems.size();i++)
			{
				HashMap tempItem = (HashMap)cssItems.get(i);

				String cssUrl, cssContent;

				// An absent or empty CSS URL or content is stored as an empty string.
				cssUrl = (tempItem.get("cssUrl") != null && !((String)tempItem.get("cssUrl")).isEmpty())?(String)tempItem.get("cssUrl"):"";
				cssContent = (tempItem.get("cssContent") != null && !((String)tempItem.get("cssContent")).isEmpty())?(String)tempItem.get("cssContent"):"";
				dh.insertPGCSS(profileId, cssUrl, cssContent);
			}

			for(int i=0;i<devInfo.size();i++)
			{
				HashMap tempItem = (HashMap)devInfo.get(i);
				dh.insertPGDev(profileId, (String)tempItem.get("deviceName"), (String)tempItem.get("header"), (String)tempItem.get("footer"));
			}

			for(int i=0;i<jsItems.size();i++)
			{
				HashMap tempItem = (HashMap)jsItems.get(i);
				dh.insertPGJS(profileId, (String)tempItem.get("javascriptUrl"), (String)tempItem.get("javascriptContent"));
			}

			mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
			Dbg.v("SETUP", "Finish Updating PG");
			//save state now.
			saveState();

			if (pgDetails != null)
			pgDetails.clear();
			cssItems.clear();
			devInfo.clear();
			jsItems.clear();

			//Separate thread to create the search content.
			Runnable SearchWork = new Runnable() {
				@Override
				public void run()
				{
					Dbg.d("SETUP", "Start Updating PGSearch");
					//Slight delay before building the search content
					try
					{
						// The search content is built 6000 ms later on a minimum-priority thread,
						// after this method has already returned true.
						Thread.sleep(6000);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
                    dh.createPGSearchContent(profileId);
                    Dbg.d("SETUP", "Finished Updating PGSearch.");
				}
			};
			Thread t = new Thread(null, SearchWork, "PocketGuideSearchBackground");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Gets the credentials for service.
	 *
	 * @param serviceName name of the requested service
	 * @return HashMap of credentials (username, password, userid) otherwise null.
	 */

	public HashMap<String,String> getCredentialsForService(String serviceName)
	{
		// Finds the service user id of the item named serviceName. A saved username returns it
		// with the decrypted password from cmPrefs. With no saved username, the service defaults
		// are returned, and saved, only when both exist and no prompt is requested; otherwise
		// null. A password that cannot be decrypted is treated as plain text and saved again
		// encrypted.
		ArrayList services = getServices(profileId);
		// We maintain a HashMap of usernames 
		// And lookup the password from the "campusMid"+userId value in SharedPreferences

		String userId = "";
		String username = "";
		String password = "";
		for(int i=0;i<services.size();i++)
		{
			if(((HashMap)services.get(i)).get("sitems") instanceof ArrayList)
			{
				for(int j=0;j<((ArrayList)((HashMap)services.get(i)).get("sitems")).size();j++)
				{
					if(((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("sname").equals(serviceName))
					{
						userId = (String)((HashMap)services.get(i)).get("userid");
						// Only the item loop breaks; a later service with the same item name
						// replaces the user id.
						break;
					}
				}

			}
		}

		if(userId.equals(""))
		return null;

		if(serviceUsernames != null && serviceUsernames.size() > 0)
		username = (String)serviceUsernames.get("campusMid"+userId);


		if(username == null)
		{

			//check for default credentials
			String defaultUsername=null, defaultPassword=null, promptDefault=null;
			boolean promptFlag = false;

			for(int i=0;i<services.size();i++)
			{
				if(((HashMap)services.get(i)).get("sitems") instanceof ArrayList)
				{
					for(int j=0;j<((ArrayList)((HashMap)services.get(i)).get("sitems")).size();j++)
					{
						if(((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("sname").equals(serviceName))
						{

							defaultUsername = (String)((HashMap)services.get(i)).get("defaultUsername");

							defaultPassword = (String)((HashMap)services.get(i)).get("defaultPassword");

							promptDefault = (String)((HashMap)services.get(i)).get("promptDefaultCredentials");

							if (promptDefault!=null && promptDefault.equalsIgnoreCase("Y"))
							{
								promptFlag = true;
								// promptFlag stops the search at the first matching service that
								// asks for a prompt.
								break;
							}
						}
					}
				}
			}



			//if defaults exist and no prompt is required, use them
			if (defaultUsername!=null && defaultPassword!=null && promptFlag == false)
			{
				// Using the defaults also saves them, so the next call finds a saved username.
				setCredentialsForServiceWithUserId(userId,defaultUsername,defaultPassword);

				HashMap<String,String> credentials = new HashMap<String,String>();
				credentials.put("username", defaultUsername);
				credentials.put("password", defaultPassword);
				credentials.put("userid", userId);

				return credentials;
			}



			return null;
		}


		try
		{
			// Passwords live in cmPrefs under "campusMid" + userId, the same key under which
			// serviceUsernames holds the username.
			password = EncryptionHelper.decryptText(this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString( "campusMid"+userId, ""));
		}
		catch (Exception e)
		{
			//decryption error so assume it's not encrypted and store it again
			password = this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString( "campusMid"+userId, "");
			if (password!=null && !"".equals(password))
			{
				setCredentialsForService(serviceName,username,password);
			}
		}

		// add the userId to the returned HashMap
		HashMap<String,String> credentials = new HashMap<String,String>();
		credentials.put("username", username);
		credentials.put("password", password);
		credentials.put("userid", userId);

		return credentials;
	}

	/**
	 * Gets the credentials for service with user id.
	 *
	 * @param userid the user id
	 * @param callingActivity the calling activity, may be null
	 * @return the credentials for service with user id
	 */
	public HashMap<String,String> getCredentialsForServiceWithUserId(String userid,Activity callingActivity)
	{
		// Same store as getCredentialsForService but keyed directly by the service user id; null
		// or empty ids give null. Defaults come with ssoHost, ssoRequiresGet and accessType added,
		// while a saved username returns only username, password and userid.
		String password = null; 
		String username = null;
		HashMap<String,String> credentialsReturn = null;

		String defaultUsername=null,defaultPassword=null,promptDefault=null;

		String ssoHost="";
		String ssoRequiresGet="";
		String accessType="";

		if (userid == null)
		return credentialsReturn;
		if (userid.equals(""))
		return credentialsReturn;

		// We maintain a HashMap of usernames 
		// And lookup the password from the "campusMid"+userId value in SharedPreferences
		if (serviceUsernames!=null && serviceUsernames.containsKey("campusMid"+userid))
		username = (String)serviceUsernames.get("campusMid"+userid);

		if (username==null)
		{

			ArrayList services = getServices(profileId);
			for(int i=0;i<services.size();i++)
			{
				if (services.get(i) instanceof HashMap && ((HashMap)services.get(i)).get("userid").equals(userid))
				{

					defaultUsername = (String)((HashMap)services.get(i)).get("defaultUsername");

					defaultPassword = (String)((HashMap)services.get(i)).get("defaultPassword");

					promptDefault = (String)((HashMap)services.get(i)).get("promptDefaultCredentials");

					ssoHost = (String)((HashMap)services.get(i)).get("ssoHost");
					ssoRequiresGet = (String)((HashMap)services.get(i)).get("ssoRequiresGet");
					accessType = (String)((HashMap)services.get(i)).get("accessType");

					// Only a present flag other than "Y" allows the defaults, and they are used
					// only when both exist and callingActivity is non-null; a null or "Y" flag
					// moves on to the next service.
					if (promptDefault!=null && !promptDefault.equalsIgnoreCase("Y"))
					{
						//we have defaults .. log in.
						if (defaultUsername!=null && defaultPassword!=null && callingActivity!=null)
						{
							setCredentialsForServiceWithUserId(userid,defaultUsername,defaultPassword);
							credentialsReturn = new HashMap<String,String>();
							credentialsReturn.put("username", defaultUsername);
							credentialsReturn.put("password", defaultPassword);
							credentialsReturn.put("userid",userid);
							credentialsReturn.put("ssoHost",ssoHost);
							credentialsReturn.put("ssoRequiresGet",ssoRequiresGet);
							credentialsReturn.put("accessType",accessType);
							return credentialsReturn;
						}
						return null;
					}

				}					
			}
			return null;
		}
		else
		{
			// A password that cannot be decrypted is treated as plain text; it is saved again
			// encrypted only when callingActivity is non-null.
			try
			{
				password = EncryptionHelper.decryptText(this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString( "campusMid"+userid, ""));
			}
			catch (Exception e)
			{
				//decryption error so assume it's not encrypted and store it again
				password = this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString( "campusMid"+userid, "");
				if (password!=null && !"".equals(password) && callingActivity != null)
				{
					setCredentialsForServiceWithUserId(userid,username,password);
				}
			}

			credentialsReturn=new HashMap<String,String>();
			credentialsReturn.put("username", username);
			credentialsReturn.put("password", password);
			credentialsReturn.put("userid", userid);
		}

		return credentialsReturn;
	}

	public DataHelper getDataHelper()
	{
		return this.dh;
	}

	/**
	 * Parses a date with a format read from the default properties.
	 *
	 * @param key field name to read from the properties, ie DATE_TIME
	 * @param date String to be parsed into a date 
	 * @return parsed Date, or null if the format is missing or parsing fails
	 */
	public Date getDateFormat(String key, String date)
	{
		SimpleDateFormat sdf;
		String dateFormat = null;

		dateFormat = defaults.getProperty(key);
		if (dateFormat!=null)
		{
			sdf = new SimpleDateFormat(dateFormat,Locale.getDefault());
			try
			{
				return (sdf.parse(date));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Collects the configuration of the service owning the item named serviceName: service-level
	 * SSO and OAuth settings plus item-level server, endpoint, basic auth, proxy, timetable and
	 * positionsFormat values. The first service with a matching item wins. No match gives an empty
	 * map; otherwise userid and many other keys are always present, some with null values, while
	 * basic auth, serviceURL, promptEveryTime and the SSO keys appear only when set.
	 */
	public HashMap<String,String> getDetailsForService(String serviceName)
	{
		ArrayList services = getServices(profileId);
		String userId = null;
		String server = null;
		String endPoint = null;
		String basicAuthUser = null;
		String basicAuthPassword = null;
		String dateXPath = "";
		String notesFormat = "";				
		String positionBaseXPath = "";
		String positionRefXPath = "";
		String outputDateFormat = "";
		String parseDateFormat = "";		
		String promptEveryTime = null;
		String ssoRequiresGet = "";
		String ssoHost = "";
		String accessType = "";
		String proxyAddress = null;
		String proxyKey = null;
		String proxyUrl = null;
		String timetableRefreshFrequency = "";
		String timetableRefreshCacheWindow = "";		
		String timetableRefreshPriority = "";
		String oAuthAuthorizeEndpoint = "";
		String oAuthTokenEndpoint = "";
		String oAuthScope = "";
		String oAuthClientID = "";
		String oAuthCallbackURL = "";
		String oAuthCallbackType = "";
		String timetableColour = "";
		HashMap positionsFormat;
		HashMap noteXPathDetails;	
		HashMap<String,Object> noteXPaths = new HashMap<String,Object>();	
		String noteIndex;
		Object noteXPath;		

		for(int i=0;i<services.size();i++)
		{
			if(((HashMap)services.get(i)).get("sitems") instanceof ArrayList)
			{
				for(int j=0;j<((ArrayList)((HashMap)services.get(i)).get("sitems")).size();j++)
				{
					if(((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("sname").equals(serviceName))
					{
						ssoHost = (String)((HashMap)services.get(i)).get("ssoHost");
						ssoRequiresGet = (String)((HashMap)services.get(i)).get("ssoRequiresGet");
						accessType = (String)((HashMap)services.get(i)).get("accessType");

						userId = (String)((HashMap)services.get(i)).get("userid");

						oAuthAuthorizeEndpoint = (String)((HashMap)services.get(i)).get("oAuthAuthorizeEndpoint");
						oAuthTokenEndpoint = (String)((HashMap)services.get(i)).get("oAuthTokenEndpoint");
						oAuthScope = (String)((HashMap)services.get(i)).get("oAuthScope");
						oAuthClientID = (String)((HashMap)services.get(i)).get("oAuthClientID");
						oAuthCallbackURL = (String)((HashMap)services.get(i)).get("oAuthCallbackURL");
						oAuthCallbackType = (String)((HashMap)services.get(i)).get("oAuthCallbackType");

						basicAuthUser = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("basicAuthUser");
						basicAuthPassword = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("basicAuthPassword");
						server = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("server");
						endPoint = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("endPoint");
						promptEveryTime = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("promptEveryTime");
						proxyAddress = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("proxyAddress");
						proxyKey = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("proxyKey");
						proxyUrl = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("proxyUrl");

						timetableRefreshFrequency = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("timetableRefreshFrequency");
						timetableRefreshCacheWindow = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("timetableRefreshCacheWindow");
						timetableRefreshPriority = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("timetableRefreshPriority");
						timetableColour = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("timetableColour");
						try
						{
							// positionsFormat may be absent; when present, its notesXPath must be
							// a list. Any failure here is caught, so the other details are still
							// returned.
							positionsFormat = (HashMap)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("positionsFormat");
							if (positionsFormat!=null)
							{
								// a whole bunch of values in this structure;
								dateXPath = ((String)positionsFormat.get("dateXPath"));
								notesFormat = ((String)positionsFormat.get("notesFormat"));
								outputDateFormat = ((String)positionsFormat.get("outputDateFormat"));
								parseDateFormat = ((String)positionsFormat.get("parseDateFormat"));
								positionBaseXPath = ((String)positionsFormat.get("positionBaseXPath"));
								positionRefXPath = ((String)positionsFormat.get("positionRefXPath"));
								// noteXPaths maps each noteIndex to its XPath value.
								for (Iterator k = ((ArrayList)positionsFormat.get("notesXPath")).iterator(); k.hasNext(); )
								{
									noteXPathDetails = (HashMap)k.next();
									noteIndex = ((String)noteXPathDetails.get("noteIndex"));
									noteXPath = (noteXPathDetails.get("noteXPath"));
									noteXPaths.put(noteIndex, noteXPath);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						break;
					}
				}

			}
			// Stops at the first service that matched, so later services with the same item name
			// are ignored here.
			if (userId != null)
			{
				break;
			}
		}

		HashMap<String,String> credentials = new HashMap<String,String>();

		if (userId == null)
		{
			return credentials;
		}

		if (basicAuthUser != null && basicAuthPassword != null)
		{
			credentials.put("authUser",basicAuthUser);
			credentials.put("authPass",basicAuthPassword);
		}

		// serviceURL joins server and endpoint with "/": server "S" and endpoint "api" give
		// "S/api", and an empty endpoint gives just "S".
		if (server != null && endPoint != null)
		{
			if (!"".equals(endPoint))
			{
				credentials.put("serviceURL",server+"/"+endPoint);
			}
			else
			{
				credentials.put("serviceURL",server);
			}
		}

		if (promptEveryTime!=null)
		{
			credentials.put("promptEveryTime",promptEveryTime);
		}

		if (ssoRequiresGet!=null)
		{
			credentials.put("ssoRequiresGet",ssoRequiresGet);
		}

		if (ssoHost!=null)
		{
			credentials.put("ssoHost",ssoHost);
		}	
		if (accessType!=null)
		{			
			credentials.put("accessType",accessType);
		}

		credentials.put("userid", userId);
		credentials.put("dateXPath", dateXPath);
		credentials.put("notesFormat", notesFormat);
		credentials.put("outputDateFormat", outputDateFormat);
		credentials.put("parseDateFormat", parseDateFormat);
		credentials.put("positionBaseXPath", positionBaseXPath);
		credentials.put("positionRefXPath", positionRefXPath);
		credentials.put("proxyAddress", proxyAddress);
		credentials.put("proxyKey", proxyKey);
		credentials.put("proxyUrl", proxyUrl);
		credentials.put("timetableRefreshFrequency", timetableRefreshFrequency);
		credentials.put("timetableRefreshCacheWindow", timetableRefreshCacheWindow);
		credentials.put("timetableRefreshPriority", timetableRefreshPriority);

		credentials.put("oAuthAuthorizeEndpoint", oAuthAuthorizeEndpoint);
		credentials.put("oAuthTokenEndpoint", oAuthTokenEndpoint);
		credentials.put("oAuthScope", oAuthScope);
		credentials.put("oAuthClientID", oAuthClientID);
		credentials.put("oAuthCallbackURL", oAuthCallbackURL);
		credentials.put("oAuthCallbackType", oAuthCallbackType);
		credentials.put("timetableColour",timetableColour);

		if (noteXPaths.size()>0)
		{
			// The count goes under noteXPath_count and each path under noteXPaths_ plus its index:
			// e.g. indexes 1 and 2 give noteXPath_count "2", noteXPaths_1 and noteXPaths_2.
			credentials.put("noteXPath_count",""+noteXPaths.size());
			for (String index: noteXPaths.keySet())
			{
				credentials.put("noteXPaths_" + index, (String)(noteXPaths.get(index)));
			}
		}
		return credentials;
	}

    /**
     * Last action given to setNotificationAction; read through getNotificiationAction.
     */
    private String notificationAction = "";
	/** extra data to be used in processing a notification from under an activity **/
    private String notificationData = "";
	/** user post code **/
    private String userPostCode;
	/** user address **/
    private String userAddress;
	/** user property info**/
    private String userPropertyId;

	/**
	 * Returns the SSO, access type and OAuth settings of the service whose userid equals pUserId,
	 * or null when none does. The loop does not stop, so if several services share the id the last
	 * one wins. ssoHost and ssoRequiresGet are added only as a pair.
	 */
	public HashMap<String, String> getDetailsForServiceId(String pUserId) {
		HashMap<String, String> m = null;
		ArrayList<Object> pServices = getServices(profileId);
		for(int i = 0; i < pServices.size(); i++) {
			String userId = (String) ((HashMap<String, Object>) pServices.get(i)).get("userid");
			if(userId != null) {
				if(userId.equals(pUserId)) {
					String host = (String) ((HashMap<String, Object>) pServices.get(i)).get("ssoHost");
					String requiresGet = (String) ((HashMap<String, Object>) pServices.get(i)).get("ssoRequiresGet");
					String accessType = (String) ((HashMap<String, Object>) pServices.get(i)).get("accessType");
					String oAuthAuthorizeEndpoint = (String) ((HashMap<String, Object>) pServices.get(i)).get("oAuthAuthorizeEndpoint");
					String oAuthTokenEndpoint = (String) ((HashMap<String, Object>) pServices.get(i)).get("oAuthTokenEndpoint");
					String oAuthScope = (String) ((HashMap<String, Object>) pServices.get(i)).get("oAuthScope");
					String oAuthClientID = (String) ((HashMap<String, Object>) pServices.get(i)).get("oAuthClientID");
					String oAuthCallbackURL = (String) ((HashMap<String, Object>) pServices.get(i)).get("oAuthCallbackURL");
					String oAuthCallbackType = (String) ((HashMap<String, Object>) pServices.get(i)).get("oAuthCallbackType");
					m = new HashMap<String, String>();
					if(host != null && requiresGet != null) {
						m.put("ssoHost", host);
						m.put("ssoRequiresGet", requiresGet);
					}
					if(accessType != null) {
						m.put("accessType", accessType);
					}
					m.put("oAuthAuthorizeEndpoint", oAuthAuthorizeEndpoint);
					m.put("oAuthTokenEndpoint", oAuthTokenEndpoint);
					m.put("oAuthScope", oAuthScope);
					m.put("oAuthClientID", oAuthClientID);
					m.put("oAuthCallbackURL", oAuthCallbackURL);
					m.put("oAuthCallbackType", oAuthCallbackType);
					m.put("userid", userId);
				}
			}
		}
		return m;
	}
	
	 /**
	  * Replaces positionsFavourites from "/retrieveFavourites", accepting a list, a single "pitem"
	  * or nothing, which gives an empty list. Faults and returnStatus replies return early, with
	  * faults and E statuses shown while the activity is alive.
	  */
	 public void getFavourites(final Activity c){
	    	
        try{
        	
        Dbg.d("Fav","====================================GET FAV Call");
        	
            ServiceConnect sc=new ServiceConnect();
                         
            Document p=DocumentHelper.createDocument();
            Namespace ns=new Namespace("", "http://gateway.example/mobile");
            Element root=p.addElement(new QName("retrieveFavouritesRequest",ns));
            
            //adds elements to the XML object
            NetworkHelper.createdom4jElementWithContent(root,"personId",this.personId);
            NetworkHelper.createdom4jElementWithContent(root,"password",this.password);
            NetworkHelper.createdom4jElementWithContent(root,"profileId",this.profileId);
    
            //sets the connection helper
            sc.app=this;
            sc.dom4jpayload=p;
            sc.url=getBaseUrl(this)+"/retrieveFavourites";
            
            //creates a hashmap from the response
            final HashMap<String,Object> response=sc.callService();
            
            if(response==null){
                //CANNOT CONNECT
                return;
            }
            
            //we have a fault response
            if(response.get("faultstring")!=null){
                if(!c.isFinishing()){
	                c.runOnUiThread(new Runnable(){
	                    public void run(){
	                        try{
	                        	new AlertDialog.Builder(c)
	                            .setMessage((String)response.get("faultstring"))
	                            .setPositiveButton("Ok", null)
	                            .show();
	                        }catch(Exception e){
	                            e.printStackTrace();
	                        }
	                    }
	                });
                }
                
                return;

            // we have a return status response
            }else if(response.get("returnStatus")!=null){
                
                // its an error
                if(((HashMap)response.get("returnStatus")).get("type").equals("E")){
                    if(!c.isFinishing()){
    	                c.runOnUiThread(new Runnable(){
    	                	@Override
    	                    public void run(){
    	                		new AlertDialog.Builder(c)
    	                        .setMessage((String)((HashMap<String,Object>)response.get("returnStatus")).get("desc"))
    	                        .setPositiveButton("Ok", null)
    	                        .show();
    	                    }
    	                });
                    }
                }
                return;
                
            }else if(response.get("retrieveFavouritesResponse")!=null){
                HashMap<String,Object> favs = (HashMap<String,Object>)response.get("retrieveFavouritesResponse");

                if(favs.get("positions") instanceof ArrayList){
                	positionsFavourites=(ArrayList<Object>)favs.get("positions");
                }else if(favs.get("positions") instanceof HashMap){
                	ArrayList<Object> tmpChildNodes = new ArrayList<Object>();
                	tmpChildNodes.add(((HashMap<String,Object>)favs.get("positions")).get("pitem"));

                	positionsFavourites=tmpChildNodes;
                }else{
                	positionsFavourites=new ArrayList<Object>();
                }
            }
            
            // Reached after a retrieveFavouritesResponse or an unrecognised reply: the favourites
            // timestamp is copied and the state saved.
            this.startupData.put("lastFavouritesUpdateDate", this.startupData.get("favouritesLastUpdated"));
            saveState();
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
	 
	 public FileManager getFileManager(){
	    	return fm;
	 }

	 public GoogleApiClient getGoogleApiClient() {
	        return this.googleApiClient;
	    }
	 
	 /**
	  * Returns the groupId of the first group whose profiles include pProfileId, or null. Groups
	  * scanned on the way are rewritten into list form inside profileGroups. Errors are logged and
	  * give null.
	  */
	 public String getGroupIdFromProfileId(String pProfileId) {
	    	try {
		    	for(int i = 0; i < profileGroups.size(); i++) {
		    		HashMap<String, Object> group = (HashMap<String,Object>) profileGroups.get(i);
		    		ArrayList<Object> groupProfiles = new ArrayList<Object>();
		    		if(group.get("profiles") instanceof ArrayList){
		    			groupProfiles= (ArrayList<Object>) group.get("profiles");
		    		}else{
		    			// normalise a single profile entry into a list
		    			if(group.get("profiles") instanceof HashMap){
		    				HashMap<String,Object> profileGroup = ((HashMap<String,Object>)group.get("profiles"));
		    				
		    				if(profileGroup.containsKey("profile")){
		    					groupProfiles.add(((HashMap<String,Object>)group.get("profiles")).get("profile"));
		    				}else if(profileGroup.containsKey("HashMap")){
                                groupProfiles.add(((HashMap<String,Object>)group.get("profiles")).get("HashMap"));
                            }
		    			}
		    			group.put("profiles", groupProfiles);
		    		}
		            groupProfiles = (ArrayList<Object>) group.get("profiles");
		    		for(int x = 0; x < groupProfiles.size(); x++) {
		    			String profileId = (String) ((HashMap<String,Object>) groupProfiles.get(x)).get("profileId");
		    			if(profileId.equals(pProfileId)) {
		    				return (String) group.get("groupId");
		    			}
		    		}
		    	}
	    	} catch(Exception ex) {
		    	AppHelpers.logError(ex, AppHelpers.newBuilder(""), "cmApp : getGroupIdFromProfileId : ");
	    	}
	    	return null;
	    }
	 
	 /**
	  * Returns the live beaconList, not a copy, so callers see later additions.
	  */
	 public ArrayList<Beacon> getInteractiveBeacons() {
	      return beaconList;
	    }

	 /**
	  * Looks up the languagePackId of this.profileId within its group, or "" when it is not found;
	  * the group's profiles must already be a list, which getGroupIdFromProfileId ensures for the
	  * group it finds.
	  */
	 public String getLanguageIDByProfileID(String pProfileId) {
	        String groupId = getGroupIdFromProfileId(this.profileId);
	        for(int i = 0; i < this.profileGroups.size(); i++) {
	            HashMap<String, Object> group = (HashMap<String, Object>) this.profileGroups.get(i);
	            Object gId = group.get("groupId");
	            if(gId.equals(groupId)) {
	                ArrayList<Object> items = (ArrayList<Object>) group.get("profiles");
	                for(int x = 0; x < items.size(); x++) {
	                    HashMap<String, Object> item = (HashMap<String, Object>) items.get(x);
	                    String pid = (String) item.get("profileId");
	                    if(pid.equals(this.profileId)) {
	                        return (String) item.get("languagePackId");
	                    }
	                }
	            }
	        }
	        return "";
	    }

	 public HashMap<String,String> getLanguagePack() {
	        return languagePack;
	    }

	 public String getNotificationCategory() {
	        return notificationCategory;
	    }

	 public String getNotificationData() {
	        return notificationData;
	    }


	 public String getNotificiationAction() {
	        return notificationAction;
	    }

	 /**
	  * Counts maps, locations, pocket guide and resources whose server timestamp is later than the
	  * local one, like doRefreshUpdateDownloadCount but without storing the result; 0 when
	  * startupData is not loaded.
	  */
	 public int getNumberOfDownload() {
	        if(this.startupData==null){
	            return 0;
	        }
	        int result = 0;
	        Calendar localDate, remoteDate;

	        localDate = DateHelper.getCalFromString(this.startupData.get("mapsLastUpdated"));
	        remoteDate = DateHelper.getCalFromString(this.startupData.get("latestMapsLastUpdated"));

	        if(localDate != null && remoteDate != null) {
	            if(remoteDate.getTimeInMillis() > localDate.getTimeInMillis()) {
	                result = result + 1;
	            }
	        }

	        if(this.startupData.get("latestLocationsLastUpdated") != null && this.startupData.get("locationsLastUpdated") != null ) {

	            localDate = DateHelper.getCalFromString(this.startupData.get("locationsLastUpdated"));
	            remoteDate = DateHelper.getCalFromString(this.startupData.get("latestLocationsLastUpdated"));

	            if(localDate != null && remoteDate != null) {
	                if(remoteDate.getTimeInMillis() > localDate.getTimeInMillis()) {
	                    result = result + 1;
	                }
	            }
	        }

	        if(this.startupData.get("latestPocketGuideLastUpdated") != null && this.startupData.get("pocketGuideLastUpdated") != null) {
	            localDate = DateHelper.getCalFromString(this.startupData.get("pocketGuideLastUpdated"));
	            remoteDate = DateHelper.getCalFromString(this.startupData.get("latestPocketGuideLastUpdated"));

	            if(localDate != null && remoteDate != null) {
	                if(remoteDate.getTimeInMillis() > localDate.getTimeInMillis()) {
	                    result = result + 1;
	                }
	            }
	        }

	        if(this.startupData.get("currentResourcesLastUpdated") != null && this.startupData.get("resourcesLastUpdated") != null) {
	            localDate = DateHelper.getCalFromString(this.startupData.get("currentResourcesLastUpdated"));
	            remoteDate = DateHelper.getCalFromString(this.startupData.get("resourcesLastUpdated"));

	            if(localDate != null && remoteDate != null) {
	                if(remoteDate.getTimeInMillis() > localDate.getTimeInMillis()) {
	                    result = result + 1;
	                }
	            }
	        }
	        return result;
	    }

	 /**
	  * tutorialRootPGCode of this.profileId within its group, or "" when it is not found.
	  */
	 public String getPGTutorialRootCodeByProfileID(String pProfileId) {
	        String groupId = getGroupIdFromProfileId(this.profileId);
	        for(int i = 0; i < this.profileGroups.size(); i++) {
	            HashMap<String, Object> group = (HashMap<String,Object>) this.profileGroups.get(i);
	            Object gId = group.get("groupId");
	            if(gId.equals(groupId)) {
	                ArrayList<Object> items = (ArrayList<Object>) group.get("profiles");
	                for(int x = 0; x < items.size(); x++) {
	                    HashMap<String, Object> item = (HashMap<String,Object>) items.get(x);
	                    String pid = (String) item.get("profileId");
	                    if(pid.equals(this.profileId)) {
	                        return (String) item.get("tutorialRootPGCode");
	                    }
	                }
	            }
	        }
	        return "";
	  }

	 /**
	  * Uses pProfileId for both the group lookup and the match, and returns null when the profile
	  * is not found.
	  */
	 public String getProfileDescriptionByProfileID(String pProfileId) {
	        String groupId = getGroupIdFromProfileId(pProfileId);
	        String description = null;
	        for(int i = 0; i < this.profileGroups.size(); i++) {
	            HashMap<String,Object> group = (HashMap<String,Object>) this.profileGroups.get(i);
	            Object gId = group.get("groupId");
	            if(gId.equals(groupId)) {
	                ArrayList<Object> items = (ArrayList<Object>) group.get("profiles");
	                for(int x = 0; x < items.size(); x++) {
	                    HashMap<String,Object> item = (HashMap<String,Object>) items.get(x);
	                    String pid = (String) item.get("profileId");
	                    if(pid.equals(pProfileId)) {
	                        description = (String) item.get("description");
	                        break;
	                    }
	                }
	            }
	        }
	        return description;
	    }

	 /**
	  * Compares group ids ignoring case; a null id or no match gives null.
	  */
	 public HashMap<String, Object> getProfileGroupByGroupID(String groupId) {
	        HashMap<String,Object> pGroup = null;
	        if(groupId != null) {
	            for(int i = 0; i < this.profileGroups.size(); i++) {
	                pGroup = (HashMap<String,Object>) this.profileGroups.get(i);
	                String gId = (String) pGroup.get("groupId");
	                if(gId.equalsIgnoreCase(groupId)) {
	                    return pGroup;
	                }
	            }
	        }
	        return null;
	    }


	 /**
	  * Resolves the group id first, then returns that group map itself.
	  */
	 public HashMap<String, Object> getProfileGroupByProfileID(String profileId) {
	        HashMap<String,Object> pGroup = null;

	        String groupId = getGroupIdFromProfileId(profileId);
	        if(groupId != null) {
	            for(int i = 0; i < this.profileGroups.size(); i++) {
	                pGroup = (HashMap<String,Object>) this.profileGroups.get(i);
	                String gId = (String) pGroup.get("groupId");
	                if(gId.equalsIgnoreCase(groupId)) {
	                    return pGroup;
	                }
	            }
	        }
	        return null;
	    }

	 public RecentManager getRecentManager() {
	        return this.recentManager;
	    }

	 /**
	  * Cache path for a resource URL: the text after the last "/" inside the file cache folder,
	  * which is created if needed; e.g. a URL ending in "/guide.pdf" maps to guide.pdf in that
	  * folder. URLs with the same last segment share one file.
	  */
	 public String getResourceCachPath(final String url) {
	        final File cacheDir = Utils.GetFileCacheDir(this.getApplicationContext(), "cmCacheFileDir");
	        if(!cacheDir.exists()) {
	            cacheDir.mkdirs();
	        }
	        final String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
	        final File f = new File(cacheDir, fileName);

	        return f.getAbsolutePath();
	    }

	 /**
	  * Compares latestResources with currentResources by id. For an id in both whose current
	  * lastUpdated is later than the latest entry's, it deletes the cached file and records a
	  * download entry. Then currentResources becomes a copy of latestResources and
	  * currentResourcesLastUpdated takes resourcesLastUpdated, so getNumberOfDownload stops
	  * counting resources until the next change.
	  */
	 public void getResources(final Activity activity) {
	        if(this.latestResources != null && this.latestResources instanceof ArrayList){

	            resourceDownloading.setDownloading(true);

	            for(int i = 0; i < this.latestResources.size(); i++) {
	                HashMap<String, Object> resource = (HashMap<String, Object>) this.latestResources.get(i);
	                String id = (String) resource.get("id");
	                String url = (String) resource.get("url");
	                String lastUpdatedDate = (String) resource.get("lastUpdated");

	                if(this.currentResources != null) {
	                    for(int x = 0; x < this.currentResources.size(); x++) {
	                        HashMap<String, Object> currentResource = (HashMap<String,Object>) this.currentResources.get(x);
	                        String currentId = (String) currentResource.get("id");
	                        if(currentId.equals(id)) {
	                            String lUpdatedDate = (String) currentResource.get("lastUpdated");
	                            if(lastUpdatedDate != null && lUpdatedDate != null) {
	                                Calendar remoteDate = DateHelper.getCalFromString(lastUpdatedDate);
	                                Calendar localDate = DateHelper.getCalFromString(lUpdatedDate);

	                                // Both lastUpdated values must parse; the comparison uses the
	                                // dates as DateHelper reads them.
	                                if(localDate.getTimeInMillis() > remoteDate.getTimeInMillis()) {
	                                    new File(getResourceCachPath(url)).delete();

	                                    String lastUpdatedStr = this.startupData.get("resourcesLastUpdated");
	                                    // The record uses resourcesLastUpdated formatted as "dd
	                                    // MMM yyyy HH:mm" and today as "dd MMM yyyy", both with UK
	                                    // English month names.
	                                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
	                                    lastUpdatedStr = sdf.format(DateHelper.getCalFromString(lastUpdatedStr).getTime());
	                                    SimpleDateFormat databaseTimeStampSdf = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
	                                    String nowStr = databaseTimeStampSdf.format(Calendar.getInstance().getTime());
	                                    this.dh.insertLastDownload(this.profileId, lastUpdatedStr, nowStr, DataHelper.getDatabaseString(getString(R.string.lp_resource)));
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	            if(this.startupData != null) {
	                String latestLastUpdated = new String(this.startupData.get("resourcesLastUpdated"));
	                this.startupData.put("currentResourcesLastUpdated", latestLastUpdated);
	                this.currentResources = new ArrayList<Object>(this.latestResources);
	            }
	            saveState();

	            resourceDownloading.setDownloading(false);
	        } else {
	            // no resources to download, but update the date anyways
	            String latestLastUpdated = new String(this.startupData.get("resourcesLastUpdated"));
	            this.startupData.put("currentResourcesLastUpdated", latestLastUpdated);
	        }
	    }

	 /**
	  * Returns the stored list itself, so changes to it affect profileServices, or a new empty
	  * list when nothing is stored under "_" + pProfileId.
	  */
	 public ArrayList<Object> getServices(String pProfileId) {
		 if(profileServices != null && profileServices.containsKey("_" + pProfileId)) {
			 return (ArrayList<Object>) profileServices.get("_"+ pProfileId);
		 }
		 return new ArrayList<Object>();
	 }

	 public boolean getShouldPerformBackgroundAttendance() {
	        return this.attendanceEnabled;
	    }
	 
	 /**
	  * splashImage entry of this.profileId within its group, or "" when it is not found.
	  */
	 public String getSplashURLByProfileID(String profileId) {
	        String groupId = getGroupIdFromProfileId(this.profileId);
	        for(int i = 0; i < this.profileGroups.size(); i++) {
	            HashMap<String, Object> group = (HashMap<String, Object>) this.profileGroups.get(i);
	            Object gId = group.get("groupId");
	            if(gId.equals(groupId)) {
	                ArrayList<Object> items = (ArrayList<Object>) group.get("profiles");
	                for(int x = 0; x < items.size(); x++) {
	                    HashMap<String, Object> item = (HashMap<String, Object>) items.get(x);
	                    String pid = (String) item.get("profileId");
	                    if(pid.equals(this.profileId)) {
	                        return (String) item.get("splashImage");
	                    }
	                }
	            }
	        }
	        return "";
	    }

	 /**
	  * Returns the stored OAuth token details for tokenType, scope and serviceID with the
	  * decrypted token added under "token". Gives null when any argument is empty, nothing is
	  * stored or expiryDate has passed. The key here is built with AppHelpers.concatThree while
	  * setToken uses AppHelpers.concat, so the two must produce the same key for stored tokens to
	  * be found.
	  */
	 public HashMap<String, Object> getToken(String serviceID, String tokenType, String scope) {
	        HashMap<String,Object> token = null;
	        if(serviceID != null && !serviceID.equals("") && tokenType != null && !tokenType.equals("") && scope!=null && !scope.equals("")) {
	            String id = AppHelpers.concatThree(tokenType, scope, serviceID);
	            if(oAuthTokens != null) {
	                token = (HashMap<String,Object>) this.oAuthTokens.get(id);
	                if(token != null) {
	                    long expiryDate = Long.parseLong((String) token.get("expiryDate"));
	                    // An expiryDate of 0 or less never expires; e.g. "1000" with the clock at
	                    // 5000 returns null.
	                    if(expiryDate > 0 && expiryDate < System.currentTimeMillis()) {
	                        // token has expired!
	                        return null;
	                    }
	                    try {
	                        SharedPreferences cmPref =this.getSharedPreferences("cmPrefs", 0);
	                        String tk = EncryptionHelper.decryptText(cmPref.getString("campusMOA"+id, ""));
	                        // The decrypted token is put into the stored map itself, so it stays
	                        // in oAuthTokens and is written to the cm29 file at the next
	                        // saveState.
	                        token.put("token", tk);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }

	        return token;
	    }
	 
    public UploadQueueService getUploadQueueService(){
        return this.uploadService;
    }

    /**
     * The stored profile address wins over the userAddress field; the field is used when there is
     * no profile or no stored address, and "" means neither.
     */
    public String getUserAddress() {
        String result = "";
        if(this.profileId != null && !this.profileId.isEmpty()) {
            if(this.dh.getProfileAddress(this.profileId) != null) {
                try {
                    result = this.dh.getProfileAddress(this.profileId).getAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(this.userAddress != null) {
                result = this.userAddress;
            }
        } else if(this.userAddress != null) {
            result = this.userAddress;
        }

        return result;
    }


    /**
     * Same rule for the postcode: the stored profile address first, then userPostCode, else "".
     */
    public String getUserPostcode() {
        String result = "";
        if(this.profileId != null && !this.profileId.isEmpty()) {
            ProfileAddress employeePosition = this.dh.getProfileAddress(this.profileId);
            if(employeePosition != null) {
                try {
                    result = employeePosition.getPostcode();
                } catch (Exception e) {
                    e.printStackTrace();
                    Dbg.i("profileID on error", this.profileId);
                }
            } else if(this.userPostCode != null) {
                result = this.userPostCode;
            }
        } else if(this.userPostCode != null) {
            result = this.userPostCode;
        }

        return result;
    }


    /**
     * Same rule for the property category: the stored profile address first, then
     * userPropertyCategory, else "".
     */
    public String getUserPropertyCategory() {
        String result = "";
        if(this.profileId != null && !this.profileId.isEmpty()) {
            if(this.dh.getProfileAddress(this.profileId) != null) {
                try {
                    result = this.dh.getProfileAddress(this.profileId).getPropertyCategory();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(this.userPropertyCategory != null) {
                result = this.userPropertyCategory;
            }
        } else if(this.userPropertyCategory != null) {
            result = this.userPropertyCategory;
        }

        return result;
    }

    /**
     * Same rule for the property id: the stored profile address first, then userPropertyId, else
     * "".
     */
    public String getUserPropertyID() {
        String result = "";
        if(this.profileId != null && !this.profileId.isEmpty()) {
            if(this.dh.getProfileAddress(this.profileId) != null) {
                try {
                    result = this.dh.getProfileAddress(this.profileId).getPropertyid();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(this.userPropertyId != null) {
                result = this.userPropertyId;
            }
        } else if(this.userPropertyId != null) {
            result = this.userPropertyId;
        }

        return result;
    }


	 /**
	  * True when the file named after the URL's last path segment exists in the file cache, the
	  * same path getResourceCachPath gives.
	  */
	 public boolean hasResourceDownloaded(final String url) {
		 final File cacheDir = Utils.GetFileCacheDir(this.getApplicationContext(), "cmCacheFileDir");
		 if(!cacheDir.exists()) {
			 cacheDir.mkdirs();
		 }
		 final String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		 final File f = new File(cacheDir, fileName);

		 return f.exists();
	 }

	 /**
	  * True as soon as any profile in any group has a startupFlows key, whatever its content; it
	  * unwraps profile entries the same way storeStartupFlows does.
	  */
	 public boolean hasStartupFlow() {
			ArrayList<Object> _groups = profileGroups;
			for(int i = 0; i < _groups.size(); i++) {
				HashMap<String, Object> group = (HashMap<String, Object>) _groups.get(i);
				ArrayList<Object> items = new ArrayList<Object>();
				if(group.get("profiles") instanceof ArrayList) {
					items = (ArrayList<Object>) group.get("profiles");
				} else {
					items.add(group.get("profiles"));
				}
				for(int x = 0; x < items.size(); x++) {
					HashMap<String, Object> profile = (HashMap<String, Object>) items.get(x);
					if(profile.get("profile") != null) {
						profile = (HashMap<String, Object>) profile.get("profile");
					}
					if(profile != null) {
						if(profile.containsKey("startupFlows")) {
							return true;
						}
					}
				}
			}
			return false;
		}

	 public boolean isATM2_ENABLED() {
		 return ATM2_ENABLED;
	 }

	 public boolean isCurrentlyInForeground() {
	        return this.currentlyInForeground;
	    }

	 public boolean isGoogleApiClientConnected() {
	        return this.connected;
	    }

	 /**
	  * Returns the single pocket guide item for menuCode when there is exactly one and its type is
	  * "section", else null; the lookup is skipped when the profile has no guide items.
	  */
	 @SuppressWarnings("unchecked")
	 public HashMap<String,Object> isSinglePG(String menuCode) {
	        int count = dh.getPGItemsCount(profileId);

	        if(count > 0) {
	            ArrayList pgItems = dh.getPGItemsFromMenuCode(menuCode, this.profileId);
	            if(pgItems != null) {
	                if(pgItems.size() == 1) {
	                    Object type = ((HashMap) pgItems.get(0)).get("type");
	                    if(type.equals("section")) {
	                        HashMap<String, Object> pgItem = (HashMap<String, Object>) pgItems.get(0);
	                        return pgItem;
	                    }
	                }
	            }
	        }

	        return null;
	    }

    /**
     * Order matters here: dh, fm and recentManager are created before loadState, which reads from
     * the database, and loadState runs before setupBeaconMonitor and the ATM2 check, which read
     * startupData and profileId.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        //Show tutorial page
        hasShowTutorialPage = getSharedPreferences("cmPrefs", 0).getBoolean("hasShowTutorialPage", false);

        FirebaseAnalytics.getInstance(this);

        handler = new Handler();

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

        // Posted rather than called, so the first location read runs after onCreate has returned
        // and the Google API client has started connecting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateCurrentLocation();
            }
        });
        loadState();
        TTStateManager.INSTANCE.init(this);

        // Beacon setup failures are caught so the alarms, the upload service binding and the job
        // creator below are still set up.
        try {
            new BackgroundPowerSaver(this);
            setupBeaconMonitor();

        } catch (Exception e) {
            e.printStackTrace();
        }

        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Repeats every 120000 ms, starting 120000 ms from now; FLAG_CANCEL_CURRENT replaces any
        // pending intent left from an earlier launch.
        Intent beaconServiceIntent = new Intent("com.pelnobex.campusm.barcelona.BEACON_WAKEUP");
        PendingIntent pending = PendingIntent.getBroadcast(this, 77321, beaconServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 120000L, 120000L, pending);

        /*
         *	setup recurring alarms to process the background queue incase the user
         *	just doesn't use the app
         */
        Intent bgQueueServiceIntent = new Intent("com.pelnobex.campusm.START_BACKGROUND_QUEUE");
        PendingIntent pending2 = PendingIntent.getBroadcast(this, 8839, bgQueueServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The background queue alarm repeats every 15 × 60 × 1000 = 900000 ms, first firing 900000
        // ms from now. Both alarms are inexact and use RTC, so they do not wake a sleeping device.
        manager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + (60 * 1000 * 15), (60 * 1000 * 15), pending2);

        // shorten any pending background retry delay
        if (currentBgRetryTimeLength > 0) {
            // A positive retry delay is set to 1 and saved; a zero delay stays zero.
            currentBgRetryTimeLength = 1;
            saveState();
        }
        UploadServiceConnection sc = new UploadServiceConnection(this);
        Intent intent = new Intent(this, UploadQueueService.class);
        bindService(intent, sc, BIND_AUTO_CREATE);
        AttendanceConfigurationParameters.initializeAttendanceConfigParameters("attendance", "attendance-student", "attendance-lecturer");
        AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(this);
        // The check needs the profileId restored by loadState above.
        if (attendanceV2DataHelper.getConfigDataForATM2(profileId) != null)
            ATM2_ENABLED = true;

        // Registers the creator so scheduled jobs tagged job_update_locations and
        // job_update_pocketguide can be rebuilt by JobManager.
        JobManager.create(this).addJobCreator(new campusMJobCreator());
    }

    /**
     * Maps JobManager tags to job instances. Returning null for an unknown tag tells JobManager
     * this creator cannot build that job.
   * Maps scheduled-job tags to job instances. An unknown tag returns null, so this creator does
   * not handle it.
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
     * Does nothing unless currentActivity is a FragmentHolder; loadBlankUrl below follows the same
     * rule.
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

    /**
     * Reloads the defaults from the raw defaults resource, overwriting earlier values of the same
     * keys, then sets the base, add-on, insight and terms URLs. Without a selected organisation
     * these are decrypted full URLs; with one they are the organisation's data-centre URL followed
     * by decrypted relative paths. orgCode, orgMobilePassword, authBasicUser and authBasicPass are
     * then replaced by their decrypted form. Each call starts again from the resource, so repeated
     * calls decrypt the raw values of keys the resource holds, not earlier results.
     */
    public void loadDefaults(){
        try{
            InputStream in=getResources().openRawResource(R.raw.defaults);
            // Load errors are printed and defaults keeps whatever it held.
            defaults.load(in);
        }catch(Resources.NotFoundException nfe){
            nfe.printStackTrace();
        }catch(IOException ioe){
            ioe.printStackTrace();
        }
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

        // orgCode is decrypted from getOrgCode, so when an organisation is selected its code also
        // goes through decryptAES.
        defaults.put("orgCode", SimpleCrypto.decryptAES(getOrgCode(this), INSIGHT_HIT_STARTUP));
        defaults.put("orgMobilePassword", SimpleCrypto.decryptAES(getOrgPassword(this), INSIGHT_HIT_STARTUP));

        defaults.put("authBasicUser", SimpleCrypto.decryptAES(defaults.getProperty("authBasicUser"), INSIGHT_HIT_STARTUP));
        defaults.put("authBasicPass", SimpleCrypto.decryptAES(defaults.getProperty("authBasicPass"), INSIGHT_HIT_STARTUP));

        defaults.put("campusmUrlSchemeForProductScreens", getResources().getString(R.string.campusmUrlSchemeForProductScreens));
    }

    /**
     * Restores the in-memory state: defaults first, then identity, counters and display fields
     * from cmPrefs, address values through the profile-address getters and, only when personId is
     * set, the profile's database lists and the XML state files. Old data is moved to newer
     * storage on the way: alerts stored in cm20 move to the database, a cm07 menu becomes
     * profileServices for the current profile and its file is deleted, and service lists are
     * turned into lists with list-valued sitems. It is synchronized like saveState, so a save
     * cannot run during a load.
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
        try {
            // A device token that cannot be decrypted is logged and deviceToken keeps its previous
            // value.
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
        // The attendance sound defaults to on and the general sound to off when never saved.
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
            currentBgRetryTimeLength = sp.getLong("currentBgRetryTimeLength", Long.parseLong((String) defaults.get("bgQueueRetryTime")) * 1000);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            currentBgRetryTimeLength = 0;
        }

        userAddress = getUserAddress();
        userPostCode = getUserPostcode();
        userPropertyId = getUserPropertyID();
        userPropertyCategory = getUserPropertyCategory();
        if (null != personId && !personId.equals("")) {
            // Profile lists load only with both a person id and a profile id; otherwise menu,
            // startupData and the other lists keep their previous values, null at first start.
            if (null != profileId && !profileId.equals("")) {
                menu = dh.getMenuItems(profileId);
                hpNews = dh.gethpNewsItems(profileId);
                adverts = dh.getAdvertItems(profileId);
                feeds = dh.getFeedsItems(profileId);
                currentResources = dh.getCurrentResources(profileId);
                latestResources = dh.getLatestResources(profileId);
                startupData = dh.getStartupData(profileId);
            }
            // isFile true makes readDataFile decrypt these files; the cmNN names match the ones
            // saveState writes.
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
            // Alerts kept in cm20 by older installs, or a set forceAlertsUpgrade flag, replace the
            // database alerts, and cm20 is then written back empty.
            boolean needToUpgradeAlerts = (alertsTemp.size() > 0);
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("forceAlertsUpgrade", false) || needToUpgradeAlerts){
                if(alertsTemp.size() > 0){
                    ArrayList<Alert> alertsObjs = new ArrayList<Alert>();
                    for(HashMap<String, Object> e : (ArrayList<HashMap<String,Object>>)(ArrayList<?>)alertsTemp){
                        alertsObjs.add(new Alert(e));
                    }
                    getDataHelper().removeAlerts(null);
                    getDataHelper().insertAlerts(alertsObjs);
                }
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("forceAlertsUpgrade", false).apply();
                alertsTemp.clear();
                saveArrayListState(alertsTemp, "cm20", true);
            }
            // With no stored alerts and no successful first check yet, alerts are fetched once on
            // a background thread; updateAlerts sets doneInitialCheckForAlerts when it succeeds.
            boolean alertsFirstInit = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("doneInitialCheckForAlerts",false);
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

            ArrayList<Object> menuTemp = loadArrayListState("cm07", true);
            if (null != menuTemp){
                if(null == profileServices){
                    profileServices = new HashMap<>();
                }
                // The old cm07 menu becomes the service list of the current profile, and the
                // cm07.bin file is deleted.
                profileServices.put("_"+profileId, menuTemp);
                new File(getFilesDir() + File.separator + "cm07.bin").delete();
            }
            if(null != profileServices){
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
                                // Entries wrapped in a map with a "HashMap" key are unwrapped, and
                                // a single sitems map becomes a one-element list holding its
                                // "HashMap" value.
                                if((fixableMenuList.get(i) instanceof HashMap<?, ?>) && ((HashMap<String, Object>)fixableMenuList.get(i)).containsKey("HashMap")){
                                    fixableMenuList.set(i, (HashMap<String, Object>)((HashMap<String, Object>)fixableMenuList.get(i)).get("HashMap"));
                                }
                                if (((HashMap<String, Object>)fixableMenuList.get(i)).get("sitems") instanceof HashMap<?, ?>) {
                                    ArrayList<Object> fallbackSitemsList = new ArrayList<>();
                                    fallbackSitemsList.add(((HashMap<String, Object>) ((HashMap<String, Object>) fixableMenuList.get(i)).get("sitems")).get("HashMap"));
                                    ((HashMap<String, Object>) fixableMenuList.get(i)).put("sitems", fallbackSitemsList);
                                }
                            }
                        }
                    } else {
                        // Any other value type is replaced by an empty list; replacing an existing
                        // key does not disturb the keySet loop.
                        profileServices.put(key, new ArrayList<HashMap<String, Object>>());
                    }
                }
            }
        }
    }

    /**
     * Reads the state file for key, decrypting when isFile is true, parses the XML and returns the
     * list stored under key. A single element comes back as a map holding "ArrayItem" or "HashMap"
     * and is wrapped in a list; anything else gives an empty list. If reading or parsing fails it
     * falls back to LegacyHelper: the old-format parser when some text was read, otherwise the
     * upgrade loader.
     */
    public ArrayList<Object> loadArrayListState(String key, boolean isFile){
        ArrayList<Object> rtn;
        String xmlData = "";
        try{
            xmlData = readDataFile(key, isFile);

            SAXReader reader = new SAXReader();
            reader.setMergeAdjacentText(true);
            Document xml = reader.read(new StringReader(xmlData));
            HashMap<String, Object> result = new HashMap<String, Object>();
            NetworkHelper.dom4jExploreSerialisedXML(xml.getRootElement(), result, false);

            // The root element holds one child named after key, as written by saveArrayListState.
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

    /**
     * Returns the map stored under key. When that is absent but the file had other content, the
     * whole parsed map is returned for files in the older layout; an empty file result gives null.
     * Any failure goes to LegacyHelper.UPGRADE_loadHashMapState.
     */
    public HashMap<String, Object> loadHashMapState(String key, boolean isFile){
        HashMap<String, Object> rtn;
        try{
            String xmlData = readDataFile(key, isFile);

            SAXReader reader = new SAXReader();
            reader.setMergeAdjacentText(true);
            Document xml = reader.read(new StringReader(xmlData));
            HashMap<String, Object> result = new HashMap<String, Object>();
            NetworkHelper.dom4jExploreSerialisedXML(xml.getRootElement(), result, false);

            rtn = ((HashMap<String, Object>)result.get(key));
            // Example of the older layout: a file whose root holds the entries directly, with no
            // child named after key.
            if(null == rtn && result.size() > 0){//handle old formatting
                rtn = result;
            }

        }catch(Exception e){
            rtn =  LegacyHelper.UPGRADE_loadHashMapState(this, key, isFile);
        }
        return rtn;
    }

    /**
     * Listeners are called in registration order on the calling thread; the complete notification
     * below works the same way.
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

	/**
	 * Stores a pocket guide tree depth first. Each item gets a row with its position cnt among its
	 * siblings and its parentItemNo. A "menu" item's guideItems1 children follow with the menu's
	 * itemNo as their parent and an empty guide id, while other items also store their HTML and
	 * each JavaScript URL. pgSection is passed unchanged to every level.
	 */
	public void processPocketGuideItems(ArrayList<Object> items, String parentItemNo, String pgId, String pgSection){
		
		if(items!=null){
			
			for(int cnt=0;cnt<items.size();cnt++){
				HashMap<String,Object> thisPgItem = (HashMap<String, Object>)items.get(cnt);
			
				// Every item needs a type, since equals is called on it. A single child arrives as
				// a map holding "pgitem1" and is wrapped, and absent children become an empty
				// list.
				if(thisPgItem.get("type").equals("menu")){
					if(!(thisPgItem.get("guideItems1") instanceof HashMap<?,?>) && !(thisPgItem.get("guideItems1") instanceof ArrayList<?>)) {
						thisPgItem.put("guideItems1", new ArrayList<Object>());
					}else if(thisPgItem.get("guideItems1") instanceof HashMap<?,?>){
						//it's a menu item and there is only one
						ArrayList<Object> tmpPgItems = new ArrayList<Object>();
						HashMap<String,Object> tmpPgItem = (HashMap<String, Object>)thisPgItem.get("guideItems1");
						
						tmpPgItems.add(tmpPgItem.get("pgitem1"));
						
						thisPgItem.put("guideItems1", tmpPgItems);
					}
					//insert the record
					dh.insertPGItem(profileId, (String)thisPgItem.get("desc"), (String)thisPgItem.get("itemNo"), pgId, (String)thisPgItem.get("type"), (String)thisPgItem.get("stylesheet"), (String)thisPgItem.get("url"), parentItemNo, cnt, pgSection, (String)thisPgItem.get("excludeFromSearch"));

					//process the child items
					processPocketGuideItems((ArrayList<Object>)thisPgItem.get("guideItems1"), (String)thisPgItem.get("itemNo"), "",pgSection);
				}else{
					//insert the record
					dh.insertPGItem(profileId, (String)thisPgItem.get("desc"), (String)thisPgItem.get("itemNo"), pgId, (String)thisPgItem.get("type"), (String)thisPgItem.get("stylesheet"), (String)thisPgItem.get("url"), parentItemNo, cnt, pgSection, (String)thisPgItem.get("excludeFromSearch"));

					if(thisPgItem.get("itemNo")!=null && thisPgItem.get("htmlContent")!=null){
						dh.insertPGContent(profileId, (String)thisPgItem.get("itemNo"), (String)thisPgItem.get("htmlContent"));
					}

					//check javascript
					if(thisPgItem.get("itemNo")!=null && thisPgItem.get("javascript")!=null){

						ArrayList<Object> jsList = new ArrayList<Object>();

						// javascript is either one map with a "url" entry or a list of URL
						// strings.
						if(thisPgItem.get("javascript") instanceof HashMap<?,?>){
							HashMap<String,Object> tmpJs = (HashMap<String,Object>)thisPgItem.get("javascript");
							jsList.add(tmpJs.get("url"));
						}else if(thisPgItem.get("javascript") instanceof ArrayList<?>){
							jsList = (ArrayList<Object>)thisPgItem.get("javascript");
						}

						for(String Javascript : (ArrayList<String>)(ArrayList<?>)jsList){
							dh.insertPGJSContent(profileId, (String)thisPgItem.get("itemNo"), Javascript);
						}
					}
					
				}
				
			}
		}
		
	}
	/**
	 * Marks one alert read on the server through "/readAlerts" with read "Y". On a returnStatus of
	 * type S, notificationLastUpdated moves to the server timestamp or to the request time and the
	 * state is saved. Local alert rows are not changed here.
	 */
	public void readAlert(Alert alert) {
		try{
			ServiceConnect sc = new ServiceConnect();
			
			Document d4payload = DocumentHelper.createDocument();
			Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
			Element readAlertRequest = d4payload.addElement(new QName("readAlertsRequest", namespace));

			
			String updt = TTCalendarUtilKt.toServiceString(Calendar.getInstance());
			NetworkHelper.createdom4jElementWithContent(readAlertRequest, "personId", personId);
			NetworkHelper.createdom4jElementWithContent(readAlertRequest, "password", password);
			NetworkHelper.createdom4jElementWithContent(readAlertRequest, "updt", updt);
			Element alerts = readAlertRequest.addElement("alerts");
			Element alertsAlert = alerts.addElement("alert");

			NetworkHelper.createdom4jElementWithContent(alertsAlert, "code", alert.getCode());
			NetworkHelper.createdom4jElementWithContent(alertsAlert, "dt", alert.getFormattedDate());
			NetworkHelper.createdom4jElementWithContent(alertsAlert, "note", alert.getTitle());
			NetworkHelper.createdom4jElementWithContent(alertsAlert, "message", alert.getMessage());
			NetworkHelper.createdom4jElementWithContent(alertsAlert, "read", "Y");

			sc.app = this;
			sc.url = cmApp.getBaseUrl(this) + "/readAlerts";
			sc.dom4jpayload = d4payload;
			HashMap<String,Object> outputMap = sc.callService();

			if (outputMap == null) {
				return;
			}
			
			if (outputMap.get("returnStatus") != null){
				HashMap<String,String> rStat = (HashMap<String,String>)(outputMap.get("returnStatus"));
				if (rStat.get("type").equals("S")) {
				
					if (rStat.containsKey("timestamp")) {
						startupData.put("notificationLastUpdated", rStat.get("timestamp"));
					}else {
						startupData.put("notificationLastUpdated",updt);
					}
					this.saveState();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reloads the location selections and the profile lists from dh after a profile change;
	 * nothing happens without a profile id, and startupData is not reloaded.
	 */
	public void refreshState(){

		if (profileId != null && !profileId.equals("")){

			updateLocsOnProfileChange();
			
			menu = dh.getMenuItems(profileId);
			hpNews = dh.gethpNewsItems(profileId);
			adverts = dh.getAdvertItems(profileId);
			feeds = dh.getFeedsItems(profileId);
			currentResources = dh.getCurrentResources(profileId);
			latestResources = dh.getLatestResources(profileId);
		}
	}

	/**
	 * Retries beacon setup 10000 ms later on the main-thread handler, three runs at most. Each run
	 * rebuilds the bootstraps for the known regions and, when Bluetooth is usable, applies the
	 * scan periods. Unlike setupBeaconMonitor it does not check beaconsDeployed, create the
	 * foreground notification or register the Bluetooth receiver.
	 */
	public void reinitBeaconMonitor(){

		//give up after three attempts
		if(retryCount>=3){
			return;
		}

		//retry after a delay of ten seconds
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				retryCount++;
				beaconManager = BeaconManager.getInstanceForApplication(cmApp.this);
				if(beaconParser==null){
					//get rid of all the existing parsers
					beaconManager.getBeaconParsers().clear();
					//set up the iBeacon layout parser
					beaconParser = new BeaconParser()
							.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
					beaconManager.getBeaconParsers().add(beaconParser);
				}
				beaconBootstraps = new ArrayList<RegionBootstrap>();
				ArrayList<String> regions = BeaconHelper.getUniqueRegions(cmApp.this);
				for (String r : regions){
					// Each region string must split on "_" into exactly two parts, which become
					// the first two identifiers of the Region; other strings are skipped.
					String[] strs = r.split("_");
					if(strs.length==2){
						String major = strs[0];
						String minor = strs[1];
						Region region = new Region(r, Identifier.parse(major), Identifier.parse(minor), null);
						RegionBootstrap regionBootstrap = new RegionBootstrap(cmApp.this, region);
						beaconBootstraps.add(regionBootstrap);
					}
				}

				//bluetooth is off: disable the bootstraps and stop here
				if(!checkBluetoothStatus()){
					for(RegionBootstrap b : beaconBootstraps){
						b.disable();
					}
					return;
				}
				applyBeaconScanPeriods();
			}
		},10000);



	}

	public void removeAlertListListener(){
		mAlertListUpdateListener = null;
	}
	/**
	 * Replaces the map in memory only; the cm31 file keeps the old tokens until the next
	 * saveState.
	 */
	public void removeAllCMAUTHTokens(){
		CMAUTHTokens = new HashMap<String, Object>();
	}
	/**
	 * Removes each token key from cmPrefs and empties oAuthTokens; the cm29 file is rewritten
	 * empty only at the next saveState.
	 */
	public void removeAllTokens(){
		if (oAuthTokens != null) {
			SharedPreferences prefs = getSharedPreferences("cmPrefs", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();

			Iterator<Map.Entry<String,Object>> hmIt = oAuthTokens.entrySet().iterator();

			while (hmIt.hasNext()) {
				edit.remove(hmIt.next().getKey());
				hmIt.remove();
			}

			edit.apply();
		}
		oAuthTokens = new HashMap<String, Object>();
	}
	public void removeGoHomeListener() {
		mGoHomeListener = null;
	}
	/**
	 * Negative ids, such as the -1 that addHitToInsight returns on rejection, are ignored.
	 */
	public void removeInsightWithId(final long insightId){
		if (insightId >= 0){
			this.dh.deleteInsightWithId(insightId);
		}
	}
	/**
	 * Deletes the cached image named after the URL's hashCode plus "." and its extension, e.g.
	 * "a.png" gives "<hash>.png"; a URL with no recognised extension gives "<hash>.". This naming
	 * differs from cacheImage, which uses the hash of the URL with "XL" appended and no extension.
	 */
	public void removeItemFromCache(String image){

		//make sure that the folder exists (if there is no cache.. there is no file to delete)
		File cacheDir = Utils.GetFileCacheDir(getApplicationContext(), "cmImageCacheDir");
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}

		String imageName = MimeTypeMap.getFileExtensionFromUrl(image);
		String imageHash = String.valueOf(image.hashCode());
		String localName = imageHash+"."+imageName;
		File localImage = new File(cacheDir,localName);
		if(localImage.exists()){
			try{
				localImage.delete();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	public void removeOnBeaconInRangeListener(OnBeaconInRangeListener listener){
		beaconInRangeListeners.remove(listener);
	}
	/**
	 * Removes a RetrieveCalendarListener from the list of RetrieveCalendarListeners
	 */
	public void removeRetrieveCalendarListeners(OnRetrieveCalendarRequestComplete calendarReadyListener) {
		// Removes entries that are the same object as calendarReadyListener, compared by identity.
		OnRetrieveCalendarRequestComplete rcl;
		for (int i = 0; i < calendarRequestListeners.size(); i++) {
			rcl = (OnRetrieveCalendarRequestComplete)calendarRequestListeners.get(i);
			if (rcl == calendarReadyListener) { 
				calendarRequestListeners.remove(i);
			}
		}
	}
	/**
	 * Disables every bootstrap and foreground scanning, then runs the whole setupBeaconMonitor
	 * again; nothing happens before a first setup has created a manager and bootstraps.
	 */
	public void resetBeaconScanning(){

		if(beaconManager !=null && beaconBootstraps!=null){

			try {
				for(RegionBootstrap b : beaconBootstraps){
					b.disable();
				}

				beaconManager.disableForegroundServiceScanning();

				setupBeaconMonitor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Serialises a map of objType to aList under a "root" element and writes it with
	 * writeChunkedFile, where compress selects encryption; loadArrayListState reads the same
	 * layout back. Errors are printed.
	 */
	public void saveArrayListState(List<Object> aList, String objType, boolean compress) {
		try {
			Document savedArrayList = DocumentHelper.createDocument();
			Element alRoot = savedArrayList.addElement("root");
			HashMap<String,Object> alHashMap = new HashMap<String,Object>();
			alHashMap.put(objType, aList);
			NetworkHelper.serialiseD4HashMap(alHashMap, alRoot);
			// write file
			this.writeChunkedFile(savedArrayList.asXML(), objType, compress);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same layout for a map: a map of objType to aHashMap under "root", read back by
	 * loadHashMapState.
	 */
	public void saveHashMapState(HashMap<String, Object> aHashMap, String objType, boolean compress) {
		try {
			Document savedHashMap = DocumentHelper.createDocument();
			Element hmRoot = savedHashMap.addElement("root");
			HashMap<String,Object> hmHashMap = new HashMap<String,Object>();
			hmHashMap.put(objType, aHashMap);
			NetworkHelper.serialiseD4HashMap(hmHashMap, hmRoot);
			//  write file
			this.writeChunkedFile(savedHashMap.asXML(), objType, compress);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Writes the in-memory state back: identity, counters, display values and flags to cmPrefs,
	 * with the device token encrypted; the profile's startup data and lists to the database when a
	 * profile is selected; and the XML state files cm03 to cm31. Address fields go to cmPrefs only
	 * when profileId is null. Each database list is removed and reinserted whole.
	 */
	public synchronized void saveState(){
		SharedPreferences prefs = getSharedPreferences("cmPrefs", MODE_PRIVATE);

		SharedPreferences.Editor edit = prefs.edit();

		edit.putString("profileId", profileId);
		edit.putString("personId", personId);
		edit.putString("password", password);
		edit.putString("firstName", firstName);
		edit.putString("surname", surname);
		edit.putString("email", email);
		edit.putString("optOut", optOut);
		edit.putString("userType", userType);
		edit.putInt("alertCount", alertCount);
		edit.putInt("downloadCount", downloadCount);
		edit.putLong("availableFeedsLUD", availableFeedsLUD);

		edit.putString("appIcon", appIcon);
		edit.putString("appName", appName);
		edit.putString("androidMarketplaceUrl", androidMarketplaceUrl);
		
		edit.putString("webHost", webHost);
		edit.putBoolean("hasUsedLDAPProfile", hasUsedLDAPProfile);
		edit.putBoolean("hasUsedOAuthProfile", hasUsedOAuthProfile);

		edit.putString("profilesLastUpdated", profilesLastUpdated);
		edit.putString("rolesLastUpdated", rolesLastUpdated);

		edit.putBoolean("doneUpgrade", doneUpgrade);
		try {
			edit.putString("deviceToken", EncryptionHelper.encryptText(deviceToken));
		} catch (Exception e) {
			Dbg.e("cmApp : ", ": Error saving device token", e);
		}
		edit.putLong("calendarLUD",calendarLUD);

		edit.putLong("calLUD",calLUD);

		edit.putBoolean("firstRunWipeSinceUpgradeER",firstRunWipeSinceUpgradeER);

		edit.putBoolean("NOTIFICATION_SOUND",isAttendNotifcationEnable);

		edit.putBoolean("GENERAL_NOTIFICATION_SOUND", isGeneralNotificationEnable);
		
		edit.putString("headerBackgroundStartColor", headerBackgroundStartColor);
		edit.putString("headerBackgroundMidColor", headerBackgroundMidColor);
		edit.putString("headerBackgroundEndColor", headerBackgroundEndColor);
		edit.putString("headerBackgroundDirection", headerBackgroundDirection);
		edit.putString("headerSepColor", headerSepColor);
		edit.putString("backImage", backImage);
		edit.putString("headerTextColor", headerTextColor);
		edit.putBoolean("hasShowAttendanceWelcomePage", hasShowAttendanceWelcomePage);
		edit.putLong("currentBgRetryTimeLength",currentBgRetryTimeLength);

		
		if (profileId == null) {
			edit.putString("userAddress", userAddress);
			edit.putString("userPostCode", userPostCode);
			edit.putString("userPropertyID", userPropertyId);
			edit.putString("userPropertyCategory", userPropertyCategory);
		}

		edit.apply();

		if (profileId != null && !profileId.equals("")){

			if(startupData != null){

				dh.insertStartupData(startupData);

			}
			
			// A null list leaves its stored rows as they are.
			if(menu!=null){
				dh.removeMenuItems(profileId);
				//now save all the new ones
				dh.insertMenuItems(profileId, menu);
			}

			if(hpNews!=null){
				dh.removehpNewsItems(profileId);
				//now save all the new ones
				dh.inserthpNewsItems(profileId, hpNews);
			}

			if(adverts!=null){
				dh.removeAdvertsItems(profileId);
				//now save all the new ones
				dh.insertAdvertsItems(profileId, adverts);
			}

			if(feeds!=null){
				dh.removeFeedsItems(profileId);
				//now save all the new ones
				dh.insertFeedsItems(profileId, feeds);
			}

			if(currentResources!=null){
				dh.removeCurrentResources(profileId);
				//now save all the new ones
				dh.insertCurrentResources(profileId, currentResources);
			}

			if(latestResources!=null){
				dh.removeLatestResources(profileId);
				//now save all the new ones
				dh.insertLatestResources(profileId, latestResources);
			}

			//persist the timetable state
			TTStateManager.INSTANCE.persist(this);
		}

		// The state files are written on every call, whether or not a profile is selected, under
		// the names loadState reads.
		saveArrayListState(this.webUIComponents, "cm03",true);
		saveHashMapState(this.serviceUsernames, "cm08",true);
		saveArrayListState(this.webUIToolbars, "cm09",true);
		saveArrayListState(this.positionsFavourites, "cm12",true);
		saveHashMapState(this.loccats, "cm16",true);
		saveHashMapState(aroundsel, "cm17",true);
		saveHashMapState(searchsel, "cm18",true);
		saveHashMapState(locationMaps, "cm19",true);
		saveArrayListState(availableFeeds, "cm22",true);
		saveArrayListState(profileGroups, "cm25",true);
		saveArrayListState(userAppRoles, "cm26",true);
		saveHashMapState(doneStartup, "cm27",true);
		saveHashMapState(profileDoneStartup, "cm28",true);
		saveHashMapState(oAuthTokens, "cm29",true);
		saveHashMapState(profileServices, "cm30",true);
		saveHashMapState(CMAUTHTokens, "cm31",true);
	}

	/**
	 * Sends the given student fields to "/createStudent", one element per name in attNames and in
	 * that order; absent values are passed as null. Returns true for any createStudentResponse and
	 * for a returnStatus of type S, and false otherwise.
	 */
	public boolean saveStudentData(HashMap<String,String> studentDetails){

		try{
			ServiceConnect sc = new ServiceConnect();
			Document d4payload = DocumentHelper.createDocument();
			Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
			Element saveStudentRequest = d4payload.addElement(new QName("createStudentRequest", namespace));
			NetworkHelper.createdom4jElementWithContent(saveStudentRequest, "personId", this.personId);
			NetworkHelper.createdom4jElementWithContent(saveStudentRequest, "personPassword", this.password);

			if(studentDetails!=null){
				Element studentElement = saveStudentRequest.addElement("students");
				Element student = studentElement.addElement("student");
				String[] attNames = {"currentDateTime","title","firstName","lastName","dateOfBirth","emailAddress","sex","ukResident",
						"euCitizen","mobileNo","telNo","addressLine1","addressLine2","addressLine3","addressLine4","addressLine5","postCode",
						"subject1","subject2","subject3","subject4","subject5","subject6","courseStartYear","requestedSubjectInfo",
						"contactConsent","whereDidYouHearAboutUs","studyInterest","currentCourse","placeBooking"
				};

				// The bound 30 equals attNames.length, so both must change together when fields
				// are added.
				for (int i=0; i<30; i++){
					NetworkHelper.createdom4jElementWithContent(student, attNames[i], studentDetails.get(attNames[i]));
				}

			}
			sc.app = this;
			sc.dom4jpayload = d4payload;
			sc.url = cmApp.getBaseUrl(this) + "/createStudent";

			HashMap<String, Object> outputMap = sc.callService();

			if (outputMap == null){
				return false;
			}
			if (outputMap.get("createStudentResponse") != null){
				HashMap<String,Object> response = (HashMap<String,Object>)(outputMap.get("createStudentResponse"));
				if (response.get("confirmation").equals("records inserted successfully")){
					return true;
				} else {
					//umm.. something bad happened!
					return true;
				}
			}else if (outputMap.get("returnStatus") != null){
				HashMap	<String,String> returnStatus = (HashMap<String,String>)(outputMap.get("returnStatus"));
				if (returnStatus.get("type").equals("S")){
					// Success!
					return true;
				}else {
					return false;
				}	
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setAlertListUpdateListener(AlertUpdateListener listener){
		mAlertListUpdateListener = listener;
	}

	public void setAlertUpdateListener(AlertUpdateListener listener){
		mAlertUpdateListener = listener;
	}

	/**
	 * Passes the list to dh.removeAlerts; nothing is inserted.
	 */
	public void setAlerts(ArrayList<Alert> alerts){
		this.dh.removeAlerts(alerts);
	}

	/**
	 * Stores the token under "_" + key with its expiry read from the token's exp claim as
	 * epoch-millisecond text, then saves the state. A null or empty token or key is ignored.
	 */
	public void setCMAUTHToken(String key, String newToken){
		if ((newToken == null) || newToken.equals("")) {
			return;
		}

		if ((key == null) || key.equals("")) {
			return;
		}

		String newCMAUTHTokenExpiry = (new JWT(newToken)).getExpiresAt().getTime() + "";

		HashMap<String,Object> newCMAUTHTokenDict = new HashMap<String,Object>();
		newCMAUTHTokenDict.put("token", newToken);
		newCMAUTHTokenDict.put("expiryDate", newCMAUTHTokenExpiry);
		
		if (CMAUTHTokens != null) {
			CMAUTHTokens.put("_" + key, newCMAUTHTokenDict);
		}
		else {
			CMAUTHTokens = new HashMap<String, Object>();
			CMAUTHTokens.put("_" + key, newCMAUTHTokenDict);
		}
		
		this.saveState();
	}

	/**
	 * Stores the username for the service with the given name and the encrypted password in the preferences
	 */
	@SuppressWarnings("unchecked")
	public void setCredentialsForService(String serviceName, String username, String servicePassword) {
		// The user id comes from the service owning the item named serviceName; with no match
		// nothing is stored.
		ArrayList<Object> services = getServices(profileId);
		String userId = "";
		//find the user id of the service that holds an item with this name
		for (int i = 0; i < services.size(); i++) {
			HashMap<?, ?> service = (HashMap<?, ?>) services.get(i);
			if (service.get("sitems") instanceof ArrayList) {
				ArrayList<?> serviceItems = (ArrayList<?>) service.get("sitems");
				for (int j = 0; j < serviceItems.size(); j++) {
					if (((HashMap<?, ?>) serviceItems.get(j)).get("sname").equals(serviceName)) {
						userId = (String) service.get("userid");
						break;
					}
				}
			}
		}
		if (userId.equals("")) {
			return;
		}
		// An empty username stores nothing; a null password is stored as an empty string.
		if (username != null && !username.equals("")) {
			if (servicePassword == null) {
				servicePassword = "";
			}
			if (serviceUsernames != null) {
				serviceUsernames.put("campusMid" + userId, username);
			}
			// saveState runs before the password is written, so the cm08 file gets the username
			// even if encryption then fails.
			saveState();
			try {
				SharedPreferences.Editor editor = getSharedPreferences("cmPrefs", 0).edit();
				editor.putString("campusMid" + userId, EncryptionHelper.encryptText(servicePassword));
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the username for the given service user id and the encrypted password in the preferences
	 */
	public void setCredentialsForServiceWithUserId(String userId, String username, String servicePassword) {
		// Same storage as setCredentialsForService but keyed by a known user id; an empty id or
		// username stores nothing.
		if (userId != null && !userId.equals("") && username != null && !username.equals("")) {
			if (servicePassword == null) {
				servicePassword = "";
			}
			if (serviceUsernames != null) {
				serviceUsernames.put("campusMid" + userId, username);
			}
			saveState();
			try {
				SharedPreferences.Editor editor = getSharedPreferences("cmPrefs", 0).edit();
				editor.putString("campusMid" + userId, EncryptionHelper.encryptText(servicePassword));
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setGoHomeListener(GoHomeListener mGoHomeListener) {
		this.mGoHomeListener = mGoHomeListener;
	}

	/**
	 * notificationData is set before the action, so listeners notified by setNotificationAction
	 * already see the new data.
	 */
	public void setNotificationAction(String notificationAction, String notificationData) {
		this.notificationData = notificationData;
		setNotificationAction(notificationAction);
	}

	public void setNotificationCategory(String notificationCategory) {
		this.notificationCategory = notificationCategory;
	}

	public void setNotificationData(String notificationData) {
		this.notificationData = notificationData;
	}

	public void setPropertyCategory(String userPropertyCategory) {
		this.userPropertyCategory = userPropertyCategory;
	}

	/**
	 * Stores the details of an OAuth token and the encrypted token itself in the preferences
	 */
	public void setToken(String token, String serviceAccessId, String tokenType, String type, String scope, long expiryDate) {
		// Token, service access id, token type and scope must all be non-empty or nothing is
		// stored; type may be anything.
		if (token != null && !token.equals("") && serviceAccessId != null && !serviceAccessId.equals("")
				&& tokenType != null && !tokenType.equals("") && scope != null && !scope.equals("")) {
			// The token details, without the token itself, go into oAuthTokens and the cm29 file,
			// while the token is saved encrypted in cmPrefs under "campusMOA" + key.
			String tokenKey = AppHelpers.concat(tokenType, scope, serviceAccessId);
			HashMap<String, String> tokenInfo = new HashMap<String, String>();
			tokenInfo.put("type", type);
			tokenInfo.put("tokenType", tokenType);
			tokenInfo.put("serviceAccessId", serviceAccessId);
			tokenInfo.put("scope", scope);
			// expiryDate is kept as text; getToken treats 0 or less as never expiring.
			tokenInfo.put("expiryDate", Long.toString(expiryDate));
			if (oAuthTokens != null) {
				oAuthTokens.put(tokenKey, tokenInfo);
			} else {
				oAuthTokens = new HashMap<String, Object>();
				oAuthTokens.put(tokenKey, tokenInfo);
			}
			saveState();
			try {
				SharedPreferences.Editor editor = getSharedPreferences("cmPrefs", 0).edit();
				editor.putString("campusMOA" + tokenKey, EncryptionHelper.encryptText(token));
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setUserAddress(String userAddress) {
		this.userAddress = userAddress;
	}

	public void setUserPostCode(String userPostCode) {
		this.userPostCode = userPostCode;
	}

	public void setUserPropertyID(String userPropertyId) {
		this.userPropertyId = userPropertyId;
	}

	/**
	 * Sets up beacon monitoring if the defaults say beacons are deployed
	 * On Android N (24) and above it creates a foreground notification for the scanning when iBeacon touchpoints are enabled
	 * Sets "attendanceEnabled" for use when activities are initialised
	 * Sets up region monitoring based on UUID and Major
	 * Checks Bluetooth is on
	 * Registers a listener to see if Bluetooth on device is turned on or off and responds accordingly
     */
	public void setupBeaconMonitor(){
		// Defaults are reloaded on every call, so beaconsDeployed always comes from the defaults
		// resource.
		loadDefaults();
		String bDep = null;
		bDep = (String) defaults.get("beaconsDeployed");
		if (bDep == null) {
			bDep = "N";
		}
		String beaconBackground = (String) defaults.get("beaconBackgroundAttendance");
		
		if (bDep.equals("Y")) {
			try {
				// attendanceEnabled turns on background attendance in processSightedBeacon;
				// nothing in this class sets it back to false.
				this.attendanceEnabled = true;
			}catch(Exception e){
				e.printStackTrace();
			}
			beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(this);
			if (Build.VERSION.SDK_INT >= 24) {
				// On API 24 and above, with iBeaconTouchpointsEnabled "Y", scanning moves to a
				// foreground service with a notification whose tap starts BeaconReceiver through
				// an activity PendingIntent. startupData must be loaded for this check.
				if (this.startupData.containsKey("iBeaconTouchpointsEnabled") && this.startupData.get("iBeaconTouchpointsEnabled") != null && this.startupData.get("iBeaconTouchpointsEnabled").equalsIgnoreCase("Y")) {
					Notification.Builder builder = new Notification.Builder(this);
					builder.setSmallIcon(R.drawable.ic_noti_ibeacon);
					builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
					builder.setContentTitle(DataHelper.getDatabaseString(getString(R.string.lp_scanning_beacons)));
					if (Build.VERSION.SDK_INT >= 26){
						builder.setChannelId(getString(R.string.default_notification_channel_id));
					}
					Intent intent = new Intent(this, BeaconReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(pendingIntent);
					// The foreground service is enabled only while no consumer is bound, because
					// the library rejects that call once one is; scheduled scan jobs are then
					// turned off so the foreground service does the scanning.
					if (!beaconManager.isAnyConsumerBound()) {
						beaconManager.enableForegroundServiceScanning(builder.build(), 456);
						beaconManager.setEnableScheduledScanJobs(false);
					}
				}
			}
			if (beaconParser == null){
				beaconManager.getBeaconParsers().clear();
				//iBeacon layout
				beaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
				beaconManager.getBeaconParsers().add(beaconParser);
			}
		
			//start list of bootstraps for region monitoring
			beaconBootstraps = new ArrayList<RegionBootstrap>();

			//fetch the active beacon regions from the UsersDatabase
			List<String> uniqueRegions = BeaconHelper.getUniqueRegions(this);
			// Region strings have the form "<id1>_<id2>". Each one becomes a Region whose unique
			// id is the string itself, matching those two identifiers and any third.
			for (String region : uniqueRegions) {
				String [] parts = region.split("_");
				if (parts.length==2){
					String uID = parts[0];
					String maj = parts[1];
					Region uRegion = new Region(region, Identifier.parse(uID), Identifier.parse(maj), null);
					RegionBootstrap bootstrap = new RegionBootstrap(this, uRegion);
					beaconBootstraps.add(bootstrap);
				}
				
			}
		
			if (!this.checkBluetoothStatus()) {
				//Bluetooth is not enabled so make the beaconBootstraps objects unable to function
				for (RegionBootstrap bootstrap: beaconBootstraps) {
					bootstrap.disable();
				}
				return;
			}else{
				//Set up the scanning periods for in/out of foreground
				applyBeaconScanPeriods();
			}
			//Add a receiver for if the Bluetooth changes state
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			if (!beaconRescanReceiverRegistered) {
				registerReceiver(beaconRescanReceiver, filter);
				beaconRescanReceiverRegistered = true;
			}
		}
	}
	
	/**
	 * Schedules the location update job
	 */
	public void startLocationUpdateService(){
		LocationUpdateAndroidJob.scheduleJob(this);
	}
	
	/**
	 * Schedules the job that imports and updates the PocketGuide
	 */
	public void startPocketGuideUpdateService() {
		PocketGuideUpdateAndroidJob.scheduleJob(this);
	}
	
	/**
	 * Starts the service responsible for Report It updates
	 */
	public void startReportItUpdateService(){
		startService(new Intent(this, ReportItUpdateService.class));
	}

	/**
	 * Adds a RangeNotifier that passes the beacons near the user to the registered listeners
	 * and starts ranging in each of the known regions
	 */
	public void startRangingImmediately() {
		//Set up the range notifier
		if (beaconManager != null) {
			// This notifier only forwards beacons to the listeners; unlike the one in
			// didEnterRegion it does not call processSightedBeacon. Each call adds another
			// notifier, until stopRangingImmediately or didExitRegion removes them all.
			beaconManager.addRangeNotifier(new RangeNotifier() {
				@Override
				public void didRangeBeaconsInRegion(Collection<Beacon> collectedBeacons, Region region) {
					if (cmApp.this.beaconInRangeListeners.size() > 0) {
						for (OnBeaconInRangeListener listener: new ArrayList<OnBeaconInRangeListener>(cmApp.this.beaconInRangeListeners)) {
							try {
								listener.onBeaconInRange(collectedBeacons, region);
							}catch (Exception e) {
								cmApp.this.beaconInRangeListeners.remove(listener);
								e.printStackTrace();
							}
						}
					}
				}
			});
			//Set up the ranging
			List<String> uniqueRegions = BeaconHelper.getUniqueRegions(this);
			//start listening for the beacons that match the ids
			for (String region : uniqueRegions) {
				String [] parts = region.split("_");
				if (parts.length==2){
					String uID = parts[0];
					String maj = parts[1];
					Region uRegion = new Region(region, Identifier.parse(uID), Identifier.parse(maj), null);
					try {
						beaconManager.startRangingBeaconsInRegion(uRegion);
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
			}
		}
	}
	
	/**
	 * Switches off ranging (done to reduce power consumption)
	 * It stops ranging in the regions and removes all range notifiers
	 */
	public void stopRangingImmediately() {
		if (beaconManager != null) {
			// Rebuilds the same Region objects as startRangingImmediately; a Region is identified
			// by its unique id, so each stop matches the ranging started for the same string.
			List<String> uniqueRegions = BeaconHelper.getUniqueRegions(this);
			//stop ranging in each region
			for (String region : uniqueRegions) {
				String [] parts = region.split("_");
				if (parts.length==2){
					String uID = parts[0];
					String maj = parts[1];
					Region uRegion = new Region(region, Identifier.parse(uID), Identifier.parse(maj), null);
					try {
						beaconManager.stopRangingBeaconsInRegion(uRegion);
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
			}
			try {
				// Removes every notifier, including the one added by didEnterRegion.
				beaconManager.removeAllRangeNotifiers();
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Switches the language pack to the one of the current profile
	 */
	public void switchLanguagePack() {
		// Looks up the language pack id of the current profile and loads its mapping from dh into
		// the static languagePack; an unknown profile gives the id "".
		languagePack = dh.getLanguageMapping(getLanguageIDByProfileID(profileId));
	}
   
	/*
	 * handle oAuth authorising url callback
	 */
	public void setOAuthCallbackListerner(OAuthCallbackListener listener){
		oaListener =listener;
	}
	
	public void setCurrentlyInForeground(boolean currentlyInForeground) {
		this.currentlyInForeground = currentlyInForeground;
	}
	
	
	/**
	 * method used to handle syncing the ldap roles
	 */
	@SuppressWarnings("unchecked")
	public void syncRoles(Activity sourceActivity, Boolean forceSync){
		
		  
		//get the roles used for authentication
		ArrayList<Object> oldAuthRoles = null;

		// For each profile group that contains the current profile and is of type SSOGROUP,
		// AUTHGROUP or CMAUTH, logs in against its authEndpoint to fetch the user's roles:
		// AUTHGROUP with stored credentials, CMAUTH with a stored CMAUTH token, SSOGROUP with web
		// session cookies. When no login is possible it opens the matching web login, only if the
		// source is a FragmentHolder, with a RolesSyncListener that runs this sync again, and
		// moves on to the next group. When the returned roles differ from userAppRoles, ignoring
		// order, the roles are replaced, the profile timestamps are reset, setup is repeated and
		// startup runs again.
		try {
			//backup the current roles for processing
			oldAuthRoles = new ArrayList<Object>(userAppRoles);
			
			//loop round the profile groups
			for (int i=0; i < profileGroups.size(); i++){
				
				//get the current group
				HashMap<String, Object> thisServiceId = (HashMap<String, Object>) profileGroups.get(i);
				//check if we have already converted the profiles into an array list
				if (!(thisServiceId.get("profiles") instanceof ArrayList)){
						
					//create an array list to store the profileIds
					ArrayList<Object> newProfiles = new ArrayList<Object>();
							
					//Has the profileId been created as a HashMap
					if (thisServiceId.get("profiles") instanceof HashMap<?,?>){
								
						//get this profile
						HashMap<?,?> newProfile = (HashMap<?, ?>) thisServiceId.get("profiles");
							
						//check if this service has a profile
						if (newProfile.containsKey("profile")){
								
							//add the single profile to the array list
							newProfiles.add(((HashMap<?, ?>) thisServiceId.get("profiles")).get("profile"));
								
						//handle if this is a HashMap
						}else if (newProfile.containsKey("HashMap")){
							//add the single profile to the array list
							newProfiles.add(((HashMap<?, ?>) thisServiceId.get("profiles")).get("HashMap"));
						}
					}
						
					//update this profile ID
					thisServiceId.put("profiles", newProfiles);
				}
					
				//get the profile list for this service (SSO groups)
				ArrayList<Object> profileIdList = (ArrayList<Object>) thisServiceId.get("profiles");
					
				//is this service group relevant to this profile?
				boolean isRelevant = false;
					
				//loop round the profileIds
				for (int j=0; j < profileIdList.size(); j++){
						
					//get the current profileId
					HashMap<?, ?> thisProfileId = (HashMap<?, ?>) profileIdList.get(j);
						
					//check if this is the current profileId
					if (thisProfileId.get("profileId").equals(profileId)){
						isRelevant = true;
					}
				}
				// Groups that do not list the current profile, or have another type, are skipped;
				// a relevant group must have a type.
				if ((isRelevant) && (((String)thisServiceId.get("type")).equalsIgnoreCase("SSOGROUP") || ((String)thisServiceId.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String)thisServiceId.get("type")).equalsIgnoreCase("CMAUTH"))){
							
					//get the list of groups
					HashMap<String, Object> ssoResponse = null;
						
					//get the authAccess
					HashMap<String, String> authAccess = (HashMap<String, String>) thisServiceId.get("authAccess");
					
					//do we have an SSO group
					boolean isSsoGroup = ((String)thisServiceId.get("type")).equalsIgnoreCase("SSOGROUP");
					if (!isSsoGroup) {
						//CMAuth
						if (!((String)thisServiceId.get("type")).equalsIgnoreCase("CMAUTH")) {
							//Auth Group - ldap service access
							if (((String)thisServiceId.get("type")).equalsIgnoreCase("AUTHGROUP")){
								 
								
								// Without an authEndpoint no login is tried, ssoResponse stays
								// null and nothing changes for this group.
								if ((authAccess.containsKey("authEndpoint")) && (authAccess.get("authEndpoint")!=null)){
									
									String ldapServiceAccess = (String)authAccess.get("ldapServiceAccess");
									String authEndpoint = (String)authAccess.get("authEndpoint");
									String authUsername = (String)authAccess.get("authUsername");
									String authPassword = (String)authAccess.get("authPassword");
									ssoResponse = loginWithStoredCredentials(ldapServiceAccess, authEndpoint, authUsername, authPassword, sourceActivity);
																		
								}
							}

						}else {

							//CMAUTH groups
							//Do we have a token ?
							if ((authAccess.containsKey("ldapServiceAccess")) && (getCMAUTHToken((String)authAccess.get("ldapServiceAccess"))!=null)) {
								if ((authAccess.containsKey("authEndpoint")) && (authAccess.get("authEndpoint")!=null)){
									HashMap<String, Object> cmTokenInfo = getCMAUTHToken((String)authAccess.get("ldapServiceAccess"));
									if(cmTokenInfo != null){
										String cmAuthToken = (String)cmTokenInfo.get("token");
										ssoResponse = loginWithAuthToken((String)authAccess.get("authEndpoint"), authAccess,cmAuthToken);
									}
									
								}
							}
						
						
							// No token, or a failed token login, opens the CMAUTH web login at the
							// web host's SSO path for this group's id, with a redirect to the
							// CMAUTH callback.
							if ((ssoResponse==null) && (authAccess.containsKey("authEndpoint")) && (authAccess.get("authEndpoint")!=null)){
								//Show CMAUTH web form to login
								//if the sourceActivity is a fragment holder allow to navigate 
								if(sourceActivity != null && sourceActivity instanceof FragmentHolder) {
									final FragmentHolder holder = (FragmentHolder) sourceActivity;
									final Activity activity = sourceActivity;
									final HashMap<String, Object> group = thisServiceId;
									final HashMap<String, String> authAccessFinal = authAccess;
									sourceActivity.runOnUiThread(new Runnable(){
									    @Override
										public void run(){
											Bundle b = new Bundle();
											b.putString("inURL",cmApp.getWebHost(cmApp.this)+SetupCredentialsCMAUTHViewController.kcmAuthSSOPath +String.valueOf(group.get("groupId"))+"?redirect="+
													SetupCredentialsCMAUTHViewController.kcmAuthCallback);
											b.putString("serviceAccessId", (String) authAccessFinal.get("ldapServiceAccess"));
											// RolesSyncListener is Serializable so it can be put
											// into the Bundle.
											b.putSerializable("listener", new RolesSyncListener(activity,forceSync));
											holder.navigate(55, b);
										}
									});
								}
								// continue skips the role comparison for this group; the listener
								// repeats the whole sync once the web login finishes.
								continue;
							}
						} 
					}else {
						if ((authAccess!=null) && (authAccess.containsKey("authEndpoint")) && (authAccess.get("authEndpoint")!=null)){
							ssoResponse = loginWithSessionCookie((String)authAccess.get("authEndpoint"), authAccess);
							if ((ssoResponse!=null) && (ssoResponse.containsKey("loginurl"))) {
								//Do the SSO SAML Authentication
								//if the sourceActivity is a fragment holder allow to navigate 
								if(sourceActivity != null && sourceActivity instanceof FragmentHolder) {
									final FragmentHolder fragmentHolder = (FragmentHolder) sourceActivity;
									final Activity activity = sourceActivity;
									final HashMap<String, String> authAccessFinal = authAccess;
									sourceActivity.runOnUiThread(new Runnable(){
									    @Override
										public void run(){
											Bundle bundle = new Bundle();
											bundle.putString("requestURL", (String) authAccessFinal.get("authEndpoint"));
											bundle.putString("inURL", (String) authAccessFinal.get("authEndpoint"));
											SSOAuthoriseWebFragment webFragment = new SSOAuthoriseWebFragment();
											webFragment.setWebServiceListener(new RolesSyncListener(activity,forceSync));
											fragmentHolder.navigate(32,webFragment, bundle);
										}
									});
								}
								continue;
							}
						}
					}
						

						
						
					// A null ssoResponse, from a failed login or no endpoint, leaves the roles
					// unchanged.
					if (ssoResponse!=null){
													
																
						//check if the group was found
						ArrayList<Object> matchingRoles = (ArrayList<Object>) ssoResponse.get("matchingRoles");
														
						//have the roles changed
						boolean haveRolesChanged = false;
							
						//get the current roles
						ArrayList<Object> newAppRoles = matchingRoles;

						//do we have any matching roles?
						if (newAppRoles != null){
							
							//do the number of roles differ?
							if (newAppRoles.size() != oldAuthRoles.size()){
								// Different sizes mean a change. With equal sizes both lists are
								// sorted case-insensitively and compared with equals, so order
								// does not matter but case does: [Staff, admin] and [admin, Staff]
								// compare equal, while "Admin" and "admin" count as different.
								haveRolesChanged = true;
							}else{
								
								//compare the elements
								//create a comparator to sort the items
								Comparator<Object> CaseInsensitiveComparator = new CaseInsensitiveComparator();
								
								//sort the two collections
								Collections.sort(newAppRoles, CaseInsensitiveComparator);
								Collections.sort(oldAuthRoles, CaseInsensitiveComparator);
								
								//process each item and compare
								for (int k=0;k < newAppRoles.size();k++){
									
									//get each item
									String newRole = (String) newAppRoles.get(k);
									String oldRole = (String) oldAuthRoles.get(k);
								
									//compare the items
									if (!newRole.equals(oldRole)){

										//items are different, set the flag to true
										haveRolesChanged = true;
										break;
									}
								}
							}
							
							//the roles have changed
							if (haveRolesChanged){
																		
								//update the roles
								userAppRoles = new ArrayList<Object>(newAppRoles);

								//update the saved state
								saveState();
								
								//update the LUD for the profileId
								ArrayList<Object> profileIds = (ArrayList<Object>) thisServiceId.get("profiles");
								
								//loop round the profileIds
								for (int k=0; k < profileIds.size(); k++){
									
									//get the profileId
									HashMap<?, ?> profileId = (HashMap<?, ?>) profileIds.get(k);
									
									//reset this profileId
									dh.resetLUDForProfile((String) profileId.get("profileId"), forceSync);
								}

								//get the updated startup data
								startupData = dh.getStartupData(profileId);

								//save the updated state
								saveState();

								//get the ldapData element
								HashMap<String, Object> ldapData = (HashMap<String, Object>) ssoResponse.get("ldapData");
								// rolesLoadFailed defaults to "false"; Boolean.valueOf gives true
								// only for "true" in any case, and a null from ldapData gives
								// false.
								String rolesLoadFailed = "false";
								if(ssoResponse.containsKey("ldapData")) {
									rolesLoadFailed = (String) ldapData.get("rolesLoadFailed");								
								}
								//perform the setup								

								doSetup(sourceActivity, firstName, surname, email, password, true, Boolean.valueOf(rolesLoadFailed));
								
								//do the startup
					        	doStartup(sourceActivity, false, false);
							}
						}
					}
				}
			}
		} catch(Exception ex ) {
			// Any exception, such as a group without a type or a profile without a profileId, ends
			// the whole sync and is only logged.
			AppHelpers.logError(ex, AppHelpers.newStringBuilder(""), "cmApp : syncRoles : ");
		}
	}

	/**
	 * Re-runs syncRoles once the web page authorisation has finished
   * Runs once web-page authorisation finishes: cookies are flushed first so the role sync sends
   * the new auth cookies.
	 */
	private class RolesSyncListener implements AuthorizingFragmentListener, Serializable{
		Activity activity;
		boolean forceRoleSync;
		public RolesSyncListener(Activity sourceActivity,boolean forceSync) {
			this.activity = sourceActivity;
			this.forceRoleSync = forceSync;
		}
		
		@Override
		public void finishedWebPageAuthorising() {
			final Activity activity2 = this.activity;
			final boolean forceRoleSync = this.forceRoleSync;
			CookieManager.getInstance().flush();
			final Runnable r = new Runnable() {
			    @Override
				public void run() {
			    	outerApp().syncRoles(activity2,forceRoleSync);
			    }
			};
			//run the sync on a background thread
			 new Thread(null, r, "syncRoles").start();
		}
		
		/**
		 * Returns the <code>cmApp</code> that contains this listener.
		 * Required because this is an inner class.
		 * 
		 * @return the <code>cmApp</code> that contains this listener.
		 */
		final cmApp outerApp() {
			return cmApp.this;
		}
	}
	
  // ------ Case-insensitive string comparator -----
	/**
	 * used to perform a case insensitive sort are required when comparing ldap roles
	 */
	class CaseInsensitiveComparator implements Comparator<Object>{
		@Override
		public int compare(Object arg0, Object arg1) {
			String s1 = (String) arg0;
			String s2 = (String) arg1;
			// Elements must be Strings. compareToIgnoreCase treats "admin" and "Admin" as equal,
			// and Collections.sort is stable, so such pairs keep their input order.
			return s1.compareToIgnoreCase(s2);
		}
	}
	
	/**
	  * method used to update the alerts
	  */
	public boolean updateAlerts(){
		// Fetches alerts from "/viewAlerts". When the reply has an alerts element, all stored
		// alerts are replaced by them, the state is saved, doneInitialCheckForAlerts is set and
		// mAlertListUpdateListener is notified. Returns true only in that case; no reply, a fault,
		// a status or a reply without alerts leave the stored alerts untouched.
		boolean retVal = false;
		try {
		    //create a ServiceConnect object used to access the alerts and add the parameters
		    ServiceConnect serviceConnect = new ServiceConnect();
		
		    //create a new dom4j xml document
		    Document xmlRequest = DocumentHelper.createDocument();
		    Namespace ns = new Namespace("", "http://mobileapp.example/ns");
		    QName qName = new QName("viewAlertsRequest", ns);
		    Element rootElement = xmlRequest.addElement(qName);
		
		    //add the personId and password element
		    NetworkHelper.createdom4jElementWithContent(rootElement, "personId", personId);
		    NetworkHelper.createdom4jElementWithContent(rootElement, "password", password);
		
		    //add the parameter to the payload
		    serviceConnect.app = this;
		    serviceConnect.dom4jpayload = xmlRequest;
		    serviceConnect.url = getBaseUrl(this)+"/viewAlerts";
		    
		    // connect to the service using dom4j and get a response back
		    HashMap<String, Object> results = serviceConnect.callService();
	
		    //initial null check
		    if(results == null){
		    	//no response
		    }else if(results.get("faultstring") != null){
				//TODO: log error
		    }else if(results.get("returnStatus") != null){
				//TODO: log error
		    }else if(results.get("viewAlertsResponse") != null){
		    	if(results.get("viewAlertsResponse") != null){
		    		if(((HashMap<?,?>) results.get("viewAlertsResponse")).get("alerts") != null){
			    		//clear current alerts
					    dh.removeAlerts(null);
					    
					    //get the alerts
					    HashMap<?, ?>	alertListElement	= (HashMap<?, ?>) results.get("viewAlertsResponse");
					    ArrayList<Alert>  alertsList		= new ArrayList<Alert>();
					    
					    //loop to add each alert
					    if(alertListElement.get("alerts") instanceof ArrayList<?>){
					    	ArrayList<?> alertsArrayList = (ArrayList<?>) alertListElement.get("alerts");
						    for (int i=0; i < alertsArrayList.size(); i++){
						    	//create the alert
						    	alertsList.add(new Alert((HashMap<String, Object>) alertsArrayList.get(i)));
					      	} 
					    }else if (alertListElement.get("alerts") instanceof HashMap<?,?>){
					    	// A single alert arrives as a map holding one "alert" entry.
					    	alertsList.add(new Alert((HashMap<String, Object>) ((HashMap<?,?>) alertListElement.get("alerts")).get("alert")));
					    }
	
					    //save the alert list to the database
					    dh.insertAlerts(alertsList);
					    
					    //save the current state
					    saveState();
					    
					    //set preference to true to mark that the check has been done once
					    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("doneInitialCheckForAlerts", true).apply();
					    
					    if(mAlertListUpdateListener != null){
					    	mAlertListUpdateListener.onAlertUpdate();
					    }
					    
					    retVal = true;
		    		}
		    	}
		    }else{ 
		    	//other message types
				//TODO: log error
		    }
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
  // ----- prototype for notification dialog listener ------
  public abstract static class OnAlertDialogCompleteListener
    {
    public abstract void onComplete();
    };


  /**
   * Uses the fused last location only to see whether any location exists. When one does,
   * currentLocation is taken from the GPS provider's last location, or else the network
   * provider's, which may be null, and falls back to the fused value only when those calls throw.
   * When there is none yet, it tries again every 2000 ms through handler until one appears.
   */
  public void updateCurrentLocation () {
    try {
      Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

      if (lastKnownLocation != null) {

        currentLocation = lastKnownLocation;

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (lm != null) {
          try {
            // The assignment inside the condition sets currentLocation to the GPS value before
            // checking it for null.
            if ((currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)) == null) {
              currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
          }
          catch (SecurityException se) {
            se.printStackTrace();
            currentLocation = lastKnownLocation;
          }
          catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            currentLocation = lastKnownLocation;
          }
        }
      }
      else {
        // retry once the location client has a fix
        handler.postDelayed(new Runnable() {
                public void run() {
                  updateCurrentLocation();
                }
              }, 2000);
      }
    }
    catch (SecurityException se) {
      se.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Sends positionsFavourites to "/updateFavourites", each as a pitem with a fixed list of fields;
   * before sending, each entry's "order" is set to its list index. A fault or any returnStatus
   * returns without saving, with faults and E statuses shown while the activity is alive;
   * otherwise the state is saved, which persists the new order values.
   */
  public void updateFavourites (final Activity activity) {
    try {
    final ServiceConnect sc = new ServiceConnect();
    Namespace d4jns = new Namespace("", "http://campusm.gw.com/campusm");
    final Document dom4jpayload = DocumentHelper.createDocument();
    Element postel = dom4jpayload.addElement(new QName("updateFavouritesRequest", d4jns));
    NetworkHelper.createdom4jElementWithContent(postel, "personId", this.personId);
    NetworkHelper.createdom4jElementWithContent(postel, "password", this.password);
    NetworkHelper.createdom4jElementWithContent(postel, "profileId", this.profileId);
    // An empty favourites list sends no positions element at all; positionsFavourites must be
    // non-null.
    if (this.positionsFavourites.size() > 0) {
      Element posts = postel.addElement("positions");
      for (int i = 0; i < this.positionsFavourites.size(); i++) {
        Element e = posts.addElement("pitem");
        ((HashMap)this.positionsFavourites.get(i)).put("order", Integer.toString(i));

        for (String s : new String[]{"locCode","mapCode","posCode","locRef","desc",
                                     "upd","imgIcon","img","latitude","longitude",
                                     "houseNo","flat","houseName","streetName",
                                     "district","town","county","postCode",
                                     "order", "note", "comments"}) {
          NetworkHelper.createdom4jElementWithContent(e, s,  (String)((HashMap)this.positionsFavourites.get(i)).get(s));
          }
        }
      }
    sc.app = this;
    sc.dom4jpayload = dom4jpayload;
    sc.url = cmApp.getBaseUrl(this) + "/updateFavourites";
    final HashMap response = sc.callService();
    if (response == null) {
      return;
      }
    if (response.get("faultstring") != null) {
      if (activity.isFinishing() == false) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            new AlertDialog.Builder(activity).setMessage(((String)response.get("faultstring"))).setPositiveButton("Ok", null).show();
            }
          });
        }
      return;
      }
    if (response.get("returnStatus") != null) {
      if (((HashMap)response.get("returnStatus")).get("type").equals("E")) {
        if (activity.isFinishing() == false) {
          activity.runOnUiThread(new Runnable() {
            public void run() {
              new AlertDialog.Builder(activity).setMessage((String)((HashMap)response.get("returnStatus")).get("desc")).setPositiveButton("Ok", null).show();
              }
            });
          }
        }
      return;
      }
    this.saveState();
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
      };
    }

  /**
   * Sends feeds with their list positions as "order" to "/updateRssSubs". Only a returnStatus of
   * type S moves rssLastUpdated to the request time and saves; any other reply is ignored.
   */
  public void updateFeeds () {
    try {
    final ServiceConnect sc = new ServiceConnect();
    Namespace d4jns = new Namespace("", "http://campusm.gw.com/campusm");
    final Document dom4jpayload = DocumentHelper.createDocument();
    Element postel = dom4jpayload.addElement(new QName("updateRssSubsRequest", d4jns));
    String updatedTimestamp = TTCalendarUtilKt.toServiceString(Calendar.getInstance());
    NetworkHelper.createdom4jElementWithContent(postel, "personId", this.personId);
    NetworkHelper.createdom4jElementWithContent(postel, "password", this.password);
    NetworkHelper.createdom4jElementWithContent(postel, "profileId", this.profileId);
    NetworkHelper.createdom4jElementWithContent(postel, "updt", updatedTimestamp);
    if (this.feeds.size() > 0) {
      Element posts = postel.addElement("feeds");
      for (int i = 0; i < this.feeds.size(); i++) {
        Element e = posts.addElement("feed");
        ((HashMap)this.feeds.get(i)).put("order", Integer.toString(i));

        for (String s : new String[]{"code","desc","order","url","img"}) {
          NetworkHelper.createdom4jElementWithContent(e, s,  (String)((HashMap)this.feeds.get(i)).get(s));
          }
        }
      }
    sc.app = this;
    sc.dom4jpayload = dom4jpayload;
    sc.url = cmApp.getBaseUrl(this) + "/updateRssSubs";
    final HashMap response = sc.callService();
    if (response == null) {
      return;
      }
    if (response.get("returnStatus") != null) {
      if (((HashMap)response.get("returnStatus")).get("type").equals("S")) {
        this.startupData.put("rssLastUpdated", updatedTimestamp);
        this.saveState();
        }
      return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
      };
    }

  /**
   * Rebuilds loccats, aroundsel and searchsel from the stored categories of the current profile,
   * marking every code "Y", so any earlier deselection is lost.
   */
  public void updateLocsOnProfileChange () {
    this.loccats = new HashMap<String, Object>();
    this.aroundsel = new HashMap<String, Object>();
    this.searchsel = new HashMap<String, Object>();
    ArrayList cats = this.dh.getAllCats(this.profileId);
    for (int i = 0; i < cats.size(); i++) {
      HashMap<String,String> h = (HashMap<String,String>)cats.get(i);
      this.loccats.put(h.get("code"), h.get("desc"));
      this.aroundsel.put(h.get("code"), "Y");
      this.searchsel.put(h.get("code"), "Y");
      }
    }

  /**
   * Sets userAppRoles from the matchingRoles of the current profile's entry in its group, which
   * may be a list, a map with a "roleName" entry or one string; an entry without matchingRoles
   * clears the roles. The group must exist.
   */
  public void updateUserAppRoles () {
    ArrayList<HashMap<String,Object>> profilesWithProfileId = new ArrayList<HashMap<String,Object>>();
    HashMap profileGroup = this.getProfileGroupByProfileID(this.profileId);
    ArrayList profiles;
    if (profileGroup.get("profiles") instanceof ArrayList) {
      profiles = (ArrayList) profileGroup.get("profiles");
    		}
    else {
      profiles = new ArrayList();
		  profiles.add(profileGroup.get("profiles"));
      }
    for (int j = 0; j < profiles.size(); j++) {
      HashMap<String,Object> profile = (HashMap<String,Object>)profiles.get(j);
      if (profile.get("profileId").equals(this.profileId)) {
        profilesWithProfileId.add(profile);
        }
      }
    // Roles change only when exactly one entry of the group has the current profile id.
    if (profilesWithProfileId.size() == 1) {
      String profileId = (String)profilesWithProfileId.get(0).get("profileId");
      ArrayList<String> matchingRoles = new ArrayList<String>();
      if (profilesWithProfileId.get(0).get("matchingRoles") instanceof ArrayList) {
    		  matchingRoles = (ArrayList<String>)profilesWithProfileId.get(0).get("matchingRoles");
        }
      else if (profilesWithProfileId.get(0).get("matchingRoles") instanceof HashMap) {
        matchingRoles.add((String)((HashMap)profilesWithProfileId.get(0).get("matchingRoles")).get("roleName"));
        }
      else if (profilesWithProfileId.get(0).get("matchingRoles") instanceof String) {
        matchingRoles.add((String)profilesWithProfileId.get(0).get("matchingRoles"));
        }
      this.userAppRoles = (List)matchingRoles;
      }
    }

  /**
   * Sends all stored insight records to the insightBaseURL default plus "/insightCaptureService"
   * and deletes them after a returnStatus of type S; with no records nothing is sent.
   */
  public void uploadInsightRecords () {
    ArrayList<Object> insightRecords = this.dh.getInsightRecords();
    if (insightRecords.size() == 0) {
    	  return;
      }
    try {
      ServiceConnect sc = new ServiceConnect();
		Namespace d4jns = new Namespace("","http://campusm.gw.com/campusm");

		Document dom4jpayload = (Document)org.dom4j.DocumentHelper.createDocument();
		Element postel = dom4jpayload.addElement(new QName("insightCaptureServiceRequest", d4jns));

      String osVersion = Build.VERSION.RELEASE;
      if (osVersion == null) {
        osVersion = "";
        }

      String model = Build.MODEL;
      if (model == null) {
        model = "";
        }

		NetworkHelper.createdom4jElementWithContent(postel, "id",(String)personId);
		NetworkHelper.createdom4jElementWithContent(postel, "org",(String)cmApp.getOrgCode(this));
		NetworkHelper.createdom4jElementWithContent(postel, "pl",(String)this.defaults.getProperty("platform"));
		NetworkHelper.createdom4jElementWithContent(postel, "os",(String)osVersion);
		NetworkHelper.createdom4jElementWithContent(postel, "mo",(String)model);

  		Element postarray = postel.addElement("ps");
  		Element plevel = null;
  		Element eitems = null;
  		Element particitems = null;
  		String lastProfileId = null;
      String version = "";
      try {
        // The app version name is read once for all records; if that fails every record is sent
        // with an empty version.
        version = this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
        }
		catch (Exception e) {
    	    e.printStackTrace();
        }

		// records are grouped by profile: a new "p" element starts whenever the profile changes
		for (int i = 0; i < insightRecords.size(); i++) {
		  HashMap<String, Object> iItem = (HashMap<String, Object>)insightRecords.get(i);
		  // Example: records for profiles A, A, B, A produce three p elements: A with two records,
		  // B with one and A with one.
		  if ((iItem.get("profileid").equals(lastProfileId)) == false) {
        plevel = postarray.addElement("p");
		    NetworkHelper.createdom4jElementWithContent(plevel, "pid", (String)iItem.get("profileid"));
		    eitems = plevel.addElement("us");
		    lastProfileId = (String)iItem.get("profileid");
			}

		  particitems = eitems.addElement("ud");
		  NetworkHelper.createdom4jElementWithContent(particitems, "ht", (String)iItem.get("hittype"));
		  NetworkHelper.createdom4jElementWithContent(particitems, "des", (String)iItem.get("hitdesc"));
		  NetworkHelper.createdom4jElementWithContent(particitems, "dt", (String)iItem.get("datetime"));

      // The optional fields mc, st, p1 to p3 and mt are sent only when non-empty, while the app
      // version av is added to every record.
      if (((HashMap<String, Object>)iItem).containsKey("mc") && ((HashMap<String, Object>)iItem).get("mc") != null && ((String)((HashMap<String, Object>)iItem).get("mc")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "mc", (String)iItem.get("mc"));
        }
      NetworkHelper.createdom4jElementWithContent(particitems, "av", version);
      if (((HashMap<String, Object>)iItem).containsKey("st") && ((HashMap<String, Object>)iItem).get("st") != null && ((String)((HashMap<String, Object>)iItem).get("st")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "st", (String)iItem.get("st"));
        }
      if (((HashMap<String, Object>)iItem).containsKey("p1") && ((HashMap<String, Object>)iItem).get("p1") != null && ((String)((HashMap<String, Object>)iItem).get("p1")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "p1", (String)iItem.get("p1"));
        }
      if (((HashMap<String, Object>)iItem).containsKey("p2") && ((HashMap<String, Object>)iItem).get("p2") != null && ((String)((HashMap<String, Object>)iItem).get("p2")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "p2", (String)iItem.get("p2"));
        }
      if (((HashMap<String, Object>)iItem).containsKey("p3") && ((HashMap<String, Object>)iItem).get("p3") != null && ((String)((HashMap<String, Object>)iItem).get("p3")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "p3", (String)iItem.get("p3"));
        }

      if (((HashMap<String, Object>)iItem).containsKey("mt") && ((HashMap<String, Object>)iItem).get("mt") != null && ((String)((HashMap<String, Object>)iItem).get("mt")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "mt", (String)iItem.get("mt"));
        }
			}
		sc.app = this;
    sc.dom4jpayload = dom4jpayload;
		// Insight uses its own base URL, not baseURL.
		sc.url = this.defaults.getProperty("insightBaseURL") + "/insightCaptureService";
      HashMap response = sc.callService();
		if (response == null) {
        return;
        }

      if (response.get("returnStatus") != null) {
        if (((HashMap)response.get("returnStatus")).get("type").equals("S")) {
          // Only a success status deletes the records; otherwise they stay for the next upload.
          this.dh.deleteAllInsight();
          }
        return;
        }
      }
	catch (Exception e)
	{
		e.printStackTrace();
		return;
    }
  }



  // setup
  public boolean doSetup (final Activity activity, final String firstName, final String surname, final String email, final String password, final Boolean minSetup, final Boolean autoSelect, final Boolean seedData) {
    // Maps its arguments onto the full doSetup: minSetup becomes firstTime, autoSelect becomes
    // personIdFailed and seedData becomes rolesLoadFailed, with a null profileId so the current
    // one is used.
    return this.doSetup(activity, firstName, surname, email, password, minSetup, autoSelect, null, seedData);
    }

  // calendar view prompt
  public AlertDialog createPasswordPromptForCalendarView (final String serviceName, final Activity activity, final cmApp.OnAlertDialogCompleteListener listener) {
    // Same lookup as the other prompts. Both buttons reset CalendarSelect.hasrun, and OK saves the
    // credentials before calling listener.onComplete when a listener was given.
    String prompt = "";
    boolean promptDefaultCredentials = false;
    String defaultUsername = null;
    String defaultPassword = null;
    ArrayList services = this.getServices(this.profileId);
    for (int p2 = 0; p2 < services.size(); p2++) {
      if (((HashMap)services.get(p2)).get("sitems") instanceof ArrayList == true) {
  	    for (int p3 = 0; p3 < ((ArrayList)((HashMap)services.get(p2)).get("sitems")).size(); p3++) {
  	      if ((((HashMap)((ArrayList)((HashMap)services.get(p2)).get("sitems")).get(p3)).get("sname")).equals(serviceName) == true) {
  	        String userId = (String)((HashMap)services.get(p2)).get("userid");
  	        prompt =  (String)((HashMap)services.get(p2)).get("prompt");
  	        defaultUsername = (String)((HashMap)services.get(p2)).get("defaultUsername");
  	        defaultPassword = (String)((HashMap)services.get(p2)).get("defaultPassword");
            String promptDefaultCredentials_ = (String)((HashMap)services.get(p2)).get("promptDefaultCredentials");
            if (promptDefaultCredentials_ != null && promptDefaultCredentials_.equalsIgnoreCase("Y")) {
          		promptDefaultCredentials = true;
          		}
  	        break;
  	   		}
		 	}
	 	}
   	}

    LayoutInflater factory = LayoutInflater.from(activity);
    final View dialogView = factory.inflate(R.layout.dialog_password_prompt, null);

    final EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
    final EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
    usernameField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_username)));
    passwordField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_password)));
    if (promptDefaultCredentials == true) {
      	if (defaultUsername != null) {
      	  usernameField.setText(defaultUsername);
          }
  	    if (defaultPassword != null) {
  	      passwordField.setText(defaultPassword);
          }
      	}
    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(prompt).setView(dialogView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int buttonID) {
        CalendarSelect.hasrun = false;
        EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
        EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
        cmApp.this.setCredentialsForService(serviceName, usernameField.getText().toString(), passwordField.getText().toString());
        if (listener != null) {
          listener.onComplete();
          }
        }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick (DialogInterface dialog, int buttonID) {
      	  CalendarSelect.hasrun = false;
          }
        }).create();
    if (activity.isFinishing() == false) {
      dialog.show();
      }
    return dialog;
    };

  // browser prompt
  public AlertDialog createPasswordPromptForServiceWithUserId (final String userId, final WebApp webApp, final MenuItem menuItem, final boolean prefillUsername) {
    // Looks up the service by its user id rather than an item name and stops at the first match.
    // The dialog is built on the WebApp's activity; OK saves the credentials by user id, then
    // reapplies menuItem or reloads the page, and both buttons clear WebApp.hasrun. Returns null
    // when webApp is null or building the dialog fails.
    String prompt = "";
    boolean promptDefaultCredentials = false;
    String defaultUsername = null;
    String defaultPassword = null;

    ArrayList services = this.getServices(this.profileId);
    for (int i = 0; i < services.size(); i++) {
      if (userId.equals((String)((HashMap)services.get(i)).get("userid"))) {
  	    prompt = (String)((HashMap)services.get(i)).get("prompt");
  	    defaultUsername = (String)((HashMap)services.get(i)).get("defaultUsername");
        defaultPassword = (String)((HashMap)services.get(i)).get("defaultPassword");
        String promptDefaultCredentials_ = (String)((HashMap)services.get(i)).get("promptDefaultCredentials");
        if (promptDefaultCredentials_ != null && promptDefaultCredentials_.equalsIgnoreCase("Y")) {
		    promptDefaultCredentials = true;
		    }
  	    break;
   		}
 	  }

    if (webApp != null) {
      try {
        LayoutInflater factory = LayoutInflater.from(webApp.getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_password_prompt, null);

        // With prefillUsername, the saved username under "campusMid" + userId fills the field and
        // focus moves to the password.
        if (this.serviceUsernames != null) {
	      if (this.serviceUsernames.containsKey("campusMid"+userId) && this.serviceUsernames.get("campusMid"+userId) != null) {
	        final EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
		    usernameField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_username)));
	        final EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
	        if (prefillUsername == true) {
		      usernameField.setText((String)this.serviceUsernames.get("campusMid"+userId));
		 	  }
	        passwordField.requestFocus();
	   	    }
	      }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(webApp.getActivity()).setMessage(prompt).setView(dialogView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int buttonID) {
            WebApp.hasrun = false;
            EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
            EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
            cmApp.this.setCredentialsForServiceWithUserId(userId, usernameField.getText().toString(), passwordField.getText().toString());
            if (menuItem != null) {
          	  webApp.applyMenuChoice(menuItem, true);
          	  }
            else {
              webApp.doShowPage(true, "N", null);
          	  }
            }
          }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int buttonID) {
          	  WebApp.hasrun = false;
              }
            });

        final EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
        final EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
        usernameField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_username)));
        passwordField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_password)));

        if (this.serviceUsernames != null) {
  	      if (this.serviceUsernames.get(userId) != null) {
  	        usernameField.setText((String)this.serviceUsernames.get(userId));
  		    }
        	else {
          	  // When no username is found in this check, the service defaults fill the fields if
          	  // promptDefaultCredentials is "Y".
          	  if (promptDefaultCredentials == true) {
	          	if (defaultUsername != null) {
	          	  usernameField.setText(defaultUsername);
	              }
  		        if (defaultPassword != null) {
  		          passwordField.setText(defaultPassword);
  		          }
	          	}
          	  }
  	      }

        AlertDialog dialog = dialogBuilder.create();
        if (webApp.getActivity().isFinishing() == false) {
          dialog.show();
          }
        return dialog;
      	}
      catch (Exception e) {
        e.printStackTrace();
        }
      }
    return null;
    };
  
  /**
   * Registers or updates the user through "/setupUser" with names, email, password and the
   * organisation credentials. On success it stores the returned personId, takes the returned
   * password only on a first-time setup, records the login date and either fills every LastUpdated
   * default or adopts the stored startup data, then saves. An error whose text contains the email
   * is retried through the shorter overload with personIdFailed true; other errors are shown and
   * return false.
   */
  public boolean doSetup(final Activity activity, String firstName, String surname, String mail, String password, Boolean firstTime, Boolean personIdFailed, String profileId, Boolean rolesLoadFailed)
  {
    try
    {
      String phoneModel = "Android:" + Build.VERSION.RELEASE + ":" + Build.MODEL;
      
      ServiceConnect thisService = new ServiceConnect();
      
      Document document = DocumentHelper.createDocument();

      Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
      QName name = new QName("setupUserRequest",ns);

      Element payload = document.addElement(name);
      
      NetworkHelper.createdom4jElementWithContent(payload, "orgCode", getOrgCode(this));
      NetworkHelper.createdom4jElementWithContent(payload, "profileId", profileId == null ? this.profileId : profileId);
      
      // Roles are sent only on a first-time setup.
      if (firstTime)
      {
        if (userAppRoles != null && userAppRoles.size() > 0)
        {
          Element roles = payload.addElement("appRoles");
          
          for (int i = 0; i < userAppRoles.size(); i++)
          {
            NetworkHelper.createdom4jElementWithContent(roles, "appRoleName", (String)userAppRoles.get(i));
          }
        }
      }
      
      // The platform default must be set; it is sent in upper case.
      NetworkHelper.createdom4jElementWithContent(payload, "platform", defaults.getProperty("platform").toUpperCase());
      NetworkHelper.createdom4jElementWithContent(payload, "phoneModel", phoneModel);
    
      NetworkHelper.createdom4jElementWithContent(payload, "firstName", firstName);
      NetworkHelper.createdom4jElementWithContent(payload, "surname", surname);
      
      // personId is sent only when known and when personIdFailed is false, which is how the retry
      // below leaves it out.
      if (personId != null && !personId.equals("") && !personIdFailed)
        NetworkHelper.createdom4jElementWithContent(payload, "personId", this.personId);
      
      NetworkHelper.createdom4jElementWithContent(payload, "emailAddress", mail);
      NetworkHelper.createdom4jElementWithContent(payload, "telNo", "");
      
      NetworkHelper.createdom4jElementWithContent(payload, "menuLastUpdated", defaults.getProperty("defaultLastUpdated"));
      NetworkHelper.createdom4jElementWithContent(payload, "rssLastUpdated", defaults.getProperty("defaultLastUpdated"));
      NetworkHelper.createdom4jElementWithContent(payload, "mapsLastUpdated",defaults.getProperty("defaultLastUpdated"));
      
      NetworkHelper.createdom4jElementWithContent(payload, "password", password);
      NetworkHelper.createdom4jElementWithContent(payload, "orgMobilePassword", this.getOrgPassword(this));
      
      if (rolesLoadFailed)
        NetworkHelper.createdom4jElementWithContent(payload, "rolesLoadFailed", Boolean.toString(rolesLoadFailed));
      
      NetworkHelper.createdom4jElementWithContent(payload, "clientVersion", "9.21.2");
      
      thisService.app = this;
      thisService.dom4jpayload = document;
      thisService.url = this.getBaseUrl(this) + "/setupUser";
      
      final HashMap<String, Object> response = thisService.callService();
      
      if (response.get("faultstring") != null)
      {
        if (!activity.isFinishing())
        {
          activity.runOnUiThread(new Runnable() 
          {
            public void run() 
            {
              new AlertDialog.Builder(activity).setMessage((String)response.get("faultstring")).setPositiveButton("Ok", null).show();
            }
          });
        }
        
        return false;
      }
      else if (response.get("returnStatus") != null)
      {
        if (((HashMap<String, Object>)response.get("returnStatus")).get("type").equals("E"))
        {
          final String desc = (String)((HashMap<String, Object>)response.get("returnStatus")).get("desc");
          
          // Example: a desc that mentions the same address in any case matches, so setup runs
          // again without the personId.
          if (desc.toLowerCase().contains(mail.toLowerCase()))
          {
            // error mentions the email, retry without sending the personId
            
            return doSetup(activity, firstName, surname, mail, password, firstTime, Boolean.TRUE, rolesLoadFailed);
          }
          else
          {
            if (!activity.isFinishing())
            {
              activity.runOnUiThread(new Runnable() 
              {
                public void run() 
                {
                  new AlertDialog.Builder(activity).setMessage(desc).setPositiveButton("Ok", null).show();
                }
              });
            }
          }
        }
        
        return false;
      }
      else if (response.get("setupUserResponse") != null)
      {
        HashMap<String, Object> responses = (HashMap<String, Object>)response.get("setupUserResponse");
        
        personId = (String)responses.get("personId");
        
        // The server password is taken only on a first-time setup; otherwise the password passed
        // in is kept.
        if (responses.containsKey("password") && firstTime)
          this.password = (String)responses.get("password");
        else
          this.password = password;

        this.firstName = firstName;
        this.surname = surname;
        this.email = mail;
        
        this.optOut = "";
        
        SharedPreferences prefs = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // The last login date is written on every successful setup in DateHelper's timestamp
        // format.
        editor.putString(StartupHelper.LAST_LOGIN_DATE, DateHelper.getTimeStamp(Calendar.getInstance()));
        editor.apply();
        
        // settings comes from dh for the current profile. When it lacks menuLastUpdated the
        // defaults are written into the existing startupData, which must already be loaded;
        // otherwise settings replaces startupData.
        HashMap<String,String> settings = dh.getStartupData(this.profileId);
        
        if (!settings.containsKey("menuLastUpdated") || settings.get("menuLastUpdated") == null)
        {
          startupData.put("menuLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("rssLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("mapsLastUpdated",defaults.getProperty("defaultLastUpdated"));
          startupData.put("advertsLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("servicesLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("coloursLastUpdated", defaults.getProperty("defaultLastUpdated"));
          if (startupData.get("spiLastUpdated") == null)
            startupData.put("spiLastUpdated", defaults.getProperty("defaultLastUpdated"));
          if (startupData.get("hmpiLastUpdated") == null)
            startupData.put("hmpiLastUpdated", defaults.getProperty("defaultLastUpdated"));
          if (startupData.get("hpiLastUpdated") == null)
            startupData.put("hpiLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("webUILastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("webUIToolbarLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("notificationLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("v3HeaderImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("v3BGroundImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("v3ListImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("v3GridImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("v3HeaderLogoImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("hpNewsLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("pocketGuideLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("locationsLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("currentResourcesLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("resourcesLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("web2ProfileDataLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("web2DataLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("searchSuggestionsLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("favouritesLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("homepageCodeLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("distanceSetting", defaults.getProperty("distanceUnit"));
          startupData.put("moduleSettingsLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("personalisationLastUpdated", defaults.getProperty("defaultLastUpdated"));
          // rolesLoadFailed is stored as "true" or "false" text in both branches.
          startupData.put("rolesLoadFailed", String.valueOf(rolesLoadFailed)); 
        }
        else 
        {
          startupData = settings;
          startupData.put("rolesLoadFailed", String.valueOf(rolesLoadFailed));
        }
        
        saveState();
        
        return true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return false;
  }
  
  /**
   * Stores the action and, when it is not empty, notifies each listener, removing one that throws.
   * notificationAction must not be null.
   */
  public void setNotificationAction(String notificationAction)
  {
    this.notificationAction = notificationAction;
    
    if (!notificationAction.equals(""))
    {
      for (int i = 0; i < notificationActionListeners.size(); i++)
      {
        NotificationActionListener listener = notificationActionListeners.get(i);
        
        try
        {
          listener.notificationActionChanged();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          
          notificationActionListeners.remove(i);
        }
      }
    }
  }
  
  /**
   * Returns the token map stored under "_" + alias unless it has expired. An expired token under
   * the alias returns null at once. When nothing is stored under the alias, it falls back to the
   * first entry of CMAUTHTokens in HashMap iteration order, again subject to expiry.
   */
  public HashMap<String, Object> getCMAUTHToken(String alias)
  {
    if (alias != null && !alias.equals(""))
    {
      HashMap<String, Object> cmauth = null;
      
      if (CMAUTHTokens != null)
      {
        cmauth = (HashMap<String, Object>)CMAUTHTokens.get("_" + alias);
      
        if (cmauth != null)
        {
          long expiryTime = Long.parseLong((String) cmauth.get("expiryDate"));
          
          // An expiryDate of 0 or less never expires; e.g. "1000" with the clock at 5000 gives
          // null.
          if (expiryTime > 0 && expiryTime < System.currentTimeMillis())
          {
            return null;
          }
        }
      }
      
      if (CMAUTHTokens != null && cmauth == null && !alias.isEmpty())
      {
        String key = "";
        
        // With an empty map the key stays "" and the lookup simply finds nothing.
        if (!CMAUTHTokens.isEmpty())
          key = CMAUTHTokens.keySet().iterator().next();
        
        cmauth = (HashMap<String, Object>)CMAUTHTokens.get(key);
        
        if (cmauth != null)
        {
          long expiryTime = Long.parseLong((String) cmauth.get("expiryDate"));
          
          if (expiryTime > 0 && expiryTime < System.currentTimeMillis())
          {
            return null;
          }
        }
      }
      
      return cmauth;
    }
    
    return null;
  }
  
  /**
   * Formats date with the pattern stored under type in defaults, after convertDate adapts it and
   * may rewrite defaults[type]; returns null when type has no pattern.
   */
  public String getDateFormat(String type, Date date, Context context)
  {
    String dateFormat = defaults.getProperty(type);
    
    if (dateFormat != null)
    {
      SimpleDateFormat sdf = convertDate(dateFormat, type, date, context);
      
      return sdf.format(date);
    }
    
    return null;
  }
  
  /**
   * Always returns true.
   */
  public boolean shouldAutoUpdate(Context context)
  {
    return true;
  }

  /**
   * Required by BootstrapNotifier; region changes are handled only through didEnterRegion and
   * didExitRegion.
   */
  @Override
  public void didDetermineStateForRegion(int i, Region region) 
  {

  }
}
