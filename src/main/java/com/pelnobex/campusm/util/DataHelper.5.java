package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.database.Cursor;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;
import com.pelnobex.councilm.object.ReportItPersonalDetail;
import com.pelnobex.councilm.object.StartupFlow;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DataHelper {
	private SQLiteDatabase database; // The reference to the database
	private SQLiteStatement insertStatement;
	private SQLiteStatement updateStatement;
	private SQLiteStatement cachedStatement;
	private SQLiteStatement queryStatement;
	private SQLiteStatement deleteStatement;
	private SQLiteStatement advertStatement;

	// Returns the address stored for the given profile, or null if there is none

	public ProfileAddress getProfileAddress(String profileId) {

		ProfileAddress ret = null;

		Cursor temp = database.query("profileAddress", new String[] {
				"profileId", "propertyId", "email", "address", "postCode",
				"noAddress", "propertycategory" }, "profileId=?",
				new String[] { profileId }, null, null, null, null);
		// moveToFirst returns false on an empty result, so null is returned. When several rows
		// match, each one overwrites the last and the final row wins.
		if (temp.moveToFirst()) {
			while (!temp.isAfterLast()) {

				String propertyId = temp.getString(1);

				String email = temp.getString(2);

				String address = temp.getString(3);

				String postCode = temp.getString(4);

				// Any nonzero stored value counts as true; only 0 means the profile has an
				// address.
				boolean noAddress = temp.getLong(5) == 0 ? false : true;

				String propertyCat = temp.getString(6);

				ret = new ProfileAddress(profileId, propertyId, email, address,
						postCode, noAddress, propertyCat);
				temp.moveToNext();
			}

		}
		temp.close();

		return ret;
	}

	
	/*
	 * This function returns all the queue items in the queue store in order of oldest to youngest
	 * 
	 * @return ArrayList all queue items in oldest to youngest order
	 * 
	 */
	public ArrayList<QueueItem> getQueueItems() {
		ArrayList<QueueItem> retList = new ArrayList<QueueItem>();
		Cursor temp = database.query("uploadQueue",
				null, null, null, null, null,
				"_addedDate ASC");
		// Items are ordered by _addedDate ascending, oldest first. Each QueueItem reads its own
		// fields from the cursor row it is given.
		if (temp.getCount() > 0) {
			temp.moveToFirst();
			while (!temp.isAfterLast()) {
				retList.add(new QueueItem(temp));				
				temp.moveToNext();
			}		
		}
		temp.close();
		return retList;
	}
	
	
	/**
	 * Used to find all nested/pocket guide menu items beginning with a parent itemNo
	 */
	public ArrayList<Object> getRecursivePocketGuideSearchByItemNo(String profileId,String menuCode,String keywords){
		ArrayList<Object> ret = new ArrayList<Object>();
		// Each public search sanitises the keywords once before they reach the item lookups.
		keywords = sanitiseKeywords(keywords);
		
		ArrayList<Object> childObjects = new ArrayList<Object>();
		// Results hold only the child items found for each item returned by this lookup, not the
		// items themselves.
		ArrayList<Object> objects = this.getPGItemsFromItemNo(profileId, menuCode, keywords);
	
		for(Object o:objects){
			HashMap<String,Object> obj = (HashMap<String,Object>)o;
			childObjects.addAll(this.getRecursivePocketGuideSearchByParentItemNo((String)obj.get("itemNo"), menuCode, keywords));
		}
		ret.addAll(childObjects);
		return ret;
	}
	
	/**
	 * Used to retrieve the menu items for a menu code, each followed by its nested items
	 */
	public ArrayList<Object> getRecursivePocketGuideSearchByMenuItem(String profileId,String menuCode,String keywords){
		ArrayList<Object> ret = new ArrayList<Object>();
		keywords = sanitiseKeywords(keywords);
		
		ArrayList<Object> childObjects = new ArrayList<Object>();
		// Each top level item is added, followed by the nested items gathered so far.
		ArrayList<Object> objects = this.getPGItemsFromMenuCode(profileId, menuCode, keywords);
		
		for(Object o:objects){

			HashMap<String,Object> obj = (HashMap<String,Object>)o;
			childObjects.addAll(this.getRecursivePocketGuideSearchByItemNo((String)obj.get("itemNo"), menuCode, keywords));			
			ret.add(o);
			ret.addAll(childObjects);
		}
		
		return ret;
	}
	/**
	 * Used to find all pocket guide menu items under a parent itemNo
	 */
	public ArrayList<Object> getRecursivePocketGuideSearchByParentItemNo(String profileId,String menuCode,String keywords){
		ArrayList<Object> ret = new ArrayList<Object>();
		keywords = sanitiseKeywords(keywords);

		// The items are copied into a new list, so changes to it do not touch the list the lookup
		// returned.
		ArrayList<Object> objects = this.getPGItemsFromParentItemNo(profileId, menuCode, keywords);
	
		for(Object o:objects){
			ret.add(o);
		}
		
		return ret;
	}
	
	/**
	 * This function returns a list of redirect_domains given a viewId
	 * 
	 * @param viewId
	 * @return the redirect domains stored for the view
	 */
	public ArrayList<String> getRedirectDomain(String viewId){
		ArrayList<String> ret = new ArrayList<String>();
		String domain = null;
		String columns[] = { "viewid", "redirect_domain"};		
		String selection = "viewid = ?";
		String selectionArgs[] = {viewId};	
		Cursor cursor = database.query("auth_redirect_domain", columns, selection, selectionArgs, null, null, null);
		// An empty result gives an empty list, never null.
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				domain = cursor.getString(1);
				ret.add(domain);
				cursor.moveToNext();
			}
		}
		// The cursor is closed only if it is still open, so closing is not attempted twice.
		if(!cursor.isClosed()){
			cursor.close();
		}
		return ret;
		
	}
	
	/**
	 * Returns the report categories of a profile with their entries; a dbId of 0 or more
	 * limits the result to that category
	 */
	public ArrayList<ReportItCategory> getReportCategories(int dbId,String profileId){
		ArrayList<ReportItCategory> ret = new ArrayList<ReportItCategory>();
		String selection = "profileId = ?";
		String args[] = {profileId};
		
		// A negative dbId such as -1 selects every category of the profile. With 0 or more, the id
		// is bound as text, so 5 becomes "5".
		if(dbId >= 0){
			selection += " AND _id = ?";
			args = new String[]{profileId,dbId+""};
		}
		
		// Categories come back in sortOrder. Each one then runs its own entry query, and each
		// entry runs an option query and a personal detail query.
		Cursor temp = database.query("reportItCategory",null,selection,args,null,null,"sortOrder ASC");
		
		if(temp.getColumnCount() > 0){
			temp.moveToFirst();				
			while(!temp.isAfterLast()){		
				ReportItCategory category = new ReportItCategory(temp);
				ArrayList<ReportItEntry> entries = this.getReportEntries(category.getDbId());
				category.setEntries(entries);
				ret.add(category);
				temp.moveToNext();
			}
		}
		temp.close();
		return ret;
	}
	
	public ArrayList<ReportItEntry> getReportEntries(int categoryId){
		ArrayList<ReportItEntry> ret = new ArrayList<ReportItEntry>();
		String where = "_categoryId = ?";
		String args[] = {categoryId+""};
		Cursor temp = database.query("reportItEntry",null,where,args,null,null,"sortOrder ASC");
		if(temp.getColumnCount() > 0){
			temp.moveToFirst();
			while(!temp.isAfterLast()){
				ReportItEntry entry = new ReportItEntry(temp);
				// Options and personal details are loaded per entry by the entry's own database
				// id.
				entry.setOptions(getReportOptions(entry.getDbId()));
				entry.setPersonalDetails(getReportPersonalDetails(entry.getDbId()));
				ret.add(entry);
				temp.moveToNext();
			}
		}
		temp.close();
		
		return ret;
	}
	
	/**
	 * Will return a ReportItEntry object given the unique dbId
	 * @param dbId
	 * @return A ReportItEntry object read from the first row, or null if the cursor has no columns
	 */
	public ReportItEntry getReportItEntry(int dbId){
		// Stays null when the query returns no columns. The entry is built without its options or
		// personal details.
		ReportItEntry entry = null;
		String where = "_id = ?";
		String args[] = {dbId+""};
		Cursor temp = database.query("reportItEntry",null,where,args,null,null,null);
		if(temp.getColumnCount() > 0){
			temp.moveToFirst();
			entry = new ReportItEntry(temp);
		}
		temp.close();
		
		return entry;
		
	}
	
	public ArrayList<ReportItOption> getReportOptions(int entryId){
		ArrayList<ReportItOption> ret = new ArrayList<ReportItOption>();
		String where = "_entryId = ?";
		String args[] = {entryId+""};
		Cursor temp = database.query("reportItOption",null,where,args,null,null,"sortOrder ASC");
		
		if(temp.getColumnCount() > 0){
			// moveToFirst is called here without checking its result; the loop then ends at once
			// when the cursor sits after the last row.
			temp.moveToFirst();			
			while(!temp.isAfterLast()){	
				ReportItOption entry = new ReportItOption(temp);
				ret.add(entry);
				temp.moveToNext();
			}
		}
		temp.close();
		return ret;
	}
	
	public ArrayList<ReportItPersonalDetail> getReportPersonalDetails(int entryId){
		ArrayList<ReportItPersonalDetail> ret = new ArrayList<ReportItPersonalDetail>();
		String where = "_entryId = ?";
		String args[] = {entryId+""};
		Cursor temp = database.query("reportItPersonalDetail",null,where,args,null,null,"sortOrder ASC");
		
		// getColumnCount is never negative, so this test always holds and the loop alone decides
		// whether any rows are read.
		if(temp.getColumnCount() >= 0){
			temp.moveToFirst();
			
			while(!temp.isAfterLast()){						
				ReportItPersonalDetail entry = new ReportItPersonalDetail(temp);
				ret.add(entry);
				temp.moveToNext();
			}
		}
		temp.close();
		return ret;
	}
	
	/**
	 * This function returns the distinct search history of a profile
	 * 
	 * @param menuCode menu to limit the history to, or null/empty for all menus
	 * @param profileID
	 * @param limitDefault - max number of search terms to return
	 * @return list of search terms, newest first
	 * 
	 */
	public ArrayList<String> getSearchHistory(String menuCode, String profileID, int limitDefault) {
		ArrayList<String> retList = new ArrayList<String>();
		
		String[] cols = { "searchTerm", "menuCode", "profileId" };
		String whereClause = "profileId = ?"; 
		
		String[] wherearguments = { profileID };			
		
		// A null or empty menuCode leaves the menu filter out, so history from every menu of the
		// profile is returned.
		if ( menuCode != null && !menuCode.equals("")) {
			whereClause += " AND menuCode = ?";
			wherearguments = new String[] { profileID, menuCode };
		}
		  
		// The distinct flag drops repeated rows over the three selected columns. The limit is
		// passed as text, so a limitDefault of 10 becomes "10".
		Cursor temp = database.query(true, "searchSuggestions", cols,
				whereClause, wherearguments, null,
				null, "_id DESC", "" + limitDefault);

		if (temp.getCount() > 0) {
			temp.moveToFirst();
			while (!temp.isAfterLast()) {
				retList.add(temp.getString(0));//add search term which is the first column
				temp.moveToNext();
			}		
		}
		temp.close();
		return retList;
	}	
	
	/**
	 * This function returns the search suggestions for an asset search.
	 * 
	 * @param textUserInput comparing to text stored in search suggestion table
	 * @param menuCode - current menu context
	 * @return list of search suggestions sorted ascending text
	 * 
	 */
	public ArrayList<String> getSearchSuggestions(String textUserInput, String profileID, String menuCode, int limit) {
		ArrayList<String> retList = new ArrayList<String>();
		textUserInput = sanitiseKeywords(textUserInput);
		// Only the limit is joined into the SQL text. As an int it can hold nothing but digits,
		// while the user text and menuCode stay bound as arguments.
		String stmt = "SELECT text"
				+ " FROM wsSearchSuggestions"
				+ " WHERE text"
				+ " LIKE ? "
				+ ((menuCode == null || menuCode.equals("")) ? "" : " AND menuCode = ?")
				+ " ORDER BY text"
				+ " ASC LIMIT " + limit;
		// the search text and menuCode are bound as query arguments
		String likeArg = "%" + textUserInput + "%";
		// The argument array must line up with the placeholders, so its length follows the same
		// menuCode test used to build the statement.
		String[] args = (menuCode == null || menuCode.equals("")) ? new String[] { likeArg } : new String[] { likeArg, menuCode };

		Cursor temp = database.rawQuery(stmt, args);

		if (temp.getCount() > 0) {
			temp.moveToFirst();
			while (!temp.isAfterLast()) {
				retList.add(temp.getString(0));
				temp.moveToNext();
			}
		}

		temp.close();
		return retList;
	}
	
	
	// Returns the stored startup data of a profile, keyed by column name
	public HashMap<String, String> getStartupData(String profileid) {
		HashMap<String,String> ret = new HashMap<String,String>();
		// profileid is always set, so a profile with no stored row still returns a map holding
		// only its own id.
		ret.put("profileid", profileid);
		net.sqlcipher.Cursor temp = database.query("startupData",
		                                     new String[] {"profileid","menuLastUpdated","hpNewsLastUpdated",
							"advertsLastUpdated","webUILastUpdated",
							"webHost","aboutMenu","mapsLastUpdated",
							"latestMapsLastUpdated","locationsLastUpdated","latestLocationsLastUpdated",
							"pocketGuideLastUpdated","latestPocketGuideLastUpdated",
							"webUIToolBarLastUpdated","rssLastUpdated","currentResourcesLastUpdated","resourcesLastUpdated",
							"v3BGroundImage","v3BGroundImageLastUpdated","v3GridImage","v3GridImageLastUpdated",
							"v3ListImage","v3ListImageLastUpdated","v3HeaderImage","v3HeaderImageLastUpdated",
							"v3HeaderLogoImage","v3HeaderLogoImageLastUpdated","servicesLastUpdated","notificationLastUpdated",
							"coloursLastUpdated","hpiImage","hpiLastUpdated","spiImage","spiLastUpdated",
							"hmpiImage","hmpiLastUpdated","receiveAlerts","receiveAlertsMessage",
							"headerBackgroundStartColor","headerBackgroundMidColor","headerBackgroundEndColor",
							"headerBackgroundDirection","headerBannerSepColor","feedIndicatorColor","tileSepColor",
							"alertCountTextColor","menuButtonStartColor","menuButtonMidColor","menuButtonEndColor",
							"menuButtonDirection","backImage","recentsImage","headerLogoImage","headerTextColor",
							"menuButtonTextColor","subHeaderStartColor","subHeaderMidColor",
							"subHeaderEndColor","subHeaderDirection","subHeaderTextColor","searchImage"
							,"adRotate","adRandom",
							"adRssDuration",
							"positionActionLastUpdated","web2DataLastUpdated",
							"web2ProfileDataLastUpdated","web2Data",
							"tileStyle","profileWeb2Data","profileTileStyle",
							"searchSuggestionsLastUpdated","homepageCodeLastUpdated","favouritesLastUpdated","lastFavouritesUpdateDate",
							"doNotRunNonAppQR","doNotRunNonAppQRMsg","distanceSetting","isPushTTCheckin",
							"attendanceAutoDefault","attendanceAutoVisible","attendanceAutoFlush",
							"attendanceHistoryVisible","moduleSettingsLastUpdated","personalisationEnabled","personConfigJson","personalisationLastUpdated",
							"rolesLoadFailed","defaultMapCode","showBlendedViewInCalendar","iosColor",
							"iBeaconTouchpointsEnabled"},
		                                     "profileid = ?", new String[] { profileid },
		                                     null, null, null);
		
		// Only the first matching row is read; further rows for the same profile are ignored.
		if (temp.moveToFirst()) {
			// Columns 0 to 77 are read by position, so this list must stay in step with the
			// projection: adding or removing a column before distanceSetting shifts every index
			// after it.
			ret.put("profileid",temp.getString(0));
			ret.put("menuLastUpdated",temp.getString(1));
			ret.put("hpNewsLastUpdated",temp.getString(2));
			ret.put("advertsLastUpdated",temp.getString(3));
			ret.put("webUILastUpdated",temp.getString(4));
			ret.put("webHost",temp.getString(5));
			ret.put("aboutMenu",temp.getString(6));
			ret.put("mapsLastUpdated",temp.getString(7));
			ret.put("latestMapsLastUpdated",temp.getString(8));
			ret.put("locationsLastUpdated",temp.getString(9));
			ret.put("latestLocationsLastUpdated",temp.getString(10));
			ret.put("pocketGuideLastUpdated",temp.getString(11));
			ret.put("latestPocketGuideLastUpdated",temp.getString(12));
			ret.put("webUIToolBarLastUpdated",temp.getString(13));
			ret.put("rssLastUpdated",temp.getString(14));
			ret.put("currentResourcesLastUpdated",temp.getString(15));
			ret.put("resourcesLastUpdated",temp.getString(16));
			ret.put("v3BGroundImage",temp.getString(17));
			ret.put("v3BGroundImageLastUpdated",temp.getString(18));
			ret.put("v3GridImage",temp.getString(19));
			ret.put("v3GridImageLastUpdated",temp.getString(20));
			ret.put("v3ListImage",temp.getString(21));
			ret.put("v3ListImageLastUpdated",temp.getString(22));
			ret.put("v3HeaderImage",temp.getString(23));
			ret.put("v3HeaderImageLastUpdated",temp.getString(24));
			ret.put("v3HeaderLogoImage",temp.getString(25));
			ret.put("v3HeaderLogoImageLastUpdated",temp.getString(26));
			ret.put("servicesLastUpdated",temp.getString(27));
			ret.put("notificationLastUpdated",temp.getString(28));
			ret.put("coloursLastUpdated",temp.getString(29));
			ret.put("hpiImage",temp.getString(30));
			ret.put("hpiLastUpdated",temp.getString(31));
			ret.put("spiImage",temp.getString(32));
			ret.put("spiLastUpdated",temp.getString(33));
			ret.put("hmpiImage",temp.getString(34));
			ret.put("hmpiLastUpdated",temp.getString(35));
			ret.put("receiveAlerts",temp.getString(36));
			ret.put("receiveAlertsMessage",temp.getString(37));
			ret.put("headerBackgroundStartColor",temp.getString(38));
			ret.put("headerBackgroundMidColor",temp.getString(39));
			ret.put("headerBackgroundEndColor",temp.getString(40));
			ret.put("headerBackgroundDirection",temp.getString(41));
			ret.put("headerBannerSepColor",temp.getString(42));
			ret.put("feedIndicatorColor",temp.getString(43));
			ret.put("tileSepColor",temp.getString(44));
			ret.put("alertCountTextColor",temp.getString(45));
			ret.put("menuButtonStartColor",temp.getString(46));
			ret.put("menuButtonMidColor",temp.getString(47));
			ret.put("menuButtonEndColor",temp.getString(48));
			ret.put("menuButtonDirection",temp.getString(49));
			ret.put("backImage",temp.getString(50));
			ret.put("recentsImage",temp.getString(51));
			ret.put("headerLogoImage",temp.getString(52));
			ret.put("headerTextColor",temp.getString(53));
			ret.put("menuButtonTextColor",temp.getString(54));
			ret.put("subHeaderStartColor",temp.getString(55));
			ret.put("subHeaderMidColor",temp.getString(56));
			ret.put("subHeaderEndColor",temp.getString(57));
			ret.put("subHeaderDirection",temp.getString(58));
			ret.put("subHeaderTextColor",temp.getString(59));
			ret.put("searchImage",temp.getString(60));
			ret.put("adRotate",temp.getString(61));
			ret.put("adRandom",temp.getString(62));
			ret.put("adRssDuration",temp.getString(63));
			ret.put("positionActionLastUpdated",temp.getString(64));
			ret.put("web2DataLastUpdated",temp.getString(65));
			ret.put("web2ProfileDataLastUpdated",temp.getString(66));
			ret.put("web2Data",temp.getString(67));
			ret.put("tileStyle",temp.getString(68));
			ret.put("profileWeb2Data",temp.getString(69));
			ret.put("profileTileStyle",temp.getString(70));
			ret.put("searchSuggestionsLastUpdated",temp.getString(71));
			ret.put("homepageCodeLastUpdated",temp.getString(72));
			ret.put("favouritesLastUpdated",temp.getString(73));
			ret.put("lastFavouritesUpdateDate",temp.getString(74));
			ret.put("doNotRunNonAppQR",temp.getString(75));
			ret.put("doNotRunNonAppQRMsg",temp.getString(76));
			ret.put("distanceSetting",temp.getString(77));
			
			// Columns from here on are read by name, not by position, so they do not depend on
			// where they sit in the projection above.
			ret.put("isPushTTCheckin", temp.getString(temp.getColumnIndex("isPushTTCheckin")));
			ret.put("attendanceAutoDefault", temp.getString(temp.getColumnIndex("attendanceAutoDefault")));
			ret.put("attendanceAutoVisible", temp.getString(temp.getColumnIndex("attendanceAutoVisible")));
			ret.put("attendanceAutoFlush", temp.getString(temp.getColumnIndex("attendanceAutoFlush")));
			ret.put("attendanceHistoryVisible", temp.getString(temp.getColumnIndex("attendanceHistoryVisible")));
			ret.put("moduleSettingsLastUpdated", temp.getString(temp.getColumnIndex("moduleSettingsLastUpdated")));
			ret.put("personalisationEnabled", temp.getString(temp.getColumnIndex("personalisationEnabled")));
			ret.put("personConfigJson", temp.getString(temp.getColumnIndex("personConfigJson")));
			ret.put("personalisationLastUpdated", temp.getString(temp.getColumnIndex("personalisationLastUpdated")));
			ret.put("rolesLoadFailed", temp.getString(temp.getColumnIndex("rolesLoadFailed")));
			ret.put("defaultMapCode", temp.getString(temp.getColumnIndex("defaultMapCode")));
			ret.put("iosColor", temp.getString(temp.getColumnIndex("iosColor")));
			ret.put("iBeaconTouchpointsEnabled", temp.getString(temp.getColumnIndex("iBeaconTouchpointsEnabled")));
		}

		if (!temp.isClosed()) {
			temp.close();
		}

		return ret;
	}
	
	/**
	 * This function calls getStartupFlows with null as the second argument
	 * 
	 * @param profileId
	 */
	public ArrayList<StartupFlow> getStartupFlows(String profileId){
		// A null second argument is handed straight to the two argument overload.
		return getStartupFlows(profileId,null);
	}
	
	/*
	 * Returns the startup flows of a profile, or all of them if profileId is null,
	 * each with its flow strings and services
	 */
	public ArrayList<StartupFlow> getStartupFlowsWithId(String profileId){
		ArrayList<StartupFlow> retList = new ArrayList<StartupFlow>();
	
		String whereClause = null;
		String[] wherearguments = null;
		// A null profileId leaves out the where clause, so flows of every profile are returned.
		if(profileId != null){
			whereClause = "profileId = ?";
			wherearguments = new String[]{profileId};
		}
		
		Cursor temp = database.query("startupFlows", null,
			whereClause, wherearguments, null, null,
			"sortOrder ASC");
		if (temp.getCount() > 0) {
			temp.moveToFirst();
		
			while (!temp.isAfterLast()) {

				ContentValues cv = new ContentValues();
				// Columns are read by position, 0 to 7, so this mapping relies on the column order
				// of the startupFlows table.
				cv.put("flowId", temp.getString(0));
				cv.put("nativeComponent", temp.getString(1));
				cv.put("sortOrder", temp.getInt(2));
				cv.put("stepDescription", temp.getString(3));
				cv.put("stepPrompt", temp.getString(4));
				cv.put("menuDescription", temp.getString(5));
				cv.put("useOnStartUp", temp.getString(6));
				cv.put("profileId", temp.getString(7));
				
				
				StartupFlow flow = new StartupFlow(cv);
				// Strings and services are looked up by flow id once per flow, so a long list of
				// flows runs two extra queries for each one.
				ArrayList<FlowString> strings = this.getFlowStrings(flow.getFlowId());
				ArrayList<FlowService> services = this.getFlowServices(flow.getFlowId());
				
				flow.setFlowStrings(strings);
				flow.setFlowServices(services);
				
				retList.add(flow);
				temp.moveToNext();
			}
		}

		temp.close();
		return retList;
	}
	
	public ArrayList<HashMap<String,String>> getTimetableData(String id, long start, long end) {
		ArrayList<HashMap<String,String>> ret = new ArrayList<HashMap<String,String>>();
		// Only items that start at or before start and end at or after end are kept, meaning items
		// that cover the whole range. With start 100 and end 200, an item from 50 to 250 matches
		// but one from 150 to 180 does not. The id argument takes no part in the query.
		String selection = "start <= ? AND end >= ?";
		String args[] = {start+"",end+""};
		Cursor temp = database.query("calendaritems", null, selection, args,null, null, null);
		if(temp.getCount()>0) {
			temp.moveToFirst();
			while(!temp.isAfterLast()) {
				HashMap<String,String> entry = new HashMap<String,String>();
				String[] colNames = temp.getColumnNames();
				// Every column of the row is copied as a string under its own column name, so new
				// table columns show up in the map without code changes.
				for(String colName:colNames){
					entry.put(colName, temp.getString(temp.getColumnIndex(colName)));
				}
				ret.add(entry);
				temp.moveToNext();
			}
		}
		temp.close();
		
		return ret;
	}

}
