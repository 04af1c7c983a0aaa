/*
 * Static helpers for the combined calendar: they parse service date strings, shift timestamps by
 * the device time zone offset, pick each calendar's colour from its service details with a grey
 * fallback, find a calendar's index by type, and adapt time formats for 12-hour users. They also
 * fetch attendance check-ins on a worker thread, replace the stored copy for the profile and
 * report back through a listener on the main thread. Everything reads shared state from the cmApp
 * instance: profileId, credentials, service details and the data helper.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.DateFormat;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.AttendanceCheckin;
import com.pelnobex.campusm.object.AttendanceCheckinRef;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.dom4j.DocumentHelper;

public class CombiCalendarHelper
{
	/**
	 * Fallback grey used whenever a calendar has no usable "timetableColour"; it is public and not
	 * final, so other code can change it.
	 */
	public static String DEFAULTCOLOR = "#cccccc";

	public static final String PREF_SELECTED_CALENDARS = "_combiSelectedCalendars";
	public static final String PREF_COMBI_ACTIVITY_PAUSED = "_combiCalActivityPaused"; 
	/**
	 * 1000 * 60 * 5 = 300,000 ms, which is five minutes.
	 */
	public static final long INCOMPLETE_PERIOD = 1000 * 60 * 5;
	
	/**
	 * Returns null when the string cannot be parsed, so callers must check for null before using
	 * the result.
	 */
	public static Date convertDateString (String dateString)
	{
		Date date = null;		
		try {
			date = DateHelper.getCalFromStringIncludeTimeZone (dateString).getTime ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		
		return date;
	}
	
	public static long convertLocalTimestampToGMT (long timestamp)
	{
		// The offset is taken at the given instant, so daylight saving applies. In a zone at UTC+2
		// the offset is 7,200,000 ms, and that amount is added.
		long offset = TimeZone.getDefault ().getOffset (timestamp);
		return timestamp + offset;
	}

	public static long convertGMTTimestampToLocal (long timestamp)
	{
		// This subtracts the offset found at the input instant. Near a daylight saving change this
		// can differ from the offset used going the other way, so the two conversions may not undo
		// each other exactly.
		long offset = TimeZone.getDefault ().getOffset (timestamp);
		return timestamp - offset;
	}
	
	/**
	 * Looks up the service details for calType, which are assumed non-null. A value such as
	 * "ff0000" gets a leading '#' to become "#ff0000". An empty, missing or unparseable value
	 * yields DEFAULTCOLOR.
	 */
	public static int getCalendarColor (Context context, String calType)
	{
		cmApp app = (cmApp) context.getApplicationContext ();
		Map<String, String> calDetails = app.getDetailsForService (calType);
		
		if (calDetails.containsKey ("timetableColour"))
		{
			String timetableColourToParse = calDetails.get ("timetableColour");
			if (timetableColourToParse != null && !timetableColourToParse.isEmpty())
			{
				try
				{
					return Color.parseColor ( (timetableColourToParse.startsWith ("#") ? "" : "#") + timetableColourToParse);
				}
				catch (Exception exception)
				{
					return Color.parseColor (DEFAULTCOLOR);
				}
			}
		}
		
		return Color.parseColor (DEFAULTCOLOR);
	}
	
	/**
	 * Builds one colour per calendar root entry for the current profile, in the same order. The
	 * index matches what getCalendarPositionForType returns, and each entry follows the same rules
	 * as getCalendarColor.
	 */
	public static int[] getCalendarColours (Context context)
	{
		cmApp app = (cmApp) context.getApplicationContext ();
		ArrayList<CalendarRootPageData> data = app.getDataHelper ().getCalendarRootData (app.profileId);
		int [] colours = new int [data.size ()];
		
		for (int i = 0; i < data.size (); i ++)
		{		
			Map<String, String> calDetails = app.getDetailsForService (data.get (i).getCalType ());
			if (calDetails.containsKey ("timetableColour") && calDetails.get ("timetableColour") != null && !calDetails.get ("timetableColour").equals (""))
			{
				try
				{
					colours [i] = Color.parseColor ( (calDetails.get ("timetableColour").startsWith ("#") ? "" : "#") + calDetails.get ("timetableColour"));
				}
				catch (Exception exception)
				{
					colours [i] = Color.parseColor (DEFAULTCOLOR);
				}
			}
			else
			{
				colours [i] = Color.parseColor (DEFAULTCOLOR);
			}
		}
		
		return colours;
	}
	
	/**
	 * Returns the index of the first root entry whose type equals calType, or -1 if there is none.
	 */
	public static int getCalendarPositionForType (Context context, String calType)
	{
		cmApp                           app             = (cmApp) context.getApplicationContext();
		ArrayList<CalendarRootPageData> data            = app.getDataHelper().getCalendarRootData (app.profileId);
		
		for (int i = 0; i < data.size(); i ++)
		{
			if (data.get (i).getCalType().equals (calType))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	public static long getOffsetFromString (String dateString)
	{
		// Stays 0 when parsing fails, which cannot be told apart from a real zero offset.
		long offset = 0;
		try
		{
			offset = DateHelper.getOffsetFromStringIncludingTimeZone (dateString);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
		return offset;
	}
	
	/**
	 * For a 12-hour user, "EEE HH:mm" becomes "EEE hh:mm a". Every "HH:mm" is replaced, but a lone
	 * "HH" is left unchanged.
	 */
	public static String makeDateFormatStringTakeUser24hPref (Activity activity, String dateFormatString)
	{
		/* If we can't find HH:mm or the user is set to 24 hour then just return the format */
		if (!dateFormatString.contains("HH:mm") || DateFormat.is24HourFormat(activity))
		{
			return dateFormatString;
		}
		
		return dateFormatString.replace("HH:mm", "hh:mm a");
	}
	
	/**
	 * The network call runs on a new thread, and each listener callback is posted to the
	 * activity's main looper. The dates are copied into final locals so the anonymous Runnable can
	 * capture them.
	 */
	public static void retrieveAttendanceCheckinItems (Activity activity, final OnUpdateListener uListener, Date fromDate, Date toDate)
	{
		final cmApp          appInstance = (cmApp) activity.getApplication ();
		final Handler        uiHandler   = new Handler (activity.getMainLooper ());
		final Date finalFromDate = fromDate;
		final Date finalToDate = toDate;
			
		(new Thread (new Runnable () {
			public void run ()
			{
				/* Create the document and it's root */
				ServiceConnect                  sc          = new ServiceConnect ();
				org.dom4j.Document              reqDoc      = DocumentHelper.createDocument ();
				// The request root uses the campusm namespace, and the four child fields below are
				// added under it.
				org.dom4j.Element               rootElement = AppHelpers.addQualifiedElement ("getMyAttendanceCheckInsRequest", new org.dom4j.Namespace ("", "http://campusm.gw.com/campusm"), reqDoc);
				HashMap<String, Object>         resObject   = null;

				NetworkHelper.createdom4jElementWithContent (rootElement, "personId", appInstance.personId);
				NetworkHelper.createdom4jElementWithContent (rootElement, "password", appInstance.password);
				// The date range is sent in the service's string format produced by
				// TTCalendarUtilKt.
				NetworkHelper.createdom4jElementWithContent (rootElement, "startDate", TTCalendarUtilKt.toServiceString (finalFromDate));
				NetworkHelper.createdom4jElementWithContent (rootElement, "endDate", TTCalendarUtilKt.toServiceString (finalToDate));

				/* Make the connection */
				sc.app        = appInstance;
				sc.dom4jpayload = reqDoc;
				sc.uniProxy   = false;
				// The endpoint is the "addonURL" default with the operation name appended.
				sc.url        = appInstance.defaults.getProperty ("addonURL") + "/getMyAttendanceCheckInsRequest";
				
				// Blocks this worker thread until the service replies.
				resObject = sc.callService ();
				// A null result means the call failed; like completion, this error reaches the
				// listener through the UI handler.
				if (resObject == null)
				{
					/* Report the error on the UI thread */
					uiHandler.post (new Runnable () {
						
						public void run ()
						{
							if (uListener != null)
							{
								uListener.onError (DataHelper.getDatabaseString (appInstance.getString (R.string.lp_unknownerror)));
							}
						}
					});
				}
				else
				{
					// If the response lacks this key, neither onError nor onUpdateComplete is
					// posted.
					if (resObject.get ("getAttendanceCheckInsResponse") != null)
					{
						/* Go through the response and add any attendance checkin items */
						HashMap<?, ?>				response = (HashMap<?, ?>) resObject.get ("getAttendanceCheckInsResponse");
						Object					    checkins = response.get ("attendanceCheckIns"); /* Can be a list or a hashmap */
						ArrayList<HashMap<?,?>>		checkinsList  = new ArrayList<HashMap<?,?>> ();
						ArrayList<AttendanceCheckin> checkinsArray = new ArrayList<AttendanceCheckin> ();
						AttendanceCheckinRef         checkinsRef   = new AttendanceCheckinRef ();

						/* Workout what were given and recreate */
						if (checkins instanceof HashMap)
						{
							// A single check-in arrives as a map that wraps a nested
							// "attendanceCheckIns" entry. Wrapping that entry in a one-element
							// list lets the loop below handle both shapes the same way.
							checkinsList.add ((HashMap<?, ?>) ((HashMap<?, ?>) checkins).get("attendanceCheckIns"));
						}
						else if (checkins instanceof ArrayList)
						{
							// This is an unchecked cast: each element is assumed to be a map.
							checkinsList = (ArrayList<HashMap<?,?>>) checkins;
						}										
						else
						{
							/* Nothing to store, just report completion on the UI thread */
							uiHandler.post (new Runnable () {
								
								public void run ()
								{
									if (uListener != null)
									{
										uListener.onUpdateComplete ();
									}
								}
							});
							// Leaves run before the database step, so any previously stored
							// check-ins for the profile are kept.
							return;
						}
						
						/* Set the ref data */
						checkinsRef.setProfileID (appInstance.profileId);
						// Stamps the ref with the time of this fetch.
						checkinsRef.setLastUpdate (System.currentTimeMillis ());
					
						/* Loop the items */
						for (int i = 0; i < checkinsList.size (); i ++)
						{
							// Each item has its own try block, so an exception while reading one
							// item drops only that item and the loop carries on.
							try
							{
								HashMap <?, ?>		       checkinItem = (HashMap <?, ?>) checkinsList.get (i);
								AttendanceCheckin   checkin     = new AttendanceCheckin ();
								checkin.setCheckInId ((String) checkinItem.get ("checkInId"));
								checkin.setPersonId ((String) checkinItem.get ("personId"));
								// "Y" in any case maps to 1. Any other value, including a missing
								// one, maps to 0.
								checkin.setIsCheckOut (("Y".equalsIgnoreCase ((String) checkinItem.get ("isCheckOut")) ? 1 : 0));
								checkin.setDateRecorded (DateHelper.getCalFromString ((String) checkinItem.get ("dateRecorded")).getTimeInMillis ());
								checkin.setPositionId ((String) checkinItem.get ("positionId"));
								checkin.setPositionDescription ((String) checkinItem.get ("positionDescription"));
								checkin.setEventReference ((String) checkinItem.get ("eventReference"));
								checkin.setEventStartDate (DateHelper.getCalFromString ((String) checkinItem.get ("eventStartDate")).getTimeInMillis ());
								checkin.setEventEndDate (DateHelper.getCalFromString ((String) checkinItem.get ("eventEndDate")).getTimeInMillis ());
								checkin.setEventDescription ((String) checkinItem.get ("eventDescription"));
								checkin.setDeviceTime (DateHelper.getCalFromString ((String) checkinItem.get ("deviceTime")).getTimeInMillis ());
								checkin.setCustomerLocationReference ((String) checkinItem.get ("customerLocationReference"));
								checkin.setTypeOfCheckIn ((String) checkinItem.get ("typeOfCheckIn"));
								checkin.setTypeOfCheckInDescription ((String) checkinItem.get ("typeOfCheckInDescription"));
								checkin.setOrgCode ((String) checkinItem.get ("orgCode"));
								checkinsArray.add (checkin);
							}
							catch (Exception e)
							{
								e.printStackTrace ();
							}
						}
						
						/* Set check in items to ref and save to db */
						checkinsRef.setCheckins (checkinsArray);
						// Removing before inserting makes the new ref replace the profile's stored
						// one. A response whose items all failed still replaces it with an empty
						// list.
						appInstance.dh.removeAttendanceCheckInRef (appInstance.profileId);
						appInstance.dh.insertAttendanceRef (checkinsRef);								

						/* Return to UI thread */
						uiHandler.post (new Runnable () {
							
							public void run ()
							{
								// The listener is optional, so each posted callback checks for
								// null.
								if (uListener != null)
								{
									uListener.onUpdateComplete ();
								}
							}
						});
					}
				}
			}
		})).start ();
	}
}
