package com.pelnobex.campusm.util;

import android.content.Context;
import android.database.Cursor;

import app.helpers.AppHelpers;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.councilm.object.ReportItCategory;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class DataHelper {

	/**
	 * Resolves the resource id to its string and then looks that string up as a code.
	 */
	public static String getDatabaseString(Context context, int id) {
		return getDatabaseString(context.getString(id));
	}

	/**
	 * Searches the positions of one profile with a substring match of searchTxt across eleven text
	 * columns. The args array must list values in exactly the order of the "?" placeholders in
	 * whereStr: profileId, then the showOnMap value, then mapcode, then the eleven patterns.
	 */
	public ArrayList<Object> searchPositionByProfileId(String searchTxt,String profileId,String mapcode,boolean filterOnline) {
		ArrayList<Object> ret = new ArrayList<Object>();
		net.sqlcipher.Cursor c = null;
		// Each pattern wraps searchTxt in "%" on both sides, so "lib" matches "Main Library". This
		// default holds profileId plus eleven patterns.
		String[] args = new String[]{profileId,AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%")};
		String mapCodeStr = "";
		String sortCol = "itemorder";
		// A null mapcode keeps the plain itemorder sort. Any non-null mapcode, including an empty
		// one, sorts by category first, but only a non-empty one adds the mapCode filter.
		if(mapcode!=null){
			if(!mapcode.equals("")){
				if(filterOnline){
					// "1" is bound to showOnMap, so only rows whose showOnMap is "1" are returned.
					args = new String[]{profileId,"1",mapcode,AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%")};
				} else {
					args = new String[]{profileId,mapcode,AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%")};
				}
				mapCodeStr = " AND mapCode = ?";
			}
			sortCol = "locCatDesc, itemorder";
		} 

		String whereStr = "";
		
		if(filterOnline){
			String firstPart = "profileid = ? AND showOnMap = ?";
			whereStr = AppHelpers.concatThree(firstPart,mapCodeStr," AND ((desc like ?) OR (locCatDesc like ?) OR (note like ?) OR (postCode like ?) OR (county like ?) OR (town like ?) OR (district like ?) OR (streetName like ?) OR (houseName like ?) OR (flat like ?) OR (locRef like ?))");
		} else {
			String firstPart = "profileid = ?";
			whereStr = AppHelpers.concatThree(firstPart,mapCodeStr," AND ((desc like ?) OR (locCatDesc like ?) OR (note like ?) OR (postCode like ?) OR (county like ?) OR (town like ?) OR (district like ?) OR (streetName like ?) OR (houseName like ?) OR (flat like ?) OR (locRef like ?))");
		}
		
		c = database.query("positions",
				new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude",
				"longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county",
				"postCode","imgIcon"}, whereStr, args, null, null, sortCol);
		// Each call consumes two columns. Java evaluates arguments left to right, so the first
		// ++cp is the lower index. Ten calls cover the twenty projected columns, 0 to 19, in
		// projection order.
		while (c.moveToNext()) {
			int cp = -1;
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("desc", AppHelpers.putCursorAndRead(c, ++cp, row, "posCode", ++cp));
			row.put("img", AppHelpers.putCursorAndRead(c, ++cp, row, "note", ++cp));
			row.put("locCatDesc", AppHelpers.putCursorAndRead(c, ++cp, row, "mapCode", ++cp));
			row.put("locRef", AppHelpers.putCursorAndRead(c, ++cp, row, "locCode", ++cp));
			row.put("longitude", AppHelpers.putCursorAndRead(c, ++cp, row, "latitude", ++cp));
			row.put("houseName", AppHelpers.putCursorAndRead(c, ++cp, row, "itemorder", ++cp));
			row.put("flat", AppHelpers.putCursorAndRead(c, ++cp, row, "houseNo", ++cp));
			row.put("town", AppHelpers.putCursorAndRead(c, ++cp, row, "streetName", ++cp));
			row.put("county", AppHelpers.putCursorAndRead(c, ++cp, row, "district", ++cp));
			row.put("imgIcon", AppHelpers.putCursorAndRead(c, ++cp, row, "postCode", ++cp));
			ret.add(row);
		}
		// The cursor is closed after all rows are copied into plain maps, so the returned list
		// does not depend on it.
		if (!c.isClosed()) {
			c.close();
		}
		return ret;		
	}

	/**
	 * Returns null when no queued row has this _id.
	 */
	public AttendanceQueueItem getAttendanceQueueItem(int id){
		AttendanceQueueItem ret=null;
		String[] params = new String[]{""+id};
		Cursor cursor = database.query("uploadAttendance", null, "_id = ?", params, null, null, null);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			ret=new AttendanceQueueItem(cursor);
		}
		cursor.close();
		return ret;

	}

	/**
	 * Returns the check-ins stored under one _refID in query order. The list is empty when there
	 * are none.
	 */
	public ArrayList<AttendanceCheckin> getAttendanceCheckinItems(long _refid){
		Cursor cursor = database.query("attendanceCheckin",
                new String[] { "id","_refID", "checkInId", "customerLocationReference",
                "dateRecorded","deviceTime","eventDescription","eventEndDate","eventReference",
                "eventStartDate","isCheckOut","orgCode","personId","positionDescription","positionId",
                "typeOfCheckIn","typeOfCheckInDescription"}, "_refID=?",
                new String[] { ""+_refid }, null, null, null, null);
		ArrayList<AttendanceCheckin> ret = new ArrayList<AttendanceCheckin>();
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				AttendanceCheckin attendanceCheckin = new AttendanceCheckin(cursor);
				ret.add(attendanceCheckin);
				cursor.moveToNext();
			}
		}
		return ret;
	}

	/**
	 * The template comes from getDatabaseString(code). A null template is returned unchanged. A
	 * null calItem leaves the tokens in place.
	 */
	public static String getATMString(String code,CalendarItem calItem,cmApp gA){
		String emailTxtModel = getDatabaseString(code);
		if((emailTxtModel!=null)&&(calItem!=null)){
			if(emailTxtModel.contains("{className}")){
				emailTxtModel=emailTxtModel.replace("{className}", calItem.getDesc1());
			}
			if(emailTxtModel.contains("{startTime}")){
				// Start and end times are formatted through replaceDateToken using the app
				// instance.
				emailTxtModel = replaceDateToken("{startTime}", calItem.getStart(), emailTxtModel, gA);
			}
			if(emailTxtModel.contains("{endTime}")){
				emailTxtModel = replaceDateToken("{endTime}", calItem.getEnd(), emailTxtModel, gA);
			}
			if(emailTxtModel.contains("{place}")){
				emailTxtModel=emailTxtModel.replace("{place}", calItem.getLocAdd1());
			}
		}
		return emailTxtModel;
	}

	/**
	 * Passes -1 as the first argument of the two-argument overload.
	 */
	public ArrayList<ReportItCategory> getReportCategories(String profileId){
		return getReportCategories(-1, profileId);
	}

	/**
	 * This overload takes the item as a string map. "start" and "end" must hold epoch
	 * milliseconds, for example "1700000000000". A missing or non-numeric value makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public static String getATMString(String code,HashMap<String, String> calItem,cmApp gA){
		String emailTxtModel = getDatabaseString(code);
		if((emailTxtModel!=null)&&(calItem!=null)){
			if(emailTxtModel.contains("{className}")){
				emailTxtModel=emailTxtModel.replace("{className}", calItem.get("desc1"));
			}
			if(emailTxtModel.contains("{startTime}")){
				long startMillis = Long.parseLong(calItem.get("start"));
				emailTxtModel = replaceDateToken("{startTime}", new Date(startMillis), emailTxtModel, gA);
			}
			if(emailTxtModel.contains("{endTime}")){
				long endMillis = Long.parseLong(calItem.get("end"));
				emailTxtModel = replaceDateToken("{endTime}", new Date(endMillis), emailTxtModel, gA);
			}
			if(emailTxtModel.contains("{place}")){
				emailTxtModel=emailTxtModel.replace("{place}", calItem.get("locAdd1"));
			}
		}
		return emailTxtModel;
	}

	/**
	 * Looks up a position by posCode. If there is no match, the same value is tried as a locRef.
	 * Returns null if posCode is null or neither lookup finds a row.
	 */
	public HashMap<String, String> getLocFromPosCode(String posCode,String profileId,String mapCode){
		if(posCode==null){
			return null;
		}
		Cursor cursor = database.query("positions",
				new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude",
				"longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county",
				"postCode","imgIcon"}, "posCode = ? and profileid = ? and mapCode = ?", new String[]{posCode,profileId,mapCode}, null,
				null, null);
		HashMap<String, String> ret = null;
		// Only the first matching row is used.
		if(cursor.moveToFirst()){
			ret = new HashMap<String, String>();
			ret.put("posCode", cursor.getString(0));
			ret.put("desc", cursor.getString(1));
			ret.put("note", cursor.getString(2));
			ret.put("img", cursor.getString(3));
			ret.put("mapCode", cursor.getString(4));
			ret.put("locCatDesc", cursor.getString(5));
			ret.put("locCode", cursor.getString(6));
			ret.put("locRef", cursor.getString(7));
			ret.put("latitude", cursor.getString(8));
			ret.put("longitude", cursor.getString(9));
			ret.put("itemorder", cursor.getString(10));
			ret.put("houseName", cursor.getString(11));
			ret.put("houseNo", cursor.getString(12));
			ret.put("flat", cursor.getString(13));
			ret.put("streetName", cursor.getString(14));
			ret.put("town", cursor.getString(15));
			ret.put("district", cursor.getString(16));
			ret.put("county", cursor.getString(17));
			ret.put("postCode", cursor.getString(18));
			ret.put("imgIcon", cursor.getString(19));
		}
		if(!cursor.isClosed()){
			cursor.close();
		}
		if(ret!=null){
			return ret;
		}
		// no match on posCode, fall back to matching on locRef
		Cursor refCursor = database.query("positions",
				new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude",
				"longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county",
				"postCode"}, "locRef = ? and profileid = ? and mapCode = ?", new String[]{posCode,profileId,mapCode}, null, null, null);
		if(refCursor.moveToFirst()){
			ret = new HashMap<String, String>();
			ret.put("posCode", refCursor.getString(0));
			ret.put("desc", refCursor.getString(1));
			ret.put("note", refCursor.getString(2));
			ret.put("img", refCursor.getString(3));
			ret.put("mapCode", refCursor.getString(4));
			ret.put("locCatDesc", refCursor.getString(5));
			ret.put("locCode", refCursor.getString(6));
			ret.put("locRef", refCursor.getString(7));
			ret.put("latitude", refCursor.getString(8));
			ret.put("longitude", refCursor.getString(9));
			ret.put("itemorder", refCursor.getString(10));
			ret.put("houseName", refCursor.getString(11));
			ret.put("houseNo", refCursor.getString(12));
			ret.put("flat", refCursor.getString(13));
			ret.put("streetName", refCursor.getString(14));
			ret.put("town", refCursor.getString(15));
			ret.put("district", refCursor.getString(16));
			ret.put("county", refCursor.getString(17));
			ret.put("postCode", refCursor.getString(18));
		}
		if(!refCursor.isClosed()){
			refCursor.close();
		}
		return ret;
	}

	/**
	 * The first lookup also requires locCode to match. The locRef fallback ignores locCode and
	 * matches only on profile and mapCode.
	 */
	public HashMap<String, String> getLocFromPosCode(String posCode,String profileId,String mapCode,String locCode){
		if(posCode==null){
			return null;
		}
		Cursor cursor = database.query("positions",
				new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude",
				"longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county",
				"postCode","imgIcon"}, "posCode = ? and profileid = ? and mapCode = ? and locCode = ?",
				new String[]{posCode,profileId,mapCode,locCode}, null, null, null);
		HashMap<String, String> ret = null;
		if(cursor.moveToFirst()){
			ret = new HashMap<String, String>();
			ret.put("posCode", cursor.getString(0));
			ret.put("desc", cursor.getString(1));
			ret.put("note", cursor.getString(2));
			ret.put("img", cursor.getString(3));
			ret.put("mapCode", cursor.getString(4));
			ret.put("locCatDesc", cursor.getString(5));
			ret.put("locCode", cursor.getString(6));
			ret.put("locRef", cursor.getString(7));
			ret.put("latitude", cursor.getString(8));
			ret.put("longitude", cursor.getString(9));
			ret.put("itemorder", cursor.getString(10));
			ret.put("houseName", cursor.getString(11));
			ret.put("houseNo", cursor.getString(12));
			ret.put("flat", cursor.getString(13));
			ret.put("streetName", cursor.getString(14));
			ret.put("town", cursor.getString(15));
			ret.put("district", cursor.getString(16));
			ret.put("county", cursor.getString(17));
			ret.put("postCode", cursor.getString(18));
			ret.put("imgIcon", cursor.getString(19));
		}
		if(!cursor.isClosed()){
			cursor.close();
		}
		if(ret!=null){
			return ret;
		}
		// no match on posCode, fall back to matching on locRef
		Cursor refCursor = database.query("positions",
				new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude",
				"longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county",
				"postCode"}, "locRef = ? and profileid = ? and mapCode = ?", new String[]{posCode,profileId,mapCode}, null, null, null);
		if(refCursor.moveToFirst()){
			ret = new HashMap<String, String>();
			ret.put("posCode", refCursor.getString(0));
			ret.put("desc", refCursor.getString(1));
			ret.put("note", refCursor.getString(2));
			ret.put("img", refCursor.getString(3));
			ret.put("mapCode", refCursor.getString(4));
			ret.put("locCatDesc", refCursor.getString(5));
			ret.put("locCode", refCursor.getString(6));
			ret.put("locRef", refCursor.getString(7));
			ret.put("latitude", refCursor.getString(8));
			ret.put("longitude", refCursor.getString(9));
			ret.put("itemorder", refCursor.getString(10));
			ret.put("houseName", refCursor.getString(11));
			ret.put("houseNo", refCursor.getString(12));
			ret.put("flat", refCursor.getString(13));
			ret.put("streetName", refCursor.getString(14));
			ret.put("town", refCursor.getString(15));
			ret.put("district", refCursor.getString(16));
			ret.put("county", refCursor.getString(17));
			ret.put("postCode", refCursor.getString(18));
		}
		if(!refCursor.isClosed()){
			refCursor.close();
		}
		return ret;
	}

	private SQLiteStatement updateStatement,insertStatement,queryStatement,cachedStatement,updateStatement2,deleteStatement;

	private SQLiteStatement authRedirectDomainStatement;

	private SQLiteDatabase database;

	/**
	 * Opens the SQLCipher-backed file "cmdata.db" at schema version 49. Raising this number is
	 * what makes the open helper run its upgrade path on existing installs.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper{

		Context context;

		DatabaseOpenHelper(Context context){
			super(context, "cmdata.db", null, 49);
			this.context = context;
			// SQLCipher's native libraries must be loaded before any database is opened through
			// this helper, so this runs in the constructor.
			SQLiteDatabase.loadLibs(context);
		}

		public String[] getColumnNames(SQLiteDatabase db,String tableName){
			ArrayList<String> lst = new ArrayList<String>();
			Cursor c = db.rawQuery("PRAGMA table_info("+tableName+")", null);
			if(c.moveToFirst()){
				do{
					lst.add(c.getString(1));
				}while(c.moveToNext());
			}
			// An unknown table yields no rows, so the result is an empty array rather than null.
			String[] ret = new String[lst.size()];
			lst.toArray(ret);
			c.close();
			return ret;
		}

		/**
		 * This is a substring match, not an equality test. For example, "locAdd" matches an
		 * existing "locAdd1", and an empty colName matches any non-empty array.
		 */
		public Boolean containsColumn(String[] colNames,String colName){
			for(String s: colNames){
				if(s.contains(colName)){
						return true;
				}
			}
			return false;
		}
		/**
		 * IF NOT EXISTS makes this safe to call on every create or upgrade. A failure is only
		 * logged, so the caller carries on without the table.
		 */
		private void createGlobalConfigTable(SQLiteDatabase db){
			try{
				String sql = "CREATE TABLE IF NOT EXISTS global_config_data_table (id INTEGER PRIMARY KEY, "+
						"profileid TEXT NOT NULL, "+
						"configData TEXT" +
						")";
				db.execSQL(sql);
			}catch(Exception e){
				Dbg.e("DataHelper : createGlobalConfigTable : ",e.getMessage());
			}
		}

		/**
		 * product_instance is the primary key, so inserting a second row for the same instance
		 * fails unless the insert replaces it.
		 */
		private void createIaapProductDetailsTable(SQLiteDatabase db){
			try{
				String sql = "CREATE TABLE IF NOT EXISTS iaap_product_details ("+
					"_id INTEGER, "+
						"profileId  TEXT NOT NULL, "+
						"product_json_config TEXT NOT NULL, "+
						"product_instance TEXT PRIMARY KEY NOT NULL, "+
						"product_name TEXT NOT NULL, "+
						"product_enabled TEXT NOT NULL)";

				db.execSQL(sql);
			}catch(Exception e){
				Dbg.e("DataHelper : createIaapProductDetailsTable : ",e.getMessage());
			}
		}
		/**
		 * The key (eventRef, eventType, stud_email) allows one status row per event, event type
		 * and student email. The same event can therefore appear once per type.
		 */
		private void createCheckinStatusAttendanceTable(SQLiteDatabase db){
			try{
				String sql = "CREATE TABLE IF NOT EXISTS checkin_status_attendancev2_table ("+
						"id INTEGER, "+
						"checkin_status TEXT, "+
						"checkin_time TEXT ," +
						"eventRef TEXT NOT NULL, "+
						"desc1 TEXT, "+
						"desc2 TEXT, "+
						"start INT, "+
						"end INT, "+
						"teacherName TEXT, "+
						"teacherEmail TEXT, "+
						"locAdd1 TEXT, "+
						"locCode TEXT, "+
						"attendanceExclude TEXT, "+
						"personId TEXT ,"+
						"oneTimeCode TEXT,"+
						"ipAddress TEXT, "+
						"isOffline TEXT, "+
						"latitude TEXT, "+
						"longitude TEXT, "+
						"locationAccuracy TEXT, "+
						"password TEXT, "+
						"eventType INT NOT NULL, "+
						"stud_email TEXT, "+
						"checkinType TEXT, "+
						"deviceId TEXT, "+
						"deviceTime TEXT, "+
						"beaconInfo TEXT, "+
						"absenceReason TEXT "+
						" ,PRIMARY KEY(eventRef,eventType,stud_email)" +
						");";
				db.execSQL(sql);
			}catch(Exception e){
				Dbg.e("DataHelper : createCheckinStatusAttendanceTableName : ",e.getMessage());
			}
		}

		/**
		 * personId and eventRef are NOT NULL, so rows without a person or event reference are
		 * rejected.
		 */
		private void createEventsAttendanceV2Table(SQLiteDatabase db){
			try{
				String sql = "CREATE TABLE IF NOT EXISTS attendancev2_calendarevents_table (" +
						"locAdd2 TEXT, "+
						"desc3 TEXT,"+
						"desc2 TEXT,"+
						"eventRef TEXT NOT NULL,"+
						"calendarName TEXT,"+
						"attendanceExclude TEXT,"+
						"startOffset TEXT,"+
						"id INTEGER PRIMARY KEY ,"+
						"itemorder INT, "+
						"calDate INT, "+
						"desc1 TEXT, "+
						"duration TEXT, "+
						"durationUnit TEXT, "+
						"end INT, "+
						"legendCol TEXT, "+
						"locAdd1 TEXT, "+
						"locAddPostCode TEXT, "+
						"locCode TEXT, "+
						"locWorkTel TEXT, "+
						"start INT, "+
						"teacherEmail TEXT, "+
						"teacherName TEXT, "+
						"personId TEXT NOT NULL"+
						");";
				db.execSQL(sql);
			}catch(Exception e){
				Dbg.e("DataHelper : createEventsAttendanceV2Table : ",e.getMessage());
			}
		}

		/**
		 * SQLite cannot redefine existing columns in place. The table is copied to a temporary
		 * table, dropped, created again with the new definition, and then refilled.
		 */
		private void recreateCalendarItemsTable(SQLiteDatabase db) {
			// Every step runs in one transaction, so the drop and the refill become visible
			// together once the transaction is marked successful.
			db.beginTransaction();
			// The temporary table lives only for this connection and is dropped again at the end.
			String sqlTemporaryCalendarItemsTable = "CREATE TEMPORARY TABLE calItemsBackupTable(id INTEGER PRIMARY KEY,"+
					"itemorder INT, "+
					"calDate INT, "+
					"desc1 TEXT, "+
					"duration TEXT, "+
					"durationUnit TEXT, "+
					"end INT, "+
					"legendCol TEXT, "+
					"locAdd1 TEXT, "+
					"locAddPostCode TEXT, "+
					"locCode TEXT, "+
					"locWorkTel TEXT, "+
					"start INT, "+
					"teacherEmail TEXT, "+
					"teacherName TEXT, "+
					"eventRef TEXT, "+
					"desc2 TEXT, "+
					"desc3 TEXT, "+
					"locAdd2 TEXT, "+
					"calendarName TEXT, "+
					"attendanceExclude TEXT, "+
					"startOffset INT, "+
					"locUrl TEXT,"+
					"locAdd3 TEXT, "+
					"locAdd4 TEXT,"+
					"meeting TEXT NULL,"+
					"meetingURL TEXT NULL,"+
					"meetingURLDesc TEXT NULL"+
					")";
			db.execSQL(sqlTemporaryCalendarItemsTable);


			// The INSERT has no column list, so values are placed by position. Each selected
			// expression must line up with the backup table's column order, and the number of
			// expressions must equal its column count.
			String sqlInsertCalendarItemsIntoBackup = "INSERT INTO calItemsBackupTable SELECT id,"+
					"itemorder,"+
					"calDate, "+
					"desc1, "+
					"duration, "+
					"durationUnit, "+
					"end, "+
					"legendCol, "+
					"locAdd1, "+
					"locAddPostCode, "+
					"locCode, "+
					"locWorkTel, "+
					"start, "+
					"teacherEmail, "+
					"teacherName, "+
					"eventRef, "+
					"desc2, "+
					"desc3, "+
					"locAdd2, "+
					"calendarName, "+
					"attendanceExclude, "+
					"startOffset, "+
					"locUrl,"+
					"locAdd3 TEXT, "+
					"locAdd4,"+
					"meeting,"+
					"meetingURLDesc,"+
					"meetingURLDesc"+
					" FROM calendaritems";
			db.execSQL(sqlInsertCalendarItemsIntoBackup);

			// This runs only after the copy, because dropping first would lose the existing rows.
			String sqlDropCalendarItemsTable = "DROP TABLE calendaritems";
			db.execSQL(sqlDropCalendarItemsTable);

			String createCalendarItemsTable = "CREATE TABLE calendaritems(id INTEGER PRIMARY KEY,"+
					"itemorder INT, "+
					"calDate INT, "+
					"desc1 TEXT, "+
					"duration TEXT, "+
					"durationUnit TEXT, "+
					"end INT, "+
					"legendCol TEXT, "+
					"locAdd1 TEXT, "+
					"locAddPostCode TEXT, "+
					"locCode TEXT, "+
					"locWorkTel TEXT, "+
					"start INT, "+
					"teacherEmail TEXT, "+
					"teacherName TEXT, "+
					"eventRef TEXT, "+
					"desc2 TEXT, "+
					"desc3 TEXT, "+
					"locAdd2 TEXT, "+
					"calendarName TEXT, "+
					"attendanceExclude TEXT, "+
					"startOffset INT, "+
					"locUrl TEXT,"+
					"locAdd3 TEXT, "+
					"locAdd4 TEXT, "+
					"meeting TEXT NULL,"+
					"meetingURL TEXT NULL,"+
					"meetingURLDesc TEXT NULL"+
					")";

			db.execSQL(createCalendarItemsTable);

			// This is the same positional copy in the other direction. Its select list must stay
			// in step with the new table's definition.
			String sqlInsertCalendarItemsIntoCurrent = "INSERT INTO calendaritems SELECT id,"+
					"itemorder,"+
					"calDate, "+
					"desc1, "+
					"duration, "+
					"durationUnit, "+
					"end, "+
					"legendCol, "+
					"locAdd1, "+
					"locAddPostCode, "+
					"locCode, "+
					"locWorkTel, "+
					"start, "+
					"teacherEmail, "+
					"teacherName, "+
					"eventRef, "+
					"desc2, "+
					"desc3, "+
					"locAdd2, "+
					"calendarName, "+
					"attendanceExclude, "+
					"startOffset, "+
					"locUrl,"+
					"locAdd3 TEXT, "+
					"locAdd4, "+
					"meeting,"+
					"meetingURLDesc,"+
					"meetingURLDesc"+
					" FROM calItemsBackupTable";
			db.execSQL(sqlInsertCalendarItemsIntoCurrent);

			String sqlDropTemporaryCalendarItemsTable = "DROP TABLE calItemsBackupTable";
			db.execSQL(sqlDropTemporaryCalendarItemsTable);

			// The work is committed only when every statement above has run.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}


}
