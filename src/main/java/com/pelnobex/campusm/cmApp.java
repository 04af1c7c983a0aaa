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

/**
 * Process-wide application object that holds shared session and profile state. It also receives
 * AltBeacon region callbacks through BootstrapNotifier.
 */
public class cmApp extends Application implements BootstrapNotifier {

	public abstract static class NotificationActionListener {
		public abstract void notificationActionChanged();
	}

	public abstract static class OnRetrieveCalendarRequestComplete {
		public abstract void onRetrieveCalendarComplete();

		public abstract void onRetrieveCalendarStarted();
	}

	public interface OAuthCallbackListener {
		void authorisationSuccessful(Uri uri, Activity activity);

		boolean isOauthCallBackURLValid(Uri uri, Activity activity);
	}

	private BeaconManager beaconManager;
	public static final int BEACON_STATE_OK=0;
	public static final int BEACON_STATE_INACTIVE=1;
	public static final int BEACON_STATE_BLUETOOTH_DISABLED=2;
	public static final int BEACON_STATE_BLUETOOTH_LE_UNAVAILABLE=3;
	public static final int BEACON_STATE_BLUETOOTH_INIT_FAULT=4;
	private ArrayList<OnBeaconInRangeListener>beaconInRangeListeners=new ArrayList<OnBeaconInRangeListener>();
	/**
	 * Starts at BEACON_STATE_INACTIVE. It holds one of the BEACON_STATE_* values above.
	 */
	private int beaconAccessState=BEACON_STATE_INACTIVE;
	private ArrayList<Beacon>beaconList=new ArrayList<Beacon>();
	private boolean connected=false;
	private boolean currentlyInForeground=false;
	private BeaconParser beaconParser;
	public boolean isNeedReloadHomePage=false;
	private boolean attendanceEnabled=false;
	private int retryCount=0;
	public boolean ATM2_ENABLED = false;
	/**
	 * Any broadcast this receiver gets re-runs the full beacon monitor setup.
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
	/**
	 * Milliseconds per second, despite the name.
	 */
	public static final int MILLION_SECOND_IN_SECOND = 1000;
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
	public static Location currentLocation;
	public static boolean isOauthing;
	public static boolean isStartupRunning;
	public static String keyPart2 = "";
	public static Boolean hasShowTutorialPage = Boolean.FALSE;
	public static String nfcUrl = null;
	public static String currentClientSessionId = "";
	public static Long gpstimeoffset = 0L;
	public static WebApp webfragGPS = null;
	public static String INSIGHT_HIT_PAGE = "Page";
	public static String INSIGHT_HIT_MENU = "Menu";
	public static String INSIGHT_HIT_MAP = "Maps";
	public static String INSIGHT_HIT_CONTENT = "Content";
	public static String INSIGHT_HIT_LOCATION = "Locations";
	public static String INSIGHT_HIT_RESOURCES = "Resources";
	public static String INSIGHT_HIT_BANNER = "Banner";
	public static String INSIGHT_HIT_SESSION = "Session";
	public static String INSIGHT_HIT_STARTUP = "StartupHitStartupHit";
	public static String INSIGHT_HIT_BIOMETRICS = "Biometrics";
	/**
	 * These mirror the INSIGHT_HIT_* values in the same order. Those fields are not final, so
	 * reassigning one does not change this array, and the two must be kept in step by hand.
	 */
	private static String[] insightHitTypes = {"Page", "Menu", "Maps", "Content", "Locations", "Resources", "Banner", "Session",
			"StartupHitStartupHit", "Biometrics"};
	public static HashMap<String, HashMap<String, String>> fullLanguagePack = null;
	public static HashMap<String, String> languagePack = null;
	public static boolean isExtActRunning = false;
	public static ArrayList<cmGPSListener> gpsListenerArray = new ArrayList<>();
	public static DownloadingFlag pgDownloading = new DownloadingFlag();
	public static DownloadingFlag locDownloading = new DownloadingFlag();
	public static DownloadingFlag resourceDownloading = new DownloadingFlag();
	public static Activity currentActivity = null;
	public static boolean accessiblityEnabled = true;
	public HashMap<String, Object> CMAUTHTokens;
	private String sharedValue;
	public ArrayList<Object> adverts;
	public int alertCount;
	public String androidMarketplaceUrl;
	public String appIcon;
	public String appName;
	public ArrayList<Object> availableFeeds;
	public long availableFeedsLUD;
	public String backImage;
	public ArrayList<Object> currentResources;
	public HashMap<String, String> detailItem;
	public String deviceToken;
	public DataHelper dh;
	public HashMap<String, Object> doneStartup;
	public boolean doneUpgrade;
	public int downloadCount;
	public String email;
	private String cachedText;
	public ArrayList<Object> feeds;
	public String firstName;
	public boolean firstRunWipeSinceUpgradeER;
	public FileManager fm;
	private String savedText;
	private String storedText;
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
	AlertDialog alertDialog;
	ProgressDialog progressDialog;
	private ArrayList<RegionBootstrap> beaconBootstraps;
	public CouncilAddress lastSelectAddress;
	public ArrayList<Object> latestResources;
	public HashMap<String, String> linkItem;
	public HashMap<String, Object> loccats;
	public AlertUpdateListener mAlertListUpdateListener;
	public AlertUpdateListener mAlertUpdateListener;
	public GoHomeListener mGoHomeListener;
	public ArrayList<Object> menu;
	public HashMap<String, Object> oAuthTokens;
	public OAuthHelper oaHelper;
	public OAuthCallbackListener oaListener;
	public String optOut;
	private GoogleApiClient googleApiClient;
	public String password;
	public String personId;
	public ArrayList<Object> positionsFavourites;
	public HashMap<String, Object> profileDoneStartup;
	public ArrayList<Object> profileGroups;
	public String profileId;
	public HashMap<String, Object> profileServices;
	public String profilesLastUpdated;
	private Handler handler;
	public RecentManager recentManager;
	public String rolesLastUpdated;
	UploadQueueService uploadQueueService;
	public HashMap<String, Object> serviceUsernames;
	public HashMap<String, String> startupData;
	public long startupTime;
	public String surname;
	public List<Object> userAppRoles;
	public String userType;
	public ArrayList<Object> webUIComponents;
	public ArrayList<Object> webUIToolbars;
	public String welcomeMessage;
	public Properties defaults = new Properties();
	private String pendingValue = "";
	private String currentValue = "";
	private String lastValue = "";
	private ArrayList<NotificationActionListener> notificationActionListeners = new ArrayList<>();
	public ArrayList<Object> pgPass = null;
	public HashMap<String, Object> dirPass = null;
	public HashMap<String, Object> aroundsel = new HashMap<>();
	public HashMap<String, Object> searchsel = new HashMap<>();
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
	public HashMap<String, Object> tbd = new HashMap<>();
	public Object loadingMaplock = new Object();
	public long calendarLUD = 0L;
	public long calLUD = 0L;
	public long currentBgRetryTimeLength = 0L;
	public boolean isAdvRotate = true;
	public boolean hasShowAttendanceWelcomePage = false;
	ArrayList<OnRetrieveCalendarRequestComplete> calendarRequestListeners = new ArrayList<>();
	private ArrayList<Beacon> monitoredBeacons = new ArrayList<>();

	/**
	 * Builds StartupFlow objects, with their strings and service, from every profile in
	 * profileGroups. It then swaps them in for the stored flows.
	 */
	private void storeStartupFlows(){

		ArrayList <StartupFlow> startupFlows = new ArrayList <StartupFlow> ();

		for (HashMap<String, Object> groupHashmap : (ArrayList<HashMap<String, Object>>) (ArrayList) profileGroups) {

			ArrayList <Object> profiles = new ArrayList<Object>();

			// "profiles" comes either as a list or as one bare entry. A bare entry is wrapped so
			// the loop below handles both cases the same way.
			if(groupHashmap.get("profiles") instanceof ArrayList){
				profiles =(ArrayList<Object>) groupHashmap.get("profiles");
			} else {
				profiles.add(groupHashmap.get("profiles"));
			}

			for(int profileCount = 0 ; profileCount < profiles.size(); profileCount++){

				HashMap<String,Object> profileHashmap =  (HashMap<String, Object>) profiles.get(profileCount);

				// an entry may wrap its data in a "profile" map
				if(profileHashmap.get("profile") != null)profileHashmap = (HashMap<String, Object>) profileHashmap.get("profile");

				String profileId = (String) profileHashmap.get("profileId");

				if(profileHashmap.containsKey("startupFlows")){

					ArrayList <HashMap<String,Object>> startupFlowList = new ArrayList<HashMap<String,Object>>();

					// "startupFlows" is either a map holding one "startupFlow" entry or a list of
					// flow maps. Both are normalised to a list.
					if(profileHashmap.get("startupFlows") instanceof HashMap){

						startupFlowList.add((HashMap<String, Object>)((HashMap<String,Object>)profileHashmap.get("startupFlows")).get("startupFlow"));

					} else {

						startupFlowList = (ArrayList <HashMap<String,Object>> )profileHashmap.get("startupFlows");

					}			

					for (HashMap<String,Object>startupFlowHashmap : startupFlowList) {

						ContentValues vals = new ContentValues();
						vals.put("flowId", (String) startupFlowHashmap.get("startupFlowId"));
						vals.put("nativeComponent", (String) startupFlowHashmap.get("nativeComponent"));
						// sortOrder must be present and numeric. Integer.parseInt throws
						// otherwise, and the whole store is abandoned before the remove and insert
						// below.
						vals.put("sortOrder", Integer.parseInt( (String) startupFlowHashmap.get("sortOrder") ) );
						vals.put("stepDescription", (String) startupFlowHashmap.get("stepDescription"));
						vals.put("stepPrompt", (String) startupFlowHashmap.get("stepPrompt"));
						vals.put("menuDescription", (String) startupFlowHashmap.get("menuDescription"));
						vals.put("useOnStartup", (String) startupFlowHashmap.get("useOnStartup"));
						vals.put("profileId", profileId );

						StartupFlow flow = new StartupFlow( vals );						

						ArrayList <FlowString> flowStrings = new ArrayList <FlowString>();
						ArrayList <HashMap<String,String>> flowStringList = (ArrayList <HashMap<String,String>>)startupFlowHashmap.get("flowStrings");

						if(flowStringList != null){
							for (HashMap<String,String>flowStringHashmap : flowStringList) {
								String keyValue = (String) flowStringHashmap.get("keyValue");
								String description = (String) flowStringHashmap.get("description");
								FlowString string = new FlowString( -1, flow.getFlowId(), keyValue, description );
								flowStrings.add(string);
							}
						}

						flow.setFlowStrings(flowStrings);

						ArrayList <FlowService> flowServices = new ArrayList <FlowService>();
						// Every flow must carry a "flowServices" map. Only its single
						// "flowService" entry is read, so each flow gets at most one FlowService.
						HashMap<String, String> flowServiceList = (HashMap<String, String>)((HashMap<String,Object>)startupFlowHashmap.get("flowServices")).get("flowService");

						if(flowServiceList != null){

							String keyValue = (String) flowServiceList.get("keyValue");
							String description = (String) flowServiceList.get("description");
							String requireAddressTemp = (String) flowServiceList.get("requireAddress");
							// Only the exact value "Y" gives true. A missing value or any other
							// value gives false. The same rule applies to the three flags below.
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

		Dbg.d("STARTUP", "Inserting "+startupFlows.size()+" startup flows.");
		// The stored flows are replaced as a whole. If profileGroups holds no flows, every stored
		// flow is removed and none are inserted.
		dh.removeStartupFlows();
		dh.insertStartupFlows(startupFlows);

	}

	private void applyBeaconScanPeriods() {
		// Both keys must be present, otherwise the defaults are used. Both values are parsed
		// before either is set, so a bad value in either key applies both defaults together.
		// AltBeacon takes these periods in milliseconds, so the defaults are 30 s and 60 s.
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
	 * Caches the image of each stored map in one of two cases: its code does not appear in items,
	 * or its stored "upd" time is later than the "upd" of the matching item.
	 */
	private void cacheChangedImages(ArrayList<Object> items, Context context){

		ArrayList<Object>curLoc=dh.getMaps(profileId);

		for(int i=0;i<curLoc.size();i++){
			boolean fnd=false;
			HashMap<String,String>curmap=(HashMap<String,String>) curLoc.get(i);
			for(int j=0;j<items.size();j++){
				HashMap<String,String>map=(HashMap<String,String>) items.get(j);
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
					// Ends the inner loop at the first item with the same code. Later duplicates
					// are never compared.
					j=items.size();
				}
			}
			if(fnd==false){
				//Cache image
				cacheImage(curmap);
			}
		}
	}
	private void cacheImage(HashMap<String,String>map){
		File f = Utils.GetFileCacheDir(getApplicationContext(),IMAGE_CACHE_DIR);

	    if(!f.exists()) {
	       f.mkdirs();
	    }
		if(map.containsKey("img")==false) return;
		String loc=map.get("img");
		// An empty image URL returns here, so an existing cached file is left alone. The cache
		// directory is still created above.
		if(loc.equals("") || loc.length()==0) return; //don't clear image cache
		String imgkey = loc + "XL";
		// The file name is the hash of the URL plus "XL". The same URL always maps to the same
		// file, so a new download overwrites the old one.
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
		// Removes the single-file form as well, so only the numbered chunks written below remain
		// for this ns.
		if(dr.exists()){
			dr.delete();
		}
		int fileCount=0;
		dr=new File(getFilesDir()+File.separator+ns+"_"+fileCount+".bin");
		// Deletes ns_0.bin, ns_1.bin and so on, stopping at the first missing index. This stops a
		// longer earlier write from leaving chunks that would be read as part of the new data.
		// Chunks after a gap in the numbering are left in place.
		while(dr.exists()){
			dr.delete();
			fileCount++;
			dr=new File(getFilesDir()+File.separator+ns+"_"+fileCount+".bin");
		}
		fileCount=0;
		
		// Example: 120000 characters give ns_0.bin and ns_1.bin with 50000 each and ns_2.bin with
		// 20000. An empty string writes no files, but the old ones are still deleted above.
		while(str.length()>0){
			String dataString =str;
			if(str.length()>50000){
				dataString=str.substring(0, 50000);
			}
			
			// Each chunk is encrypted on its own, so a reader has to decrypt file by file and join
			// the plain text afterwards. Joining the encrypted files first would not give the same
			// result.
			Writer output = new FileWriter(getFilesDir()+File.separator+ns+"_"+fileCount+".bin");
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

	public static void doCleanupSpinner(Activity activity){
		// Only releases the guard set by doExternalAction, so another external action can start.
		isExtActRunning = false;
	}

	public static void doExternalAction(final Activity activity, String url){
		// Guard against overlapping runs. It is set before the worker thread starts and cleared by
		// doCleanupSpinner inside that thread, so later calls are ignored until the lookup has
		// run.
		if(isExtActRunning) return;
		// Only URLs that contain both the configured webHost and "actionid=" are handled. Anything
		// else returns without doing anything.
		if(url.contains(((cmApp) activity.getApplicationContext()).startupData.get("webHost")) && url.contains("actionid=")){
			// locRef is everything after "actionid=" (9 characters) up to the end of the URL,
			// including any later parameters. For example, "...actionid=A1&x=2" gives "A1&x=2".
			final String locRef = url.substring(url.indexOf("actionid=")+9);
			isExtActRunning = true;
			Runnable actionRunnable = new Runnable() {
				@Override
				public void run() {
					cmApp app = (cmApp) activity.getApplication();
					ArrayList<HashMap<String, String>> actions = app.dh.getPositionActionByLocRef(app.profileId, locRef);
					cmApp.doCleanupSpinner(activity);
					// A recent touch point is recorded only when the local database holds at least
					// one action for this locRef.
					if(actions.size()>0){
						RecentTouchPoint point = new RecentTouchPoint();
						point.setCreateDate(System.currentTimeMillis());
						point.setProfileID(app.profileId);
						point.setLocRef(locRef);
						app.recentManager.insertRecentTouchPoint(point);
					}
				}
			};
			// The action lookup reads the local database, so it runs off the calling thread.
			new Thread(null, actionRunnable, "MagentoBackground").start();
		}
	}

	public static HashMap<String, Object> doGetActions(cmApp app, String locRef, boolean allActions){
		ServiceConnect connect = new ServiceConnect();
		Document document = DocumentHelper.createDocument();
		// The request carries the user's personId and password in its body, and is posted to
		// baseURL plus "/positionActions".
		Element root = document.addElement(new QName("positionActionRequest", new Namespace("", "http://gateway.example/schema")));
		NetworkHelper.createdom4jElementWithContent(root, "personId", app.personId);
		NetworkHelper.createdom4jElementWithContent(root, "password", app.password);
		NetworkHelper.createdom4jElementWithContent(root, "profileId", app.profileId);
		// When allActions is true, locRef is left out of the request, which then asks for the
		// profile's actions without a location filter.
		if(!allActions){
			NetworkHelper.createdom4jElementWithContent(root, "locRef", locRef);
		}
		connect.app = app;
		connect.dom4jpayload = document;
		connect.url = app.defaults.getProperty("baseURL") + "/positionActions";
		return connect.callService();
	}

	public static void doInsightIntent(Activity activity){
		// Without a network connection nothing is started or queued, so that insight send is
		// simply skipped.
		if(NetworkHelper.isNetworkConnected(activity)){
			activity.startService(new Intent(activity, insightIntentService.class));
		}
	}

	public static String getBaseUrl(Context context){
		return getMasterBaseUrl(context);
	}

	public static String getCurrentClientSessionId(){
		// Created on first use from the current epoch milliseconds and then kept for the life of
		// the process. Epoch milliseconds do not depend on the time zone, so the UTC zone has no
		// effect on the value.
		if(currentClientSessionId.equals("")){
			currentClientSessionId = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
		}
		return currentClientSessionId;
	}

	public static String getDcUrl(){
		UniversalAppMinionsManager manager = UniversalAppMinionsManager.INSTANCE;
		if(manager.getSelectedOrg() != null){
			return manager.getSelectedOrg().getDcUrl();
		}
		// Returns an empty string rather than null when no organisation is selected.
		return "";
	}

	public static String getDevice(Context context){
		// Properties.getProperty returns null when "device" is not configured.
		return ((cmApp) context.getApplicationContext()).defaults.getProperty("device");
	}
}
