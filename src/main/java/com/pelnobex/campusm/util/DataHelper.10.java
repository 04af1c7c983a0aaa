package com.pelnobex.campusm.util;

import com.pelnobex.campusm.Dbg;

import app.helpers.AppHelpers;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Wraps a SQLCipher database, so every table here lives in the encrypted file and must be opened
 * through the SQLCipher API, not android.database.sqlite.
 */
public class DataHelper {

	/**
	 * Declares the full schema for a new file in onCreate, and in onOpen re-creates tables that an
	 * older file may lack.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {

		@Override
		public void onCreate(SQLiteDatabase db) {

			// onCreate runs only when the database file has no schema yet. Upgrading an existing
			// file never passes through here, so tables or columns added later must also be
			// handled in onOpen or elsewhere.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE webCache(url TEXT PRIMARY KEY, content TEXT, lastupdated TEXT, viewid TEXT)",
				"CREATE TABLE codes(code TEXT PRIMARY KEY)",
				"CREATE TABLE maps(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, desc TEXT, img TEXT, itemorder INT, brLat TEXT, brLong TEXT, tlLat TEXT, tlLong TEXT, upd TEXT, hidecampusmap TEXT)",
				"CREATE TABLE categories(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, mapCode TEXT, desc TEXT, img TEXT,itemorder INT,  realTimeData TEXT, realTimeServiceName TEXT)"
			);

			// catlud declares its key as TXT rather than TEXT. SQLite still gives it text affinity
			// because the type name contains "TXT"… TEXT affinity only follows from "CHAR", "CLOB"
			// or "TEXT", so this key column gets NUMERIC affinity and numeric-looking keys may be
			// stored as numbers.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE catlud(keyindex TXT PRIMARY KEY, profileid TEXT, mapCode TEXT, locCode TEXT, lastupdated TEXT)",
				"CREATE TABLE positions(profileid TEXT, county TEXT, desc TEXT, district TEXT, flat TEXT, houseName TEXT, houseNo TEXT, img TEXT, latitude TEXT, locCatDesc TEXT, locCode TEXT, locRef TEXT, longitude TEXT, mapCode TEXT, note TEXT, itemorder INT, posCode TEXT, postCode TEXT, streetname TEXT, town TEXT, imgIcon TEXT, beaconUdid TEXT, beaconMajor TEXT, beaconMinor TEXT, beaconAttendance INTEGER, beaconWebservice INTEGER, beaconWebserviceFrequency TEXT, beaconTouchpoint INTEGER, beaconTouchpointFrequency TEXT, showOnMap INTEGER DEFAULT 1)",
				"CREATE TABLE pgitems(id INTEGER PRIMARY KEY, profileid TEXT, desc TEXT, itemNo TEXT, menuCode TEXT, type TEXT, stylesheet TEXT, url TEXT, parentItemNo TEXT, itemorder INT, searchMenuCode TEXT, excludeFromSearch TEXT)",
				"CREATE TABLE pgcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)"
			);

			AppHelpers.execSqlStatements(db,
				"CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)",
				"CREATE TABLE pgcss(id INTEGER PRIMARY KEY, profileid TEXT, cssurl TEXT, csscontent TEXT)",
				"CREATE TABLE pgdev(id INTEGER PRIMARY KEY, profileid TEXT, deviceName TEXT, header TEXT, footer TEXT)",
				"CREATE TABLE rsscache(feedcode TEXT, feedurl TEXT, itemorder INT, title TEXT, thumbnail TEXT, pubDate TEXT, category TEXT, itemurl TEXT, lud TEXT)"
			);

			// Most of startupData is one row per profileid holding last-updated stamps and theme
			// values. All of them are TEXT, so comparisons on these stamps are string comparisons.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE startupData(profileid TEXT PRIMARY KEY, menuLastUpdated TEXT, hpNewsLastUpdated TEXT, advertsLastUpdated TEXT, webUILastUpdated TEXT, webHost TEXT, aboutMenu TEXT, mapsLastUpdated TEXT, latestMapsLastUpdated TEXT, locationsLastUpdated TEXT, latestLocationsLastUpdated TEXT, pocketGuideLastUpdated TEXT, latestPocketGuideLastUpdated TEXT, webUIToolBarLastUpdated TEXT, rssLastUpdated TEXT, currentResourcesLastUpdated TEXT, resourcesLastUpdated TEXT, v3BGroundImage TEXT, v3BGroundImageLastUpdated TEXT, v3GridImage TEXT, v3GridImageLastUpdated TEXT, v3ListImage TEXT, v3ListImageLastUpdated TEXT, v3HeaderImage TEXT,v3HeaderImageLastUpdated TEXT, v3HeaderLogoImage TEXT, v3HeaderLogoImageLastUpdated TEXT, servicesLastUpdated TEXT, notificationLastUpdated TEXT, coloursLastUpdated TEXT, hpiImage TEXT, hpiLastUpdated TEXT, spiImage TEXT, spiLastUpdated TEXT, hmpiImage TEXT, hmpiLastUpdated TEXT, receiveAlerts TEXT, receiveAlertsMessage TEXT, headerBackgroundStartColor TEXT, headerBackgroundMidColor TEXT, headerBackgroundEndColor TEXT, headerBackgroundDirection TEXT, headerBannerSepColor TEXT, feedIndicatorColor TEXT, tileSepColor TEXT, alertCountTextColor TEXT, menuButtonStartColor TEXT, menuButtonMidColor TEXT, menuButtonEndColor TEXT, menuButtonDirection TEXT, backImage TEXT, recentsImage TEXT, headerLogoImage TEXT, headerTextColor TEXT, menuButtonTextColor TEXT, subHeaderStartColor TEXT, subHeaderMidColor TEXT, subHeaderEndColor TEXT, subHeaderDirection TEXT, subHeaderTextColor TEXT, searchImage TEXT, adRotate TEXT, adRandom TEXT, adRssDuration TEXT, positionActionLastUpdated TEXT,web2DataLastUpdated TEXT, web2ProfileDataLastUpdated TEXT, web2Data TEXT, tileStyle TEXT, profileWeb2Data TEXT, profileTileStyle TEXT, searchSuggestionsLastUpdated TEXT, homepageCodeLastUpdated TEXT,favouritesLastUpdated TEXT,lastFavouritesUpdateDate TEXT ,doNotRunNonAppQR TEXT,doNotRunNonAppQRMsg TEXT,distanceSetting TEXT,isPushTTCheckin TEXT,attendanceAutoDefault TEXT,attendanceAutoVisible TEXT,attendanceAutoFlush TEXT,attendanceHistoryVisible TEXT,moduleSettingsLastUpdated TEXT,personalisationEnabled TEXT,personConfigJson TEXT,personalisationLastUpdated TEXT,rolesLoadFailed TEXT,defaultMapCode TEXT,showBlendedViewInCalendar TEXT,iosColor TEXT,iBeaconTouchpointsEnabled TEXT)",
				"CREATE TABLE menuitems(id INTEGER PRIMARY KEY, profileid TEXT, aekCode TEXT, desc TEXT, gridImg TEXT, img TEXT, locationCode TEXT, mapCode TEXT, code TEXT, menuRefCode TEXT, itemorder INT, serviceAccessId TEXT, textColor TEXT, menuType TEXT, startColor TEXT, midColor TEXT, endColor TEXT, direction TEXT, web2Data TEXT, tileStyle TEXT, excludeFromRecents TEXT,flowComponent TEXT NULL,excludeFromSearch TEXT, disablePersonalisationHideTile TEXT, personTileHiddenByDefault TEXT, productInstanceID TEXT)",
				"CREATE TABLE hpnewsitems(id INTEGER PRIMARY KEY, profileid TEXT, dateTimeUpdated TEXT, message TEXT, newsId TEXT, itemorder INT, rssLink TEXT)",
				"CREATE TABLE advertsitems(id INTEGER PRIMARY KEY, profileid TEXT, advertCode TEXT, description TEXT, advertURL TEXT, imageURL TEXT, pocketGuide TEXT, displayDuration TEXT, menuRefCode TEXT, menuCode TEXT, pgCode TEXT, itemorder INT)"
			);

			AppHelpers.execSqlStatements(db,
				"CREATE TABLE feedsitems(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, desc TEXT, url TEXT, img TEXT, itemorder INT)",
				"CREATE TABLE currentresources(id INTEGER PRIMARY KEY, profileid TEXT, desc TEXT, lastupdated TEXT, resid TEXT, type TEXT, url TEXT)",
				"CREATE TABLE latestresources(id INTEGER PRIMARY KEY, profileid TEXT, desc TEXT, lastupdated TEXT, resid TEXT, type TEXT, url TEXT)",
				"CREATE TABLE insightrecords(id INTEGER PRIMARY KEY, profileid TEXT, hittype TEXT, hitdesc TEXT, datetime TEXT, st TEXT, mt TEXT, mc TEXT, p1 TEXT, p2 TEXT, p3 TEXT)"
			);

			// tutorialtable uses ON CONFLICT REPLACE on (sortoder, tutorialrootcode). Inserting a
			// step that already exists overwrites the old row instead of failing. In calendar,
			// desc and calType are each unique on their own, not as a pair, so two calendars can
			// never share a desc or a calType.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE language(id INTEGER PRIMARY KEY, languageid TEXT, text TEXT, uid TEXT)",
				"CREATE TABLE tutorialtable(id INTEGER PRIMARY KEY, htmlcontent TEXT,isemptyhtml BOOLEAN, sortoder INTEGER, tutorialrootcode TEXT,UNIQUE(sortoder,tutorialrootcode) ON CONFLICT REPLACE)",
				"CREATE TABLE validvalues(id INTEGER PRIMARY KEY,content TEXT,valuecode TEXT,valueid TEXT,valuetype TEXT)",
				"CREATE TABLE calendar(id INTEGER PRIMARY KEY,orderID TEXT,desc TEXT unique, calType TEXT unique, profileId TEXT)"
			);

			AppHelpers.execSqlStatements(db,
				"CREATE TABLE calendaritems(id INTEGER PRIMARY KEY,itemorder INT, calDate INT, desc1 TEXT, duration TEXT, durationUnit TEXT, end INT, legendCol TEXT, locAdd1 TEXT, locAddPostCode TEXT, locCode TEXT, locWorkTel TEXT, start INT, teacherEmail TEXT, teacherName TEXT, eventRef TEXT, desc2 TEXT, desc3 TEXT, locAdd2 TEXT, calendarName TEXT, attendanceExclude TEXT, startOffset INT, locUrl TEXT,locAdd3 TEXT, locAdd4 TEXT,meeting TEXT NULL,meetingURL TEXT NULL,meetingURLDesc TEXT NULL)",
				"CREATE TABLE calendaritemslud(id INTEGER PRIMARY KEY,refdate TEXT,lud INT)",
				"CREATE TABLE positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)",
				"CREATE TABLE positionActionLocation(id INTEGER PRIMARY KEY,locref TEXT UNIQUE,desc TEXT,img TEXT)"
			);

			AppHelpers.execSqlStatements(db,
				"CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)",
				"CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)",
				"CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)",
				"CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)"
			);

			// These tables use NOT NULL, so inserts that omit searchTerm or profileId fail instead
			// of storing NULL.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)",
				"CREATE TABLE userAlerts (_id INTEGER PRIMARY KEY NOT NULL, _note TEXT NULL, _message TEXT NULL, _code TEXT NULL, _read INTEGER NULL, _date INTEGER NULL, _origdate TEXT NULL, _action TEXT NULL )",
				"CREATE TABLE startupFlows (flowId TEXT PRIMARY KEY NOT NULL,nativeComponent TEXT NOT NULL,sortOrder INTEGER NOT NULL,stepDescription TEXT NULL,stepPrompt TEXT NULL,menuDescription TEXT NULL,useOnStartUp TEXT NULL,profileId TEXT NULL)",
				"CREATE TABLE flowStrings (stringId INTEGER PRIMARY KEY NOT NULL,flowId TEXT NOT NULL,flowKey TEXT NOT NULL,flowDescription TEXT NOT NULL)"
			);

			AppHelpers.execSqlStatements(db,
				"CREATE TABLE flowServices (serviceId INTEGER PRIMARY KEY NOT NULL,flowId TEXT NOT NULL,keyValue TEXT NULL,description TEXT NULL,requireAddress INTEGER NOT NULL,requirePostcode INTEGER NOT NULL,requireEmail INTEGER NOT NULL,defaultIsOn INTEGER NOT NULL,serviceUrl TEXT NULL,httpUsername TEXT NULL,httpPassword TEXT NULL,captureField TEXT NULL,captureValue TEXT NULL,isOn INT NOT NULL)",
				"CREATE TABLE flowSchool (_id TEXT PRIMARY KEY NOT NULL,_name TEXT NOT NULL,_address TEXT NULL)",
				"CREATE TABLE reportItCategory (_id INTEGER PRIMARY KEY NOT NULL,description TEXT NULL,sortOrder INTEGER NOT NULL,profileId TEXT NOT NULL)",
				"CREATE TABLE reportItEntry (_id INTEGER PRIMARY KEY NOT NULL,_categoryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_link TEXT NULL,feedbackAlerts INTEGER NOT NULL)"
			);

			// profileAddress allows only one row per profileId, so a second insert for the same
			// profile fails unless it is written as a replace.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE reportItOption (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_mandatory TEXT NULL,_link TEXT NULL)",
				"CREATE TABLE reportItPersonalDetail (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_value TEXT NULL,_mandatory TEXT NULL,_entry TEXT NULL)",
				"CREATE TABLE profileAddress (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL UNIQUE,propertyId TEXT NOT NULL,email TEXT NOT NULL,address TEXT NULL,postCode TEXT NULL,noAddress INTEGER NOT NULL, propertycategory TEXT NULL)",
				"CREATE TABLE uploadQueue (_id INTEGER PRIMARY KEY NOT NULL,_uploadType INTEGER NOT NULL,_queueId INTEGER NOT NULL,_addedDate INTEGER(8) NOT NULL)"
			);
			// Columns declared INTEGER(8) or INTEGER(1) are plain INTEGER in SQLite. The size in
			// brackets is ignored, and any 64-bit integer fits.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE uploadAttendance (_id INTEGER PRIMARY KEY NOT NULL,_profileId TEXT NOT NULL,_personId TEXT NOT NULL,_orgCode TEXT NOT NULL,_checkType INTEGER NOT NULL,_checkDate INTEGER(8) NOT NULL,_checkMethod INTEGER NOT NULL,_locationId INTEGER NULL,_locationRef TEXT NOT NULL,_deviceId TEXT NOT NULL,_locationLatitude REAL NULL,_locationLongitude REAL NULL,_locationPrecision INTEGER NULL,_eventId TEXT NOT NULL,_eventStart INTEGER(8) NULL,_eventEnd INTEGER(8) NULL,_eventDescription TEXT NULL,_uploadedStatus INTEGER(1) NOT NULL,_isCheckedIn INTEGER(1) NOT NULL,_endTime INTEGER(8) NOT NULL,_eventTitle TEXT NULL,_calDescription TEXT NULL,_calStart INTEGER(8) NULL,_calEnd INTEGER(8) NULL,_wasQueued INTEGER(1) NULL,_batteryLevel INTEGER(8) NULL,_beaconID TEXT NULL)",
				"CREATE TABLE beaconLastSeen (_id INTEGER PRIMARY KEY NOT NULL,beaconUdid TEXT NOT NULL,beaconMajor INTEGER NOT NULL,beaconMinor INTEGER NOT NULL,_lastSeen INTEGER(8) NOT NULL)",
				"CREATE TABLE _attendanceNotificationRecord (_id INTEGER PRIMARY KEY NOT NULL,_eventRef TEXT NOT NULL,_notifyTime INTEGER(8) NOT NULL)",
				"CREATE TABLE attendanceAutoCheckIn (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL,_autoPreference INTEGER NOT NULL)"
			);

			// Create the table for retrieved attendance checkins
			db.execSQL("CREATE TABLE attendanceCheckin(id INTEGER PRIMARY KEY,_refID INTEGER NOT NULL,checkInId TEXT,customerLocationReference TEXT,dateRecorded INT,deviceTime INT,eventDescription TEXT,eventEndDate INT,eventReference TEXT,eventStartDate INT,isCheckOut INT,orgCode TEXT,personId TEXT,positionDescription TEXT,positionId TEXT,typeOfCheckIn TEXT,typeOfCheckInDescription TEXT)");

			// Create the table for checking at which domain is authentication successful.
			db.execSQL("CREATE TABLE IF NOT EXISTS auth_redirect_domain (id INTEGER PRIMARY KEY, viewid TEXT, url TEXT, redirect_domain TEXT)");

			// This statement is not wrapped in try/catch, so an error in it stops onCreate and the
			// schema is left incomplete.
			db.execSQL("CREATE TABLE attendanceCheckinRef (id INTEGER PRIMARY KEY,_profileID  TEXT NOT NULL,_lastUpdate TEXT NOT NULL)");

			// The helpers called from here run inside the same onCreate. If one throws instead of
			// handling its own errors, the whole creation fails.
			createGlobalConfigTable(db);

			createCheckinStatusAttendanceTable(db);

			// A failure here is logged and skipped, so the remaining tables are still created.
			// Later code cannot assume this table exists.
			try{
				// The composite key includes personId, which may be NULL. SQLite treats NULLs in a
				// key as distinct from each other, so several rows with the same eventType and
				// eventRef but no personId can coexist.
				db.execSQL("CREATE TABLE IF NOT EXISTS attendancev2_eventtype_table (eventType INT NOT NULL , eventRef TEXT NOT NULL, personId TEXT, PRIMARY KEY(eventType,eventRef,personId));");
			}
			catch(Exception ex){
				// Only the exception message is logged. The stack trace is dropped.
				Dbg.e("DataHelper : createEventTypeAttendanceV2 : " , ex.getMessage());
			}
			try{
				// A student is unique per event by email, so one email can appear once for each
				// eventRef.
				db.execSQL("CREATE TABLE IF NOT EXISTS attendancev2_students_list_table(stud_email TEXT NOT NULL, firstName TEXT, lastName TEXT, personId TEXT, eventRef TEXT NOT NULL , PRIMARY KEY(stud_email, eventRef));");
			}
			catch(Exception ex){
				Dbg.e("DataHelper : createStudentsAttendanceV2Table : " , ex.getMessage());
			}

			createEventsAttendanceV2Table(db);

			createIaapProductDetailsTable(db);

			// Wrapped like the attendance v2 tables so that an error here cannot abort the whole
			// onCreate.
			try{
				// tileScript has no declared type, which SQLite accepts; values are stored as
				// given, with no type conversion. Because this is a plain CREATE TABLE, an
				// existing table makes it throw; the catch logs that and lets onCreate finish.
				db.execSQL("CREATE TABLE tilecomponents(id INTEGER PRIMARY KEY, profileId TEXT, tileId TEXT, tileName TEXT, tileScript);");
			}
			catch(Exception ex){
				Dbg.e("DataHelper : createTileComponentsTable : " , ex.getMessage());
			}
		}

		/**
		 * SQLiteOpenHelper runs onOpen on every open, including right after onCreate. Each
		 * statement here therefore has to be harmless when the table already exists, which is why
		 * every one uses IF NOT EXISTS. An existing table is left exactly as it is, so changing a
		 * column list here has no effect on devices that already have that table.
		 */
		@Override
		public void onOpen(SQLiteDatabase db){
			// Make sure tables that older databases may lack exist
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE IF NOT EXISTS rsscache(feedcode TEXT, feedurl TEXT, itemorder INT, title TEXT, thumbnail TEXT, pubDate TEXT, category TEXT, itemurl TEXT, lud TEXT)",
				"CREATE TABLE IF NOT EXISTS calendar(id INTEGER PRIMARY KEY,orderID TEXT,desc TEXT unique,calType TEXT unique, profileId TEXT)",
				"CREATE TABLE IF NOT EXISTS calendaritems(id INTEGER PRIMARY KEY,itemorder INT, calDate INT, desc1 TEXT, duration TEXT, durationUnit TEXT, end INT, legendCol TEXT, locAdd1 TEXT, locAddPostCode TEXT, locCode TEXT, locWorkTel TEXT, start INT, teacherEmail TEXT, teacherName TEXT,attendanceExclude TEXT, locUrl TEXT,locAdd3 TEXT,locAdd4 TEXT,meeting TEXT NULL,meetingURL TEXT NULL,meetingURLDesc TEXT NULL)",
				"CREATE TABLE IF NOT EXISTS calendaritemslud(id INTEGER PRIMARY KEY,refdate TEXT,lud INT)"
			);
			// positionActionLocation keeps locref UNIQUE, so there is one location row per locref.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE IF NOT EXISTS positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)",
				"CREATE TABLE IF NOT EXISTS positionActionLocation(id INTEGER PRIMARY KEY,locref TEXT UNIQUE,desc TEXT,img TEXT)",
				"CREATE TABLE IF NOT EXISTS beaconID(id INTEGER PRIMARY KEY,beaconUdid TEXT, beaconMajor TEXT, beaconMinor TEXT, _beaconID TEXT, profileId TEXT)",
				"CREATE TABLE IF NOT EXISTS ModuleSetting (id INTEGER PRIMARY KEY,profileId TEXT, _key TEXT)"
			);
			// Setting, beaconID and ModuleSetting appear only in onOpen, never in onCreate. A new
			// database therefore gets them on its first open, after onCreate has finished.
			db.execSQL("CREATE TABLE IF NOT EXISTS Setting (id INTEGER PRIMARY KEY,profileId TEXT, _fkid INTEGER, _key TEXT, _value TEXT)");
		}

	}

	/**
	 * These statements are tied to the open database connection. They are only valid while it
	 * stays open and must be compiled again after it is reopened.
	 */
	private SQLiteStatement insertStatement;

	private SQLiteStatement updateStatement;

	private SQLiteStatement queryStatement;

	private SQLiteStatement authRedirectDomainStatement;

}
