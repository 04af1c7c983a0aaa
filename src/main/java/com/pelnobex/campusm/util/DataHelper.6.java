package com.pelnobex.campusm.util;
import android.content.Context;
import android.database.Cursor;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.School;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

@SuppressWarnings({ "deprecation", "static-access" })
public class DataHelper {

	private SQLiteDatabase database;

	private SQLiteStatement insertStatement;
	private SQLiteStatement queryStatement;
	private SQLiteStatement authRedirectDomainStatement;
	private SQLiteStatement updateStatement;
	private SQLiteStatement advertStatement;
	private SQLiteStatement locLudStatement;
	private SQLiteStatement menuItemStatement;
	private SQLiteStatement cachedStatementS;
	private SQLiteStatement currentResourcesStatement;
	private SQLiteStatement latestResourcesStatement;
	private SQLiteStatement calendarValueStatement;
	private SQLiteStatement deleteStatement;
	private SQLiteStatement insightStatement;
	private SQLiteStatement languageStatement;
	private SQLiteStatement cachedStatementI;
	private SQLiteStatement cachedStatementL;
	private SQLiteStatement lastDownloadStatement;

	private SQLiteStatement beaconIdReplaceStatement;
	private SQLiteStatement attendanceCheckinReplaceStatement;
	private SQLiteStatement attendanceCheckinRefReplaceStatement;
	private static Context context=null;

	/**
	 * See if the Timetable has any events in the given window period.
	 * @param profileID
	 * @param oracleUDID
	 * @param oracleMAID
	 * @param oracleMIID
	 * @param timeBoundary
	 * @return
	 */
	public ArrayList<HashMap<String,String>> getTimetableDataForBeacon(String profileID,String oracleUDID,String oracleMAID,String oracleMIID,boolean timeBoundary){
		ArrayList<HashMap<String,String>> returnList = new ArrayList<HashMap<String,String>>();
		long currentLong = System.currentTimeMillis();
		cmApp app = ((cmApp)context.getApplicationContext());
		long paddingStart = 0;
		long paddingEnd = 0;
		if (app.defaults.containsKey("attendanceStartPadding"))
		{
			try
			{
				// Both paddings are read in seconds and scaled to milliseconds. Only the start key
				// is checked for presence; if the end key is missing or either value does not
				// parse, the exception is printed and any padding parsed so far is kept, so the
				// start padding can be set while the end stays 0.
				paddingStart = Long.parseLong(app.defaults.getProperty("attendanceStartPadding"))*1000;
				paddingEnd = Long.parseLong(app.defaults.getProperty("attendanceEndPadding"))*1000;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		String timeSQL = "";

		// The UDID is upper-cased with a fixed locale so the comparison does not depend on the
		// device locale, since locale-sensitive casing can change letters such as 'i'. The stored
		// beaconUdid must therefore be held in upper case to match. The "true" argument keeps
		// items whose attendanceExclude is anything but "true", including NULL.
		String[] args={profileID,"true",oracleUDID.toUpperCase(Locale.UK),oracleMAID,oracleMIID};

		if (timeBoundary)
		{
			timeSQL = "AND c.start <= ? AND c.end >= ? ";
			// With a boundary the event must start no later than now plus the start padding and
			// end no earlier than now minus the end padding. Example: padding 600 seconds each at
			// now T gives start <= T+600000 and end >= T-600000, so a lecture beginning in 10
			// minutes already matches.
			args = new String[]{profileID,"true",oracleUDID.toUpperCase(Locale.UK),oracleMAID,oracleMIID,""+(currentLong+paddingStart),""+(currentLong - paddingEnd)};
		}

		// GROUP BY locCode returns one row per location, so several events at the same beacon
		// collapse to a single row. Which event's columns that row carries is left to SQLite.
		String query="SELECT c.* FROM calendaritems AS c JOIN positions AS l ON c.locCode = l.locRef WHERE l.profileid = ? " +
		"AND (c.attendanceExclude != ? OR c.attendanceExclude IS NULL)" +
		"AND l.beaconUdid = ? AND l.beaconMajor = ? AND l.beaconMinor = ? "+ timeSQL +
		"GROUP BY c.locCode ORDER BY c.start ASC";

		Cursor cursor= database.rawQuery(query, args);
		if(cursor.getCount() > 0) {
		    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
		    	HashMap<String,String> results = new HashMap<String, String>();
		    	for (String s : cursor.getColumnNames()){
		    		results.put(s, cursor.getString(cursor.getColumnIndex(s)));
		    	}
		    	returnList.add(results);
		    }
		}
		cursor.close();

		return returnList;
	}

	/**
	 * Get a single Timetable item.
	 * @param timetableID
	 * @return
	 */
	public HashMap<String,String> getTimetableItem(String timetableID){
		HashMap<String,String> results = null;
		String[] args={timetableID};
		// The result is null when no row has this id; otherwise it maps every column name to its
		// string value.
		Cursor cursor=database.query("calendaritems", null, "id = ?", args, null, null, null);
		if(cursor.getCount() > 0) {
		    cursor.moveToFirst();
		    results = new HashMap<String, String>();
		    for (String s : cursor.getColumnNames()){
		    	results.put(s, cursor.getString(cursor.getColumnIndex(s)));
		    }
		}
		cursor.close();

		return results;
	}


	/**
	 * Retrieve tutorial html mapping.
	 * @param filename
	 * @return
	 */
	public ArrayList<HashMap<String,Object>> getTutorialHTMLMappings(String filename)
	{
		ArrayList<HashMap<String,Object>> returnList = null;
		Cursor c = database.query("tutorialtable", new String[]{
				"htmlcontent", "isemptyhtml", "sortoder", "tutorialrootcode"},
				"tutorialrootcode = ?",
				new String[]{filename},
				null,
				null,
				"sortoder");
		if (c.moveToFirst())
		{
			returnList = new ArrayList<HashMap<String,Object>>();
			do
			{
				HashMap<String,Object> result = new HashMap<String,Object>();
				result.put("htmlcontent", c.getString(0));
				// The sort order and root code are queried but not put into the result maps; only
				// the content and the empty flag are returned.
				result.put("isemptyhtml", c.getLong(1));
				returnList.add(result);

			}
			while(c.moveToNext());
		}

		if (!c.isClosed())
		{
			c.close();
		}

		return returnList;
	}

	/**
	 * Get valid value mappings by value type.
	 * @param valueType
	 * @return
	 */
	public ArrayList<HashMap<String,String>> getValidValueByType(String valueType)
	{
		ArrayList<HashMap<String,String>> returnList = new ArrayList<HashMap<String,String>>();
		Cursor c = database.query("validvalues", new String[]{
				"content", "valuecode", "valueid", "valuetype"},
				"valuetype = ?",
				new String[]{valueType},
				null,
				null,
				"valueid");

		if (c.moveToFirst())
		{
			do
			{
				HashMap<String,String> result = new HashMap<String,String>();
				result.put("content", c.getString(0));
				result.put("valuecode", c.getString(1));
				result.put("valueid", c.getString(2));
				result.put("valuetype", c.getString(3));

				returnList.add(result);
			}
			while(c.moveToNext());
		}

		if (!c.isClosed())
		{
			c.close();
		}
		return returnList;
	}

	/**
	 * Get an item from web cache.
	 * @param url
	 * @return
	 */
	public HashMap<String, String> getWebCache(String url)
	{
		HashMap<String,String> item = new HashMap<String, String>();
		String[] projection= {"content","lastupdated", "viewid"};
		String[] args={url};
		Cursor cursor=database.query("webCache", projection, "url = ?", args, null, null, null);
		if(cursor.getCount() > 0) {
		    // If several rows share the URL, the last row read overwrites the earlier ones. An
		    // empty map means there is no cached entry.
		    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
		    	item.put("url", url);
		    	item.put("content", cursor.getString(0));
		    	item.put("lastupdated", cursor.getString(1));
		    	item.put("viewid", cursor.getString(2));
		    }
		}
		if(!cursor.isClosed()){cursor.close();}
		return item;
	}

	public ArrayList<Object> gethpNewsItems(String profileID)
	{
		ArrayList<Object> news = new ArrayList<Object>();
		String[] projection= {"profileid","dateTimeUpdated","message", "newsId", "itemorder", "rssLink"};
		String[] args = {profileID};
		Cursor cursor=database.query("hpnewsitems", projection, "profileid = ?", args, null, null, "itemorder");
		if (cursor.moveToFirst())
		{
			do
			{
				HashMap<String,String> newsItem = new HashMap<String,String>();
				newsItem.put("profileid", cursor.getString(0));
				newsItem.put("dateTimeUpdated", cursor.getString(1));
				newsItem.put("message", cursor.getString(2));
				newsItem.put("newsId", cursor.getString(3));
				// The itemorder column is returned under the key "sortOrder".
				newsItem.put("sortOrder", cursor.getString(4));
				newsItem.put("rssLink", cursor.getString(5));

				news.add(newsItem);
			}
			while(cursor.moveToNext());
		}
		if(!cursor.isClosed()){cursor.close();}
		return news;
	}

	/**
	 * Have we already notified the user for this event?
	 * @param eventRefs
	 * @return
	 */
	public boolean hasNotifiedForEventRefs(ArrayList<String> eventRefs)
	{
		// build selection to search for, one bound argument per event ref
		String argsString = "";
		// An empty list leaves the selection empty, which queries with no WHERE clause, so any
		// stored record makes the result true.
		for (String eventRef : eventRefs)
		{
			if (!argsString.equals(""))
				argsString = argsString + " OR ";
			argsString = argsString + "_eventRef = ?";

		}

		// check to see if we have the event ID
		Cursor c = database.query("_attendanceNotificationRecord", null, argsString, eventRefs.toArray(new String[0]), null, null, null);
		boolean notified = c.getCount() > 0;
		c.close();

		// house keeping - clean out notification records older than about a month
		long oneMonth = 2628000000L;
		int deletedRows = database.delete("_attendanceNotificationRecord", "_notifyTime < ?", new String[]{""+(System.currentTimeMillis()-oneMonth)});
		Dbg.i("NOTIFY", "Cleaned up "+deletedRows+" notify rows.");

		return notified;
	}

	public Boolean hasPositionActionBeacons(String profileID)
	{
		Boolean hasBeacon = false;
		// Only whether at least one row matches affects the result.
		Cursor cursor= database.query("positions", null, "beaconTouchpoint = 1 AND profileid = ?", new String[]{profileID}, null, null, null);
		if (cursor.moveToFirst())
		{
			do
			{
				hasBeacon = true;
			}
			while(cursor.moveToNext());
		}
		if(!cursor.isClosed()){cursor.close();}
		return hasBeacon;
	}

	/**
	 * Does the user have a menu item with this menuRefCode?
	 * @param profileID
	 * @param menyRefCode
	 * @return
	 */
	public boolean haveMenuItemWithCode(String profileID, String menyRefCode)
	{
		String[] argsString = new String[] { menyRefCode, profileID };
		Cursor cursor=database.query("menuitems", null, "menuRefCode = ? "+
				"AND profileid = ?", argsString, null, null, null);
		boolean haveItem = cursor.getCount() > 0;
		cursor.close();
		return haveItem;
	}

	public long insertAEKToastCode(String aek)
	{
		updateStatement.bindString(1, aek);
		return updateStatement.executeInsert();
	}

	public void insertAdvertsItems(String profileID,ArrayList<Object> data)
	{
		database.beginTransaction();

		for(int i = 0; i<data.size(); i++){
			@SuppressWarnings("unchecked")
			HashMap<String,Object> currentCat = (HashMap<String,Object>)data.get(i);
			String[] list= {"profileid","advertCode","description", "advertURL", "imageURL","pocketGuide","displayDuration", "menuRefCode",
					"menuCode", "pgCode", "order"};
			int j = 0;
			for(j = 0; j<list.length; j++){
				// Order is parsed as a number and is required: a missing or non-numeric value
				// throws. The transaction then ends without being marked successful and the whole
				// batch is rolled back.
				if (list[j].equals("order"))
				{
					advertStatement.bindLong(j+1,  Long.parseLong((String)currentCat.get(list[j])));
				}
				else if (list[j].equals("profileid"))
				{
					advertStatement.bindString(j+1, profileID);
				}
				else if(currentCat.get(list[j])==null){
					advertStatement.bindNull(j+1);
				}
				else{
					advertStatement.bindString(j+1, (String) currentCat.get(list[j]));
				}
			}
			advertStatement.executeInsert();
		}

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void insertAlerts(ArrayList<Alert> alerts)
	{
		if (alerts != null) {
			database.beginTransaction();

			for (Alert alert : alerts) {
				database.insert("userAlerts", null, alert.toContentValues());
			}

			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	public void insertAttendanceCheckinItems(ArrayList<AttendanceCheckin> checkins)
	{
		database.beginTransaction();
		for (AttendanceCheckin checkin : checkins)
		{
			attendanceCheckinReplaceStatement.bindLong(1, checkin.getRefID());
			attendanceCheckinReplaceStatement.bindString(2, checkin.getCheckInId());
			// Optional descriptive fields are stored as empty strings rather than bound as null.
			// The remaining string fields are bound directly, so none of them may be null.
			attendanceCheckinReplaceStatement.bindString(3, (checkin.getCustomerLocationReference() == null ? "" : checkin.getCustomerLocationReference()));
			attendanceCheckinReplaceStatement.bindLong(4, checkin.getDateRecorded());
			attendanceCheckinReplaceStatement.bindLong(5, checkin.getDeviceTime());
			attendanceCheckinReplaceStatement.bindString(6, (checkin.getEventDescription() == null ? "" : checkin.getEventDescription()));
			attendanceCheckinReplaceStatement.bindLong(7, checkin.getEventEndDate());
			attendanceCheckinReplaceStatement.bindString(8, checkin.getEventReference());
			attendanceCheckinReplaceStatement.bindLong(9, checkin.getEventStartDate());
			attendanceCheckinReplaceStatement.bindLong(10, checkin.getIsCheckOut());
			attendanceCheckinReplaceStatement.bindString(11, checkin.getOrgCode());
			attendanceCheckinReplaceStatement.bindString(12, checkin.getPersonId());
			attendanceCheckinReplaceStatement.bindString(13, (checkin.getPositionDescription() == null ? "" : checkin.getPositionDescription()));
			attendanceCheckinReplaceStatement.bindString(14, checkin.getPositionId());
			attendanceCheckinReplaceStatement.bindString(15, checkin.getTypeOfCheckIn());
			attendanceCheckinReplaceStatement.bindString(16, (checkin.getTypeOfCheckInDescription() == null ? "" : checkin.getTypeOfCheckInDescription()));
			attendanceCheckinReplaceStatement.executeInsert();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public long insertAttendanceQueueItem(AttendanceQueueItem checkin)
	{
		// A negative id marks an item not yet stored. Otherwise the item is updated by _id, and
		// the return value is then the number of rows changed, not a row id.
		if (checkin.getId() < 0)
		{
			// insert new item
			return database.insert("uploadAttendance",  null, checkin.toContentValues());
		}
		else
		{
			// update existing item
			return database.update("uploadAttendance", checkin.toContentValues(), "_id = ?", new String[]{ ""+checkin.getId() });
		}
	}

	public void insertAttendanceRef(AttendanceCheckinRef ref)
	{
		attendanceCheckinRefReplaceStatement.bindString(1,ref.getProfileID());
		attendanceCheckinRefReplaceStatement.bindLong(2,ref.getLastUpdate());
		// The row id returned by the ref insert becomes the foreign key of every check-in, so the
		// ref has to be written before the check-ins.
		long refID = attendanceCheckinRefReplaceStatement.executeInsert();

		if (ref.getCheckins() != null && ref.getCheckins().size() > 0)
		{
			ArrayList<AttendanceCheckin> checkins = ref.getCheckins();
			for (AttendanceCheckin checkIn : checkins)
			{
				checkIn.setRefID(refID);
			}
			insertAttendanceCheckinItems(checkins);
		}
	}

	public long insertAuthRedirctDomain(String domain, String webserviceRoot,String redirectURL)
	{
		authRedirectDomainStatement.bindString(1, domain);
		authRedirectDomainStatement.bindString(2, webserviceRoot);
		authRedirectDomainStatement.bindString(3, redirectURL);
		return authRedirectDomainStatement.executeInsert();
	}

	/**
	 * Store a beacon ID mapping.
	 * @param profileID
	 * @param udid
	 * @param major
	 * @param minor
	 * @param pdfID
	 */
	public void insertBeaconID(String profileID, String udid, String major, String minor, String pdfID)
	{
		beaconIdReplaceStatement.bindString(1, profileID);
		beaconIdReplaceStatement.bindString(2, udid);
		beaconIdReplaceStatement.bindString(3, major);
		beaconIdReplaceStatement.bindString(4, minor);
		beaconIdReplaceStatement.bindString(5, pdfID);

		beaconIdReplaceStatement.executeInsert();
	}

	public void insertCalendarItems(Collection<CalendarItem> calItems)
	{
		database.beginTransaction();
		// Any failure is logged and the batch is rolled back, so either all the calendar items are
		// stored or none are.
		try
		{
			for(CalendarItem item: calItems)
			{
				database.insert("calendaritems", null, item.toContentValuesWithoutRef());
			}
			database.setTransactionSuccessful();
		}
		catch (Exception e) {
			Dbg.e("DataHelper : insertCalendarItems : ", e.getMessage() + "");
		}finally {
			database.endTransaction();
		}
	}

	public void insertCalendarValue(String profileID, String id, String col, String value)
	{
		calendarValueStatement.bindString(1, profileID);
		calendarValueStatement.bindString(2, id);
		calendarValueStatement.bindString(3, col);
		calendarValueStatement.bindString(4, value);
		calendarValueStatement.executeInsert();
	}

	public void insertCategory(HashMap<String, String> current,String profileID)
	{
		String[] list= {"code","desc", "img", "mapCode", "order", "realTimeData", "realTimeServiceName"};
		// Every missing field is replaced by an empty string before binding, so only "order" can
		// still fail, because Long.parseLong rejects an empty string. The caller's map is
		// modified.
		for(int i = 0; i<list.length; i++){
			if(current.get(list[i])==null){
				current.put(list[i],"");
			}
		}
		queryStatement.bindString(1,profileID);
		queryStatement.bindString(2, (String) current.get("code"));
		queryStatement.bindString(3, (String) current.get("desc"));
		queryStatement.bindString(4, (String) current.get("img"));
		queryStatement.bindString(5, (String) current.get("mapCode"));
		queryStatement.bindLong(6, Long.parseLong((String) current.get("order")));
		queryStatement.bindString(7, (String) current.get("realTimeData"));
		queryStatement.bindString(8, (String) current.get("realTimeServiceName"));
		queryStatement.executeInsert();
	}

	public void insertCurrentResources(String profileID,ArrayList<Object> data)
	{
		database.beginTransaction();

			for(int i = 0; i<data.size(); i++){
				@SuppressWarnings("unchecked")
				HashMap<String,Object> currentCat = (HashMap<String,Object>)data.get(i);
				String[] list= {"profileid","desc", "lastUpdated", "id", "type", "url"};
				int j = 0;
				for(j = 0; j<list.length; j++){
					if (list[j].equals("profileid"))
					{
						currentResourcesStatement.bindString(j+1, profileID);
					}
					else if(currentCat.get(list[j])==null){
						currentResourcesStatement.bindNull(j+1);
					}
					else{
						currentResourcesStatement.bindString(j+1, (String) currentCat.get(list[j]));
					}
				}
				currentResourcesStatement.executeInsert();
			}

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void insertFeedsItems(String profileID,ArrayList<Object> data)
	{
		database.beginTransaction();

			for(int i = 0; i<data.size(); i++){
				@SuppressWarnings("unchecked")
				HashMap<String,Object> currentCat = (HashMap<String,Object>)data.get(i);
				String[] list= {"profileid","code","desc", "url", "img","order"};
				int j = 0;
				for(j = 0; j<list.length; j++){
					if (list[j].equals("order"))
					{
						// A missing or empty order falls back to the item's list position, so an
						// unordered feed keeps the order it was received in.
						if ((currentCat.get(list[j]) == null) ||
							(((String)currentCat.get(list[j])).equals("")))
						{
							// if we don't have the sort order set the list index
							deleteStatement.bindLong(j+1, (long)i);
						}
						else
							deleteStatement.bindLong(j+1,  Long.parseLong((String)currentCat.get(list[j])));
					}
					else if (list[j].equals("profileid"))
					{
						deleteStatement.bindString(j+1, profileID);
					}
					else if(currentCat.get(list[j])==null){
						deleteStatement.bindNull(j+1);
					}
					else{
						deleteStatement.bindString(j+1, (String) currentCat.get(list[j]));
					}
				}
				deleteStatement.executeInsert();
			}

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Insert a FlowSSO School.
	 * @param school
	 */
	public void insertFlowSchool(School school)
	{
		database.insert("flowSchool",null, school.toContentValues());
	}

	/**
	 * Insert FlowSSO services.
	 * @param services
	 * @return
	 */
	public boolean insertFlowServices(ArrayList<FlowService> services)
	{
		database.beginTransaction();
		for(FlowService service : services)
		{
			database.insert("flowServices", null, service.toContentValues());
		}
		database.setTransactionSuccessful();
		database.endTransaction();

		return true;
	}

	/**
	 * Insert FlowSSO localised strings.
	 * @param strings
	 * @return
	 */
	public boolean insertFlowStrings(ArrayList<FlowString> strings)
	{
		database.beginTransaction();
		for(FlowString fString : strings)
		{
			database.insert("flowStrings",null, fString.toContentValues());
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		return true;
	}

	/**
	 * Store the whole in-memory language pack in the database.
	 */
	public void insertFullLanguagePack()
	{
		database.beginTransaction();

		// Every language and key pair is written in a single transaction; the in-memory pack is
		// not changed.
		Set<Map.Entry<String, HashMap<String, String>>> langPack = cmApp.fullLanguagePack.entrySet();
		for (Map.Entry<String, HashMap<String, String>> langCode : langPack)
		{
			String languageCode = langCode.getKey();
			Set<Map.Entry<String, String>> languageDefinition = langCode.getValue().entrySet();

			for (Map.Entry<String, String> definition : languageDefinition)
			{
				String localizedTextID = definition.getKey();
				String localizedText = definition.getValue();

				languageStatement.bindString(1, languageCode);
				languageStatement.bindString(2, localizedTextID);
				languageStatement.bindString(3, localizedText);

				languageStatement.executeInsert();
			}

		}

		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * SUPPORT FOR BUILDING INSIGHTS.
	 * ==============================
	 */
	public synchronized long insertInsightRecord(String profileID,String userCode,String category,String source,String detail1,String detail2,String detail3,String detail4,String detail5,String detail6)
	{
		// check for required fields NOT NULL
		if (profileID == null || userCode == null || category == null || source == null) {
			return -1;
		}

		insightStatement.bindString(1, profileID);
		insightStatement.bindString(2, userCode);
		insightStatement.bindString(3, category);
		insightStatement.bindString(4, source);

		// bind optional fields only if they are not null
		if (detail1 != null) {
			insightStatement.bindString(5, detail1);
		}

		if (detail2 != null) {
			insightStatement.bindString(6, detail2);
		}

		if (detail3 != null) {
			insightStatement.bindString(7, detail3);
		}

		if (detail4 != null) {
			insightStatement.bindString(8, detail4);
		}

		if (detail5 != null) {
			insightStatement.bindString(9, detail5);
		}

		if (detail6 != null) {
			insightStatement.bindString(10, detail6);
		}

		return insightStatement.executeInsert();
	}

	/**
	 * Insert a localized text key/value to support displaying text in a different language
	 */
	public void insertLanguage(String languageCode, String id, String content)
	{
		languageStatement.bindString(1, languageCode);
		languageStatement.bindString(2, id);
		languageStatement.bindString(3, content);

		languageStatement.executeInsert();
	}

	/**
	 * Insert a last download record
	 * @param webcacheurl
	 * @param type
	 * @param typeRef
	 * @param timestamp
	 */
	public void insertLastDownload(String webcacheurl,String type,String typeRef,String timestamp)
	{
		lastDownloadStatement.bindString(1, webcacheurl);
		lastDownloadStatement.bindString(2, type);
		lastDownloadStatement.bindString(3, typeRef);
		lastDownloadStatement.bindString(4, timestamp);
		lastDownloadStatement.executeInsert();
	}

	public void insertLatestResources(String profileID,ArrayList<Object> data)
	{
		database.beginTransaction();

		for(int i = 0; i<data.size(); i++){
			@SuppressWarnings("unchecked")
			HashMap<String,Object> currentCat = (HashMap<String,Object>)data.get(i);
			String[] list= {"profileid","desc", "lastUpdated", "id", "type", "url"};
			int j = 0;
			for(j = 0; j<list.length; j++){
				if (list[j].equals("profileid"))
				{
					latestResourcesStatement.bindString(j+1, profileID);
				}
				else if(currentCat.get(list[j])==null){
					latestResourcesStatement.bindNull(j+1);
				}
				else{
					latestResourcesStatement.bindString(j+1, (String) currentCat.get(list[j]));
				}
			}
			latestResourcesStatement.executeInsert();
		}

	database.setTransactionSuccessful();
	database.endTransaction();
	}

	public void insertLocLud(String location,String webcacheurl,String url,String latestUD,String profileID)
	{
		locLudStatement.bindString(1, profileID);
		locLudStatement.bindString(2, location);
		locLudStatement.bindString(3, webcacheurl);
		locLudStatement.bindString(4, url);
		locLudStatement.bindString(5, latestUD);
		locLudStatement.executeInsert();
	}
	public void insertMap(HashMap<String, String> current,String profileID)
	{insertStatement.bindString(1,profileID);
			insertStatement.bindString(2, (String) current.get("code"));
			insertStatement.bindString(3, (String) current.get("desc"));
			insertStatement.bindString(4, (String) current.get("img"));
			insertStatement.bindString(5, (String) current.get("tlLat"));
			insertStatement.bindString(6, (String) current.get("tlLong"));
			insertStatement.bindString(7, (String) current.get("brLat"));
			insertStatement.bindString(8, (String) current.get("brLong"));
			insertStatement.bindString(9, (String) current.get("upd"));
			insertStatement.bindLong(10, Long.parseLong((String) current.get("order")));
			Long hideCampusMap = (long)0;
			// The flag is 1 when the value contains the letter Y anywhere, otherwise 0, including
			// when the key is absent.
			if(current.get("hideCampusMap")!=null&&current.get("hideCampusMap").contains("Y")){hideCampusMap = (long)1;}
			insertStatement.bindLong(11, hideCampusMap);
			insertStatement.executeInsert();
		}

	public void insertMenuItems(String profileID, ArrayList<Object> data)
	{
		database.beginTransaction();

		for(int i = 0; i<data.size(); i++){
			@SuppressWarnings("unchecked")
			HashMap<String,Object> currentCat = (HashMap<String,Object>)data.get(i);
			String[] list= {"profileid","aekCode","desc", "gridImg", "img", "locationCode","mapCode",
					"code", "menuRefCode", "order", "serviceAccessId", "textColor", "menuType",
					"startColor", "midColor", "endColor", "direction", "web2Data", "tileStyle", "excludeFromRecents",
					"flowComponent","excludeFromSearch","disablePersonalisationHideTile","personTileHiddenByDefault",
					"productInstanceID"};
			int j = 0;
			for(j = 0; j<list.length; j++){
				if (list[j].equals("order"))
				{
					menuItemStatement.bindLong(j+1,  Long.parseLong((String)currentCat.get(list[j])));
				}
				else if (list[j].equals("profileid"))
				{
					menuItemStatement.bindString(j+1, profileID);
				}
				else if(currentCat.get(list[j])==null){
					menuItemStatement.bindNull(j+1);
				}
				else{
					menuItemStatement.bindString(j+1, (String) currentCat.get(list[j]));
				}
			}
			menuItemStatement.executeInsert();
		}

	database.setTransactionSuccessful();
	database.endTransaction();
	}

}
