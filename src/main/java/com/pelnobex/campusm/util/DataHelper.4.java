package com.pelnobex.campusm.util;
import android.database.Cursor;
import app.helpers.AppHelpers;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.recent.PositionActionLocation;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Helper class for the SQLite database
 * 
 */
public class DataHelper {

  private SQLiteDatabase database;

  private SQLiteStatement advertStatement;

  private SQLiteStatement deleteStatement;

  private SQLiteStatement updateStatement2;

  private SQLiteStatement locationStatement;

  public ArrayList<Object> getLocsWithShowOnMap(String mapCode,String locCode,String profID) {
    
    // showOnMap is compared against the string "1". Only positions flagged for the map are
    // returned, ordered by itemorder.
    String[] whereArgs = new String[]{mapCode,locCode,profID,"1"};
    
    String[] positionsStrings = new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude","longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county","postCode","imgIcon"};
    
    String where = "mapCode = ? and locCode = ? and profileid = ? and showOnMap = ?";
    
    ArrayList<Object> _return = new ArrayList<Object>();
    
    Cursor cursor = database.query("positions", positionsStrings, where, whereArgs, null, null, "itemorder");

    if (cursor.moveToFirst()) {
      do {
        HashMap<String, String> positionData = new HashMap<String, String>();
        // Values are read by position, so these indexes must stay aligned with positionsStrings.
        positionData.put("posCode", cursor.getString(0));
        positionData.put("desc", cursor.getString(1));
        positionData.put("note", cursor.getString(2));
        positionData.put("img", cursor.getString(3));
        positionData.put("mapCode", cursor.getString(4));
        positionData.put("locCatDesc", cursor.getString(5));
        positionData.put("locCode", cursor.getString(6));
        positionData.put("locRef", cursor.getString(7));
        positionData.put("latitude", cursor.getString(8));
        positionData.put("longitude", cursor.getString(9));
        positionData.put("itemorder", cursor.getString(10));
        positionData.put("houseName", cursor.getString(11));
        positionData.put("houseNo", cursor.getString(12));
        positionData.put("flat", cursor.getString(13));
        positionData.put("streetName", cursor.getString(14));
        positionData.put("town", cursor.getString(15));
        positionData.put("district", cursor.getString(16));
        positionData.put("county", cursor.getString(17));
        positionData.put("postCode", cursor.getString(18));
        positionData.put("imgIcon", cursor.getString(19));

        _return.add(positionData);
      } while (cursor.moveToNext());
    }
    // Each cursor is closed once it has been read, to release it. The returned maps hold plain
    // strings and do not depend on the cursor.
    if (!cursor.isClosed()) cursor.close();

    return _return;
    
  }
  
  /**
   * Returns maps for a given profile. This is the same as calling <code>getMaps(String profileId, String mapCode)</code> with a null mapCode
   * 
   * @param profileId
   *          The profile id required
   * @return An ArrayList<Object> of maps
   */
  public ArrayList<Object> getMaps(String profileId) {
    // A null mapCode means no map filter.
    return getMaps(profileId, null);
  }

  /**
   * Returns a count of maps for a given profile
   *
   * @param profileId
   *          The profile id required
   * @return An int containing a count of the maps
   */
  public int getMapsCount(String profileId){
    // Only the id column is fetched, because just the row count is needed.
    Cursor cursor = database.query("maps", new String[] { "id" }, "profileid = ?", new String[] { profileId }, null, null, null);
    int count = cursor.getCount();
    if(!cursor.isClosed()){
      cursor.close();
    }
    return count;
  }

  /**
   * Returns a menuCode from a given mapCode
   * 
   * @param mapCode
   *          The mapCode to search for
   */
  public String getMenuCodeFromMapCode(String mapCode) {
    String menuCode = null;

    // Rows are ordered by itemorder, so the first row gives the lowest-ordered menu item for the
    // map.
    Cursor cursor = database.query("menuitems", new String[] { "code" }, "mapCode = ?", new String[] { mapCode }, null, null, "itemorder");

    cursor.moveToFirst();
    menuCode = cursor.getString(0);
    cursor.close();

    return menuCode;
  }

  /**
   * Returns a menu code for a given parent id
   * 
   * @param parentId
   *          The id to search for
   * @return The menu code
   */
  public String getMenuCodeFromParentId(String parentId,String profileID) {
    String menuCode = null;

    // Recursion stops when the parent id is null or empty. Each step climbs one parent, via
    // parentItemNo, until an item has a menuCode or searchMenuCode. If no ancestor has one, the
    // result is null.
    if (parentId!=null && !parentId.equals("")) {
      HashMap<String, String> item =  getItemByItemNo(profileID, parentId);
      
      menuCode = item.get("menuCode");
      // menuCode takes priority. searchMenuCode is used only when menuCode is null or empty.
      if (menuCode == null || (menuCode != null && menuCode.equals("")))
        menuCode = item.get("searchMenuCode");

      if (menuCode == null || (menuCode != null && menuCode.equals(""))) {
        menuCode = getMenuCodeFromParentId(item.get("parentItemNo"), profileID);
      }
    }

    return menuCode;
  }

  /**
   * Returns a menu item for a given code
   * 
   * @param code
   *          The code to search for
   * @return The menu item
   */
  public HashMap<String, String> getMenuItem(String code) {
    net.sqlcipher.Cursor cursor = database.query(
        "menuitems", 
        new String[] { "profileid", "aekCode", "desc",
        "gridImg", "img", "locationCode", "mapCode", "code", "menuRefCode", "itemorder", "serviceAccessId", "textColor", "menuType",
        "startColor", "midColor", "endColor", "direction", "web2Data", "tileStyle", "excludeFromRecents", "flowComponent", "excludeFromSearch",
        "disablePersonalisationHideTile", "personTileHiddenByDefault", "productInstanceID" }, "code = ?",
        new String[] { code }, null, null, "itemorder");

    // When no row matches the code, an empty map is returned rather than null.
    HashMap<String, String> _return = new HashMap<String, String>();

    if (cursor.moveToFirst()) {
      
      // Each helper call works on a pair of adjacent projection indexes (0 and 1, 2 and 3, and so
      // on), matched to the key names passed here. Reordering or inserting columns in the
      // projection shifts every pair after the change.
      _return.put("aekCode", AppHelpers.putCursorAndRead(cursor, 0, _return, "profileid", 1));
      _return.put("gridImg", AppHelpers.putCursorAndRead(cursor, 2, _return, "desc", 3));
      _return.put("locationCode", AppHelpers.putCursorAndRead(cursor, 4, _return, "img", 5));
      _return.put("code", AppHelpers.putCursorAndRead(cursor, 6, _return, "mapCode", 7));
      _return.put("order", AppHelpers.putCursorAndRead(cursor, 8, _return, "menuRefCode", 9));
      _return.put("textColor", AppHelpers.putCursorAndRead(cursor, 10, _return, "serviceAccessId", 11));
      _return.put("startColor", AppHelpers.putCursorAndRead(cursor, 12, _return, "menuType", 13));
      _return.put("endColor", AppHelpers.putCursorAndRead(cursor, 14, _return, "midColor", 15));
      _return.put("web2Data", AppHelpers.putCursorAndRead(cursor, 16, _return, "direction", 17));
      _return.put("excludeFromRecents", AppHelpers.putCursorAndRead(cursor, 18, _return, "tileStyle", 19));
      // Columns after index 21 are read by name rather than by index, nested so that each result
      // feeds the next put. Their place in the projection therefore does not matter for these
      // keys.
      _return.put("productInstanceID",
        AppHelpers.putAndReadColumn(_return, "personTileHiddenByDefault", AppHelpers.putAndReadColumn(_return, "disablePersonalisationHideTile", 
        AppHelpers.putAndReadColumn(_return, "excludeFromSearch", AppHelpers.putCursorAndRead(cursor, 20, _return, "flowComponent", 21), cursor, "disablePersonalisationHideTile"),
        cursor, "personTileHiddenByDefault"), cursor, "productInstanceID"));
    }
    cursor.close();

    return _return;
  }

  /**
   * Returns the menu item for a given menu ref code
   * 
   * @param menuRefCode
   *          The menuRefCode to search for
   * @return The menu item
   */
  public HashMap<String, String> getMenuItemFromRefCode(String menuRefCode) {
    net.sqlcipher.Cursor cursor = database.query(
        "menuitems", 
        new String[] { "profileid", "aekCode", "desc",
        "gridImg", "img", "locationCode", "mapCode", "code", "menuRefCode", "itemorder", "serviceAccessId", "textColor", "menuType",
        "startColor", "midColor", "endColor", "direction", "web2Data", "tileStyle", "excludeFromRecents", "flowComponent", "excludeFromSearch",
        "disablePersonalisationHideTile", "personTileHiddenByDefault" }, "menuRefCode = ?",
        new String[] { menuRefCode }, null, null, "itemorder");

    HashMap<String, String> _return = new HashMap<String, String>();

    if (cursor.moveToFirst()) {
      
      // The index pairs must follow the projection order above, as in getMenuItem.
      _return.put("aekCode", AppHelpers.putCursorAndRead(cursor, 0, _return, "profileid", 1));
      _return.put("gridImg", AppHelpers.putCursorAndRead(cursor, 2, _return, "desc", 3));
      _return.put("locationCode", AppHelpers.putCursorAndRead(cursor, 4, _return, "img", 5));
      _return.put("code", AppHelpers.putCursorAndRead(cursor, 6, _return, "mapCode", 7));
      _return.put("order", AppHelpers.putCursorAndRead(cursor, 8, _return, "menuRefCode", 9));
      _return.put("textColor", AppHelpers.putCursorAndRead(cursor, 10, _return, "serviceAccessId", 11));
      _return.put("startColor", AppHelpers.putCursorAndRead(cursor, 12, _return, "menuType", 13));
      _return.put("endColor", AppHelpers.putCursorAndRead(cursor, 14, _return, "midColor", 15));
      _return.put("web2Data", AppHelpers.putCursorAndRead(cursor, 16, _return, "direction", 17));
      _return.put("excludeFromRecents", AppHelpers.putCursorAndRead(cursor, 18, _return, "tileStyle", 19));
      _return.put("productInstanceID",
        AppHelpers.putAndReadColumn(_return, "personTileHiddenByDefault", AppHelpers.putAndReadColumn(_return, "disablePersonalisationHideTile", 
        AppHelpers.putAndReadColumn(_return, "excludeFromSearch", AppHelpers.putCursorAndRead(cursor, 20, _return, "flowComponent", 21), cursor, "disablePersonalisationHideTile"),
        cursor, "personTileHiddenByDefault"), cursor, "productInstanceID"));
    }

    cursor.close();

    return _return;
  }

  /**
   * Returns all menu items for a given profile
   * 
   * @param profileId
   *          The profile to search for
   * @return An ArrayList<Object> of all menu items
   */
  public ArrayList<Object> getMenuItems(String profileId) {
    ArrayList<Object> _return = new ArrayList<Object>();
    net.sqlcipher.Cursor cursor = database.query(
        "menuitems",
        new String[] { "profileid", "aekCode", "desc",
        "gridImg", "img", "locationCode", "mapCode", "code", "menuRefCode", "itemorder", "serviceAccessId", "textColor", "menuType",
        "startColor", "midColor", "endColor", "direction", "web2Data", "tileStyle", "excludeFromRecents", "flowComponent", "excludeFromSearch",
        "disablePersonalisationHideTile", "personTileHiddenByDefault", "productInstanceID" }, "profileid = ?",
        new String[] { profileId }, null, null, "itemorder");

    if (cursor.moveToFirst()) {
      do {
        HashMap<String, String> items = new HashMap<String, String>();
        
        // This uses the same index pairing as getMenuItem. One map is built per row, in itemorder.
        items.put("aekCode", AppHelpers.putCursorAndRead(cursor, 0, items, "profileid", 1));
        items.put("gridImg", AppHelpers.putCursorAndRead(cursor, 2, items, "desc", 3));
        items.put("locationCode", AppHelpers.putCursorAndRead(cursor, 4, items, "img", 5));
        items.put("code", AppHelpers.putCursorAndRead(cursor, 6, items, "mapCode", 7));
        items.put("order", AppHelpers.putCursorAndRead(cursor, 8, items, "menuRefCode", 9));
        items.put("textColor", AppHelpers.putCursorAndRead(cursor, 10, items, "serviceAccessId", 11));
        items.put("startColor", AppHelpers.putCursorAndRead(cursor, 12, items, "menuType", 13));
        items.put("endColor", AppHelpers.putCursorAndRead(cursor, 14, items, "midColor", 15));
        items.put("web2Data", AppHelpers.putCursorAndRead(cursor, 16, items, "direction", 17));
        items.put("excludeFromRecents", AppHelpers.putCursorAndRead(cursor, 18, items, "tileStyle", 19));
        items.put("productInstanceID",
          AppHelpers.putAndReadColumn(items, "personTileHiddenByDefault", 
          AppHelpers.putAndReadColumn(items, "disablePersonalisationHideTile", 
          AppHelpers.putAndReadColumn(items, "excludeFromSearch", AppHelpers.putCursorAndRead(cursor, 20, items, "flowComponent", 21), cursor, "disablePersonalisationHideTile"),
        cursor, "personTileHiddenByDefault"), cursor, "productInstanceID"));

        _return.add(items);
      } while (cursor.moveToNext());
    }

    if (!cursor.isClosed()) cursor.close();

    return _return;
  }

  /**
   * Get module id from the ModuleSetting table in the database
   * @param profileId The profile id
   * @param key The encoded module url
   * @return The ModuleSetting id
   */
  public long getModuleID(String profileId,String key){
    // The two values bind, in order, to profileId and _key.
    String[] where_args = {String.valueOf(profileId),key};
    Cursor cursor = database.query("ModuleSetting", new String[]{"id","profileId","_key"}, "profileId =? AND _key=?", where_args, null, null, null, null);

    // -1 means no matching ModuleSetting row was found. A caller can test for it before using the
    // id.
    long rowId = -1;
    if(cursor.moveToFirst()){
      rowId = cursor.getLong(0);
    }
    return rowId;
  }

  /**
   * Get the value from the Setting table using the key and moduleSettingId from the ModuleSetting table.
   *
   * @param profileId The profile id
   * @param key The encoded module url
   * @param settingKey The key in the Setting table
   * @return The value from the Setting table
   */
  public String getModuleSetting(String profileId, String key, String settingKey){
    String[] whereArgs = {profileId,key,settingKey};
    // Setting rows link to their ModuleSetting through _fkid, and both tables use a column named
    // _key. Here a._key is the module key and b._key is the setting key.
    String rawQuery = "SELECT * FROM ModuleSetting a INNER JOIN Setting b ON a.id=b._fkid WHERE a.profileId=? AND a._key=? AND b._key=?";
    Cursor cursor = database.rawQuery(rawQuery,whereArgs);
    if(cursor.moveToFirst()){
      // The value is looked up by column name, because SELECT * over the join gives no fixed index
      // for _value. Only the first matching row is used.
      return cursor.getString(cursor.getColumnIndex("_value"));
    }else{
      return null;
    }
  }

  /**
   * Returns the first calendar item starting at or after the given time that is not excluded from attendance
   *
   * @param startTime
   *          The earliest start time
   * @return The calendar item, or null if there is none
   */
  public CalendarItem getNextCalendarItem(long startTime) {
    String[] whereArgs = {String.valueOf(startTime), "false"};
    // attendanceExclude is compared as the text "false". A NULL value also counts as not excluded.
    // Ordering on start ascending makes the first row the earliest qualifying item.
    Cursor cursor = database.query("calendaritems", null, "start >= ? AND (attendanceExclude = ? OR attendanceExclude IS NULL)", whereArgs, null, null, "start ASC");

    // The item is built from the cursor's current row before the cursor is closed. An empty result
    // gives null.
    CalendarItem item = cursor.moveToFirst() ? new CalendarItem(cursor) : null;

    if (!cursor.isClosed()) cursor.close();

    return item;
  }

  /**
   * Returns a count of pg items for a given profile
   *
   * @param profileId
   *          The profile id required
   * @return An int containing a count of the pg items
   */
  public int getPGItemsCount(String profileId){
    // Only the id column is fetched, because just the row count is needed.
    Cursor cursor = database.query("pgitems", new String[] { "id" }, "profileid = ?", new String[] { profileId }, null, null, null);
    int count = cursor.getCount();
    if(!cursor.isClosed()){
      cursor.close();
    }
    return count;
  }

  /**
   * Returns a list of pg items for a given profile id and itemNo
   * This is the same as calling <code>getPGItemsFromItemNo(String, String, String)</code> with null as the third argument
   * 
   * @param profileId
   *          The profile id
   * @param itemNo
   *          The itemNo to search for
   * @return An ArrayList<Object> of fetched PG items
   */
  public ArrayList<Object> getPGItemsFromItemNo(String profileId, String itemNo) {
    // A null third argument is passed, as the comment above describes.
    return getPGItemsFromItemNo(profileId, itemNo, null);
  }

  /**
   * Returns a list of pg items for a given profile id and menuCode
   * This is the same as calling <code>getPGItemsFromMenuCode(String, String, String)</code> with null as the third argument
   * 
   * @param profileId
   *          The profile id
   * @param menuCode
   *          The menuCode to search for
   * @return An ArrayList<Object> of fetched PG items
   */
  public ArrayList<Object> getPGItemsFromMenuCode(String profileId, String menuCode) {
    return getPGItemsFromMenuCode(profileId, menuCode, null);
  }

  /**
   * Returns a list of pg items for a given profile id and parentItemNo
   * This is the same as calling <code>getPGItemsFromParentItemNo(String, String, String)</code> with null as the third argument
   * 
   * @param profileId
   *          The profile id
   * @param parentItemNo
   *          The parentItemNo to search for
   * @return An ArrayList<Object> of fetched PG items
   */
  public ArrayList<Object> getPGItemsFromParentItemNo(String profileId, String parentItemNo) {
    return getPGItemsFromParentItemNo(profileId, parentItemNo, null);
  }

  /**
   * Returns a list of pg items for a given profile id
   * 
   * @param profileId
   *          The profile id
   * @return An ArrayList<Object> of fetched PG items
   */
  public ArrayList<Object> getPGItemsFromProfileID(String profileId) {
    ArrayList<Object> _return = new ArrayList<Object>();
    Cursor cursor = database.query("pgitems", new String[] { "desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo" },
        "profileid = ?", new String[] { profileId }, null, null, "itemorder");

    if (cursor.moveToFirst()) {
      do {
        HashMap<String, String> items = new HashMap<String, String>();
        // Values are read by position, so these indexes must stay aligned with the projection.
        items.put("desc", cursor.getString(0));
        items.put("itemNo", cursor.getString(1));
        items.put("menuCode", cursor.getString(2));
        items.put("type", cursor.getString(3));
        items.put("stylesheet", cursor.getString(4));
        items.put("url", cursor.getString(5));
        items.put("parentItemNo", cursor.getString(6));
        _return.add(items);
      } while (cursor.moveToNext());
    }

    if (!cursor.isClosed()) cursor.close();

    return _return;
  }

  /**
   * Returns a list of pg items matching the search text, optionally filtered by menuCode
   * 
   * @param profileId
   *          The profile id
   * @param searchText
   *          The search criteria
   * @param menuCode
   *          The menuCode to search for
   * @return An ArrayList<Object> of fetched PG items
   */
  public ArrayList<Object> getPocketGuideItems(String profileId, String searchText, String menuCode) {
    // The keywords are sanitised before being wrapped in % wildcards, so the LIKE matches the text
    // anywhere in desc or content.
    searchText = sanitiseKeywords(searchText);
    String likeText = "%" + searchText + "%";
    String content = "";

    String menuCodeSql = "";

    ArrayList<String> sqlArgs = new ArrayList<String>();
    sqlArgs.add(likeText);
    sqlArgs.add(profileId);

    // The order of sqlArgs must match the order of the ? placeholders in the final SQL. With a
    // menuCode there are nine: desc LIKE, profileid, searchMenuCode, content LIKE, profileid,
    // searchMenuCode, then the extra branch's content LIKE, profileid and menuCode. Without one
    // there are four.
    if (menuCode != null) {
      menuCodeSql = "AND pg.searchMenuCode = ? ";
      // This extra branch keeps content matches whose item sits directly under menuCode, even when
      // its searchMenuCode differs.
      content = "OR c.content LIKE(?) AND pg.profileid = ? AND pg.excludeFromSearch != 'Y' AND pg.menuCode = ? ";
      sqlArgs.add(menuCode);
    }

    // These two arguments belong to the second branch (c.content LIKE, pg.profileid). They must
    // come after the first branch's optional searchMenuCode argument.
    sqlArgs.add(likeText);
    sqlArgs.add(profileId);

    // The first menuCode here fills the second branch's searchMenuCode. The last three fill the
    // extra content branch, which filters on pg.menuCode, not on searchMenuCode.
    if (menuCode != null) {
      sqlArgs.add(menuCode);
      sqlArgs.add(likeText);
      sqlArgs.add(profileId);
      sqlArgs.add(menuCode);
    }

    // AND binds tighter than OR in SQLite, so each OR branch repeats its own profileid and
    // excludeFromSearch checks. Without them, a content match from another profile or an excluded
    // item would pass. A desc or content match is enough to include a row.
    String sql = "SELECT pg.desc, pg.itemNo, pg.menuCode, pg.type, pg.stylesheet, pg.url, pg.parentItemNo, pg.searchMenuCode, c.content "
                 + "FROM pgitems AS pg LEFT OUTER JOIN pgsearchcontent AS c ON c.itemNo = pg.itemNo " +
                 "WHERE pg.desc LIKE(?) AND pg.excludeFromSearch != 'Y' AND pg.profileid = ? "
                 + menuCodeSql +
                 "OR c.content LIKE(?) AND pg.profileid = ? AND pg.excludeFromSearch != 'Y' "
                 + menuCodeSql + content +
                 "ORDER BY pg.parentItemNo DESC, pg.desc ASC";

    net.sqlcipher.Cursor cursor = database.rawQuery(sql, sqlArgs.toArray(new String[sqlArgs.size()]));
    ArrayList<Object> _return = new ArrayList<Object>();

    // The while loop below checks isAfterLast. An empty result therefore adds nothing, because
    // moveToFirst leaves the cursor after the last row.
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      HashMap<String, String> itemData = new HashMap<String, String>();

      // Indexes 0 to 7 follow the SELECT list. The c.content column at index 8 is not copied into
      // the map.
      itemData.put("itemNo", AppHelpers.putCursorAndRead(cursor, 0, itemData, "desc", 1));
      itemData.put("type", AppHelpers.putCursorAndRead(cursor, 2, itemData, "menuCode", 3));
      itemData.put("url", AppHelpers.putCursorAndRead(cursor, 4, itemData, "stylesheet", 5));
      itemData.put("searchMenuCode", AppHelpers.putCursorAndRead(cursor, 6, itemData, "parentItemNo", 7));

      _return.add(itemData);
      
      cursor.moveToNext();
    }

    cursor.close();

    return _return;
  }

  /**
   * Return all pocket guide items for a given profile and search text, optionally filtered on a menu code
   * @param profileId The profile id
   * @param searchText The text to search for
   * @param menuCode The menu code to be used as a filter
   * @return An ArrayList<Object> of Pocket guide items
   */
  public ArrayList<Object> getPocketGuideItems1(String profileId, String searchText, String menuCode) {
    String[] whereArgs;
    String menuCodeSql = "";

    if (menuCode != null) {
      // whereArgs must list profileId, then the search value, then menuCode, matching the
      // placeholder order in select.
      whereArgs = new String[] { profileId, searchText, menuCode };
      menuCodeSql = " AND menuCode = ?";
    }
    else {
      whereArgs = new String[] { profileId, searchText };
    }

    // The key order in the maps below pairs with the indexes of this projection.
    String[] pgstrings = new String[] { "desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo" };
    String select = "profileid = ? AND desc LIKE('%?%')";
    select = AppHelpers.concatStrings(select, menuCodeSql);

    ArrayList<Object> _return = new ArrayList<Object>();

    net.sqlcipher.Cursor dataCursor = database.query("pgitems", pgstrings, select, whereArgs, null, null, "menuCode ASC, parentItemNo ASC");

    if (dataCursor.getCount() > 0) {
      dataCursor.moveToFirst();
      while (!dataCursor.isAfterLast()) {
        HashMap<String, String> itemData = new HashMap<String, String>();

        itemData.put("itemNo", AppHelpers.putCursorAndRead(dataCursor, 0, itemData, "desc", 1));
        itemData.put("type", AppHelpers.putCursorAndRead(dataCursor, 2, itemData, "menuCode", 3));
        itemData.put("url", AppHelpers.putCursorAndRead(dataCursor, 4, itemData, "stylesheet", 5));
        itemData.put("parentItemNo", dataCursor.getString(6));

        _return.add(itemData);
      }
    }
    if(!dataCursor.isClosed()){
      dataCursor.close();
    }
    return _return;
  }

  /**
   * Returns an ArrayList of HashMap<String, String> objects containing position action data
   * @param profileId The profile id
   * @param locRef The location ref
   * @return An ArrayList of HashMap<String, String> objects containing position action data
   */
  public ArrayList<HashMap<String, String>> getPositionActionByLocRef(String profileId, String locRef){
    ArrayList<HashMap<String, String>> positionActionArrayList = new ArrayList<HashMap<String, String>>();
    String[] positionActionStrings = new String[]{"profileid","locref","image","url","description","poscode"};
    String positionActionWhere = "profileid=? AND locref=?";
    String[] positionActionWhereArgs = new String[]{profileId, locRef};

    Cursor cursor = database.query("positionAction",positionActionStrings ,positionActionWhere, positionActionWhereArgs, null, null, null);

    if(cursor.moveToFirst()){
      do{
        HashMap<String, String> positionAction = new HashMap<String, String>();
        // Indexes follow positionActionStrings. Rows come back in no specified order, since no
        // orderBy is given.
        positionAction.put("profileid", cursor.getString(0));
        positionAction.put("locref", cursor.getString(1));
        positionAction.put("image", cursor.getString(2));
        positionAction.put("url", cursor.getString(3));
        positionAction.put("description", cursor.getString(4));
        positionAction.put("poscode", cursor.getString(5));

        positionActionArrayList.add(positionAction);
      }while(cursor.moveToNext());
    }
    if(!cursor.isClosed()){
      cursor.close();
    }

    return positionActionArrayList;
  }

  /**
   * Returns an ArrayList of HashMap<String, String> objects containing position action data
   * @param profileId The profile id
   * @param posCode The position code
   * @return An ArrayList of HashMap<String, String> objects containing position action data
   */
  public ArrayList<HashMap<String, String>> getPositionActionByPoscode(String profileId, String posCode){
    ArrayList<HashMap<String, String>> positionActionArrayList = new ArrayList<HashMap<String, String>>();
    String[] positionActionStrings = new String[]{"profileid","locref","image","url","description","poscode"};
    String positionActionWhere = "profileid=? AND poscode=?";
    String[] positionActionWhereArgs = new String[]{profileId, posCode};

    Cursor cursor = database.query("positionAction",positionActionStrings ,positionActionWhere, positionActionWhereArgs, null, null, null);

    if(cursor.moveToFirst()){
      do{
        HashMap<String, String> positionAction = new HashMap<String, String>();
        // Indexes follow positionActionStrings. Rows come back in no specified order, since no
        // orderBy is given.
        positionAction.put("profileid", cursor.getString(0));
        positionAction.put("locref", cursor.getString(1));
        positionAction.put("image", cursor.getString(2));
        positionAction.put("url", cursor.getString(3));
        positionAction.put("description", cursor.getString(4));
        positionAction.put("poscode", cursor.getString(5));

        positionActionArrayList.add(positionAction);
      }while(cursor.moveToNext());
    }

    if(!cursor.isClosed()){
      cursor.close();
    }

    return positionActionArrayList;
  }

  /**
   * Returns a PositionActionLocation object
   * @param locRef The location ref to search for
   * @return A PositionActionLocation object
   */
  public PositionActionLocation getPositionActionLocationByLocRef(String locRef){
    String[] positionActionLocationStrings = new String[]{"locref","desc","img"};
    String positionActionLocationWhere = "locref=?";
    String[] positionActionLocationWhereArgs = new String[]{locRef};
    PositionActionLocation positionActionLocation = null;

    Cursor cursor = database.query("positionActionLocation",positionActionLocationStrings ,positionActionLocationWhere, positionActionLocationWhereArgs, null, null, null);

    // Every row overwrites the object, so when several rows share a locRef the last one read is
    // returned. No rows gives null.
    if(cursor.moveToFirst()){
      do{
        positionActionLocation = new PositionActionLocation();
        positionActionLocation.setLocRef(cursor.getString(0));
        positionActionLocation.setDesc(cursor.getString(1));
        positionActionLocation.setImg(cursor.getString(2));
      }while(cursor.moveToNext());
    }

    if(!cursor.isClosed()){
      cursor.close();
    }

    return positionActionLocation;
  }

  /**
   * Get positions only those show on map
   *
   * @param mapCode
   *          The map code
   * @param locCode
   *          The location code
   * @param profID
   *          The profile id
   * @param posCode
   *          The position Code
   * @return The results as an ArrayList of HashMaps
   */
  public ArrayList<Object> getPositionOnlyShowOnMap(String mapCode,String locCode,String profID, String posCode) {

    ArrayList<Object> _return = new ArrayList<Object>();

    String[] positionsStrings = new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude","longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county","postCode","imgIcon"};

    String where = "mapCode = ? and locCode = ? and profileid = ? and showOnMap = ?";
    String[] whereArgs = new String[]{mapCode,locCode,profID,"1"};

    // posCode is optional. When it is given, the where clause and whereArgs grow together, so the
    // placeholder count stays equal to the argument count.
    if(posCode != null){
      where = AppHelpers.concatStrings(where," and posCode=?");
      whereArgs = new String[]{mapCode,locCode,profID,"1",posCode};
    }

    net.sqlcipher.Cursor cursor = database.query("positions", positionsStrings, where, whereArgs, null, null, "itemorder");

    if (cursor.moveToFirst()) {
      do {
        HashMap<String, String> positionData = new HashMap<String, String>();

        // Indexes pair with positionsStrings two at a time. The key names passed must match the
        // column at each index.
        positionData.put("desc", AppHelpers.putCursorAndRead(cursor, 0, positionData, "posCode", 1));
        positionData.put("img", AppHelpers.putCursorAndRead(cursor, 2, positionData, "note", 3));
        positionData.put("locCatDesc", AppHelpers.putCursorAndRead(cursor, 4, positionData, "mapCode", 5));
        positionData.put("locRef", AppHelpers.putCursorAndRead(cursor, 6, positionData, "locCode", 7));
        positionData.put("longitude", AppHelpers.putCursorAndRead(cursor, 8, positionData, "latitude", 9));
        positionData.put("houseName", AppHelpers.putCursorAndRead(cursor, 10, positionData, "itemorder", 11));
        positionData.put("flat", AppHelpers.putCursorAndRead(cursor, 12, positionData, "houseNo", 13));
        positionData.put("town", AppHelpers.putCursorAndRead(cursor, 14, positionData, "streetName", 15));
        positionData.put("county", AppHelpers.putCursorAndRead(cursor, 16, positionData, "district", 17));
        positionData.put("imgIcon", AppHelpers.putCursorAndRead(cursor, 18, positionData, "postCode", 19));

        _return.add(positionData);
      } while (cursor.moveToNext());
    }

    if(!cursor.isClosed()){
      cursor.close();
    }
    return _return;
  }


}
