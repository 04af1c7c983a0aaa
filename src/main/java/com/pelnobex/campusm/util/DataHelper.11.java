package com.pelnobex.campusm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnobex.campusm.Dbg;
import java.io.IOException;

import generated.outline.support.common.OutlinedHelpers;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Holds one encrypted database and the prepared statements used against it.
 */
public class DataHelper {
	private SQLiteDatabase database;
	private SQLiteStatement queryStatement;
	private SQLiteStatement insertStatement;
	private SQLiteStatement authRedirectDomainStatement;
	private SQLiteStatement updateStatement;
	private SQLiteStatement cachedStatementG;
	private SQLiteStatement cachedStatementI;
	private SQLiteStatement cachedStatementW;
	private SQLiteStatement cachedStatementY;

	/**
	 * Opens the encrypted database and migrates its schema. The onUpgrade steps are keyed on the
	 * version a device had before the update.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {
		Context context;

		// Migrates the schema step by step from the old version to the current one.
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Dbg.e("DB", "Upgrade! Old version: " + oldVersion + ", New version: " + newVersion);
			try {
				if (false) {
					throw (IOException) null;
				}
				// The encryption call runs before any schema change, so every later statement goes
				// to the same database handle. An IOException here is only printed, and the
				// upgrade still goes on.
				DataHelper.encrypt(context, "cmdata.db", DataHelper.getEncryptionPassword());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Version 1 is not migrated column by column. Every table is dropped and rebuilt
			// through onCreate, so all cached rows are lost. The later threshold blocks still run
			// afterwards, so their statements meet a schema that may already have those tables and
			// columns.
			if (oldVersion == 1) {
				OutlinedHelpers.execStatements(database, "DROP TABLE IF EXISTS webCache", "DROP TABLE IF EXISTS codes",
						"DROP TABLE IF EXISTS maps", "DROP TABLE IF EXISTS categories");
				OutlinedHelpers.execStatements(database, "DROP TABLE IF EXISTS catlud", "DROP TABLE IF EXISTS positions",
						"DROP TABLE IF EXISTS pgitems", "DROP TABLE IF EXISTS pgcontent");
				OutlinedHelpers.execStatements(database, "DROP TABLE IF EXISTS pgcss", "DROP TABLE IF EXISTS pgdev",
						"DROP TABLE IF EXISTS rsscache", "DROP TABLE IF EXISTS startupData");
				OutlinedHelpers.execStatements(database, "DROP TABLE IF EXISTS menuitems", "DROP TABLE IF EXISTS hpnewsitems",
						"DROP TABLE IF EXISTS advertsitems", "DROP TABLE IF EXISTS feedsitems");
				OutlinedHelpers.execStatements(database, "DROP TABLE IF EXISTS currentresources", "DROP TABLE IF EXISTS latestresources",
						"DROP TABLE IF EXISTS language", "DROP TABLE IF EXISTS tutorialtable");
				OutlinedHelpers.execStatements(database, "DROP TABLE IF EXISTS validvalues", "DROP TABLE IF EXISTS calendar",
						"DROP TABLE IF EXISTS positionAction", "DROP TABLE IF EXISTS searchSuggestions");
				// After this rebuild, the "oldVersion <= n" blocks below run on tables that
				// already exist. Steps without IF NOT EXISTS, a column check or a try block can
				// throw out of onUpgrade.
				onCreate(database);
			} else if (oldVersion == 2) {
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN headerBackgroundStartColor TEXT",
						"ALTER TABLE startupData ADD COLUMN headerBackgroundMidColor TEXT",
						"ALTER TABLE startupData ADD COLUMN headerBackgroundEndColor TEXT",
						"ALTER TABLE startupData ADD COLUMN headerBackgroundDirection TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN headerBannerSepColor TEXT",
						"ALTER TABLE startupData ADD COLUMN feedIndicatorColor TEXT",
						"ALTER TABLE startupData ADD COLUMN tileSepColor TEXT",
						"ALTER TABLE startupData ADD COLUMN alertCountTextColor TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN menuButtonStartColor TEXT",
						"ALTER TABLE startupData ADD COLUMN menuButtonMidColor TEXT",
						"ALTER TABLE startupData ADD COLUMN menuButtonEndColor TEXT",
						"ALTER TABLE startupData ADD COLUMN menuButtonDirection TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN backImage TEXT",
						"ALTER TABLE startupData ADD COLUMN recentsImage TEXT",
						"ALTER TABLE startupData ADD COLUMN headerLogoImage TEXT",
						"ALTER TABLE startupData ADD COLUMN headerTextColor TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN menuButtonTextColor TEXT",
						"ALTER TABLE startupData ADD COLUMN subHeaderStartColor TEXT",
						"ALTER TABLE startupData ADD COLUMN subHeaderMidColor TEXT",
						"ALTER TABLE startupData ADD COLUMN subHeaderEndColor TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN subHeaderDirection TEXT",
						"ALTER TABLE startupData ADD COLUMN subHeaderTextColor TEXT",
						"ALTER TABLE startupData ADD COLUMN searchImage TEXT",
						"ALTER TABLE startupData ADD COLUMN adRotate TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN adRandom TEXT",
						"ALTER TABLE startupData ADD COLUMN adRssDuration TEXT",
						"ALTER TABLE positions ADD COLUMN imgIcon TEXT",
						"ALTER TABLE categories ADD COLUMN realTimeData TEXT");
				// Columns are added to positions just above and then the table is dropped and
				// recreated. The new definition already includes imgIcon, and it leaves positions
				// with no rows.
				database.execSQL("DROP TABLE IF EXISTS positions");
				database.execSQL("CREATE TABLE positions(profileid TEXT, county TEXT, desc TEXT, district TEXT, flat TEXT, houseName TEXT, houseNo TEXT, img TEXT, latitude TEXT, locCatDesc TEXT, locCode TEXT, locRef TEXT, longitude TEXT, mapCode TEXT, note TEXT, itemorder INT, posCode TEXT, postCode TEXT, streetname TEXT, town TEXT, imgIcon TEXT)");
				// The maps, categories and catlud tables are emptied but not dropped. Their rows
				// only come back when the data is fetched again.
				database.delete("maps", null, null);
				database.delete("categories", null, null);
				database.delete("catlud", null, null);
				// menuitems is rebuilt with its full column list, so it loses its rows.
				// menuLastUpdated is reset in the same batch.
				OutlinedHelpers.execStatements(database, "DROP TABLE IF EXISTS menuitems",
						"CREATE TABLE menuitems(id INTEGER PRIMARY KEY, profileid TEXT, aekCode TEXT, desc TEXT, gridImg TEXT, img TEXT, locationCode TEXT, mapCode TEXT, code TEXT, menuRefCode TEXT, itemorder INT, serviceAccessId TEXT, textColor TEXT, menuType TEXT, startColor TEXT, midColor TEXT, endColor TEXT, direction TEXT)",
						"UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE startupData ADD COLUMN positionActionLastUpdated TEXT");
				OutlinedHelpers.execStatements(database, "UPDATE startupData SET positionActionLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2Data TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN tileStyle TEXT",
						"ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT",
						"ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT",
						"UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'");
				OutlinedHelpers.execStatements(database, "UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE menuitems ADD COLUMN web2Data TEXT",
						"ALTER TABLE menuitems ADD COLUMN tileStyle TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT",
						"ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT",
						"ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT",
						"CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)");
				OutlinedHelpers.execStatements(database,
						"CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)",
						"CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)",
						"CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)",
						"CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)");
				database.execSQL("CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
			} else if (oldVersion == 3) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN positionActionLastUpdated TEXT");
				database.execSQL("UPDATE startupData SET positionActionLastUpdated='2000-01-01T00:00:00+00:00'");
				// An existing positionAction table is kept by IF NOT EXISTS. Adding its extra
				// columns may throw, and that error is caught here so the rest of the version-3
				// steps still run.
				try {
					database.execSQL("CREATE TABLE IF NOT EXISTS positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)");
					database.execSQL("ALTER TABLE positionAction ADD COLUMN displayDes TEXT,displayImg TEXT,poscode TEXT");
				} catch (Exception e) {
					e.printStackTrace();
				}
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN tileStyle TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT",
						"ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
				OutlinedHelpers.execStatements(database, "UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
				OutlinedHelpers.execStatements(database, "UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE menuitems ADD COLUMN web2Data TEXT",
						"ALTER TABLE menuitems ADD COLUMN tileStyle TEXT",
						"ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT",
						"ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT",
						"CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)",
						"CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
				OutlinedHelpers.execStatements(database,
						"CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)",
						"CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)",
						"CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)",
						"CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
			} else if (oldVersion == 4) {
				// Version 4 only lacks the web2, search and predownload additions, so this branch
				// starts at that point in the sequence the version-2 branch follows.
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN tileStyle TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT",
						"ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
				OutlinedHelpers.execStatements(database, "UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
				OutlinedHelpers.execStatements(database, "UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE menuitems ADD COLUMN web2Data TEXT",
						"ALTER TABLE menuitems ADD COLUMN tileStyle TEXT",
						"ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT");
				OutlinedHelpers.execStatements(database, "ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT",
						"ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT",
						"CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)",
						"CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
				OutlinedHelpers.execStatements(database,
						"CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)",
						"CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)",
						"CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)",
						"CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
			}
			// Running IF NOT EXISTS inside a try makes this step harmless on databases that
			// already got predownload in a branch above.
			if (oldVersion <= 5) {
				try {
					database.execSQL("CREATE TABLE IF NOT EXISTS predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The preference flag is only written if creating the table did not throw, because
			// both steps share one try block.
			if (oldVersion <= 6) {
				try {
					database.execSQL("CREATE TABLE IF NOT EXISTS userAlerts (_id INTEGER PRIMARY KEY NOT NULL, _note TEXT NULL, _message TEXT NULL, _code TEXT NULL, _read INTEGER NULL, _date INTEGER NULL, _origdate TEXT NULL, _action TEXT NULL, )");
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putBoolean("forceAlertsUpgrade", true);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// ALTER TABLE ADD COLUMN fails if the column already exists, for example when the
			// table was just created with it. That failure is caught and logged as expected.
			if (oldVersion <= 7) {
				try {
					database.execSQL("ALTER TABLE userAlerts ADD COLUMN _origdate TEXT NULL");
				} catch (Exception e) {
					Dbg.i("DB", "Alerts table already has the Original Date column.");
				}
			}
			// The column already exists for versions 2 to 4 and for rebuilt databases. In that
			// case the ALTER throws, and the timestamp reset after it is skipped as well.
			if (oldVersion <= 8) {
				try {
					database.execSQL("ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
					database.execSQL("UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'");
				} catch (Exception e) {
					Dbg.i("DB", "StartupData table already has the homepageCodeLastUpdated column.");
				}
			}
			if (oldVersion <= 10) {
				try {
					database.execSQL("CREATE TABLE IF NOT EXISTS startupFlows (flowId TEXT PRIMARY KEY NOT NULL,nativeComponent TEXT NOT NULL,sortOrder INTEGER NOT NULL,stepDescription TEXT NULL,stepPrompt TEXT NULL,menuDescription TEXT NULL,useOnStartUp TEXT NULL)");
					database.execSQL("CREATE TABLE IF NOT EXISTS flowStrings (stringId INTEGER PRIMARY KEY NOT NULL,flowId TEXT NOT NULL,flowKey TEXT NOT NULL,flowDescription TEXT NOT NULL)");
					database.execSQL("CREATE TABLE IF NOT EXISTS flowServices (serviceId INTEGER PRIMARY KEY NOT NULL,flowId TEXT NOT NULL,keyValue TEXT NULL,description TEXT NULL,requireAddress INTEGER NOT NULL,requirePostcode INTEGER NOT NULL,requireEmail INTEGER NOT NULL,defaultIsOn INTEGER NOT NULL,serviceUrl TEXT NULL,httpUsername TEXT NULL,httpPassword TEXT NULL,captureField TEXT NULL,captureValue TEXT NULL,isOn INT NOT NULL)");
					database.execSQL("CREATE TABLE IF NOT EXISTS flowSchool (_id TEXT PRIMARY KEY NOT NULL,_name TEXT NOT NULL,_address TEXT NULL)");
					database.execSQL("CREATE TABLE IF NOT EXISTS reportItCategory (_id INTEGER PRIMARY KEY NOT NULL,description TEXT NULL,sortOrder INTEGER NOT NULL,profileId TEXT NOT NULL)");
					database.execSQL("CREATE TABLE IF NOT EXISTS reportItEntry(_id INTEGER PRIMARY KEY NOT NULL,_categoryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_link TEXT NULL,feedbackAlerts INTEGER NOT NULL)");
					database.execSQL(" CREATE TABLE IF NOT EXISTS reportItOption (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_mandatory TEXT NULL,_link TEXT NULL)");
					database.execSQL(" CREATE TABLE IF NOT EXISTS reportItPersonalDetail (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_value TEXT NULL,_mandatory TEXT NULL,_entry TEXT NULL)");
					// The column check keeps the ALTER from running on a positionAction table that
					// already has displayDes.
					if (!hasColumn(getTableColumns(database, "positionAction"), "displayDes")) {
						database.execSQL("ALTER TABLE positionAction ADD COLUMN displayDes TEXT,displayImg TEXT,poscode TEXT");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// This block reads the column list once and adds each missing startupData column
			// separately, so the block can run on any earlier layout without throwing.
			if (oldVersion <= 10) {
				String[] columns = getTableColumns(database, "startupData");
				if (!hasColumn(columns, "favouritesLastUpdated")) {
					database.execSQL("ALTER TABLE startupData ADD COLUMN favouritesLastUpdated TEXT");
				}
				if (!hasColumn(columns, "lastFavouritesUpdateDate")) {
					database.execSQL("ALTER TABLE startupData ADD COLUMN lastFavouritesUpdateDate TEXT");
				}
				if (!hasColumn(columns, "doNotRunNonAppQR")) {
					database.execSQL("ALTER TABLE startupData ADD COLUMN doNotRunNonAppQR TEXT");
				}
				if (!hasColumn(columns, "doNotRunNonAppQRMsg")) {
					database.execSQL("ALTER TABLE startupData ADD COLUMN doNotRunNonAppQRMsg TEXT");
				}
			}
			// The column check stops a duplicate column error on menuitems, because there is no
			// try block here.
			if (oldVersion <= 10 && !hasColumn(getTableColumns(database, "menuitems"), "flowComponent")) {
				database.execSQL("ALTER TABLE menuitems ADD COLUMN flowComponent TEXT NULL");
			}
			// From here on, many steps have no guard or try block. A statement that fails here
			// throws out of onUpgrade, and the steps after it do not run.
			if (oldVersion <= 11) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN distanceSetting TEXT");
			}
			if (oldVersion <= 12) {
				database.execSQL("ALTER TABLE menuitems ADD COLUMN excludeFromSearch TEXT");
				// Resetting menuLastUpdated marks the menu data as out of date, so the new
				// excludeFromSearch column can get values.
				database.execSQL("UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
			}
			if (oldVersion <= 13) {
				database.execSQL("ALTER TABLE startupFlows ADD COLUMN profileId TEXT");
			}
			if (oldVersion <= 14) {
				database.execSQL("CREATE TABLE IF NOT EXISTS profileAddress (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL UNIQUE,propertyId TEXT NOT NULL,email TEXT NOT NULL,address TEXT NULL,postCode TEXT NULL,noAddress INTEGER NOT NULL, propertycategory TEXT NULL)");
			}
			if (oldVersion <= 15) {
				database.execSQL("ALTER TABLE maps ADD COLUMN hidecampusmap TEXT");
			}
			// The column groups are in separate try blocks. A failure in one group, such as
			// calendaritems lacking a column, does not stop the others. Within a group, the first
			// statement that fails skips the rest of that group.
			if (oldVersion <= 16) {
				try {
					database.execSQL("ALTER TABLE positions ADD COLUMN beaconUdid TEXT NULL");
					database.execSQL("ALTER TABLE positions ADD COLUMN beaconMajor TEXT NULL");
					database.execSQL("ALTER TABLE positions ADD COLUMN beaconMinor TEXT NULL");
					database.execSQL("ALTER TABLE positions ADD COLUMN beaconAttendance INTEGER NULL");
					database.execSQL("ALTER TABLE positions ADD COLUMN beaconWebservice INTEGER NULL");
					database.execSQL("ALTER TABLE positions ADD COLUMN beaconWebserviceFrequency TEXT NULL");
					database.execSQL("ALTER TABLE positions ADD COLUMN beaconTouchpoint INTEGER NULL");
					database.execSQL("ALTER TABLE positions ADD COLUMN beaconTouchpointFrequency TEXT NULL");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN desc2 TEXT NULL");
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN desc3 TEXT NULL");
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN locAdd2 TEXT NULL");
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN attendanceExclude TEXT NULL");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN eventRef TEXT");
				} catch (Exception e) {
					Dbg.w("DB", "did not add eventRef to calendaritems table.");
				}
				try {
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN calendarName TEXT NULL");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// These CREATE TABLE statements have no IF NOT EXISTS and no try block, so they
				// throw if the tables already exist.
				OutlinedHelpers.execStatements(database,
						"CREATE TABLE uploadQueue (_id INTEGER PRIMARY KEY NOT NULL,_uploadType INTEGER NOT NULL,_queueId INTEGER NOT NULL,_addedDate INTEGER(8) NOT NULL)",
						"CREATE TABLE uploadAttendance (_id INTEGER PRIMARY KEY NOT NULL,_profileId TEXT NOT NULL,_personId TEXT NOT NULL,_orgCode TEXT NOT NULL,_checkType INTEGER NOT NULL,_checkDate INTEGER(8) NOT NULL,_checkMethod INTEGER NOT NULL,_locationId INTEGER NULL,_locationRef TEXT NOT NULL,_deviceId TEXT NOT NULL,_locationLatitude REAL NULL,_locationLongitude REAL NULL,_locationPrecision INTEGER NULL,_eventId TEXT NOT NULL,_eventStart INTEGER(8) NULL,_eventEnd INTEGER(8) NULL,_eventDescription TEXT NULL,_uploadedStatus INTEGER(1) NOT NULL,_isCheckedIn INTEGER(1) NOT NULL,_endTime INTEGER(8) NOT NULL,_eventTitle TEXT NULL,_calDescription TEXT NULL,_calStart INTEGER(8) NULL,_calEnd INTEGER(8) NULL,_wasQueued INTEGER(1) NULL,_batteryLevel INTEGER(8) NULL,_beaconID TEXT NULL)",
						"CREATE TABLE beaconLastSeen (_id INTEGER PRIMARY KEY NOT NULL,beaconUdid TEXT NOT NULL,beaconMajor INTEGER NOT NULL,beaconMinor INTEGER NOT NULL,_lastSeen INTEGER(8) NOT NULL)",
						"CREATE TABLE _attendanceNotificationRecord (_id INTEGER PRIMARY KEY NOT NULL,_eventRef TEXT NOT NULL,_notifyTime INTEGER(8) NOT NULL)");
				database.execSQL("CREATE TABLE attendanceAutoCheckIn (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL,_autoPreference INTEGER NOT NULL)");
				try {
					database.execSQL("ALTER TABLE startupData ADD COLUMN isPushTTCheckin TEXT");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This resets the locations stamp so the new beacon columns on positions can be
				// filled.
				database.execSQL("UPDATE startupData SET locationsLastUpdated = '2000-01-01T00:00:00+00:00'");
			}
			if (oldVersion <= 17) {
				// _batteryLevel and _beaconID are already in the uploadAttendance definition
				// created at version 16 and below. Only databases that were already at 17 take
				// these ALTERs without a duplicate column failure.
				database.execSQL("ALTER TABLE uploadAttendance ADD COLUMN _batteryLevel INTEGER(8) NULL");
				database.execSQL("ALTER TABLE uploadAttendance ADD COLUMN _beaconID TEXT NULL");
			}
			if (oldVersion <= 18) {
				// Rows that already exist get 1 in showOnMap from the column default.
				database.execSQL("ALTER TABLE positions ADD COLUMN showOnMap INTEGER DEFAULT 1");
			}
			if (oldVersion <= 19) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN attendanceAutoDefault TEXT");
				database.execSQL("ALTER TABLE startupData ADD COLUMN attendanceAutoVisible TEXT");
				database.execSQL("ALTER TABLE startupData ADD COLUMN attendanceAutoFlush TEXT");
			}
			// The thresholds switch from "<=" to "<" here. "oldVersion < 21" covers versions up to
			// 20, so version 20 is included.
			if (oldVersion < 21) {
				database.execSQL("ALTER TABLE calendaritems ADD COLUMN attendanceExclude TEXT");
			}
			if (oldVersion < 22) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN attendanceHistoryVisible TEXT");
				database.execSQL("CREATE TABLE attendanceCheckin(id INTEGER PRIMARY KEY,_refID INTEGER NOT NULL,checkInId TEXT,customerLocationReference TEXT,dateRecorded INT,deviceTime INT,eventDescription TEXT,eventEndDate INT,eventReference TEXT,eventStartDate INT,isCheckOut INT,orgCode TEXT,personId TEXT,positionDescription TEXT,positionId TEXT,typeOfCheckIn TEXT,typeOfCheckInDescription TEXT)");
			}
			if (oldVersion < 23) {
				database.execSQL("CREATE TABLE IF NOT EXISTS auth_redirect_domain (id INTEGER PRIMARY KEY, viewid TEXT, url TEXT, redirect_domain TEXT)");
			}
			// attendanceCheckin is dropped and recreated, so check-in rows saved under version 22
			// or 23 are thrown away.
			if (oldVersion < 24) {
				database.execSQL("DROP TABLE IF EXISTS attendanceCheckin");
				database.execSQL("CREATE TABLE attendanceCheckin(id INTEGER PRIMARY KEY,_refID INTEGER NOT NULL,checkInId TEXT,customerLocationReference TEXT,dateRecorded INT,deviceTime INT,eventDescription TEXT,eventEndDate INT,eventReference TEXT,eventStartDate INT,isCheckOut INT,orgCode TEXT,personId TEXT,positionDescription TEXT,positionId TEXT,typeOfCheckIn TEXT,typeOfCheckInDescription TEXT)");
				database.execSQL("CREATE TABLE attendanceCheckinRef (id INTEGER PRIMARY KEY,_profileID  TEXT NOT NULL,_lastUpdate TEXT NOT NULL)");
			}
			if (oldVersion < 25) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN moduleSettingsLastUpdated TEXT");
				database.execSQL("UPDATE startupData SET moduleSettingsLastUpdated = '2000-01-01T00:00:00+00:00'");
			}
			if (oldVersion < 26) {
				OutlinedHelpers.execStatements(database, "ALTER TABLE startupData ADD COLUMN personalisationEnabled TEXT",
						"ALTER TABLE startupData ADD COLUMN personConfigJson TEXT",
						"ALTER TABLE startupData ADD COLUMN personalisationLastUpdated TEXT",
						"UPDATE startupData SET personalisationLastUpdated = '2000-01-01T00:00:00+00:00'");
				database.execSQL("ALTER TABLE menuitems ADD COLUMN disablePersonalisationHideTile TEXT");
			}
			if (oldVersion < 27) {
				// Existing rows start with rolesLoadFailed set to the text 'false', not NULL.
				database.execSQL("ALTER TABLE startupData ADD COLUMN rolesLoadFailed TEXT");
				database.execSQL("UPDATE startupData SET rolesLoadFailed = 'false'");
			}
			if (oldVersion < 28) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN defaultMapCode TEXT");
			}
			// All three ALTERs share one try block, so if the first fails, the other two are
			// skipped for this version.
			if (oldVersion < 29) {
				try {
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN startOffset TEXT");
					database.execSQL("ALTER TABLE startupData ADD COLUMN showBlendedViewInCalendar TEXT");
					database.execSQL("ALTER TABLE calendar ADD COLUMN profileId TEXT");
				} catch (Exception e) {
					Dbg.w("DB", "Update to DB version 29 failed");
				}
			}
			// An error is logged with OutlinedHelpers, and the upgrade goes on without these
			// tables. Version 44 below runs the same creation steps again.
			if (oldVersion < 30) {
				try {
					prepareAttendanceV2Tables(database);
					createCheckinStatusAttendanceV2Table(database);
				} catch (Exception e) {
					OutlinedHelpers.logWithMessage(e, OutlinedHelpers.newBuilder(""), "DataHelper : onUpgrade() : ");
				}
			}
			// Dropping and recreating the check-in status table empties it. The same is done at
			// versions 33 and 35, so a device coming from below 31 rebuilds it three times.
			if (oldVersion < 31) {
				try {
					database.execSQL("DROP TABLE IF EXISTS checkin_status_attendancev2_table");
					createCheckinStatusAttendanceV2Table(database);
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB version 31 failed");
				}
			}
			if (oldVersion < 32) {
				try {
					database.execSQL("ALTER TABLE startupData ADD COLUMN iosColor TEXT");
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB in version 32 failed");
				}
			}
			if (oldVersion < 33) {
				try {
					database.execSQL("DROP TABLE IF EXISTS checkin_status_attendancev2_table");
					createCheckinStatusAttendanceV2Table(database);
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB version 33 failed");
				}
			}
			// Dropping the calendar events table removes any stored events. Version 44 creates it
			// again for databases that are still older.
			if (oldVersion < 34) {
				try {
					database.execSQL("DROP TABLE IF EXISTS attendancev2_calendarevents_table");
					createCalendarEventsAttendanceV2Table(database);
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB version 34 failed");
				}
			}
			if (oldVersion < 35) {
				try {
					database.execSQL("DROP TABLE IF EXISTS checkin_status_attendancev2_table");
					createCheckinStatusAttendanceV2Table(database);
					database.execSQL("ALTER TABLE menuitems ADD COLUMN personTileHiddenByDefault TEXT");
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB version 35 failed");
				}
			}
			if (oldVersion < 36) {
				try {
					createVersion36Tables(database);
				} catch (Exception e) {
					OutlinedHelpers.logWithMessage(e, OutlinedHelpers.newBuilder("Update to DB version 36 failed:"), "DataHelper : onUpgrade() : ");
				}
			}
			if (oldVersion < 37) {
				try {
					database.execSQL("ALTER TABLE categories ADD COLUMN realTimeServiceName TEXT");
				} catch (Exception e) {
					OutlinedHelpers.logWithMessage(e, OutlinedHelpers.newBuilder("Update to DB version 37 failed:"), "DataHelper : onUpgrade() : ");
				}
			}
			// The locCode columns are added after the tables were created at 30 to 35. If the
			// first ALTER fails, the second one does not run.
			if (oldVersion < 38) {
				try {
					database.execSQL("ALTER TABLE checkin_status_attendancev2_table ADD COLUMN locCode TEXT");
					database.execSQL("ALTER TABLE attendancev2_calendarevents_table ADD COLUMN locCode TEXT");
				} catch (Exception e) {
					OutlinedHelpers.logWithMessage(e, OutlinedHelpers.newBuilder(""), "DataHelper : onUpgrade() : ");
				}
			}
			if (oldVersion < 39) {
				try {
					database.execSQL("ALTER TABLE startupData ADD COLUMN iBeaconTouchpointsEnabled TEXT");
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB in version 39 failed");
				}
			}
			if (oldVersion < 40) {
				try {
					database.execSQL("ALTER TABLE checkin_status_attendancev2_table ADD COLUMN beaconInfo TEXT");
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB in version 40 failed");
				}
			}
			if (oldVersion < 41) {
				try {
					database.execSQL("ALTER TABLE checkin_status_attendancev2_table ADD COLUMN absenceReason TEXT");
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 41 failed");
				}
			}
			if (oldVersion < 42) {
				try {
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN locUrl TEXT");
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 42 failed");
				}
			}
			// The nested try means a failure creating tilecomponents is logged on its own, and the
			// productInstanceID column added before it stays in place.
			if (oldVersion < 43) {
				try {
					database.execSQL("ALTER TABLE menuitems ADD COLUMN productInstanceID TEXT");
					try {
						database.execSQL("CREATE TABLE tilecomponents(id INTEGER PRIMARY KEY, profileId TEXT, tileId TEXT, tileName TEXT, tileScript);");
					} catch (Exception e) {
						Dbg.e("DataHelper : createTileComponentsTable : ", e.getMessage());
					}
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 43 failed");
				}
			}
			// This step repeats the version 36 and attendance table creation. It makes sure
			// databases whose earlier creation failed and was only logged now get these tables.
			// Each inner step handles a table that may already exist.
			if (oldVersion < 44) {
				try {
					createVersion36Tables(database);
					prepareAttendanceV2Tables(database);
					createCheckinStatusAttendanceV2Table(database);
					try {
						// The composite primary key allows only one row for each student email and
						// event pair.
						database.execSQL("CREATE TABLE IF NOT EXISTS attendancev2_students_list_table(stud_email TEXT NOT NULL, firstName TEXT, lastName TEXT, personId TEXT, eventRef TEXT NOT NULL , PRIMARY KEY(stud_email, eventRef));");
					} catch (Exception e) {
						Dbg.e("DataHelper : createStudentsAttendanceV2Table : ", e.getMessage());
					}
					try {
						// The key covers eventType, eventRef and personId together, so the same
						// event can appear once for each type and person.
						database.execSQL("CREATE TABLE IF NOT EXISTS attendancev2_eventtype_table (eventType INT NOT NULL , eventRef TEXT NOT NULL, personId TEXT, PRIMARY KEY(eventType,eventRef,personId));");
					} catch (Exception e) {
						Dbg.e("DataHelper : createEventTypeAttendanceV2 : ", e.getMessage());
					}
					createCalendarEventsAttendanceV2Table(database);
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 44 failed");
				}
			}
			// The insightrecords columns are added in one try block, so if one ALTER fails, every
			// column after it is skipped.
			if (oldVersion < 45) {
				try {
					database.execSQL("ALTER TABLE insightrecords ADD COLUMN st TEXT");
					database.execSQL("ALTER TABLE insightrecords ADD COLUMN mt TEXT");
					database.execSQL("ALTER TABLE insightrecords ADD COLUMN mc TEXT");
					database.execSQL("ALTER TABLE insightrecords ADD COLUMN p1 TEXT");
					database.execSQL("ALTER TABLE insightrecords ADD COLUMN p2 TEXT");
					database.execSQL("ALTER TABLE insightrecords ADD COLUMN p3 TEXT");
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 45 failed");
				}
			}
			if (oldVersion < 46) {
				try {
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN locAdd3 TEXT");
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN locAdd4 TEXT");
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 46 failed");
				}
			}
			// If this ALTER fails, for example because _action already exists from the definition
			// created at version 6 or below, the error is only logged at info level.
			if (oldVersion < 47) {
				try {
					database.execSQL("ALTER TABLE userAlerts ADD COLUMN _action TEXT NULL");
				} catch (Exception e) {
					Dbg.i("DB", "Alerts table already has the Original Date column.");
				}
			}
			if (oldVersion < 48) {
				try {
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN meeting TEXT NULL");
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN meetingURL TEXT NULL");
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN meetingURLDesc TEXT NULL");
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB in version 48 failed");
				}
			}
			// This is the last step. New schema changes go after it under the next version
			// threshold, with a try block like the ones above.
			if (oldVersion < 49) {
				try {
					createVersion49Tables(database);
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 49 failed");
				}
			}
		}
	}
}
