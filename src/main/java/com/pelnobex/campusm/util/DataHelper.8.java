package com.pelnobex.campusm.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.StartupFlow;
import app.helpers.AppHelpers;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class DataHelper {

    private static Context context;
    private SQLiteDatabase database;
    private SQLiteStatement insertStatement,cachedStatementL,updateStatement2,deleteStatement;

    /**
     * This clears every preference whose key contains "promptfor_" anywhere in the key, not just
     * at the start. It then empties the four flow tables for all profiles in one transaction, so
     * the tables are either all cleared or none are. The method always returns true.
     */
    public boolean removeStartupFlows() {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            if (entry.getKey().contains("promptfor_")) {
                e.remove(entry.getKey());
            }
        }
        // apply() writes asynchronously, so the preference removals may not be on disk yet when
        // the database deletes run.
        e.apply();
        database.beginTransaction();
        database.delete("startupFlows", null, null);
        database.delete("flowServices", null, null);
        database.delete("flowStrings", null, null);
        database.delete("flowSchool", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();

        return true;
    }
    //remove the cached web data and auth redirect domains for this view ID
    public void removeViewId(String vID) {
        database.delete("webCache", "viewid = ?", new String[]{vID});
        database.delete("auth_redirect_domain", "viewid = ?", new String[]{vID});
    }

    public void removehpNewsItems(String profileId) {
        database.delete("hpnewsitems", "profileid = ?", new String[]{profileId});
    }

    /**
     * Every feed is renumbered 1..n in its current list order, and the rows are then fully
     * replaced. oldNewsItem and smallPos are not used, so any reordering must already be in the
     * feeds list held by cmApp. For example, three feeds get order values "1", "2" and "3".
     */
    public void reorderFeeds(String oldNewsItem, int smallPos, String profile) {
        ArrayList<Object> feeds = ((cmApp) context.getApplicationContext()).feeds;

        int pos = 0;
        ArrayList<Object> feedsa = new ArrayList<Object>();
        for (int a = 0; a < feeds.size(); a++) {

            // This cast assumes every element of cmApp.feeds is a HashMap<String, String>. Any
            // other element type throws ClassCastException.
            HashMap<String, String> r = (HashMap<String, String>) feeds.get(a);
            pos++;

            // The map is changed in place, so the order values also change in the shared
            // cmApp.feeds list.
            r.put("order", pos + "");
            Dbg.e("NEWSLIST", pos + ": " + r.get("desc") + ", " + r.get("order"));
            feedsa.add(r);

        }

        removeAllFeeds(profile);
        insertFeedsItems(profile, feedsa);
    }

    //reset the Last update dates for this profile to 01/01/2000
    public void resetLUDForProfile(String profileId, boolean firstRun) {
        HashMap<String, String> startupData = getStartupData(profileId);
        ContentValues values = new ContentValues();
        values.put("menuLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("rssLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("advertsLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("servicesLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("coloursLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("webUILastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("webUIToolbarLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("spiLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("hpiLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("hmpiLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("v3HeaderImageLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("v3BGroundImageLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("v3ListImageLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("v3GridImageLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("v3HeaderLogoImageLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("hpNewsLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("notificationLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("web2DataLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("web2ProfileDataLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("searchSuggestionsLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("favouritesLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("moduleSettingsLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("homepageCodeLastUpdated", "2000-01-01T00:00:00+00:00");
        values.put("personalisationLastUpdated", "2000-01-01T00:00:00+00:00");
        // On first run, the maps, locations, pocket guide and resources timestamps are only moved
        // back one hour when a value already exists. This triggers a refresh for them without
        // discarding the stored date. When firstRun is false, these four columns are left
        // unchanged.
        if (firstRun) {
            if (startupData.containsKey("mapsLastUpdated")) {
                // This assumes the stored value is a string that DateHelper can parse. For
                // example, "2024-05-01T10:00:00+00:00" becomes 09:00 on the same day.
                Calendar c = DateHelper.getCalFromString(startupData.get("mapsLastUpdated"));
                c.add(Calendar.HOUR, -1);
                values.put("mapsLastUpdated", TTCalendarUtilKt.toServiceString(c));
            } else {
                values.put("mapsLastUpdated", "2000-01-01T00:00:00+00:00");
            }
            if (startupData.containsKey("locationsLastUpdated")) {
                Calendar c = DateHelper.getCalFromString(startupData.get("locationsLastUpdated"));
                c.add(Calendar.HOUR, -1);
                values.put("locationsLastUpdated", TTCalendarUtilKt.toServiceString(c));
            } else {
                values.put("locationsLastUpdated", "2000-01-01T00:00:00+00:00");
            }
            if (startupData.containsKey("pocketGuideLastUpdated")) {
                Calendar c = DateHelper.getCalFromString(startupData.get("pocketGuideLastUpdated"));
                c.add(Calendar.HOUR, -1);
                values.put("pocketGuideLastUpdated", TTCalendarUtilKt.toServiceString(c));
            } else {
                values.put("pocketGuideLastUpdated", "2000-01-01T00:00:00+00:00");
            }
            if (startupData.containsKey("resourcesLastUpdated")) {
                Calendar c = DateHelper.getCalFromString(startupData.get("resourcesLastUpdated"));
                c.add(Calendar.HOUR, -1);
                values.put("resourcesLastUpdated", TTCalendarUtilKt.toServiceString(c));
            } else {
                values.put("resourcesLastUpdated", "2000-01-01T00:00:00+00:00");
            }
        }
        // If no startupData row exists for this profile, the update matches nothing and nothing is
        // inserted.
        database.update("startupData", values, "profileid = ?", new String[]{profileId});
    }

    public ArrayList<Object> searchPositionByProfileId(String profileID, String primary) {
        return searchPositionByProfileId(profileID, primary, null, false);
    }

    /**
     * This is synchronized so that the read-then-insert/update sequence cannot run at the same
     * time on another thread and insert a duplicate row for the same profile.
     */
    public synchronized boolean setAutoCheckInPreference(AttendanceAutoCheckInPreference attendancePreference) {
        AttendanceAutoCheckInPreference oldAttendancePreference = getAttendanceAutoCheckInPreference(attendancePreference.getProfileId());
        if (oldAttendancePreference == null) {
            // Insert
            if (database.insert("attendanceAutoCheckIn", null, attendancePreference.toContentValues()) >= 0) {
                return true;
            }
        } else {
            // Update
            String[] whereParams = new String[]{attendancePreference.getProfileId()};
            if (database.update("attendanceAutoCheckIn", attendancePreference.toContentValues(), "profileId = ?", whereParams) > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * @param eventRef Event reference
     * @param time     Time registered
     * @return Returns 'true' if insertion has been made successfully, 'false' otherwise.
     */
    public boolean setNotifiedEventRef(String eventRef, long time) {
        ContentValues values = new ContentValues();
        values.put("_eventRef", eventRef);
        values.put("_notifyTime", time);

        // Unlike setAutoCheckInPreference, success here requires a row id greater than 0.
        long inserted = database.insert("_attendanceNotificationRecord", null, values);
        if (inserted > 0L) {
            return true;
        }

        return false;
    }


    public boolean submitLastSeenBeacon(String udid, String major, String minor, long time) {

        // A value of -1 means no previous sighting. An existing row is deleted and then
        // re-inserted, instead of updated. These two steps are not in a transaction.
        long beaconLastSeenTime = getLastTimeBeaconSeen(udid, major, minor);
        if (beaconLastSeenTime != -1) {
            // The delete matches on major and minor as strings, while the insert below stores them
            // as integers. The match therefore depends on the column's type affinity.
            String[] selectArgs = {udid, String.valueOf(major), String.valueOf(minor)};
            database.delete("beaconLastSeen", "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ?", selectArgs);
        }

        int iMajor = 0;
        int iMinor = 0;

        // If either value fails to parse, both can end up stored as 0. If major parses and minor
        // does not, only minor stays 0.
        try {
            iMajor = Integer.parseInt(major);
            iMinor = Integer.parseInt(minor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put("beaconUdid", udid);
        values.put("beaconMajor", iMajor);
        values.put("beaconMinor", iMinor);
        values.put("_lastSeen", time);

        long inserted = database.insert("beaconLastSeen", null, values);
        if (inserted == -1) {
            return false;
        } else
            return true;
    }

    //update alerts in the database
    public void updateAlerts(ArrayList<Alert> alerts) {
        if (alerts != null) {
            database.beginTransaction();
            // A failure on any alert skips setTransactionSuccessful, so every update in the batch
            // is rolled back. The exception is only printed.
            try {
                for (Alert alert : alerts) {
                    String[] whereArgs = new String[]{alert.getCode()};
                    database.update("userAlerts", alert.toContentValues(), "_code = ?", whereArgs);
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    //update flow services
    public boolean updateFlowServices(ArrayList<FlowService> flowServices) {
        // There is no try/finally here, so an exception between begin and end leaves the
        // transaction open. The method always returns true.
        database.beginTransaction();
        for (FlowService flowService : flowServices) {
            ContentValues values = flowService.toContentValues();
            database.update("flowServices", values, "serviceId = ?", new String[]{flowService.getServiceId() + ""});
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        return true;
    }

    public void updateNotesOnLocs(ArrayList<Object> locs, String profileID) {
        database.beginTransaction();
        for (HashMap<String, String> loc : (ArrayList<HashMap<String, String>>) (ArrayList<?>) locs) {
            ContentValues values = new ContentValues();
            values.put("note", loc.get("note"));
            // Locations with a null or empty locRef are skipped because they cannot be matched to
            // a row.
            if (loc.get("locRef") != null && loc.get("locRef").length() > 0) {
                database.update("positions", values, "profileid = ? and locRef=?", new String[]{profileID, loc.get("locRef")});
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public boolean updateStartupFlows(ArrayList<StartupFlow> startupFlows) {
        database.beginTransaction();
        for (StartupFlow flow : startupFlows) {
            database.update("startupFlows", flow.toContentValues(), "flowId = ?", new String[]{flow.getFlowId()});
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Services are updated in a separate transaction after the flows commit, so a failure
        // there leaves the flows already updated.
        for (StartupFlow flow : startupFlows) {
            if (flow.getFlowServices() != null) {
                updateFlowServices(flow.getFlowServices());
            }
        }
        return true;
    }

    public ArrayList<Object> getLocs(String mapCode, String locCatCode, String profileid, String searchTxt, boolean onlyShowOnMap) {

        ArrayList<Object> locs = new ArrayList<Object>();

        String whereStr = "mapCode = ? and locCode = ? and profileid = ?";
        // The where clause and the argument array must change together. Each "?" needs exactly one
        // argument, in the same order.
        if (onlyShowOnMap) {
            whereStr = AppHelpers.concatStrings(whereStr, " and showOnMap =?");
        }
        String[] whereArgs = new String[]{mapCode, locCatCode, profileid};
        if (onlyShowOnMap) {
            whereArgs = new String[]{mapCode, locCatCode, profileid, "1"};
        }
        // There are 11 LIKE clauses, each needing its own "%text%" argument. That gives 14
        // arguments without the showOnMap filter and 15 with it.
        if (searchTxt != null) {
            if (onlyShowOnMap) {
                whereStr = AppHelpers.concatStrings(whereStr, " AND ((desc like ?) OR (locCatDesc like ?) OR (note like ?) OR (postCode like ?) OR (county like ?) OR (town like ?) OR (district like ?) OR (streetName like ?) OR (houseName like ?) OR (flat like ?) OR (locRef like ?))");
                whereArgs = new String[]{mapCode, locCatCode, profileid, "1", AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%")};
            } else {
                whereStr = AppHelpers.concatStrings(whereStr, " AND ((desc like ?) OR (locCatDesc like ?) OR (note like ?) OR (postCode like ?) OR (county like ?) OR (town like ?) OR (district like ?) OR (streetName like ?) OR (houseName like ?) OR (flat like ?) OR (locRef like ?))");
                whereArgs = new String[]{mapCode, locCatCode, profileid, AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%"), AppHelpers.concatThree("%", searchTxt, "%")};
            }
        }

        net.sqlcipher.Cursor c = database.query("positions",
                new String[]{"posCode", "desc", "note", "img", "mapCode",
                 "locCatDesc", "locCode", "locRef", "latitude",
                 "longitude", "itemorder", "houseName",
                 "houseNo", "flat", "streetName",
                 "town", "district", "county",
                 "postCode", "imgIcon", "showOnMap"
                },
                whereStr, whereArgs, null, null, "itemorder");

        if (c.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();

                // each call stores one column under its key and returns the next column's value
                map.put("desc", AppHelpers.putCursorAndRead(c, 0, map, "posCode", 1));
                map.put("img", AppHelpers.putCursorAndRead(c, 2, map, "note", 3));
                map.put("locCatDesc", AppHelpers.putCursorAndRead(c, 4, map, "mapCode", 5));
                map.put("locRef", AppHelpers.putCursorAndRead(c, 6, map, "locCode", 7));
                map.put("longitude", AppHelpers.putCursorAndRead(c, 8, map, "latitude", 9));
                map.put("houseName", AppHelpers.putCursorAndRead(c, 10, map, "itemorder", 11));
                map.put("flat", AppHelpers.putCursorAndRead(c, 12, map, "houseNo", 13));
                map.put("town", AppHelpers.putCursorAndRead(c, 14, map, "streetName", 15));
                map.put("county", AppHelpers.putCursorAndRead(c, 16, map, "district", 17));
                map.put("imgIcon", AppHelpers.putCursorAndRead(c, 18, map, "postCode", 19));
                locs.add(map);
            } while (c.moveToNext());
        }
        // The cursor is closed only on this path, so an exception while reading leaves it open.
        if (!c.isClosed()) {
            c.close();
        }
        return locs;
    }

    public ArrayList<Object> getMaps(String profileid, String mapCode) {
        String whereStr = "profileid = ?";
        ArrayList<Object> maps = new ArrayList<Object>();
        String[] whereArgs = new String[]{profileid};
        if (mapCode != null) {
            whereStr = "profileid = ? AND code = ?";
            whereArgs = new String[]{profileid, mapCode};
        }
        Cursor c = database.query("maps",
                new String[]{"code", "desc", "img", "tlLat",
                        "tlLong", "brLat", "brLong",
                        "upd", "itemorder", "hidecampusmap"},
                whereStr,
                whereArgs,
                null, null, "itemorder");

        if (c.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("code", c.getString(0));
                map.put("desc", c.getString(1));
                map.put("img", c.getString(2));
                map.put("tlLat", c.getString(3));
                map.put("tlLong", c.getString(4));
                map.put("brLat", c.getString(5));
                map.put("brLong", c.getString(6));
                map.put("upd", c.getString(7));
                map.put("order", c.getString(8));
                // hidecampusmap is read as a long so that the map always holds a numeric string
                // such as "0" or "1", even if the column holds another type.
                map.put("hidecampusmap", c.getLong(9) + "");
                maps.add(map);
            } while (c.moveToNext());
        }
        if (!c.isClosed()) {
            c.close();
        }
        return maps;
    }

    public ArrayList<Object> getPGItemsFromItemNo(String nodeid, String token, String filter) {
        // The filter is sanitised before its null check, so the result of sanitiseKeywords decides
        // whether the LIKE clause is added.
        filter = sanitiseKeywords(filter);
        String whereStr = "itemNo = ? AND profileid = ?";
        String[] whereArgs = new String[]{nodeid, token};
        if (filter != null) {
            whereStr = "itemNo = ? AND profileid = ? AND desc LIKE ?";
            whereArgs = new String[]{nodeid, token, AppHelpers.concatThree("%", filter, "%")};
        }

        ArrayList<Object> pgItems = new ArrayList<Object>();

        net.sqlcipher.Cursor c = database.query("pgitems",
                new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"},
                whereStr, whereArgs, null, null, "itemorder");

        if (c.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();

                // Same pairing as in getLocs: column 0 goes under desc and column 1 is returned as
                // itemNo. Column 6 is read separately because the seven columns do not split
                // evenly into pairs.
                map.put("itemNo", AppHelpers.putCursorAndRead(c, 0, map, "desc", 1));
                map.put("type", AppHelpers.putCursorAndRead(c, 2, map, "menuCode", 3));
                map.put("url", AppHelpers.putCursorAndRead(c, 4, map, "stylesheet", 5));
                map.put("parentItemNo", c.getString(6));

                pgItems.add(map);
            } while (c.moveToNext());
        }
        if (!c.isClosed()) {
            c.close();
        }
        return pgItems;
    }

    public ArrayList<Object> getPGItemsFromMenuCode(String menuCode, String token, String filter) {
        String whereStr = "menuCode = ? AND profileid = ?";
        String[] whereArgs = new String[]{menuCode, token};
        if (filter != null) {
            whereStr = AppHelpers.concatStrings(whereStr, " AND desc LIKE ?");
            whereArgs = new String[]{menuCode, token, AppHelpers.concatThree("%", filter, "%")};
        }

        ArrayList<Object> pgItems = new ArrayList<Object>();

        net.sqlcipher.Cursor c = database.query("pgitems",
                new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"},
                whereStr, whereArgs, null, null, "itemorder");

        if (c.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();

                // Same column pairing as getPGItemsFromItemNo. Unlike the other two pgitems
                // lookups, this one passes the filter into LIKE without running it through
                // sanitiseKeywords first.
                map.put("itemNo", AppHelpers.putCursorAndRead(c, 0, map, "desc", 1));
                map.put("type", AppHelpers.putCursorAndRead(c, 2, map, "menuCode", 3));
                map.put("url", AppHelpers.putCursorAndRead(c, 4, map, "stylesheet", 5));
                map.put("parentItemNo", c.getString(6));

                pgItems.add(map);
            } while (c.moveToNext());
        }
        if (!c.isClosed()) {
            c.close();
        }
        return pgItems;
    }

    public ArrayList<Object> getPGItemsFromParentItemNo(String nodeid, String token, String filter) {
        filter = sanitiseKeywords(filter);
        String whereStr = "parentItemNo = ? AND profileid = ?";
        String[] whereArgs = new String[]{nodeid, token};
        if (filter != null) {
            whereStr = AppHelpers.concatStrings("parentItemNo = ? AND profileid = ?", " AND desc LIKE ?");
            whereArgs = new String[]{nodeid, token, AppHelpers.concatThree("%", filter, "%")};
        }

        ArrayList<Object> pgItems = new ArrayList<Object>();

        net.sqlcipher.Cursor c = database.query("pgitems",
                new String[]{"desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo"},
                whereStr, whereArgs, null, null, "itemorder");

        if (c.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();

                // Same column pairing as getPGItemsFromItemNo, with column 6 read on its own.
                map.put("itemNo", AppHelpers.putCursorAndRead(c, 0, map, "desc", 1));
                map.put("type", AppHelpers.putCursorAndRead(c, 2, map, "menuCode", 3));
                map.put("url", AppHelpers.putCursorAndRead(c, 4, map, "stylesheet", 5));
                map.put("parentItemNo", c.getString(6));

                pgItems.add(map);
            } while (c.moveToNext());
        }
        if (!c.isClosed()) {
            c.close();
        }
        return pgItems;
    }

    public ArrayList<StartupFlow> getStartupFlows(String profileId, String nativeComponent) {
        ArrayList<StartupFlow> flows = new ArrayList<StartupFlow>();

        String whereStr = null;
        String[] whereArgs = null;
        // A nativeComponent given without a profileId is ignored, and with no profileId at all,
        // flows for every profile are returned.
        if (nativeComponent != null && profileId != null) {
            whereStr = "profileId = ? AND nativeComponent = ?";
            whereArgs = new String[]{profileId, nativeComponent};
        } else if (profileId != null) {
            whereStr = "profileId = ?";
            whereArgs = new String[]{profileId};
        }

        String orderBy;
        orderBy = "sortOrder ASC";

        Cursor startupFlowsCursor = database.query("startupFlows", null, whereStr, whereArgs, null, null, orderBy);
        if (startupFlowsCursor.getCount() > 0) {
            startupFlowsCursor.moveToFirst();
            while (!startupFlowsCursor.isAfterLast()) {
                ContentValues values = new ContentValues();
                // The projection is null, so every column of startupFlows is returned and these
                // reads rely on the table's column order. Indexes 0 to 7 must match that order
                // exactly.
                values.put("flowId", startupFlowsCursor.getString(0));
                values.put("nativeComponent", startupFlowsCursor.getString(1));
                values.put("sortOrder", startupFlowsCursor.getInt(2));
                values.put("stepDescription", startupFlowsCursor.getString(3));
                values.put("stepPrompt", startupFlowsCursor.getString(4));
                values.put("menuDescription", startupFlowsCursor.getString(5));
                values.put("useOnStartUp", startupFlowsCursor.getString(6));
                values.put("profileId", startupFlowsCursor.getString(7));
                StartupFlow flow = new StartupFlow(values);
                // Each flow runs two more queries, one for its strings and one for its services,
                // so the query count grows with the number of flows.
                flow.setFlowStrings(getFlowStrings(flow.getFlowId()));
                flow.setFlowServices(getFlowServices(flow.getFlowId()));
                flows.add(flow);
                startupFlowsCursor.moveToNext();
            }
        }
        startupFlowsCursor.close();
        return flows;
    }

    //delete the menu items of this profile
    public void removeMenuItems(String profileId) {
        database.delete("menuitems", "profileid = ?", new String[]{profileId});
    }
}
