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

// This file is an excerpt of the DataHelper class. It covers the constructor, which opens the
// encrypted database and compiles its statements, together with date, string and database
// helpers and the attendance and calendar clearing methods. The excerpt uses these members
// declared elsewhere in the class:
//   public HashMap<String, Object> getLocationFromLocRef(String profileId, String locationRef)
//   private static class DatabaseOpenHelper extends SQLiteOpenHelper
public class DataHelper {
	private static DatabaseOpenHelper instance=null;
	private static Context context;
	
	private SQLiteDatabase database;
	
	//////////////////////////////////////////////
	//Constructor
	public DataHelper(Context context) {
		// The static context is overwritten by every new instance and is later used to derive the
		// encryption password.
		DataHelper.context=context;
		
		// The open helper is shared across all DataHelper instances; the context of the first
		// caller is the one it keeps.
		if (instance==null)
		{
			instance=new DatabaseOpenHelper(context);
		}

		try {
			// keeps the IOException handler below valid
			if (false) {
				throw (IOException) null;
			}
			encrypt(context, "cmdata.db", getEncryptionPassword());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The database is opened with the same key that encrypt() used above, so the two calls
		// must derive the password identically or the file will not open.
		database = instance.getWritableDatabase(getEncryptionPassword());

//		WebView
		webCacheStatement = database.compileStatement("replace into webCache(url, content, lastupdated, viewid) values (?,?,?,?)");
		authRedirectDomainStatement = database.compileStatement("INSERT OR REPLACE INTO auth_redirect_domain (viewid, url, redirect_domain) VALUES (?,?,?)");
		codeStatement = database.compileStatement("replace into codes(code) values (?)");

//		Campus maps
		mapStatement = database.compileStatement("insert into maps(profileid, code, desc, img, tlLat, tlLong, brLat, brLong, upd, itemorder,hidecampusmap) values (?,?,?,?,?,?,?,?,?,?,?)");
		categoryStatement = database.compileStatement("insert into categories(profileid, code, desc, img, mapCode, itemorder, realTimeData, realTimeServiceName) values (?,?,?,?,?,?,?,?)");
		categoryLastUpdatedStatement = database.compileStatement("replace into catlud(profileid, keyindex, mapCode, locCode, lastupdated) values (?,?,?,?,?)");
		positionStatement = database.compileStatement("insert into positions(profileid, posCode, desc, note, img, imgIcon, mapCode, locCatDesc, locCode, locRef, latitude, longitude, itemorder, houseName, houseNo, flat, streetName, town, district, county, postCode, beaconUdid, beaconMajor, beaconMinor, beaconAttendance, beaconWebservice, beaconWebserviceFrequency, beaconTouchpoint, beaconTouchpointFrequency, showOnMap) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

//		PocketGuide
		pgItemStatement = database.compileStatement("insert into pgitems(profileid, desc, itemNo, menuCode, type, stylesheet, url, parentItemNo, itemorder, searchMenuCode, excludeFromSearch) values (?,?,?,?,?,?,?,?,?,?,?)");
		pgContentStatement = database.compileStatement("insert into pgcontent(profileid, itemNo, content) values (?,?,?)");
		pgSearchContentUpdateStatement = database.compileStatement("UPDATE pgsearchcontent set content = (?) where id = ?");
		pgContentJsStatement = database.compileStatement("insert into pgcontentjs(profileid, itemNo, jsurl) values (?,?,?)");
		pgCssStatement = database.compileStatement("insert into pgcss(profileid, cssurl, csscontent) values (?,?,?)");
		pgDevStatement = database.compileStatement("insert into pgdev(profileid, deviceName, header, footer) values (?,?,?,?)");
		pgJsStatement = database.compileStatement("insert into pgjs(profileid, jsurl, jscontent) values (?,?,?)");

//		RSS Feeds
		rssCacheStatement = database.compileStatement("replace into rsscache(feedcode, feedurl, itemorder, title, thumbnail, pubDate, category, itemurl, lud) values (?,?,?,?,?,?,?,?,?)");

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
		menuItemStatement = database.compileStatement("replace into menuitems(profileid, aekCode, desc, gridImg, img, locationCode, mapCode, code, menuRefCode, itemorder, serviceAccessId, textColor, menuType, startColor, midColor, endColor, direction, web2Data, tileStyle,excludeFromRecents,flowComponent,excludeFromSearch,disablePersonalisationHideTile,personTileHiddenByDefault, productInstanceID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		//News Items
		newsItemStatement = database.compileStatement("insert into hpnewsitems(profileid, dateTimeUpdated, message, newsId, itemorder, rssLink) values (?,?,?,?,?,?)");

		//Advert Items
		advertStatement = database.compileStatement("insert into advertsitems(profileid, advertCode, description, advertURL, imageURL, pocketGuide, displayDuration, menuRefCode, menuCode, pgCode, itemorder) values (?,?,?,?,?,?,?,?,?,?,?)");

		//RSS Feeds
		feedItemStatement = database.compileStatement("insert into feedsitems(profileid, code, desc, url, img, itemorder) values (?,?,?,?,?,?)");

		//currentResources
		currentResourceStatement = database.compileStatement("insert into currentresources(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)");

		//latestResources
		latestResourceStatement = database.compileStatement("insert into latestresources(profileid, desc, lastUpdated, resid, type, url) values (?,?,?,?,?,?)");

		//Insight
		insightStatement = database.compileStatement("insert into insightrecords(profileid, hittype, hitdesc, datetime, st, mt, mc, p1, p2, p3) values (?,?,?,?,?,?,?,?,?,?)");

		//Language Pack
		languageStatement = database.compileStatement("insert into language(languageid,uid,text) values (?,?,?)");

		//Tutorial module
		tutorialStatement = database.compileStatement("replace into tutorialtable(htmlcontent,isemptyhtml,sortoder,tutorialrootcode) values (?,?,?,?)");

		validValueStatement = database.compileStatement("replace into validvalues(content,valuecode,valueid,valuetype) values (?,?,?,?)");

		calendarStatement = database.compileStatement("replace into calendar(orderID,desc,calType, profileId) values (?,?,?,?)");
		// These two statements are compiled but not kept, so they only check that the tables and
		// columns exist when the helper is built.
		database.compileStatement("replace into calendaritems(itemorder,calDate,desc1,duration,durationUnit,end,legendCol,locAdd1,locAddPostCode,locCode,locWorkTel,start,teacherEmail,teacherName,eventRef,desc2,desc3,locAdd2,attendanceExclude, startOffset, locUrl,locAdd3,locAdd4) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		database.compileStatement("replace into calendaritemslud(refdate, lud) values (?,?)");

		positionActionStatement = database.compileStatement("replace into positionAction(profileid, locref, image, url, description, displayDes, displayImg, poscode) values (?,?,?,?,?,?,?,?)");
		positionActionLocationStatement = database.compileStatement("replace into positionActionLocation(locref, desc, img) values (?,?,?)");

		searchSuggestionStatement = database.compileStatement("insert into wsSearchSuggestions(profileid, menucode, text) values (?,?,?)");

		predownloadStatement = database.compileStatement("replace into predownload(profileid,lastupdate,downloaddate,desc) values (?,?,?,?)");
		profileAddressStatement = database.compileStatement("replace into profileAddress(profileId,propertyId,email,address,postCode,noAddress,propertycategory) values (?,?,?,?,?,?,?)");

		beaconIdReplaceStatement = database.compileStatement("replace into beaconID(beaconUdid,beaconMajor,beaconMinor,_beaconID,profileId) values (?,?,?,?,?)");
		attendanceCheckinRefReplaceStatement = database.compileStatement("replace into attendanceCheckinRef (_profileID,_lastUpdate) values (?,?)");
		attendanceCheckinReplaceStatement = database.compileStatement("replace into attendanceCheckin (_refID,checkInId,customerLocationReference,dateRecorded,deviceTime,eventDescription,eventEndDate,eventReference,eventStartDate,isCheckOut,orgCode,personId,positionDescription,positionId,typeOfCheckIn,typeOfCheckInDescription)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		moduleSettingStatement = database.compileStatement("REPLACE INTO ModuleSetting (profileId,_key) VALUES (?,?)");
		settingStatement = database.compileStatement("REPLACE INTO Setting (profileId,_fkid,_key,_value) VALUES (?,?,?,?)");
	}
	private SQLiteStatement webCacheStatement,authRedirectDomainStatement,codeStatement,mapStatement,categoryStatement,categoryLastUpdatedStatement,positionStatement,pgItemStatement,pgContentStatement,pgSearchContentUpdateStatement,pgContentJsStatement,pgCssStatement,pgDevStatement,pgJsStatement,rssCacheStatement,startupDataStatement,menuItemStatement,newsItemStatement,advertStatement,feedItemStatement,currentResourceStatement,latestResourceStatement,insightStatement,languageStatement,tutorialStatement,validValueStatement,calendarStatement,positionActionStatement,positionActionLocationStatement,searchSuggestionStatement,predownloadStatement, profileAddressStatement, beaconIdReplaceStatement, attendanceCheckinRefReplaceStatement, attendanceCheckinReplaceStatement, moduleSettingStatement, settingStatement;
	
//////////////////////////////////////////////

	public static void encrypt(Context context, String databaseName, String password)
	{
		try {

			final File originalFile = context.getDatabasePath(databaseName);

			if (originalFile.exists())
			{
				// The plaintext file is exported into a temporary encrypted copy first; only after
				// a full export and version copy is the original replaced.
				final File newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
				// An empty key opens the existing file as unencrypted; if the file is already
				// encrypted this open fails and the catch below leaves it in place untouched.
				final SQLiteDatabase existing_db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
				// The password is placed inside single quotes in the SQL text, so a quote
				// character in the organisation code or package name would break this statement.
				existing_db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newFile.getAbsolutePath(), password));
				existing_db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
				existing_db.rawExecSQL("DETACH DATABASE encrypted;");
				// sqlcipher_export copies tables and data but not the user_version, so the version
				// is read here and written onto the new file; without it the open helper would see
				// version 0 and rerun creation or upgrade.
				int version = existing_db.getVersion();
				existing_db.close();
				SQLiteDatabase newDb = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), password, null, SQLiteDatabase.OPEN_READWRITE);
				newDb.setVersion(version);
				newDb.close();
				// The original is deleted before the rename because renameTo onto an existing file
				// may fail; neither call's result is checked.
				originalFile.delete();
				newFile.renameTo(originalFile);
			}

		} catch (Exception e) {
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
		// The pattern comes from app defaults under calendarTimeFormat; Locale.UK fixes month and
		// day names regardless of device locale.
		String lDateFormat = (String)cmapp.defaults.get("calendarTimeFormat");
		SimpleDateFormat lSdf = new SimpleDateFormat(lDateFormat, Locale.UK);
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
		String lReturnString = getDatabaseString(pAttString);

		// Substitute the relevant values into the returned string
		if (lReturnString != null && pQi != null)
		{
			if (lReturnString.contains("{className}"))
			{
				lReturnString = lReturnString.replace("{className}", pQi.getEventDescription());
			}

			if (lReturnString.contains("{startTime}"))
			{
				lReturnString = replaceDateToken("{startTime}", new Date(pQi.getEventStart()), lReturnString, pCmapp);
			}

			if (lReturnString.contains("{endTime}"))
			{
				lReturnString = replaceDateToken("{endTime}", new Date(pQi.getEventEnd()), lReturnString, pCmapp);
			}

			if (lReturnString.contains("{place}"))
			{
				// Assumes a location map is always found for the reference; a null map would throw
				// here.
				HashMap<String, Object> lPositionMap = pCmapp.dh.getLocationFromLocRef(pQi.getProfileId(), pQi.getLocationRef());
				lReturnString = lReturnString.replace("{place}", ((String)lPositionMap.get("desc")));
			}
		}

		return lReturnString;
	}
	
	public static String getDatabaseString(String input)
	{
		if (cmApp.languagePack != null)
		{
			// The language pack map itself is the lock, so a writer must synchronise on the same
			// object to keep lookups consistent.
			synchronized(cmApp.languagePack) {
				// new lines are stored escaped in the language pack keys
				String lkey = input.replaceAll("\\n", "\\\\n");

				String output = (String) cmApp.languagePack.get(lkey); // getting from the language string

				if(output != null) {
					return output.replaceAll("\\\\n", "\n");
				}
			}
		}
		
		// A missing pack or missing key falls back to the input, so callers always get the
		// untranslated text rather than null.
		return input;	// String can't be found so return the original passed in
	}
	
	/**
	 * The key is the master organisation code followed by the package name; if the organisation
	 * code changes, existing data can no longer be opened with the new key.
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
		HashMap<String, Object> out = null;
		try{
			SAXReader reader = new SAXReader();
			reader.setMergeAdjacentText(true);
			// Any parse failure returns null, while a parsed but empty document returns an empty
			// map.
			Document doc = reader.read(new StringReader(value));
			
			out = new HashMap<String, Object>();
			Boolean isXML = false;
			Element eRoot = doc.getRootElement();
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
		// Null is treated the same as a closed cursor so callers can test both in one check.
		return ((cursor==null)||(cursor.isClosed()));
	}
	/**
	 * Keeps only letters and spaces; returns an empty string for null
	 */
	public static String sanitiseKeywords(String data){
		if(data != null){
			// Digits, punctuation and non-ASCII letters are removed as well, so "café 2" becomes
			// "caf ".
			return data.replaceAll("[^a-zA-Z ]", "");
		}
		return "";
	}
	/** returns a serialised xml version of the incoming HashMap.
	 */
	public static String stringFromHashMap(Map<String, ?> data){
		// Returns an empty string, not null, when serialisation fails.
		String out = "";
		try{
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("DOCROOT");
			NetworkHelper.serialiseD4HashMap(data, root);
			out = doc.asXML();;
		}catch(Exception ex){ex.printStackTrace();}
		return out;
	}

	public boolean aekToastCodeExists(String pToast)
	{
		// Returns true only when the exact code has been stored by the codes statement.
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
		database.delete("reportItCategory", null, null);

		database.delete("reportItEntry",null , null);

		database.delete("reportItOption", null, null);

		database.delete("reportItPersonalDetail", null, null);
	}

	/**
	 * This method will index the pocket guide data converting html as required into plain text for searching
	 * @param profileId
	 */
	public void createPGSearchContent(String profileId)
	{
		if (profileId != null && profileId.length() != 0)
		{
			// Copies the raw pocket guide content of the profile into the search 'index' table
			database.execSQL("insert into pgsearchcontent (profileid, itemNo, content) select profileid, itemNo, content from pgcontent where profileid = ?", new Object[] {profileId});

			// A cursor over the index data just added converts it to plain text so the search will locate the required item
			database.beginTransaction();
			
			Cursor c = database.query("pgsearchcontent", new String[]{"id", "content"}, "profileid = ?", new String[] {profileId}, null, null, "id");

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
					
					// The first commit happens at i == 0, then after every 25 further rows (rows
					// 1, 26, 51 ...), so a failure loses at most 25 updates.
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
		
		if(c != null && !c.isClosed())
		{
			c.close();
		}
		
		// Closes the transaction opened last in the loop, or the one opened before the query if
		// there were no rows; any exception inside the loop is swallowed, so rows updated up to
		// that point are still committed.
		database.setTransactionSuccessful();
		database.endTransaction();
		
		}
	}

	public void deleteAllAEK()
	{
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

		// Running all deletes in one transaction means the tables are cleared together;
		// predownload is deleted twice, which does no harm.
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
			// Only events lying fully inside the range are removed; an event that starts before
			// the range start or ends after the range end is kept.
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

		// The deletes for all calendars commit together; if any one throws, none of them is
		// committed.
		database.beginTransaction();
		try
		{
			for (String lCalendar : pCals)
			{
				// An empty collection runs no deletes and commits an empty transaction.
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
		database.delete("calendar",  null, null);
		database.delete("calendaritems",  null, null);
		database.delete("calendaritemslud",  null, null);
	}


	
}
