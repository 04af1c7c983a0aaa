package com.pelnobex.campusm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.DownloadingFlag;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;
import com.pelnobex.campusm.util.jwt.JWT;
import com.pelnobex.councilm.object.LocationBeacon;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class cmApp extends Application implements BootstrapNotifier{
    /** The campusm dataHelper to be used throughout the App.
     *
     */
    public DataHelper dh;
    /**The language pack
     *
     */
    public static HashMap<String, String> languagePack = null;

    /**Default properties configured for the application
     *
     */
    public Properties defaults = new Properties();

    /**Manager of the recent profiles
     *
     */
    public RecentManager recentManager;
    /**
     * All the profile groups
     */
    public ArrayList<Object> profileGroups;

    /**Downloading flag for PG data
     *
     */
    public static DownloadingFlag pgDownloading = new DownloadingFlag();

    /**Downloading flag for location data
     *
     */
    public static DownloadingFlag locDownloading = new DownloadingFlag();

    /**The current session ID of the calling client
     *
     */
    public static String currentClientSessionId = "";

    public static boolean accessiblityEnabled = true;

    /**The web host of the application
     *
     */
    private String webHost;

    /**The profileId to limit the beacon ranging to
     *
     */
    public String profileId;

    /**Used to flag that the startup is currently running.
     *
     */
    public static boolean isStartupRunning;

    private BeaconParser beaconParser;

    private boolean currentlyInForeground = false;

    AlertDialog alertDialog;

    private boolean attendanceEnabled = false;

    private int retryCount = 0;

    private final BroadcastReceiver beaconRescanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupBeaconMonitor();
        }
    };

    ArrayList<OnRetrieveCalendarRequestComplete> calendarRequestListeners = new ArrayList<>();

    private ArrayList<Beacon> pendingBeacons = new ArrayList<>();

    private ArrayList<Beacon> ignoredBeacons = new ArrayList<>();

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
        if (profileId != null && !profileId.equals("")) {
            boolean notIgnored = true;
            for (Beacon ignored : app.ignoredBeacons) {
                if (ignored.equals(beacon)) {
                    notIgnored = false;
                    break;
                }
            }
            if (notIgnored) {
                String uuid = beacon.getId1() != null ? beacon.getId1().toString() : "";
                String major = beacon.getId2() != null ? beacon.getId2().toString() : "";
                String minor = beacon.getId3() != null ? beacon.getId3().toString() : "";
                for (LocationBeacon locationBeacon : app.dh.getBeacons(app.profileId, uuid, major, minor)) {
                    long lastTimeBeaconSeen = app.dh.getLastTimeBeaconSeen(locationBeacon.getBeaconUuid(),
                            locationBeacon.getBeaconMajor(), locationBeacon.getBeaconMinor());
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
                    if (locationBeacon.isWebservice() && locationBeacon.getWebserviceFrequency()
                            + (lastTimeBeaconSeen + 60000L) < System.currentTimeMillis()) {
                        BeaconHelper.handleWebservice(app, locationBeacon);
                    }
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

	public static String getWebHost(Context context) {
		return ((cmApp)context.getApplicationContext()).webHost;
	}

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

    public static void setLanguagePack(HashMap<String, String> newLpMap) {
        synchronized (newLpMap) {
            languagePack = newLpMap;
        }
    }

    private void pruneRecentProfiles() {
    	ArrayList<RecentProfile> recents = recentManager.getAllRecentProfiles();
    	Iterator<RecentProfile> it = recents.iterator();
    	while (it.hasNext()) {
    		RecentProfile rp = it.next();
    		String recentProfileId = rp.getProfileID();
    		boolean foundProfile = false;
    		for (Iterator<Object> allProfiles = this.profileGroups.iterator(); allProfiles.hasNext();) {
    			HashMap<String, Object> group = (HashMap<String, Object>)allProfiles.next();
				ArrayList<HashMap<String, String>> profiles = null ;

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

    public static boolean useBackgroundLocation(Context context) {
        return ((cmApp) context.getApplicationContext()).defaults.getProperty("useBackgroundLocation").equals("Y");

    }

    /**
     * Logs in with the stored credentials of the user and returns the LDAP data and matching roles,
     * or null if the login failed.
     */
    private HashMap<String, Object> loginWithStoredCredentials(String userId, String url, String basicAuthUser,
            String basicAuthPassword, Activity activity) {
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
            if (response.get("faultstring") != null) {
                return null;
            }
            if (response.get("returnStatus") != null) {
                return null;
            }
            if (response.get("loginResponse") != null) {
                HashMap loginResponse = (HashMap) response.get("loginResponse");
                ArrayList attrs;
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
                            loginResponse.containsKey("rolesLoadFailed")
                            && loginResponse.get("rolesLoadFailed").equals("true") ? "true" : "false");
                    ArrayList roleNames;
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
            dh.deleteTutorialDataByTutorialRootPGCode(rootPgCode);
            ArrayList guideItems = new ArrayList<>();
            ArrayList deviceInfo = new ArrayList<>();
            ArrayList cssInfo = new ArrayList<>();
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
            HashMap stylesheets = new HashMap<>();
            for (int j = 0; j < cssInfo.size(); j++) {
                HashMap cssItem = (HashMap) cssInfo.get(j);
                stylesheets.put(cssItem.get("cssUrl"), cssItem.get("cssContent"));
            }
            String footer = "";
            String header = "";
            for (int j = 0; j < deviceInfo.size(); j++) {
                HashMap deviceItem = (HashMap) deviceInfo.get(j);
                if (((String) deviceItem.get("deviceName")).equals("Android")) {
                    footer = deviceItem.get("footer") == null ? "" : (String) deviceItem.get("footer");
                    header = deviceItem.get("header") == null ? "" : (String) deviceItem.get("header");
                }
            }
            for (int j = 0; j < guideItems.size(); j++) {
                HashMap item = (HashMap) guideItems.get(j);
                if (item.containsKey("pgitem1")) {
                    item = (HashMap) item.get("pgitem1");
                }
                String htmlContent = (String) item.get("htmlContent");
                String sortOrder = (String) item.get("sortOrder");
                if (htmlContent != null && !htmlContent.equals("")) {
                    Object stylesheet = item.get("stylesheet");
                    String style = " ";
                    if (stylesheet != null && !item.get("stylesheet").equals("")) {
                        String css = (String) stylesheets.get(item.get("stylesheet"));
                        if (css != null) {
                            style = "<STYLE type=\"text/css\">" + css + "</STYLE>";
                        }
                    }
                    String page = header.trim() + style.trim() + htmlContent.trim() + footer.trim();
                    try {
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
            ldapData.put("randompassword", SimpleCrypto.genRandStringLength(8));
            ldapData.put("personId", personId);
            ldapData.put("first_name", firstName);
            ldapData.put("last_name", lastName);
            ldapData.put("rolesLoadFailed",
                    response.containsKey("rolesLoadFailed") && response.get("rolesLoadFailed").equals("true")
                    ? "true" : "false");
            ArrayList roleNames;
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
            HttpURLConnection httpURLConnection = HttpClientGenerator.getHttpURLConnection(url, "POST");
            CookieManager instance = CookieManager.getInstance();
            if (instance.getCookie(authSettings.get("authEndpoint")) != null) {
                httpURLConnection.setRequestProperty("Cookie", instance.getCookie(authSettings.get("authEndpoint")));
            }
            String body = NetworkHelper.convertStreamToString(httpURLConnection.getErrorStream() == null
                    ? HttpClientGenerator.openConnectionCheckRedirects(httpURLConnection)
                    : httpURLConnection.getErrorStream());
            HashMap<String, Object> result = new HashMap<>();
            if (body.indexOf("<html") != -1) {
                result.put("loginurl", httpURLConnection.getURL().toString());
                return result;
            }
            if (body.indexOf("<?xml") != -1) {
                CookieManager.getInstance().flush();
                SAXReader reader = new SAXReader();
                reader.setMergeAdjacentText(true);
                HashMap response = ServiceConnect.parsedom4jXMLDoc(
                        reader.read(new ByteArrayInputStream(body.getBytes(Charset.forName("UTF-8")))));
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
        return null;
    }

}
