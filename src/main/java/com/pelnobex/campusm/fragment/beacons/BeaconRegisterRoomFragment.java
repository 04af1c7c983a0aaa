/*
 * Lets the user pick one of the currently active timetable classes and check in to it by hand.
 * onCreateView builds one row per active timetable item and binds each row and its checkbox to
 * selection listeners. toggleSelection keeps at most one RoomItem selected and enables the
 * check-in button only while one is. checkIn builds an attendance queue item from the selected
 * event and the current location, shows a blocking progress dialog and starts a worker thread.
 * recordCheckIn saves a result, fills in beacon battery data when the result is not an upload,
 * posts a notification and then posts RoomDismissTask to the handler.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.BeaconBatteryData;
import com.pelnobex.campusm.util.BeaconBatteryManager;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BeaconRegisterRoomFragment extends Fragment {

	/**
	 * These are the argument keys read in onCreateView, and a missing key leaves the field at its
	 * default.
	 */
	public static final String ARG_TITLE="_title";
	public static final String ARG_LOC_CODE="_locCode";
	
	private TextView titleView;
	private TextView emptyView;
	private LinearLayout checksLayout;
	private Button checkInButton;
	private ScrollView contentView;
	
	private cmApp app;
	
	private ArrayList<RoomItem> roomItems=new ArrayList<RoomItem>();
	/**
	 * Holds the single selected row, or null when there is none, and the check-in button only
	 * calls checkIn while it is non-null.
	 */
	private RoomItem selectedItem=null;
	
	/**
	 * checkIn creates progressDialog. onCreateView creates the handler on the UI thread, so
	 * recordCheckIn can post work back to that thread through it.
	 */
	ProgressDialog progressDialog;
	Handler handler;
	
	private String title="";
	private String locCode="";
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.beacon, menu);

		// The battery info item asks the hosting activity to navigate to 44, and that activity
		// must be a FragmentHolder or the cast throws.
		MenuItem batteryInfo = (MenuItem) menu.findItem(R.id.batteryInfo);
		batteryInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				FragmentHolder host = (FragmentHolder) getActivity();
				host.navigate(44, null);
				return true;
			}

		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view=inflater.inflate(R.layout.fragment_beacon_room,container,false);
	
		// A Handler with no explicit looper binds to the current thread's looper, which here is
		// the main thread.
		handler=new Handler();
		
		app=((cmApp)getActivity().getApplication());
		
		titleView=(TextView)view.findViewById(R.id.tvTitle);
		emptyView=(TextView)view.findViewById(R.id.tvEmptyMessage);
		checksLayout=(LinearLayout)view.findViewById(R.id.llChecks);
		checkInButton=(Button)view.findViewById(R.id.btnCheckIn);
		contentView=(ScrollView)view.findViewById(R.id.svContent);
		
		if (getArguments()!=null)
		{
			if (getArguments().containsKey(ARG_TITLE)) {
				title=getArguments().getString(ARG_TITLE);
			}
			if (getArguments().containsKey(ARG_LOC_CODE)) {
				locCode=getArguments().getString(ARG_LOC_CODE);
			}
		}
		
		titleView.setText(DataHelper.getDatabaseString(getString(R.string.lp_selectClassPlace))+" "+title);
	
		// The format falls back to 24-hour HH:mm unless the app defaults supply
		// calendarTimeFormat, and the formatter uses the UK locale either way.
		String timeFormat="HH:mm";
		if (app.defaults.get("calendarTimeFormat")!=null) {
			timeFormat=app.defaults.getProperty("calendarTimeFormat");
		}
		
		SimpleDateFormat sdf=new SimpleDateFormat(timeFormat,Locale.UK);
	
		ArrayList<HashMap<String, String>> temp=((cmApp)getActivity().getApplication()).dh.getActiveTimetableItems();
		
		// With no active items, the empty message replaces the scroll view and no rows are built,
		// so roomItems stays empty.
		if (temp.size()>0)
		{
			String itemLocCode;
			String itemTitle;
			String itemTime;
			LinearLayout item;
			boolean isChecked;
			String eventId;
			
			Date startDate;
			Date endDate;
			
			RoomItem roomItem;
			
			
			for (int i=0; i<temp.size(); ++i)
			{
				HashMap<String,String> data=temp.get(i);
				itemLocCode=data.get("locCode");
				itemTitle=data.get("desc1");
				itemTime="";
				
				//check for start and end dates
				if(data.containsKey("start") && data.containsKey("end")) {
					try{
						long start = Long.parseLong(data.get("start"));
						long end = Long.parseLong(data.get("end"));
						startDate = new Date(start);
						endDate = new Date(end);
						itemTime=" "+sdf.format(startDate)+" - "+sdf.format(endDate);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				eventId = data.get("id");
				try {
					Integer.parseInt(eventId);
				}catch(Exception e){
					e.printStackTrace();
				}
			
				
				isChecked=false;
				
				// The index is the row's position in the active list, and toggleSelection compares
				// indexes to tell rows apart. The title is desc1 followed by the time suffix,
				// which starts with a space, for example " 09:00 - 10:00".
				roomItem=new RoomItem(i,itemLocCode,AppHelpers.concatStrings(itemTitle, itemTime),isChecked,data.get("eventRef"));
				item=(LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.listitem_beacon_room, checksLayout, false);
				((TextView)item.findViewById(R.id.tvTitle)).setText(roomItem.getTitle());
				
				// The row and its checkbox each get their own listener, and both listeners are
				// bound to this fragment and this RoomItem.
				item.setOnClickListener(new RoomSelectClickListener(this,roomItem));
				((CheckBox)item.findViewById(R.id.chkCheck)).setOnClickListener(new RoomSelectRetryClickListener(this,roomItem));
				
				checksLayout.addView(item);
				
				// The inflated view is kept so toggleSelection can reach this row's checkbox
				// later.
				roomItem.setView(item);
				
				roomItems.add(roomItem);
			}
			
			// Nothing is selected yet, so check-in starts disabled.
			checkInButton.setEnabled(false);
		}
		else {
			emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_classNotRunning_cannotCheckin)));
			emptyView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
		
		checkInButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_checkIn)));
		checkInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedItem!=null) {
					checkIn(BeaconRegisterRoomFragment.this);
				}
			}
			
        });
		
		setHasOptionsMenu(true);
		
		return view; 
	}
	
	static void checkIn(BeaconRegisterRoomFragment fragment) {
		// Looks up the full calendar entry for the selected row's event reference, and the entry's
		// times and descriptions fill the queue item.
		CalendarItem item=TTDataSelector.INSTANCE.getCalItemByRef(fragment.selectedItem.eventRef);
		
		fragment.app.dh.getLocFromPosCode(item.getLocCode(),fragment.app.profileId);
			
		// Without a current location, lat and lon stay 0 and radius stays -1. With a location,
		// radius is the accuracy rounded down, so 12.7 m gives 12.
		double lat=0;
		double lon=0;
		int radius=-1;
		int battery=0;
		String beacon="";
		
		if (cmApp.currentLocation!=null) {
			lat=cmApp.currentLocation.getLatitude();
			lon=cmApp.currentLocation.getLongitude();
			radius=(int)Math.floor(cmApp.currentLocation.getAccuracy());
		}
		
		// The location code comes from the fragment's argument, not from the calendar entry.
		// Battery is 0 and the beacon id is empty here, and recordCheckIn overwrites both when its
		// result is not 1.
		AttendanceQueueItem queueItem=new AttendanceQueueItem(fragment.app.profileId, fragment.app.personId, cmApp.getOrgCode(fragment.app), 3, System.currentTimeMillis(), 7, fragment.locCode, fragment.app.deviceToken, lat, lon, item.getEventRef(), item.getStart().getTime(), item.getEnd().getTime(), item.getDesc1(), false, true, item.getEnd().getTime(), radius, item.getDesc1(), fragment.title, item.getStart().getTime(), item.getEnd().getTime(), false, battery, beacon);
		
		// The dialog cannot be cancelled, so the user stays on it until it is dismissed.
		fragment.progressDialog=new ProgressDialog(fragment.getActivity());
		fragment.progressDialog.setTitle("Checking in");
		fragment.progressDialog.setMessage(DataHelper.getDatabaseString(fragment.getString(R.string.lp_pleaseWait)));
		fragment.progressDialog.setCancelable(false);
		fragment.progressDialog.show();
		
		// When connected, the upload task runs; when offline, the result task runs. Both run on a
		// new thread so the UI thread is not blocked.
		if (NetworkHelper.isNetworkConnected(fragment.getActivity())) {
			new Thread(new RoomAttendanceUploadTask(fragment,queueItem)).start();
		}
		else {
			new Thread(new RoomAttendanceResultTask(fragment,queueItem)).start();
		}
	}
	
	/**
	 * Clears every row, then checks the tapped row unless it was already selected, in which case
	 * nothing stays selected. It then syncs each checkbox to its row's flag and enables check-in
	 * only when a row is selected. For example, with rows 0, 1 and 2 and row 1 selected, tapping 1
	 * leaves nothing selected and tapping 2 selects only row 2.
	 */
	static void toggleSelection(BeaconRegisterRoomFragment fragment, RoomItem roomItem) {
		for (RoomItem other : fragment.roomItems) {
			other.setChecked2(false);
		}
		
		// tapping the selected item again clears the selection
		if (fragment.selectedItem!=null && fragment.selectedItem.getIndex()==roomItem.getIndex()) {
			roomItem.setChecked2(false);
			fragment.selectedItem=null;
		}
		else {
			roomItem.setChecked2(true);
			fragment.selectedItem=roomItem;
		}
		
		// Each checkbox is set from the model after the change, so a tap on a checkbox cannot
		// leave it out of step with the selection.
		for (RoomItem other : fragment.roomItems) {
			((CheckBox)other.getView().findViewById(R.id.chkCheck)).setChecked(other.isChecked());
		}
		
		fragment.checkInButton.setEnabled(fragment.selectedItem!=null);
	}
	
	/**
	 * A value of 1 means uploaded. Any other value marks the item as queued, and only 2 also adds
	 * an entry to the retry queue.
	 */
	static void recordCheckIn(BeaconRegisterRoomFragment fragment, int uploaded, AttendanceQueueItem queueItem) {
		queueItem.setUploaded(uploaded==1);
		queueItem.setWasQueued(uploaded!=1);
		
		// For a check-in that was not uploaded, this scans for three seconds on the calling
		// thread. It then keeps the lowest battery level reported among the beacon ids registered
		// for the item's location.
		if (uploaded!=1) {
			BeaconBatteryManager manager = new BeaconBatteryManager(fragment.getActivity());
			manager.startScan();
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			HashMap<String, Object> loc = fragment.app.dh.getLocationFromLocRef(queueItem.getProfileId(), queueItem.getLocationRef());

			String udid = (String) loc.get("beaconUdid");
			String major = (String) loc.get("beaconMajor");
			String minor = (String) loc.get("beaconMinor");

			ArrayList<String> ids = fragment.app.dh.getBeaconID(queueItem.getProfileId(), udid, major, minor);

			BeaconBatteryData data;
			// The level starts at 110, so any parsed level below 110 replaces it, and with no
			// usable reading it stays 110 with an empty beacon id. For example, readings of 80 and
			// 45 leave 45 and that beacon's id.
			int batteryLevel = 110;
			String beaconId = "";

			for (String id : ids) {
				data = manager.getBatteryData(id);

				if (data != null) {
					// A battery value that is not a number is logged and skipped.
					try {
						int level = Integer.parseInt(data.getBatteryValue());

						if(batteryLevel > level) {
							batteryLevel = level;
							beaconId = id;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			queueItem.setBatteryLevel(batteryLevel);
			queueItem.setBeaconID(beaconId);
		}

		long id=fragment.app.dh.insertAttendanceQueueItem(queueItem);
		
		if (uploaded==2) {
			// The queue entry points to the attendance row by its database id, narrowed from long
			// to int.
			QueueItem queuedItem=new QueueItem(1, (int)id, System.currentTimeMillis());
			fragment.app.dh.insertQueueItem(queuedItem);
		}
		
		Intent resultIntent=BeaconHelper.getBeaconIntent(fragment.getActivity());
		
		// Request code 9920 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent.
		// The notification also uses id 9920, so each new check-in replaces the previous
		// notification rather than adding another.
		PendingIntent resultPendingIntent=PendingIntent.getActivity(fragment.getActivity(), 9920, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		String beaconTitle=queueItem.getCalendarDescription()+" - "+queueItem.getCalendarTitle();
		
		String beaconContent="";
		
		if (uploaded==1) {
			beaconContent=DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}", queueItem, fragment.app);
		}
		else {
			beaconContent=DataHelper.getATMString("No internet connection, but attendance has been recorded and will be updated automatically when internet connection becomes available", queueItem, fragment.app);
		}
	
		Notification notification=BeaconHelper.createBasicNotification(fragment.app, resultPendingIntent, beaconTitle, beaconContent, null);
		
		NotificationManagerCompat managerCompat = NotificationManagerCompat.from(fragment.getActivity());
		managerCompat.notify(9920, notification);
		
		// The task is posted through the handler, so it runs on the UI thread whatever thread
		// called recordCheckIn.
		fragment.handler.post(new RoomDismissTask(fragment));
	}
	
	
	/**
	 * Models one row: its position, display text, checked flag, inflated view and the event
	 * reference that checkIn uses to find the calendar entry.
	 */
	class RoomItem {
		
		private int index=-1;
		private String title;
		private boolean checked;
		private View view;
		private String eventRef;
		
		public RoomItem(int index,String locCode,String title,boolean checked,String eventRef) {
			this.index=index;
			this.title=title;
			this.checked=checked;
			this.eventRef=eventRef;
		}
		
		public View getView() {
			return this.view;
		}
		
		public int getIndex() {
			return this.index;
		}
		
		public String getTitle() {
			return this.title;
		}
		
		public boolean isChecked() {
			return this.checked;
		}
		
		public void setView(View view)
		{
			this.view=view;
		}
		
		public void setChecked2(boolean checked)
		{
			this.checked=checked;
		}
	}
}
