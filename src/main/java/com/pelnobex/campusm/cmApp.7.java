package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.object.DownloadingFlag;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.councilm.object.ProfileAddress;
import app.helpers.AppHelpers;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class cmApp extends Application implements BootstrapNotifier {

    public static HashMap<String,String> languagePack = null;
	public static DownloadingFlag resourceDownloading = new DownloadingFlag();
	public HashMap<String, Object> profileServices;
	public HashMap<String, Object> oAuthTokens;
	public HashMap<String,String> startupData;
	public ArrayList<Object> profileGroups;
	public ArrayList<Object> positionsFavourites;
    public ArrayList<Object> currentResources;
    public ArrayList<Object> latestResources;

    public String password;
	public String profileId;
	public String personId;

    private String notificationAction = "";
    private String notificationData = "";
    private String notificationCategory = "";
    private String userPostCode;
    private String userAddress;
    private String userPropertyId;
    private String userPropertyCategory;

	public RecentManager recentManager;
	public FileManager fm;
	private GoogleApiClient googleApiClient;
	private boolean connected = false;
    private boolean attendanceEnabled = false;
    private boolean currentlyInForeground = false;
    public boolean ATM2_ENABLED = false;
    private ArrayList<Beacon> beaconList = new ArrayList<Beacon>();

    UploadQueueService uploadQueueService;
    public DataHelper dh;

	/**
	 * Only the current profile's services are searched, whatever pUserId belongs to. The loop does
	 * not stop on a match, so the last service with that userid wins. Returns null when none
	 * match.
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
					// The SSO host and the GET flag are copied only as a pair. The OAuth keys are
					// always put, possibly with null values, so containsKey is true even when get
					// returns null.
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
	  * Fetches the favourites over the network and posts any error dialogs through runOnUiThread,
	  * so it is meant to be called off the UI thread. A null response means no connection: it
	  * returns without touching the favourites, the stored date or the saved state.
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
                // A dialog on a finishing activity cannot be shown, so the fault is dropped
                // instead.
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

                // The positions arrive either as a list or, for a single entry, as a map holding
                // the item under "pitem". That single item is wrapped into a one-item list. When
                // the positions are absent, the result is an empty list rather than null.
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
            
            // This also runs when the response had none of the three expected keys. In that case
            // the date is stamped while positionsFavourites keeps its old value.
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
	  * Rewrites each group's "profiles" in place into an ArrayList. A single entry stored under
	  * "profile" or "HashMap" becomes a one-item list, and anything else becomes an empty list.
	  * The later lookups in this class cast "profiles" straight to ArrayList, so they rely on this
	  * call having run first.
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
		            // Reads the list back from the group so both branches continue with the
		            // normalised value. Groups after the matching one are left as they were,
		            // because the method returns on the first match.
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
	 
	 public ArrayList<Beacon> getInteractiveBeacons() {
	      return beaconList;
	    }

	 public String getLanguageIDByProfileID(String pProfileId) {
	        // Besides finding the group id, this call normalises that group's "profiles", which
	        // makes the ArrayList cast below hold for the matched group.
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
	  * Each of maps, locations, pocket guide and resources adds at most 1, so the result is 0 to
	  * 4. A section counts only when both dates are present, both parse, and the remote date is
	  * strictly later. Equal dates count 0.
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
	            localDate = DateHelper.getCalFromString(this.startupData.get("resourcesLastUpdated"));
	            remoteDate = DateHelper.getCalFromString(this.startupData.get("currentResourcesLastUpdated"));

	            if(localDate != null && remoteDate != null) {
	                if(remoteDate.getTimeInMillis() > localDate.getTimeInMillis()) {
	                    result = result + 1;
	                }
	            }
	        }
	        return result;
	    }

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
	  * The break only leaves the inner loop, and the outer loop keeps scanning the other groups.
	  * Returns null when nothing matches.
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
	  * Group ids are compared ignoring case. A null groupId returns null without scanning.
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

	 public String getResourceCachPath(final String url) {
	        final File cacheDir = Utils.GetFileCacheDir(this.getApplicationContext(), null);
	        if(!cacheDir.exists()) {
	            cacheDir.mkdirs();
	        }
	        // The cache file name is the text after the last '/'. For example,
	        // ".../docs/guide.pdf" becomes "guide.pdf", and a URL with no '/' is used whole. Two
	        // URLs ending in the same name share one cache file.
	        final String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
	        final File f = new File(cacheDir, fileName);

	        return f.getAbsolutePath();
	    }

	 /**
	  * Only removes a cached file when the local "lastUpdated" is later than the remote one, and
	  * logs that removal to the database. Both lists are matched by "id". Any exception here
	  * leaves the downloading flag set to true.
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

	                                // This line assumes both strings parse. A null Calendar from
	                                // DateHelper would throw here.
	                                if(localDate.getTimeInMillis() > remoteDate.getTimeInMillis()) {
	                                    removeItemFromCache(url);

	                                    String lastUpdatedStr = this.startupData.get("resourcesLastUpdated");
	                                    // Locale.UK fixes the month abbreviations no matter what
	                                    // the device locale is, so rows written to the database
	                                    // read the same on every device.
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
	                // Requires "resourcesLastUpdated" to be present, because new String(null)
	                // throws. Once this copy is made, the resources pair counted in
	                // getNumberOfDownload is equal and adds 0.
	                String latestLastUpdated = new String(this.startupData.get("resourcesLastUpdated"));
	                this.startupData.put("currentResourcesLastUpdated", latestLastUpdated);
	                // This is a shallow copy. Later changes to latestResources' list do not change
	                // currentResources, but the resource maps inside are shared.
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
	  * Services are stored under "_" plus the profile id, so profile "12" is looked up as "_12".
	  * When the key is absent, a new empty list is returned so callers can iterate without a null
	  * check. Additions to that list are not kept.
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
	  * Returns null if any argument is null or empty, if no token is cached, or if the token has
	  * expired. An expiryDate of 0 or below means the token never expires. The expiryDate must
	  * hold a numeric millisecond string, because parseLong sits outside the try and throws
	  * otherwise.
	  */
	 public HashMap<String, Object> getToken(String serviceID, String scope, String type) {
	        HashMap<String,Object> token = null;
	        if(serviceID != null && !serviceID.equals("") && scope != null && !scope.equals("") && type!=null && !type.equals("")) {
	            String id = AppHelpers.concatThree(scope, type, serviceID);
	            if(oAuthTokens != null) {
	                token = (HashMap<String,Object>) this.oAuthTokens.get(id);
	                if(token != null) {
	                    long expiryDate = Long.parseLong((String) token.get("expiryDate"));
	                    if(expiryDate > 0 && expiryDate < System.currentTimeMillis()) {
	                        // token has expired!
	                        return null;
	                    }
	                    // The token secret is kept encrypted in "cmPrefs" under "campusMOA" plus
	                    // the id. It is written into the cached map itself, so the entry in
	                    // oAuthTokens gains the clear "token" as well. If decryption fails, the
	                    // map keeps whatever "token" it held before.
	                    try {
	                        SharedPreferences cmPref =this.getSharedPreferences("cmPrefs", 0);
	                        String tk = EncryptionHelper.decryptText(cmPref.getString("campusMOA"+id, ""));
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
        return this.uploadQueueService;
    }

    /**
     * The stored address for the current profile takes precedence. The cached userAddress is used
     * only when there is no profile id or no stored address. The result is "" when neither exists
     * and never null.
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
     * This follows the same precedence as getUserAddress, but fetches the stored address once.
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
	  * Uses the same name rule as getResourceCachPath, so the two agree on which file stands for a
	  * URL. Creating the cache directory is a side effect of calling this.
	  */
	 public boolean hasResourceDownloaded(final String url) {
		 final File cacheDir = Utils.GetFileCacheDir(this.getApplicationContext(), null);
		 if(!cacheDir.exists()) {
			 cacheDir.mkdirs();
		 }
		 final String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
		 final File f = new File(cacheDir, fileName);

		 return f.exists();
	 }

	 /**
	  * The profiles here may not be normalised yet. A non-list value is wrapped, and a map holding
	  * "profile" is unwrapped, before checking for "startupFlows".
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
	  * Returns the menu's only item when that item is of type "section". Otherwise it returns
	  * null, including when the profile has no items at all.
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
	 
}
