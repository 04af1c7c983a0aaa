/*
 * Drives the attendance check-in screen: it shows either the user's current check-in with a
 * checkout button, or a list of classes they could check in to. That list is built from beacon
 * sightings or, when beacons are not deployed, from today's timetable items and GPS. Beacon range
 * callbacks from the application feed detectedBeacons: new beacons start a lookup task on a worker
 * thread, known ones update signal strength and last-seen time, and a 10-second prune loop drops
 * rows not seen for two minutes. refreshUi picks the visible panel from the queued check-in,
 * Bluetooth state, the auto check-in preference and the beaconsDeployed default. classItems and
 * detectedBeacons are shared by the listeners, the adapter, the comparator and the handler
 * runnables. onResume rebuilds the list and registers listeners, and onPause removes them, stops
 * GPS and cancels the prune loop.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.fragment.CMAUTHAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportIntroFragment;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.service.UploadQueueService;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.ModuleSettingHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.services.TTService;
import com.pelnobex.campusm.util.timetable.services.TTServiceCreator;
import com.pelnobex.councilm.object.LocationBeacon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

public class BeaconRegisterFragment extends Fragment{
	
	/**
	 * Application object cast in onCreateView; every database call (dh), default setting
	 * (defaults) and the profile id come through it, so it has to be set before the other methods
	 * run.
	 */
	cmApp app;
	private View rootView;


	/**
	 * Panel with the scan pulse and class list; refreshUi hides it whenever another panel
	 * (checked-in, config error, incompatible, GPS disabled, blocker) takes over.
	 */
	LinearLayout scannerLayout;

	/**
	 * Shown in GPS mode while waiting for a fresh location fix; LocationTimeoutRunnable hides it
	 * again after two minutes.
	 */
	LinearLayout blockerLayout;

	private LinearLayout autoCheckinLayout;
	private LinearLayout configErrorLayout;
	private LinearLayout incompatibleLayout;

	private ListView beaconList;
	Handler handler;
	/**
	 * Beacons seen since the list was last cleared. The range listener appends only beacons not
	 * equal to an existing entry, the prune loop removes the beacons of stale rows, and
	 * performCheckout empties it. Its contents also fill the report-problem bundle.
	 */
	ArrayList<Beacon> detectedBeacons = new ArrayList<Beacon>();
	
	/**
	 * Rows of the list. The adapter reports one extra row past the end for the buttons, so a
	 * position equal to this list's size never maps to an item here.
	 */
	ArrayList<CheckInItem> classItems = new ArrayList<CheckInItem>();
	ClassListAdapter adapter;
	
	/**
	 * Registered with the application in onResume and removed in onPause, so sightings arrive only
	 * while the fragment is resumed.
	 */
	private OnBeaconInRangeListener rangeListener;
	

	 private TextView checkedInTitle;

	 private TextView checkedInSubtitle;
	 private TextView checkedInDate;
	 private TextView checkedInWarning;

	 private TextView emptyMessage;
	 private TextView reminderTitle;
	 private TextView checkedInHeader;
	 /**
	  * Created in onResume only when the upload service exists, and removed again in onPause.
	  */
	 private UploadQueueService.OnUploadServiceCompleteListener uploadCompleteListener;

	 private TextView warningHint;
	
	 /**
	  * Built in onCreateView from the calendarTimeFormat default, else from timeFormatPattern,
	  * with Locale.UK.
	  */
	 SimpleDateFormat timeFormat;

	 /**
	  * Distance in metres past which clicking a GPS class asks for confirmation; default 200,
	  * replaced by the attendanceGPSWarnDistance default when that parses as a long.
	  */
	 private long gpsWarnDistance = 200;




	 public static final String DEBUG_SP_CHECKIN_TITLE = "_debugCheckInTitle";
	 public static final String DEBUG_SP_CHECKIN_TIME = "_debugCheckInTime";

	/**
	 * Adds the beacon menu; its batteryInfo item navigates the holder activity, which must
	 * implement FragmentHolder or the cast throws.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		    super.onCreateOptionsMenu(menu, inflater);
		    inflater.inflate(R.menu.beacon, menu);
		    MenuItem item = menu.findItem(R.id.batteryInfo);
		    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					((FragmentHolder)getActivity()).navigate(44,null);
					return true;
				}
			});
	}




	
	 /**
	  * Colours indexed in step with the list from getCalendarRootData, so index i here belongs to
	  * root entry i in both refreshUi and getCalendarColour.
	  */
	 private int[] calendarColours;

	/**
	 * Finds and labels every view, reads the display and GPS defaults, wires all click handlers
	 * and builds the range listener, then schedules the first RefreshRunnable, refreshes the
	 * timetable and starts GPS. Registering the range listener with the application is left to
	 * onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		app = (cmApp) getActivity().getApplication();

		 this.calendarColours = CombiCalendarHelper.getCalendarColours(app);
		handler = new Handler();


		rootView = inflater.inflate(R.layout.fragment_beacon_attendence, container,false);
		scannerLayout = (LinearLayout) rootView.findViewById(R.id.llScanner);
		blockerLayout = (LinearLayout) rootView.findViewById(R.id.llBlocker);
		configErrorLayout = (LinearLayout) rootView.findViewById(R.id.llConfigError);


		((TextView) this.rootView.findViewById(R.id.tvWarningTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_problemsWithAttendanceConfig)));

		((TextView) this.rootView.findViewById(R.id.tvWarningHint)).setText(DataHelper.getDatabaseString(getString(R.string.lp_toViewiBeacons_enableBTandGPS)));

		this.warningTitle = (TextView) this.rootView.findViewById(R.id.tvWarningTitle);
		this.warningHint = (TextView) this.rootView.findViewById(R.id.tvWarningHint);

		((LinearLayout) this.rootView.findViewById(R.id.llReportProblem)).setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				final Bundle bundle = new Bundle();
				bundle.putString(AttendanceReportIntroFragment.ARG_SOURCE,
						AttendanceReportIntroFragment.SOURCE_CONFIGURATION_PROBLEM_PAGE);
				// If any beacon identifier is null, its toString throws; the exception is printed
				// and navigation still happens, just without the beacon list in the bundle.
				try{
					final ArrayList<String> detectBeacons = new ArrayList<String>();
					for (Beacon beacon : detectedBeacons){
						// Each beacon becomes "id1_id2_id3", so the report screen receives one
						// string per detected beacon.
						detectBeacons.add(beacon.getId1().toString() +"_" + beacon.getId2().toString() +"_" + beacon.getId3().toString());
					}
					bundle.putStringArrayList(AttendanceReportIntroFragment.ARG_DETECT_BEACON, detectBeacons);

				}catch (Exception e){
					e.printStackTrace();
				}


				((FragmentHolder) getActivity()).navigate(51, bundle);
			}
		});
		((TextView) this.rootView.findViewById(R.id.tvCheckinHis)).setText(DataHelper.getDatabaseString(getString(R.string.lp_checkPrevCheckins)));

		// Only a module setting of "Y", in any case, shows the history row; a missing setting
		// compares as not equal and hides it.
		if("Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(app,app.profileId,"attendance","history_visible"))) {
			this.rootView.findViewById(R.id.llCheckinHis).setVisibility(View.VISIBLE);
		}else{
			this.rootView.findViewById(R.id.llCheckinHis).setVisibility(View.GONE);
		}
		((LinearLayout) this.rootView.findViewById(R.id.llCheckinHis)).setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				((FragmentHolder) getActivity()).navigate(50, null);
			}
		});
		((TextView) this.rootView.findViewById(R.id.tvSwithOnBlueTooth)).setText(DataHelper.getDatabaseString(getString(R.string.lp_switchOnBT)));

		this.bluetoothLayout = (LinearLayout) this.rootView.findViewById(R.id.llSwitchBluetooth);
		// Opens the system Bluetooth settings so the user can switch Bluetooth on.
		this.bluetoothLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				final Intent intent = new Intent();
				intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intent);
			}
		});
		this.bluetoothText = (TextView) this.rootView.findViewById(R.id.tvSwithOnBlueTooth);

		this.checkedInScroll = (ScrollView) this.rootView.findViewById(R.id.svCheckedIn);




		this.incompatibleLayout = (LinearLayout) this.rootView.findViewById(R.id.llBluetoothIncompatible);

		((TextView) this.rootView.findViewById(R.id.tvIncompatibleTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_deviceIncompatible)));
		((TextView) this.rootView.findViewById(R.id.tvNotHaveHardware)).setText(DataHelper.getDatabaseString(getString(R.string.lp_requiredHardwareMissing)));
		((TextView) this.rootView.findViewById(R.id.tvHowBeaconWork)).setText(DataHelper.getDatabaseString(getString(R.string.lp_howiBeaconsWork)));
		((TextView) this.rootView.findViewById(R.id.tvBeaconWorkDetail)).setText(DataHelper.getDatabaseString(getString(R.string.lp_beaconsPlaced_BTmustBeEnabled)));

		this.gpsDisabledScroll = (ScrollView) this.rootView.findViewById(R.id.svGPSDisabled);
		this.gpsSettingsButton = (Button) this.rootView.findViewById(R.id.btnGPSSettings);
		this.beaconList = (ListView) rootView.findViewById(R.id.lvList);


		this.pulseImage = (ImageView) this.rootView.findViewById(R.id.ivPulse);
		this.checkoutButton = (Button) this.rootView.findViewById(R.id.btnCheckout);

		final Button checkHistory = (Button) this.rootView.findViewById(R.id.btnCheckHis);
		checkHistory.setText(DataHelper.getDatabaseString(getString(R.string.lp_checkPrevCheckins)));

		checkHistory.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				((FragmentHolder) getActivity()).navigate(50, null);
			}
		});

		if("Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(app,app.profileId,"attendance","history_visible"))) {
			checkHistory.setVisibility(View.VISIBLE);
		}else{
			checkHistory.setVisibility(View.GONE);
		}



		this.checkedInHeader = (TextView) this.rootView.findViewById(R.id.tvCheckedInHeader);
		this.checkedInTitle = (TextView) this.rootView.findViewById(R.id.tvCheckedInTitle);
		this.checkedInSubtitle = (TextView) this.rootView.findViewById(R.id.tvCheckedInSubtitle);
		this.checkedInDate = (TextView) this.rootView.findViewById(R.id.tvCheckedInDate);
		this.checkedInWarning = (TextView) this.rootView.findViewById(R.id.tvCheckedInWarning);
		this.iconImage = (ImageView) this.rootView.findViewById(R.id.ivIcon);
		this.checkinImage = (ImageView) this.rootView.findViewById(R.id.ivCheckin);
		this.emptyMessage = (TextView) this.rootView.findViewById(R.id.tvEmptyMessage);

		this.checkedInHeader.setText(DataHelper.getDatabaseString(getString(R.string.lp_youAreCheckedIn)));

		this.checkedInWarning.setText(DataHelper.getDatabaseString(getString(R.string.lp_noConnection_checkinToBeUploadedLater)));

		// Without a calendarTimeFormat default the pattern stays at its field value, "HH:mm".
		if(this.app.defaults.get("calendarTimeFormat") != null){
			this.timeFormatPattern =  (String) this.app.defaults.get("calendarTimeFormat");
		}

		timeFormat = new SimpleDateFormat(this.timeFormatPattern, Locale.UK);

		// A non-numeric value is printed and ignored, so "150" gives 150 m while "abc" keeps 200
		// m.
		if(app.defaults.containsKey("attendanceGPSWarnDistance")){
			try{
				this.gpsWarnDistance =  Long.parseLong((String) app.defaults.get("attendanceGPSWarnDistance"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}



		this.reminderTitle = (TextView) this.rootView.findViewById(R.id.tvReminderTitle);
		this.reminderTitle.setText(DataHelper.getDatabaseString(getString(R.string.lp_nextClassRequiringCheckin)));


		// The ivPulse view must carry an animation drawable, otherwise this cast throws.
		AnimationDrawable animation = (AnimationDrawable) this.pulseImage.getDrawable();
		animation.start();

		
		this.autoCheckinLayout = (LinearLayout) this.rootView.findViewById(R.id.llEnableCheckin);

		((TextView) this.rootView.findViewById(R.id.tvEnableAutoCheckin)).setText(DataHelper.getDatabaseString(getString(R.string.lp_enableAutoCheckin)));

		((TextView) this.rootView.findViewById(R.id.tvAutocheckInfo)).setText(DataHelper.getDatabaseString(getString(R.string.lp_autoCheckinAutomates_AttendanceMonitoring)));

		Switch autoCheckinSwitch = (Switch) this.rootView.findViewById(R.id.swAutoCheckin);

		// Acts only when switched on while the prompt is still visible: hides the prompt, stores
		// preference value 1 for the profile, drops the first in-range row, then runs background
		// attendance for each detected beacon.
		autoCheckinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked && autoCheckinLayout.getVisibility() == View.VISIBLE){
					autoCheckinLayout.setVisibility(View.GONE);
					final AttendanceAutoCheckInPreference autoCheckInPref = new AttendanceAutoCheckInPreference(app.profileId, 1);
					app.dh.setAutoCheckInPreference(autoCheckInPref);

					
					// Removes at most one in-range row; breaking straight after the removal keeps
					// the for-each loop from going on over a modified list, which would throw
					// ConcurrentModificationException.
					for(CheckInItem item : classItems){
						if(item.inRange){
							classItems.remove(item);
							adapter.notifyDataSetChanged();
							break;
						}
					}
					
					if(detectedBeacons !=null && detectedBeacons.size() > 0) {
						for (Beacon beacon : detectedBeacons) {
							BeaconInfo beaconInfo = new BeaconInfo(beacon);
							// An invalid beacon returns from the whole handler, so beacons after
							// it in the list get no background attendance.
							if (!beaconInfo.isValidBeacon()) {
								return;
							}
							// Missing identifiers are passed to the beacon lookup as empty
							// strings.
							String uuid = "";
							if (beacon.getId1() != null) {
								uuid = beacon.getId1().toString();
							}
							String major = "";
							if (beacon.getId2() != null) {
								major = beacon.getId2().toString();
							}
							String minor = "";
							if (beacon.getId3() != null) {
								minor = beacon.getId3().toString();
							}
							// The lookup runs on the UI thread; only the attendance calls for the
							// matched location beacons move to a new thread, one thread per
							// detected beacon.
							final ArrayList<LocationBeacon> beacons = app.dh.getBeacons(app.profileId, uuid, major, minor);
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									for (LocationBeacon locationBeacon : beacons) {
										BeaconHelper.runBackgroundAttendance(app, locationBeacon);
									}
								}
							});
							thread.start();
						}
					}
					
				}
			}
		});
		
		this.adapter = new ClassListAdapter();
		beaconList.setAdapter(adapter);
		beaconList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The position equal to the item count is the buttons row, which has no
				// CheckInItem and is ignored here.
				if(position >= classItems.size()){
                    return;
                }

				final CheckInItem checkInItem = classItems.get(position);
				
				// Timetable, calendar and reminder rows navigate to destination 39 with different
				// arguments, location rows to 40, and GPS rows check the distance first.
				if(checkInItem.getType() == CheckInItem.CHECK_TYPE_TIMETABLE_ITEM){
					
					Bundle b = new Bundle();
					
					HashMap<String,String> itemData = app.dh.getTimetableItem(checkInItem.getItemRef());
					b.putSerializable("_calItem", new BeaconRegisterDetailsFragment.CalendarData(itemData));
					
					((FragmentHolder)getActivity()).navigate(39, b);
				} else if(checkInItem.getType() == CheckInItem.CHECK_TYPE_CALENDAR_ITEM) {
					Bundle b = new Bundle();
					b.putSerializable("_calData",checkInItem.getCalendarItem());
					// Calendar items pass check-in method 8, next to the 4 and 5 that
					// openClassDetails receives for GPS rows.
					b.putInt("_checkInMethod", 8);
					((FragmentHolder)getActivity()).navigate(39, b);
				}else if(checkInItem.getType() == CheckInItem.CHECK_TYPE_LOCATION){
					Bundle b = new Bundle();
					b.putString("_title", checkInItem.getLocation());
					b.putString("_locCode", checkInItem.getLocCode());
					((FragmentHolder)getActivity()).navigate(40, b);
				}else if (checkInItem.getType() == CheckInItem.CHECK_TYPE_GPS ){
					// -1 stands for "no current location"; it and any distance above
					// gpsWarnDistance both trigger the confirmation dialog. With the 200 m
					// default, a class 350 m away asks first and continues with method 5, while
					// one 120 m away opens directly with method 4.
					double distance = -1;
					if(cmApp.currentLocation != null){
						// The provider name is only a label; distanceTo uses just the latitude and
						// longitude set below.
						Location loc = new Location("SATELLITE MANNED BY CATS");
						loc.setLatitude(checkInItem.getLatitude());
						loc.setLongitude(checkInItem.getLongitude());
						distance = cmApp.currentLocation.distanceTo(loc);
					}

					if(distance > gpsWarnDistance || distance < 0) {
						new AlertDialog.Builder(getActivity())
								.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_attention)))
								.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_classCannotBeFound_continueCheckin)))
								.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_continue)),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												openClassDetails(checkInItem, 5);
											}

										})
								.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}
								)

								.create()
								.show();
					}else{
						openClassDetails(checkInItem, 4);
					}
				} else if(checkInItem.getType() == CheckInItem.CHECK_TYPE_REMINDER){
					Bundle b = new Bundle();
					Date cutOffDate = new Date();
					// attendanceStartPadding is in seconds and must be present and numeric,
					// otherwise parseLong throws. With "900" the query cutoff is 900000 ms,
					// fifteen minutes, before now.
					long padding = (Long.parseLong((String) app.defaults.get("attendanceStartPadding"))) * 1000;
					long secondsCalDate = cutOffDate.getTime() - padding;
					CalendarItem calendarItem = app.dh.getNextCalendarItem(secondsCalDate);
					b.putSerializable("_calData", calendarItem);
					b.putBoolean("_hideCheckIn", true);
					((FragmentHolder)getActivity()).navigate(39, b);


				}
			}
			
		});

		// Called by the application with the beacons in range. A beacon not equal to any detected
		// one is recorded and a timetable lookup starts for it; a known one re-runs
		// matchActiveBeacons. Every beacon then refreshes its row's signal and last-seen time.
		rangeListener = new OnBeaconInRangeListener() {
	        @Override 
	        public void onBeaconInRange(Collection<Beacon> beacons, Region region) {
	            for(Beacon beacon : beacons){
		        			boolean newBeacon = true;
		        			for(Beacon b : detectedBeacons){
		        				if(b.equals(beacon)){
		        					newBeacon = false;
		        					break;
		        				}
		        			}
		        			if(newBeacon){
		        				detectedBeacons.add(beacon);
	        					getTimetableItem(beacon);
		        			}else{
								matchActiveBeacons();
							}
		        		
		        			updateBeaconSighting(beacon);
       		}
	       
	           
	        }       
	    };
	    
	    // Opens the system location settings from the GPS-disabled panel.
	    this.gpsSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent callGPSSettingIntent = new Intent(
		                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    	startActivity(callGPSSettingIntent); 
			}
	    });
	    
	    // Checkout needs confirmation; only the positive button calls performCheckout.
	    this.checkoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(getActivity())
				.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_confirmCheckout)))
				.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_areYouSure_toCheckoutOfClass)))
				.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_checkOut)),
			 new DialogInterface.OnClickListener(){
				 public void onClick(DialogInterface dialog, int which){
					 performCheckout();
					 dialog.dismiss();
				 }
			  }).setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)),
					  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							    dialog.dismiss();
							}
					  }
			 ).create().show();
			}
	    });

	    // The first RefreshRunnable runs half a second after the view is built; scheduleUiRefresh
	    // posts the same runnable with the same delay.
	    handler.postDelayed(new RefreshRunnable(this), 500);
	    setHasOptionsMenu(true);






		refreshTimetable();
		// GPS is started here, stopped in onPause and started again in onResume.
		boolean backgroundLocation = cmApp.useBackgroundLocation(this.getContext());
		LocationHelper.startGPS(getActivity(),null,backgroundLocation);
		return rootView;
	}
	
	
	// Orders by check type, then by signal strength for beacon items, otherwise by title or location.
	private class ItemComparator implements Comparator {
        /**
         * Lower type values sort first, so timetable (0) rows precede calendar (1), location (2),
         * GPS (3) and reminder (4) rows.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            CheckInItem lhsHis = (CheckInItem) lhs;
            CheckInItem rhsHis = (CheckInItem) rhs;
            
            
            if(lhsHis.getType() > rhsHis.getType()){
            	return 1;
            }
            
            if(lhsHis.getType() == rhsHis.getType()){
            	// Only the left item's beacon decides the mode: without one, titles are compared
            	// when both are non-empty, then locations, otherwise the pair counts as equal.
            	if(lhsHis.getBeacon() == null){
            		if (lhsHis.getTitle() != null && rhsHis.getTitle() != null &&
            				!lhsHis.getTitle().equals("") && !rhsHis.getTitle().equals("")){
            			 return lhsHis.getTitle().compareTo(rhsHis.getTitle());
            		}else if (lhsHis.getLocation() != null && rhsHis.getLocation() != null &&
            				!lhsHis.getLocation().equals("") && !rhsHis.getLocation().equals("")){
            			 return lhsHis.getLocation().compareTo(rhsHis.getLocation());
            		}else {
            			return 0;
            		}
            		
            	}else if(lhsHis.getRssi() < rhsHis.getRssi()){
            		return 1;
            	}else if(lhsHis.getRssi() == rhsHis.getRssi()){
            		return 0;
            	}
            }
            // Reached when the left type is smaller, or when both types match and the left signal
            // is larger.
            return -1;
        }       
	}

	/**
	 * One list row; type drives click handling, adapter layout and sort order. rssi starts at 9999
	 * when there is no beacon, and lastSeen stays -1 until addItem stamps it, so a reminder added
	 * by loadNextClass counts as stale in the prune loop.
	 */
	class CheckInItem {
		static final int CHECK_TYPE_TIMETABLE_ITEM = 0;
		static final int CHECK_TYPE_CALENDAR_ITEM = 1;
		static final int CHECK_TYPE_LOCATION = 2;
		static final int CHECK_TYPE_GPS = 3;
		static final int CHECK_TYPE_REMINDER = 4;

		private CalendarItem calendarItem;
		private double latitude;
		private double longitude;
		private String itemRef = "";
		private String title = "";
		private String teacher = "";
		private String location = "";
		private String timeText = "";
		private int type = CHECK_TYPE_LOCATION;
		private long lastSeen = -1;
		private int rssi = 9999;
		/**
		 * Read directly by the switch handler and the adapter; false renders the row as a
		 * location-only row with the title hidden.
		 */
		private boolean inRange = false;
		private String locCode = "";
		private Beacon beacon = null;
		/**
		 * May be null; matches compares on it when the other item has one.
		 */
		private String eventRef;

		/**
		 * rssi keeps 9999 unless a beacon is given, in which case its current signal is copied.
		 */
		public CheckInItem(String itemRef, String title, String teacher, String location, String timeText, int type, Beacon beacon, String eventRef){
			this.itemRef = itemRef;
			this.title = title;
			this.teacher = teacher;
			this.location = location;
			this.timeText = timeText;
			this.type = type;
			this.beacon = beacon;
			this.eventRef = eventRef;
			if(beacon != null){
				this.rssi = beacon.getRssi();
			}
		}

		// Same event when the other item has an event ref, otherwise same location for untitled items.
		public boolean matches(CheckInItem other){
			// Only the other item's fields choose the rule, so the check is not symmetric: a null
			// own eventRef never equals a non-null other one, and two items with eventRef "A"
			// match even at different locations.
			String otherEventRef = other.eventRef;
			if(otherEventRef != null){
				return otherEventRef.equals(this.eventRef);
			}
			if(other.title.equals("") && other.teacher.equals("")){
				return other.location.equals(this.location);
			}
			return false;
		}

		public long getLastSeen() {
			return this.lastSeen;
		}

		public Beacon getBeacon() {
			return this.beacon;
		}

		public int getRssi() {
			return this.rssi;
		}

		public String getItemRef() {
			return this.itemRef;
		}

		public CalendarItem getCalendarItem() {
			return this.calendarItem;
		}

		public String getTitle() {
			return this.title;
		}

		public String getTimeText() {
			return this.timeText;
		}

		public String getEventRef() {
			return this.eventRef;
		}

		public String getLocCode() {
			return this.locCode;
		}

		public double getLatitude() {
			return this.latitude;
		}

		public double getLongitude() {
			return this.longitude;
		}

		public int getType() {
			return this.type;
		}

		public String getLocation() {
			return this.location;
		}

		public void setLastSeen(long lastSeen) {
			this.lastSeen = lastSeen;
		}

		public void setRssi(int rssi) {
			this.rssi = rssi;
		}

		public void setCalendarItem(CalendarItem calendarItem) {
			this.calendarItem = calendarItem;
		}

		public void setLocCode(String locCode) {
			this.locCode = locCode;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public void setInRange(boolean inRange) {
			this.inRange = inRange;
		}
	}
	
	/**
	 * Each lookup runs on its own new thread; a null beacon is ignored.
	 */
	void getTimetableItem(Beacon beacon){
		if(beacon != null){
			new Thread(new BeaconTimetableTask(this,beacon)).start();
		}
	}


	/**
	 * For each active timetable item whose location has a beacon UUID, loads the stored beacons
	 * for that UUID, major and minor, and for every detected beacon with the same identifiers
	 * (UUID ignoring case) starts background attendance, but only while auto check-in is enabled.
	 * The database reads run on the caller's thread.
	 */
	void matchActiveBeacons(){
		final ArrayList<HashMap<String,String>> todayEvents = app.dh.getActiveTimetableItems();
		if (todayEvents.size() > 0){
			for (HashMap<String,String> item : todayEvents){
				final HashMap<String,Object> itemLoc = app.dh.getLocationFromLocRef(app.profileId,item.get("locCode"));
				if(itemLoc.get("beaconUdid") != null && ((String)itemLoc.get("beaconUdid")).length() >0) {
					final String uuid = (String) itemLoc.get("beaconUdid");
					final String major = (String) itemLoc.get("beaconMajor");
					final String minor = (String) itemLoc.get("beaconMinor");


					final ArrayList<LocationBeacon> beacons = app.dh.getBeacons(app.profileId, uuid, major, minor);

					for (Beacon beacon : detectedBeacons) {
						BeaconInfo beaconInfo = new BeaconInfo(beacon);
						// Auto check-in is tested per matching beacon, after the identifier
						// comparison.
						if (beaconInfo.getUuid().equalsIgnoreCase(uuid) && beaconInfo.getMajor().equals(major) && beaconInfo.getMinor().equals(minor)
								&& isAutoCheckInEnabled()) {
							Thread thread = new Thread(new BackgroundAttendanceRunnable(beacons));
							thread.start();

						}
					}
				}
			}
		}
	}


	
	/**
	 * Updates every row whose beacon equals the sighted one, then posts at most one list update
	 * per five seconds.
	 */
	void updateBeaconSighting(Beacon beacon){
		for(CheckInItem item : this.classItems){
			if(beacon.equals(item.getBeacon())){
				item.setLastSeen(System.currentTimeMillis());
				item.setRssi(beacon.getRssi());
			} 	
	    }
	    // Refresh the list at most every five seconds
	    if(lastScanTime + (5 * 1000) < System.currentTimeMillis()){
	    	// With lastScanTime still 0 the first sighting posts at once; sightings in the next
	    	// five seconds only update fields, which the following post picks up.
	    	handler.post(new UpdateListRunnable(this));
	    	lastScanTime = System.currentTimeMillis();
	    }
	}

	/**
	 * Reposts a RefreshRunnable half a second later on the fragment's handler.
	 */
	static void scheduleUiRefresh(BeaconRegisterFragment fragment){
		fragment.handler.postDelayed(new RefreshRunnable(fragment), 500);
	}

	/**
	 * The comparator is an inner class, so it is created through the fragment instance.
	 */
	static void sortClassItems(BeaconRegisterFragment fragment){
		Collections.sort(fragment.classItems, fragment.new ItemComparator());
	}

	/**
	 * String form of a beacon's three identifiers; each field stays null when the beacon lacks
	 * that identifier.
	 */
	public class BeaconInfo {
		public String getMajor() {
			return this.major;
		}

		public String getMinor() {
			return this.minor;
		}

		public String getUuid() {
			return this.uuid;
		}

		private String uuid;
		private String major;
		private String minor;

		public BeaconInfo(Beacon beacon){

			if(beacon.getId1() !=null){
				this.uuid = beacon.getId1().toString();
			}
			if(beacon.getId2() !=null){
				this.major = beacon.getId2().toString();
			}
			if(beacon.getId3() !=null){
				this.minor = beacon.getId3().toString();
			}
		}

		public boolean isValidBeacon(){
			// && binds tighter than ||, so this reads (uuid and major present) or minor present: a
			// beacon with only a minor passes, one with a uuid but neither major nor minor fails.
			return (uuid != null && major != null || minor != null);
		}


	}

	/**
	 * Auto check-in counts as on only when a stored preference exists with value 1, the value the
	 * switch stores.
	 */
	final  boolean isAutoCheckInEnabled(){
		final AttendanceAutoCheckInPreference autoCheckInPref = app.dh.getAttendanceAutoCheckInPreference(app.profileId);
		return(autoCheckInPref != null && autoCheckInPref.isPreference(1));
	}
	
	/**
	 * Time of the last posted list update, used to throttle updateBeaconSighting; 0 lets the first
	 * sighting through.
	 */
	long lastScanTime = 0;

	/**
	 * Set in onPause so onResume restarts GPS only after a pause; onCreateView starts it the first
	 * time.
	 */
	private boolean gpsStopped = false;

	/**
	 * The most recently posted prune loop, kept so onPause can cancel it.
	 */
	private Runnable pruneRunnable;
	
	@Override
	public void onPause(){
		super.onPause();
		((cmApp) getActivity().getApplication()).removeOnBeaconInRangeListener(rangeListener);
		LocationHelper.stopGPS(getActivity());
		gpsStopped = true;
		if(pruneRunnable != null){
			handler.removeCallbacks(pruneRunnable);
		}
		countDownRunning = false;
		if(app.getUploadQueueService() != null) {
			app.getUploadQueueService().removeCompletionListener(this.uploadCompleteListener);
		}
	}


	@Override
	public void onResume(){
		super.onResume();
	   
		this.classItems.clear();
		this.adapter.notifyDataSetChanged();
		// The GPS classes were cleared with the others; the GPS flow of refreshUi lists them again.
		this.gpsRequested = false;
		for(Beacon beacon : this.detectedBeacons){
			if(beacon == null){
				continue;
			}
			new Thread(new BeaconTimetableTask(this,beacon)).start();
		}

		if(this.shouldShowReminder()){
			this.loadNextClass();
		}

	    app.checkBluetoothStatus();

	    app.addOnBeaconInRangeListener(rangeListener);

	    if(gpsStopped){
	    	gpsStopped = false;
	    	LocationHelper.startGPS(getActivity(),null,cmApp.useBackgroundLocation(this.getContext()));
	    }

	    this.refreshUi();
		if(this.app.getUploadQueueService() != null){
			uploadCompleteListener = new UploadQueueService.OnUploadServiceCompleteListener(){
				@Override
				public void onCompletion() {
					// The upload can finish after the fragment detaches; isAdded keeps refreshUi
					// from running then.
					if(isAdded()){
						refreshUi();
					}
				}

				@Override
				public void onUploadError() {

				}
			};
			this.app.getUploadQueueService().addCompletionListener(uploadCompleteListener);
		}



	}

    /**
     * Runs background attendance for each location beacon in turn, on whatever thread it is
     * started on.
     */
    class BackgroundAttendanceRunnable implements Runnable{

		private ArrayList<LocationBeacon> locations;
		
		public BackgroundAttendanceRunnable(ArrayList<LocationBeacon> locations){
			this.locations = locations;
		}
		@Override
		public void run() {
			for(LocationBeacon location : locations){
				BeaconHelper.runBackgroundAttendance(app,location);
			}
		}
	}


	
	/**
	 * Adds one row: drops the first reminder row, skips the new row when auto check-in is on and
	 * its location code belongs to an active timetable item, skips it when check is false and a
	 * listed row matches, otherwise stamps its last-seen time, appends it and re-sorts.
	 */
	final void addItem(CheckInItem checkInItem,boolean check){
		for(CheckInItem item : this.classItems){
			if(item.getType() == CheckInItem.CHECK_TYPE_REMINDER){
				// Breaking right after remove avoids a ConcurrentModificationException from the
				// for-each loop.
				this.classItems.remove(item);
				break;
			}
		}
		// With auto check-in enabled, classes at a location from today's timetable are not listed
		if(isAutoCheckInEnabled()){
			final ArrayList<HashMap<String, String>> todayEvents = app.dh.getActiveTimetableItems();
			if (todayEvents.size() > 0) {
				String locCode = checkInItem.getLocCode();
				for (HashMap<String, String> item : todayEvents) {
					if (item.get("locCode") != null && item.get("locCode").equals(locCode)) {
						return;
					}
				}

			}
		}
		
		// With check false, a listed row that matches the new one makes the call return without
		// adding.
		for(CheckInItem item : this.classItems){
			if(item.matches(checkInItem)){
				if(check){
					this.classItems.remove(checkInItem);
				}else{
					return;
				}
			}
		}
		// The stamp starts the two-minute window the prune loop checks.
		checkInItem.setLastSeen(System.currentTimeMillis());		
		this.classItems.add(checkInItem);
		Collections.sort(this.classItems, new ItemComparator());
		this.adapter.notifyDataSetChanged();
	}
	
	 private ImageView pulseImage;
	 private ImageView iconImage;
	 private ImageView checkinImage;
	 private TextView warningTitle;
	 private TextView bluetoothText;
	 private LinearLayout bluetoothLayout;
	 private ScrollView gpsDisabledScroll;
	 private Button gpsSettingsButton;
	 private ScrollView checkedInScroll;
	  private Button checkoutButton;
	
	/**
	 * Default for timeFormat when the calendarTimeFormat default is absent.
	 */
	private String timeFormatPattern = "HH:mm";


	/**
	 * Set once the GPS rows are built or the empty message shown, so later refreshUi calls skip
	 * that work; onResume and performCheckout clear it to force a rebuild.
	 */
	boolean gpsRequested = false;




	 /**
	  * Chooses the visible panel. A queued check-in shows the checked-in panel; otherwise beacon
	  * mode shows the scanner, config-error or incompatible panel by beacon access state and
	  * starts the prune loop, and GPS mode builds GPS rows from today's timetable.
	  */
	 final void refreshUi(){

		 // Callers include upload callbacks and timeout runnables that can fire after the fragment
		 // detaches.
		 if(!isAdded())
			 return;
		 	
	     // Non-null means the user is checked in; only then is the checked-in panel shown.
	     AttendanceQueueItem currentQueue = app.dh.getCurrentlyCheckedInQueueItem(app.profileId);
		 if(currentQueue != null){
			 scannerLayout.setVisibility(View.GONE);
			 autoCheckinLayout.setVisibility(View.GONE);
			 configErrorLayout.setVisibility(View.GONE);
			 checkedInScroll.setVisibility(View.VISIBLE);
	
			 HashMap<String, Object> location = app.dh.getLocationFromLocRef(currentQueue.getProfileId(), currentQueue.getLocationRef());
			 checkedInTitle.setText((String) location.get("desc"));
			 String calendarTime = this.timeFormat.format(new Date(currentQueue.getCalendarStart())) + " - " + this.timeFormat.format(new Date(currentQueue.getCalendarEnd()));
			 checkedInDate.setText(calendarTime);
			 String eventDescription = currentQueue.getEventDescription();
			 checkedInSubtitle.setText(eventDescription);
			 int uploadFailVis = View.GONE;
			 // The warning shows while the check-in has not been uploaded yet.
			 if (!currentQueue.isUploaded()) {
				 uploadFailVis = View.VISIBLE;
			 }
			 checkedInWarning.setVisibility(uploadFailVis);
	
			 try {
				 CalendarItem item = app.dh.getCalendarItemFromEventRef(currentQueue.getEventId());
				 // Starts as -1, opaque white as an ARGB int, and stays so when the item's
				 // calendar name matches no root entry; with no calendar item the grey colour is
				 // used.
				 int colour = -1;
				 if (item != null) {
					 ArrayList<CalendarRootPageData> calData = app.getDataHelper().getCalendarRootData(app.profileId);
					 for (int i = 0; i < calData.size(); i++) {
						 if (calData.get(i).getCalType().equals(item.getCalendarName())) {
							 colour = this.calendarColours[i];
							 break;
						 }
					 }
				 } else {
					 colour = getActivity().getResources().getColor(R.color.attendance_light_grey_bg);
				 }
				 ShapeDrawable oval = new ShapeDrawable();
				 OvalShape ovalShape = new OvalShape();
				 oval.getPaint().setColor(colour);
				 oval.setShape(ovalShape);
				 this.iconImage.setBackground(oval);

				 iconImage.setImageResource(R.drawable.ic_building_tag);
				 Drawable back = app.getResources().getDrawable(R.drawable.bg_checkin_circle);
				 back.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
				 checkinImage.setBackground(back);
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 } else{
			 // Bluetooth switched off shows the configuration error; a null adapter skips this
			 // check.
			 BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			 if (adapter != null) {
				 boolean enabled = adapter.isEnabled();
				 if(!enabled){
					 scannerLayout.setVisibility(View.GONE);
					 checkedInScroll.setVisibility(View.GONE);
					 configErrorLayout.setVisibility(View.VISIBLE);
				 }
			 }
			 final AttendanceAutoCheckInPreference autoCheckInPref = app.dh.getAttendanceAutoCheckInPreference(app.profileId);

			 // Preference 1 shows the scanner; otherwise the prompt shows only when a stored
			 // preference has value 0 and the auto_visible module setting is "Y".
			 if (autoCheckInPref != null && autoCheckInPref.isPreference(1)){
				 scannerLayout.setVisibility(View.VISIBLE);
				 checkedInScroll.setVisibility(View.GONE);
				 autoCheckinLayout.setVisibility(View.GONE);
			 }else{
				 final AttendanceAutoCheckInPreference undecidedPref = app.dh.getAttendanceAutoCheckInPreference(app.profileId);
				 boolean autoCheckinVisible = "Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(app, app.profileId, "attendance", "auto_visible"));
				 if (undecidedPref != null && undecidedPref.isPreference(0) && autoCheckinVisible) {
					 autoCheckinLayout.setVisibility(View.VISIBLE);
				 }else{
					 autoCheckinLayout.setVisibility(View.GONE);
				 }
			 }
			 // Every path through this branch ends with the checked-in panel hidden.
			 checkedInScroll.setVisibility(View.GONE);


			 // A missing beaconsDeployed default counts as "N", which selects the GPS flow.
			 String requiresBeacons = app.defaults.getProperty("beaconsDeployed");
			 if(requiresBeacons == null){
				 requiresBeacons = "N";
			 }
			 if(requiresBeacons.equals("Y")){
				 // States 0 and 1 show the scanner and start the prune loop, 2 the configuration
				 // error and 3 the incompatible panel; any other value leaves the panels
				 // unchanged.
				 int beaconAccess = app.getBeaconAccessState();
				 switch (beaconAccess) {
					 case 0:
					 case 1:
						// countDownRunning keeps the 10-second prune loop to a single chain. That
						// loop reposts itself until onPause cancels it.
						if (countDownRunning == false){
							handler.postDelayed(pruneRunnable = new Runnable() {
								 @Override
								 public void run() {
									 // While checked in the runnable returns without reposting, so
									 // the loop stops, yet countDownRunning stays true until
									 // onPause resets it.
									 AttendanceQueueItem currentQueue = app.dh.getCurrentlyCheckedInQueueItem(app.profileId);
									 if (currentQueue != null) {
										 return;
									 }
									 BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
									 if (adapter == null) {
										 scannerLayout.setVisibility(View.GONE);
										 checkedInScroll.setVisibility(View.GONE);
										 configErrorLayout.setVisibility(View.VISIBLE);
										 // No adapter: show the error and keep polling every 10
										 // seconds.
										 handler.postDelayed(this, 10000);
									 } else if (adapter != null && adapter.isEnabled()) {
										 // Drop items not seen for two minutes
										 ArrayList<CheckInItem> pruneItems = new ArrayList<CheckInItem>();
										 // Stale rows are collected first and removed afterwards,
										 // so classItems is not changed during its own iteration.
										 // At 12:00:00 a row last seen at 11:57:30 is removed,
										 // while one seen at 11:58:30 stays.
										 for (CheckInItem item : classItems) {
											 if (item.getLastSeen() < System.currentTimeMillis() - (2 * 60 * 1000)) {
												 pruneItems.add(item);
											 }
										 }
										 if (pruneItems.size() > 0) {
											 for (CheckInItem item : pruneItems) {
												 if (item.getBeacon() != null) {
													 // Forgetting the beacon makes its next sighting
													 // count as new, which starts a fresh lookup.
													 detectedBeacons.remove(item.getBeacon());
												 }
												 classItems.remove(item);
											 }
											 if (classItems.size() == 0) {
												 // An emptied list is refilled with the next-class
												 // reminder; loadNextClass notifies the adapter
												 // itself.
												 loadNextClass();
											 } else {
												 BeaconRegisterFragment.this.adapter.notifyDataSetChanged();
											 }
										 }
										 handler.postDelayed(this, 10000);
									 } else {
										 scannerLayout.setVisibility(View.GONE);
										 checkedInScroll.setVisibility(View.GONE);
										 configErrorLayout.setVisibility(View.VISIBLE);
										 handler.postDelayed(this, 10000);
									 }
								 }
							 }, 10000);

							 countDownRunning = true;
						}
						scannerLayout.setVisibility(View.VISIBLE);
						configErrorLayout.setVisibility(View.GONE);
						incompatibleLayout.setVisibility(View.GONE);

						break;
					 case 2:
						 scannerLayout.setVisibility(View.GONE);
						 configErrorLayout.setVisibility(View.VISIBLE);
						 break;
					 case 3:
						 scannerLayout.setVisibility(View.GONE);
						 configErrorLayout.setVisibility(View.GONE);
						 incompatibleLayout.setVisibility(View.VISIBLE);
						 break;
				 }

			 }else{

				 // GPS mode: the scanner shows without its scanning heading, and any earlier
				 // blocker is cleared.
				 this.blockerLayout.setVisibility(View.GONE);
				 this.scannerLayout.setVisibility(View.VISIBLE);
				 rootView.findViewById(R.id.llScanningHeading).setVisibility(View.GONE);
				 if(!gpsRequested){
					 // With the GPS provider off the GPS-disabled panel replaces the scanner, and
					 // gpsRequested stays false so the next call checks again.
					 if(!LocationHelper.isProviderEnabled(getActivity(), "gps")){
						 this.gpsDisabledScroll.setVisibility(View.VISIBLE);
						 this.scannerLayout.setVisibility(View.GONE);
						 return;
					 }

					 this.gpsDisabledScroll.setVisibility(View.GONE);
					 this.emptyMessage.setVisibility(View.GONE);

					 ArrayList<HashMap<String,String>> todayEvents = app.dh.getActiveTimetableItems();
					 if(todayEvents.size() > 0){

						 // Only timetable items whose location has a beacon UUID become GPS rows,
						 // and only while auto check-in is off.
						 for (HashMap<String,String> item : todayEvents){
							 final HashMap<String,Object> itemLoc = app.dh.getLocationFromLocRef(app.profileId,item.get("locCode"));
								if(itemLoc.get("beaconUdid") != null && ((String)itemLoc.get("beaconUdid")).length() >0) {
									String desc = "Undetermined";
									if(itemLoc.containsKey("desc")){
										desc = (String) itemLoc.get("desc");
									}
									if(!isAutoCheckInEnabled()) {
										String eventId = item.get("id");
										String attendanceEventTitle = item.get("desc1");
										// start and end are epoch milliseconds held as strings,
										// parsed by parseTimestamp.
										String attendanceTime = timeFormat.format(parseTimestamp(item.get("start")));
										attendanceTime += " - " + timeFormat.format(parseTimestamp(item.get("end")));
										HashMap<String, Object> loc = app.dh.getLocationFromLocRef(app.profileId, item.get("locCode"));
										// Missing or unparseable coordinates leave 0.0, and the
										// exception is printed.
										double latitude = 0.0d;
										double longitude = 0.0d;
										try {
											latitude = Double.parseDouble((String) loc.get("latitude"));
											longitude = Double.parseDouble((String) loc.get("longitude"));
										} catch (Exception e) {
											e.printStackTrace();
										}

										Dbg.i("LOC", attendanceEventTitle + " - lat: " + latitude + ", lng: " + longitude);
										// The timetable id becomes itemRef, which openClassDetails
										// later uses to load the item.
										CheckInItem inItem = new CheckInItem(eventId, attendanceEventTitle, "", desc, attendanceTime,
												CheckInItem.CHECK_TYPE_GPS, null,
												item.get("eventRef"));
										inItem.setLatitude(latitude);
										inItem.setLongitude(longitude);

										// In range, so the adapter shows title, location and time.
										inItem.setInRange(true);
										addItem(inItem, false);

										
									}

								}
						 }

						 gpsRequested = true;
						 // A fix older than gpsTimeout, 30 s unless attendanceGPSTimeout overrides
						 // it, counts as stale. With a 45 s old fix and the default, the blocker
						 // replaces the scanner, a location listener is added and the two-minute
						 // timeout is posted.
						 long gpsTimeout = 30000;
						 if(app.defaults.containsKey("attendanceGPSTimeout")){
								gpsTimeout = Long.parseLong((String) app.defaults.get("attendanceGPSTimeout"));
						 }
						 // Wait for a fresh location fix before the GPS items can be used
						 if(cmApp.currentLocation == null || System.currentTimeMillis() - cmApp.currentLocation.getTime() > gpsTimeout){
							 this.scannerLayout.setVisibility(View.GONE);
							 this.blockerLayout.setVisibility(View.VISIBLE);
							 LocationHelper.addcmGPSListener(new LocationChangeListener(this));

							 // After two minutes LocationTimeoutRunnable lifts the blocker whether
							 // or not a fix arrived.
							 handler.postDelayed(new LocationTimeoutRunnable(), 2 * 60 * 1000);
						 }
					 }else{
						 // No active timetable items: show the empty message and mark the GPS step
						 // done.
						 this.configErrorLayout.setVisibility(View.GONE);
						 this.emptyMessage.setVisibility(View.VISIBLE);
						 gpsRequested = true;
						 return;
					 }
				 }


			 }
		 }
		 
	}

	/**
	 * True while a prune loop is scheduled, so refreshUi starts no second chain while it holds;
	 * onPause clears it.
	 */
	private boolean countDownRunning = false;

	
	/**
	 * Restores the scanner and re-runs refreshUi; gpsRequested is already true by then, so the GPS
	 * rows are not rebuilt.
	 */
	private class LocationTimeoutRunnable implements Runnable{

		@Override
		public void run() {
			scannerLayout.setVisibility(View.VISIBLE);
			blockerLayout.setVisibility(View.GONE);
			refreshUi();
		}

	}

	
	/**
	 * View holder stored in a class row's tag.
	 */
	private class ClassRowHolder{
		
		TextView titleView;
		TextView subtitleView;
		TextView dateView;
		ImageView iconView;
		
	}

	 /**
	  * View holder stored in the buttons row's tag.
	  */
	 private class ButtonsHolder{
		 LinearLayout roomNotDisplayLayout;
		 LinearLayout classNotDisplayLayout;
		 LinearLayout reportProblemLayout;
		 LinearLayout findOutMoreLayout;
		 LinearLayout previousCheckinLayout;
		 TextView classNotDisplayLabel;
		 TextView roomNotDisplayLabel;
		 TextView previousCheckinLabel;
		 TextView reportProblemLabel;
	 }

	 /**
	  * Positions below classItems.size() are class rows and the last one is the buttons row;
	  * getItem must not be called for that last position, where it would throw.
	  */
	 class ClassListAdapter extends BaseAdapter{
		final BeaconRegisterFragment fragment = BeaconRegisterFragment.this;
		
		@Override
		public int getCount() {
			return classItems.size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return classItems.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		// The last row holds the buttons, all others are classes
		@Override
		public int getItemViewType(int position) {
			if(position < classItems.size()){
				return 0;
			}
			return 1;
		}
		
		@Override
        public View getView(int position, final View cachedView, ViewGroup parent) {
            View rowView = cachedView;
            
          
            if(getItemViewType(position) == 0){
            	
            	ClassRowHolder holder = null;
	      		// getViewTypeCount is not overridden, so the list may hand over a recycled view of
	      		// the other row type; the tag type check decides whether it can be reused.
	      		if((cachedView!=null) && (cachedView.getTag() instanceof ClassRowHolder)){
	      			holder =(ClassRowHolder)cachedView.getTag();
	      		}else{
	      			holder = new ClassRowHolder();
	                
		        	LayoutInflater inflater = getActivity().getLayoutInflater();
		            rowView = inflater.inflate(R.layout.listitem_ibeacon_registration_class, parent,false);
		            
		            holder.titleView = (TextView) rowView.findViewById(R.id.tvTitle);
		            holder.subtitleView = (TextView) rowView.findViewById(R.id.tvSubtitle);
		            holder.dateView = (TextView) rowView.findViewById(R.id.tvDate);
		            holder.iconView = (ImageView) rowView.findViewById(R.id.ivIcon);
		            holder.iconView.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_classFromYourTimetable)));
		            
		            rowView.setTag(holder);
	      		}
	            
	            CheckInItem itemData = (CheckInItem) classItems.get(position);
	            String title = itemData.getTitle();
	            String subtitle = itemData.getLocation();
				// Reminder layout, used for rows holding a calendar item, such as the one from
				// loadNextClass, while the reminder should show.
				if(shouldShowReminder() && itemData.getCalendarItem() != null){
					holder.dateView.setVisibility(View.GONE);
					holder.iconView.setVisibility(View.GONE);

					holder.titleView.setVisibility(View.VISIBLE);
					holder.subtitleView.setVisibility(View.VISIBLE);

					CalendarItem item = itemData.getCalendarItem();
					Calendar cal = Calendar.getInstance();
					cal.setTime(item.getStart());
					int day = cal.get(Calendar.DATE);
					String suffix = "th";
					// Ordinal suffix: days 11 to 13 keep "th"; otherwise the last digit picks it,
					// so 1 gives "st", 22 "nd", 3 "rd" and 25 "th".
					if (day < 11 || day > 13) {
						switch (day % 10) {
							case 1:
								suffix = "st";
								break;
							case 2:
								suffix = "nd";
								break;
							case 3:
								suffix = "rd";
								break;
						}
					}
					// % and @ are not pattern letters, so they are printed as they are and then
					// replaced, giving text like "22nd March at 09:00 - 10:00" with month names in
					// the default locale.
					String time = new SimpleDateFormat("dd%@ MMMM").format(cal.getTime()).replace("%@", suffix);
					String startTime = new SimpleDateFormat("HH:mm").format(cal.getTime());
					cal.setTime(item.getEnd());
					String dateText = time + " at " + startTime + " - " + new SimpleDateFormat("HH:mm").format(cal.getTime());
					holder.titleView.setText(dateText);
					holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);


					// A null description or address becomes an empty string, so the subtitle
					// always has the form "desc - address".
					String calendarSubtitle = item.getDesc1() == null ? "" : item.getDesc1();
					calendarSubtitle = calendarSubtitle + " - " + (item.getLocAdd1() != null ? item.getLocAdd1() : "");
					holder.subtitleView.setText(calendarSubtitle);


					holder.titleView.setGravity(Gravity.CENTER);
					holder.subtitleView.setGravity(Gravity.CENTER);

					// The reminder heading above the list is toggled from row binding.
					BeaconRegisterFragment.this.reminderTitle.setVisibility(View.VISIBLE);

				}else {
					holder.titleView.setTypeface(Typeface.DEFAULT);
					holder.titleView.setGravity(Gravity.LEFT);
					holder.subtitleView.setGravity(Gravity.LEFT);

					holder.iconView.setVisibility(View.VISIBLE);
					// Out-of-range rows show only the location, with a plain circle icon.
					if (!itemData.inRange) {
						subtitle = itemData.getLocation();
						title = "";
						holder.iconView.setImageResource(R.drawable.bg_primary_circle);
						holder.subtitleView.setVisibility(View.GONE);
						holder.dateView.setVisibility(View.GONE);
					} else {
						holder.subtitleView.setVisibility(View.VISIBLE);
						holder.dateView.setVisibility(View.VISIBLE);
						holder.iconView.setImageResource(R.drawable.ic_building_tag);
					}

					// The title view shows the location and the subtitle view the class title.
					holder.titleView.setText(subtitle);
					holder.subtitleView.setText(title);
					holder.dateView.setText(itemData.getTimeText());

					try {

						int colour = getActivity().getResources().getColor(R.color.attendance_light_grey_bg);
						// Rows with an itemRef take their calendar's colour by eventRef, which can
						// come back as -1; others keep the grey.
						if (itemData.getItemRef() != null && itemData.getItemRef().length() > 0) {
							colour = BeaconRegisterFragment.this.getCalendarColour(itemData.getEventRef());
						}

						ShapeDrawable oval = new ShapeDrawable();
						OvalShape ovalShape = new OvalShape();
						oval.getPaint().setColor(colour);
						oval.setShape(ovalShape);
						holder.iconView.setBackground(oval);

					} catch (Exception e) {
						e.printStackTrace();
					}

					BeaconRegisterFragment.this.reminderTitle.setVisibility(View.GONE);

				}

	        } else{
				ButtonsHolder buttonsHolder = null;
				if((cachedView!=null) && (cachedView.getTag() instanceof ButtonsHolder)){
					buttonsHolder = (ButtonsHolder) cachedView.getTag();
				}else {
					LayoutInflater inflater = getActivity().getLayoutInflater();
					rowView = inflater.inflate(R.layout.list_item_beacon_attendance_buttons, parent, false);

					buttonsHolder =  new ButtonsHolder();

					final TextView findout = (TextView) rowView.findViewById(R.id.tvFindoutMore);
					buttonsHolder.roomNotDisplayLabel = (TextView) rowView.findViewById(R.id.tvRoomNotDisplay);
					buttonsHolder.classNotDisplayLabel = (TextView) rowView.findViewById(R.id.tvClassNotDisplay);
					buttonsHolder.previousCheckinLabel = (TextView) rowView.findViewById(R.id.tvCheckYourPreviousCheckin);
					buttonsHolder.reportProblemLabel = (TextView) rowView.findViewById(R.id.tvReportAProblem);
					buttonsHolder.previousCheckinLayout =(LinearLayout) rowView.findViewById(R.id.llCheckPreviouseCheckin);
					buttonsHolder.classNotDisplayLayout =(LinearLayout) rowView.findViewById(R.id.llClssNotDisplay);
					buttonsHolder.findOutMoreLayout = (LinearLayout) rowView.findViewById(R.id.llFindout);
					buttonsHolder.roomNotDisplayLayout = (LinearLayout) rowView.findViewById(R.id.llRoomNotDisplay);
					buttonsHolder.reportProblemLayout = (LinearLayout) rowView.findViewById(R.id.llReportProblem);

					rowView.setTag(buttonsHolder);

				}
				// Labels and listeners are set on every bind, whether the row was recycled or
				// newly inflated.
				TextView tv = buttonsHolder.reportProblemLabel;
				tv.setText(DataHelper.getDatabaseString(getString(R.string.lp_reportProblem_with_checkin)));

					buttonsHolder.reportProblemLayout.setOnClickListener(new AttendanceReportClickListener(this));

				tv = buttonsHolder.roomNotDisplayLabel;
				tv.setText(DataHelper.getDatabaseString(getString(R.string.lp_myRoomNotDisplayed)));
				buttonsHolder.roomNotDisplayLayout.setOnClickListener(new BeaconAboutClickListener(this));

				tv = buttonsHolder.classNotDisplayLabel;
				tv.setText(DataHelper.getDatabaseString(getString(R.string.lp_myClassNotDisplayed)));
				buttonsHolder.classNotDisplayLayout.setOnClickListener(new BeaconClassClickListener(this));
				if("Y".equalsIgnoreCase(ModuleSettingHelper.getModuleSetting(app,app.profileId,"attendance","history_visible"))) {
					buttonsHolder.previousCheckinLayout.setVisibility(View.VISIBLE);
				}else{
					buttonsHolder.previousCheckinLayout.setVisibility(View.GONE);
				}
				tv = buttonsHolder.previousCheckinLabel;
				tv.setText(DataHelper.getDatabaseString(getString(R.string.lp_checkPrevCheckins)));

				buttonsHolder.previousCheckinLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((FragmentHolder) getActivity()).navigate(50, null);
					}
				});

				ImageView history = (ImageView) rowView.findViewById(R.id.ivhistory);
				history.setColorFilter(Color.WHITE);

					buttonsHolder.findOutMoreLayout.setOnClickListener(new NavigateScreen49ClickListener(this));


	        } 
	        return rowView;
		}
	}
	
	/**
	 * Loads the timetable item by itemRef and navigates to destination 39 with the given check-in
	 * method: 4 for a GPS class within range, 5 after confirming a distant one.
	 */
	void openClassDetails(CheckInItem checkInItem, int checkInMethod){
		Bundle b = new Bundle();
		
		HashMap<String,String> itemData = app.dh.getTimetableItem(checkInItem.getItemRef());

		b.putSerializable("_calItem", new BeaconRegisterDetailsFragment.CalendarData(itemData));
		b.putInt("_checkInMethod", checkInMethod);
		((FragmentHolder)getActivity()).navigate(39, b);
	}
	
	/**
	 * Looks up the calendar item by eventRef and returns the colour at the index of the root entry
	 * with the same calendar name, or -1 when either is missing.
	 */
	int getCalendarColour(String eventRef){
		
		int colour = -1;
		ArrayList<CalendarRootPageData>	calData = this.app.getDataHelper().getCalendarRootData(app.profileId);
		CalendarItem item = TTDataSelector.INSTANCE.getCalItemByRef(eventRef);
		for(int i =0; i< calData.size(); i++){
			if(item != null && calData.get(i).getCalType().equals(item.getCalendarName())){
				colour = this.calendarColours[i];
				break;
			}
		}
		
		return colour;
		
	}

	
	/**
	 * Clears beacons and rows and shows the next-class reminder, then saves the current check-in
	 * as no longer checked in and sends a check-out record, queued when offline or uploaded on a
	 * new thread when online. A current check-in must exist, otherwise setCheckedIn throws.
	 */
	final void performCheckout(){
		detectedBeacons.clear();
		classItems.clear();
		adapter.notifyDataSetChanged();
		loadNextClass();
		AttendanceQueueItem previousQueueItem = app.dh.getCurrentlyCheckedInQueueItem(app.profileId);
		previousQueueItem.setCheckedIn(false);
		app.dh.insertAttendanceQueueItem(previousQueueItem);
		// Reuse the check-in as a new check-out record
		previousQueueItem.setId(-1);
		previousQueueItem.setCheckType(2);
		previousQueueItem.setCheckDate(System.currentTimeMillis());
		previousQueueItem.setUploaded(false);
		previousQueueItem.setWasQueued(false);
		
		// Offline, the id of the inserted check-out row, cast to int, becomes a queue entry of
		// type 1.
		if(!NetworkHelper.isNetworkConnected(getActivity())){
			previousQueueItem.setWasQueued(true);
			long id = app.dh.insertAttendanceQueueItem(previousQueueItem);
			QueueItem item = new QueueItem(1, (int) id,System.currentTimeMillis());
			app.dh.insertQueueItem(item);
		}else{
			Thread thread = new Thread(new AttendanceQueueUploadTask(this, previousQueueItem));
			thread.start();
		}
		
		// Cleared so refreshUi rebuilds the GPS rows.
		gpsRequested = false;
		refreshUi();
		
	}

	/**
	 * Counts -1 per reminder row and +1 per other row, and is true when a next calendar item
	 * exists and the count is at most zero: an empty list gives 0, [reminder] -1 and [reminder,
	 * class] 0, all true, while [class] gives 1, false. The padding default must parse, as for the
	 * reminder click.
	 */
	final boolean shouldShowReminder(){
		final Date cutOffDate = new Date();
		final long padding = (Long.parseLong((String) app.defaults.get("attendanceStartPadding"))) * 1000;
		final long secondsCalDate = cutOffDate.getTime() - padding;
		final CalendarItem calendarItem = app.dh.getNextCalendarItem(secondsCalDate);
		int activeCount = 0;
		for(CheckInItem item : classItems){
			if(item.type == CheckInItem.CHECK_TYPE_REMINDER){
				activeCount--;
			}else{
				activeCount++;
			}
		}
		return(calendarItem != null && activeCount <= 0);
	
	}

	/**
	 * Takes epoch milliseconds as a string; a null or non-numeric value is printed and gives null.
	 */
	final Date parseTimestamp(String timestamp){
		try{
			long millis = Long.parseLong(timestamp);
			return new Date(millis);
		}catch(Exception e){e.printStackTrace();}
	
		return null;
	}


	 /**
	  * Replaces the whole list with one reminder row for the item getNextCalendarItem returns for
	  * now minus attendanceStartPadding seconds, or leaves it empty when there is none. The
	  * reminder has an empty itemRef and null time text.
	  */
	 final void loadNextClass(){
		 this.classItems.clear();
		
		 Date cutOffDate = new Date(); 
		 long padding = (Long.parseLong((String) app.defaults.get("attendanceStartPadding"))) * 1000;
		 
		 long secondsCalDate = cutOffDate.getTime() - padding;
		
		 
		 CalendarItem calendarItem = app.dh.getNextCalendarItem(secondsCalDate);
		
		 if(calendarItem != null){
			 String desc = calendarItem.getLocAdd1() == null ? "" : calendarItem.getLocAdd1();
			 String eventRef = calendarItem.getEventRef() == null ? "" : calendarItem.getEventRef();
			 CheckInItem reminderItem = new CheckInItem("",calendarItem.getDesc1(),calendarItem.getTeacherName(),desc,null,
					 						CheckInItem.CHECK_TYPE_REMINDER,null,eventRef);
			 reminderItem.setCalendarItem(calendarItem);
			 classItems.add(reminderItem);
		 }else{
			 classItems.clear();
		 }
		 
		 this.adapter.notifyDataSetChanged();
		
	}
	 
	boolean registrationPending = false;
	 
	 
	 /**
	  * With root calendar data already stored, the refresh runs on a new thread through
	  * TimetableRefreshRunnable. Otherwise TTMain runs a startup refresh, and a redirect in its
	  * response opens the reauthorisation screen for the profile type; only this path also checks
	  * the calendar views, reporting through ReauthResponseCallback.
	  */
	 final void refreshTimetable(){
		 if(!isAdded())
			 return;

		 final boolean refreshSynchroneously = (app.dh.getCalendarRootData(app.profileId).size() > 0);

		 if(refreshSynchroneously){
			 Thread thread = new Thread(new TimetableRefreshRunnable(this));
			 thread.start();
			 return;
		 }

		 // Set to the current time and passed as the refresh's to calendar.
		 final Calendar to = Calendar.getInstance();
		 TTMain timeTable = TTMain.INSTANCE;
		 final Function1<TTResponse, Object> callback = new AuthorizedReloadHost(this) {
			 @Override
			 public Object invoke(TTResponse ttResponse) {
				 ttResponse.getReauthRequired();
				 String redirect = ttResponse.getRedirect();
				 if(redirect != null){
					TTService.ProfileType type = TTServiceCreator.getProfileType((cmApp) getContext().getApplicationContext());
					// Ordinal 1 opens the CMAUTH reauthorisation and 0 the SSO one; any other
					// ordinal does nothing.
					switch (type.ordinal()){
						case 1: CMAUTHAuthoriseWebFragment.NavigateToCMAUTHReauth((FragmentHolder) getActivity(),redirect,TTServiceCreator.getAccessId((cmApp) getContext().getApplicationContext()),new AuthorizingRefreshListener(this)); break;
						case 0: SSOAuthoriseWebFragment.NavigateToSSOReauth((FragmentHolder) getActivity(),redirect,null,new AuthorizingRefreshListenerAlt(this));
					}
				 }
				 return null;
			 }
		 };
		 timeTable.timeTableStartupRefresh(getContext(),to,(Function1) callback);
		 timeTable.checkAndRefreshCalendarViews(getContext(),new ReauthResponseCallback(this));
	 }

}
