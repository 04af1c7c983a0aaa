/*
 * Shows the details of one timetabled class and lets the user check in to it. onCreateView reads
 * the fragment arguments (a CalendarData, a CalendarItem, or both), resolves a CalendarItem, picks
 * a colour for its calendar, and embeds a CombiCalendarDetailsFragment in the child container. The
 * check-in button builds an AttendanceQueueItem from the last known location and the event fields,
 * shows a blocking progress dialog, and starts a worker thread, choosing one of two runnables by
 * network state. The static recordAttendance sets upload flags, scans beacon batteries for offline
 * sources, stores the item, and posts a notification. It then hands control back through the
 * Handler created in onCreateView.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarDetailsFragment;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.BeaconBatteryData;
import com.pelnobex.campusm.util.BeaconBatteryManager;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class BeaconRegisterDetailsFragment extends Fragment {
	
	
	/**
	 * Callers must store a CalendarItem under this constant and a CalendarData under the next one;
	 * the string values only need to differ from the other keys, since they are always read
	 * through these constants.
	 */
	public static final String ARG_CALENDAR_ITEM = "_calData";
	public static final String ARG_CALENDAR_DATA = "_calItem";
	public static final String ARG_HIDE_CHECKIN = "_hideCheckIn";
	public static final String ARG_CHECKIN_METHOD = "_checkInMethod";
	
	/**
	 * Source codes for recordAttendance; that method also tests the literal 2 to decide whether to
	 * add an upload-queue entry.
	 */
	public static final int SOURCE_TIMETABLE_CACHE = 0;
	public static final int SOURCE_TIMETABLE_WEBSERIVCE = 1;
	
	private View rootView;
	private CalendarData calendarData;
	private CalendarItem calendarItem;
		
	private cmApp app;
	/**
	 * Created in onCreateView on the thread that builds the view, so recordAttendance can post
	 * work back to that thread from a worker thread.
	 */
	Handler handler;
	ProgressDialog progressDialog;
	
	/**
	 * Stays -1 when the fragment has no arguments bundle; with a bundle that lacks the key it
	 * becomes 3.
	 */
	private int checkInMethod = -1;
	
	public BeaconRegisterDetailsFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.fragment_ibeacon_registration_class_details, container, false);
		
		
		
		// The hosting activity's application must be a cmApp, or this cast throws.
		app = (cmApp) getActivity().getApplication();
		handler = new Handler();
		
		if (getArguments() != null) {
			
			if (getArguments().containsKey(ARG_CALENDAR_DATA))
				calendarData = (CalendarData) getArguments().getSerializable(ARG_CALENDAR_DATA);
			
			if (getArguments().containsKey(ARG_CALENDAR_ITEM))
				calendarItem = (CalendarItem) getArguments().getSerializable(ARG_CALENDAR_ITEM);
			
			// The button is hidden only when the key is present and set to true.
			if (getArguments().containsKey(ARG_HIDE_CHECKIN) && getArguments().getBoolean(ARG_HIDE_CHECKIN))
				rootView.findViewById(R.id.btnCheckIn).setVisibility(View.GONE);
			
			checkInMethod = getArguments().getInt(ARG_CHECKIN_METHOD, 3);
		}
		
		// With neither object supplied, no child fragment is added and the content area stays
		// empty.
		if (calendarData != null || calendarItem != null){
			
			Bundle b = new Bundle();
		
			CalendarItem ci = null;
			int colour = -1;
				
			// When only CalendarData was given, the item is looked up by its event ref. The lookup
			// may still yield null, leaving colour at -1 and no item in the bundle.
			if (calendarItem == null){
				calendarItem = app.dh.getCalendarItemFromEventRef(calendarData.getEventRef());
			}
			
			ci = calendarItem;
			
			ArrayList<CalendarRootPageData> crpdList = app.getDataHelper().getCalendarRootData(app.profileId);
			int defaultColors[] = CombiCalendarHelper.getCalendarColours(app);
			
			// The colour is taken by position. If the root entry at index 2 is the first whose
			// calendar type equals the item's calendar name, defaultColors[2] is used. The colour
			// array must therefore be at least as long as the root list.
			for(int i = 0;i<crpdList.size();i++){
				if (ci != null && crpdList.get(i).getCalType().equals(ci.getCalendarName())){
					colour = defaultColors[i];
					break;
				}
			}
			
			if (calendarItem != null)
				b.putSerializable("_calendarItem", calendarItem);
			
			b.putInt("_colour", colour);
			
			Fragment fragment = new CombiCalendarDetailsFragment();
			fragment.setArguments(b);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	
			// Goes through the child fragment manager, so the details fragment lives inside this
			// fragment's fvContent view.
			transaction.replace(R.id.fvContent, fragment);
			transaction.commit();
			
		} 
		
		
		

		rootView.findViewById(R.id.btnCheckIn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startCheckIn();
				
			}
		});
			
		
		
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.beacon, menu);
		
		
		
		// The battery-info item navigates to destination 44. This requires the host activity to be
		// a FragmentHolder.
		MenuItem item = menu.findItem(R.id.batteryInfo);
		MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				((FragmentHolder)getActivity()).navigate(44, null);
				return true;
			}
		};
		item.setOnMenuItemClickListener(listener);

		
	}
	
	/**
	 * Serializable snapshot of one event, built from a string map, so it can travel in an
	 * arguments bundle. The fixed serialVersionUID keeps stored forms readable.
	 */
	public static class CalendarData implements Serializable {
		
		private static final long serialVersionUID = -5183936215713067664L;
		private int id;
		private String title;
		private long startDate;
		private long endDate;
		private String teacherName;
		private String teacherEmail;
		private String locationName;
		private String locationTelephone;
		private double locationLatitude;
		private double locationLongitude;
		private String eventRef;
		private String locRef;

		/**
		 * Maps keys as follows: desc1 to title, locAdd1 to location name, locWorkTel to telephone,
		 * locCode to locRef. A missing or non-numeric id leaves 0. If start parses but end fails,
		 * start is kept and end stays 0. Latitude and longitude are never set here and stay 0
		 * unless the setters are used.
		 */
		public CalendarData(HashMap<String,String> ciObj){
			
			try {
				id = Integer.parseInt(ciObj.get("id"));
			}catch(Exception e){
				e.printStackTrace();
			}
			title = ciObj.get("desc1");
			
			try {
				startDate = Long.parseLong(ciObj.get("start"));
				endDate = Long.parseLong(ciObj.get("end"));
			} catch(Exception e){
				e.printStackTrace();
			}
			
			teacherName = ciObj.get("teacherName");
			teacherEmail = ciObj.get("teacherEmail");
			
			locationName = ciObj.get("locAdd1");
			locationTelephone = ciObj.get("locWorkTel");
			eventRef = ciObj.get("eventRef");
			
			locRef = ciObj.get("locCode");
			
			}

		public long getEndDate() {
			return endDate;
		}

		public String getEventRef() {
			return eventRef;
		}

		public int getId() {
			return id;
		}
		
		public String getLocRef(){
			return locRef;
		}

		public double getLocationLatitude() {
			return locationLatitude;
		}

		public double getLocationLongitude() {
			return locationLongitude;
		}

		public String getLocationName() {
			return locationName;
		}

		public String getLocationTelephone() {
			return locationTelephone;
		}

		public long getStartDate() {
			return startDate;
		}

		public String getTeacherEmail() {
			return teacherEmail;
		}

		public String getTeacherName() {
			return teacherName;
		}

		public String getTitle() {
			return title;
		}

		public void setEndDate(long endDate) {
			this.endDate = endDate;
		}

		public void setEventRef(String eventRef) {
			this.eventRef = eventRef;
		}

		public void setId(int id) {
			this.id = id;
		}
		
		public void setLocRef(String locRef){
			this.locRef = locRef;
		}

		public void setLocationLatitude(double locationLatitude) {
			this.locationLatitude = locationLatitude;
		}

		public void setLocationLongitude(double locationLongitude) {
			this.locationLongitude = locationLongitude;
		}

		public void setLocationName(String locationName) {
			this.locationName = locationName;
		}

		public void setLocationTelephone(String locationTelephone) {
			this.locationTelephone = locationTelephone;
		}

		public void setStartDate(long startDate) {
			this.startDate = startDate;
		}

		public void setTeacherEmail(String teacherEmail) {
			this.teacherEmail = teacherEmail;
		}

		public void setTeacherName(String teacherName) {
			this.teacherName = teacherName;
		}

		public void setTitle(String title) {
			this.title = title;
		}
		
		
	}
	
	/**
	 * Without a current location, lat and lng stay 0 and accuracy stays -1. The second block also
	 * floors accuracy, so 12.7 m becomes 12.
	 */
	private void startCheckIn(){
		
		double lat = 0, lng = 0;
		int accuracy = -1;
		
		if (cmApp.currentLocation != null){
			lat = cmApp.currentLocation.getLatitude();
			lng = cmApp.currentLocation.getLongitude();
		}
		
		if (cmApp.currentLocation != null){
			lat = cmApp.currentLocation.getLatitude();
			lng = cmApp.currentLocation.getLongitude();
			accuracy = (int) Math.floor(cmApp.currentLocation.getAccuracy());
		}
		
		long startDate = -1, endDate = -1;
		String title = null, eventRef = null, locCode = null, locName = null;
		 
		// CalendarData takes precedence over CalendarItem. With neither, the event fields stay
		// null and the dates stay -1.
		if (calendarData != null){
			locCode = calendarData.getLocRef();
			eventRef = calendarData.getEventRef();
			startDate = calendarData.getStartDate();
			endDate = calendarData.getEndDate();
			title = calendarData.getTitle();
			
			locName = calendarData.getLocationName();
		} else if (calendarItem != null){
			locCode = calendarItem.getLocCode();
			eventRef = calendarItem.getEventRef();
			startDate = calendarItem.getStart().getTime();
			endDate = calendarItem.getEnd().getTime();
			title = calendarItem.getDesc1();
			
			locName = calendarItem.getLocAdd1();
		}
		
		// Stamped with the current time and the method read from the arguments.
		AttendanceQueueItem aqi = new AttendanceQueueItem(app.profileId,app.personId, cmApp.getOrgCode(app), 1, System.currentTimeMillis(),
				checkInMethod, locCode,app.deviceToken,lat,lng, eventRef,startDate,endDate, title, false, true, endDate, accuracy, title, locName, startDate, endDate, false, 0, "");
		
		// Kept in a field and made non-cancellable, so it stays up until code elsewhere dismisses
		// it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("Checking in");
		progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
		
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		
		// The connected and offline paths run in separate runnables on a new thread, keeping the
		// network work and the beacon scan off the UI thread.
		if (NetworkHelper.isNetworkConnected(getActivity())){
			Thread t = new Thread(new CheckInRunnable(this,aqi));
			t.start();
		} else {
			Thread t = new Thread(new QueuedCheckInRunnable(this,aqi));
			t.start();
		}
	}
	
	/**
	 * Static and given the fragment explicitly, because it runs on a worker thread. It sleeps for
	 * three seconds on the offline path and reaches back to the UI only through the fragment's
	 * handler.
	 */
	static void recordAttendance(BeaconRegisterDetailsFragment fragment,int source,AttendanceQueueItem aqi){
		
		
		// The two flags are always opposites. Source 1 is uploaded and not queued; any other
		// source, including 0 and 2, is not uploaded and is queued.
		aqi.setUploaded(source == SOURCE_TIMETABLE_WEBSERIVCE);
		aqi.setWasQueued(!(source == SOURCE_TIMETABLE_WEBSERIVCE));
		if (source != SOURCE_TIMETABLE_WEBSERIVCE){
			// The scan gets three seconds to gather readings before the battery data is read; the
			// sleep blocks the calling thread.
			BeaconBatteryManager bbm = new BeaconBatteryManager(fragment.getActivity());
			bbm.startScan();
			
			try {Thread.sleep(3000);}catch(Exception e){
				e.printStackTrace();
			}
			
			// The location's beacon identifiers select the beacon ids whose battery readings are
			// compared.
			HashMap<String,Object> locObj = fragment.app.dh.getLocationFromLocRef(aqi.getProfileId(), aqi.getLocationRef());
			String beaconUdid = (String) locObj.get("beaconUdid");
			String beaconMajor = (String) locObj.get("beaconMajor");
			String beaconMinor = (String) locObj.get("beaconMinor");
			

			ArrayList<String> beaconUdids = fragment.app.dh.getBeaconID(aqi.getProfileId(), beaconUdid, beaconMajor, beaconMinor);

			// starts above any real battery level so the first reading replaces it
			int lowestBattery = 110;
			String lowestBatteryUDID = "";
			// Readings "80" and "45" give 45 and the second id. If none parse, the level stays 110
			// and the id stays empty.
			for(String udid : beaconUdids){
				BeaconBatteryData bbd = bbm.getBatteryData(udid);
				if (bbd != null){
					try {
						int batt = Integer.parseInt(bbd.getBatteryValue());
						
						if (lowestBattery > batt){
							lowestBattery = batt;
							lowestBatteryUDID = udid;
						}
					} catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
			
			aqi.setBatteryLevel(lowestBattery);
			aqi.setBeaconID(lowestBatteryUDID);
		}
		
		
		// Every source is stored. The returned row id links the upload-queue entry below.
		long aqiSQLId = fragment.app.dh.insertAttendanceQueueItem(aqi);
		
		// queued check-ins are also added to the upload queue
		if (source == 2){
			QueueItem qi = new QueueItem(1,(int)aqiSQLId,System.currentTimeMillis());
			
			fragment.app.dh.insertQueueItem(qi);
		}
		
		
		
		Intent i = BeaconHelper.getBeaconIntent(fragment.getActivity());
		
		// Request code 9920 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for this
		// screen. Notifying with the same id replaces the previous check-in notification.
		PendingIntent pi = PendingIntent.getActivity(fragment.getActivity(), 9920, i, PendingIntent.FLAG_CANCEL_CURRENT);
		
		String title = aqi.getCalendarDescription() + " - " + aqi.getCalendarTitle();
		
		// The templates are filled from the queue item, so placeholders such as {startTime} come
		// from its event data.
		String message = (source == SOURCE_TIMETABLE_WEBSERIVCE) ? 
				DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}", aqi,fragment.app) : 
				DataHelper.getATMString("No internet connection, but attendance has been recorded and will be updated automatically when internet connection becomes available", aqi,fragment.app);
		
		Notification n = BeaconHelper.createBasicNotification(fragment.app, pi, title, message, null);				
		NotificationManagerCompat nmc = NotificationManagerCompat.from(fragment.getActivity());
		
		nmc.notify(9920, n);
		
		// Posting returns the final step to the thread that created the handler.
		fragment.handler.post(new DismissAndBackRunnable(fragment));
	}
	
}
