/*
 * Stores the app's downloaded and user data in one SQLCipher-encrypted SQLite file and reads it
 * back as HashMaps or model objects. The constructor sets the shared static context, builds the
 * static DatabaseOpenHelper once, runs encrypt on the file and then opens it with the password
 * from getEncryptionPassword. It then compiles the SQLiteStatement fields that the insert methods
 * bind and execute. Readers query one table or a join with bound arguments, copy each cursor row
 * into a map keyed by column name, and most of them close the cursor. DatabaseOpenHelper creates
 * the schema, re-creates some tables on every open and migrates older versions step by step.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.timetable.data.TTDataRange;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.recent.PositionActionLocation;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.FlowString;
import com.pelnobex.councilm.object.LocationBeacon;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.object.ReportItCategory;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;
import com.pelnobex.councilm.object.ReportItPersonalDetail;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;
import java.util.ArrayList;
import java.util.Set;
import net.sqlcipher.database.SQLiteOpenHelper;

// This file is an excerpt of the DataHelper class. It covers the constructor, which opens the
// encrypted database and compiles its statements, together with date, string and database
// helpers and the attendance and calendar clearing methods. The excerpt uses these members
// declared elsewhere in the class:
//   public HashMap<String, Object> getLocationFromLocRef(String profileId, String locationRef)
//   private static class DatabaseOpenHelper extends SQLiteOpenHelper
public class DataHelper {
	/**
	 * One open helper for the whole process, held in a static field. The first constructor creates
	 * it and every later DataHelper reuses it, so all instances open the same file through the
	 * same helper.
	 */
	private static DatabaseOpenHelper instance=null;
	/**
	 * Context from the most recent constructor call. The static getEncryptionPassword and several
	 * instance methods read it, so it is null until a DataHelper has been constructed, and
	 * anything that calls those earlier fails.
	 */
	private static Context context;
	
	/**
	 * Writable handle for this instance, set in the constructor. The db field holds the same
	 * object, and methods use the two names interchangeably.
	 */
	private SQLiteDatabase database;
	
	//////////////////////////////////////////////
	//Constructor
	public DataHelper(Context context) {
		// Must be set before encrypt and getWritableDatabase run below, because the password for
		// both comes from getEncryptionPassword, which reads this static field.
		DataHelper.context=context;
		
		// The helper is built only on the first construction. A later call passes a different
		// context, but it does not replace the helper, which keeps the context it was created
		// with.
		if (instance==null)
		{
			instance=new DatabaseOpenHelper(context);
		}

		try {
			// keeps the IOException handler below valid
			if (false) {
				throw (IOException) null;
			}
			// Runs before the database is opened, so the helper then opens a file encrypted with
			// the same password it supplies. Encrypt does nothing when no file exists yet, as on a
			// first install, and it catches and logs its own errors.
			encrypt(context, "cmdata.db", getEncryptionPassword());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Opening may run DatabaseOpenHelper.onCreate for a new file or onUpgrade for an older
		// version, and onOpen runs every time. The password must be the one the file was encrypted
		// with, or the open fails.
		database = instance.getWritableDatabase(getEncryptionPassword());
		// Alias of database; the readers further down use db.
		db = database;

//		WebView
		webCacheStatement = database.compileStatement("replace into webCache(url, content, lastupdated, viewid) values (?,?,?,?)");
		authRedirectDomainStatement = database.compileStatement("INSERT OR REPLACE INTO auth_redirect_domain (viewid, url, redirect_domain) VALUES (?,?,?)");
		// This REPLACE into codes is kept in updateStatement, and insertAEKToastCode binds its
		// single value. Because code is the primary key of codes, storing the same code twice
		// overwrites the row instead of adding a second one.
		updateStatement = database.compileStatement("replace into codes(code) values (?)");

//		Campus maps
		insertStatement = database.compileStatement("insert into maps(profileid, code, desc, img, tlLat, tlLong, brLat, brLong, upd, itemorder,hidecampusmap) values (?,?,?,?,?,?,?,?,?,?,?)");
		// Kept in queryStatement and used by insertCategory, which binds the profile id first and
		// then seven category fields, with itemorder as a long.
		queryStatement = database.compileStatement("insert into categories(profileid, code, desc, img, mapCode, itemorder, realTimeData, realTimeServiceName) values (?,?,?,?,?,?,?,?)");
		// catlud has keyindex as its primary key, so this REPLACE keeps a single last-updated row
		// per keyindex value. insertLocLud puts its location argument into that column.
		locLudStatement = database.compileStatement("replace into catlud(profileid, keyindex, mapCode, locCode, lastupdated) values (?,?,?,?,?)");
		// Thirty placeholders, which insertPositions fills in this exact column order. Flags such
		// as beaconAttendance are bound as 0 or 1, and showOnMap is the last placeholder.
		positionStatement = database.compileStatement("insert into positions(profileid, posCode, desc, note, img, imgIcon, mapCode, locCatDesc, locCode, locRef, latitude, longitude, itemorder, houseName, houseNo, flat, streetName, town, district, county, postCode, beaconUdid, beaconMajor, beaconMinor, beaconAttendance, beaconWebservice, beaconWebserviceFrequency, beaconTouchpoint, beaconTouchpointFrequency, showOnMap) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

//		PocketGuide
		pgItemStatement = database.compileStatement("insert into pgitems(profileid, desc, itemNo, menuCode, type, stylesheet, url, parentItemNo, itemorder, searchMenuCode, excludeFromSearch) values (?,?,?,?,?,?,?,?,?,?,?)");
		// insertPGContent binds profile, item number and HTML content. createPGSearchContent later
		// copies these rows into the search index table.
		pgContentStatement = database.compileStatement("insert into pgcontent(profileid, itemNo, content) values (?,?,?)");
		// Rewrites a single index row's content, located by its primary key id.
		// createPGSearchContent binds the plain-text form of the row as value 1 and the row id as
		// value 2.
		pgSearchContentUpdateStatement = database.compileStatement("UPDATE pgsearchcontent set content = (?) where id = ?");
		pgJsContentStatement = database.compileStatement("insert into pgcontentjs(profileid, itemNo, jsurl) values (?,?,?)");
		pgCssStatement = database.compileStatement("insert into pgcss(profileid, cssurl, csscontent) values (?,?,?)");
		pgDevStatement = database.compileStatement("insert into pgdev(profileid, deviceName, header, footer) values (?,?,?,?)");
		pgJsStatement = database.compileStatement("insert into pgjs(profileid, jsurl, jscontent) values (?,?,?)");

//		RSS Feeds
		rssItemStatement = database.compileStatement("replace into rsscache(feedcode, feedurl, itemorder, title, thumbnail, pubDate, category, itemurl, lud) values (?,?,?,?,?,?,?,?,?)");

//		Home page rows
		startupDataStatement = database.compileStatement("replace into startupData(profileid, "
				+ "menuLastUpdated, "
				+ "hpNewsLastUpdated, "
				+ "advertsLastUpdated, "
				+ "webUILastUpdated, "
				+ "webHost, "
				+ "aboutMenu, "
				+ "mapsLastUpdated, "
				+ "latestMapsLastUpdated,"
				+ "locationsLastUpdated,"
				+ "latestLocationsLastUpdated,"
				+ "pocketGuideLastUpdated,"
				+ "latestPocketGuideLastUpdated,"
				+ "webUIToolBarLastUpdated,"
				+ "rssLastUpdated,"
				+ "currentResourcesLastUpdated,"
				+ "resourcesLastUpdated,"

				+ "v3BGroundImage, "
				+ "v3BGroundImageLastUpdated,"
				+ "v3GridImage, "
				+ "v3GridImageLastUpdated,"
				+ "v3ListImage, "
				+ "v3ListImageLastUpdated,"
				+ "v3HeaderImage, "
				+ "v3HeaderImageLastUpdated, "
				+ "v3HeaderLogoImage, "
				+ "v3HeaderLogoImageLastUpdated, "

				
				+ "servicesLastUpdated,"
				+ "notificationLastUpdated,"
				+ "coloursLastUpdated,"
				+ "hpiImage,"
				+ "hpiLastUpdated,"
				+ "spiImage,"
				+ "spiLastUpdated,"
				+ "hmpiImage,"
				+ "hmpiLastUpdated,"
				+ "receiveAlerts,"
				+ "receiveAlertsMessage,"
				+ "headerBackgroundStartColor,"
				+ "headerBackgroundMidColor," 
				+ "headerBackgroundEndColor," 
				+ "headerBackgroundDirection," 
				+ "headerBannerSepColor,"
				+ "feedIndicatorColor,"
				+ "tileSepColor,"
				+ "alertCountTextColor," 
				+ "menuButtonStartColor," 
				+ "menuButtonMidColor," 
				+ "menuButtonEndColor," 
				+ "menuButtonDirection," 
				+ "backImage,"
				+ "recentsImage,"							
				+ "headerLogoImage,"					
				+ "headerTextColor,"	
				+ "menuButtonTextColor,"
				+ "subHeaderStartColor," 
				+ "subHeaderMidColor," 
				+ "subHeaderEndColor," 
				+ "subHeaderDirection," 
				+ "subHeaderTextColor,"	
				+ "searchImage,"
				+ "adRotate,"
				+ "adRandom,"
				+ "adRssDuration,"
				+ "positionActionLastUpdated,"
				+ "web2DataLastUpdated,"
				+ "web2ProfileDataLastUpdated,"
				+ "web2Data,"
				+ "tileStyle,"
				+ "profileWeb2Data,"
				+ "profileTileStyle,"
				+ "searchSuggestionsLastUpdated,"
				+ "homepageCodeLastUpdated,"
				+ "favouritesLastUpdated,"
				+ "lastFavouritesUpdateDate,"
				+ "doNotRunNonAppQR,"
				+ "doNotRunNonAppQRMsg,"
				+ "distanceSetting,"
				+ "isPushTTCheckin,"
				+ "attendanceAutoDefault,"
				+ "attendanceAutoVisible,"
				+ "attendanceAutoFlush,"
				+ "attendanceHistoryVisible,"
				+ "moduleSettingsLastUpdated,"
				+ "personalisationEnabled,"
				+ "personConfigJson,"
				+ "personalisationLastUpdated,"
				+ "rolesLoadFailed,"
				+ "defaultMapCode,"
				+ "showBlendedViewInCalendar,"
				+ "iosColor,"
				+ "iBeaconTouchpointsEnabled)"
				+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
				+ "?,?)");
		// Twenty-five placeholders. insertMenuItems binds them from a key list whose position j
		// fills placeholder j+1, so the key list and this column list must stay in the same order.
		menuItemStatement = database.compileStatement("replace into menuitems(profileid, aekCode, desc, gridImg, img, locationCode, mapCode, code, menuRefCode, itemorder, serviceAccessId, textColor, menuType, startColor, midColor, endColor, direction, web2Data, tileStyle,excludeFromRecents,flowComponent,excludeFromSearch,disablePersonalisationHideTile,personTileHiddenByDefault, productInstanceID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		//News Items
		hpNewsStatement = database.compileStatement("insert into hpnewsitems(profileid, dateTimeUpdated, message, newsId, itemorder, rssLink) values (?,?,?,?,?,?)");

		//Advert Items
		advertStatement = database.compileStatement("insert into advertsitems(profileid, advertCode, description, advertURL, imageURL, pocketGuide, displayDuration, menuRefCode, menuCode, pgCode, itemorder) values (?,?,?,?,?,?,?,?,?,?,?)");

		//RSS Feeds
		deleteStatement = database.compileStatement("insert into feedsitems(profileid, code, desc, url, img, itemorder) values (?,?,?,?,?,?)");

		//currentResources
		currentResourcesStatement = database.compileStatement("insert into currentresources(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)");

		//latestResources
		latestResourcesStatement = database.compileStatement("insert into latestresources(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)");

		//Insight
		insightStatement = database.compileStatement("insert into insightrecords(profileid, hittype, hitdesc, datetime, st, mt, mc, p1, p2, p3) values (?,?,?,?,?,?,?,?,?,?)");

		//Language Pack
		languageStatement = database.compileStatement("insert into language(languageid,uid,text) values (?,?,?)");

		//Tutorial module
		tutorialStatement = database.compileStatement("replace into tutorialtable(htmlcontent,isemptyhtml,sortoder,tutorialrootcode) values (?,?,?,?)");

		// validvalues has no unique column besides its id primary key, which is not bound here, so
		// this REPLACE adds a new row on each execute.
		validValueStatement = database.compileStatement("replace into validvalues(content,valuecode,valueid,valuetype) values (?,?,?,?)");

		// The calendar table declares desc and calType UNIQUE. A REPLACE carrying an existing
		// description or type therefore deletes the clashing row and stores the new one instead of
		// failing.
		calendarValueStatement = database.compileStatement("replace into calendar(orderID,desc,calType, profileId) values (?,?,?,?)");
		database.compileStatement("replace into calendaritems(itemorder,calDate,desc1,duration,durationUnit,end,legendCol,locAdd1,locAddPostCode,locCode,locWorkTel,start,teacherEmail,teacherName,eventRef,desc2,desc3,locAdd2,attendanceExclude, startOffset, locUrl,locAdd3,locAdd4) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		database.compileStatement("replace into calendaritemslud(refdate, lud) values (?,?)");

		// positionAction has no unique column other than id, so this REPLACE acts as a plain
		// insert. insertPositionAction empties the table before refilling it.
		positionActionStatement = database.compileStatement("replace into positionAction(profileid, locref, image, url, description, displayDes, displayImg, poscode) values (?,?,?,?,?,?,?,?)");
		// locref is UNIQUE in positionActionLocation. A second action for the same location
		// reference replaces the earlier location row, so each reference keeps one description and
		// image.
		positionActionLocationStatement = database.compileStatement("replace into positionActionLocation(locref, desc, img) values (?,?,?)");

		wsSearchSuggestionStatement = database.compileStatement("insert into wsSearchSuggestions(profileid, menucode, text) values (?,?,?)");

		lastDownloadStatement = database.compileStatement("replace into predownload(profileid,lastupdate,downloaddate,desc) values (?,?,?,?)");
		// profileAddress declares profileId UNIQUE NOT NULL. Storing an address for a profile that
		// already has one replaces the old row.
		profileAddressStatement = database.compileStatement("replace into profileAddress(profileId,propertyId,email,address,postCode,noAddress,propertycategory) values (?,?,?,?,?,?,?)");

		beaconIdReplaceStatement = database.compileStatement("replace into beaconID(beaconUdid,beaconMajor,beaconMinor,_beaconID,profileId) values (?,?,?,?,?)");
		// attendanceCheckinRef has only the id primary key as a key. insertAttendanceRef uses the
		// row id returned by executeInsert as the _refID of the checkins it stores next.
		attendanceCheckinRefReplaceStatement = database.compileStatement("replace into attendanceCheckinRef (_profileID,_lastUpdate) values (?,?)");
		// Sixteen placeholders, bound in this column order by insertAttendanceCheckinItems. The
		// table's id is not bound, so SQLite assigns a new one for each row.
		attendanceCheckinReplaceStatement = database.compileStatement("replace into attendanceCheckin (_refID,checkInId,customerLocationReference,dateRecorded,deviceTime,eventDescription,eventEndDate,eventReference,eventStartDate,isCheckOut,orgCode,personId,positionDescription,positionId,typeOfCheckIn,typeOfCheckInDescription)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		// ModuleSetting rows are parents of Setting rows: Setting._fkid holds the ModuleSetting
		// id, and getModuleSetting and deleteModuleSetting join or filter on that link.
		moduleSettingStatement = database.compileStatement("REPLACE INTO ModuleSetting (profileId,_key) VALUES (?,?)");
		// The Setting table is created in onOpen, so it exists before this statement is compiled,
		// because the constructor compiles statements only after getWritableDatabase has returned.
		settingStatement = database.compileStatement("REPLACE INTO Setting (profileId,_fkid,_key,_value) VALUES (?,?,?,?)");
	}
	/**
	 * Compiled once per instance and reused on every call. Bindings stay on a statement between
	 * executions until they are overwritten or cleared, so an insert that leaves a placeholder
	 * unbound stores the previous call's value; insertInsightRecord calls clearBindings first for
	 * this reason.
	 */
	private SQLiteStatement webCacheStatement,authRedirectDomainStatement,codeStatement,mapStatement,categoryStatement,categoryLastUpdatedStatement,positionStatement,pgItemStatement,pgContentStatement,pgSearchContentUpdateStatement,pgContentJsStatement,pgCssStatement,pgDevStatement,pgJsStatement,rssCacheStatement,startupDataStatement,menuItemStatement,newsItemStatement,advertStatement,feedItemStatement,currentResourceStatement,latestResourceStatement,insightStatement,languageStatement,tutorialStatement,validValueStatement,calendarStatement,positionActionStatement,positionActionLocationStatement,searchSuggestionStatement,predownloadStatement, profileAddressStatement, beaconIdReplaceStatement, attendanceCheckinRefReplaceStatement, attendanceCheckinReplaceStatement, moduleSettingStatement, settingStatement;
	
//////////////////////////////////////////////

	public static void encrypt(Context context, String databaseName, String password)
	{
		// Any exception in the export steps is caught below and logged, so callers never see a
		// failure from this method.
		try {

			// Resolves the name to the file in the app's database directory, the same path the
			// open helper uses for the same name.
			final File originalFile = context.getDatabasePath(databaseName);

			// When the file does not exist, as on a first install, nothing is exported, and the
			// open helper later creates the file already encrypted.
			if (originalFile.exists())
			{
				// Temporary export target in the cache directory. It becomes the real database
				// only through the rename at the end.
				final File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
				// Opens the current file read-write so its contents can be exported into the
				// attached copy.
				final SQLiteDatabase existing_db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
				// Attaches the temporary file under the schema name encrypted, using password as
				// its key, so everything written there is encrypted.
				existing_db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newFile.getAbsolutePath(), password));
				// sqlcipher_export copies the schema and every row of the main database into the
				// attached encrypted database.
				existing_db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
				existing_db.rawExecSQL("DETACH DATABASE encrypted;");
				// The schema version is read from the old file before it closes and set on the new
				// file. The open helper compares this number with its own, so keeping it prevents
				// onCreate or onUpgrade from running again on data that is already current.
				int version = existing_db.getVersion();
				existing_db.close();
				SQLiteDatabase newDb = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), password, null, SQLiteDatabase.OPEN_READWRITE);
				newDb.setVersion(version);
				newDb.close();
				// The original file is deleted and the encrypted copy is renamed into its path, so
				// later opens of the same name read the encrypted data.
				originalFile.delete();
				newFile.renameTo(originalFile);
			}

		} catch (Exception e) {
			// Logged through AppHelpers with a tag naming this method. The constructor goes on to
			// open the database whether or not this step succeeded.
			AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "DataHelper : encrypt : ");
		}

	}

	/**
	 * Replaces the token given by specific formatted date
	 * @param pToken The token i.e. {startTime}
	 * @param pDate The date value eg Tue Mar 19 13:00:00 GMT 2013
	 * @param pInput Input string containing the token
	 * @param cmapp The reference to the cmApp object
	 * @return The input with the required token replaced with the date
	 */
	private static String replaceDateToken(String pToken, Date pDate, String pInput, cmApp cmapp)
	{
		// The date pattern comes from the app defaults under calendarTimeFormat. It must be
		// present, because the SimpleDateFormat constructor rejects a null pattern.
		String lDateFormat = (String)cmapp.defaults.get("calendarTimeFormat");
		// Locale.UK keeps month and day names and digits independent of the device language. The
		// formatter uses the device's default time zone. For example, with pattern HH:mm an event
		// at 13:00 local time prints as 13:00.
		SimpleDateFormat lSdf = new SimpleDateFormat(lDateFormat, Locale.UK);
		// String.replace substitutes every occurrence of the token, so a template that uses
		// {startTime} twice gets both replaced.
		return pInput.replace(pToken, lSdf.format(pDate));
	}

	/**
	 * Retrieve the Attendance Taking Mode customised strings for the given attendance string. The strings have parameterised tokens e.g. {startTime} that need to be substituted with the required value
	 * @param pAttString The attendance string for which to retrieve the customised ATM string
	 * @param pQi The current attendance queue item
	 * @return The corresponding ATM string
	 */
	public static String getATMString(String pAttString, AttendanceQueueItem pQi, cmApp pCmapp)
	{
		// Looks up the localised template through getDatabaseString. When the language pack has no
		// entry, the key itself comes back, and the tokens inside it are still substituted below.
		String lReturnString = getDatabaseString(pAttString);

		// Substitute the relevant values into the returned string
		if (lReturnString != null && pQi != null)
		{
			// The four tokens are handled in a fixed order: className, startTime, endTime, place.
			// A token absent from the template costs only a contains check.
			if (lReturnString.contains("{className}"))
			{
				lReturnString = lReturnString.replace("{className}", pQi.getEventDescription());
			}

			if (lReturnString.contains("{startTime}"))
			{
				// Event start and end are millisecond timestamps on the queue item, wrapped in
				// Date objects so replaceDateToken can format them.
				lReturnString = replaceDateToken("{startTime}", new Date(pQi.getEventStart()), lReturnString, pCmapp);
			}

			if (lReturnString.contains("{endTime}"))
			{
				lReturnString = replaceDateToken("{endTime}", new Date(pQi.getEventEnd()), lReturnString, pCmapp);
			}

			if (lReturnString.contains("{place}"))
			{
				// The place text is the desc column of the position whose profile id and locRef
				// match the queue item, as returned by the outer instance through
				// getLocationFromLocRef.
				HashMap<String, Object> lPositionMap = pCmapp.dh.getLocationFromLocRef(pQi.getProfileId(), pQi.getLocationRef());
				lReturnString = lReturnString.replace("{place}", ((String)lPositionMap.get("desc")));
			}
		}

		return lReturnString;
	}
	
	public static String getDatabaseString(String input)
	{
		// languagePack is a static map, and the block below holds its monitor while reading, so a
		// thread that synchronizes on the same map while changing it cannot interleave with the
		// read.
		if (cmApp.languagePack != null)
		{
			synchronized(cmApp.languagePack) {
				// new lines are stored escaped in the language pack keys
				String lkey = input.replaceAll("\\n", "\\\\n");

				// Example: an input holding a real line break, as in "Line1", newline, "Line2", is
				// looked up under the key "Line1\nLine2", where \n is a literal backslash followed
				// by n.
				String output = (String) cmApp.languagePack.get(lkey); // getting from the language string

				if(output != null) {
					// Reverses the escaping in the stored text: the regex \\\\n matches a literal
					// backslash followed by n, and each match becomes a real newline.
					return output.replaceAll("\\\\n", "\n");
				}
			}
		}
		
		return input;	// String can't be found so return the original passed in
	}
	
	/**
	 * The key is the master organisation code followed by the package name. It reads the static
	 * context, so it works only after a constructor has run. Changing either part would make the
	 * existing encrypted file unreadable, because encrypt and the open both use this value.
	 */
	public static String getEncryptionPassword()
	{
		// Get the organisation code
		String orgCode = cmApp.getMasterOrgCode(context);
		
		// Creating a key for encrypting the database based on the unique organisation code
		return orgCode + context.getPackageName();
	}
	/** Return's the responce from a given string which represents a serialised dom4j xml HashMap.
	 */
	public static HashMap<String, Object> hashMapFromString(String value){
		// Stays null when reading or parsing throws, so callers get null rather than an empty map
		// for text that is not well-formed XML.
		HashMap<String, Object> out = null;
		try{
			SAXReader reader = new SAXReader();
			// Merging adjacent text nodes makes an element whose text arrives in several parser
			// events read as one string.
			reader.setMergeAdjacentText(true);
			Document doc = reader.read(new StringReader(value));
			
			out = new HashMap<String, Object>();
			Boolean isXML = false;
			Element eRoot = doc.getRootElement();
			// NetworkHelper walks the tree from the root element and fills out. The flag passed in
			// is false.
			NetworkHelper.dom4jExploreSerialisedXML(eRoot, out, isXML);
			
	    }catch(Exception ex){
	    	ex.printStackTrace();
	    }
	  	return out;
	}
	/**
	 * Checks whether the email belongs to an anonymous user
	 */
	public static boolean isAnonEmail(String email)
	{
		if (email != null)
		{
			// contains tests for the suffix anywhere in the address, not only at its end. A null
			// email returns false without any test.
			return email.contains("@anonymous_campusm.com");
		}
		return false;
	}
	/**
	 * replacement for Cursor.isClosed();
	 * @param cursor
	 * @return
	 */
	public static boolean isNullOrClosed(Cursor cursor) {
		// The || short-circuits, so isClosed is never called on a null cursor.
		return ((cursor==null)||(cursor.isClosed()));
	}
	/**
	 * Keeps only letters and spaces; returns an empty string for null
	 */
	public static String sanitiseKeywords(String data){
		if(data != null){
			// Keeps only ASCII letters and spaces. Digits, punctuation and accented letters are
			// removed, so "Café 2nd-floor" becomes "Caf ndfloor". Patterns built from the result
			// therefore contain no % or _ wildcards. A null input gives an empty string.
			return data.replaceAll("[^a-zA-Z ]", "");
		}
		return "";
	}
	/** returns a serialised xml version of the incoming HashMap.
	 */
	public static String stringFromHashMap(Map<String, ?> data){
		// Returns an empty string rather than null when serialising throws.
		String out = "";
		try{
			Document doc = DocumentHelper.createDocument();
			// Every entry is serialised under a single DOCROOT element, and asXML returns the
			// whole document as text.
			Element root = doc.addElement("DOCROOT");
			NetworkHelper.serialiseD4HashMap(data, root);
			out = doc.asXML();;
		}catch(Exception ex){ex.printStackTrace();}
		return out;
	}

	public boolean aekToastCodeExists(String pToast)
	{
		// Existence check: moveToFirst returns true only when at least one codes row equals
		// pToast.
		Cursor cursor = database.query("codes", new String[] {"code"}, "code = ?", new String[] {pToast}, null, null, null);
		
		boolean lReturn = cursor.moveToFirst();
		
		if (!cursor.isClosed())
		{
			cursor.close();
		}
		
		return lReturn;
	}

	/**
	 * This method removes all categories ant items related to the report it items
	 */
	public void clearAllReportItCategories() {
		// Deletes every category, entry, option and personal-detail row for all profiles. Each
		// delete runs in its own implicit transaction.
		database.delete("reportItCategory", null, null);

		database.delete("reportItEntry",null , null);

		database.delete("reportItOption", null, null);

		database.delete("reportItPersonalDetail", null, null);
	}

	/**
	 * This method will index the pocket guide data converting html as required into plain text for searching
	 * @param profileId
	 */
	public synchronized void createPGSearchContent(String profileId)
	{
		// A null or empty profile id does nothing.
		if (profileId != null && profileId.length() != 0)
		{
			// Copies the raw pocket guide content of the profile into the search 'index' table, in
			// place of the rows an earlier call added
			database.delete("pgsearchcontent", "profileid = ?", new String[] {profileId});
			// INSERT ... SELECT copies every pgcontent row of the profile into pgsearchcontent in
			// a single statement, with the Object array filling the one placeholder.
			database.execSQL("insert into pgsearchcontent (profileid, itemNo, content) select profileid, itemNo, content from pgcontent where profileid = ?", new Object[] {profileId});

			// A cursor over the index data just added converts it to plain text so the search will locate the required item
			database.beginTransaction();
			
			// Ordered by id, so rows are converted and committed in the order they were copied in.
			Cursor c = database.query("pgsearchcontent", new String[]{"id", "content"}, "profileid = ?", new String[] {profileId}, null, null, "id");

			// Counts processed rows so the loop can commit in batches.
			int i = 0;
			try
		{
			if (c.moveToFirst())
			{
				do
				{
					final int id = c.getInt(0);
					
					// Converting the html to plain text and removing the campusm url prefix
					String search = Html.fromHtml(c.getString(1)).toString().replaceAll("campusm://", "");
					
					// Updating the pg 'index' table with the converted text
					this.pgSearchContentUpdateStatement.bindString(1, search);
					this.pgSearchContentUpdateStatement.bindLong(2, id);
					this.pgSearchContentUpdateStatement.execute();
					
					// i is tested before it is incremented, so the first commit comes after row 1
					// (i = 0) and the next ones after rows 26, 51 and so on. Each commit ends the
					// open transaction and starts another, so a large guide is never held in one
					// transaction.
					if (i % 25 == 0)// commit every 25 rows
					{
						database.setTransactionSuccessful();
						database.endTransaction();
						database.beginTransaction();
					}
					i++;
				}
				while (c.moveToNext());
			}
		}
		catch(Exception e)
		{
		}
		
		// The cursor is closed once the loop is over. The empty catch above means that a
		// conversion or update error stops the loop while rows already updated keep their plain
		// text.
		if(c != null && !c.isClosed())
		{
			c.close();
		}
		
		// Commits the last, partial batch and ends whichever transaction is still open, either the
		// one started before the loop or the one started by the last batch commit.
		database.setTransactionSuccessful();
		database.endTransaction();
		
		}
	}

	public void deleteAllAEK()
	{
	    // Clears the cached web content, stored codes and redirect domains of every view.
	    database.delete("webCache", null, null);
	    database.delete("codes", null, null);
        database.delete("auth_redirect_domain", null, null);
	}

	public void deleteAllInsight()
	{
		database.delete("insightrecords", null, null);
	}

	public void deleteAllLanguagePack()
	{
		database.delete("language", null, null);
	}
	
	public void deleteAllStartupData()
	{

		// All the deletes below run in one transaction and are committed together once
		// setTransactionSuccessful and endTransaction are reached.
		database.beginTransaction();
			
		database.delete("startupData", null, null);
	
	    database.delete("menuitems", null, null);	
	
		database.delete("hpnewsitems", null, null);
		
		database.delete("advertsitems", null, null);
	    
	    database.delete("feedsitems", null, null);
		
		database.delete("currentresources", null, null);
	   
	    database.delete("latestresources", null, null);
	    
	    database.delete("wsSearchSuggestions", null, null);
	    
	    database.delete("predownload", null, null);
		
		database.delete("maps", null, null);
		
		database.delete("categories", null, null);
		
		database.delete("catlud", null, null);
		
		database.delete("positions", null, null);
	    
	    // Timetable items and their last-updated dates are cleared together with menus, maps and
	    // pocket guide data, while the calendar definitions in the calendar table are kept.
	    database.delete("calendaritems", null, null);
	
	    database.delete("calendaritemslud", null, null);
		
		database.delete("pgitems", null, null);
	    
	    database.delete("pgcontent", null, null);
	    
	    database.delete("pgsearchcontent", null, null);
	    
	    database.delete("pgcontentjs", null, null);
	
		database.delete("pgjs", null, null);
		
		database.delete("pgcss", null, null);
	    
	    database.delete("pgdev", null, null);
	
		database.delete("positionAction", null, null);
		
	    database.delete("predownload", null, null);	

	    database.setTransactionSuccessful();
		database.endTransaction();

	}

	/**
	 * Deletes the attendance data
	 */
	public void deleteAttendanceData()
	{
		// Clears upload queues, beacon sightings, notification records and auto check-in
		// preferences for all profiles.
		database.delete("uploadAttendance", null, null);
		database.delete("uploadQueue", null, null);
		database.delete("beaconLastSeen", null, null);
		database.delete("_attendanceNotificationRecord", null, null);
		database.delete("attendanceAutoCheckIn", null, null);
	}

	/**
	 * Deletes all attendance v2 calendar events
	 */
	public void deleteAttendanceV2CalendarEvents()
	{
		try
		{
			// A failure is logged through AppHelpers and not rethrown, so callers continue as if
			// the table were empty.
			database.delete("attendancev2_calendarevents_table", null, null);
		}
		catch(Exception pe)
		{
			AppHelpers.logError(pe, AppHelpers.newStringBuilder(""), "DataHelper : deleteAttendanceV2CalendarEvents : ");
		}
	}

	/**
	 * Deletes events between provided dates for provided calendar
	 *
	 * @param pRange
	 */
	public void deleteAttendanceV2CalendarEventsPerredDate(TTDataRange pRange)
	{
		try
		{
			// Only events lying wholly inside the range are removed: start at or after the range
			// start and end at or before the range end. For example, a range 09:00–17:00 removes
			// 10:00–11:00 but keeps 08:30–09:30. The millisecond bounds are concatenated into the
			// SQL, and the calendar name is bound.
			database.delete("attendancev2_calendarevents_table", "calendarName = ? AND start>="+pRange.getRangeStart().getTimeInMillis()+" AND end <= "+pRange.getRangeEnd().getTimeInMillis(), new String[] {pRange.getCalType()});
		}
		catch(Exception pe)
		{
			AppHelpers.logError(pe, AppHelpers.newStringBuilder(""), "DataHelper : deleteAttendanceV2CalendarEventsPerredDate : ");
		}
	}

	/**
	 * Deletes the attendance v2 data
	 */
	public void deleteAttendanceV2Data()
	{
		try
		{
			// The deletes run without a transaction. If one throws, the tables before it are
			// already cleared and the later ones are left untouched, with the error logged.
			database.delete("global_config_data_table", null, null);
			database.delete("checkin_status_attendancev2_table", null, null);
			database.delete("attendancev2_calendarevents_table", null, null);
			database.delete("attendancev2_students_list_table", null, null);
			database.delete("attendancev2_eventtype_table", null, null);
		}
		catch(Exception pe)
		{
			AppHelpers.logError(pe, AppHelpers.newStringBuilder(""), "DataHelper : deleteAttendanceV2Data : ");
		}
	}

	/**
	 * Deletes the attendance v2 student list
	 */
	public void deleteAttendanceV2StudentsData()
	{
		try
		{
			database.delete("attendancev2_students_list_table", null, null);
		}
		catch(Exception pe)
		{
			AppHelpers.logError(pe, AppHelpers.newStringBuilder(""), "DataHelper : deleteAttendanceV2StudentsData : ");
		}
	}


	/**
	 * Deletes synched items of the given calendars within the given range
	 */
	public void deleteCalItems(Collection<String> pCals, Calendar pStart, Calendar pEnd)
	{

		// One transaction covers every calendar. If a delete throws, setTransactionSuccessful is
		// skipped, and endTransaction in the finally block rolls all of them back.
		database.beginTransaction();
		try
		{
			for (String lCalendar : pCals)
			{
				// Same whole-event rule as the v2 variant: an item is removed only if its start is
				// at or after pStart and its end is at or before pEnd. Items that straddle either
				// bound stay.
				database.delete("calendaritems", "calendarName = ? AND start >= " + pStart.getTimeInMillis() + " AND end <=" + pEnd.getTimeInMillis(), new String[]{lCalendar});
			}
			database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			Dbg.e("DataHelper : deleteCalItems : ", "" + e.getMessage());
		}

		finally
		{
			database.endTransaction();
		}
	}


	/**
	 * Deletes calendar data from tables
	 */
	public void deleteCalendarData()
	{
		// Removes calendar definitions as well as their items and last-updated dates.
		// deleteCalendarItemData keeps the definitions.
		database.delete("calendar",  null, null);
		database.delete("calendaritems",  null, null);
		database.delete("calendaritemslud",  null, null);
	}

	/**
	 * insertStatement holds the maps insert compiled in the constructor, and insertMap binds it.
	 */
	private SQLiteStatement insertStatement, cachedStatementS, cachedStatementY,
			cachedStatementO;

	public void deleteCalendarItemData() {
		// Leaves the calendar table, and so the calendar definitions, in place.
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
		// Clears one profile's maps, categories, category last-updated stamps and positions.
		// positionAction rows and beacon id mappings are not touched.
		database.delete("maps", "profileid = ?", new String[] { profileID });
		database.delete("categories", "profileid = ?",
				new String[] { profileID });
		database.delete("catlud", "profileid = ?",
				new String[] { profileID });
		database.delete("positions", "profileid = ?",
				new String[] { profileID });
	}

	public void deleteMapCatLoc(String profileID, String mapCode, String locCode) {
		// Only matching positions are removed; the category row and its catlud stamp stay.
		database.delete("positions",
				"profileid = ? AND mapCode = ? AND locCode = ?",
				new String[] { profileID, mapCode, locCode });
	}

	public void deleteModuleSetting(String profileId, String _key,
			String settingKey) {
		// Works in two steps. First it collects the ids of ModuleSetting rows for the profile and
		// module key, then it deletes the Setting rows whose _fkid is one of those ids and whose
		// _key equals settingKey. The ModuleSetting rows themselves remain.
		ArrayList<Integer> moduleSettingId = new ArrayList<Integer>();
		// String.valueOf turns a null profileId into the text "null", which then matches only rows
		// that store that text.
		String[] args = { String.valueOf(profileId), _key };
		String[] columns = { "id", "profileId", "_key" };
		Cursor cursor = database.query("ModuleSetting", columns,
				"profileId =? AND _key=?", args, null,
				null, null, null);
		if (cursor.moveToFirst()) {
			do {
				moduleSettingId.add(cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		for (int moduleId : moduleSettingId) {
			String[] whereArgs = { String.valueOf(moduleId), settingKey };
			database.delete("Setting", "_fkid=? AND _key=?", whereArgs);
		}
	}

	public void deletePGData(String profileID) {
		// Clears all seven pocket guide tables for the profile, including the search index that
		// createPGSearchContent builds.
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
			// A failure is logged with the method's tag and not rethrown.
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
		// synchronized, like insertTutorial, so on one instance a delete and a tutorial insert
		// cannot run at the same time.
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

	public ArrayList<HashMap<String, String>> getActiveTimetableItems() {
		final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		// The current time in milliseconds, compared with the start and end columns.
		long longClientDate = System.currentTimeMillis();

		// Paddings default to zero when the attendanceStartPadding key is absent. If parsing the
		// start value fails, both stay zero; if only the end value fails, the start padding is
		// kept and the end padding stays zero.
		long paddingStart = 0;
		long paddingEnd = 0;
		cmApp appContext = (cmApp) context.getApplicationContext();
		if (appContext.defaults.containsKey("attendanceStartPadding")) {
			try {
				// The defaults hold seconds, and multiplying by 1000 gives milliseconds.
				paddingStart = Long.parseLong(appContext.defaults
						.getProperty("attendanceStartPadding")) * 1000;
				paddingEnd = Long.parseLong(appContext.defaults
						.getProperty("attendanceEndPadding")) * 1000;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An item is active when it has started by now plus the start padding and has not ended
		// before now minus the end padding. Example with 600 s of padding on each side: at 09:56
		// an item from 10:05 to 11:00 matches, because 10:05 is at or before 10:06. Rows whose
		// attendanceExclude is the text "true" are left out.
		String where = "start <= ? AND end >= ? AND (attendanceExclude = ? OR attendanceExclude IS NULL)";
		String[] whereArgs = {
				String.valueOf(longClientDate + paddingStart),
				String.valueOf(longClientDate - paddingEnd),
				"false" };
		String orderBy = null;

		// A null projection returns every column, and each row is copied whole into a map from
		// column name to string value.
		Cursor cursor = database.query("calendaritems", null, where, whereArgs,
				null, null, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HashMap<String, String> currObject = new HashMap<String, String>();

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

	public ArrayList<Object> getAdvertItems(String profileID) {

		ArrayList<Object> items = new ArrayList<Object>();
		String[] columns = { "profileid", "advertCode", "description",
				"advertURL", "imageURL", "pocketGuide", "displayDuration",
				"menuRefCode", "menuCode", "pgCode", "itemorder" };
		String selection = "profileid = ?";
		String[] selectionArgs = { profileID };
		// Ordered by itemorder. That column is returned under the key order, the same key
		// insertAdvertsItems reads back.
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
		if (!c.isClosed()) {
			c.close();
		}
		return items;
	}

	public Alert getAlert(String code) {
		Alert result = null;
		// Returns the first alert with the code in whatever order the query gives. A null code or
		// no match yields null.
		if (code != null) {
			ArrayList<Alert> alerts = getAlerts(code);
			if (!alerts.isEmpty()) {
				result = alerts.get(0);
			}
		}
		return result;
	}

	public Alert getAlertByTitle(String title) {
		Alert result = null;
		if (title != null) {
			// Matches the _message column exactly, newest first by _date, so the most recent alert
			// with that text is returned.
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

	public int getAlertCount(boolean unreadOnly) {
		String where = null;
		String[] whereArgs = null;

		// With unreadOnly, only rows where _read = 0 are counted; otherwise every alert is
		// counted.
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

	public ArrayList<Alert> getAlerts(String code) {
		ArrayList<Alert> result = new ArrayList<Alert>();
		String where = null;
		String[] whereArgs = null;
		// A null code leaves the selection null, so every alert is returned.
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
		// Categories for every map of the profile, in itemorder, returned with the same keys as
		// getCats.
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
		// A position qualifies only if its beacon UUID is neither null nor empty and its major and
		// minor are not null.
		String where = "beaconUdid NOT NULL AND beaconUdid != '' AND beaconMajor NOT NULL AND beaconMinor NOT NULL AND profileid = ?";
		String[] whereArgs = { profileID };
		String orderBy = "itemorder";
		Cursor cursor = database.query("positions", null, where,
				whereArgs, null, null, orderBy);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				HashMap<String, String> currBeacon = new HashMap<String, String>();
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
				// Builds one line per row as profile, menu code and text separated by commas,
				// ending in a newline. For example, the row (P1, M1, library) adds
				// "P1,M1,library". Commas inside the text are not escaped.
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

	public synchronized AttendanceAutoCheckInPreference getAttendanceAutoCheckInPreference(
			String profileId) {
		String where = "profileId = ?";
		String[] whereArgs = new String[] { profileId };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		AttendanceAutoCheckInPreference pref = null;
		// Returns the first row for the profile, or null when none exists.
		// setAutoCheckInPreference calls this to choose between insert and update.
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

	public AttendanceCheckin getAttendanceCheckinItems(long id, String eventReference) {
		String[] columns = { "id", "_refID", "checkInId",
				"customerLocationReference", "dateRecorded", "deviceTime",
				"eventDescription", "eventEndDate", "eventReference",
				"eventStartDate", "isCheckOut", "orgCode", "personId",
				"positionDescription", "positionId", "typeOfCheckIn",
				"typeOfCheckInDescription" };
		// Returns at most one checkin: the first row that matches both the reference id and the
		// event reference, or null.
		Cursor cursor = database.query("attendanceCheckin", columns,
				"_refID=? AND eventReference=?",
				new String[] { String.valueOf(id), eventReference }, null,
				null, null, null);
		AttendanceCheckin checkin = null;
		if (cursor.moveToFirst() && !cursor.isAfterLast()) {
			checkin = new AttendanceCheckin(cursor);
			cursor.moveToNext();
		}
		return checkin;
	}

	public AttendanceQueueItem getAttendanceQueueItem(String profileId,
			String eventId) {
		AttendanceQueueItem item = null;
		String where = "_profileId = ? AND _eventId =?";
		String[] whereArgs = { profileId, eventId };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String[] columns = null;
		// First upload row for the profile and event id, or null when none exists.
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
		// _uploadedStatus 0 marks rows still waiting to be sent; when unuploadedOnly is false
		// every row is returned. Results are ordered by event start, earliest first.
		if (unuploadedOnly) {
			where = "_uploadedStatus = ?";
			whereArgs = new String[] { "0" };
		}
		String groupBy = null;
		String having = null;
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

	public AttendanceCheckinRef getAttendanceRef(String id) {
		String selection = "_profileID = ?";
		// String.valueOf keeps a null id as the text "null".
		String[] selectionArgs = { String.valueOf(id) };
		String[] columns = { "id", "_profileID", "_lastUpdate" };
		Cursor cursor = database.query("attendanceCheckinRef",
				columns, selection, selectionArgs, null, null, null, null);
		if (cursor.moveToFirst() && cursor.isAfterLast() == false) {
			AttendanceCheckinRef ref = new AttendanceCheckinRef(cursor);
			cursor.moveToNext();
			// Loads every checkin whose _refID is this ref's row id and attaches them, so the
			// returned ref carries its full checkin list.
			ArrayList<AttendanceCheckin> checkinList = getAttendanceCheckinItems(ref
					.getId());
			ref.setCheckins(checkinList);
			return ref;
		}
		return null;
	}

	public ArrayList<AttendanceQueueItem> getAttendanceUploadQueue() {
		ArrayList<AttendanceQueueItem> result = new ArrayList<AttendanceQueueItem>();
		// The inner join keeps only attendance rows that an uploadQueue row points to through
		// _queueId, and of those only rows not yet uploaded. An attendance row with no queue entry
		// is not returned.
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
		// UUID, major and minor are upper-cased with Locale.UK, which avoids locale-specific case
		// rules, so the stored values must be upper case to match.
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
				// Collects the _beaconID of every matching mapping, so one beacon can yield
				// several ids.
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

		// Same matching rules as getBeaconID, applied to positions, with each matching row turned
		// into a LocationBeacon.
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

	public CalendarItem getCalendarItem(int id) {
		// Lookup by primary key id; null when no row exists.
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

	public CalendarItem getCalendarItemFromEventRef(String eventRef) {
		String where = "eventRef = ?";
		String[] whereArgs = { eventRef };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		CalendarItem item = null;
		// eventRef is not unique in calendaritems, so when several rows share it the first one
		// returned is used.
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

				// Items whose calendar date is null are left out of the result.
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

		// Without calendar names nothing is queried and the list comes back empty.
		if (calendarNames == null || calendarNames.length == 0)
			return items;

		// Fetch on DB
		String selection = "";
		String calendarsSelectPart = "";
		// Items are selected on their start only, inclusive at both ends. An item that began
		// before start is left out even if it runs into the window.
		String betweenDatesStatement = "start >= ? AND start <= ?";
		String satisfyCalendarStatement = "";

		String seperator = "";

		// the two date bounds come first, then one argument per calendar name
		String[] selectionArgs = new String[2 + calendarNames.length];
		selectionArgs[0] = String.valueOf(start);
		selectionArgs[1] = String.valueOf(end);

		// Adds one "calendarName = ?" per name, joined by OR. For example, names A and B give
		// "start >= ? AND start <= ? AND (calendarName = ? OR calendarName = ?)" with arguments
		// start, end, A, B.
		for (int i = 0, len = calendarNames.length; i < len; i++) {
			calendarsSelectPart = calendarsSelectPart + seperator
					+ "calendarName = ?";
			selectionArgs[2 + i] = String.valueOf(calendarNames[i]);
			seperator = " OR ";
		}

		if (!calendarsSelectPart.equals(""))
			satisfyCalendarStatement = "(" + calendarsSelectPart + ")";

		if (!satisfyCalendarStatement.equals(""))
			betweenDatesStatement += " AND " + satisfyCalendarStatement;

		selection = betweenDatesStatement;

		// Ties on start are broken by itemorder.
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

	public ArrayList<CalendarRootPageData> getCalendarRootData(String profileID) {
		ArrayList<CalendarRootPageData> data = new ArrayList<CalendarRootPageData>();
		String selection = "profileId = ?";
		String[] selectionArgs = { profileID };
		// orderID is a TEXT column, so rows sort as strings: "10" comes before "2".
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
		// Returns "N" when no category matches; a matching row whose value is null returns null.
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

	public String getCatRTSN(String mapCode, String profileID, String catCode) {
		// null when no category matches.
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

	public ArrayList<Object> getCats(String locatorID, String profileID) {

		ArrayList<Object> items = new ArrayList<Object>();
		String[] columns = { "code", "desc", "img", "mapCode", "itemorder",
				"realTimeData", "realTimeServiceName" };
		// Limited to one map of the profile, ordered by itemorder.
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

	public String getCatsLUD(String mapCode, String locCode, String profileID) {
		// null when there is no last-updated row for that map, location and profile.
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

	/**
	 * Same handle as database, set in the constructor; getDb returns it.
	 */
	private SQLiteDatabase db;
	private SQLiteStatement cachedStatement;
	/**
	 * Holds the feedsitems insert compiled in the constructor, which insertFeedsItems binds and
	 * executes.
	 */
	private SQLiteStatement deleteStatement;
	private SQLiteStatement updateStatement2;

	public HashMap<String,String> getContentForDevice(String deviceName,String profileId){
		HashMap<String,String> result = null;
		// Header and footer stored for the device name in the profile. Returns null, not an empty
		// map, when no row matches.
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

	public String getContentForItemNo(String itemNo,String profileId){
		String result = null;
		// Content of the first matching row, or null.
		Cursor mCursor =  db.query("pgcontent", new String[] { "content" }, "itemNo = ? AND profileid = ?", new String[] { itemNo,profileId },null, null, null);
		if (mCursor.moveToFirst()) {
			result  = mCursor.getString(0);
		} 
		if (!mCursor.isClosed()) {
			mCursor.close();
		}
		return result;
	}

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

	public ArrayList<Object> getCurrentResources(String profileId){

		ArrayList<Object> arrList = new ArrayList<Object>();
		// The resid column comes back under the key id, the same key insertCurrentResources reads
		// when filling that column.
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
		// Checked in means _isCheckedIn = 1 and an end time still after the current time. Only the
		// first such row is returned.
		String[] args = { pProfile, "1", "" + System.currentTimeMillis() };
		Cursor c = db.query("uploadAttendance", null, "_profileId =? AND _isCheckedIn = ? AND _endTime > ?", args, null, null, null);
		AttendanceQueueItem item = null;
		if(c.getCount() > 0){
			c.moveToFirst();
			item = new AttendanceQueueItem(c);
		}
		c.close();
		return item;
	}
	
	/**
	 * Gives callers direct access to the shared handle for their own queries and transactions.
	 */
	public SQLiteDatabase getDb() {
		return db;
	}

	public ArrayList<Object> getFeedCacheItems(String feedCode){

		ArrayList<Object> arrList = new ArrayList<Object>();
		// Cached items of one feed in itemorder. The lud column is returned under the key
		// lastupdated.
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

	public ArrayList<Object> getFeedsItems(String profileId){

		ArrayList<Object> arrList = new ArrayList<Object>();
		// itemorder is returned under the key order.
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

	public ArrayList<School> getFlowSchools() {
		ArrayList<School> schools = new ArrayList<School>();
		// Every stored school, unfiltered.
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

	public ArrayList<FlowService> getFlowServices(String flowId){
		ArrayList<FlowService> flowServices = new ArrayList<FlowService>();
		// Columns are read by position, so they follow the flowServices create order: serviceId,
		// flowId, the key value column, description, four integer flags, service URL, the two HTTP
		// credential fields, capture field and value, then isOn.
		Cursor flowServicesCursor = db.query("flowServices", null, "flowId = ?", new String[]{flowId}, null, null, "serviceId ASC");

		if(flowServicesCursor.getCount() > 0){
			flowServicesCursor.moveToFirst();
			while(!flowServicesCursor.isAfterLast()){
				// populate content values so we can easily pull the data we want.
				ContentValues fsData = new ContentValues();
				// The integer flags at positions 4 to 7 and 13 are copied as ints. FlowService
				// reads them under these exact keys.
				fsData.put("serviceId", flowServicesCursor.getInt(0));
				fsData.put("flowId", flowServicesCursor.getString(1));
				fsData.put("keyValues", flowServicesCursor.getString(2));
				fsData.put("description", flowServicesCursor.getString(3));
				fsData.put("requireAddress", flowServicesCursor.getInt(4));
				fsData.put("requirePostcode", flowServicesCursor.getInt(5));
				fsData.put("requireEmail", flowServicesCursor.getInt(6));
				fsData.put("defaultIsOn", flowServicesCursor.getInt(7));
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
		// Ordered by stringId. Positions follow the flowStrings create order: id, flow id, key,
		// description.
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

	public ArrayList<Object> getInsightRecords(){

		ArrayList<Object> arrRes = new ArrayList<Object>();

		// Every insight row, sorted by profile id so records of one profile sit together.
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

	public HashMap<String,String> getItemByItemNo(String id,String itemNo) {

		// A null or empty item number returns null without querying.
		if(itemNo == null) return null;

		if(itemNo.equals("")) return null;


		// Matches on itemNo alone; when several rows share it, the first returned is used.
		String sql = "SELECT desc, itemNo, menuCode, type, parentItemNo FROM pgitems WHERE itemNo = ?";
		Cursor c =	db.rawQuery(sql, new String[] { itemNo });

		if(c.getCount() == 0) {
			c.close();
			return null;
		}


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

	public ArrayList<String> getJSURLForItemNo(String itemNo,String profileId) {

		ArrayList<String> arrRes = new ArrayList<String>();
		// Every script URL attached to the item, in the table's default order.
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

	public HashMap<String,String> getLanguageMapping(String lclID) {

		HashMap<String,String> arrLang = new HashMap<String,String>();

		// Maps each uid to its text for one language. If a uid appears twice, the row read last
		// wins.
		Cursor c =  db.query("language", new String[] { "uid","text" }, "languageid = ?", new String[] { lclID }, null, null, null);

		if (c.moveToFirst()) {
			do {

				String uidStr = c.getString(0);
				String textStr = c.getString(1);

				arrLang.put(uidStr, textStr);

			}while (c.moveToNext());

		}
		if(!c.isClosed()) {
			c.close();
		}

		return arrLang;
	}

	public long getLastTimeBeaconSeen(String beaconKey, String beaconMajor, String beaconMinor) {

		// If major is not an integer, both values stay 0, because minor is never parsed. If only
		// minor fails, major keeps its parsed value. The query then looks for those numbers.
		int major=0,minor = 0;

		try {
			major = Integer.parseInt(beaconMajor);

			minor =  Integer.parseInt(beaconMinor);
		}catch(Exception e) {
			e.printStackTrace();
		}


		String where = "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ?";
		// The numbers are rebuilt as strings, so "007" becomes "7", which is the same
		// normalisation submitLastSeenBeacon applies when it stores integers.
		String[] args = { beaconKey, String.valueOf(major), String.valueOf(minor) };

		Cursor mCursor = db.query("beaconLastSeen", null, where, args, null, null, null);

		// -1 means no sighting has been recorded, and submitLastSeenBeacon tests for exactly this
		// value.
		long lastSeen = -1;

		if(mCursor.getCount() > 0){
			mCursor.moveToFirst();
			lastSeen= mCursor.getLong(mCursor.getColumnIndex("_lastSeen"));
		}
		mCursor.close();

		return lastSeen;
	}

	public ArrayList<HashMap<String,String>> getLastUpdateTable(String profileId) {

		ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>> ();
		// Grouping by lastupdate, downloaddate and desc collapses rows that are identical in those
		// three columns into one.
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

	public ArrayList<Object> getLatestResources(String profileId){

		ArrayList<Object> arrList = new ArrayList<Object>();
		// Same shape and keys as getCurrentResources, read from latestresources.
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

	public HashMap<String,String> getLocFromPosCode(String posCode,String profileId){

		// A null posCode returns null without querying.
		if(posCode == null) return null;

		HashMap<String,String> returnMap = null;

		String[] columns = new String[]{ "posCode", "desc", "note", "img", "mapCode", "locCatDesc", "locCode", "locRef", "latitude", "longitude", "itemorder", "houseName", "houseNo", "flat", "streetName", "town", "district", "county", "postCode", "imgIcon" };

		// Tries a match on posCode first; only when nothing matches is the same value tried as a
		// locRef below.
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

		// Returns the posCode match without running the fallback.
		if(returnMap != null) return returnMap;

		// Fallback by locRef. This projection has no imgIcon, so a map from this path lacks that
		// key.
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
	
	public HashMap<String,Object> getLocationFromLocRef(String pProfileId, String pLocRef){
		// Returns an empty map, not null, when nothing matches; otherwise every column of the
		// first match, read as strings.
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

	public ArrayList<HashMap<String, Object>> getLocationWithBeacon(String pProfileId, String pUdid, String pMajor, String pMinor){
		ArrayList<HashMap<String, Object>> locations = new ArrayList<HashMap<String, Object>>();
		String select = "profileid = ? AND beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ?";
		// UUID, major and minor are upper-cased with Locale.UK to match the stored form.
		String[] values = { pProfileId, pUdid.toUpperCase(Locale.UK), pMajor.toUpperCase(Locale.UK) , pMinor.toUpperCase(Locale.UK) };
		Cursor c = db.query("positions", null, select, values, null, null, null);

		
		if(c.getCount() > 0){
			c.moveToFirst();
			
			while(!c.isAfterLast()){						
				HashMap<String, Object> m = new HashMap<String, Object>();
				String[] tempCols = c.getColumnNames();
				
				for(String i : tempCols){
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

	public ArrayList<Object> getLocs(String mapCode,String parentCode,String profileId,boolean refesh) {

		// Delegates with a null search text, so no LIKE filter is added; the last flag chooses
		// whether only showOnMap positions count.
		return getLocs(mapCode,parentCode,profileId,null,refesh);
	}
	
	public ArrayList<Object> getLocsSearch(String mapCode,String parentCode,String searchVal,String profileId) {		
		ArrayList<Object> result = new ArrayList<Object>() ;

		// The search value is wrapped in % on both sides and matched against desc, note or
		// locCatDesc, and SQLite's LIKE ignores case for ASCII letters. For example, "lib" matches
		// "Main Library". The OR group is parenthesised, so the map, category and profile
		// conditions apply to every branch.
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

  private SQLiteStatement locationStatement;

  public ArrayList<Object> getLocsWithShowOnMap(String mapCode,String locCode,String profID) {
    
    // Matches positions stored with showOnMap = 1. insertPositions writes 0 only when the source
    // value is the exact text false.
    String[] whereArgs = new String[]{mapCode,locCode,profID,"1"};
    
    String[] positionsStrings = new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude","longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county","postCode","imgIcon"};
    
    String where = "mapCode = ? and locCode = ? and profileid = ? and showOnMap = ?";
    
    ArrayList<Object> _return = new ArrayList<Object>();
    
    Cursor cursor = database.query("positions", positionsStrings, where, whereArgs, null, null, "itemorder");

    if (cursor.moveToFirst()) {
      do {
        HashMap<String, String> positionData = new HashMap<String, String>();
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
    // Counts by fetching the id of every map of the profile and reading the cursor size.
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

    // Across all profiles, takes the code of the lowest-itemorder menu item linked to the map.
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

    // A null or empty parent id ends the walk and returns null.
    if (parentId!=null && !parentId.equals("")) {
      HashMap<String, String> item =  getItemByItemNo(profileID, parentId);
      
      menuCode = item.get("menuCode");
      // If the item has no menu code, searchMenuCode is tried. If that is empty too, the method
      // recurses on the item's parentItemNo. For example, item 5 without a code whose parent 3 has
      // code M1 gives M1.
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
    // All 25 menu columns of the first item with this code, in itemorder. The map stays empty when
    // nothing matches.
    net.sqlcipher.Cursor cursor = database.query(
        "menuitems", 
        new String[] { "profileid", "aekCode", "desc",
        "gridImg", "img", "locationCode", "mapCode", "code", "menuRefCode", "itemorder", "serviceAccessId", "textColor", "menuType",
        "startColor", "midColor", "endColor", "direction", "web2Data", "tileStyle", "excludeFromRecents", "flowComponent", "excludeFromSearch",
        "disablePersonalisationHideTile", "personTileHiddenByDefault", "productInstanceID" }, "code = ?",
        new String[] { code }, null, null, "itemorder");

    HashMap<String, String> _return = new HashMap<String, String>();

    if (cursor.moveToFirst()) {
      
      // Each putCursorAndRead call stores one column under the key it is given and returns the
      // other column's value, which the outer put stores, so every line fills two keys. This line
      // stores profileid and aekCode.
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
      // Read from the inside out: the innermost call stores flowComponent and returns
      // excludeFromSearch. Each putAndReadColumn stores the value it receives under its key and
      // then reads the named column for the next level, ending with productInstanceID.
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
    // Same mapping as getMenuItem, matched on menuRefCode instead of code.
    net.sqlcipher.Cursor cursor = database.query(
        "menuitems", 
        new String[] { "profileid", "aekCode", "desc",
        "gridImg", "img", "locationCode", "mapCode", "code", "menuRefCode", "itemorder", "serviceAccessId", "textColor", "menuType",
        "startColor", "midColor", "endColor", "direction", "web2Data", "tileStyle", "excludeFromRecents", "flowComponent", "excludeFromSearch",
        "disablePersonalisationHideTile", "personTileHiddenByDefault" }, "menuRefCode = ?",
        new String[] { menuRefCode }, null, null, "itemorder");

    HashMap<String, String> _return = new HashMap<String, String>();

    if (cursor.moveToFirst()) {
      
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
    // Every menu item of the profile in itemorder, each mapped with the same keys as getMenuItem.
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
    String[] where_args = {String.valueOf(profileId),key};
    // Row id of the first matching ModuleSetting, or -1 when none matches.
    Cursor cursor = database.query("ModuleSetting", new String[]{"id","profileId","_key"}, "profileId =? AND _key=?", where_args, null, null, null, null);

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
    // Joins each module row to its settings through _fkid. Both tables have an _key column, so the
    // value is fetched by the name _value, which only Setting has. Returns null when no setting
    // matches.
    String rawQuery = "SELECT * FROM ModuleSetting a INNER JOIN Setting b ON a.id=b._fkid WHERE a.profileId=? AND a._key=? AND b._key=?";
    Cursor cursor = database.rawQuery(rawQuery,whereArgs);
    if(cursor.moveToFirst()){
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
    // Sorted by start ascending, so the first row is the earliest item starting at or after
    // startTime. Rows whose attendanceExclude is the text "true" are skipped.
    Cursor cursor = database.query("calendaritems", null, "start >= ? AND (attendanceExclude = ? OR attendanceExclude IS NULL)", whereArgs, null, null, "start ASC");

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
    return getPGItemsFromItemNo(profileId, itemNo, null);
  }

  /**
   * Returns a list of pg items for a given profile id and menuCode
   * This is the same as calling <code>getPGItemsFromMenuCode(String, String, String)</code> with null as the third argument
   * 
   * @param menuCode
   *          The menuCode to search for
   * @param profileId
   *          The profile id
   * @return An ArrayList<Object> of fetched PG items
   */
  public ArrayList<Object> getPGItemsFromMenuCode(String menuCode, String profileId) {
    return getPGItemsFromMenuCode(menuCode, profileId, null);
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
    // Every pocket guide item of the profile in itemorder, without the search-only columns.
    Cursor cursor = database.query("pgitems", new String[] { "desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo" },
        "profileid = ?", new String[] { profileId }, null, null, "itemorder");

    if (cursor.moveToFirst()) {
      do {
        HashMap<String, String> items = new HashMap<String, String>();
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
    // Keywords are reduced to letters and spaces before being wrapped in %, so "C++ lab" searches
    // for "%C lab%".
    searchText = sanitiseKeywords(searchText);
    String likeText = "%" + searchText + "%";
    String content = "";

    String menuCodeSql = "";

    // Arguments are added in the order their ? markers appear in the SQL built below, and the menu
    // code branch adds its extra markers in the same places.
    ArrayList<String> sqlArgs = new ArrayList<String>();
    sqlArgs.add(likeText);
    sqlArgs.add(profileId);

    if (menuCode != null) {
      menuCodeSql = "AND pg.searchMenuCode = ? ";
      content = "OR c.content LIKE(?) AND pg.profileid = ? AND pg.excludeFromSearch != 'Y' AND pg.menuCode = ? ";
      sqlArgs.add(menuCode);
    }

    sqlArgs.add(likeText);
    sqlArgs.add(profileId);

    if (menuCode != null) {
      sqlArgs.add(menuCode);
      sqlArgs.add(likeText);
      sqlArgs.add(profileId);
      sqlArgs.add(menuCode);
    }

    // AND binds tighter than OR, so the WHERE is a union of separate branches: a title match, a
    // content match, and, with a menu code, a third content match limited by menuCode. With menu
    // code M1 there are nine arguments: pattern, profile and M1, three times.
    String sql = "SELECT pg.desc, pg.itemNo, pg.menuCode, pg.type, pg.stylesheet, pg.url, pg.parentItemNo, pg.searchMenuCode, c.content "
                 + "FROM pgitems AS pg LEFT OUTER JOIN pgsearchcontent AS c ON c.itemNo = pg.itemNo " +
                 "WHERE pg.desc LIKE(?) AND pg.excludeFromSearch != 'Y' AND pg.profileid = ? "
                 + menuCodeSql +
                 "OR c.content LIKE(?) AND pg.profileid = ? AND pg.excludeFromSearch != 'Y' "
                 + menuCodeSql + content +
                 "ORDER BY pg.parentItemNo DESC, pg.desc ASC";

    net.sqlcipher.Cursor cursor = database.rawQuery(sql, sqlArgs.toArray(new String[sqlArgs.size()]));
    ArrayList<Object> _return = new ArrayList<Object>();

    // With no rows, the cursor is already past the end after moveToFirst, so the loop body never
    // runs.
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      HashMap<String, String> itemData = new HashMap<String, String>();

      // Two keys are filled per call, from desc and itemNo through parentItemNo and
      // searchMenuCode.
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

    // Matches titles only and does not sanitise the text. The text is bound and joined to % inside
    // the SQL, so % or _ typed by a user still act as wildcards.
    if (menuCode != null) {
      whereArgs = new String[] { profileId, searchText, menuCode };
      menuCodeSql = " AND menuCode = ?";
    }
    else {
      whereArgs = new String[] { profileId, searchText };
    }

    String[] pgstrings = new String[] { "desc", "itemNo", "menuCode", "type", "stylesheet", "url", "parentItemNo" };
    String select = "profileid = ? AND desc LIKE('%' || ? || '%')";
    select = AppHelpers.concatStrings(select, menuCodeSql);

    ArrayList<Object> _return = new ArrayList<Object>();

    // Ordered by menu code, then by parent item number.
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
        dataCursor.moveToNext();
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

    // All actions stored for the location reference within the profile.
    Cursor cursor = database.query("positionAction",positionActionStrings ,positionActionWhere, positionActionWhereArgs, null, null, null);

    if(cursor.moveToFirst()){
      do{
        HashMap<String, String> positionAction = new HashMap<String, String>();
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

    // locref is UNIQUE in this table, so the loop body runs at most once. Returns null when
    // nothing is found.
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

    // A non-null posCode narrows the result to that one position code and adds a fifth argument.
    if(posCode != null){
      where = AppHelpers.concatStrings(where," and posCode=?");
      whereArgs = new String[]{mapCode,locCode,profID,"1",posCode};
    }

    net.sqlcipher.Cursor cursor = database.query("positions", positionsStrings, where, whereArgs, null, null, "itemorder");

    if (cursor.moveToFirst()) {
      do {
        HashMap<String, String> positionData = new HashMap<String, String>();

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
	/**
	 * Holds the codes REPLACE statement compiled in the constructor, which insertAEKToastCode
	 * uses.
	 */
	private SQLiteStatement updateStatement;
	/**
	 * Holds the categories insert compiled in the constructor, which insertCategory uses.
	 */
	private SQLiteStatement queryStatement;

	// Returns the address stored for the given profile, or null if there is none

	public ProfileAddress getProfileAddress(String profileId) {

		ProfileAddress ret = null;

		// profileId is UNIQUE in profileAddress, so at most one row comes back; the loop would
		// keep the last row if there were more.
		Cursor temp = database.query("profileAddress", new String[] {
				"profileId", "propertyId", "email", "address", "postCode",
				"noAddress", "propertycategory" }, "profileId=?",
				new String[] { profileId }, null, null, null, null);
		if (temp.moveToFirst()) {
			while (!temp.isAfterLast()) {

				String propertyId = temp.getString(1);

				String email = temp.getString(2);

				String address = temp.getString(3);

				String postCode = temp.getString(4);

				// noAddress is stored as an integer, and any non-zero value reads as true.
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
		// Oldest first by _addedDate.
		Cursor temp = database.query("uploadQueue",
				null, null, null, null, null,
				"_addedDate ASC");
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
		// Keywords are sanitised here and again inside the methods called. A second pass changes
		// nothing, because only letters and spaces remain.
		keywords = sanitiseKeywords(keywords);
		
		ArrayList<Object> childObjects = new ArrayList<Object>();
		ArrayList<Object> objects = this.getPGItemsFromItemNo(profileId, menuCode, keywords);
	
		for(Object o:objects){
			HashMap<String,Object> obj = (HashMap<String,Object>)o;
			// Each matched item's children are fetched through
			// getRecursivePocketGuideSearchByParentItemNo, with the item number as the first
			// argument. Only the children go into the result, not the matched items themselves.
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
		// Items for the menu code are fetched with the keywords as a title filter. Each matched
		// item is added to the result together with the child list built up through
		// getRecursivePocketGuideSearchByItemNo.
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

		// Fetches one level of children with the keywords as a title filter, then copies them into
		// the returned list.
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
		// Every redirect domain stored for the view; an empty list when there are none.
		Cursor cursor = database.query("auth_redirect_domain", columns, selection, selectionArgs, null, null, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				domain = cursor.getString(1);
				ret.add(domain);
				cursor.moveToNext();
			}
		}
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
		
		// A dbId of -1, as the one-argument overload passes, keeps every category of the profile;
		// 0 or more limits the result to that category row.
		if(dbId >= 0){
			selection += " AND _id = ?";
			args = new String[]{profileId,dbId+""};
		}
		
		Cursor temp = database.query("reportItCategory",null,selection,args,null,null,"sortOrder ASC");
		
		// getColumnCount is the number of columns, which is positive even for an empty result. On
		// an empty cursor isAfterLast is true after moveToFirst, so the loop is skipped.
		if(temp.getColumnCount() > 0){
			temp.moveToFirst();				
			while(!temp.isAfterLast()){		
				ReportItCategory category = new ReportItCategory(temp);
				// One query per level: categories here, then entries, then each entry's options
				// and personal details.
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
		// Entries of one category in sortOrder, each with its options and personal details
		// attached.
		Cursor temp = database.query("reportItEntry",null,where,args,null,null,"sortOrder ASC");
		if(temp.getColumnCount() > 0){
			temp.moveToFirst();
			while(!temp.isAfterLast()){
				ReportItEntry entry = new ReportItEntry(temp);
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
		ReportItEntry entry = null;
		String where = "_id = ?";
		String args[] = {dbId+""};
		Cursor temp = database.query("reportItEntry",null,where,args,null,null,null);
		// Looks the entry up by its _id. Unlike getReportEntries, this does not attach options or
		// personal details.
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
		
		// A null or empty menu code returns history from every menu of the profile.
		if ( menuCode != null && !menuCode.equals("")) {
			whereClause += " AND menuCode = ?";
			wherearguments = new String[] { profileID, menuCode };
		}
		  
		// distinct removes rows that are duplicates in all three selected columns. The result is
		// sorted newest first by _id and capped at limitDefault rows.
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
		// Sanitised so the LIKE pattern holds only letters and spaces. limit is an int, so joining
		// it into the SQL always gives a number. For example, "lib" with no menu code runs LIKE
		// '%lib%' ORDER BY text ASC LIMIT limit.
		textUserInput = sanitiseKeywords(textUserInput);
		String stmt = "SELECT text"
				+ " FROM wsSearchSuggestions"
				+ " WHERE text"
				+ " LIKE ? "
				+ ((menuCode == null || menuCode.equals("")) ? "" : " AND menuCode = ?")
				+ " ORDER BY text"
				+ " ASC LIMIT " + limit;
		// the search text and menuCode are bound as query arguments
		String likeArg = "%" + textUserInput + "%";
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
		// The profile id is put in first, so the map carries it even when no row exists; in that
		// case every other key is absent.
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
		
		// Columns 0 to 77 are read by index and must follow the projection order above. The keys
		// after distanceSetting are looked up by column name instead.
		if (temp.moveToFirst()) {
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
			
			// Columns looked up by name do not depend on their position in the projection.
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
		// A null profile id returns the flows of every profile.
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
				// Columns are read by position following the startupFlows create order. On
				// migrated files profileId was appended as the last column, which is also position
				// 7 there.
				cv.put("flowId", temp.getString(0));
				cv.put("nativeComponent", temp.getString(1));
				cv.put("sortOrder", temp.getInt(2));
				cv.put("stepDescription", temp.getString(3));
				cv.put("stepPrompt", temp.getString(4));
				cv.put("menuDescription", temp.getString(5));
				cv.put("useOnStartUp", temp.getString(6));
				cv.put("profileId", temp.getString(7));
				
				
				StartupFlow flow = new StartupFlow(cv);
				// Each flow costs two more queries, one for its strings and one for its services.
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
		// Selects items that span the whole window: start at or before start and end at or after
		// end. For a window 10:00–10:30, an item from 09:00 to 11:00 matches, but one from 10:15
		// to 10:45 does not.
		String selection = "start <= ? AND end >= ?";
		String args[] = {start+"",end+""};
		Cursor temp = database.query("calendaritems", null, selection, args,null, null, null);
		if(temp.getCount()>0) {
			temp.moveToFirst();
			while(!temp.isAfterLast()) {
				HashMap<String,String> entry = new HashMap<String,String>();
				String[] colNames = temp.getColumnNames();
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
	private SQLiteStatement locLudStatement;
	private SQLiteStatement currentResourcesStatement;
	private SQLiteStatement latestResourcesStatement;
	private SQLiteStatement calendarValueStatement;
	private SQLiteStatement cachedStatementI;
	private SQLiteStatement cachedStatementL;
	private SQLiteStatement lastDownloadStatement;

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
		// Padding is read as in getActiveTimetableItems: seconds from the defaults, converted to
		// milliseconds, zero when the key is absent.
		long currentLong = System.currentTimeMillis();
		cmApp app = ((cmApp)context.getApplicationContext());
		long paddingStart = 0;
		long paddingEnd = 0;
		if (app.defaults.containsKey("attendanceStartPadding"))
		{
			try
			{
				paddingStart = Long.parseLong(app.defaults.getProperty("attendanceStartPadding"))*1000;
				paddingEnd = Long.parseLong(app.defaults.getProperty("attendanceEndPadding"))*1000;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}

		String timeSQL = "";

		// Arguments in marker order: profile, "true" for the exclusion test, the upper-cased UUID,
		// then major and minor as given.
		String[] args={profileID,"true",oracleUDID.toUpperCase(Locale.UK),oracleMAID,oracleMIID};

		// With timeBoundary the SQL gains two markers: the item has started by now plus the start
		// padding and has not ended before now minus the end padding.
		if (timeBoundary)
		{
			timeSQL = "AND c.start <= ? AND c.end >= ? ";
			args = new String[]{profileID,"true",oracleUDID.toUpperCase(Locale.UK),oracleMAID,oracleMIID,""+(currentLong+paddingStart),""+(currentLong - paddingEnd)};
		}

		// Joins calendar items to positions whose locRef equals the item's locCode, which gives
		// events held at the beacon's position. GROUP BY c.locCode returns one row per location,
		// with SQLite choosing which of that location's events supplies the other columns, then
		// orders by start.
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
		// Every column of the item with this id, as strings, or null when absent.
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
		// Stays null when the root code has no rows, so callers receive either null or a non-empty
		// list.
		ArrayList<HashMap<String,Object>> returnList = null;
		Cursor c = database.query("tutorialtable", new String[]{
				"htmlcontent", "isemptyhtml", "sortoder", "tutorialrootcode"},
				"tutorialrootcode = ?",
				new String[]{filename},
				null,
				null,
				"sortoder");
		// Rows come in sortoder order. Only htmlcontent and isemptyhtml are copied, the second
		// read as a long, which insertTutorial stores as 0 or 1.
		if (c.moveToFirst())
		{
			returnList = new ArrayList<HashMap<String,Object>>();
			do
			{
				HashMap<String,Object> result = new HashMap<String,Object>();
				result.put("htmlcontent", c.getString(0));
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
		// valueid is TEXT, so the ordering is by string: "10" comes before "9".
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
		// url is the primary key of webCache, so at most one row comes back; the map stays empty
		// when the URL is not cached.
		Cursor cursor=database.query("webCache", projection, "url = ?", args, null, null, null);
		if(cursor.getCount() > 0) {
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
		// itemorder is returned under the key sortOrder, the same key inserthpNewsItems reads.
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
		// Refs A and B build "_eventRef = ? OR _eventRef = ?" with A and B bound in list order.
		for (String eventRef : eventRefs)
		{
			if (!argsString.equals(""))
				argsString = argsString + " OR ";
			argsString = argsString + "_eventRef = ?";

		}

		// check to see if we have the event ID
		Cursor c = database.query("_attendanceNotificationRecord", null, argsString, eventRefs.toArray(new String[0]), null, null, null);
		// True if any of the refs has a notification record.
		boolean notified = c.getCount() > 0;
		c.close();

		// house keeping - clean out notification records older than about a month
		long oneMonth = 2628000000L;
		// Housekeeping runs on every call, after the check. 2628000000 ms is about 30.4 days, so
		// records whose notify time is older than that are deleted.
		int deletedRows = database.delete("_attendanceNotificationRecord", "_notifyTime < ?", new String[]{""+(System.currentTimeMillis()-oneMonth)});
		Dbg.i("NOTIFY", "Cleaned up "+deletedRows+" notify rows.");

		return notified;
	}

	public Boolean hasPositionActionBeacons(String profileID)
	{
		Boolean hasBeacon = false;
		// True as soon as the query returns a row. insertPositions stores 1 in beaconTouchpoint
		// only when the source value is Y.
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
		// Existence check by row count, within one profile.
		Cursor cursor=database.query("menuitems", null, "menuRefCode = ? "+
				"AND profileid = ?", argsString, null, null, null);
		boolean haveItem = cursor.getCount() > 0;
		cursor.close();
		return haveItem;
	}

	public long insertAEKToastCode(String aek)
	{
		// Returns the row id; storing a code that already exists replaces its row.
		updateStatement.bindString(1, aek);
		return updateStatement.executeInsert();
	}

	public void insertAdvertsItems(String profileID,ArrayList<Object> data)
	{
		// One transaction for the whole list, committed after the last insert.
		database.beginTransaction();

		for(int i = 0; i<data.size(); i++){
			@SuppressWarnings("unchecked")
			HashMap<String,Object> currentCat = (HashMap<String,Object>)data.get(i);
			// Keys map by position to the statement's columns: index j fills placeholder j+1, so
			// "order", at index 10, fills itemorder.
			String[] list= {"profileid","advertCode","description", "advertURL", "imageURL","pocketGuide","displayDuration", "menuRefCode",
					"menuCode", "pgCode", "order"};
			int j = 0;
			for(j = 0; j<list.length; j++){
				if (list[j].equals("order"))
				{
					// order must hold digits, because it is parsed to a long for the INT column.
					advertStatement.bindLong(j+1,  Long.parseLong((String)currentCat.get(list[j])));
				}
				else if (list[j].equals("profileid"))
				{
					// The profile id argument is bound, whatever profileid the map itself holds.
					advertStatement.bindString(j+1, profileID);
				}
				else if(currentCat.get(list[j])==null){
					// A missing key becomes SQL NULL. Binding every placeholder on every row keeps
					// values from the previous row from carrying over.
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
		// A null list does nothing; otherwise every alert is inserted inside one transaction.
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
		// One transaction for the batch, committed after the last row.
		database.beginTransaction();
		for (AttendanceCheckin checkin : checkins)
		{
			attendanceCheckinReplaceStatement.bindLong(1, checkin.getRefID());
			attendanceCheckinReplaceStatement.bindString(2, checkin.getCheckInId());
			// Optional text fields are bound as empty strings when null, because bindString does
			// not accept null. Fields without this guard must be non-null.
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
		// A negative id marks an item not yet stored: it is inserted and the new row id is
		// returned. Otherwise the row with that id is updated and the count of changed rows is
		// returned, so the result means different things on the two paths.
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
		// The new row id becomes the _refID of every checkin below, which is how
		// getAttendanceCheckinItems and removeAttendanceCheckinItems find them.
		long refID = attendanceCheckinRefReplaceStatement.executeInsert();

		// A null or empty checkin list stores only the ref row.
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

		// beaconID has no unique column besides id, so each call adds a row.
		beaconIdReplaceStatement.executeInsert();
	}

	public void insertCalendarItems(Collection<CalendarItem> calItems)
	{
		// One transaction. If any insert throws, the error is logged, and endTransaction in the
		// finally block rolls back the whole batch, because setTransactionSuccessful was not
		// reached.
		database.beginTransaction();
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
		// Missing keys are set to empty strings in the caller's own map, because bindString does
		// not accept null. order must still hold digits for the parse below.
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
		// One transaction for the list. The key id fills the resid column, and profileid always
		// comes from the argument rather than the map.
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
						// Example: the third feed (i = 2) with no order value is stored with
						// itemorder 2.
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
		// Each service is inserted from its ContentValues inside one transaction. The method
		// returns true once the transaction has ended.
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
		// Writes every language of the static full language pack inside one transaction: one row
		// per language code and text id, through the reused languageStatement.
		database.beginTransaction();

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

		// clearBindings resets every placeholder, because the optional details below are bound
		// only when present. Without it, a detail from an earlier call would be stored again in
		// this row.
		insightStatement.clearBindings();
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

		// Returns the new row id. The method is synchronized, so two threads cannot interleave
		// binds on the shared statement through this instance.
		return insightStatement.executeInsert();
	}

	/**
	 * Insert a localized text key/value to support displaying text in a different language
	 */
	public void insertLanguage(String languageCode, String id, String content)
	{
		// Same statement as insertFullLanguagePack, here for a single text and outside any
		// transaction.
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
		// Same pattern as insertCurrentResources, writing to latestresources.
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
		// Binds in column order profileid, keyindex, mapCode, locCode, lastupdated. location goes
		// into keyindex, the primary key, so storing the same location again replaces its stamp.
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
			// order must hold digits, because it becomes a long for itemorder.
			insertStatement.bindLong(10, Long.parseLong((String) current.get("order")));
			Long hideCampusMap = (long)0;
			// hideCampusMap becomes 1 when the value contains Y anywhere, as in "Y" or "YES"; null
			// or any other value gives 0.
			if(current.get("hideCampusMap")!=null&&current.get("hideCampusMap").contains("Y")){hideCampusMap = (long)1;}
			insertStatement.bindLong(11, hideCampusMap);
			insertStatement.executeInsert();
		}

	public void insertMenuItems(String profileID, ArrayList<Object> data)
	{
		// One transaction for the list. The position j of each key in the list fills placeholder
		// j+1, so this list must follow the column order of menuItemStatement.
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
	private SQLiteStatement pgJsContentStatement;
	private SQLiteStatement rssItemStatement;
	private SQLiteStatement hpNewsStatement;
	private SQLiteStatement wsSearchSuggestionStatement;

	public long insertModuleSetting(String setting, String value){
		// Returns the new row id, which Setting rows reference through _fkid.
		moduleSettingStatement.bindString(1, setting);
		moduleSettingStatement.bindString(2, value);
		return moduleSettingStatement.executeInsert();
	}
	
	public void insertPGCSS(String profileid, String menuCode, String css) {
		// The second argument is stored in cssurl, the column getCssForURL matches on.
		this.pgCssStatement.bindString(1,profileid);
		this.pgCssStatement.bindString(2,menuCode);
		this.pgCssStatement.bindString(3,css);
		this.pgCssStatement.executeInsert();
    }

	public void insertPGContent(String profileid,String menuCode, String content) {
		// The second argument is stored in itemNo, the column getContentForItemNo matches on.
		this.pgContentStatement.bindString(1, profileid);
		this.pgContentStatement.bindString(2,menuCode);
		this.pgContentStatement.bindString(3,content);
		this.pgContentStatement.executeInsert();
    }

	public void insertPGDev(String profileid,String menuCode, String tField, String rgb) {
		// Null header and footer values become empty strings, because bindString does not accept
		// null; the profile and menu code get no such guard.
		if (tField == null) {
			tField = "";
		}
		if (rgb == null) {
			rgb = "";
		}
		this.pgDevStatement.bindString(1, profileid);
		this.pgDevStatement.bindString(2,menuCode);
		this.pgDevStatement.bindString(3,tField);
		this.pgDevStatement.bindString(4,rgb);
		this.pgDevStatement.executeInsert();
    }

	public void insertPGItem(String profileid,String menuCode, String itemNo, String title,
			String image, String icon,String link, String mimeType, int rank,  String displayStyle, String content) {

		// Every text argument except profileid is replaced with an empty string when null, so the
		// binds below never receive null.
		if (menuCode == null) {
			menuCode = "";
		}
		if (itemNo == null) {
			itemNo = "";
		}
		if(icon==null){
			String icn = "";
			icon = icn;
		}
		if(link==null){
			String lnk = "";
			link = lnk;
		}
		if(content==null){
			String cntnt = "";
			content = cntnt;
		}
		if (image == null) {
			String img =  "";
			image = img;
		}
		if (title == null) {
			String ttl = "";
			title = ttl;
		}
		if (mimeType == null) {
			String typ = "";
			mimeType = typ;
		}
		if (displayStyle == null) {
			String ds = "";
			displayStyle = ds;
		}
		this.pgItemStatement.bindString(1, profileid);
		this.pgItemStatement.bindString(2, menuCode);
		this.pgItemStatement.bindString(3, itemNo);
		this.pgItemStatement.bindString(4, title);
		this.pgItemStatement.bindString(5,image);
		this.pgItemStatement.bindString(6, icon);
		this.pgItemStatement.bindString(7, link);
		this.pgItemStatement.bindString(8,mimeType);
		// rank is bound as a double into itemorder, the ninth placeholder.
		this.pgItemStatement.bindDouble(9,rank);
		this.pgItemStatement.bindString(10, displayStyle);
		this.pgItemStatement.bindString(11, content);
		this.pgItemStatement.executeInsert();
    }

	public void insertPGJS(String profileid,String menuCode, String content) {
		if (content == null) {
			content = "";
		}
		this.pgJsStatement.bindString(1,profileid);
		this.pgJsStatement.bindString(2,menuCode);
		this.pgJsStatement.bindString(3,content);
		this.pgJsStatement.executeInsert();
    }

	public void insertPGJSContent(String profileid, String menuCode, String content) {
		this.pgJsContentStatement.bindString(1,profileid);
		this.pgJsContentStatement.bindString(2,menuCode);
		this.pgJsContentStatement.bindString(3,content);
		this.pgJsContentStatement.executeInsert();
    }

	public void insertPositionAction(String profileid, ArrayList<HashMap<String,Object>> positionActions){
		// Both tables are cleared for all profiles before the new set goes in. The deletes run
		// before the transaction below, so they take effect even if a later insert fails.
		database.delete("positionAction", null, null);
		database.delete("positionActionLocation", null, null);
		database.beginTransaction();
		// Keys follow the statement's columns in order; locRef fills locref and positionCode fills
		// poscode. Missing values are bound as empty strings.
		String[] keys = {"profileid","locRef","image", "url", "description", "displayDes", "displayImg", "positionCode"};
		for(int x=0;x<positionActions.size();x++){
			HashMap<String, Object> perRow=positionActions.get(x);
			String lRef= (String)perRow.get("locRef");
			for(int y=0; y<keys.length; y++){
				if(keys[y].equals("profileid"))
					positionActionStatement.bindString(y+1, profileid);
				else
					positionActionStatement.bindString(y+1, perRow.get(keys[y])!=null?(String)perRow.get(keys[y]):"");
			}
			HashMap<String, String> pos = (HashMap<String, String>)perRow.get("position");
			// With position details, their desc and img describe the location row. REPLACE on the
			// UNIQUE locref keeps one row per reference.
			if(pos != null){
				positionActionLocationStatement.bindString(1, lRef);
				positionActionLocationStatement.bindString(2, pos.get("desc")!=null?pos.get("desc"):"");
				positionActionLocationStatement.bindString(3, pos.get("img")!=null?pos.get("img"):"");
				positionActionLocationStatement.executeInsert();
			} else {
				// without position details the location reference doubles as description
				positionActionLocationStatement.bindString(1, lRef);
				positionActionLocationStatement.bindString(2, lRef);
				positionActionLocationStatement.bindString(3, "");
				positionActionLocationStatement.executeInsert();
			}
			positionActionStatement.executeInsert();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void insertPositions(ArrayList<Object> positions, String profileid) {
		database.beginTransaction();
		for (int x=0;x<positions.size();x++){
    		HashMap perRow=(HashMap)positions.get(x);
    		String[] keys = {"posCode","desc","note","img","imgIcon",
	        		"mapCode","locCatDesc","locCode","locRef","latitude","longitude","order","houseName","houseNo","flat",
	        		"streetName","town","district","county","postCode","beaconUdid", "beaconMajor","beaconMinor","beaconAttendance",
	        		"beaconWebservice","beaconWebserviceFrequency","beaconTouchpoint", "beaconTouchpointFrequency", "showOnMap"};
    		
    		// All 29 keys that are missing are set to an empty string in the caller's map, so
    		// bindString below never receives null.
    		for(int z=0;z<29;z++){
    			if(perRow.get(keys[z])==null){
    				perRow.put(keys[z], "");
    			}
    		}
    		positionStatement.bindString(1, profileid);
    		positionStatement.bindString(2,(String)perRow.get("posCode"));
    		positionStatement.bindString(3,(String)perRow.get("desc"));
    		positionStatement.bindString(4,(String)perRow.get("note"));
    		positionStatement.bindString(5,(String)perRow.get("img"));
    		positionStatement.bindString(6,(String)perRow.get("imgIcon"));
    		positionStatement.bindString(7,(String)perRow.get("mapCode"));
    		positionStatement.bindString(8,(String)perRow.get("locCatDesc"));
    		positionStatement.bindString(9,(String)perRow.get("locCode"));
    		positionStatement.bindString(10,(String)perRow.get("locRef"));
    		positionStatement.bindString(11,(String)perRow.get("latitude"));
    		positionStatement.bindString(12,(String)perRow.get("longitude"));
    		// order must hold digits, because it becomes itemorder as a long.
    		positionStatement.bindLong(13, Long.parseLong((String)perRow.get("order")));
    		positionStatement.bindString(14,(String)perRow.get("houseName"));
    		positionStatement.bindString(15,(String)perRow.get("houseNo"));
    		positionStatement.bindString(16,(String)perRow.get("flat"));
    		positionStatement.bindString(17,(String)perRow.get("streetName"));
    		positionStatement.bindString(18,(String)perRow.get("town"));
    		positionStatement.bindString(19,(String)perRow.get("district"));
    		positionStatement.bindString(20,(String)perRow.get("county"));
    		positionStatement.bindString(21,(String)perRow.get("postCode"));
    		positionStatement.bindString(22,(String)perRow.get("beaconUdid"));
    		positionStatement.bindString(23,(String)perRow.get("beaconMajor"));
    		positionStatement.bindString(24,(String)perRow.get("beaconMinor"));
    		// Y/N flags are stored as 1 or 0. Anything other than exactly Y, including the empty
    		// string from padding, gives 0.
    		positionStatement.bindLong(25, ((String)perRow.get("beaconAttendance")).equals("Y") ? 1 : 0);
    		positionStatement.bindLong(26, ((String)perRow.get("beaconWebservice")).equals("Y") ? 1 : 0);
    		positionStatement.bindString(27,(String)perRow.get("beaconWebserviceFrequency"));
    		positionStatement.bindLong(28, ((String)perRow.get("beaconTouchpoint")).equals("Y") ? 1 : 0);
    		positionStatement.bindString(29,(String)perRow.get("beaconTouchpointFrequency"));
    		// showOnMap becomes 0 only for the exact text false. Padding has already run, so a
    		// missing value arrives here as an empty string and gives 1.
    		if (perRow.containsKey("showOnMap")) {
				if ("false".equals(perRow.get("showOnMap"))) {
					positionStatement.bindLong(30, 0);
				} else {
					positionStatement.bindLong(30, 1);
				}
			} else {
				positionStatement.bindLong(30, 1);
			}
    		if (perRow.containsKey("beaconIds")) {
    			// a single beacon id arrives as a map, several as a list
    			HashMap<String,Object> beaconIdsHolder = (HashMap<String, Object>) positions.get(x);
    			ArrayList<String> beaconIdsList = new ArrayList<String>();
    			if (beaconIdsHolder.get("beaconIds") instanceof HashMap) {
    				beaconIdsList.add((String)((HashMap)beaconIdsHolder.get("beaconIds")).get("beaconId"));
    			} else {
    				beaconIdsList = (ArrayList<String>) beaconIdsHolder.get("beaconIds");
    			}
    			// Each beacon id of this position is stored through insertBeaconID inside the same
    			// transaction.
    			for(int y=0; y<beaconIdsList.size(); y++){
    				String beacon = beaconIdsList.get(y);
    				insertBeaconID((String)perRow.get("beaconUdid"), (String)perRow.get("beaconMajor"),
    						(String)perRow.get("beaconMinor"), beacon, profileid);
    			}
    		}
			// The position row is written after its beacon ids, with all 30 placeholders bound
			// above.
			this.positionStatement.executeInsert();
		}
		database.setTransactionSuccessful();
		database.endTransaction();
    }


	public void insertProfileAddress(ProfileAddress pa) {
		this.profileAddressStatement.bindString(1, pa.getProfileid());
		this.profileAddressStatement.bindString(2, pa.getPropertyid());
		// Only the email is defaulted to an empty string; the other text fields must be non-null
		// for bindString.
		this.profileAddressStatement.bindString(3, pa.getUser_server_email() == null ? "" : pa.getUser_server_email());
		this.profileAddressStatement.bindString(4, pa.getAddress());
		this.profileAddressStatement.bindString(5, pa.getPostcode());
		this.profileAddressStatement.bindLong(6, pa.isNotRealAddress()?1:0);
		this.profileAddressStatement.bindString(7, pa.getPropertyCategory());

		// REPLACE on the UNIQUE profileId keeps one address per profile. The returned row id is
		// logged.
		long rowid = this.profileAddressStatement.executeInsert();
		Dbg.i("DATAHELPER","row inserted into "+rowid+"with profileID "+pa.getProfileid());
	}

	public long insertQueueItem(QueueItem queueItem){
		long res = -1;
		// Same convention as insertAttendanceQueueItem: a negative id inserts and returns the row
		// id, any other id updates by _id and returns the count of changed rows.
		if(queueItem.getId() < 0)
			res= this.database.insert("uploadQueue", null, queueItem.toContentValues());
		else
			res= this.database.update("uploadQueue",
									queueItem.toContentValues(),
									"_id = ?",
									new String[]{""+queueItem.getId()});
		return res;
	}

	public void insertReportCategories(ArrayList<ReportItCategory> categories){
		if(categories != null){
        	// One transaction covers the whole tree of categories, entries, options and personal
        	// details.
        	this.database.beginTransaction();
        	long catRowId=0, entryRowId=0;
        	for (ReportItCategory category : categories) {
        		// Each parent's new row id is written into its children before they are inserted:
        		// the category id into each entry as its category id, the entry id into options
        		// and personal details. The casts assume row ids fit in an int.
        		catRowId = this.database.insert("reportItCategory", null, category.toContentValues());
        		for (ReportItEntry entry : category.getEntries()) {
        			entry.setCategoryId((int) catRowId);
        			entryRowId = this.database.insert("reportItEntry", null, entry.toContentValues());
        			for (ReportItOption option : entry.getOptions()) {
        				option.setEntryId((int) entryRowId);
        				this.database.insert("reportItOption", null, option.toContentValues());
        			}
        			for (ReportItPersonalDetail personalDetails : entry.getPersonalDetails()) {
        				personalDetails.setEntryId((int) entryRowId);
        				this.database.insert("reportItPersonalDetail", null, personalDetails.toContentValues());
        			}
        		}
        	}
        	this.database.setTransactionSuccessful();
        	this.database.endTransaction();
        }
	}

	public void insertRssItem(String rssCode, String title, Integer rank, String link, String description, String pubDate, String author, String imageURL, String category){
		// rsscache declares no primary or unique key, so this REPLACE adds a row on every call.
		this.rssItemStatement.bindString(1, rssCode);
		this.rssItemStatement.bindString(2, title);
		this.rssItemStatement.bindDouble(3, rank);
		this.rssItemStatement.bindString(4, link);
		this.rssItemStatement.bindString(5, description);
		this.rssItemStatement.bindString(6, pubDate);
		this.rssItemStatement.bindString(7, author);
		this.rssItemStatement.bindString(8, imageURL);
		this.rssItemStatement.bindString(9, category);
		this.rssItemStatement.executeInsert();
	}

	public void insertSearchHistory(String searchTerm, String profileId, String menuCode) {

		// Null or empty terms are not stored, and an empty menu code is stored as null.
		if(searchTerm == null) return;
		if(searchTerm.equals("")) return;
		if (menuCode != null && menuCode.equals("")) menuCode = null;

		// A matching earlier row is deleted first, so searching a term again gives it a new,
		// higher _id, and getSearchHistory sorts on _id.
		removeSearchTermIfExists(searchTerm, profileId, menuCode);

		ContentValues contentValues = new ContentValues();
		contentValues.put("searchTerm", searchTerm);
		contentValues.put("menuCode", menuCode);
		contentValues.put("profileId", profileId);
		this.database.insert("searchSuggestions", null, contentValues);
	}

	public void insertSetting(String name, long value, String profileid, String appId){
    	this.settingStatement.bindString(1, name);	
    	this.settingStatement.bindLong(2, value);	
    	this.settingStatement.bindString(3, profileid);
    	this.settingStatement.bindString(4, appId);
    	this.settingStatement.executeInsert();    	
    }

	public void insertStartupData(HashMap<String, String> perRow){
		// A null map does nothing.
		if(perRow == null) return;
		String[] keys = {"profileid","menuLastUpdated","hpNewsLastUpdated","advertsLastUpdated","webUILastUpdated",
			"webHost","aboutMenu","mapsLastUpdated","latestMapsLastUpdated","locationsLastUpdated",
			"latestLocationsLastUpdated", "pocketGuideLastUpdated", "latestPocketGuideLastUpdated",
			"webUIToolBarLastUpdated", "rssLastUpdated", "currentResourcesLastUpdated", "resourcesLastUpdated",
			"v3BGroundImage","v3BGroundImageLastUpdated","v3GridImage","v3GridImageLastUpdated","v3ListImage",
			"v3ListImageLastUpdated","v3HeaderImage","v3HeaderImageLastUpdated","v3HeaderLogoImage",
			"v3HeaderLogoImageLastUpdated", "servicesLastUpdated", "notificationLastUpdated", "coloursLastUpdated",
			"hpiImage", "hpiLastUpdated", "spiImage", "spiLastUpdated", "hmpiImage", "hmpiLastUpdated",
			"receiveAlerts", "receiveAlertsMessage", "headerBackgroundStartColor", "headerBackgroundMidColor", 
			"headerBackgroundEndColor", "headerBackgroundDirection", "headerBannerSepColor", "feedIndicatorColor", 
			"tileSepColor", "alertCountTextColor", "menuButtonStartColor", "menuButtonMidColor", "menuButtonEndColor", 
			"menuButtonDirection", "backImage", "recentsImage", "headerLogoImage","headerTextColor", "menuButtonTextColor", 
			"subHeaderStartColor", "subHeaderMidColor", "subHeaderEndColor", "subHeaderDirection", "subHeaderTextColor", 
			"searchImage", "adRotate","adRandom", "adRssDuration", "positionActionLastUpdated","web2DataLastUpdated", 
			"web2ProfileDataLastUpdated", "web2Data", "tileStyle", "profileWeb2Data", "profileTileStyle", 
			"searchSuggestionsLastUpdated", "homepageCodeLastUpdated", "favouritesLastUpdated", 
			"lastFavouritesUpdateDate", "doNotRunNonAppQR", "doNotRunNonAppQRMsg", "distanceSetting", "isPushTTCheckin",
			"attendanceAutoDefault", "attendanceAutoVisible", "attendanceAutoFlush", "attendanceHistoryVisible",
			"moduleSettingsLastUpdated","personalisationEnabled","personConfigJson","personalisationLastUpdated",
			"rolesLoadFailed", "defaultMapCode", "showBlendedViewInCalendar", "iosColor", "iBeaconTouchpointsEnabled"};
		// Position x of each key fills placeholder x+1, so this list must follow the column list
		// of startupDataStatement. Keys missing from the map are bound as NULL. Because profileid
		// is the primary key, REPLACE overwrites the profile's whole row, so fields absent from
		// the map are cleared rather than kept.
		for(int x=0; x<keys.length; x++){
			if (perRow.get(keys[x]) == null) {
				this.startupDataStatement.bindNull(x+1);
			} else {
				this.startupDataStatement.bindString(x+1, perRow.get(keys[x]));
			}
		}
		this.startupDataStatement.executeInsert();
	}
	
	public boolean insertStartupFlows(ArrayList<StartupFlow> startupFlows){
		ArrayList<FlowString> flowStrings = new ArrayList<FlowString>();
		ArrayList<FlowService> flowServices = new ArrayList<FlowService>();

		// Flows are inserted inside one transaction. Their strings and services are collected and
		// written afterwards through insertFlowStrings and insertFlowServices, each in its own
		// transaction.
		this.database.beginTransaction();
		for (int x=0; x<startupFlows.size(); x++) {
			this.database.insert("startupFlows", null, startupFlows.get(x).toContentValues());

			ArrayList<FlowString> flowStringsBuff = startupFlows.get(x).getFlowStrings();
			ArrayList<FlowService> flowServicesBuff = startupFlows.get(x).getFlowServices();
			flowStrings.addAll(flowStringsBuff);
			flowServices.addAll(flowServicesBuff);
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
		insertFlowStrings(flowStrings);
		insertFlowServices(flowServices);
        return true;
	}

	public synchronized void insertTutorial(String menuCode, boolean shownInSettings, int tutorialVersion, String profileID) {
        // Placeholders are htmlcontent, isemptyhtml, sortoder and tutorialrootcode.
        // tutorialtable's UNIQUE(sortoder, tutorialrootcode) ON CONFLICT REPLACE makes a repeated
        // pair overwrite its row. The boolean is stored as 1 or 0.
        this.tutorialStatement.bindString(1, menuCode);
        this.tutorialStatement.bindLong(2, shownInSettings?1: 0);
        this.tutorialStatement.bindLong(3, tutorialVersion);
        this.tutorialStatement.bindString(4, profileID);
        this.tutorialStatement.executeInsert();
	}

	public void insertValidValue(String profileid, String type, String code, String short_description) {
		this.validValueStatement.bindString(1, profileid);
		this.validValueStatement.bindString(2, type);
		this.validValueStatement.bindString(3, code);
		this.validValueStatement.bindString(4, short_description);
		this.validValueStatement.executeInsert();
	}

	public void insertWSSearchSuggestions(String profileid, String menuCode, ArrayList<String> suggestions){
		// One transaction, one row per suggestion, each with the same profile and menu code.
		this.database.beginTransaction();
		for(String suggestion: suggestions){
			wsSearchSuggestionStatement.bindString(1, profileid);
			wsSearchSuggestionStatement.bindString(2, menuCode);
			wsSearchSuggestionStatement.bindString(3, suggestion);
			wsSearchSuggestionStatement.executeInsert();
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
	}

	public long insertWebCache(String cache_type, String cache_name, String cache, String last_updated) {
		// url is the primary key of webCache, so caching the same first argument again replaces
		// the row. Returns the row id.
		this.webCacheStatement.bindString(1, cache_type);
		this.webCacheStatement.bindString(2, cache_name);
		this.webCacheStatement.bindString(3, cache);
		this.webCacheStatement.bindString(4, last_updated);
		return this.webCacheStatement.executeInsert();
	}

	public void inserthpNewsItems(String profileId, ArrayList<Object> hpNewsItems){
		this.database.beginTransaction();
		for (int x=0;x<hpNewsItems.size();x++){
			HashMap hpNewsItem=(HashMap)hpNewsItems.get(x);
			String keys[]= {"profileid","dateTimeUpdated","message","newsId","sortOrder", "rssLink"};
			for (int y=0; y<keys.length; y++){
				// sortOrder must hold digits, because it is parsed into itemorder; the profile id
				// argument is bound whatever the map holds.
				if(keys[y].equals("sortOrder"))
					this.hpNewsStatement.bindLong(y+1, Long.parseLong((String)hpNewsItem.get(keys[y])));
				else if (keys[y].equals("profileid"))
					this.hpNewsStatement.bindString(y+1, profileId);
				else if(hpNewsItem.get(keys[y])==null)
					this.hpNewsStatement.bindNull(y+1);
				else{	
					this.hpNewsStatement.bindString(y+1, (String)hpNewsItem.get(keys[y]));
				}
			}
			this.hpNewsStatement.executeInsert();
		}
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
	}
	
	public void removeAdvertsItems(String profileid){
		this.database.delete("advertsitems", "profileid = ?", new String[]{String.valueOf(profileid)});	
	}
	
	public void removeAlerts(ArrayList<Alert> alerts){
		// A null list deletes every alert. Otherwise only alerts whose code matches are deleted,
		// inside one transaction.
		if(alerts != null){
			this.database.beginTransaction();
			for(Alert alert : alerts){
				String[] params = {alert.getCode()};
				String where = "_code= ?";
				this.database.delete("userAlerts", where, params);
			}
			this.database.setTransactionSuccessful();
			this.database.endTransaction();
		} else {
			this.database.delete("userAlerts", null, null);
		}
	}
	
	public void removeAllFeeds(String profileid){
    	String[] params = {profileid};
    	String where = "profileid = ?";
    	this.database.delete("feedsitems", where, params);
	}
	
	public void removeAllFlowSchools() {
		this.database.delete("flowSchool", null, null);
	}

	public void removeAllProfileAddress(){
		this.database.delete("profileAddress", null, null);
	}

	public void removeAttendanceCheckInRef(String profileid) {
		// The ref is read first to learn its row id. The ref row is deleted, then its checkins by
		// _refID. When the profile has no ref, nothing happens.
		AttendanceCheckinRef attendanceCheckinRef = getAttendanceRef(profileid);
		if(attendanceCheckinRef != null) {
			String[] params = {profileid};
			String whereClause = "_profileID = ?";
			this.database.delete("attendanceCheckinRef", whereClause, params);
			removeAttendanceCheckinItems(attendanceCheckinRef.getId());
		}
	}

	public int removeAttendanceCheckinItems(long refID) {
		String where_clause = "_refID = ?";
		String[] params = {String.valueOf(refID)};
		return this.database.delete("attendanceCheckin", where_clause, params);
	}

	public boolean removeAttendancePreferences(String profileid){
		String[] params = {profileid};
		String whereClause = "profileId = ?";
		// True when at least one row was deleted.
		return this.database.delete("attendanceAutoCheckIn", whereClause, params) > 0;
	}
	
	public boolean removeAttendanceQueueItem(AttendanceQueueItem attendanceQueueItem){
		// An item that was never stored, with a negative id, returns false without touching the
		// database.
		if(attendanceQueueItem.getId() < 0) return false;
		return this.database.delete("uploadAttendance",
                    			"_id = ?",
								new String[]{""+attendanceQueueItem.getId()}) > 0;
	}

	public void removeBeaconSeenTimes() {
		this.database.delete("beaconLastSeen", null, null);
	}

    public void removeCurrentResources(String profileid){
    	this.database.delete("currentresources", "profileid = ?", new String[]{String.valueOf(profileid)});	
	}

    public void removeFeedCode(String feedcode){
    	this.database.delete("rsscache", "feedcode = ?", new String[]{String.valueOf(feedcode)});	
	}

	public void removeFeedsItems(String profileid){
		this.database.delete("feedsitems", "profileid = ?", new String[]{String.valueOf(profileid)});	
	}

	public void removeFlowSchool(School school) {
		String where = "_id = ?";
		String[] params = {school.getId()};
		this.database.delete("flowSchool", where, params);
	}

    public void removeLatestResources(String profileid){
    	this.database.delete("latestresources", "profileid = ?", new String[]{String.valueOf(profileid)});	
    }

	public int removeMenuItems(String menuRefCode, String profileid){
		String[] whereArgs = {menuRefCode};
    	String whereClause = "menuRefCode = ?";
    	// A null profile removes items with this menuRefCode from every profile. Returns the
    	// number of rows deleted.
    	if(profileid != null){
    		whereArgs = new String[] {menuRefCode, profileid};
    		whereClause = "menuRefCode = ? and profileid = ?";
    	}
    	return this.database.delete("menuitems", whereClause, whereArgs);
	}

	public void removeNotifiedEventRefs() {
		this.database.delete("_attendanceNotificationRecord", null, null);
	}

	public void removeProfileAddress(String propertyid){
		String[] params = {propertyid};
		// The argument is matched against the profileId column.
		String where = "profileId=?";
		this.database.delete("profileAddress", where, params);
	}

	public boolean removeQueueItem(QueueItem queueItem){
		if(queueItem.getId() < 0) return false;
		return this.database.delete("uploadQueue",
									"_id = ?",
									new String[]{""+queueItem.getId()}) >0;
	}

	public boolean removeSearchTermIfExists(String searchTerm, String profileId, String menuCode){
        //search the data base for the term, menu code and profile id
        //if exists remove the row.
		String[] params = {searchTerm, profileId, menuCode};
		// Term, profile and menu code must all match. Returns true when a row was deleted.
		String where = "searchTerm = ? AND profileId = ? AND menuCode = ?";
        return this.database.delete("searchSuggestions", where, params) > 0;
    }

    public boolean removeStartupFlows() {
        // Preference keys containing promptfor_ are removed first and written with apply, which
        // returns without waiting. The four flow tables are then cleared inside one transaction.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
            if (entry.getKey().contains("promptfor_")) {
                e.remove(entry.getKey());
            }
        }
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

    public void reorderFeeds(String oldNewsItem, int smallPos, String profile) {
        // Renumbers the app-wide feeds list from 1 in its current order, writing the new order
        // into each map in place, then replaces the profile's stored feeds with that list. For
        // example, three feeds get orders 1, 2 and 3.
        ArrayList<Object> feeds = ((cmApp) context.getApplicationContext()).feeds;

        int pos = 0;
        ArrayList<Object> feedsa = new ArrayList<Object>();
        for (int a = 0; a < feeds.size(); a++) {

            HashMap<String, String> r = (HashMap<String, String>) feeds.get(a);
            pos++;

            r.put("order", pos + "");
            Dbg.e("NEWSLIST", pos + ": " + r.get("desc") + ", " + r.get("order"));
            feedsa.add(r);

        }

        // The delete runs outside any transaction, while insertFeedsItems uses its own, so the two
        // steps commit separately.
        removeAllFeeds(profile);
        insertFeedsItems(profile, feedsa);
    }

    //reset the Last update dates for this profile to 01/01/2000
    public void resetLUDForProfile(String profileId, boolean firstRun) {
        // Read first because the firstRun branch derives four stamps from the values currently
        // stored.
        HashMap<String, String> startupData = getStartupData(profileId);
        ContentValues values = new ContentValues();
        // Every stamp listed here is set to the same fixed early timestamp, which is older than
        // any real update time.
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
        // On a first run, maps, locations, pocket guide and resources are moved back one hour from
        // their stored stamp instead of being reset; for example, a stamp of 10:00 becomes 09:00,
        // written back in the service string format. A key absent from the startup data gets the
        // fixed early stamp.
        if (firstRun) {
            if (startupData.containsKey("mapsLastUpdated")) {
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
        // Only the columns in values change; the profile's other startup fields and other profiles
        // keep their values.
        database.update("startupData", values, "profileid = ?", new String[]{profileId});
    }

    public ArrayList<Object> searchPositionByProfileId(String profileID, String primary) {
        return searchPositionByProfileId(profileID, primary, null, false);
    }

    public synchronized boolean setAutoCheckInPreference(AttendanceAutoCheckInPreference attendancePreference) {
        // Reads the existing preference to choose between insert and update. The method is
        // synchronized, so on one instance the read and the write are not split by another call.
        AttendanceAutoCheckInPreference oldAttendancePreference = getAttendanceAutoCheckInPreference(attendancePreference.getProfileId());
        if (oldAttendancePreference == null) {
            // Insert
            if (database.insert("attendanceAutoCheckIn", null, attendancePreference.toContentValues()) >= 0) {
                return true;
            }
        } else {
            // Update
            String[] whereParams = new String[]{attendancePreference.getProfileId()};
            // The update counts as success when at least one row changed.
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

        // insert returns -1 on failure and a positive row id otherwise, so a result above zero
        // means the record was stored.
        long inserted = database.insert("_attendanceNotificationRecord", null, values);
        if (inserted > 0L) {
            return true;
        }

        return false;
    }


    public boolean submitLastSeenBeacon(String udid, String major, String minor, long time) {

        // Keeps one row per beacon: an existing sighting is deleted before the new one is
        // inserted.
        long beaconLastSeenTime = getLastTimeBeaconSeen(udid, major, minor);
        if (beaconLastSeenTime != -1) {
            String[] selectArgs = {udid, String.valueOf(major), String.valueOf(minor)};
            database.delete("beaconLastSeen", "beaconUdid = ? AND beaconMajor = ? AND beaconMinor = ?", selectArgs);
        }

        int iMajor = 0;
        int iMinor = 0;

        // A non-numeric major or minor is stored as 0, the same fallback getLastTimeBeaconSeen
        // uses, so later lookups of that beacon match this row.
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

        // Returns false only when insert reports -1.
        long inserted = database.insert("beaconLastSeen", null, values);
        if (inserted == -1) {
            return false;
        } else
            return true;
    }

    //update alerts in the database
    public void updateAlerts(ArrayList<Alert> alerts) {
        // A null list does nothing. Each alert updates every row sharing its code, all inside one
        // transaction that rolls back if any update throws.
        if (alerts != null) {
            database.beginTransaction();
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
        // Each service updates its own row by serviceId. Returns true once the transaction has
        // ended.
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
        // Each entry is cast to a map of strings. Only note is written, and entries without a
        // locRef are skipped.
        for (HashMap<String, String> loc : (ArrayList<HashMap<String, String>>) (ArrayList<?>) locs) {
            ContentValues values = new ContentValues();
            values.put("note", loc.get("note"));
            if (loc.get("locRef") != null && loc.get("locRef").length() > 0) {
                // Every position of the profile with that locRef gets the note, not just the first
                // one.
                database.update("positions", values, "profileid = ? and locRef=?", new String[]{profileID, loc.get("locRef")});
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public boolean updateStartupFlows(ArrayList<StartupFlow> startupFlows) {
        database.beginTransaction();
        // Flows are updated by flowId inside one transaction. Their services are updated
        // afterwards, flow by flow, each in its own transaction. Flow strings are left as they
        // are.
        for (StartupFlow flow : startupFlows) {
            database.update("startupFlows", flow.toContentValues(), "flowId = ?", new String[]{flow.getFlowId()});
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        for (StartupFlow flow : startupFlows) {
            if (flow.getFlowServices() != null) {
                updateFlowServices(flow.getFlowServices());
            }
        }
        return true;
    }

    public ArrayList<Object> getLocs(String mapCode, String locCatCode, String profileid, String searchTxt, boolean onlyShowOnMap) {

        ArrayList<Object> locs = new ArrayList<Object>();

        // Filters by map, location category code and profile, and optionally only positions with
        // showOnMap = 1.
        String whereStr = "mapCode = ? and locCode = ? and profileid = ?";
        if (onlyShowOnMap) {
            whereStr = AppHelpers.concatStrings(whereStr, " and showOnMap =?");
        }
        String[] whereArgs = new String[]{mapCode, locCatCode, profileid};
        if (onlyShowOnMap) {
            whereArgs = new String[]{mapCode, locCatCode, profileid, "1"};
        }
        // With search text, one %text% pattern is bound for each of the eleven LIKE columns after
        // the base arguments. With onlyShowOnMap the array holds 4 + 11 = 15 entries, without it 3
        // + 11 = 14.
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
        if (!c.isClosed()) {
            c.close();
        }
        return locs;
    }

    public ArrayList<Object> getMaps(String profileid, String mapCode) {
        String whereStr = "profileid = ?";
        ArrayList<Object> maps = new ArrayList<Object>();
        String[] whereArgs = new String[]{profileid};
        // A non-null mapCode narrows the result to that one map.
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
                // hidecampusmap is read as a long and turned back into text, so a stored 1 comes
                // back as "1" and a NULL as "0".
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
        // sanitiseKeywords returns an empty string for null, so filter is never null after this
        // line and the LIKE clause is always added. No keywords gives '%%', which matches any
        // non-null desc.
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
        // This variant does not sanitise, so a null filter leaves out the LIKE clause altogether.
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
        // Sanitised as in getPGItemsFromItemNo, so the desc LIKE clause is always present and is
        // '%%' when no keywords are given.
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
        // Both ids filter together when both are given. A profile id alone returns all that
        // profile's flows. With a null profile id the component is ignored and every flow is
        // returned.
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
                values.put("flowId", startupFlowsCursor.getString(0));
                values.put("nativeComponent", startupFlowsCursor.getString(1));
                values.put("sortOrder", startupFlowsCursor.getInt(2));
                values.put("stepDescription", startupFlowsCursor.getString(3));
                values.put("stepPrompt", startupFlowsCursor.getString(4));
                values.put("menuDescription", startupFlowsCursor.getString(5));
                values.put("useOnStartUp", startupFlowsCursor.getString(6));
                values.put("profileId", startupFlowsCursor.getString(7));
                StartupFlow flow = new StartupFlow(values);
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

	public static String getDatabaseString(Context context, int id) {
		// Resolves the Android string resource first, then looks its text up in the language pack.
		return getDatabaseString(context.getString(id));
	}

	public ArrayList<Object> searchPositionByProfileId(String searchTxt,String profileId,String mapcode,boolean filterOnline) {
		ArrayList<Object> ret = new ArrayList<Object>();
		net.sqlcipher.Cursor c = null;
		// Default arguments: the profile plus eleven %text% patterns, one for each LIKE column in
		// the WHERE clause below.
		String[] args = new String[]{profileId,AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%"),AppHelpers.concatThree("%", searchTxt, "%")};
		String mapCodeStr = "";
		String sortCol = "itemorder";
		// Any non-null map code switches the sort to locCatDesc and then itemorder. Only a
		// non-empty one also adds the mapCode filter and its argument.
		if(mapcode!=null){
			if(!mapcode.equals("")){
				// Arguments follow marker order: profile, then "1" for showOnMap, then the map
				// code, then the eleven patterns, 14 in total.
				if(filterOnline){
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
		// moveToNext from the starting position of -1 lands on the first row, so no moveToFirst is
		// needed, and an empty result skips the loop.
		while (c.moveToNext()) {
			// cp is pre-incremented twice in each call, and Java evaluates arguments left to
			// right, so the first call reads columns 0 and 1, the next 2 and 3, and the last 18
			// and 19.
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
		if (!c.isClosed()) {
			c.close();
		}
		return ret;		
	}

	public AttendanceQueueItem getAttendanceQueueItem(int id){
		AttendanceQueueItem ret=null;
		String[] params = new String[]{""+id};
		// Lookup by primary key _id; null when absent.
		Cursor cursor = database.query("uploadAttendance", null, "_id = ?", params, null, null, null);
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			ret=new AttendanceQueueItem(cursor);
		}
		cursor.close();
		return ret;

	}

	public ArrayList<AttendanceCheckin> getAttendanceCheckinItems(long _refid){
		// Every checkin belonging to the ref id, in table order.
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

	public static String getATMString(String code,CalendarItem calItem,cmApp gA){
		// Same token substitution as the queue-item overload, with the class name, times and place
		// taken from the calendar item; start and end are already Date objects here.
		String emailTxtModel = getDatabaseString(code);
		if((emailTxtModel!=null)&&(calItem!=null)){
			if(emailTxtModel.contains("{className}")){
				emailTxtModel=emailTxtModel.replace("{className}", calItem.getDesc1());
			}
			if(emailTxtModel.contains("{startTime}")){
				emailTxtModel = replaceDateToken("{startTime}", calItem.getStart(), emailTxtModel, gA);
			}
			if(emailTxtModel.contains("{endTime}")){
				emailTxtModel = replaceDateToken("{endTime}", calItem.getEnd(), emailTxtModel, gA);
			}
			if(emailTxtModel.contains("{place}")){
				// The place is the item's first address line, not a positions lookup.
				emailTxtModel=emailTxtModel.replace("{place}", calItem.getLocAdd1());
			}
		}
		return emailTxtModel;
	}

	public ArrayList<ReportItCategory> getReportCategories(String profileId){
		// -1 turns off the id filter, so all categories of the profile are returned.
		return getReportCategories(-1, profileId);
	}

	public static String getATMString(String code,HashMap<String, String> calItem,cmApp gA){
		String emailTxtModel = getDatabaseString(code);
		if((emailTxtModel!=null)&&(calItem!=null)){
			if(emailTxtModel.contains("{className}")){
				emailTxtModel=emailTxtModel.replace("{className}", calItem.get("desc1"));
			}
			if(emailTxtModel.contains("{startTime}")){
				// Start and end come from the map as decimal millisecond strings. Any other text
				// makes parseLong throw a NumberFormatException.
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

	public HashMap<String, String> getLocFromPosCode(String posCode,String profileId,String mapCode){
		if(posCode==null){
			return null;
		}
		// Like the two-argument form, but both lookups are limited to one map code.
		Cursor cursor = database.query("positions",
				new String[]{"posCode","desc","note","img","mapCode","locCatDesc","locCode","locRef","latitude",
				"longitude","itemorder","houseName","houseNo","flat","streetName","town","district","county",
				"postCode","imgIcon"}, "posCode = ? and profileid = ? and mapCode = ?", new String[]{posCode,profileId,mapCode}, null,
				null, null);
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
		// This fallback projection has no imgIcon, so a map from this path lacks that key.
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

	public HashMap<String, String> getLocFromPosCode(String posCode,String profileId,String mapCode,String locCode){
		if(posCode==null){
			return null;
		}
		// The posCode match also requires the location category code, but the locRef fallback
		// below matches on map code only.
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

	/**
	 * Opens the SQLCipher-backed file "cmdata.db" at schema version 49. Raising this number is
	 * what makes the open helper run its upgrade path on existing installs.
	 * Declares the full schema for a new file in onCreate, and in onOpen re-creates tables that an
	 * older file may lack.
	 * Opens the encrypted database and migrates its schema. The onUpgrade steps are keyed on the
	 * version a device had before the update.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper{

		/**
		 * Kept for onUpgrade, which needs it for encrypt and for the default shared preferences.
		 */
		Context context;

		DatabaseOpenHelper(Context context){
			// The file name here must stay the same as the name the encrypt calls use, since
			// encrypt rewrites the file this helper opens.
			super(context, "cmdata.db", null, 49);
			this.context = context;
			// loadLibs loads SQLCipher's native libraries. DataHelper's constructor builds this
			// helper before calling encrypt, so the libraries are loaded before encrypt opens any
			// file.
			SQLiteDatabase.loadLibs(context);
		}

		public String[] getTableColumns(SQLiteDatabase db,String tableName){
			ArrayList<String> lst = new ArrayList<String>();
			Cursor c = db.rawQuery("PRAGMA table_info("+tableName+")", null);
			if(c.moveToFirst()){
				do{
					lst.add(c.getString(1));
				}while(c.moveToNext());
			}
			String[] ret = new String[lst.size()];
			lst.toArray(ret);
			c.close();
			return ret;
		}

		public Boolean hasColumn(String[] colNames,String colName){
			for(String s: colNames){
				// contains is a substring test, so asking for locAdd returns true when only
				// locAdd1 exists.
				if(s.contains(colName)){
						return true;
				}
			}
			return false;
		}
		private void createGlobalConfigTable(SQLiteDatabase db){
			try{
				// IF NOT EXISTS lets onCreate and several upgrade steps call this repeatedly
				// without error. Any other error is logged rather than thrown.
				String sql = "CREATE TABLE IF NOT EXISTS global_config_data_table (id INTEGER PRIMARY KEY, "+
						"profileid TEXT NOT NULL, "+
						"configData TEXT" +
						")";
				db.execSQL(sql);
			}catch(Exception e){
				Dbg.e("DataHelper : createGlobalConfigTable : ",e.getMessage());
			}
		}

		private void createIaapProductDetailsTable(SQLiteDatabase db){
			try{
				// product_instance is the primary key, so the table holds one row per product
				// instance.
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
		private void createCheckinStatusAttendanceTable(SQLiteDatabase db){
			try{
				// The composite key (eventRef, eventType, stud_email) allows one status row per
				// student, event and event type. Upgrade steps 31, 33 and 35 drop this table and
				// call this method again, so edits here reach existing installs through those
				// steps.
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

		private void createEventsAttendanceV2Table(SQLiteDatabase db){
			try{
				// Calendar-style event columns plus a required personId. Step 34 drops and
				// recreates the table through this method.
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

		private void recreateCalendarItemsTable(SQLiteDatabase db) {
			// Rebuilds calendaritems with the definition below while keeping its rows: copy to a
			// temporary table, drop, create, copy back, drop the copy. All of it runs inside one
			// transaction.
			db.beginTransaction();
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


			// Both copies name their columns explicitly in the same order, so they do not depend
			// on the old table's physical column order. That order differs on migrated files,
			// because ALTER appended columns at the end.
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
					"meetingURL,"+
					"meetingURLDesc"+
					" FROM calendaritems";
			db.execSQL(sqlInsertCalendarItemsIntoBackup);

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
					"meetingURL,"+
					"meetingURLDesc"+
					" FROM calItemsBackupTable";
			db.execSQL(sqlInsertCalendarItemsIntoCurrent);

			String sqlDropTemporaryCalendarItemsTable = "DROP TABLE calItemsBackupTable";
			db.execSQL(sqlDropTemporaryCalendarItemsTable);

			db.setTransactionSuccessful();
			db.endTransaction();
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Builds the full current schema for a new file; each execSqlStatements call runs the
			// statements it is given in order.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE webCache(url TEXT PRIMARY KEY, content TEXT, lastupdated TEXT, viewid TEXT)",
				"CREATE TABLE codes(code TEXT PRIMARY KEY)",
				"CREATE TABLE maps(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, desc TEXT, img TEXT, itemorder INT, brLat TEXT, brLong TEXT, tlLat TEXT, tlLong TEXT, upd TEXT, hidecampusmap TEXT)",
				"CREATE TABLE categories(id INTEGER PRIMARY KEY, profileid TEXT, code TEXT, mapCode TEXT, desc TEXT, img TEXT,itemorder INT,  realTimeData TEXT, realTimeServiceName TEXT)"
			);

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

			// startupData's columns must agree with startupDataStatement in the constructor and
			// with the key lists in insertStartupData and getStartupData.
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

			// tutorialtable's UNIQUE(sortoder, tutorialrootcode) ON CONFLICT REPLACE makes an
			// insert of an existing pair overwrite it. calendar declares desc and calType each
			// UNIQUE.
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE language(id INTEGER PRIMARY KEY, languageid TEXT, text TEXT, uid TEXT)",
				"CREATE TABLE tutorialtable(id INTEGER PRIMARY KEY, htmlcontent TEXT,isemptyhtml BOOLEAN, sortoder INTEGER, tutorialrootcode TEXT,UNIQUE(sortoder,tutorialrootcode) ON CONFLICT REPLACE)",
				"CREATE TABLE validvalues(id INTEGER PRIMARY KEY,content TEXT,valuecode TEXT,valueid TEXT,valuetype TEXT)",
				"CREATE TABLE calendar(id INTEGER PRIMARY KEY,orderID TEXT,desc TEXT unique, calType TEXT unique, profileId TEXT)"
			);

			// calendaritems here already has every column that the upgrade steps add up to version
			// 49, including the meeting columns.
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

			AppHelpers.execSqlStatements(db,
				"CREATE TABLE reportItOption (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_type TEXT NULL,description TEXT NULL,_mandatory TEXT NULL,_link TEXT NULL)",
				"CREATE TABLE reportItPersonalDetail (_id INTEGER PRIMARY KEY NOT NULL,_entryId INTEGER NOT NULL,sortOrder INTEGER NOT NULL,_value TEXT NULL,_mandatory TEXT NULL,_entry TEXT NULL)",
				"CREATE TABLE profileAddress (_id INTEGER PRIMARY KEY NOT NULL,profileId TEXT NOT NULL UNIQUE,propertyId TEXT NOT NULL,email TEXT NOT NULL,address TEXT NULL,postCode TEXT NULL,noAddress INTEGER NOT NULL, propertycategory TEXT NULL)",
				"CREATE TABLE uploadQueue (_id INTEGER PRIMARY KEY NOT NULL,_uploadType INTEGER NOT NULL,_queueId INTEGER NOT NULL,_addedDate INTEGER(8) NOT NULL)"
			);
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

			// attendanceCheckinRef rows are the parents of attendanceCheckin rows through _refID.
			db.execSQL("CREATE TABLE attendanceCheckinRef (id INTEGER PRIMARY KEY,_profileID  TEXT NOT NULL,_lastUpdate TEXT NOT NULL)");

			// These helpers use IF NOT EXISTS and catch their own errors, as do the two attendance
			// v2 statements below.
			createGlobalConfigTable(db);

			createCheckinStatusAttendanceTable(db);

			try{
				db.execSQL("CREATE TABLE IF NOT EXISTS attendancev2_eventtype_table (eventType INT NOT NULL , eventRef TEXT NOT NULL, personId TEXT, PRIMARY KEY(eventType,eventRef,personId));");
			}
			catch(Exception ex){
				Dbg.e("DataHelper : createEventTypeAttendanceV2 : " , ex.getMessage());
			}
			try{
				db.execSQL("CREATE TABLE IF NOT EXISTS attendancev2_students_list_table(stud_email TEXT NOT NULL, firstName TEXT, lastName TEXT, personId TEXT, eventRef TEXT NOT NULL , PRIMARY KEY(stud_email, eventRef));");
			}
			catch(Exception ex){
				Dbg.e("DataHelper : createStudentsAttendanceV2Table : " , ex.getMessage());
			}

			createEventsAttendanceV2Table(db);

			createIaapProductDetailsTable(db);

			try{
				// tileScript has no declared type, which SQLite accepts.
				db.execSQL("CREATE TABLE tilecomponents(id INTEGER PRIMARY KEY, profileId TEXT, tileId TEXT, tileName TEXT, tileScript);");
			}
			catch(Exception ex){
				Dbg.e("DataHelper : createTileComponentsTable : " , ex.getMessage());
			}
		}

		/**
		 * Runs on every open, after onCreate or onUpgrade, and uses IF NOT EXISTS so tables
		 * already present are left alone. beaconID, ModuleSetting and Setting are created here and
		 * not in onCreate.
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
			AppHelpers.execSqlStatements(db,
				"CREATE TABLE IF NOT EXISTS positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)",
				"CREATE TABLE IF NOT EXISTS positionActionLocation(id INTEGER PRIMARY KEY,locref TEXT UNIQUE,desc TEXT,img TEXT)",
				"CREATE TABLE IF NOT EXISTS beaconID(id INTEGER PRIMARY KEY,beaconUdid TEXT, beaconMajor TEXT, beaconMinor TEXT, _beaconID TEXT, profileId TEXT)",
				"CREATE TABLE IF NOT EXISTS ModuleSetting (id INTEGER PRIMARY KEY,profileId TEXT, _key TEXT)"
			);
			db.execSQL("CREATE TABLE IF NOT EXISTS Setting (id INTEGER PRIMARY KEY,profileId TEXT, _fkid INTEGER, _key TEXT, _value TEXT)");
		}

		// Migrates the schema step by step from the old version to the current one.
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Dbg.e("DB", "Upgrade! Old version: " + oldVersion + ", New version: " + newVersion);
			try {
				if (false) {
					throw (IOException) null;
				}
				// Runs the outer encrypt with the same file name and password the DataHelper
				// constructor uses.
				DataHelper.encrypt(context, "cmdata.db", DataHelper.getEncryptionPassword());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Versions 1 to 4 each have their own branch. From there on, the checks are
			// cumulative, so a device several versions behind runs every later step in order; for
			// example, from version 20 every step from < 21 through < 49 runs.
			if (oldVersion == 1) {
				// Version 1 tables are dropped, and onCreate rebuilds the current schema from
				// scratch.
				AppHelpers.execSqlStatements(database, "DROP TABLE IF EXISTS webCache", "DROP TABLE IF EXISTS codes",
						"DROP TABLE IF EXISTS maps", "DROP TABLE IF EXISTS categories");
				AppHelpers.execSqlStatements(database, "DROP TABLE IF EXISTS catlud", "DROP TABLE IF EXISTS positions",
						"DROP TABLE IF EXISTS pgitems", "DROP TABLE IF EXISTS pgcontent");
				AppHelpers.execSqlStatements(database, "DROP TABLE IF EXISTS pgcss", "DROP TABLE IF EXISTS pgdev",
						"DROP TABLE IF EXISTS rsscache", "DROP TABLE IF EXISTS startupData");
				AppHelpers.execSqlStatements(database, "DROP TABLE IF EXISTS menuitems", "DROP TABLE IF EXISTS hpnewsitems",
						"DROP TABLE IF EXISTS advertsitems", "DROP TABLE IF EXISTS feedsitems");
				AppHelpers.execSqlStatements(database, "DROP TABLE IF EXISTS currentresources", "DROP TABLE IF EXISTS latestresources",
						"DROP TABLE IF EXISTS language", "DROP TABLE IF EXISTS tutorialtable");
				AppHelpers.execSqlStatements(database, "DROP TABLE IF EXISTS validvalues", "DROP TABLE IF EXISTS calendar",
						"DROP TABLE IF EXISTS positionAction", "DROP TABLE IF EXISTS searchSuggestions");
				onCreate(database);
			} else if (oldVersion == 2) {
				// Version 2 adds the startupData colour, image and advert columns one at a time.
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN headerBackgroundStartColor TEXT",
						"ALTER TABLE startupData ADD COLUMN headerBackgroundMidColor TEXT",
						"ALTER TABLE startupData ADD COLUMN headerBackgroundEndColor TEXT",
						"ALTER TABLE startupData ADD COLUMN headerBackgroundDirection TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN headerBannerSepColor TEXT",
						"ALTER TABLE startupData ADD COLUMN feedIndicatorColor TEXT",
						"ALTER TABLE startupData ADD COLUMN tileSepColor TEXT",
						"ALTER TABLE startupData ADD COLUMN alertCountTextColor TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN menuButtonStartColor TEXT",
						"ALTER TABLE startupData ADD COLUMN menuButtonMidColor TEXT",
						"ALTER TABLE startupData ADD COLUMN menuButtonEndColor TEXT",
						"ALTER TABLE startupData ADD COLUMN menuButtonDirection TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN backImage TEXT",
						"ALTER TABLE startupData ADD COLUMN recentsImage TEXT",
						"ALTER TABLE startupData ADD COLUMN headerLogoImage TEXT",
						"ALTER TABLE startupData ADD COLUMN headerTextColor TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN menuButtonTextColor TEXT",
						"ALTER TABLE startupData ADD COLUMN subHeaderStartColor TEXT",
						"ALTER TABLE startupData ADD COLUMN subHeaderMidColor TEXT",
						"ALTER TABLE startupData ADD COLUMN subHeaderEndColor TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN subHeaderDirection TEXT",
						"ALTER TABLE startupData ADD COLUMN subHeaderTextColor TEXT",
						"ALTER TABLE startupData ADD COLUMN searchImage TEXT",
						"ALTER TABLE startupData ADD COLUMN adRotate TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN adRandom TEXT",
						"ALTER TABLE startupData ADD COLUMN adRssDuration TEXT",
						"ALTER TABLE positions ADD COLUMN imgIcon TEXT",
						"ALTER TABLE categories ADD COLUMN realTimeData TEXT");
				// positions is dropped and recreated without its rows, and maps, categories and
				// catlud are emptied along with it.
				database.execSQL("DROP TABLE IF EXISTS positions");
				database.execSQL("CREATE TABLE positions(profileid TEXT, county TEXT, desc TEXT, district TEXT, flat TEXT, houseName TEXT, houseNo TEXT, img TEXT, latitude TEXT, locCatDesc TEXT, locCode TEXT, locRef TEXT, longitude TEXT, mapCode TEXT, note TEXT, itemorder INT, posCode TEXT, postCode TEXT, streetname TEXT, town TEXT, imgIcon TEXT)");
				database.delete("maps", null, null);
				database.delete("categories", null, null);
				database.delete("catlud", null, null);
				// menuitems is rebuilt with its version 2 columns, and menuLastUpdated is reset to
				// the fixed early stamp.
				AppHelpers.execSqlStatements(database, "DROP TABLE IF EXISTS menuitems",
						"CREATE TABLE menuitems(id INTEGER PRIMARY KEY, profileid TEXT, aekCode TEXT, desc TEXT, gridImg TEXT, img TEXT, locationCode TEXT, mapCode TEXT, code TEXT, menuRefCode TEXT, itemorder INT, serviceAccessId TEXT, textColor TEXT, menuType TEXT, startColor TEXT, midColor TEXT, endColor TEXT, direction TEXT)",
						"UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE startupData ADD COLUMN positionActionLastUpdated TEXT");
				AppHelpers.execSqlStatements(database, "UPDATE startupData SET positionActionLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2Data TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN tileStyle TEXT",
						"ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT",
						"ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT",
						"UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'");
				AppHelpers.execSqlStatements(database, "UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE menuitems ADD COLUMN web2Data TEXT",
						"ALTER TABLE menuitems ADD COLUMN tileStyle TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT",
						"ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT",
						"ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT",
						"CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)");
				AppHelpers.execSqlStatements(database,
						"CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)",
						"CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)",
						"CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)",
						"CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)");
				database.execSQL("CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
			} else if (oldVersion == 3) {
				// Version 3 starts from the position action stamp and then adds the same columns
				// and tables as version 4.
				database.execSQL("ALTER TABLE startupData ADD COLUMN positionActionLastUpdated TEXT");
				database.execSQL("UPDATE startupData SET positionActionLastUpdated='2000-01-01T00:00:00+00:00'");
				try {
					database.execSQL("CREATE TABLE IF NOT EXISTS positionAction(id INTEGER PRIMARY KEY, profileid TEXT, locref TEXT,image TEXT,url TEXT, description TEXT,displayDes TEXT,displayImg TEXT,poscode TEXT)");
					database.execSQL("ALTER TABLE positionAction ADD COLUMN displayDes TEXT,displayImg TEXT,poscode TEXT");
				} catch (Exception e) {
					e.printStackTrace();
				}
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN tileStyle TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT",
						"ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
				AppHelpers.execSqlStatements(database, "UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
				AppHelpers.execSqlStatements(database, "UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE menuitems ADD COLUMN web2Data TEXT",
						"ALTER TABLE menuitems ADD COLUMN tileStyle TEXT",
						"ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT",
						"ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT",
						"CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)",
						"CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
				AppHelpers.execSqlStatements(database,
						"CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)",
						"CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)",
						"CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)",
						"CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
			} else if (oldVersion == 4) {
				// Version 4 adds the web2, tile and search columns and the pocket guide script and
				// search tables.
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN web2DataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2ProfileDataLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN web2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN tileStyle TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN profileWeb2Data TEXT",
						"ALTER TABLE startupData ADD COLUMN profileTileStyle TEXT",
						"ALTER TABLE startupData ADD COLUMN searchSuggestionsLastUpdated TEXT",
						"ALTER TABLE startupData ADD COLUMN homepageCodeLastUpdated TEXT");
				AppHelpers.execSqlStatements(database, "UPDATE startupData SET web2DataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET web2ProfileDataLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET searchSuggestionsLastUpdated='2000-01-01T00:00:00+00:00'",
						"UPDATE startupData SET menuLastUpdated='2000-01-01T00:00:00+00:00'");
				AppHelpers.execSqlStatements(database, "UPDATE startupData SET homepageCodeLastUpdated='2000-01-01T00:00:00+00:00'",
						"ALTER TABLE menuitems ADD COLUMN web2Data TEXT",
						"ALTER TABLE menuitems ADD COLUMN tileStyle TEXT",
						"ALTER TABLE menuitems ADD COLUMN excludeFromRecents TEXT");
				AppHelpers.execSqlStatements(database, "ALTER TABLE pgitems ADD COLUMN searchMenuCode TEXT",
						"ALTER TABLE pgitems ADD COLUMN excludeFromSearch TEXT",
						"CREATE TABLE searchSuggestions (_id INTEGER PRIMARY KEY NOT NULL,searchTerm TEXT NOT NULL, menuCode TEXT NULL,profileId TEXT NOT NULL)",
						"CREATE TABLE pgcontentjs (id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, jsurl TEXT)");
				AppHelpers.execSqlStatements(database,
						"CREATE TABLE pgjs (id INTEGER PRIMARY KEY, profileid TEXT, jsurl TEXT, jscontent TEXT)",
						"CREATE TABLE pgsearchcontent(id INTEGER PRIMARY KEY, profileid TEXT, itemNo TEXT, content TEXT)",
						"CREATE TABLE wsSearchSuggestions (id INTEGER PRIMARY KEY, profileid TEXT, menucode TEXT, text TEXT)",
						"CREATE TABLE predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
			}
			// From here on, each step is a cumulative check, so every older version passes through
			// it.
			if (oldVersion <= 5) {
				try {
					database.execSQL("CREATE TABLE IF NOT EXISTS predownload(id INTEGER PRIMARY KEY, profileid TEXT,lastupdate TEXT,downloaddate TEXT,desc TEXT)");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (oldVersion <= 6) {
				try {
					database.execSQL("CREATE TABLE IF NOT EXISTS userAlerts (_id INTEGER PRIMARY KEY NOT NULL, _note TEXT NULL, _message TEXT NULL, _code TEXT NULL, _read INTEGER NULL, _date INTEGER NULL, _origdate TEXT NULL, _action TEXT NULL )");
					// Sets forceAlertsUpgrade in the default shared preferences once userAlerts
					// exists.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putBoolean("forceAlertsUpgrade", true);
					editor.apply();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (oldVersion <= 7) {
				try {
					// A failure means the column already exists, as the log text says, and the
					// upgrade carries on.
					database.execSQL("ALTER TABLE userAlerts ADD COLUMN _origdate TEXT NULL");
				} catch (Exception e) {
					Dbg.i("DB", "Alerts table already has the Original Date column.");
				}
			}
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
					// The display columns are added to positionAction only when hasColumn finds no
					// displayDes.
					if (!hasColumn(getTableColumns(database, "positionAction"), "displayDes")) {
						database.execSQL("ALTER TABLE positionAction ADD COLUMN displayDes TEXT,displayImg TEXT,poscode TEXT");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Each startupData column is added only if it is missing, because onCreate in the
			// version 1 branch already creates them.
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
			if (oldVersion <= 10 && !hasColumn(getTableColumns(database, "menuitems"), "flowComponent")) {
				database.execSQL("ALTER TABLE menuitems ADD COLUMN flowComponent TEXT NULL");
			}
			if (oldVersion <= 11) {
				// Adds distanceSetting with no existence check.
				database.execSQL("ALTER TABLE startupData ADD COLUMN distanceSetting TEXT");
			}
			if (oldVersion <= 12) {
				database.execSQL("ALTER TABLE menuitems ADD COLUMN excludeFromSearch TEXT");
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
				// The attendance upload queue, beacon sighting and notification tables arrive with
				// this step.
				AppHelpers.execSqlStatements(database,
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
				// locationsLastUpdated is reset to the fixed early stamp after the beacon columns
				// are added to positions.
				database.execSQL("UPDATE startupData SET locationsLastUpdated = '2000-01-01T00:00:00+00:00'");
			}
			if (oldVersion <= 17) {
				// _batteryLevel and _beaconID are already in the uploadAttendance definition
				// created at version 16 and below, so each ALTER runs only when its column is
				// missing.
				String[] uploadColumns = getTableColumns(database, "uploadAttendance");
				if (!hasColumn(uploadColumns, "_batteryLevel")) {
					database.execSQL("ALTER TABLE uploadAttendance ADD COLUMN _batteryLevel INTEGER(8) NULL");
				}
				if (!hasColumn(uploadColumns, "_beaconID")) {
					database.execSQL("ALTER TABLE uploadAttendance ADD COLUMN _beaconID TEXT NULL");
				}
			}
			if (oldVersion <= 18) {
				// DEFAULT 1 gives every existing position showOnMap = 1.
				database.execSQL("ALTER TABLE positions ADD COLUMN showOnMap INTEGER DEFAULT 1");
			}
			if (oldVersion <= 19) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN attendanceAutoDefault TEXT");
				database.execSQL("ALTER TABLE startupData ADD COLUMN attendanceAutoVisible TEXT");
				database.execSQL("ALTER TABLE startupData ADD COLUMN attendanceAutoFlush TEXT");
			}
			// The checks switch from <= to <, with the same meaning for integers: < 21 is the same
			// as <= 20.
			if (oldVersion < 21) {
				database.execSQL("ALTER TABLE calendaritems ADD COLUMN attendanceExclude TEXT");
			}
			if (oldVersion < 22) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN attendanceHistoryVisible TEXT");
				// Any version below 22 also runs the < 24 step, which drops and recreates this
				// table.
				database.execSQL("CREATE TABLE attendanceCheckin(id INTEGER PRIMARY KEY,_refID INTEGER NOT NULL,checkInId TEXT,customerLocationReference TEXT,dateRecorded INT,deviceTime INT,eventDescription TEXT,eventEndDate INT,eventReference TEXT,eventStartDate INT,isCheckOut INT,orgCode TEXT,personId TEXT,positionDescription TEXT,positionId TEXT,typeOfCheckIn TEXT,typeOfCheckInDescription TEXT)");
			}
			if (oldVersion < 23) {
				database.execSQL("CREATE TABLE IF NOT EXISTS auth_redirect_domain (id INTEGER PRIMARY KEY, viewid TEXT, url TEXT, redirect_domain TEXT)");
			}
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
				AppHelpers.execSqlStatements(database, "ALTER TABLE startupData ADD COLUMN personalisationEnabled TEXT",
						"ALTER TABLE startupData ADD COLUMN personConfigJson TEXT",
						"ALTER TABLE startupData ADD COLUMN personalisationLastUpdated TEXT",
						"UPDATE startupData SET personalisationLastUpdated = '2000-01-01T00:00:00+00:00'");
				database.execSQL("ALTER TABLE menuitems ADD COLUMN disablePersonalisationHideTile TEXT");
			}
			if (oldVersion < 27) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN rolesLoadFailed TEXT");
				// Existing rows start with rolesLoadFailed set to the text false.
				database.execSQL("UPDATE startupData SET rolesLoadFailed = 'false'");
			}
			if (oldVersion < 28) {
				database.execSQL("ALTER TABLE startupData ADD COLUMN defaultMapCode TEXT");
			}
			// The three ALTERs share one try, so a failure on the first skips the other two.
			if (oldVersion < 29) {
				try {
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN startOffset TEXT");
					database.execSQL("ALTER TABLE startupData ADD COLUMN showBlendedViewInCalendar TEXT");
					database.execSQL("ALTER TABLE calendar ADD COLUMN profileId TEXT");
				} catch (Exception e) {
					Dbg.w("DB", "Update to DB version 29 failed");
				}
			}
			// An error is logged with AppHelpers, and the upgrade goes on without these
			// tables. Version 44 below runs the same creation steps again.
			if (oldVersion < 30) {
				try {
					createGlobalConfigTable(database);
					createCheckinStatusAttendanceTable(database);
				} catch (Exception e) {
					AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "DataHelper : onUpgrade() : ");
				}
			}
			if (oldVersion < 31) {
				try {
					// Steps 31, 33 and 35 each drop the check-in status table and rebuild it from
					// createCheckinStatusAttendanceTable, discarding any earlier status rows.
					database.execSQL("DROP TABLE IF EXISTS checkin_status_attendancev2_table");
					createCheckinStatusAttendanceTable(database);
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
					createCheckinStatusAttendanceTable(database);
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB version 33 failed");
				}
			}
			if (oldVersion < 34) {
				try {
					// The v2 events table is rebuilt the same way, discarding stored events.
					database.execSQL("DROP TABLE IF EXISTS attendancev2_calendarevents_table");
					createEventsAttendanceV2Table(database);
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB version 34 failed");
				}
			}
			if (oldVersion < 35) {
				try {
					database.execSQL("DROP TABLE IF EXISTS checkin_status_attendancev2_table");
					createCheckinStatusAttendanceTable(database);
					database.execSQL("ALTER TABLE menuitems ADD COLUMN personTileHiddenByDefault TEXT");
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB version 35 failed");
				}
			}
			if (oldVersion < 36) {
				try {
					createIaapProductDetailsTable(database);
				} catch (Exception e) {
					AppHelpers.logError(e, AppHelpers.newStringBuilder("Update to DB version 36 failed:"), "DataHelper : onUpgrade() : ");
				}
			}
			if (oldVersion < 37) {
				try {
					database.execSQL("ALTER TABLE categories ADD COLUMN realTimeServiceName TEXT");
				} catch (Exception e) {
					AppHelpers.logError(e, AppHelpers.newStringBuilder("Update to DB version 37 failed:"), "DataHelper : onUpgrade() : ");
				}
			}
			if (oldVersion < 38) {
				try {
					// Both ALTERs share one try, so if the first fails the second is skipped, and
					// the error is logged through AppHelpers.
					database.execSQL("ALTER TABLE checkin_status_attendancev2_table ADD COLUMN locCode TEXT");
					database.execSQL("ALTER TABLE attendancev2_calendarevents_table ADD COLUMN locCode TEXT");
				} catch (Exception e) {
					AppHelpers.logError(e, AppHelpers.newStringBuilder(""), "DataHelper : onUpgrade() : ");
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
			if (oldVersion < 43) {
				try {
					// The column is added first. The inner try lets a failed table creation pass
					// while the column stays added.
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
			if (oldVersion < 44) {
				try {
					// Repeats the table creations of earlier steps. Each uses IF NOT EXISTS, so
					// tables that already exist are left as they are.
					createIaapProductDetailsTable(database);
					createGlobalConfigTable(database);
					createCheckinStatusAttendanceTable(database);
					try {
						database.execSQL("CREATE TABLE IF NOT EXISTS attendancev2_students_list_table(stud_email TEXT NOT NULL, firstName TEXT, lastName TEXT, personId TEXT, eventRef TEXT NOT NULL , PRIMARY KEY(stud_email, eventRef));");
					} catch (Exception e) {
						Dbg.e("DataHelper : createStudentsAttendanceV2Table : ", e.getMessage());
					}
					try {
						database.execSQL("CREATE TABLE IF NOT EXISTS attendancev2_eventtype_table (eventType INT NOT NULL , eventRef TEXT NOT NULL, personId TEXT, PRIMARY KEY(eventType,eventRef,personId));");
					} catch (Exception e) {
						Dbg.e("DataHelper : createEventTypeAttendanceV2 : ", e.getMessage());
					}
					createEventsAttendanceV2Table(database);
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 44 failed");
				}
			}
			if (oldVersion < 45) {
				try {
					// Adds the insight detail columns that insertInsightRecord binds, one at a
					// time; a failure stops the rest of this step.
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
			if (oldVersion < 47) {
				try {
					database.execSQL("ALTER TABLE userAlerts ADD COLUMN _action TEXT NULL");
				} catch (Exception e) {
					Dbg.i("DB", "Alerts table already has the Original Date column.");
				}
			}
			if (oldVersion < 48) {
				try {
					// Adds the three meeting columns, which recreateCalendarItemsTable then copies
					// in the next step.
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN meeting TEXT NULL");
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN meetingURL TEXT NULL");
					database.execSQL("ALTER TABLE calendaritems ADD COLUMN meetingURLDesc TEXT NULL");
				} catch (Exception e) {
					Dbg.w("DataHelper", "Update to DB in version 48 failed");
				}
			}
			if (oldVersion < 49) {
				try {
					// The final step rebuilds calendaritems into the current definition through
					// recreateCalendarItemsTable; errors are logged.
					recreateCalendarItemsTable(database);
				} catch (Exception e) {
					Dbg.e("DataHelper", "Update to DB in version 49 failed");
				}
			}
		}
	}
	private SQLiteStatement cachedStatementG;
	private SQLiteStatement cachedStatementW;


	
}
