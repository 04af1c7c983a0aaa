package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.database.Cursor;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.School;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DataHelper {

	private SQLiteDatabase db;
	private SQLiteStatement cachedStatement;
	private SQLiteStatement deleteStatement;
	private SQLiteStatement insertStatement;
	private SQLiteStatement updateStatement2;

	/**
	 * Returns header and footer for the device and profile, or null when no row exists. Only the
	 * first row is used.
	 */
	public HashMap<String,String> getContentForDevice(String deviceName,String profileId){
		HashMap<String,String> result = null;
		Cursor mCursor =  db.query("pgdev", new String[] { "header", "footer" }, "deviceName = ? AND profileid = ?", new String[] { deviceName,profileId },null, null, null);
		if (mCursor.moveToFirst()) {
			result  = new HashMap<String,String>();
			result.put("header",mCursor.getString(0));
			result.put("footer",mCursor.getString(1));
		} 
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return result;
	}

	/**
	 * Returns the first stored content for the item in this profile, or null when no row exists.
	 */
	public String getContentForItemNo(String itemNo,String profileId){
		String result = null;
		Cursor mCursor =  db.query("pgcontent", new String[] { "content" }, "itemNo = ? AND profileid = ?", new String[] { itemNo,profileId },null, null, null);
		if (mCursor.moveToFirst()) {
			result  = mCursor.getString(0);
		} 
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return result;
	}

	/**
	 * Returns cached CSS for the URL in this profile, or null when nothing is cached.
	 */
	public String getCssForURL(String url,String profileId){
		String result = null;
		Cursor mCursor =  db.query("pgcss", new String[] { "csscontent" }, "cssurl = ? AND profileid = ?", new String[] { url,profileId },null, null, null);
		if (mCursor.moveToFirst()) {
			result  = mCursor.getString(0);
		} 
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return result;
	}

	/**
	 * Each resource is returned as a map whose "id" key holds the resid column.
	 */
	public ArrayList<Object> getCurrentResources(String profileId){

		ArrayList<Object> arrList = new ArrayList<Object>();
		Cursor mCursor = db.query("currentresources", new String[] {"profileid","desc","lastUpdated","resid","type","url"}, "profileid = ?", new String[]{profileId}, null, null, null);

		if (mCursor.moveToFirst()) {
			do {

				HashMap<String,String> mapRes = new HashMap<String,String>();
				mapRes.put("profileid", mCursor.getString(0));
				mapRes.put("desc", mCursor.getString(1));
				mapRes.put("lastUpdated", mCursor.getString(2));
				mapRes.put("id", mCursor.getString(3));
				mapRes.put("type", mCursor.getString(4));
				mapRes.put("url", mCursor.getString(5));
				arrList.add(mapRes);

			}while (mCursor.moveToNext());
		}
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return arrList;
	}

	/**
	 * This method returns an attendance queue if the user is currently checked in to a course otherwise it returns null.
	 * 
	 * @param pProfile  profileID to do lookup with
	 * @return the Attendance Queue item if currently checked in or null otherwise.
	 */
	
	public AttendanceQueueItem getCurrentlyCheckedInQueueItem(String pProfile){
		// The end time is compared against the current time in milliseconds, so a check-in whose
		// end time has passed no longer counts. The stored _endTime must use the same unit.
		String[] args = { pProfile, "1", "" + System.currentTimeMillis() };
		Cursor c = db.query("uploadAttendance", null, "_profileId =? AND _isCheckedIn = ? AND _endTime > ?", args, null, null, null);
		AttendanceQueueItem item = null;
		// If several rows match, only the first one the database returns is used.
		if(c.getCount() > 0){
			c.moveToFirst();
			item = new AttendanceQueueItem(c);
		}
		c.close();
		return item;
	}
	
	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Items come back in itemorder. The lud column is exposed under the key "lastupdated".
	 */
	public ArrayList<Object> getFeedCacheItems(String feedCode){

		ArrayList<Object> arrList = new ArrayList<Object>();
		Cursor mCursor = db.query("rsscache", new String[] {"feedcode","feedurl","title","thumbnail","pubDate","category","itemurl","lud"}, "feedcode = ?", new String[]{feedCode}, null, null,"itemorder");

		if (mCursor.moveToFirst()) {
			do {

				HashMap<String,String> mapRes = new HashMap<String,String>();
				mapRes.put("feedcode", mCursor.getString(0));
				mapRes.put("feedurl", mCursor.getString(1));
				mapRes.put("title", mCursor.getString(2));
				mapRes.put("thumbnail", mCursor.getString(3));
				mapRes.put("pubDate", mCursor.getString(4));
				mapRes.put("category", mCursor.getString(5));
				mapRes.put("itemurl", mCursor.getString(6));
				mapRes.put("lastupdated", mCursor.getString(7));
				arrList.add(mapRes);

			}while (mCursor.moveToNext());
		}
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return arrList;

	}

	/**
	 * The itemorder column is exposed under the key "order", and rows are sorted by it.
	 */
	public ArrayList<Object> getFeedsItems(String profileId){

		ArrayList<Object> arrList = new ArrayList<Object>();
		Cursor mCursor = db.query("feedsitems", new String[] {"profileid","code","desc","url","img","itemorder"}, "profileid = ?", new String[]{profileId}, null, null,"itemorder");

		if (mCursor.moveToFirst()) {
			do {

				HashMap<String,String> mapRes = new HashMap<String,String>();
				mapRes.put("profileid", mCursor.getString(0));
				mapRes.put("code", mCursor.getString(1));
				mapRes.put("desc", mCursor.getString(2));
				mapRes.put("url", mCursor.getString(3));
				mapRes.put("img", mCursor.getString(4));
				mapRes.put("order", mCursor.getString(5));
				arrList.add(mapRes);

			}while (mCursor.moveToNext());
		}
		if (!mCursor.isClosed()) {
			mCursor.close();
		}

		return arrList;
	}

	/**
	 * Returns every school in the table, unfiltered. The list is empty when the table has no rows.
	 */
	public ArrayList<School> getFlowSchools() {
		ArrayList<School> schools = new ArrayList<School>();
		Cursor schoolCursor = db.query("flowSchool",null, null, null, null, null, null);
		if(schoolCursor.getCount() > 0){
			schoolCursor.moveToFirst();

			while(!schoolCursor.isAfterLast()){
				schools.add(new School(schoolCursor));
				schoolCursor.moveToNext();
			}

		}
		schoolCursor.close();

		return schools;
	}

	/**
	 * Columns are read by position from a select-all query, so the flowServices table must keep
	 * this column order. Rows are ordered by serviceId.
	 */
	public ArrayList<FlowService> getFlowServices(String flowId){
		ArrayList<FlowService> flowServices = new ArrayList<FlowService>();
		Cursor flowServicesCursor = db.query("flowServices", null, "flowId = ?", new String[]{flowId}, null, null, "serviceId ASC");

		if(flowServicesCursor.getCount() > 0){
			flowServicesCursor.moveToFirst();
			while(!flowServicesCursor.isAfterLast()){
				// populate content values so we can easily pull the data we want.
				ContentValues fsData = new ContentValues();
				// The integer flags at positions 4 to 7 and 13 are copied as ints. FlowService
				// reads them under these exact keys, including the spelling "defualtIsOn".
				fsData.put("serviceId", flowServicesCursor.getInt(0));
				fsData.put("flowId", flowServicesCursor.getString(1));
				fsData.put("keyValues", flowServicesCursor.getString(2));
				fsData.put("description", flowServicesCursor.getString(3));
				fsData.put("requireAddress", flowServicesCursor.getInt(4));
				fsData.put("requirePostcode", flowServicesCursor.getInt(5));
				fsData.put("requireEmail", flowServicesCursor.getInt(6));
				fsData.put("defualtIsOn", flowServicesCursor.getInt(7));
				fsData.put("serviceUrl", flowServicesCursor.getString(8));
				fsData.put("httpUsername", flowServicesCursor.getString(9));
				fsData.put("httpPassword", flowServicesCursor.getString(10));
				fsData.put("captureField", flowServicesCursor.getString(11));
				fsData.put("captureValue", flowServicesCursor.getString(12));
				fsData.put("isOn", flowServicesCursor.getInt(13));

				flowServices.add(new FlowService(fsData));
				flowServicesCursor.moveToNext();
			}
		}
		flowServicesCursor.close();
		return flowServices;
	}

	public ArrayList<FlowString> getFlowStrings(String flowId){
		ArrayList<FlowString> strings = new ArrayList<FlowString>();
		// As with flow services, columns are read by position, so the flowStrings table must keep
		// the order stringId, flowId, flowKey, flowDescription.
		Cursor flowStringCursor = db.query("flowStrings", null, "flowId = ?", new String[]{flowId}, null, null, "stringId ASC");

		if(flowStringCursor.getCount() > 0){
			flowStringCursor.moveToFirst();
			while(!flowStringCursor.isAfterLast()){
				// populate content values so we can easily pull the data we want.
				ContentValues fsData = new ContentValues();
				fsData.put("stringId", flowStringCursor.getInt(0));
				fsData.put("flowId", flowStringCursor.getString(1));
				fsData.put("flowKey", flowStringCursor.getString(2));
				fsData.put("flowDescription", flowStringCursor.getString(3));

				strings.add(new FlowString(fsData));
				flowStringCursor.moveToNext();
			}
		}
		flowStringCursor.close();

		return strings;
	}

	/**
	 * Returns all insight records across every profile, ordered by profileid.
	 */
	public ArrayList<Object> getInsightRecords(){

		ArrayList<Object> arrRes = new ArrayList<Object>();

		Cursor c = db.query("insightrecords", new String[] {"profileid","hittype","hitdesc","datetime","st","mt","mc","p1","p2","p3"}, null,null,null,null,"profileid");
		if (c.moveToFirst()) {
			do {

				HashMap<String, String> infoMap = new HashMap<String, String>();
				infoMap.put("profileid",c.getString(0));
				infoMap.put("hittype",c.getString(1));
				infoMap.put("hitdesc",c.getString(2));
				infoMap.put("datetime",c.getString(3));
				infoMap.put("st",c.getString(4));
				infoMap.put("mt",c.getString(5));
				infoMap.put("mc",c.getString(6));
				infoMap.put("p1",c.getString(7));
				infoMap.put("p2",c.getString(8));
				infoMap.put("p3",c.getString(9));
				arrRes.add(infoMap);

			}while (c.moveToNext());
		}

		if (!c.isClosed()) {
			c.close();
		}

		return arrRes;
	}

	/**
	 * The id argument is not used in the lookup. A null or empty itemNo returns null without
	 * querying, and so does an itemNo with no matching row.
	 */
	public HashMap<String,String> getItemByItemNo(String id,String itemNo) {

		if(itemNo == null) return null;

		if(itemNo.equals("")) return null;


		String sql = "SELECT desc, itemNo, menuCode, type, parentItemNo FROM pgitems WHERE itemNo = ?";
		Cursor c =	db.rawQuery(sql, new String[] { itemNo });

		if(c.getCount() == 0) {
			c.close();
			return null;
		}


		// Only the first matching row is returned, because itemNo is not filtered by profile here.
		c.moveToFirst();

		HashMap<String,String> mapItem = new HashMap<String,String>();
		mapItem.put("desc",c.getString(0));
		mapItem.put("itemNo",c.getString(1));
		mapItem.put("menuCode",c.getString(2));
		mapItem.put("type",c.getString(3));
		mapItem. put("parentItemNo",c.getString(4));


		if(!c.isClosed()) c.close();

		return mapItem;

	}

	/**
	 * Returns cached script text for the URL in this profile, or null when nothing is cached.
	 */
	public String getJSForURL(String url,String profileId) {

		String result = null;
		Cursor mCursor =  db.query("pgjs", new String[] { "jscontent" }, "jsurl = ? AND profileid = ?", new String[] { url,profileId },null, null, null);
		if (mCursor.moveToFirst()) {
			result  = mCursor.getString(0);
		} 
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return result;

	}

	/**
	 * Returns every script URL linked to the item. The list is empty when none are linked.
	 */
	public ArrayList<String> getJSURLForItemNo(String itemNo,String profileId) {

		ArrayList<String> arrRes = new ArrayList<String>();
		Cursor mCursor =  db.query("pgcontentjs", new String[] { "jsurl" }, "itemNo = ? AND profileid = ?", new String[] { itemNo,profileId },null, null, null);
		if (mCursor.moveToFirst()) {
			do {
				String jsurl = mCursor.getString(0);
				arrRes.add(jsurl);
			}while (mCursor.moveToNext());
		} 
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return arrRes;


	}

	/**
	 * Builds a map from uid to text for one language. An empty map means the language has no rows.
	 */
	public HashMap<String,String> getLanguageMapping(String lclID) {

		HashMap<String,String> arrLang = new HashMap<String,String>();

		Cursor c =  db.query("language", new String[] { "uid","text" }, "languageid = ?", new String[] { lclID }, null, null, null);

		if (c.moveToFirst()) {
			do {

				String uidStr = c.getString(0);
				String textStr = c.getString(1);

				// When a uid appears more than once, the row read later replaces the earlier one.
				arrLang.put(uidStr, textStr);

			}while (c.moveToNext());

		}
		if(!c.isClosed()) {
			c.close();
		}

		return arrLang;
	}

	/**
	 * Returns the stored last-seen time for a beacon, or -1 when no row matches the key, major and
	 * minor.
	 */
	public long getLastTimeBeaconSeen(String beaconKey, String beaconMajor, String beaconMinor) {

		// Major and minor stay 0 if parsing fails, so non-numeric input is looked up as major 0,
		// minor 0 rather than being rejected.
		int major=0,minor = 0;

		try {
			// Parsing and re-formatting normalises the values, so "007" is looked up as "7". If
			// the major parses but the minor does not, the minor alone falls back to 0.
			major = Integer.parseInt(beaconMajor);

			minor =  Integer.parseInt(beaconMinor);
		}catch(Exception e) {
			e.printStackTrace();
		}


		String where = "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ?";
		String[] args = { beaconKey, String.valueOf(major), String.valueOf(minor) };

		Cursor mCursor = db.query("beaconLastSeen", null, where, args, null, null, null);

		long lastSeen = -1;

		if(mCursor.getCount() > 0){
			mCursor.moveToFirst();
			// Only the first matching row is read. The column is found by name because the query
			// selects every column.
			lastSeen= mCursor.getLong(mCursor.getColumnIndex("_lastSeen"));
		}
		mCursor.close();

		return lastSeen;
	}

	public ArrayList<HashMap<String,String>> getLastUpdateTable(String profileId) {

		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>> ();
		// The group-by collapses rows that share the same lastupdate, downloaddate and desc into a
		// single entry.
		Cursor c = db.query("predownload", new String[] { "profileid","lastupdate","downloaddate","desc" }, "profileid = ?",new String[] { profileId }, "lastupdate, downloaddate, desc", null, null);
		if (c.moveToFirst()) {
			do {

				HashMap<String, String> mapTmp = new HashMap<String, String>();


				mapTmp.put("profileid",c.getString(0));
				mapTmp.put("lastupdate",c.getString(1));
				mapTmp.put("downloaddate",c.getString(2));
				mapTmp.put("desc",c.getString(3));
				result.add(mapTmp);

			}while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}
		return result;

	}

	/**
	 * Uses the same map keys as getCurrentResources, so the two results can be compared entry by
	 * entry.
	 */
	public ArrayList<Object> getLatestResources(String profileId){

		ArrayList<Object> arrList = new ArrayList<Object>();
		Cursor mCursor = db.query("latestresources", new String[] {"profileid","desc","lastUpdated","resid","type","url"}, "profileid = ?", new String[]{profileId}, null, null, null);

		if (mCursor.moveToFirst()) {
			do {

				HashMap<String,String> mapRes = new HashMap<String,String>();
				mapRes.put("profileid", mCursor.getString(0));
				mapRes.put("desc", mCursor.getString(1));
				mapRes.put("lastUpdated", mCursor.getString(2));
				mapRes.put("id", mCursor.getString(3));
				mapRes.put("type", mCursor.getString(4));
				mapRes.put("url", mCursor.getString(5));
				arrList.add(mapRes);

			}while (mCursor.moveToNext());
		}
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return arrList;
	}

	/**
	 * Looks up a position by its posCode first and then by its locRef. The result is null when
	 * posCode is null or neither lookup finds a row.
	 */
	public HashMap<String,String> getLocFromPosCode(String posCode,String profileId){

		if(posCode == null) return null;

		HashMap<String,String> returnMap = null;

		String[] columns = new String[]{ "posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef", "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town", "district", "county", "postCode", "imgIcon" };

		Cursor mCursor = db.query("positions", columns, "posCode = ? and profileid = ?",  new String[] { posCode,profileId }, null, null, null);

		if (mCursor.moveToFirst()) {

			returnMap = new HashMap<String,String>();
			returnMap.put("posCode", mCursor.getString(0));
			returnMap.put("desc", mCursor.getString(1));
			returnMap.put("note", mCursor.getString(2));
			returnMap.put("img", mCursor.getString(3));
			returnMap.put("mapCode", mCursor.getString(4));
			returnMap.put("locCatDesc", mCursor.getString(5));
			returnMap.put("locCode", mCursor.getString(6));
			returnMap.put("locRef", mCursor.getString(7));
			returnMap.put("latitude", mCursor.getString(8));
			returnMap.put("longitude", mCursor.getString(9));
			returnMap.put("itemorder", mCursor.getString(10));
			returnMap.put("houseName", mCursor.getString(11));
			returnMap.put("houseNo", mCursor.getString(12));
			returnMap.put("flat", mCursor.getString(13));
			returnMap.put("streetName", mCursor.getString(14));
			returnMap.put("town", mCursor.getString(15));
			returnMap.put("district", mCursor.getString(16));
			returnMap.put("county", mCursor.getString(17));
			returnMap.put("postCode", mCursor.getString(18));					
			returnMap.put("imgIcon", mCursor.getString(19));					


		}


		if (!mCursor.isClosed()) {
			mCursor.close();
		}

		// The first match on posCode wins, so the locRef query runs only when no posCode row
		// exists.
		if(returnMap != null) return returnMap;

		// This query does not select imgIcon, so a position found by locRef has no "imgIcon" key
		// in its map.
		mCursor = db.query("positions", new String[]{ "posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef", "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town", "district", "county", "postCode" }, "locRef = ? and profileid = ?", new String[] { posCode,profileId }, null, null, null);

		if (mCursor.moveToFirst()) {

			returnMap = new HashMap<String,String>();
			returnMap.put("posCode", mCursor.getString(0));
			returnMap.put("desc", mCursor.getString(1));
			returnMap.put("note", mCursor.getString(2));
			returnMap.put("img", mCursor.getString(3));
			returnMap.put("mapCode", mCursor.getString(4));
			returnMap.put("locCatDesc", mCursor.getString(5));
			returnMap.put("locCode", mCursor.getString(6));
			returnMap.put("locRef", mCursor.getString(7));
			returnMap.put("latitude", mCursor.getString(8));
			returnMap.put("longitude", mCursor.getString(9));
			returnMap.put("itemorder", mCursor.getString(10));
			returnMap.put("houseName", mCursor.getString(11));
			returnMap.put("houseNo", mCursor.getString(12));
			returnMap.put("flat", mCursor.getString(13));
			returnMap.put("streetName", mCursor.getString(14));
			returnMap.put("town", mCursor.getString(15));
			returnMap.put("district", mCursor.getString(16));
			returnMap.put("county", mCursor.getString(17));
			returnMap.put("postCode", mCursor.getString(18));					


		}


		if (!mCursor.isClosed()) {
			mCursor.close();
		}

		return returnMap;

	}
	
	/**
	 * Copies every column of the first matching position as a string. The result is an empty map,
	 * not null, when no row matches.
	 */
	public HashMap<String,Object> getLocationFromLocRef(String pProfileId, String pLocRef){
		HashMap<String,Object> location = new HashMap<String,Object>();
		String select = "profileid = ? AND locRef = ?";
		String[] args = { pProfileId, pLocRef };
		
		Cursor c = db.query("positions", null, select, args, null, null, null);		
		if(c.getCount() > 0){
			c.moveToFirst();
			String[] tempCols = c.getColumnNames();
			
			for(String i : tempCols) location.put(i, c.getString(c.getColumnIndex(i)));
		}
		
		c.close();
		
		return location;
	}

	/**
	 * Returns every position in the profile tagged with the given beacon, each as a map of all its
	 * columns. The list is empty when nothing matches.
	 */
	public ArrayList<HashMap<String, Object>> getLocationWithBeacon(String pProfileId, String pUdid, String pMajor, String pMinor){
		ArrayList<HashMap<String, Object>> locations = new ArrayList<HashMap<String, Object>>();
		String select = "profileid = ? AND beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ?";
		// The beacon id, major and minor are upper-cased with a fixed locale, so the result does
		// not depend on the device language. The stored values must therefore be upper case to
		// match. None of the three arguments may be null.
		String[] values = { pProfileId, pUdid.toUpperCase(Locale.UK), pMajor.toUpperCase(Locale.UK) , pMinor.toUpperCase(Locale.UK) };
		Cursor c = db.query("positions", null, select, values, null, null, null);

		
		if(c.getCount() > 0){
			c.moveToFirst();
			
			while(!c.isAfterLast()){						
				HashMap<String, Object> m = new HashMap<String, Object>();
				String[] tempCols = c.getColumnNames();
				
				for(String i : tempCols){
					// Each column is read as a string first. A column that cannot be read that way
					// is retried as a long, and a column that fails both is left out of the map.
					try{					
						m.put(i, c.getString(c.getColumnIndex(i)));
					}catch(Exception e1){
						// fall back to reading the column as a number
						try{
							m.put(i, c.getLong(c.getColumnIndex(i)));
						}catch(Exception e2){
							e2.printStackTrace();
						}
					}
				}
				locations.add(m);
				c.moveToNext();
			}			
		}
		c.close();
		return locations;
	}

	/**
	 * Passes null for the fourth argument of the five-argument getLocs.
	 */
	public ArrayList<Object> getLocs(String mapCode,String parentCode,String profileId,boolean refesh) {

		return getLocs(mapCode,parentCode,profileId,null,refesh);
	}
	
	/**
	 * Returns positions on one map under one parent locCode whose desc, note or locCatDesc
	 * contains searchVal.
	 */
	public ArrayList<Object> getLocsSearch(String mapCode,String parentCode,String searchVal,String profileId) {		
		ArrayList<Object> result = new ArrayList<Object>() ;

		// searchVal is wrapped in % for a substring match, so any % or _ it contains also act as
		// LIKE wildcards.
		net.sqlcipher.Cursor c = db.query("positions", new String[] { "posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef", "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town", "district", "county", "postCode", "imgIcon" }, "profileid = ? and mapCode = ? and locCode = ? and (desc like ? or note like ? or locCatDesc like ?) ", new String[] { profileId,mapCode,parentCode,"%" + searchVal + "%","%" + searchVal + "%","%" + searchVal + "%" },null, null,"itemorder");

		if (c.moveToFirst()) {

			do {

				HashMap<String, String> mapTmp = new HashMap<String, String>();
				mapTmp.put("posCode",c.getString(0));
				mapTmp.put("desc",c.getString(1));
				mapTmp.put("note",c.getString(2));
				mapTmp.put("img",c.getString(3));
				mapTmp.put("mapCode",c.getString(4));
				mapTmp.put("locCatDesc",c.getString(5));
				mapTmp.put("locCode",c.getString(6));
				mapTmp.put("locRef",c.getString(7));
				mapTmp.put("latitude",c.getString(8));
				mapTmp.put("longitude",c.getString(9));
				mapTmp.put("itemorder",c.getString(10));
				mapTmp.put("houseName",c.getString(11));
				mapTmp.put("houseNo",c.getString(12));
				mapTmp.put("flat",c.getString(13));
				mapTmp.put("streetName",c.getString(14));
				mapTmp.put("town",c.getString(15));
				mapTmp.put("district",c.getString(16));
				mapTmp.put("county",c.getString(17));	
				mapTmp.put("postCode",c.getString(18));
				mapTmp.put("imgIcon",c.getString(19));	

				result.add(mapTmp);

			}while (c.moveToNext());
		}

		if (!c.isClosed()) {
			c.close();
		}

		return result;
	}

}
