/*
 * Turns beacon sightings into attendance check-ins, server reports and notifications.
 * runBackgroundAttendance is the main path: it reads the auto check-in preference and today's
 * timetable for the beacon from DataHelper. It then either prompts the user to pick among several
 * classes, checks into a single class automatically, or asks with Yes/No actions. An automatic
 * check-in is sent at once when online and is otherwise queued; when the result is 2, a short
 * BeaconBatteryManager scan stores the lowest battery reading of the location's beacons on the
 * item. The static isCheckingIn flag and activeEventRefs list are shared across calls to keep one
 * check-in from running twice.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.receiver.BeaconReceiver;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;
import com.pelnobex.councilm.object.LocationBeacon;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class BeaconHelper {

	/**
	 * Posting with an ID that is already showing replaces that notification, so every call using
	 * NOTIFICATION_ATTENDANCE overwrites the previous one.
	 */
	private static void showNotification(Context con, Notification noti, int notificationId) {
		NotificationManagerCompat mNotificationMgrCompat = NotificationManagerCompat.from(con);
		mNotificationMgrCompat.notify(notificationId, noti);
    }

	/**
	 * Builds an auto-cancelling notification that opens the given intent and shows the full
	 * message when expanded; actions may be null for none.
	 */
	public static Notification createBasicNotification(cmApp app, PendingIntent intent, String title, String message,
													   ArrayList<NotificationCompat.Action> actions) {
		Bitmap largeIcon = null;

		// A failed icon decode is only logged, and the notification is then built without a large
		// icon.
		try {
			largeIcon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);

		NotificationCompat.Builder builder;
		// From Android O notifications need a channel, so the builder gets the app's default
		// channel ID; older releases use the constructor without a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(app, app.getString(R.string.default_notification_channel_id))
					.setContentTitle(title).setContentText(message)
					.setColor(app.getResources().getColor(R.color.sky_blue)).setSmallIcon(R.drawable.ic_noti_calendar)
					.setLights(Color.BLUE, 500, 2000).setContentIntent(intent).setAutoCancel(true).setOngoing(false)
					.setStyle(bigTextStyle).setVisibility(Notification.VISIBILITY_PUBLIC).setPriority(NotificationCompat.PRIORITY_DEFAULT);
		} else {
			builder = new NotificationCompat.Builder(app).setContentTitle(title).setContentText(message)
					.setColor(app.getResources().getColor(R.color.sky_blue)).setSmallIcon(R.drawable.ic_noti_calendar)
					.setLights(Color.BLUE, 500, 2000).setContentIntent(intent).setAutoCancel(true).setOngoing(false)
					.setStyle(bigTextStyle).setVisibility(Notification.VISIBILITY_PUBLIC).setPriority(Notification.PRIORITY_DEFAULT);
		}

		SharedPreferences prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		// Sound is on unless the NOTIFICATION_SOUND preference was saved as false; the URI points
		// at the bundled raw attendance sound.
		boolean soundOn = prefs.getBoolean("NOTIFICATION_SOUND", true);
		if (soundOn) {
			builder.setSound(Uri.parse(new StringBuilder("android.resource://").append(app.getPackageName()).append("/").append(R.raw.attendance_notification_sound).toString()));
		}

		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);

		// Actions become notification buttons in list order.
		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				builder.addAction(action);
			}
		}

		return builder.build();
	}

	/**
	 * Shared notification ID for attendance, also used as a PendingIntent request code below, with
	 * 8 added for the multi-class prompt.
	 */
	public static final int NOTIFICATION_ATTENDANCE = 9920;

	/**
	 * Intent that clears the task and restarts it with FragmentHolder at its root, opened on the
	 * attendance option through the launchCode extra.
	 */
	public static Intent getBeaconIntent(Context con)
	{
		Intent i = new Intent(con, FragmentHolder.class);
		i = Intent.makeRestartActivityTask(i.getComponent());
		i.putExtra("launchCode", ActionBroker.MENU_OPTION_ATTENDANCE);

		return i;
	}

	/**
	 * Returns each distinct uuid_major pair among the profile's beacon positions in first-seen
	 * order; rows (A, 1, minor 5) and (A, 1, minor 6) give the single entry "A_1". A missing field
	 * appears as "null" in the string.
	 */
	public static ArrayList<String> getUniqueRegions(Context con) {
		cmApp app = (cmApp) con.getApplicationContext();

		ArrayList<HashMap<String, String>> beacons = app.dh.getAllPositionsWithBeacons(app.profileId);
		ArrayList<String> regions = new ArrayList<String>();

		for (HashMap<String, String> beacon : beacons) {
			String re = beacon.get("uuid") + "_" + beacon.get("major");

			if (!regions.contains(re))
				regions.add(re);
		}

		return regions;
	}

	/**
	 * Posts the points-of-interest notification; tapping it broadcasts to BeaconReceiver with the
	 * location reference in the locRef extra.
	 */
	public static void handleTouchpoint(Context con, String location) {
		Intent i = new Intent(con, BeaconReceiver.class);
		i.setAction("com.pelnobex.campusm.barcelona.TOUCHPOINT");
		i.putExtra("locRef", location);

		PendingIntent pI = PendingIntent.getBroadcast(con, 2727, i, Intent.FLAG_ACTIVITY_NEW_TASK);

		Notification notification = null;

		Uri soundUri = null;

		// soundUri stays null when the preference turns sound off.
		SharedPreferences prefs = con.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		boolean soundOn = prefs.getBoolean("NOTIFICATION_SOUND", true);

		if (soundOn) {
			soundUri = Uri.parse(new StringBuilder("android.resource://").append(con.getPackageName()).append("/").append(R.raw.attendance_notification_sound).toString());
		}

		// Android O and later use the framework builder with the default channel; earlier releases
		// build a big-text compat notification with the same title and text.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			notification = new Notification.Builder(con, con.getString(R.string.default_notification_channel_id))
					.setTicker(DataHelper.getDatabaseString(con.getString(R.string.lp_tap_to_see_poi)))
					.setSmallIcon(R.drawable.ic_noti_ibeacon)
					.setLargeIcon(BitmapFactory.decodeResource(con.getResources(), R.drawable.ic_launcher))
					.setContentTitle(DataHelper.getDatabaseString(con.getString(R.string.lp_points_of_interest)))
					.setContentText(DataHelper.getDatabaseString(con.getString(R.string.lp_tap_to_see_poi)))
					.setContentIntent(pI)
					.setAutoCancel(true)
					.setSound(soundUri)
					.setChannelId(con.getString(R.string.default_notification_channel_id))
					.build();
		}
		else {
			notification = new NotificationCompat.BigTextStyle(
					new NotificationCompat.Builder(con)
							.setTicker(DataHelper.getDatabaseString(con.getString(R.string.lp_points_of_interest)))
							.setSmallIcon(R.drawable.ic_notification_)
							.setLargeIcon(BitmapFactory.decodeResource(con.getResources(), R.drawable.ic_launcher))
							.setContentTitle(DataHelper.getDatabaseString(con.getString(R.string.lp_points_of_interest)))
							.setContentText(DataHelper.getDatabaseString(con.getString(R.string.lp_tap_to_see_poi)))
							.setContentIntent(pI)
							.setSound(soundUri)
							.setAutoCancel(true)
							.setPriority(NotificationCompat.PRIORITY_DEFAULT))
					.setBigContentTitle(DataHelper.getDatabaseString(con.getString(R.string.lp_points_of_interest)))
					.bigText(DataHelper.getDatabaseString(con.getString(R.string.lp_tap_to_see_poi)))
					.build();
		}

		// The fixed ID 87121 means a new touchpoint replaces any one still showing.
		showNotification(con, notification, 87121);
	}

	/**
	 * True while an automatic check-in is being sent or stored; runBackgroundAttendance returns
	 * early while it is set.
	 */
	public static boolean isCheckingIn = false;
	/**
	 * Event references whose single-class handling is under way; each is added before handling and
	 * removed at the end, so a repeat sighting for the same event is dropped meanwhile.
	 */
	private static ArrayList<String> activeEventRefs = new ArrayList<String>();

	/**
	 * Reports entry into a beacon region to the ENTERBEACONREGION service without blocking the
	 * caller. The try covers only creating and starting the thread; anything thrown inside run
	 * happens on the new thread.
	 */
	public static void handleWebservice(final Context con, final LocationBeacon beacon) {
		try {
			Thread uploadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					cmApp app = (cmApp) con.getApplicationContext();
					HashMap<String,String> serviceDetails = app.getDetailsForService("ENTERBEACONREGION");

					ServiceConnect sc = new ServiceConnect();
					Document doc = DocumentHelper.createDocument();

					String namespace = "http://campusm.gw.com/campusm";
					// The root element sits in the service namespace, and every child below is
					// added under it.
					QName q = new QName("enterBeaconRegionRequest", new Namespace("",namespace));
					Element payloadRootNode = doc.addElement(q);

					// Location fields stay empty strings when no current location is known;
					// accuracy is cut to whole metres.
					String longitude = "";
					String latitude = "";
					String accuracy = "";
					if (cmApp.currentLocation != null){
						latitude = String.valueOf(cmApp.currentLocation.getLatitude());
						longitude = String.valueOf(cmApp.currentLocation.getLongitude());
						accuracy = String.valueOf((int) cmApp.currentLocation.getAccuracy());
					}

					String username="";
					String password="";
					// Missing credentials, or a missing username or password entry, fall back to
					// empty strings.
					HashMap<String,String> credentials = app.getCredentialsForService("ENTERBEACONREGION");

					if (credentials!=null){
						if (credentials.get("username")!=null)
							username = credentials.get("username");
						if (credentials.get("password")!=null)
							password = credentials.get("password");
					}
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "username", username);
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "password", password);
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "email", app.email);
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "UUID",beacon.getBeaconUuid());
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "major",beacon.getBeaconMajor());
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "minor",beacon.getBeaconMinor());
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "locRef",beacon.getLocRef());
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "longitude", longitude);
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "latitude", latitude);
					NetworkHelper.createdom4jElementWithContent(payloadRootNode, "accuracy", accuracy);
					// Each recent profile description becomes one profile child; with no recent
					// manager the profiles element is sent empty.
					Element profilesNode = payloadRootNode.addElement("profiles");

					RecentManager rm = app.getRecentManager();
					if (rm != null && rm.getAllRecentProfiles() != null){
						for(RecentProfile rp : rm.getAllRecentProfiles()){
							NetworkHelper.createdom4jElementWithContent(profilesNode, "profile",rp.getDesc());
						}
					}

					sc.app = app;
					sc.dom4jpayload = doc; //we now set the payload

					//network details
					sc.proxyAddress = serviceDetails.get("proxyAddress");
					sc.proxyKey = serviceDetails.get("proxyKey");
					sc.proxyUrl = serviceDetails.get("proxyUrl");
					sc.uniProxy = false;
					// Basic auth is set only when both user and password are configured.
					if (serviceDetails.get("authUser") != null && serviceDetails.get("authPass") != null) {
						sc.basicAuthUser = serviceDetails.get("authUser");
						sc.basicAuthPassword = serviceDetails.get("authPass");
					}

					sc.url = serviceDetails.get("serviceURL");

					// The call runs synchronously on this thread; a faultstring in the result is
					// only logged.
					HashMap<String, Object> results = sc.callService();
					if (results != null && results.get("faultstring") != null) {
						Dbg.e("BEACON-WEBSERVICE", new StringBuilder("Error! Message: ").append(results.get("faultstring")).toString());
					}
				}
			});

			uploadThread.start();
		} catch (Exception ex) {
			Dbg.e("BeaconHelper : handleWebservice : ", "" + ex.getMessage());
		}


	}

	/**
	 * Handles a sighting of a beacon for the current profile. With several classes today for this
	 * beacon it posts one pick-a-class prompt; with one class it either checks in automatically
	 * (preference 1) or posts a Yes/No prompt.
	 */
	public static void runBackgroundAttendance(Context con, LocationBeacon beacon) {
		if (isCheckingIn) {
			Dbg.e("BEACON","Background Attendance: Already checking in, aborting.");
			return;
		}

		Dbg.e("BEACON", "Running attendance against Beacon: " + beacon.getBeaconUuid() + ", " + beacon.getBeaconMajor() + ", " + beacon.getBeaconMinor());
		// -1 means no stored preference; only 1 enables automatic check-in below.
		int autoCheckin = -1;

		cmApp app = (cmApp) con.getApplicationContext();
		DataHelper dh = app.dh;
		AttendanceAutoCheckInPreference pref = dh.getAttendanceAutoCheckInPreference(app.profileId);
		if (pref != null)
			autoCheckin = pref.getPreference();

		HashMap<String,String> startupData = dh.getStartupData(app.profileId);

		// A server value of false here is only logged, and processing carries on.
		if (startupData != null && startupData.get("isPushTTCheckin") != null) {
			if (startupData.get("isPushTTCheckin").equalsIgnoreCase("false")) {
				Dbg.e("BEACON", "Device is not authorized according to the server");
			}
		}

		// An open check-in for the profile stops all handling, so no second class is started over
		// it.
		AttendanceQueueItem item = dh.getCurrentlyCheckedInQueueItem(app.profileId);
		if(item != null){
			Dbg.e("BEACON", "Currently checked in, cannot continue");
			return;
		}

		// Rows are read below for the keys eventRef, start, end, locCode and desc1.
		ArrayList<HashMap<String,String>> timetableToday = dh.getTimetableDataForBeacon(app.profileId, beacon.getBeaconUuid(), beacon.getBeaconMajor(), beacon.getBeaconMinor(), true);

		// With no timetable rows for this beacon today, the method ends without notifying.
		if (timetableToday.size() > 0) {
			// Rows without an eventRef are left out, so eventRefs may be shorter than
			// timetableToday.
			ArrayList<String> eventRefs = new ArrayList<String>();
			for (HashMap<String, String> timetableItem : timetableToday) {
				if (timetableItem.containsKey("eventRef"))
					eventRefs.add(timetableItem.get("eventRef"));
			}

			// One flag covers the whole list of events.
			boolean notified = dh.hasNotifiedForEventRefs(eventRefs);

			// With two or more classes the user must choose, so only a generic prompt is posted,
			// and only when none of these events was notified yet.
			if (timetableToday.size() > 1) {

				if (!notified) {
					// Request code NOTIFICATION_ATTENDANCE + 8 keeps this intent apart from the
					// single-class ones, and FLAG_CANCEL_CURRENT replaces any earlier one.
					PendingIntent pI = PendingIntent.getActivity(app, BeaconHelper.NOTIFICATION_ATTENDANCE + 8, getBeaconIntent(con), PendingIntent.FLAG_CANCEL_CURRENT);

					String title = DataHelper.getDatabaseString(con.getString(R.string.lp_check_into_your_class));
					String message = DataHelper.getDatabaseString(con.getString(R.string.lp_select_class_you_are_attending));

					Notification noti = BeaconHelper.createBasicNotification(app, pI, title, message, null);
					BeaconHelper.showNotification(con, noti, BeaconHelper.NOTIFICATION_ATTENDANCE);
					Dbg.e("BEACON", "Notification sent!");
				} else {
					Dbg.e("BEACON", "Push has already been sent. Terminating.");
					return;
				}

				// Marks as notified only the events running now (start before now, end after now),
				// so the prompt is not repeated for them; times that fail to parse stay 0, and
				// that event is not marked.
				for (HashMap<String, String> timetableItem : timetableToday) {
					long startTime = 0;
					long endTime = 0;

					try {
						startTime = Long.parseLong(timetableItem.get("start"));
						endTime = Long.parseLong(timetableItem.get("end"));
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}


					if (startTime < System.currentTimeMillis() && endTime > System.currentTimeMillis()) {
						dh.setNotifiedEventRef(timetableItem.get("eventRef"), System.currentTimeMillis());
					}
				}

			}
			else {
				String eventRef = eventRefs.get(0);

				// A second sighting for the same event while the first is still being handled is
				// dropped.
				if (activeEventRefs.contains(eventRef)) {
					Dbg.e("BEACON", "Currently dealing with this eventRef, cancelling");
					return;
				}
				else
					activeEventRefs.add(eventRef);


				// Collapses the preference to a flag: 1 stays 1, and -1 (no preference) or any
				// other value becomes 0.
				autoCheckin = (autoCheckin == 1 ? 1 : 0);

				// The event is marked notified before either branch, whatever the outcome.
				dh.setNotifiedEventRef(eventRef, System.currentTimeMillis());

				HashMap<String,String> classToAttend = timetableToday.get(0);
				// The class location is looked up by its locCode; its desc becomes the place name
				// on the queued item.
				HashMap<String,Object> positionOfClass = dh.getLocationFromLocRef(app.profileId, classToAttend.get("locCode"));



				if (autoCheckin == 1) {

					// Coordinates default to 0 and accuracy to -1 when no location is known.
					double latitude = 0;
					double longitude = 0;
					int accuracy = -1;

					if (cmApp.currentLocation != null) {
						latitude = cmApp.currentLocation.getLatitude();
						longitude = cmApp.currentLocation.getLongitude();
						accuracy = (int) cmApp.currentLocation.getAccuracy();
					}

					long start = 0;
					long end = 0;

					try {
						start = Long.parseLong(classToAttend.get("start"));
						end = Long.parseLong(classToAttend.get("end"));
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}

					String desc1 = classToAttend.get("desc1");

					AttendanceQueueItem checkInQueueItem = new AttendanceQueueItem(app.profileId, app.personId, cmApp.getOrgCode(app), 1, System.currentTimeMillis(), 1, classToAttend.get("locCode"), app.deviceToken, latitude, longitude, classToAttend.get("eventRef"), start, end, desc1, false, true, end, accuracy, desc1, (String) positionOfClass.get("desc"), start, end, false, 0, "");

					// The flag is checked again right before it is set; it is cleared after the
					// item is stored and before the notification is posted.
					if (isCheckingIn)
						return;

					isCheckingIn = true;
					// 2 is kept when offline; otherwise the service result decides. Below, 1
					// counts as uploaded and any other value as queued.
					int result = 2;
					if (NetworkHelper.isNetworkConnected(con)) {
						// Sends the check-in payload synchronously, and its return code picks the
						// path below.
						result = BeaconServiceHelper.sendCheckInOutServicePayload(con, checkInQueueItem);
					}

					if (result == 2) {
						// For a result of 2, this scans for three seconds on the calling thread so
						// advertisements can fill the battery map before it is read.
						BeaconBatteryManager bbm = new BeaconBatteryManager(con);
						bbm.startScan();

						try {
							Thread.sleep(3000);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}

						// Finds the beacons assigned to the class location by uuid, major and
						// minor, so their readings can be looked up.
						HashMap<String, Object> hm = app.dh.getLocationFromLocRef(checkInQueueItem.getProfileId(), checkInQueueItem.getLocationRef());
						String uuid = (String) hm.get("beaconUdid");
						String major = (String) hm.get("beaconMajor");
						String minor = (String) hm.get("beaconMinor");

						ArrayList<String> beaconIds = app.dh.getBeaconID(checkInQueueItem.getProfileId(), uuid, major, minor);
						// Keeps the lowest reading and its beacon; readings 80 and 45 give 45.
						// With no reading, 110 and an empty ID are stored.
						int minimumBattery = 110;
						String lowestBeaconId = "";

						for (String beaconID : beaconIds) {
							BeaconBatteryData bbd = bbm.getBatteryData(beaconID);
							if (bbd != null) {
								try {
									// Readings are stored as strings; those that fail to parse are
									// skipped.
									int val = Integer.parseInt(bbd.getBatteryValue());
									if (minimumBattery > val) {
										minimumBattery = val;
										lowestBeaconId = beaconID;
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}

						// The scan stops only after every reading has been read.
						bbm.stopScan();

						checkInQueueItem.setBatteryLevel(minimumBattery);
						checkInQueueItem.setBeaconID(lowestBeaconId);

					}

					// Result 1 marks the item uploaded; any other value marks it queued.
					checkInQueueItem.setUploaded((result == 1));
					checkInQueueItem.setWasQueued(!(result == 1));
					// The returned row ID is cast to int and reused as the item's ID and as the
					// queue entry's reference.
					int queueItemId = (int) app.dh.insertAttendanceQueueItem(checkInQueueItem);

					// Only result 2 adds a retry queue entry.
					if (result == 2) {
						QueueItem queueItem = new QueueItem(1, queueItemId, System.currentTimeMillis());
						app.dh.insertQueueItem(queueItem);
					}

					checkInQueueItem.setId(queueItemId);

					isCheckingIn = false;

					// FLAG_CANCEL_CURRENT replaces any earlier attendance tap intent with one for
					// this check-in.
					PendingIntent pI = PendingIntent.getActivity(con, BeaconHelper.NOTIFICATION_ATTENDANCE, getBeaconIntent(con), PendingIntent.FLAG_CANCEL_CURRENT);
					Notification noti = null;

					if (result == 1) {
						// The placeholders in braces are passed together with the item to
						// DataHelper.getATMString.
						String message = DataHelper.getATMString("Your attendance has been registered for {startTime} - {endTime} {place}", checkInQueueItem, app);
						noti = BeaconHelper.createBasicNotification(app, pI, checkInQueueItem.getCalendarTitle(), message, null);
					}
					else {
						dh.insertAttendanceQueueItem(checkInQueueItem);
						String message = DataHelper.getATMString("No internet connection, but attendance has been recorded and will be updated automatically when internet connection becomes available", checkInQueueItem, app);
						noti = BeaconHelper.createBasicNotification(app, pI, checkInQueueItem.getCalendarTitle(), message, null);
					}

					// Sent within the app after every automatic check-in, whether uploaded or
					// queued.
					Intent specialIntent = new Intent("_checkinChange");
					LocalBroadcastManager.getInstance(con).sendBroadcast(specialIntent);

					if (noti != null) {
						BeaconHelper.showNotification(con, noti, BeaconHelper.NOTIFICATION_ATTENDANCE);
						Dbg.e("BEACON", "Notification posted!");
					}

				}
				else {
					// Without auto check-in, the user confirms through Yes/No broadcast actions
					// that carry the eventRef.
					Dbg.e("BEACON", "Auto check in inactive!");
					String place = "";

					if (positionOfClass != null) {
						place = positionOfClass.get("desc") + " - ";
					}


					PendingIntent pI = PendingIntent.getActivity(con, BeaconHelper.NOTIFICATION_ATTENDANCE, getBeaconIntent(con), PendingIntent.FLAG_UPDATE_CURRENT);

					Intent iYes = new Intent("com.pelnobex.campusm.barcelona.ATTENDANCE_CHECKIN");
					iYes.putExtra("eventRef", classToAttend.get("eventRef"));

					Intent iNo = new Intent("com.pelnobex.campusm.barcelona.ATTENDANCE_IGNORE");
					iNo.putExtra("eventRef", classToAttend.get("eventRef"));

					// Both use request code NOTIFICATION_ATTENDANCE but differ in action, so they
					// stay separate pending intents, and FLAG_UPDATE_CURRENT refreshes the
					// eventRef extra.
					PendingIntent pIYes = PendingIntent.getBroadcast(con, BeaconHelper.NOTIFICATION_ATTENDANCE, iYes, PendingIntent.FLAG_UPDATE_CURRENT);
					PendingIntent pINo = PendingIntent.getBroadcast(con, BeaconHelper.NOTIFICATION_ATTENDANCE, iNo, PendingIntent.FLAG_UPDATE_CURRENT);

					ArrayList<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
					actions.add(new NotificationCompat.Action(R.drawable.ic_noti_accept, DataHelper.getDatabaseString(con.getString(R.string.lp_Yes)), pIYes));
					actions.add(new NotificationCompat.Action(R.drawable.ic_noti_decline, DataHelper.getDatabaseString(con.getString(R.string.lp_No)), pINo));

					// The message is filled from the class's timetable row rather than from a
					// queue item.
					String message = DataHelper.getATMString("Would you like to record your attendance for {startTime} - {endTime} {place}", classToAttend, app);

					// The title is the localized check-in label; tapping the body opens attendance
					// through pI.
					Notification noti = BeaconHelper.createBasicNotification(app, pI, DataHelper.getDatabaseString(con.getString(R.string.lp_CheckIn)), message, actions);

					BeaconHelper.showNotification(con, noti, BeaconHelper.NOTIFICATION_ATTENDANCE);
					Dbg.e("BEACON", "Notification posted!");
				}

				// Releases the eventRef so a later sighting of the same event can be handled
				// again.
				activeEventRefs.remove(eventRef);

			}

		}
	}
}
