package com.pelnobex.campusm;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import app.helpers.AppHelpers;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.fragment.AuthorizingFragmentListener;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.object.GoHomeListener;
import com.pelnobex.campusm.receiver.BeaconReceiver;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.councilm.services.ReportItUpdateService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Application-wide session state for the signed-in user, plus beacon monitoring through the
 * BootstrapNotifier callbacks. Most fields are public and are read and written from other classes.
 */
public class cmApp extends Application implements BootstrapNotifier {

	/** the app defaults, filled by loadDefaults **/
	public Properties defaults = new Properties();
	
	/** extra data to be used in processing a notification from under an activity **/
	private String	    notificationData = "";
	
	/** extra data to be used in processing a notification from under an activity **/
	private String	    notificationCategory = "";

	
	/** listeners for notification actions **/
	private ArrayList<NotificationActionListener> notificationActionListeners = new ArrayList<NotificationActionListener>();
	
	/** beacon instance **/
	private BeaconManager beaconManager;
	private BeaconParser beaconParser;

	/** beacon bootstraps for monitoring **/
	private ArrayList<RegionBootstrap> beaconBootstraps;

	/** listeners told about beacons in range while ranging **/
	private ArrayList<OnBeaconInRangeListener> beaconInRangeListeners = new ArrayList<OnBeaconInRangeListener>();
	
	/** user name **/
	public String firstName;
	public String surname;
	public String email;
	public String password;
	public String personId;
	
	/** user address **/
	private String userAddress;
	
	/** user post code **/
	private String userPostCode;
	
	/** user property info**/
	private String userPropertyId;
	private String userPropertyCategory; 
	
	/** user profile id **/
	public String profileId;
	
	/** user app roles **/
	public List<Object> userAppRoles;

	
	/** app startup data **/
	public HashMap<String, String> startupData;
	
	/** languagePack mapping **/
	public static HashMap<String, String> languagePack = null; 
	
	/** the data helper. Maintains the user database and provides access to all the data objects **/
	public DataHelper dh;
	
	/** the calendar request listeners for this application **/
	ArrayList<OnRetrieveCalendarRequestComplete> calendarRequestListeners = new ArrayList<OnRetrieveCalendarRequestComplete>();
	
	/** is the app currently active **/
	private boolean currentlyInForeground = false;

	/** user profile groups (SSO Groups), used by syncRoles **/
	public ArrayList<Object> profileGroups;

	/** OAuth token details, keyed by token type, scope and service access id **/
	public HashMap<String, Object> oAuthTokens;
	
	/** usernames for the services, keyed by service user id **/
	public HashMap<String, Object> serviceUsernames;
	
	public AlertUpdateListener mAlertListUpdateListener;

	public GoHomeListener mGoHomeListener;
	
	/** to handle servicetokens from Oauth
	 * Let's other activities handle the callback
	 * **/
	public interface OAuthCallbackListener{
		public boolean isOauthCallBackURLValid(Uri data,Activity activity);
		public void authorisationSuccessful(Uri data,Activity activity);
	}
	public OAuthCallbackListener oaListener;

	/** user check in enabled **/
	private boolean attendanceEnabled = false;
	
	private int retryCount = 0;

	/**
	 * Stores the username for the service with the given name and the encrypted password in the preferences
	 */
	@SuppressWarnings("unchecked")
	public void setCredentialsForService(String serviceName, String username, String servicePassword) {
		// Every service is searched. The break only leaves the inner loop, so if several services
		// hold an item with this name, the last one's userid wins. An item without "sname" throws
		// here.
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
		// No service holds the name, so nothing is stored.
		if (userId.equals("")) {
			return;
		}
		// A null or empty username stores nothing. A null password is stored as an encrypted empty
		// string. The username and the password share the key "campusMid" + userId, one in
		// serviceUsernames and one in "cmPrefs".
		if (username != null && !username.equals("")) {
			if (servicePassword == null) {
				servicePassword = "";
			}
			if (serviceUsernames != null) {
				serviceUsernames.put("campusMid" + userId, username);
			}
			// State is saved before the password is encrypted. If encryption throws, the username
			// is kept but no password is written.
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
		// All of userId and username must be non-empty, otherwise nothing is stored. Unlike
		// setCredentialsForService, no service lookup is done.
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
		// Only token, serviceAccessId, tokenType and scope are required. type may be null, and
		// expiryDate is stored as given, e.g. 3600000 becomes "3600000".
		if (token != null && !token.equals("") && serviceAccessId != null && !serviceAccessId.equals("")
				&& tokenType != null && !tokenType.equals("") && scope != null && !scope.equals("")) {
			// The same key is used twice: in oAuthTokens, and with the "campusMOA" prefix for the
			// encrypted token in "cmPrefs". Changing the concat order makes tokens stored earlier
			// unreachable.
			String tokenKey = AppHelpers.concat(tokenType, scope, serviceAccessId);
			HashMap<String, String> tokenInfo = new HashMap<String, String>();
			tokenInfo.put("type", type);
			tokenInfo.put("tokenType", tokenType);
			tokenInfo.put("serviceAccessId", serviceAccessId);
			tokenInfo.put("scope", scope);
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
		loadDefaults();
		String bDep = null;
		// A missing beaconsDeployed counts as "N", so beacons stay off unless the defaults say
		// "Y".
		bDep = (String) defaults.get("beaconsDeployed");
		if (bDep == null) {
			bDep = "N";
		}
		String beaconBackground = (String) defaults.get("beaconBackgroundAttendance");
		
		if (bDep.equals("Y")) {
			try {
				this.attendanceEnabled = true;
			}catch(Exception e){
				e.printStackTrace();
			}
			beaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(this);
			// The foreground-service notification is only set up on API 24+ and only when
			// startupData says iBeaconTouchpointsEnabled is "Y". A null startupData throws here.
			if (Build.VERSION.SDK_INT >= 24) {
				if (this.startupData.containsKey("iBeaconTouchpointsEnabled") && this.startupData.get("iBeaconTouchpointsEnabled") != null && this.startupData.get("iBeaconTouchpointsEnabled").equalsIgnoreCase("Y")) {
					Notification.Builder builder = new Notification.Builder(this);
					builder.setSmallIcon(R.drawable.ic_noti_ibeacon);
					builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
					builder.setContentTitle(DataHelper.getDatabaseString(getString(R.string.lp_scanning_beacons)));
					// From API 26 a notification without a channel id is not shown.
					if (Build.VERSION.SDK_INT >= 26){
						builder.setChannelId(getString(R.string.default_notification_channel_id));
					}
					Intent intent = new Intent(this, BeaconReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(pendingIntent);
					// Foreground scanning is only switched on while no consumer is bound, so later
					// runs from the Bluetooth receiver skip it. Scheduled scan jobs are turned off
					// so scanning runs in that foreground service; 456 is the notification id.
					if (!beaconManager.isAnyConsumerBound()) {
						beaconManager.enableForegroundServiceScanning(builder.build(), 456);
						beaconManager.setEnableScheduledScanJobs(false);
					}
				}
			}
			// The parser is added only once per process. Clearing first leaves the iBeacon layout
			// as the only parser: 2-byte matcher 0215, 16-byte id1, 2-byte id2 and id3, and a
			// power byte.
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
			// Region strings are expected as "<id1>_<id2>". Anything that does not split into
			// exactly two parts is skipped. The whole string becomes the region id, and the null
			// third identifier matches any id3.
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
		
			// With Bluetooth off, the bootstraps are disabled and the method returns before the
			// state-change receiver is registered.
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
			// Any Bluetooth state change reruns the whole setup, including loadDefaults and a new
			// set of bootstraps.
			registerReceiver(beaconRescanReceiver, filter); 
		}
	}

	/**
	 * This BroadcastReceiver is called when Bluetooth is turned on/off
	 * It repeats the process in setupBeaconMonitor above
	 */
	private final BroadcastReceiver beaconRescanReceiver = new BroadcastReceiver() {
	    // This runs for both on and off. setupBeaconMonitor itself decides by
	    // checkBluetoothStatus.
	    public void onReceive(Context context, Intent intent) {
	        //re-run the beacon setup
	    	setupBeaconMonitor();
	    }
	};
	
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
			// Each call adds another notifier. Only stopRangingImmediately removes them, so calls
			// should be paired with it.
			beaconManager.addRangeNotifier(new RangeNotifier() {
				@Override
				public void didRangeBeaconsInRegion(Collection<Beacon> collectedBeacons, Region region) {
					// A listener that throws is removed from the list so it is not called again.
					if (cmApp.this.beaconInRangeListeners.size() > 0) {
						for (OnBeaconInRangeListener listener: cmApp.this.beaconInRangeListeners) {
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
				// Regions are built exactly as in setupBeaconMonitor, so they carry the same ids
				// as the monitored ones.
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
			List<String> uniqueRegions = BeaconHelper.getUniqueRegions(this);
			//stop ranging in each region
			for (String region : uniqueRegions) {
				// Regions are rebuilt with the same ids as in startRangingImmediately, so the ones
				// being ranged are stopped.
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
				// This removes every range notifier, including any not added by
				// startRangingImmediately.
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
		// languagePack is static, so the switch affects every reader in the process.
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

		// The whole loop is in one try. Any exception, for example null userAppRoles or
		// profileGroups, ends the sync and skips the remaining groups.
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
						// A profiles entry without "profileId" throws here and stops the sync.
						isRelevant = true;
					}
				}
				// Only SSOGROUP, AUTHGROUP and CMAUTH groups that include the current profile are
				// synced. Other types are skipped.
				if ((isRelevant) && (((String)thisServiceId.get("type")).equalsIgnoreCase("SSOGROUP") || ((String)thisServiceId.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String)thisServiceId.get("type")).equalsIgnoreCase("CMAUTH"))){
							
					//get the list of groups
					HashMap<String, Object> ssoResponse = null;
						
					//get the authAccess
					HashMap<String, String> authAccess = (HashMap<String, String>) thisServiceId.get("authAccess");
					
					//do we have an SSO group
					boolean isSsoGroup = ((String)thisServiceId.get("type")).equalsIgnoreCase("SSOGROUP");
					// AUTHGROUP logs in with the stored credentials, CMAUTH tries a saved token
					// first, and SSOGROUP uses the web session cookies.
					if (!isSsoGroup) {
						//CMAuth
						if (!((String)thisServiceId.get("type")).equalsIgnoreCase("CMAUTH")) {
							//Auth Group - ldap service access
							if (((String)thisServiceId.get("type")).equalsIgnoreCase("AUTHGROUP")){
								 
								
								if ((authAccess.containsKey("authEndpoint")) && (authAccess.get("authEndpoint")!=null)){
									
									String ldapServiceAccess = (String)authAccess.get("ldapServiceAccess");
									String authEndpoint = (String)authAccess.get("authEndpoint");
									String authUsername = (String)authAccess.get("authUsername");
									String authPassword = (String)authAccess.get("authPassword");
									ssoResponse = callLoginService(ldapServiceAccess, authEndpoint, authUsername, authPassword, sourceActivity);
																		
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
						
						
							// No token or a failed token login means a web login is needed. The
							// group is skipped either way, and if the activity is not a
							// FragmentHolder, no form is shown at all.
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
											// The URL is app key + SSO path + groupId +
											// "?redirect=" + callback. Once the page finishes,
											// RolesSyncListener runs syncRoles again.
											b.putString("inURL",cmApp.getAppKey(cmApp.this)+SetupCredentialsCMAUTHViewController.kcmAuthSSOPath +String.valueOf(group.get("groupId"))+"?redirect="+
													SetupCredentialsCMAUTHViewController.kcmAuthCallback);
											b.putString("serviceAccessId", (String) authAccessFinal.get("ldapServiceAccess"));
											b.putSerializable("listener", new RolesSyncListener(activity,forceSync));
											holder.navigate(55, b);
										}
									});
								}
								continue;
							}
						} 
					}else {
						if ((authAccess!=null) && (authAccess.containsKey("authEndpoint")) && (authAccess.get("authEndpoint")!=null)){
							ssoResponse = loginWithCookies((String)authAccess.get("authEndpoint"), authAccess);
							// A "loginurl" in the reply means the cookie session is not valid. The
							// SSO page is shown, and the sync is re-run from RolesSyncListener.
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
						

						
						
					// Roles are only compared when a login reply came back. A null "matchingRoles"
					// leaves the roles as they are.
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
								// A different count means the roles changed, with no element check
								// needed.
								haveRolesChanged = true;
							}else{
								
								//compare the elements
								//create a comparator to sort the items
								Comparator<Object> CaseInsensitiveComparator = new CaseInsensitiveComparator();
								
								//sort the two collections
								Collections.sort(newAppRoles, CaseInsensitiveComparator);
								// The copy taken before the loop is sorted, not userAppRoles.
								// Every group compares against this starting snapshot, even after
								// an earlier group has replaced userAppRoles.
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
										// The sort ignores case but this check does not. Old [b,
										// A] and new [a, B] sort to [A, b] and [a, B], and "a" vs
										// "A" counts as a change.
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
								// A missing "ldapData" or a missing "rolesLoadFailed" both end up
								// false, since Boolean.valueOf(null) is false.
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
			AppHelpers.logError(ex, AppHelpers.newStringBuilder(""), "cmApp : syncRoles : ");
		}
	}

	/**
	 * Re-runs syncRoles once the web page authorisation has finished
	 */
	private class RolesSyncListener implements AuthorizingFragmentListener, Serializable{
		/**
		 * The listener goes into a Bundle through putSerializable, which is why it implements
		 * Serializable.
		 */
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
			// Cookies set during the web login are written out before syncRoles runs the login
			// again.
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
	
	/**
	 * used to perform a case insensitive sort are required when comparing ldap roles
	 */
	class CaseInsensitiveComparator implements Comparator<Object>{
		@Override
		public int compare(Object arg0, Object arg1) {
			// The casts assume String roles. Any other element throws ClassCastException during
			// the sort.
			String s1 = (String) arg0;
			String s2 = (String) arg1;
			return s1.compareToIgnoreCase(s2);
		}
	}
	
	/**
	  * method used to update the alerts
	  */
	public boolean updateAlerts(){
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
		    // The password goes in the request body next to personId.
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
		    		// Stored alerts are only cleared when the reply has an "alerts" element. A
		    		// fault, a status or a missing reply leaves them as they are.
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
						    	alertsList.add(new Alert((HashMap<?,?>) alertsArrayList.get(i)));
					      	} 
					    }else if (alertListElement.get("alerts") instanceof HashMap<?,?>){
					    	// A single alert arrives as a map holding "alert", while several
					    	// arrive as a list of maps.
					    	alertsList.add(new Alert((HashMap<?,?>) ((HashMap<?,?>) alertListElement.get("alerts")).get("alert")));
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
					    
					    // true only when a reply with alerts was stored. Every other path,
					    // including exceptions, returns false.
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
}
