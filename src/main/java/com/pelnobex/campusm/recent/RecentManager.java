/*
 * Stores and reads three record types (profiles, menu items and touch points) in an encrypted
 * SQLite file through SQLCipher. Each record carries a profile ID: a RecentProfile row has one per
 * ID, while menu items and touch points point back to it, so deleting by profile clears all three
 * kinds. The constructor opens the writable database once, and every other method reuses that
 * handle. Inserts use REPLACE together with each table's unique key, so writing a record again
 * updates it instead of adding a duplicate.
 */
package com.pelnobex.campusm.recent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.util.DataHelper;

import java.io.IOException;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class RecentManager {

	/**
	 * Static, so every RecentManager shares it; each constructor call replaces it with a new
	 * helper, while earlier managers keep the database handle they already opened.
	 */
	private static RecentDatabaseHelper dbHelper;
    /**
     * Writable handle opened once in the constructor; every read and write method goes through it.
     */
    private SQLiteDatabase database;


	public RecentManager(Context context) {
		dbHelper = new RecentDatabaseHelper(context);
        // DataHelper.encrypt runs on the file before it is opened; any exception it throws is
        // printed and ignored, so the open below still goes ahead.
        try {
            DataHelper.encrypt(context,"recentData.sqlite",DataHelper.getEncryptionPassword());
        } catch (Exception e) {
           e.printStackTrace();
        }
        // The same password from DataHelper.getEncryptionPassword() serves as the key here;
        // opening may run the helper's onCreate or onUpgrade first.
        database = dbHelper.getWritableDatabase(DataHelper.getEncryptionPassword());
	}
	
	/**
	 * Removes every row from all three tables but keeps the tables themselves; SQLite does not
	 * reset AUTOINCREMENT counters on DELETE, so new IDs continue from the old highest value.
	 */
	public void deleteAllRecentData(){
        database.execSQL("DELETE FROM RecentMenuItem");
        database.execSQL("DELETE FROM RecentProfile");
        database.execSQL("DELETE FROM RecentTouchPoint");
    }
	
	/**
	 * Matches on mcode, not code, together with the profile; that pair is the table's unique key,
	 * so at most one row is removed.
	 */
	public void deleteMenuItem(String code,String profileID){
        database.delete("RecentMenuItem", "mcode=? AND profileID=?", new String[]{code,profileID});

	}
	
	/**
	 * Also removes the profile's touch points, so all three tables lose every row for that ID; an
	 * unknown ID deletes nothing.
	 */
	public void deleteRecentProfileAndMenuItem(String profileID){
       database.delete("RecentMenuItem", "profileID=?", new String[]{profileID});
       database.delete("RecentProfile", "profileID=?", new String[]{profileID});
       database.delete("RecentTouchPoint", "profileID=?", new String[]{profileID});

	}
	
	public ArrayList<RecentProfile> getAllRecentProfiles() {
        ArrayList<RecentProfile> coments = new ArrayList<RecentProfile>();
        // Sorted by create_date ascending, so the oldest profile comes first; an empty table gives
        // an empty list.
        Cursor cursor = database.query("RecentProfile",
                new String[] { "profileID", "create_date","desc" }, null, null, null, null, "create_date");
        if (cursor.moveToFirst()) {
			do {
                RecentProfile comment = new RecentProfile();
				comment.setProfileID(cursor.getString(0));
				comment.setDate(cursor.getLong(1));
				comment.setDesc(cursor.getString(2));
				coments.add(comment);
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return coments;
	}

    public ArrayList<RecentMenuItem> getRecentMenuItemByProfileID(String profileID) {
        ArrayList<RecentMenuItem> list = new ArrayList<RecentMenuItem>();
        // ID is selected as column 0 but never read; the cursor indices 1 to 10 follow the
        // projection order, so adding or moving a column there means shifting every index below.
        Cursor cursor = database
                .query("RecentMenuItem",
                        new String[]{"ID", "code", "aekcode", "sid",
                                "mapcode", "locationcode", "create_date", "gridImage", "desc", "profileID","mcode"}, "profileID=?", new String[]{profileID}, null, null, "create_date");
        if (cursor.moveToFirst()) {
            do {
                RecentMenuItem item = new RecentMenuItem();
                item.setCode(cursor.getString(1));
                item.setAekcode(cursor.getString(2));
                item.setSid(cursor.getString(3));
                item.setMapcode(cursor.getString(4));
                item.setLocationCode(cursor.getString(5));
                // create_date is declared REAL; getLong turns it back into the long date bound by
                // insertRecentTable.
                item.setDate(cursor.getLong(6));
                item.setGridImage(cursor.getString(7));
                item.setDesc(cursor.getString(8));
                item.setProfileID(cursor.getString(9));
                item.setMCode(cursor.getString(10));

                list.add(item);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public ArrayList<RecentTouchPoint> getRecentTouchPointByProfileID(String profileID) {
        ArrayList<RecentTouchPoint> list = new ArrayList<RecentTouchPoint>();
        // Same pattern as the menu item query: index 0 (ID) is skipped, rows come back oldest
        // first, and an unknown profile gives an empty list.
        Cursor cursor = database
                .query("RecentTouchPoint",
                        new String[]{"ID", "profileID", "locRef", "create_date"}, "profileID=?", new String[]{profileID}, null, null, "create_date");
        if (cursor.moveToFirst()) {
            do {
                RecentTouchPoint position = new RecentTouchPoint();

                position.setProfileID(cursor.getString(1));
                position.setLocRef(cursor.getString(2));
                position.setCreateDate(cursor.getLong(3));
                list.add(position);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    public boolean hasRecentMenuItem(RecentMenuItem recentMenuItem){
        boolean has = false;

        // A row matches only if ten columns equal the item's fields, mcode included even though it
        // is not in the projection. The date goes in as text (1500 becomes "1500"), and SQLite
        // converts it to a number to compare with the REAL column. A stored NULL never equals a
        // bound value, so such a row is never found.
        Cursor cursor = database.query("RecentMenuItem",
                new String[] { "code",
                        "aekcode", "sid", "mapcode", "locationcode" ,"create_date","gridImage","desc","profileID"}, "code=? AND aekcode=? AND sid=? AND mapcode=?  AND locationcode=?  AND create_date=? AND gridImage=? and desc=? AND profileID=? AND mcode=?",
                new String[] { recentMenuItem.getCode(),
                        recentMenuItem.getAekcode(), recentMenuItem.getSid(), recentMenuItem.getMapcode(), recentMenuItem.getLocationCode(), String.valueOf(recentMenuItem.getDate()), recentMenuItem.getGridImage(),recentMenuItem.getDesc(), recentMenuItem.getProfileID(), recentMenuItem.getMCode() }, null, null,
                null);

        // moveToFirst is true when at least one row matched; the cursor is closed before the
        // result is returned.
        has = cursor.moveToFirst();
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return has;
    }

    public boolean hasRecentProfile(RecentProfile recentProfile) {
        boolean has = false;

        // Only the profile ID is compared; date and description are ignored.
        Cursor cursor = database.query("RecentProfile",
                new String[] { "profileID" }, "profileID=?",
                new String[] {recentProfile.getProfileID()}, null, null,
                null);

        has = cursor.moveToFirst();
        if (!cursor.isClosed()) {
            cursor.close();
        }

        return has;
    }

    public long insertRecentProfile(RecentProfile comment){
        SQLiteStatement stmt;
        long res;
        // profileID is the primary key, so REPLACE overwrites the date and description of an
        // existing profile rather than failing.
        stmt = database.compileStatement("REPLACE INTO RecentProfile (profileID,create_date,desc) VALUES (?,?,?)");
         stmt.bindString(1, comment.getProfileID());
         stmt.bindLong(2, comment.getDate());
         stmt.bindString(3,comment.getDesc());


        res = stmt.executeInsert();
        return res;
    }

    /**
     * Sets create_date to the current time in milliseconds, which moves the profile to the end of
     * getAllRecentProfiles' order; if no row has that ID, nothing changes.
     */
    public void replaceRecentProfileDate(String profileID){

        ContentValues args =  new ContentValues();
        args.put("create_date", System.currentTimeMillis());

        database.update("RecentProfile", args, "profileID=?", new String[]{profileID});

    }

    /**
     * All ten fields are written. UNIQUE(profileID, mcode) ON CONFLICT REPLACE means that saving
     * profile p1 with mcode m1 twice leaves one row holding the later values.
     */
    public void insertRecentTable(RecentMenuItem comment,String body){

        SQLiteStatement stmt;

        try {

        	stmt = database.compileStatement("REPLACE INTO RecentMenuItem (code,aekcode,sid,mapcode,locationcode,create_date,gridImage,desc,profileID,mcode) VALUES (?,?,?,?,?,?,?,?,?,?)");

             stmt.bindString(1, comment.getCode());
             stmt.bindString(2, comment.getAekcode());
             stmt.bindString(3, comment.getSid());
             stmt.bindString(4, comment.getMapcode());
             stmt.bindString(5, comment.getLocationCode());
             stmt.bindLong(6, comment.getDate());
             stmt.bindString(7, comment.getGridImage());
             stmt.bindString(8, comment.getDesc());
             stmt.bindString(9, comment.getProfileID());
            stmt.bindString(10, comment.getMCode());
            stmt.executeInsert();

        }catch (Exception e){
            // Any failure, such as a bind or SQL error, is only logged through Dbg.e, so callers
            // get no sign that the row was not written.
            Dbg.e("RecentManager : insertRecentMenuItem : ",e.getMessage());
        }
    }

    public void insertRecentTouchPoint(RecentTouchPoint point){


        boolean has = false;

        // Looks up whether a row already exists for this profile and locRef pair.
        Cursor cursor = database.query("RecentTouchPoint",
                new String[] { "profileID",
                        "locRef" }, "profileID=? AND locRef=?" ,
                new String[] { point.getProfileID(),
                        point.getLocRef()}, null, null,
                null);

        has = cursor.moveToFirst();
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // Both branches run the same REPLACE; under UNIQUE(profileID, locRef), an existing pair's
        // row is deleted and a new one inserted with a fresh ID and the new create_date.
        if (!has) {
            SQLiteStatement stmt;
            stmt = database.compileStatement("REPLACE INTO RecentTouchPoint(profileID,locRef,create_date) VALUES(?,?,?)");
            stmt.bindString(1, point.getProfileID());
            stmt.bindString(2, point.getLocRef());
            stmt.bindLong(3, point.getCreateDate());
            stmt.executeInsert();
        }else{
            SQLiteStatement stmt;
            stmt = database.compileStatement("REPLACE INTO RecentTouchPoint(profileID,locRef,create_date) VALUES(?,?,?)");
            stmt.bindString(1, point.getProfileID());
            stmt.bindString(2, point.getLocRef());
            stmt.bindLong(3, point.getCreateDate());
            stmt.executeInsert();
        }
    }

	/**
	 * Creates and upgrades the schema of recentData.sqlite; the password is not held here but is
	 * passed to getWritableDatabase by the caller.
	 */
	private static class RecentDatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "recentData.sqlite";
		/**
		 * Raising this makes onUpgrade run on existing installs, which drops all stored rows.
		 */
		private static final int DATABASE_VERSION = 2;

		RecentDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Columns here list desc before gridImage, but every insert and query names its
			// columns, so the order has no effect on them.
			db.execSQL("CREATE TABLE RecentMenuItem('ID' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ," +
                    " 'code' TEXT,"			+
                    " 'aekcode' TEXT,"		+
                    " 'sid' TEXT,"			+
                    " 'mapcode' TEXT,"		+
                    " 'locationcode' TEXT," +
                    " 'create_date' REAL,"	+
                    "'desc' TEXT," +
                    "'gridImage' TEXT," +
                    "'profileID' TEXT," +
                    " 'mcode' TEXT," +
                    "UNIQUE('profileID','mcode') ON CONFLICT REPLACE)");

            db.execSQL("CREATE TABLE RecentProfile('profileID' TEXT PRIMARY KEY  NOT NULL , " +
                    "'create_date' REAL, " +
                    "'desc' TEXT)");
            // The unique pair has no conflict clause, so a plain INSERT of a repeated pair would
            // fail; this class writes the table only through REPLACE.
            db.execSQL("CREATE TABLE RecentTouchPoint('ID' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, " +
                            "'profileID' TEXT NOT NULL, " +
                            "'locRef' TEXT," +
                            "'create_date' REAL," +
                            " UNIQUE('profileID', 'locRef'))");
		}

		@Override
		public void onOpen(SQLiteDatabase db) {}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every upgrade drops all three tables with their rows and rebuilds them with the same
			// definitions as onCreate, whatever the old version was.
			db.execSQL("DROP TABLE IF EXISTS RecentMenuItem");
            db.execSQL("DROP TABLE IF EXISTS RecentProfile");
            db.execSQL("DROP TABLE IF EXISTS RecentTouchPoint");

            db.execSQL("CREATE TABLE RecentMenuItem('ID' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'code' TEXT, 'aekcode' TEXT, 'sid' TEXT, 'mapcode' TEXT, 'locationcode' TEXT, 'create_date' REAL,'desc' TEXT,'gridImage' TEXT,'profileID' TEXT, 'mcode' TEXT,UNIQUE('profileID','mcode') ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE RecentProfile('profileID' TEXT PRIMARY KEY  NOT NULL , 'create_date' REAL, 'desc' TEXT)");
            db.execSQL("CREATE TABLE RecentTouchPoint('ID' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, 'profileID' TEXT NOT NULL, 'locRef' TEXT,'create_date' REAL, UNIQUE('profileID', 'locRef'))");
		}

	}
}
