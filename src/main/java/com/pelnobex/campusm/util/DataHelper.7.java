package com.pelnobex.campusm.util;

import android.content.ContentValues;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;
import com.pelnobex.councilm.object.ReportItPersonalDetail;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
* <h1>DataHelper</h1>
* The DataHelper is a class containing all the Sqlite specific db functionality
*
*/
public class DataHelper
{
    /**
     * One connection is shared by every method here; the prepared statements below are compiled
     * against it and reused on every call.
     */
    private SQLiteDatabase        database;

    /**
     * Each statement keeps its bindings between executions, so every insert method rebinds all
     * parameters before executeInsert to avoid carrying values over from the previous row.
     */
    private SQLiteStatement webCacheStatement;
	private SQLiteStatement positionStatement;
	private SQLiteStatement pgItemStatement;
	private SQLiteStatement pgContentStatement;
	private SQLiteStatement pgJsContentStatement;
	private SQLiteStatement pgCssStatement;
	private SQLiteStatement pgDevStatement;
	private SQLiteStatement pgJsStatement;
	private SQLiteStatement rssItemStatement;
	private SQLiteStatement startupDataStatement;
	private SQLiteStatement hpNewsStatement;
	private SQLiteStatement tutorialStatement;
	private SQLiteStatement validValueStatement;
	private SQLiteStatement positionActionStatement;
	private SQLiteStatement positionActionLocationStatement;
	private SQLiteStatement wsSearchSuggestionStatement;
	private SQLiteStatement profileAddressStatement;
	private SQLiteStatement moduleSettingStatement;
	private SQLiteStatement settingStatement;

	public long insertModuleSetting(String setting, String value){
		moduleSettingStatement.bindString(1, setting);
		moduleSettingStatement.bindString(2, value);
		return moduleSettingStatement.executeInsert();
	}
	
	public void insertPGCSS(String profileid, String menuCode, String css) {
		this.pgCssStatement.bindString(1,profileid);
		this.pgCssStatement.bindString(2,menuCode);
		this.pgCssStatement.bindString(3,css);
		this.pgCssStatement.executeInsert();
    }

	public void insertPGContent(String profileid,String menuCode, String content) {
		this.pgContentStatement.bindString(1, profileid);
		this.pgContentStatement.bindString(2,menuCode);
		this.pgContentStatement.bindString(3,content);
		this.pgContentStatement.executeInsert();
    }

	/**
	 * bindString does not accept null, so optional text fields are turned into "" before binding.
	 */
	public void insertPGDev(String profileid,String menuCode, String tField, String rgb) {
		if (tField == null) {
			tField = "";
		}
		if (rgb == null) {
			rgb = "";
		}
		this.pgDevStatement.bindString(1, profileid);
		this.pgDevStatement.bindString(2,menuCode);
		this.pgDevStatement.bindString(3,tField);
		this.pgDevStatement.bindString(4,rgb);
		this.pgDevStatement.executeInsert();
    }

	public void insertPGItem(String profileid,String menuCode, String itemNo, String title,
			String image, String icon,String link, String mimeType, int rank,  String displayStyle, String content) {

		// Every optional field is turned into "" because bindString does not accept null.
		// profileid is not covered and must be non-null.
		if (menuCode == null) {
			menuCode = "";
		}
		if (itemNo == null) {
			itemNo = "";
		}
		if(icon==null){
			String icn = "";
			icon = icn;
		}
		if(link==null){
			String lnk = "";
			link = lnk;
		}
		if(content==null){
			String cntnt = "";
			content = cntnt;
		}
		if (image == null) {
			String img =  "";
			image = img;
		}
		if (title == null) {
			String ttl = "";
			title = ttl;
		}
		if (mimeType == null) {
			String typ = "";
			mimeType = typ;
		}
		if (displayStyle == null) {
			String ds = "";
			displayStyle = ds;
		}
		this.pgItemStatement.bindString(1, profileid);
		this.pgItemStatement.bindString(2, menuCode);
		this.pgItemStatement.bindString(3, itemNo);
		this.pgItemStatement.bindString(4, title);
		this.pgItemStatement.bindString(5,image);
		this.pgItemStatement.bindString(6, icon);
		this.pgItemStatement.bindString(7, link);
		this.pgItemStatement.bindString(8,mimeType);
		// rank is an int but is bound as a double.
		this.pgItemStatement.bindDouble(9,rank);
		this.pgItemStatement.bindString(10, displayStyle);
		this.pgItemStatement.bindString(11, content);
		this.pgItemStatement.executeInsert();
    }

	public void insertPGJS(String profileid,String menuCode, String content) {
		if (content == null) {
			content = "";
		}
		this.pgJsStatement.bindString(1,profileid);
		this.pgJsStatement.bindString(2,menuCode);
		this.pgJsStatement.bindString(3,content);
		this.pgJsStatement.executeInsert();
    }

	public void insertPGJSContent(String profileid, String menuCode, String content) {
		this.pgJsContentStatement.bindString(1,profileid);
		this.pgJsContentStatement.bindString(2,menuCode);
		this.pgJsContentStatement.bindString(3,content);
		this.pgJsContentStatement.executeInsert();
    }

	/**
	 * Both tables are emptied before the transaction starts, so the deletes are committed even if
	 * the inserts later fail. The result is a full replacement of all stored position actions for
	 * every profile.
	 */
	public void insertPositionAction(String profileid, ArrayList<HashMap<String,Object>> positionActions){
		database.delete("positionAction", null, null);
		database.delete("positionActionLocation", null, null);
		database.beginTransaction();
		String[] keys = {"profileid","locRef","image", "url", "description", "displayDes", "displayImg", "positionCode"};
		// Each action writes one location row keyed by its locRef and one action row. The keys
		// array order must match the parameter order of positionActionStatement, since parameter
		// y+1 takes keys[y].
		for(int x=0;x<positionActions.size();x++){
			HashMap<String, Object> perRow=positionActions.get(x);
			String lRef= (String)perRow.get("locRef");
			for(int y=0; y<keys.length; y++){
				if(keys[y].equals("profileid"))
					positionActionStatement.bindString(y+1, profileid);
				else
					positionActionStatement.bindString(y+1, perRow.get(keys[y])!=null?(String)perRow.get(keys[y]):"");
			}
			HashMap<String, String> pos = (HashMap<String, String>)perRow.get("position");
			if(pos != null){
				positionActionLocationStatement.bindString(1, lRef);
				positionActionLocationStatement.bindString(2, pos.get("desc")!=null?pos.get("desc"):"");
				positionActionLocationStatement.bindString(3, pos.get("img")!=null?pos.get("img"):"");
				positionActionLocationStatement.executeInsert();
			} else {
				// without position details the location reference doubles as description
				positionActionLocationStatement.bindString(1, lRef);
				positionActionLocationStatement.bindString(2, lRef);
				positionActionLocationStatement.bindString(3, "");
				positionActionLocationStatement.executeInsert();
			}
			positionActionStatement.executeInsert();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void insertPositions(ArrayList<Object> positions, String profileid) {
		database.beginTransaction();
		for (int x=0;x<positions.size();x++){
    		HashMap perRow=(HashMap)positions.get(x);
    		String[] keys = {"posCode","desc","note","img","imgIcon",
	        		"mapCode","locCatDesc","locCode","locRef","latitude","longitude","order","houseName","houseNo","flat",
	        		"streetName","town","district","county","postCode","beaconUdid", "beaconMajor","beaconMinor","beaconAttendance",
	        		"beaconWebservice","beaconWebserviceFrequency","beaconTouchpoint", "beaconTouchpointFrequency", "showOnMap"};
    		
    		// The bound 29 is the length of keys above, so the two must change together. Absent
    		// keys are filled with "" so that the casts, equals("Y") checks and bindString calls
    		// below never meet null.
    		for(int z=0;z<29;z++){
    			if(perRow.get(keys[z])==null){
    				perRow.put(keys[z], "");
    			}
    		}
    		positionStatement.bindString(1, profileid);
    		positionStatement.bindString(2,(String)perRow.get("posCode"));
    		positionStatement.bindString(3,(String)perRow.get("desc"));
    		positionStatement.bindString(4,(String)perRow.get("note"));
    		positionStatement.bindString(5,(String)perRow.get("img"));
    		positionStatement.bindString(6,(String)perRow.get("imgIcon"));
    		positionStatement.bindString(7,(String)perRow.get("mapCode"));
    		positionStatement.bindString(8,(String)perRow.get("locCatDesc"));
    		positionStatement.bindString(9,(String)perRow.get("locCode"));
    		positionStatement.bindString(10,(String)perRow.get("locRef"));
    		positionStatement.bindString(11,(String)perRow.get("latitude"));
    		positionStatement.bindString(12,(String)perRow.get("longitude"));
    		// order must hold a numeric string. The empty string filled in above for a missing
    		// value makes Long.parseLong throw NumberFormatException, which leaves the open
    		// transaction without setTransactionSuccessful.
    		positionStatement.bindLong(13, Long.parseLong((String)perRow.get("order")));
    		positionStatement.bindString(14,(String)perRow.get("houseName"));
    		positionStatement.bindString(15,(String)perRow.get("houseNo"));
    		positionStatement.bindString(16,(String)perRow.get("flat"));
    		positionStatement.bindString(17,(String)perRow.get("streetName"));
    		positionStatement.bindString(18,(String)perRow.get("town"));
    		positionStatement.bindString(19,(String)perRow.get("district"));
    		positionStatement.bindString(20,(String)perRow.get("county"));
    		positionStatement.bindString(21,(String)perRow.get("postCode"));
    		positionStatement.bindString(22,(String)perRow.get("beaconUdid"));
    		positionStatement.bindString(23,(String)perRow.get("beaconMajor"));
    		positionStatement.bindString(24,(String)perRow.get("beaconMinor"));
    		// Beacon flags are stored as 1 only for the exact value "Y"; anything else, including
    		// "", stores 0.
    		positionStatement.bindLong(25, ((String)perRow.get("beaconAttendance")).equals("Y") ? 1 : 0);
    		positionStatement.bindLong(26, ((String)perRow.get("beaconWebservice")).equals("Y") ? 1 : 0);
    		positionStatement.bindString(27,(String)perRow.get("beaconWebserviceFrequency"));
    		positionStatement.bindLong(28, ((String)perRow.get("beaconTouchpoint")).equals("Y") ? 1 : 0);
    		positionStatement.bindString(29,(String)perRow.get("beaconTouchpointFrequency"));
    		// Only the literal "false" hides a position from the map. Any other value, including
    		// "", stores 1.
    		if (perRow.containsKey("showOnMap")) {
				if ("false".equals(perRow.get("showOnMap"))) {
					positionStatement.bindLong(30, 0);
				} else {
					positionStatement.bindLong(30, 1);
				}
			} else {
				positionStatement.bindLong(30, 1);
			}
    		// Beacon ids are written inside the same transaction as the positions, before this
    		// row's own executeInsert.
    		if (perRow.containsKey("beaconIds")) {
    			// a single beacon id arrives as a map, several as a list
    			HashMap<String,Object> beaconIdsHolder = (HashMap<String, Object>) positions.get(x);
    			ArrayList<String> beaconIdsList = new ArrayList<String>();
    			if (beaconIdsHolder.get("beaconIds") instanceof HashMap) {
    				beaconIdsList.add((String)((HashMap)beaconIdsHolder.get("beaconIds")).get("beaconId"));
    			} else {
    				beaconIdsList = (ArrayList<String>) beaconIdsHolder.get("beaconIds");
    			}
    			for(int y=0; y<beaconIdsList.size(); y++){
    				String beacon = beaconIdsList.get(y);
    				insertBeaconID((String)perRow.get("beaconUdid"), (String)perRow.get("beaconMajor"),
    						(String)perRow.get("beaconMinor"), beacon, profileid);
    			}
    		}
			this.positionStatement.executeInsert();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
    }


	/**
	 * The user server email may be null and is stored as "". The other text fields go straight to
	 * bindString and must be non-null.
	 */
	public void insertProfileAddress(ProfileAddress pa) {
		this.profileAddressStatement.bindString(1, pa.getProfileid());
		this.profileAddressStatement.bindString(2, pa.getPropertyid());
		this.profileAddressStatement.bindString(3, pa.getUser_server_email() == null ? "" : pa.getUser_server_email());
		this.profileAddressStatement.bindString(4, pa.getAddress());
		this.profileAddressStatement.bindString(5, pa.getPostcode());
		this.profileAddressStatement.bindLong(6, pa.isNotRealAddress()?1:0);
		this.profileAddressStatement.bindString(7, pa.getPropertyCategory());

		long rowid = this.profileAddressStatement.executeInsert();
		Dbg.i("DATAHELPER","row inserted into "+rowid+"with profileID "+pa.getProfileid());
	}

	/**
	 * A negative id marks an item that has no stored row yet. The return value is the new rowid
	 * from insert, or the row count from update.
	 */
	public long insertQueueItem(QueueItem queueItem){
		long res = -1;
		if(queueItem.getId() < 0)
			res= this.database.insert("uploadQueue", null, queueItem.toContentValues());
		else
			res= this.database.update("uploadAttendance",
									queueItem.toContentValues(),
									"_id = ?",
									new String[]{""+queueItem.getId()});
		return res;
	}

	/**
	 * Parent row ids returned by insert become the foreign keys of the children. With the
	 * categories ["A" with 2 entries], entry rows get categoryId = A's rowid, and options get that
	 * entry's rowid. insert returns -1 when a row fails, and that value is then passed on as the
	 * parent id.
	 */
	public void insertReportCategories(ArrayList<ReportItCategory> categories){
		// A null list writes nothing and opens no transaction.
		if(categories != null){
        	this.database.beginTransaction();
        	long catRowId=0, entryRowId=0;
        	for (ReportItCategory category : categories) {
        		catRowId = this.database.insert("reportItCategory", null, category.toContentValues());
        		for (ReportItEntry entry : category.getEntries()) {
        			entry.setCategoryId((int) catRowId);
        			entryRowId = this.database.insert("reportItEntry", null, entry.toContentValues());
        			for (ReportItOption option : entry.getOptions()) {
        				option.setEntryId((int) entryRowId);
        				this.database.insert("reportItOption", null, option.toContentValues());
        			}
        			for (ReportItPersonalDetail personalDetails : entry.getPersonalDetails()) {
        				personalDetails.setEntryId((int) entryRowId);
        				this.database.insert("reportItPersonalDetail", null, personalDetails.toContentValues());
        			}
        		}
        	}
        	this.database.setTransactionSuccessful();
        	this.database.endTransaction();
        }
	}

	/**
	 * All text arguments must be non-null, because they go straight to bindString. rank is
	 * unboxed, so it must be non-null as well.
	 */
	public void insertRssItem(String rssCode, String title, Integer rank, String link, String description, String pubDate, String author, String imageURL, String category){
		this.rssItemStatement.bindString(1, rssCode);
		this.rssItemStatement.bindString(2, title);
		this.rssItemStatement.bindDouble(3, rank);
		this.rssItemStatement.bindString(4, link);
		this.rssItemStatement.bindString(5, description);
		this.rssItemStatement.bindString(6, pubDate);
		this.rssItemStatement.bindString(7, author);
		this.rssItemStatement.bindString(8, imageURL);
		this.rssItemStatement.bindString(9, category);
		this.rssItemStatement.executeInsert();
	}

	/**
	 * Null or empty terms are ignored. An empty menuCode is stored as null. Any matching earlier
	 * row is deleted first, so a term is kept once and re-added as the newest row.
	 */
	public void insertSearchHistory(String searchTerm, String profileId, String menuCode) {

		if(searchTerm == null) return;
		if(searchTerm.equals("")) return;
		if (menuCode != null && menuCode.equals("")) menuCode = null;

		removeSearchTermIfExists(searchTerm, profileId, menuCode);

		ContentValues contentValues = new ContentValues();
		contentValues.put("searchTerm", searchTerm);
		contentValues.put("menuCode", menuCode);
		contentValues.put("profileId", profileId);
		this.database.insert("searchSuggestions", null, contentValues);
	}

	public void insertSetting(String name, long value, String profileid, String appId){
    	this.settingStatement.bindString(1, name);	
    	this.settingStatement.bindLong(2, value);	
    	this.settingStatement.bindString(3, profileid);
    	this.settingStatement.bindString(4, appId);
    	this.settingStatement.executeInsert();    	
    }

	/**
	 * keys lists the statement's columns in parameter order, so key x binds to parameter x+1.
	 * Missing keys are stored as SQL NULL, not as "". A null map inserts nothing.
	 */
	public void insertStartupData(HashMap<String, String> perRow){
		if(perRow == null) return;
		String[] keys = {"profileid","menuLastUpdated","hpNewsLastUpdated","advertsLastUpdated","webUILastUpdated",
			"webHost","aboutMenu","mapsLastUpdated","latestMapsLastUpdated","locationsLastUpdated",
			"latestLocationsLastUpdated", "pocketGuideLastUpdated", "latestPocketGuideLastUpdated",
			"webUIToolBarLastUpdated", "rssLastUpdated", "currentResourcesLastUpdated", "resourcesLastUpdated",
			"v3BGroundImage","v3BGroundImageLastUpdated","v3GridImage","v3GridImageLastUpdated","v3ListImage",
			"v3ListImageLastUpdated","v3HeaderImage","v3HeaderImageLastUpdated","v3HeaderLogoImage",
			"v3HeaderLogoImageLastUpdated", "servicesLastUpdated", "notificationLastUpdated", "coloursLastUpdated",
			"hpiImage", "hpiLastUpdated", "spiImage", "spiLastUpdated", "hmpiImage", "hmpiLastUpdated",
			"receiveAlerts", "receiveAlertsMessage", "headerBackgroundStartColor", "headerBackgroundMidColor", 
			"headerBackgroundEndColor", "headerBackgroundDirection", "headerBannerSepColor", "feedIndicatorColor", 
			"tileSepColor", "alertCountTextColor", "menuButtonStartColor", "menuButtonMidColor", "menuButtonEndColor", 
			"menuButtonDirection", "backImage", "recentsImage", "headerLogoImage","headerTextColor", "menuButtonTextColor", 
			"subHeaderStartColor", "subHeaderMidColor", "subHeaderEndColor", "subHeaderDirection", "subHeaderTextColor", 
			"searchImage", "adRotate","adRandom", "adRssDuration", "positionActionLastUpdated","web2DataLastUpdated", 
			"web2ProfileDataLastUpdated", "web2Data", "tileStyle", "profileWeb2Data", "profileTileStyle", 
			"searchSuggestionsLastUpdated", "homepageCodeLastUpdated", "favouritesLastUpdated", 
			"lastFavouritesUpdateDate", "doNotRunNonAppQR", "doNotRunNonAppQRMsg", "distanceSetting", "isPushTTCheckin",
			"attendanceAutoDefault", "attendanceAutoVisible", "attendanceAutoFlush", "attendanceHistoryVisible",
			"moduleSettingsLastUpdated","personalisationEnabled","personConfigJson","personalisationLastUpdated",
			"rolesLoadFailed", "defaultMapCode", "showBlendedViewInCalendar", "iosColor", "iBeaconTouchpointsEnabled"};
		for(int x=0; x<keys.length; x++){
			if (perRow.get(keys[x]) == null) {
				this.startupDataStatement.bindNull(x+1);
			} else {
				this.startupDataStatement.bindString(x+1, perRow.get(keys[x]));
			}
		}
		this.startupDataStatement.executeInsert();
	}
	
	/**
	 * Flows are committed in their own transaction. Their strings and services are collected and
	 * written afterwards by separate calls, so a failure there leaves the flows already stored.
	 * The method always returns true.
	 */
	public boolean insertStartupFlows(ArrayList<StartupFlow> startupFlows){
		ArrayList<FlowString> flowStrings = new ArrayList<FlowString>();
		ArrayList<FlowService> flowServices = new ArrayList<FlowService>();

		this.database.beginTransaction();
		for (int x=0; x<startupFlows.size(); x++) {
			this.database.insert("startupFlows", null, startupFlows.get(x).toContentValues());

			ArrayList<FlowString> flowStringsBuff = startupFlows.get(x).getFlowStrings();
			ArrayList<FlowService> flowServicesBuff = startupFlows.get(x).getFlowServices();
			flowStrings.addAll(flowStringsBuff);
			flowServices.addAll(flowServicesBuff);
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
		insertFlowStrings(flowStrings);
		insertFlowServices(flowServices);
        return true;
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave their bindings on the shared
	 * tutorialStatement.
	 */
	public synchronized void insertTutorial(String menuCode, boolean shownInSettings, int tutorialVersion, String profileID) {
        this.tutorialStatement.bindString(1, menuCode);
        this.tutorialStatement.bindLong(2, shownInSettings?1: 0);
        this.tutorialStatement.bindLong(3, tutorialVersion);
        this.tutorialStatement.bindString(4, profileID);
        this.tutorialStatement.executeInsert();
	}

	public void insertValidValue(String profileid, String type, String code, String short_description) {
		this.validValueStatement.bindString(1, profileid);
		this.validValueStatement.bindString(2, type);
		this.validValueStatement.bindString(3, code);
		this.validValueStatement.bindString(4, short_description);
		this.validValueStatement.executeInsert();
	}

	/**
	 * All suggestions are inserted in one transaction. The same menuCode is bound for every row.
	 */
	public void insertWSSearchSuggestions(String profileid, String menuCode, ArrayList<String> suggestions){
		this.database.beginTransaction();
		for(String suggestion: suggestions){
			wsSearchSuggestionStatement.bindString(1, profileid);
			wsSearchSuggestionStatement.bindString(2, menuCode);
			wsSearchSuggestionStatement.bindString(3, suggestion);
			wsSearchSuggestionStatement.executeInsert();
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
	}

	public long insertWebCache(String cache_type, String cache_name, String cache, String last_updated) {
		this.webCacheStatement.bindString(1, cache_type);
		this.webCacheStatement.bindString(2, cache_name);
		this.webCacheStatement.bindString(3, cache);
		this.webCacheStatement.bindString(4, last_updated);
		return this.webCacheStatement.executeInsert();
	}

	/**
	 * profileid always comes from the argument, not from the item map. sortOrder must be a numeric
	 * string, or Long.parseLong throws inside the open transaction. Other missing fields are
	 * stored as NULL.
	 */
	public void inserthpNewsItems(String profileId, ArrayList<Object> hpNewsItems){
		this.database.beginTransaction();
		for (int x=0;x<hpNewsItems.size();x++){
			HashMap hpNewsItem=(HashMap)hpNewsItems.get(x);
			String keys[]= {"profileid","dateTimeUpdated","message","newsId","sortOrder", "rssLink"};
			for (int y=0; y<keys.length; y++){
				if(keys[y].equals("sortOrder"))
					this.hpNewsStatement.bindLong(y+1, Long.parseLong((String)hpNewsItem.get(keys[y])));
				else if (keys[y].equals("profileid"))
					this.hpNewsStatement.bindString(y+1, profileId);
				else if(hpNewsItem.get(keys[y])==null)
					this.hpNewsStatement.bindNull(y+1);
				else{	
					this.hpNewsStatement.bindString(y+1, (String)hpNewsItem.get(keys[y]));
				}
			}
			this.hpNewsStatement.executeInsert();
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
	}
	
	public void removeAdvertsItems(String profileid){
		this.database.delete("advertsitems", "profileid = ?", new String[]{String.valueOf(profileid)});	
	}
	
	/**
	 * A null list clears every alert. An empty list deletes nothing. Otherwise alerts are removed
	 * one by one by code, in a single transaction.
	 */
	public void removeAlerts(ArrayList<Alert> alerts){
		if(alerts != null){
			this.database.beginTransaction();
			for(Alert alert : alerts){
				String[] params = {alert.getCode()};
				String where = "_code= ?";
				this.database.delete("userAlerts", where, params);
			}
			this.database.setTransactionSuccessful();
			this.database.endTransaction();
		} else {
			this.database.delete("userAlerts", null, null);
		}
	}
	
	public void removeAllFeeds(String profileid){
    	String[] params = {profileid};
    	String where = "profileid = ?";
    	this.database.delete("feedsitems", where, params);
	}
	
	public void removeAllFlowSchools() {
		this.database.delete("flowSchool", null, null);
	}

	public void removeAllProfileAddress(){
		this.database.delete("profileAddress", null, null);
	}

	/**
	 * The ref is read first because its id is needed to delete its check-in items after the ref
	 * row itself is gone. If no ref exists, nothing is deleted.
	 */
	public void removeAttendanceCheckInRef(String profileid) {
		AttendanceCheckinRef attendanceCheckinRef = getAttendanceRef(profileid);
		if(attendanceCheckinRef != null) {
			String[] params = {profileid};
			String whereClause = "_profileID = ?";
			this.database.delete("attendanceCheckinRef", whereClause, params);
			removeAttendanceCheckinItems(attendanceCheckinRef.getId());
		}
	}

	public int removeAttendanceCheckinItems(long refID) {
		String where_clause = "_refID = ?";
		String[] params = {String.valueOf(refID)};
		return this.database.delete("attendanceCheckin", where_clause, params);
	}

	public boolean removeAttendancePreferences(String profileid){
		String[] params = {profileid};
		String whereClause = "profileId = ?";
		return this.database.delete("attendanceAutoCheckIn", whereClause, params) > 0;
	}
	
	/**
	 * A negative id means the item was never stored, so no delete is run. Returns true only when a
	 * row was removed.
	 */
	public boolean removeAttendanceQueueItem(AttendanceQueueItem attendanceQueueItem){
		if(attendanceQueueItem.getId() < 0) return false;
		return this.database.delete("uploadAttendance",
                    			"_id = ?",
								new String[]{""+attendanceQueueItem.getId()}) > 0;
	}

	public void removeBeaconSeenTimes() {
		this.database.delete("beaconLastSeen", null, null);
	}

    public void removeCurrentResources(String profileid){
    	this.database.delete("currentresources", "profileid = ?", new String[]{String.valueOf(profileid)});	
	}

    public void removeFeedCode(String feedcode){
    	this.database.delete("rsscache", "feedcode = ?", new String[]{String.valueOf(feedcode)});	
	}

	public void removeFeedsItems(String profileid){
		this.database.delete("feedsitems", "profileid = ?", new String[]{String.valueOf(profileid)});	
	}

	public void removeFlowSchool(School school) {
		String where = "_id = ?";
		String[] params = {school.getId()};
		this.database.delete("flowSchool", where, params);
	}

    public void removeLatestResources(String profileid){
    	this.database.delete("latestresources", "profileid = ?", new String[]{String.valueOf(profileid)});	
    }

	/**
	 * With a null profileid, the matching menu items are removed for every profile. Returns the
	 * number of rows deleted.
	 */
	public int removeMenuItems(String menuRefCode, String profileid){
		String[] whereArgs = {menuRefCode};
    	String whereClause = "menuRefCode = ?";
    	if(profileid != null){
    		whereArgs = new String[] {menuRefCode, profileid};
    		whereClause = "menuRefCode = ? and profileid = ?";
    	}
    	return this.database.delete("menuitems", whereClause, whereArgs);
	}

	public void removeNotifiedEventRefs() {
		this.database.delete("_attendanceNotificationRecord", null, null);
	}

	public void removeProfileAddress(String propertyid){
		String[] params = {propertyid};
		String where = "profileId=?";
		this.database.delete("profileAddress", where, params);
	}

	/**
	 * A negative id means the item was never stored, so no delete is run. Returns true only when a
	 * row was removed.
	 */
	public boolean removeQueueItem(QueueItem queueItem){
		if(queueItem.getId() < 0) return false;
		return this.database.delete("uploadQueue",
									"_id = ?",
									new String[]{""+queueItem.getId()}) >0;
	}

	public boolean removeSearchTermIfExists(String searchTerm, String profileId, String menuCode){
        //search the data base for the term, menu code and profile id
        //if exists remove the row.
		String[] params = {searchTerm, profileId, menuCode};
		String where = "searchTerm = ? AND profileId = ? AND menuCode = ?";
        return this.database.delete("searchSuggestions", where, params) > 0;
    }

}
