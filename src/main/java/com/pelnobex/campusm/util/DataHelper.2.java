package com.pelnobex.campusm.util;
import android.content.Context;
import android.database.Cursor;
import app.helpers.AppHelpers;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.councilm.object.LocationBeacon;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DataHelper {

	private static Context context = null;
	private SQLiteDatabase database;

	private SQLiteStatement insertStatement, cachedStatementS, cachedStatementY,
			cachedStatementO, advertStatement;

	public void deleteCalendarItemData() {
		database.delete("calendaritems", null, null);
		database.delete("calendaritemslud", null, null);
	}

	public void deleteInsightWithId(long id) {
		String[] where = { String.valueOf(id) };
		database.delete("insightrecords", "id = ?", where);
	}

	public void deleteLastUpdateTable(String profileID) {
		database.delete("predownload", "profileid = ?",
				new String[] { profileID });
	}

	public void deleteLocationData(String profileID) {
		database.delete("maps", "profileid = ?", new String[] { profileID });
		database.delete("categories", "profileid = ?",
				new String[] { profileID });
		database.delete("catlud", "profileid = ?",
				new String[] { profileID });
		database.delete("positions", "profileid = ?",
				new String[] { profileID });
	}

	public void deleteMapCatLoc(String profileID, String mapCode, String locCode) {
		database.delete("positions",
				"profileid = ? AND mapCode = ? AND locCode = ?",
				new String[] { profileID, mapCode, locCode });
	}

	/**
	 * Removes, for every ModuleSetting row of this profile and module key, the child Setting row
	 * named settingKey; the ModuleSetting rows themselves stay.
	 */
	public void deleteModuleSetting(String profileId, String _key,
			String settingKey) {
		// Ids are collected first and the deletes run afterwards, so no Setting row is deleted
		// while the ModuleSetting cursor is being read.
		ArrayList<Integer> moduleSettingId = new ArrayList<Integer>();
		// String.valueOf on a null profileId gives the text "null" rather than null, so a null id
		// matches only rows whose profileId is literally that text.
		String[] args = { String.valueOf(profileId), _key };
		// Only column 0 (id) is read; the other two columns are not used below.
		String[] columns = { "id", "profileId", "_key" };
		Cursor cursor = database.query("ModuleSetting", columns,
				"profileId =? AND _key=?", args, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			do {
				moduleSettingId.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		// An empty result leaves the list empty, and nothing is deleted.
		for (int moduleId : moduleSettingId) {
			String[] whereArgs = { String.valueOf(moduleId), settingKey };
			database.delete("Setting", "_fkid=? AND _key=?", whereArgs);
		}
	}

	public void deletePGData(String profileID) {
		database.delete("pgitems", "profileid = ?",
				new String[] { profileID });
		database.delete("pgcontent", "profileid = ?",
				new String[] { profileID });
		database.delete("pgsearchcontent", "profileid = ?",
				new String[] { profileID });
		database.delete("pgcontentjs", "profileid = ?",
				new String[] { profileID });
		database.delete("pgjs", "profileid = ?",
				new String[] { profileID });
		database.delete("pgcss", "profileid = ?",
				new String[] { profileID });
		database.delete("pgdev", "profileid = ?",
				new String[] { profileID });
	}

	public void deleteProductsData() {
		try {
			database.delete("iaap_product_details", null, null);
		} catch (Exception ex) {
			AppHelpers.logError(ex, new StringBuilder(),
					"DataHelper : deleteProductsData : ");
		}
	}

	public void deleteProfileModuleSetting(String profileId) {
		database.delete("ModuleSetting",
				"profileId=?", new String[] { profileId });
		database.delete("Setting", "profileId=?",
				new String[] { profileId });
	}

	public void deleteTileComponentsData() {
		try {
			database.delete("tilecomponents", null, null);
		} catch (Exception ex) {
			AppHelpers.logError(ex, new StringBuilder(),
					"DataHelper : deleteTileComponentsData : ");
		}
	}

	public synchronized void deleteTutorialDataByTutorialRootPGCode(String pgCode) {
		database.execSQL("DELETE FROM tutorialtable WHERE tutorialrootcode=?",
				new Object[] { pgCode });
	}

	public void deleteValidValueTable() {
		database.delete("validvalues", null, null);
	}

	public void deleteWSSearchSuggestions(String profileID) {
		database.delete("wsSearchSuggestions", "profileid = ?",
				new String[] { profileID });
	}

	/**
	 * Returns every calendar item active at the current time, widened by the attendance padding,
	 * as column-name to string maps.
	 */
	public ArrayList<HashMap<String, String>> getActiveTimetableItems() {
		final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		long longClientDate = System.currentTimeMillis();

		long paddingStart = 0;
		long paddingEnd = 0;
		cmApp appContext = (cmApp) context.getApplicationContext();
		// Padding is applied only when the start key exists; the end value is parsed inside the
		// same try, so a missing or non-numeric end leaves paddingEnd at 0 while a parsed
		// paddingStart is kept.
		if (appContext.defaults.containsKey("attendanceStartPadding")) {
			try {
				// Defaults hold seconds; multiplying by 1000 gives milliseconds to match
				// System.currentTimeMillis(), e.g. 900 becomes 900000 (15 minutes).
				paddingStart = Long.parseLong(appContext.defaults
						.getProperty("attendanceStartPadding")) * 1000;
				paddingEnd = Long.parseLong(appContext.defaults
						.getProperty("attendanceEndPadding")) * 1000;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An item matches when it starts no later than now plus the start padding and ends no
		// earlier than now minus the end padding, so an item starting 10 minutes from now is
		// returned under a 15 minute start padding. A NULL attendanceExclude counts as not
		// excluded.
		String where = "start <= ? AND end >= ? AND (attendanceExclude = ? OR attendanceExclude IS NULL)";
		String[] whereArgs = {
				String.valueOf(longClientDate + paddingStart),
				String.valueOf(longClientDate - paddingEnd),
				"false" };
		String orderBy = null;

		Cursor cursor = database.query("calendaritems", null, where, whereArgs,
				null, null, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HashMap<String, String> currObject = new HashMap<String, String>();

				// Every column is copied, so the map keys follow the table schema; numeric columns
				// come back as strings.
				String[] columnNames = cursor.getColumnNames();
				for (int i = 0; i < columnNames.length; i++) {
					currObject.put(columnNames[i], cursor.getString(cursor
							.getColumnIndex(columnNames[i])));
				}
				items.add(currObject);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return items;
	}

	/**
	 * Adverts for one profile in itemorder; the itemorder column is stored under the key "order"
	 * in each map.
	 */
	public ArrayList<Object> getAdvertItems(String profileID) {

		ArrayList<Object> items = new ArrayList<Object>();
		String[] columns = { "profileid", "advertCode", "description",
				"advertURL", "imageURL", "pocketGuide", "displayDuration",
				"menuRefCode", "menuCode", "pgCode", "itemorder" };
		String selection = "profileid = ?";
		String[] selectionArgs = { profileID };
		Cursor c = database.query("advertsitems", columns, selection,
				selectionArgs, null, null, "itemorder");

		if (c.moveToFirst()) {

			do {

				HashMap<String, String> object = new HashMap<String, String>();

				object.put("profileid", c.getString(0));
				object.put("advertCode", c.getString(1));
				object.put("description", c.getString(2));
				object.put("advertURL", c.getString(3));
				object.put("imageURL", c.getString(4));
				object.put("pocketGuide", c.getString(5));
				object.put("displayDuration", c.getString(6));
				object.put("menuRefCode", c.getString(7));
				object.put("menuCode", c.getString(8));
				object.put("pgCode", c.getString(9));
				object.put("order", c.getString(10));
				items.add(object);

			} while (c.moveToNext());
		}
		// The cursor is closed here after the rows are copied into maps, so the returned maps do
		// not depend on it.
		if (!c.isClosed()) {
			c.close();
		}
		return items;
	}

	/**
	 * A null code returns null without querying; a null code passed to getAlerts would instead
	 * select every alert.
	 */
	public Alert getAlert(String code) {
		Alert result = null;
		if (code != null) {
			ArrayList<Alert> alerts = getAlerts(code);
			if (!alerts.isEmpty()) {
				result = alerts.get(0);
			}
		}
		return result;
	}

	/**
	 * Title is matched against _message; when several alerts share it, the newest by _date is
	 * returned.
	 */
	public Alert getAlertByTitle(String title) {
		Alert result = null;
		if (title != null) {
			Cursor cursor = database.query("userAlerts", null,
					"_message = ?", new String[] { title }, null,
					null, "_date DESC");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (cursor.isAfterLast() == false) {
					result = new Alert(cursor);
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Unread means _read equal to "0"; otherwise all alerts are counted.
	 */
	public int getAlertCount(boolean unreadOnly) {
		String where = null;
		String[] whereArgs = null;

		if (unreadOnly) {
			where = "_read = ?";
			whereArgs = new String[] { "0" };
		}
		Cursor cursor = database.query("userAlerts", null, where,
				whereArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * A null code returns every alert in table order.
	 */
	public ArrayList<Alert> getAlerts(String code) {
		ArrayList<Alert> result = new ArrayList<Alert>();
		String where = null;
		String[] whereArgs = null;
		if (code != null) {
			where = "_code = ?";
			whereArgs = new String[] { code };
		}
		Cursor cursor = database.query("userAlerts", null, where,
				whereArgs, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				result.add(new Alert(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	public ArrayList<Object> getAllCats(String profileID) {

		ArrayList<Object> items = new ArrayList<Object>();
		String[] columns = { "code", "desc", "img", "mapCode", "itemorder",
				"realTimeData", "realTimeServiceName" };
		String selection = "profileid = ?";
		String[] selectionArgs = { profileID };
		Cursor c = database.query("categories", columns, selection,
				selectionArgs, null, null, "itemorder");

		if (c.moveToFirst()) {

			do {

				HashMap<String, String> object = new HashMap<String, String>();

				object.put("code", c.getString(0));
				object.put("desc", c.getString(1));
				object.put("img", c.getString(2));
				object.put("mapCode", c.getString(3));
				object.put("order", c.getString(4));
				object.put("realTimeData", c.getString(5));
				object.put("realTimeServiceName", c.getString(6));

				items.add(object);

			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}
		return items;
	}

	public ArrayList<HashMap<String, String>> getAllPositionsWithBeacons(
			String profileID) {
		ArrayList<HashMap<String, String>> beaconList = new ArrayList<HashMap<String, String>>();
		// Rows need a non-empty UUID and both major and minor present to count as beacon
		// positions.
		String where = "beaconUdid NOT NULL AND beaconUdid != '' AND beaconMajor NOT NULL AND beaconMinor NOT NULL AND profileid = ?";
		String[] whereArgs = { profileID };
		String orderBy = "itemorder";
		Cursor cursor = database.query("positions", null, where,
				whereArgs, null, null, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				HashMap<String, String> currBeacon = new HashMap<String, String>();
				// posCode is taken from the first column of the table, whatever that column is
				// named, because the query selects all columns.
				currBeacon.put("posCode", cursor.getString(0));
				currBeacon.put("uuid", cursor.getString(cursor
						.getColumnIndex("beaconUdid")));
				currBeacon.put("major", cursor.getString(cursor
						.getColumnIndex("beaconMajor")));
				currBeacon.put("minor", cursor.getString(cursor
						.getColumnIndex("beaconMinor")));
				beaconList.add(currBeacon);
				cursor.moveToNext();
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return beaconList;
	}

	/**
	 * Builds one line per suggestion as "profileid,menucode,text" ending in a newline; an empty
	 * table gives an empty string. A null column is appended as the text "null".
	 */
	public String getAllWSSuggestions() {
		String result = "";
		String[] columns = { "profileid", "menucode", "text" };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = "profileid, menucode";
		Cursor cursor = database.query("wsSearchSuggestions", columns,
				selection, selectionArgs, groupBy, having, orderBy);
		if (cursor.moveToFirst()) {
			do {
				result += cursor.getString(0) + ",";
				result += cursor.getString(1) + ",";
				result += cursor.getString(2) + "\n";
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns the first matching preference for the profile, or null when none is stored.
	 */
	public synchronized AttendanceAutoCheckInPreference getAttendanceAutoCheckInPreference(
			String profileId) {
		String where = "profileId = ?";
		String[] whereArgs = new String[] { profileId };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		AttendanceAutoCheckInPreference pref = null;
		Cursor cursor = database.query(
				"attendanceAutoCheckIn", null, where,
				whereArgs, groupBy, having, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			pref = new AttendanceAutoCheckInPreference(cursor);
		}
		cursor.close();
		return pref;
	}

	/**
	 * Returns the first checkin matching the reference id and event reference, or null. The cursor
	 * is left open after the read.
	 */
	public AttendanceCheckin getAttendanceCheckinItems(long id, String eventReference) {
		String[] columns = { "id", "_refID", "checkInId",
				"customerLocationReference", "dateRecorded", "deviceTime",
				"eventDescription", "eventEndDate", "eventReference",
				"eventStartDate", "isCheckOut", "orgCode", "personId",
				"positionDescription", "positionId", "typeOfCheckIn",
				"typeOfCheckInDescription" };
		Cursor cursor = database.query("attendanceCheckin", columns,
				"_refID=? AND eventReference=?",
				new String[] { String.valueOf(id), eventReference }, null,
				null, null, null);
		AttendanceCheckin checkin = null;
		// moveToFirst returning true already means the cursor is not after the last row; the
		// isAfterLast test never changes the outcome.
		if (cursor.moveToFirst() && !cursor.isAfterLast()) {
			checkin = new AttendanceCheckin(cursor);
			cursor.moveToNext();
		}
		return checkin;
	}

	/**
	 * Returns the first queued attendance item for the profile and event, or null when none
	 * exists.
	 */
	public AttendanceQueueItem getAttendanceQueueItem(String profileId,
			String eventId) {
		AttendanceQueueItem item = null;
		String where = "_profileId = ? AND _eventId =?";
		String[] whereArgs = { profileId, eventId };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String[] columns = null;
		Cursor cursor = database.query("uploadAttendance", columns,
				where, whereArgs, groupBy, having, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			item = new AttendanceQueueItem(cursor);
		}
		cursor.close();
		return item;
	}

	// Queued attendance items, optionally only those not yet uploaded
	public ArrayList<AttendanceQueueItem> getAttendanceQueueItems(
			boolean unuploadedOnly) {
		ArrayList<AttendanceQueueItem> result = new ArrayList<AttendanceQueueItem>();
		String where = null;
		String[] whereArgs = null;
		if (unuploadedOnly) {
			where = "_uploadedStatus = ?";
			whereArgs = new String[] { "0" };
		}
		String groupBy = null;
		String having = null;
		// Items come back ordered by _eventStart, earliest first.
		String orderBy = "_eventStart";
		String[] columns = null;
		Cursor cursor = database.query("uploadAttendance", columns,
				where, whereArgs, groupBy, having, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				result.add(new AttendanceQueueItem(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Loads the first reference row for the profile id and attaches its checkins; returns null
	 * when no row exists. The cursor is left open on both paths.
	 */
	public AttendanceCheckinRef getAttendanceRef(String id) {
		String selection = "_profileID = ?";
		String[] selectionArgs = { String.valueOf(id) };
		String[] columns = { "id", "_profileID", "_lastUpdate" };
		Cursor cursor = database.query("attendanceCheckinRef",
				columns, selection, selectionArgs, null, null, null, null);
		if (cursor.moveToFirst() && cursor.isAfterLast() == false) {
			AttendanceCheckinRef ref = new AttendanceCheckinRef(cursor);
			cursor.moveToNext();
			ArrayList<AttendanceCheckin> checkinList = getAttendanceCheckinItems(ref
					.getId());
			ref.setCheckins(checkinList);
			return ref;
		}
		return null;
	}

	/**
	 * Returns items not yet uploaded that also have a row in uploadQueue; an item with several
	 * queue rows appears once for each.
	 */
	public ArrayList<AttendanceQueueItem> getAttendanceUploadQueue() {
		ArrayList<AttendanceQueueItem> result = new ArrayList<AttendanceQueueItem>();
		String query = "" + "SELECT q.* FROM " + "uploadAttendance"
				+ " as q " + "JOIN " + "uploadQueue"
				+ " AS i ON i._queueId = q._id "
				+ "WHERE q._uploadedStatus = 0 ";

		Cursor cursor = database.rawQuery(query, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				result.add(new AttendanceQueueItem(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return result;
	}

	public ArrayList<String> getBeaconID(String profileID,
			String beaconUuidString, String majorString, String minorString) {
		ArrayList<String> beaconList = new ArrayList<String>();
		String where = "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ? AND profileid = ?";
		// UUID, major and minor are upper-cased with a fixed locale so matching does not depend on
		// the device language; the stored values must be upper case as well. A null argument
		// throws NullPointerException.
		String[] whereArgs = { beaconUuidString.toUpperCase(Locale.UK),
				majorString.toUpperCase(Locale.UK),
				minorString.toUpperCase(Locale.UK), profileID };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor cursor = database.query("beaconID", null, where, whereArgs,
				groupBy, having, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				beaconList.add(cursor.getString(cursor
						.getColumnIndex("_beaconID")));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return beaconList;
	}

	public ArrayList<LocationBeacon> getBeacons(String profileID,
			String beaconUuidString, String majorString, String minorString) {
		ArrayList<LocationBeacon> beaconList = new ArrayList<LocationBeacon>();
		String where = "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ? AND profileid = ?";
		String[] whereArgs = { beaconUuidString.toUpperCase(Locale.UK),
				majorString.toUpperCase(Locale.UK),
				minorString.toUpperCase(Locale.UK), profileID };
		String groupBy = null;
		String having = null;
		String orderBy = null;

		Cursor cursor = database.query("positions", null, where,
				whereArgs, groupBy, having, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				beaconList.add(new LocationBeacon(cursor));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return beaconList;
	}

	/**
	 * Returns the first item with this id, or null.
	 */
	public CalendarItem getCalendarItem(int id) {
		String where = "id = ?";
		String[] whereArgs = { String.valueOf(id) };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		CalendarItem item = null;
		Cursor cursor = database.query("calendaritems", null, where,
				whereArgs, groupBy, having, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			item = new CalendarItem(cursor);
		}
		cursor.close();
		return item;
	}

	/**
	 * Returns the first item with this event reference; when several share it, which one comes
	 * first is not defined since no order is given.
	 */
	public CalendarItem getCalendarItemFromEventRef(String eventRef) {
		String where = "eventRef = ?";
		String[] whereArgs = { eventRef };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		CalendarItem item = null;
		Cursor cursor = database.query("calendaritems", null, where,
				whereArgs, groupBy, having, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			item = new CalendarItem(cursor);
		}
		cursor.close();
		return item;
	}

	public Collection<CalendarItem> getCalendarItems() {

		String query = null;
		String[] paras = null;
		String orderCol = "itemorder";

		Collection<CalendarItem> items = new ArrayList<CalendarItem>();

		Cursor c = database.query("calendaritems", null, query, paras, null,
				null, orderCol);

		if (c.moveToFirst()) {

			while (!c.isAfterLast()) {

				CalendarItem item = new CalendarItem(c);

				// Items without a calendar date are skipped.
				if (item.getCalDate() != null) {
					items.add(item);
				}

				c.moveToNext();

			}
		}
		if (!c.isClosed()) {
			c.close();
		}
		return items;
	}

	// in calDate timeframe and within necessary calendarNames array
	public ArrayList<CalendarItem> getCalendarItemsForDate(long start, long end,
			String[] calendarNames) {

		ArrayList<CalendarItem> items = new ArrayList<CalendarItem>();

		// Returning early avoids building a WHERE clause ending in "AND ()", which would be
		// invalid SQL.
		if (calendarNames == null || calendarNames.length == 0)
			return items;

		// Fetch on DB
		String selection = "";
		String calendarsSelectPart = "";
		// Both bounds are inclusive and only the start time is tested, so an item that began
		// before the window is excluded even when it runs into it.
		String betweenDatesStatement = "start >= ? AND start <= ?";
		String satisfyCalendarStatement = "";

		String seperator = "";

		// the two date bounds come first, then one argument per calendar name
		String[] selectionArgs = new String[2 + calendarNames.length];
		selectionArgs[0] = String.valueOf(start);
		selectionArgs[1] = String.valueOf(end);

		for (int i = 0, len = calendarNames.length; i < len; i++) {
			// Names are ORed together and wrapped in brackets below so the OR does not bind ahead
			// of the date conditions; e.g. two names give "start >= ? AND start <= ? AND
			// (calendarName = ? OR calendarName = ?)".
			calendarsSelectPart = calendarsSelectPart + seperator
					+ "calendarName = ?";
			// String.valueOf turns a null name into the text "null" rather than a null argument.
			selectionArgs[2 + i] = String.valueOf(calendarNames[i]);
			seperator = " OR ";
		}

		if (!calendarsSelectPart.equals(""))
			satisfyCalendarStatement = "(" + calendarsSelectPart + ")";

		if (!satisfyCalendarStatement.equals(""))
			betweenDatesStatement += " AND " + satisfyCalendarStatement;

		selection = betweenDatesStatement;

		// Items are sorted by start time, with itemorder breaking ties.
		String orderCol = "start ASC, itemorder ASC";

		Cursor c = database.query("calendaritems", null, selection,
				selectionArgs, null, null, orderCol);

		if (c.moveToFirst()) {

			while (!c.isAfterLast()) {

				CalendarItem item = new CalendarItem(c);
				items.add(item);

				c.moveToNext();

			}
		}
		if (!c.isClosed()) {
			c.close();
		}
		return items;
	}

	/**
	 * Calendar types for the profile in orderID order; the profileId column is selected but not
	 * copied into the result.
	 */
	public ArrayList<CalendarRootPageData> getCalendarRootData(String profileID) {
		ArrayList<CalendarRootPageData> data = new ArrayList<CalendarRootPageData>();
		String selection = "profileId = ?";
		String[] selectionArgs = { profileID };
		Cursor cursor = database.query("calendar", new String[] { "orderID",
				"desc", "calType", "profileId" }, selection, selectionArgs,
				null, null, "orderID");
		if (cursor.moveToFirst()) {
			do {
				CalendarRootPageData obj = new CalendarRootPageData();
				obj.setOrder(cursor.getString(0));
				obj.setDesc(cursor.getString(1));
				obj.setCalType(cursor.getString(2));
				data.add(obj);
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return data;
	}

	public String getCatRT(String mapCode, String profileID, String catCode) {
		// Returns "N" when no category matches; a matched row holding NULL returns null instead.
		String realTimeData = "N";
		Cursor c = database.query("categories", new String[] { "realTimeData" },
				"mapCode = ? AND code = ? AND profileid = ?", new String[] {
						mapCode, catCode, profileID }, null, null, null);
		if (c.moveToFirst()) {
			realTimeData = c.getString(0);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return realTimeData;
	}

	/**
	 * Returns null both when no category matches and when the stored service name is NULL.
	 */
	public String getCatRTSN(String mapCode, String profileID, String catCode) {
		String serviceName = null;
		Cursor c = database.query("categories",
				new String[] { "realTimeServiceName" },
				"mapCode = ? AND code = ? AND profileid = ?", new String[] {
						mapCode, catCode, profileID }, null, null, null);
		if (c.moveToFirst()) {
			serviceName = c.getString(0);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return serviceName;
	}

	/**
	 * Same map layout as getAllCats, limited to one map; itemorder is again stored under "order".
	 */
	public ArrayList<Object> getCats(String locatorID, String profileID) {

		ArrayList<Object> items = new ArrayList<Object>();
		String[] columns = { "code", "desc", "img", "mapCode", "itemorder",
				"realTimeData", "realTimeServiceName" };
		String selection = "mapCode = ? AND profileid = ?";
		String[] selectionArgs = { locatorID, profileID };
		Cursor c = database.query("categories", columns, selection,
				selectionArgs, null, null, "itemorder");

		if (c.moveToFirst()) {

			do {

				HashMap<String, String> object = new HashMap<String, String>();

				object.put("code", c.getString(0));
				object.put("desc", c.getString(1));
				object.put("img", c.getString(2));
				object.put("mapCode", c.getString(3));
				object.put("order", c.getString(4));
				object.put("realTimeData", c.getString(5));
				object.put("realTimeServiceName", c.getString(6));

				items.add(object);

			} while (c.moveToNext());
		}
		if (!c.isClosed()) {
			c.close();
		}
		return items;
	}

	/**
	 * Returns the stored last-updated value for the map, location and profile, or null when none
	 * exists.
	 */
	public String getCatsLUD(String mapCode, String locCode, String profileID) {
		String lud = null;
		Cursor c = database.query("catlud", new String[] { "lastupdated" },
				"mapCode = ? and locCode = ? and profileid = ?", new String[] {
						mapCode, locCode, profileID }, null, null, null);
		if (c.moveToFirst()) {
			lud = c.getString(0);
		}
		if (!c.isClosed()) {
			c.close();
		}
		return lud;
	}
}
