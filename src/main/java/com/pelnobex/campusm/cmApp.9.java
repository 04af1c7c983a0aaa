package com.pelnobex.campusm;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.object.GoHomeListener;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.campusm.util.jwt.JWT;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class cmApp extends Application implements BootstrapNotifier{
	
	
	public HashMap<String,Object> aroundsel = new HashMap<String,Object>();
	public HashMap<String,Object> searchsel = new HashMap<String,Object>();
	public HashMap<String,String> startupData;

	public String profileId;
	public String personId;
	public String password;
	public String firstName;
	public String surname;
	public String email;
	public String optOut;
	public String userType;
	
	public ArrayList<Object> profileGroups;
	public List<Object> userAppRoles;
	
	public HashMap<String, Object>	doneStartup;
	public HashMap<String, Object>	profileDoneStartup;
	public HashMap<String, Object>	serviceUsernames;
	public HashMap<String, Object>	profileServices;
	
	public HashMap<String, Object>	oAuthTokens;
	public HashMap<String, Object>	CMAUTHTokens;
	
	public DataHelper dh;
	
	public int alertCount;
	public int downloadCount;
	
	public ArrayList<Object> availableFeeds;
	public long availableFeedsLUD;
	public ArrayList<Object> menu;
	public ArrayList<Object> hpNews;
	public ArrayList<Object> webUIComponents;
	public ArrayList<Object> webUIToolbars;
	public ArrayList<Object> feeds;	
	public ArrayList<Object> adverts;		
	public ArrayList<Object> positionsFavourites;
	public ArrayList<Object> currentResources;	
	public ArrayList<Object> latestResources;	
	
	public HashMap<String,Object> locationMaps = new HashMap<String,Object>();
	public HashMap<String,Object> loccats;

	public long calendarLUD = 0l;
	public long calLUD = 0l;
	public long currentBgRetryTimeLength = 0l;

	public String profilesLastUpdated, rolesLastUpdated;
	
	public String appName;
	public String appIcon;
	public String androidMarketplaceUrl;
	
	public boolean doneUpgrade;
	public boolean firstRunWipeSinceUpgradeER;
	
	public String deviceToken;
	
	private String userAddress,	userPostCode,	userPropertyId,	userPropertyCategory;
	public String headerBackgroundStartColor,headerBackgroundMidColor,headerBackgroundEndColor,headerBackgroundDirection,headerSepColor,headerTextColor,backImage;
	public boolean isGeneralNotificationEnable, isAttendNotifcationEnable;
	
	public GoHomeListener mGoHomeListener;
	
	public AlertUpdateListener mAlertListUpdateListener, mAlertUpdateListener;
	
	private String webHost;
	public boolean hasUsedLDAPProfile;
	public boolean hasUsedOAuthProfile;
	public boolean hasShowAttendanceWelcomePage = false;
	private ArrayList<RegionBootstrap> beaconBootstraps;
	private BeaconManager beaconManager;
	private BeaconParser beaconParser;

	ArrayList<OnRetrieveCalendarRequestComplete> calendarRequestListeners = new ArrayList<OnRetrieveCalendarRequestComplete>();


	/**
	 * Callbacks for calendar retrieval, kept in calendarRequestListeners and removed with
	 * removeRetrieveCalendarListeners.
	 */
	public abstract static class OnRetrieveCalendarRequestComplete {
		public abstract void onRetrieveCalendarStarted();
		public abstract void onRetrieveCalendarComplete();
	}

	public void processPocketGuideItems(ArrayList<Object> items, String parentItemNo, String pgId, String pgSection){
		
		if(items!=null){
			
			// cnt is passed to insertPGItem as the item's position among its siblings.
			for(int cnt=0;cnt<items.size();cnt++){
				HashMap<String,Object> thisPgItem = (HashMap<String, Object>)items.get(cnt);
			
				if(thisPgItem.get("type").equals("menu")){
					// guideItems1 is made into a list because the recursive call below casts it to
					// ArrayList. If it is missing or of another type it becomes an empty list. If
					// it is a single map it becomes a one-element list holding that map's pgitem1.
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

						// The javascript entry is either a single map holding a url or a list of
						// URLs. Any other type gives an empty list, and nothing is stored.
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

			// When no response comes back, nothing is updated or saved.
			if (outputMap == null) {
				return;
			}
			
			// Only a returnStatus of type "S" records the read. The server's timestamp is used
			// when present, otherwise the local time sent in the request is used.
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
	
	public void refreshState(){

		// With a null or empty profileId, the in-memory lists keep their current contents.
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

	private Handler handler;

	private int retryCount = 0;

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
				// The parser is built and added only on the first run. Later runs keep the parser
				// list as it is.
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
					// Region names must be "major_minor", such as "100_7" for major 100 and minor
					// 7. Any other shape is skipped, and the whole string becomes the region's
					// unique id.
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
	 * This replaces the token map in memory only. Nothing is persisted until saveState runs.
	 */
	public void removeAllCMAUTHTokens(){
		CMAUTHTokens = new HashMap<String, Object>();
	}
	public void removeAllTokens(){
		if (oAuthTokens != null) {
			SharedPreferences prefs = getSharedPreferences("cmPrefs", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();

			// Each token key is removed from the preferences and from the map in the same pass.
			// Removing through the iterator avoids a ConcurrentModificationException.
			Iterator<Map.Entry<String,Object>> hmIt = oAuthTokens.entrySet().iterator();

			while (hmIt.hasNext()) {
				edit.remove(hmIt.next().getKey());
				hmIt.remove();
			}

			edit.apply();
		}
		// This runs even when oAuthTokens was null, so afterwards it is always an empty map.
		oAuthTokens = new HashMap<String, Object>();
	}
	public void removeGoHomeListener() {
		mGoHomeListener = null;
	}
	public void removeInsightWithId(final long insightId){
		// Negative ids are ignored.
		if (insightId >= 0){
			this.dh.deleteInsightWithId(insightId);
		}
	}
	public void removeItemFromCache(String image){

		//make sure that the folder exists (if there is no cache.. there is no file to delete)
		File cacheDir = Utils.GetFileCacheDir(getApplicationContext(), "cmImageCacheDir");
		if(!cacheDir.exists()){
			cacheDir.mkdirs();
		}

		String imageName = MimeTypeMap.getFileExtensionFromUrl(image);
		// The cached file name is the URL's String.hashCode plus its extension. A URL ending
		// "logo.png" whose hash is -4521 maps to "-4521.png", and a URL with no extension maps to
		// "-4521.".
		String imageHash = String.valueOf(image.hashCode());
		String localName = imageHash+"."+imageName;
		File localImage = new File(cacheDir,localName);
		if(localImage.exists()){
			try{
				// The result of delete is not checked, so a file that fails to delete stays in the
				// cache.
				localImage.delete();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	private ArrayList<OnBeaconInRangeListener> beaconInRangeListeners = new ArrayList<OnBeaconInRangeListener>();
	public void removeOnBeaconInRangeListener(OnBeaconInRangeListener listener){
		beaconInRangeListeners.remove(listener);
	}
	/**
	 * Removes a RetrieveCalendarListener from the list of RetrieveCalendarListeners
	 */
	public void removeRetrieveCalendarListeners(OnRetrieveCalendarRequestComplete calendarReadyListener) {
		OnRetrieveCalendarRequestComplete rcl;
		// Listeners are matched by reference, not by equals.
		for (int i = 0; i < calendarRequestListeners.size(); i++) {
			rcl = (OnRetrieveCalendarRequestComplete)calendarRequestListeners.get(i);
			if (rcl == calendarReadyListener) { 
				calendarRequestListeners.remove(i);
			}
		}
	}
	public void resetBeaconScanning(){

		// This does nothing until reinitBeaconMonitor has set up the manager and the bootstraps at
		// least once.
		if(beaconManager !=null && beaconBootstraps!=null){

			try {
				for(RegionBootstrap b : beaconBootstraps){
					b.disable();
				}

				// Existing bootstraps and foreground scanning are stopped before
				// setupBeaconMonitor starts monitoring again.
				beaconManager.disableForegroundServiceScanning();

				setupBeaconMonitor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void saveArrayListState(List<Object> aList, String objType, boolean compress) {
		try {
			Document savedArrayList = DocumentHelper.createDocument();
			Element alRoot = savedArrayList.addElement("root");
			HashMap<String,Object> alHashMap = new HashMap<String,Object>();
			// The list is wrapped in a map under objType, so the XML root holds a single child
			// named after objType.
			alHashMap.put(objType, aList);
			NetworkHelper.serialiseD4HashMap(alHashMap, alRoot);
			// write file
			this.writeChunkedFile(savedArrayList.asXML(), objType, compress);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void saveHashMapState(HashMap<String, Object> aHashMap, String objType, boolean compress) {
		try {
			Document savedHashMap = DocumentHelper.createDocument();
			Element hmRoot = savedHashMap.addElement("root");
			HashMap<String,Object> hmHashMap = new HashMap<String,Object>();
			// The map is wrapped under objType, in the same way as in saveArrayListState.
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
	 * This is synchronized so concurrent saves don't interleave. Preferences are written with
	 * apply, which does not wait for the disk write.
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
			// The device token is stored encrypted. If encryption throws, the old stored value
			// stays and the rest of the save carries on.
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

		
		// The user address fields are only written while there is no profile.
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
			
			// Each list is replaced by deleting this profile's rows and then inserting the current
			// items. A null list leaves its stored rows untouched.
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

		// Each structure is written as compressed XML under its own code, which is the name it is
		// read back by.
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

				// The 30 is the length of attNames. A key missing from studentDetails is passed as
				// null content.
				for (int i=0; i<30; i++){
					NetworkHelper.createdom4jElementWithContent(student, attNames[i], studentDetails.get(attNames[i]));
				}

			}
			sc.app = this;
			sc.dom4jpayload = d4payload;
			sc.url = cmApp.getBaseUrl(this) + "/createStudent";

			HashMap<String, Object> outputMap = sc.callService();

			// This returns false only when there is no response, an unrecognised response, or an
			// exception.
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
					return true;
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

	public void setAlerts(ArrayList<Alert> alerts){
		this.dh.removeAlerts(alerts);
	}

	public void setCMAUTHToken(String key, String newToken){
		// A null or empty token or key is ignored, and nothing is stored or saved.
		if ((newToken == null) || newToken.equals("")) {
			return;
		}

		if ((key == null) || key.equals("")) {
			return;
		}

		// The expiry is the token's exp claim as epoch milliseconds, stored as a string; a token
		// whose exp is 1,700,000,000 seconds gives "1700000000000".
		String newCMAUTHTokenExpiry = (new JWT(newToken)).getExpiresAt().getTime() + "";

		HashMap<String,Object> newCMAUTHTokenDict = new HashMap<String,Object>();
		newCMAUTHTokenDict.put("token", newToken);
		newCMAUTHTokenDict.put("expiryDate", newCMAUTHTokenExpiry);
		
		if (CMAUTHTokens != null) {
			// Entries are keyed by "_" plus the key, so key "abc" is stored under "_abc" and
			// lookups must add the same prefix.
			CMAUTHTokens.put("_" + key, newCMAUTHTokenDict);
		}
		else {
			CMAUTHTokens = new HashMap<String, Object>();
			CMAUTHTokens.put("_" + key, newCMAUTHTokenDict);
		}
		
		this.saveState();
	}
	
	

	

}
