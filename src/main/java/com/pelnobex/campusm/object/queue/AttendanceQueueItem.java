/*
 * Holds one attendance check-in or check-out record and carries it through an upload queue. It is
 * built from arguments or from the current row of a database cursor, and toContentValues writes it
 * back under the same column names. For the upload, compileRequest turns it into an XML request
 * for the address from getServiceEndPoint, and wasResultSuccessful judges the parsed response map.
 * onPostUpload then records the outcome and passes the item to the application's data helper, and
 * getNotification builds the notice shown to the user, wrapped in a Queueable.QueueNotification.
 * getHMac derives a keyed digest from the fields that identify the check.
 */
package com.pelnobex.campusm.object.queue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Implements Queueable, so code that holds only the interface can compile the request, send it to
 * the endpoint, judge the response and finish the upload.
 */
public class AttendanceQueueItem implements Queueable{
			
	/**
	 * Values for checkType. compileRequest sends isCheckOut as true only for CHECK_OUT, while
	 * getNotification labels only CHECK_IN as a check in and treats any other value as a check
	 * out.
	 */
	public static final int CHECK_IN = 1;
	public static final int CHECK_OUT = 2;
	
	/**
	 * A value of -1 means the item has no database row id yet. While rowId is negative,
	 * toContentValues leaves _id out of the values it writes.
	 */
	private int rowId = -1;
	private String profileId;
	private String personId;
	private String orgCode;
	private int checkType;
	private long checkDate;
	private int checkMethod;
	private String locationRef;
	private String deviceId;
	/**
	 * Both flags are persisted as integers, and the cursor constructor reads them as true only
	 * when the stored value is exactly 1.
	 */
	private boolean uploaded = false;
	private boolean checkedIn = false;
	
	private double latitude;
	private double longitude;
	/**
	 * Sent in the request as gpsPrecisionMetres.
	 */
	private int locationPrecision = 0;
	
	private String eventId;
	private long eventStart;
	private long eventEnd;
	private String eventDescription;
	
	private long absoluteEndTime;
	private String calendarTitle;
	private String calendarDescription;
	private long calendarStart;
	private long calendarEnd;
	/**
	 * Sent to the server as the text "true" or "false" in the wasQueued element.
	 */
	private boolean wasQueued = false;
	
	/**
	 * batteryLevel and beaconID are only sent in the request when beaconID is non-null and
	 * non-empty.
	 */
	private int batteryLevel;
	private String beaconID;
	
	/**
	 * Default constructor for creating a AttendanceQueueItem object
	 * @param profileId
	 * @param personId
	 * @param orgCode
	 * @param checkType
	 * @param checkDate
	 * @param checkMethod
	 * @param locationRef
	 * @param deviceId
	 * @param latitude
	 * @param longitude
	 * @param eventId
	 * @param eventStart
	 * @param eventEnd
	 * @param eventDescription
	 * @param uploaded
	 * @param checkedIn
	 * @param absoluteEndTime
	 * @param locationPrecision
	 * @param calendarTitle
	 * @param calendarDescription
	 * @param calendarStart
	 * @param calendarEnd
	 * @param wasQueued
	 * @param batteryLevel
	 * @param beaconID
	 */
	public AttendanceQueueItem(
			String profileId, String personId, String orgCode, int checkType, long checkDate, 
			int checkMethod, String locationRef, String deviceId, 
			double latitude, double longitude, 
			String eventId, long eventStart, long eventEnd, 
			String eventDescription, boolean uploaded, boolean checkedIn, 
			long absoluteEndTime, int locationPrecision, String calendarTitle, 
			String calendarDescription, long calendarStart, long calendarEnd, 
			boolean wasQueued, int batteryLevel, String beaconID) {
		
		this.profileId = profileId;
		this.personId = personId;
		this.orgCode = orgCode;
		this.checkType = checkType;
		this.checkDate = checkDate;
		this.checkMethod = checkMethod;
		this.locationRef = locationRef;
		this.deviceId = deviceId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.eventId = eventId;
		this.eventStart = eventStart;
		this.eventEnd = eventEnd;
		this.eventDescription = eventDescription;
		this.uploaded = uploaded;
		this.checkedIn = checkedIn;
		this.absoluteEndTime = absoluteEndTime;
		this.locationPrecision = locationPrecision;
		this.calendarTitle = calendarTitle;
		this.calendarDescription = calendarDescription;
		this.calendarStart = calendarStart;
		this.calendarEnd = calendarEnd;
		this.wasQueued = wasQueued;
		this.batteryLevel = batteryLevel;
		this.beaconID = beaconID;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
	 * A null or closed cursor returns early and leaves every field at its default: rowId -1,
	 * strings null, numbers zero and flags false. Columns are looked up by name, so they must
	 * match the names toContentValues writes.
	 */
	public AttendanceQueueItem(Cursor queueCursor) {
		if(queueCursor == null){
			return;
		}
		if(queueCursor.isClosed()){
			return;
		}
		
		rowId = queueCursor.getInt(                 queueCursor.getColumnIndex( "_id")                );
		profileId = queueCursor.getString(          queueCursor.getColumnIndex( "_profileId")            );
		personId = queueCursor.getString(           queueCursor.getColumnIndex( "_personId")             );
		orgCode = queueCursor.getString(            queueCursor.getColumnIndex( "_orgCode")              );
		checkType = queueCursor.getInt(             queueCursor.getColumnIndex( "_checkType")            );
		checkDate = queueCursor.getLong(            queueCursor.getColumnIndex( "_checkDate")            );
		checkMethod = queueCursor.getInt(           queueCursor.getColumnIndex( "_checkMethod")          );
		locationRef = queueCursor.getString(        queueCursor.getColumnIndex( "_locationRef")          );
		deviceId = queueCursor.getString(           queueCursor.getColumnIndex( "_deviceId")             );
		latitude = queueCursor.getDouble(           queueCursor.getColumnIndex( "_locationLatitude")          );
		longitude = queueCursor.getDouble(          queueCursor.getColumnIndex( "_locationLongitude")         );
		locationPrecision = queueCursor.getInt(     queueCursor.getColumnIndex( "_locationPrecision")    );
		eventId = queueCursor.getString(            queueCursor.getColumnIndex( "_eventId")              );
		eventStart = queueCursor.getLong(           queueCursor.getColumnIndex( "_eventStart")           );
		eventEnd = queueCursor.getLong(             queueCursor.getColumnIndex( "_eventEnd")             );
		eventDescription = queueCursor.getString(   queueCursor.getColumnIndex( "_eventDescription")     );
		// Only a stored 1 gives true, so 0 or any other integer reads as false.
		uploaded = queueCursor.getInt(              queueCursor.getColumnIndex( "_uploadedStatus")       ) == 1;
		checkedIn = queueCursor.getInt(             queueCursor.getColumnIndex( "_isCheckedIn")         ) == 1;
		// absoluteEndTime comes from _endTime and calendarTitle from _eventTitle. These column
		// names differ from the field names, and the same pairs are used in toContentValues, so
		// the two methods must change together.
		absoluteEndTime = queueCursor.getLong(      queueCursor.getColumnIndex( "_endTime")              );
		calendarTitle = queueCursor.getString(      queueCursor.getColumnIndex( "_eventTitle")           );
		calendarDescription = queueCursor.getString(queueCursor.getColumnIndex( "_calDescription")         );
		calendarStart = queueCursor.getLong(        queueCursor.getColumnIndex( "_calStart")        );
		calendarEnd = queueCursor.getLong(          queueCursor.getColumnIndex( "_calEnd")          );
		wasQueued = queueCursor.getInt(				queueCursor.getColumnIndex( "_wasQueued")            ) == 1;
		batteryLevel = queueCursor.getInt(          queueCursor.getColumnIndex( "_batteryLevel")         );
		beaconID = queueCursor.getString(          	queueCursor.getColumnIndex( "_beaconID")         	);
	}

	/**
	 * Create the body of the request to complete the check in / out to cloud
	 * @param context
	 * @return Request as XML string
	 */
	public String compileRequest(Context context){
		cmApp cmapp = (cmApp)context.getApplicationContext();
		// A null deviceId is sent as an empty string rather than passed on as null.
		String deviceId = "";
		if(this.deviceId != null){
			deviceId = this.deviceId;
		}
		
		Document doc = DocumentHelper.createDocument();
		// The root element is qualified with an empty prefix, which places it in the default
		// namespace.
		Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
		Element body = AppHelpers.addQualifiedElement("checkInOutRequest", ns, doc);
		
		NetworkHelper.createdom4jElementWithContent(body, "personId",cmapp.personId);
		NetworkHelper.createdom4jElementWithContent(body, "password",cmapp.password);
		// Any checkType other than CHECK_OUT, including CHECK_IN, sends "false".
		NetworkHelper.createdom4jElementWithContent(body, "isCheckOut",this.checkType == AttendanceQueueItem.CHECK_OUT ? "true":"false");
		// The stored long values for checkDate, eventStart and eventEnd are turned into timestamp
		// text by DateHelper.getTimeStamp.
		NetworkHelper.createdom4jElementWithContent(body, "dateRecorded", DateHelper.getTimeStamp(this.checkDate));
		NetworkHelper.createdom4jElementWithContent(body, "checkInOutType", String.valueOf(this.checkMethod));
		NetworkHelper.createdom4jElementWithContent(body, "deviceIdentifier", deviceId);
		NetworkHelper.createdom4jElementWithContent(body, "locationReference", this.locationRef);
		NetworkHelper.createdom4jElementWithContent(body, "gpsLong", String.valueOf(this.longitude));
		NetworkHelper.createdom4jElementWithContent(body, "gpsLat", String.valueOf(this.latitude));
		NetworkHelper.createdom4jElementWithContent(body, "gpsPrecisionMetres", String.valueOf(this.locationPrecision));
		NetworkHelper.createdom4jElementWithContent(body, "eventReference", this.eventId);
		NetworkHelper.createdom4jElementWithContent(body, "eventStart", DateHelper.getTimeStamp(this.eventStart));
		NetworkHelper.createdom4jElementWithContent(body, "eventEnd", DateHelper.getTimeStamp(this.eventEnd));
		NetworkHelper.createdom4jElementWithContent(body, "eventDesc", this.eventDescription);
		NetworkHelper.createdom4jElementWithContent(body, "wasQueued", String.valueOf(this.wasQueued));
		// Beacon details are sent only for a non-null, non-empty beaconID, and batteryLevel is
		// sent along with them. For example, a check whose beaconID is "" sends neither
		// batteryPercentLevel nor beaconId.
		if(this.beaconID != null && !this.beaconID.isEmpty()){
			NetworkHelper.createdom4jElementWithContent(body, "batteryPercentLevel", String.valueOf(this.batteryLevel));
			NetworkHelper.createdom4jElementWithContent(body, "beaconId", this.beaconID);
		}
		NetworkHelper.createdom4jElementWithContent(body, "platform", "android");
		// dom4j's Element.asXML serialises just this element and its children, with no XML
		// declaration before it.
		return body.asXML();
	}
	
	public long getAbsoluteEndTime() {
		return absoluteEndTime;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public String getBeaconID() {
		return beaconID;
	}

	public String getCalendarDescription() {
		return calendarDescription;
	}

	public long getCalendarEnd() {
		return calendarEnd;
	}
	
	public long getCalendarStart() {
		return calendarStart;
	}

	public String getCalendarTitle() {
		return calendarTitle;
	}
		
	public long getCheckDate() {
		return checkDate;
	}
	
	public int getCheckMethod() {
		return checkMethod;
	}
	
	public int getCheckType() {
		return checkType;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public long getEventEnd() {
		return eventEnd;
	}

	public String getEventId() {
		return eventId;
	}
	
	public long getEventStart() {
		return eventStart;
	}
	
	/**
	 * Concatenates personId, checkDate cut down to whole thousands, checkMethod, locationRef and
	 * eventId, with no separators, and encodes that string with a pass key built from two key
	 * parts. For example, a checkDate of 1234567 contributes 1234000, so values that differ only
	 * in the last three digits give the same input. Because the expression starts with a String,
	 * every later value is appended as text, and a null string field appears as "null".
	 */
	public String getHMac(){
		String mac = this.getPersonId() + (this.getCheckDate() / 1000) * 1000 + this.getCheckMethod() + this.getLocationRef() + this.getEventId();
		return HttpClientGenerator.encode(HttpClientGenerator.getPassKey(HttpClientGenerator.keyPart1, cmApp.keyPart2), mac);
	}
	
	/**
	 * Returns the database row id, or -1 if the item has none yet.
	 */
	public int getId() {
		return rowId;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public int getLocationPrecision() {
		return locationPrecision;
	}
	
	public String getLocationRef() {
		return locationRef;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Builds the notification announcing the upload. Tapping it opens FragmentHolder, and
	 * FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code before
	 * creating this one. The title and text are both passed through DataHelper.getDatabaseString
	 * before they are shown.
	 */
	public QueueNotification getNotification(Context context) {
		  PendingIntent pi = PendingIntent.getActivity(context, 3932, new Intent(context,FragmentHolder.class),PendingIntent.FLAG_CANCEL_CURRENT);
		  Notification.Builder builder;
		  String checkAction = "";
		  // Only CHECK_IN is labelled "Check in", and every other checkType becomes "Check out".
		  if(this.checkType == AttendanceQueueItem.CHECK_IN){
			  checkAction = "Check in";
		  } else {
			  checkAction = "Check out";
		  }
		  // The title is the label plus " successful", for example "Check out successful". The
		  // text puts calendarTitle into a sentence, for example "Your Check in to Maths was
		  // uploaded" for a calendarTitle of "Maths".
		  String title = AppHelpers.concatStrings(checkAction," successful");
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			  // From Android O onward a notification needs a channel, so the default channel id is
			  // passed to the builder and set again through setChannelId. Only this branch sets
			  // the sky blue colour.
			  builder = new Notification.Builder(context, context.getString(R.string.default_notification_channel_id)).setPriority(Notification.PRIORITY_DEFAULT)
					.setContentTitle(DataHelper.getDatabaseString(title))
					.setContentText(DataHelper.getDatabaseString(AppHelpers.concatThreeToBuilder("Your ", checkAction, " to ").append(this.calendarTitle).append(" was uploaded").toString()))
					.setSmallIcon(R.drawable.ic_noti_calendar).setColor(context.getResources().getColor(R.color.sky_blue))
				    .setContentIntent(pi)
				    .setAutoCancel(true).setChannelId(context.getString(R.string.default_notification_channel_id));
		  } else {
			  // Before Android O there are no channels, so the builder is created with the context
			  // alone and no colour is set.
			  builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_DEFAULT)
				    	.setContentTitle(DataHelper.getDatabaseString(title))
				    	.setContentText(DataHelper.getDatabaseString(AppHelpers.concatThreeToBuilder("Your ", checkAction, " to ").append(this.calendarTitle).append(" was uploaded").toString()))
				    	.setSmallIcon(R.drawable.ic_noti_calendar)
				    	.setContentIntent(pi)
				    	.setAutoCancel(true);
		  }
		  
		// Sound is on by default: if the NOTIFICATION_SOUND preference is missing, the tone is
		// played.
		SharedPreferences prefs = context.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		  boolean playTones = prefs.getBoolean("NOTIFICATION_SOUND", true);
		  
		  if(playTones){
			  builder.setSound(Uri.parse(AppHelpers.newStringBuilder("android.resource://").append(context.getPackageName()).append("/").append(R.raw.attendance_notification_sound).toString()));
		  }
		  
		  Notification notification = builder.build();
		  
		  // The short line used when notifications are grouped, for example "Check in: Maths".
		  String groupedMessage = AppHelpers.concatToBuilder(checkAction, ": ").append(this.calendarTitle).toString();
		  
		  // Wraps the built notification with the attendance group type. It also replaces
		  // QueueNotification's default group icon with the same calendar icon used for the
		  // notification itself.
		  QueueNotification queueNotification = new Queueable.QueueNotification(QueueNotification.NOTIFICATION_GROUP_ATTENDANCE, title, groupedMessage, notification);
		  queueNotification.setGroupNotificationIcon(R.drawable.ic_noti_calendar);
		  return queueNotification;
	}
	public String getOrgCode() {
		return orgCode;
	}
	public String getPersonId() {
		return personId;
	}
	public String getProfileId() {
		return profileId;
	}

	/**
	 * Get the link to the cloud service end point (specified in the property file)
	 * @param context
	 * @return String - The URL
	 */
	public String getServiceEndPoint(Context context){
		// Appends "/checkIn" to the addonURL property. If the property is missing, string
		// concatenation produces "null/checkIn".
		cmApp cmapp = (cmApp)context.getApplicationContext();
		return  cmapp.defaults.getProperty("addonURL")+"/checkIn";
	}

	/**
	 * @return Whether the check in is currently being used by the application
	 */
	public boolean isCheckedIn() {
		return checkedIn;
	}
	
	/**
	 * @return Whether the queueable item is uploaded to cloud or not
	 */
	public boolean isUploaded(){
		return uploaded;
	}
	
	public boolean isWasQueued() {
		return wasQueued;
	}
	
	/**
	 * Run once the queueable item has been uploaded for cleanup / further processing
	 * @param context
	 * @param uploadWasSuccessful
	 * @param response
	 */
	public void onPostUpload(Context context, boolean uploadWasSuccessful, Object response){
		// Stores the upload outcome on the item first, so the item passed to
		// insertAttendanceQueueItem already carries the updated uploaded flag.
		this.setUploaded(uploadWasSuccessful);
		cmApp cmapp = (cmApp) context.getApplicationContext();
		cmapp.dh.insertAttendanceQueueItem(this);
	}
	
	public void setAbsoluteEndTime(long absoluteEndTime) {
		this.absoluteEndTime = absoluteEndTime;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}
	
	public void setBeaconID(String beaconID) {
		this.beaconID = beaconID;
	}
	public void setCalendarDescription(String calendarDescription) {
		this.calendarDescription = calendarDescription;
	}
	public void setCalendarEnd(long calendarEnd) {
		this.calendarEnd = calendarEnd;
	}
	public void setCalendarStart(long calendarStart) {
		this.calendarStart = calendarStart;
	}
	public void setCalendarTitle(String calendarTitle) {
		this.calendarTitle = calendarTitle;
	}
	public void setCheckDate(long checkDate) {
		this.checkDate = checkDate;
	}
	
	public void setCheckMethod(int checkMethod) {
		this.checkMethod = checkMethod;
	}
	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}
	public void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}
	public void setEventEnd(long eventEnd) {
		this.eventEnd = eventEnd;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public void setEventStart(long eventStart) {
		this.eventStart = eventStart;
	}
	/**
	 * Any id of 0 or more makes toContentValues include _id.
	 */
	public void setId(int id) {
		this.rowId = id;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLocationPrecision(int locationPrecision) {
		this.locationPrecision = locationPrecision;
	}

	public void setLocationRef(String locationRef) {
		this.locationRef = locationRef;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}
	public void setPersonId(String personId) {
		this.personId = personId;
	}
	
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	
	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}
	
	public void setWasQueued(boolean wasQueued) {
		this.wasQueued = wasQueued;
	}
		
	/**
	 * Compile a take of attendance queue item into contentValues for DB operations
	 * @return ContentValues
	 */
	public ContentValues toContentValues(){
		// Writes every field under the column names the cursor constructor reads. The boolean
		// flags are put as Boolean values, and the cursor constructor expects them back as the
		// integer 1 for true.
		ContentValues cv = new ContentValues();
		// An item with no row id, where rowId is -1, is written without an _id key.
		if(rowId >= 0){
			cv.put("_id", rowId);
		}
		cv.put("_profileId", profileId);
		cv.put("_personId", personId);
		cv.put("_orgCode", orgCode);
		cv.put("_checkType", checkType);
		cv.put("_checkDate", checkDate);
		cv.put("_checkMethod", checkMethod);
		cv.put("_locationRef", locationRef);
		cv.put("_deviceId", deviceId);
		cv.put("_locationLatitude", latitude);
		cv.put("_locationLongitude", longitude);
		cv.put("_locationPrecision", locationPrecision);
		cv.put("_eventId", eventId);
		cv.put("_eventStart", eventStart);
		cv.put("_eventEnd", eventEnd);
		cv.put("_eventDescription", eventDescription);
		cv.put("_uploadedStatus", uploaded);
		cv.put("_isCheckedIn", checkedIn);
		cv.put("_endTime", absoluteEndTime);
		cv.put("_eventTitle", calendarTitle);
		cv.put("_calDescription", calendarDescription);
		cv.put("_calStart", calendarStart);
		cv.put("_calEnd", calendarEnd);
		cv.put("_wasQueued", wasQueued);
		cv.put("_batteryLevel", batteryLevel);
		cv.put("_beaconID", beaconID);
		
		return cv;
	}
	
	/**
	 * Check whether the result from uploading to cloud was successful
	 * @param result
	 * @return true if successful
	 */
	public boolean wasResultSuccessful(Object result){
		if(result == null){
			return false;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Object> returnCheckInOutResponse = (HashMap<String, Object>) result;
		
		if(returnCheckInOutResponse.containsKey("returnStatus")){
			@SuppressWarnings("unchecked")
			HashMap<String, String> returnStatus = ((HashMap<String, String>) returnCheckInOutResponse.get("returnStatus"));	
			if(returnStatus.containsKey("desc")){	
				
				if(returnStatus.get("desc").equals("Success")){
					return true;
				}
		
			}
		}
		return false;
	}
}
