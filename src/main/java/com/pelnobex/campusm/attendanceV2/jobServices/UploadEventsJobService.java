/*
 * Foreground service that sends attendance check-ins to the server by one of two routes. Started
 * without a "url" extra, it uploads every pending check-in stored locally on a background task and
 * then stops. Started with a check-in url, it reads the event reference and one-time code from the
 * url. It then either waits for an accurate fix from the fused location provider or, for
 * crowd-sourced setups, checks in after ten seconds through DelayedCheckinRunnable. Both routes
 * build the request with getCheckinRequestDataModel, store it as pending and, when online, upload
 * it through uploadPendingEvents on another thread. The url, the location client and callback, and
 * lastLocation are instance state shared by these callbacks.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Student;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequest;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.AttendanceURLHelper;
import com.pelnobex.campusm.attendanceV2.util.BeaconListParser;
import com.pelnobex.campusm.attendanceV2.util.CrowdSourceCheckinSettings;
import com.pelnobex.campusm.attendanceV2.util.GPSCheckinSettings;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadEventsJobService extends Service {
    /**
     * Current location callback. A new one replaces it each time updates start, and it is removed
     * after the first accepted fix and in onDestroy.
     */
    public LocationUpdateCallback mLocationCallBack;
    UploadPendingEventsTask uploadTask;
    /**
     * Set in onCreate and set again in onStartCommand when no url is given.
     */
    cmApp app;
    /**
     * Url from the latest start command. A null intent, as on a sticky restart, keeps the previous
     * value; a non-null intent without the extra sets it to null and selects the pending-upload
     * route.
     */
    String url;


    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    /**
     * Latest fix whose accuracy is strictly between 0 and 50 m. getCheckinRequestDataModel reads
     * it when asked for a live location.
     */
    private Location lastLocation;

    /**
     * Clients can bind, but the binder exposes no methods.
     */
    private final IBinder binder = new UploadEventsJobServiceServiceBind();

    public UploadEventsJobService() {

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class UploadEventsJobServiceServiceBind extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Handler handler = new Handler();
        app = (cmApp) this.getApplication();
        // From Android O the service runs in the foreground with a notification. The notification
        // is posted in onCreate, so it is in place before onStartCommand does any work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, cmApp.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                /**
                 * The foreground notification text comes from the GPS checkin settings
                 */
                GPSCheckinSettings gpsSettings = new GPSCheckinSettings(app);
                // The notification text comes from the GPS check-in settings, while the title is a
                // fixed string resource.
                String notificationTitle = gpsSettings.getGPSCheckinNotificationTitle();


                    Notification notification = new Notification.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.general_notifi_title))
                            .setContentText(notificationTitle)
                            .setContentIntent(pendingIntent)
                            .setChannelId(getString(R.string.default_notification_channel_id))
                            .build();

                    // startForeground needs a non-zero id; one fixed id keeps a single
                    // notification for this service.
                    int notifyID = 1337;
                    startForeground(notifyID, notification);

            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending location updates so the callback cannot run against a destroyed service.
        if (locationClient != null && mLocationCallBack != null) {
            locationClient.removeLocationUpdates(mLocationCallBack);
        }
        super.onDestroy();
    }

    /**
     * Called for each fix delivered by LocationUpdateCallback. Only fixes with accuracy above 0
     * and below 50 m are kept: 12.5 is accepted, while 50.0 and 0.0 are rejected. Once any fix has
     * been kept, the check-in runs. Updates are removed, and a request using lastLocation is built
     * and stored as pending. It is uploaded on a new thread when online, and the service is
     * stopped.
     */
    public void onLocationChangedGoogleServiceCallback(Location location) {

        Dbg.e("Google Location  Update", "Long->" + location.getLongitude() + ", Lat->" + location.getLatitude() + ", Accuracy->" + location.getAccuracy());

        if (location.getAccuracy() < 50.0f && location.getAccuracy() > 0.0f) {
            lastLocation = location;
        }

        if (lastLocation != null) {

            // The code and event reference come from the url field, which holds the url of the
            // latest start command.
            String otc = AttendanceURLHelper.getOTCFromUrl(url);
            String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);

            // Updates are removed before the check-in, so later fixes do not start a second one.
            locationClient.removeLocationUpdates(mLocationCallBack);

            AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(getApplicationContext());
            CalendarItemV2 attendanceEvent = attendanceV2DataHelper.getAttendanceV2CheckinEventByEventRef(eventRef);


            // The location route is always a student check-in (type 0), so no attendee is looked
            // up.
            AttendanceV2Student student = null;

            BeaconListParser beaconListParser = new BeaconListParser(getApplicationContext());
            beaconListParser.setBeaconsList(AttendanceV2Fragment.getBeaconsList());

            ContentValues qrInfoContentValues = new ContentValues();
            qrInfoContentValues.put("checkinType", "0");
            qrInfoContentValues.put("otc", otc);

            // Passing true takes coordinates from lastLocation, with precision rounded to whole
            // metres: 12.6 becomes "13".
            CheckinRequestDataModel checkinRequestDataModel = getCheckinRequestDataModel(attendanceEvent, student, qrInfoContentValues, true);
            boolean networkAvailable = NetworkHelper.isNetworkConnected(app.getApplicationContext());

            // Set after the builder, this replaces the isOffline value the builder copied from the
            // stored event.
            if (networkAvailable) {
                checkinRequestDataModel.setIsOffline("false");
            } else {
                checkinRequestDataModel.setIsOffline("true");
            }

            checkinRequestDataModel.setBeaconInfo(beaconListParser.getBeaconData());

            // Stored as pending before any upload, so an offline check-in is retried by a later
            // start without a url.
            attendanceV2DataHelper.updateCheckinStatusForStudent(checkinRequestDataModel, "pending");

            if (networkAvailable) {
                /**
                 * if network is available, try to upload the attendance event
                 */
                Thread uploadPendingEventThread = new Thread(new UploadEventsRunnable(this, checkinRequestDataModel));
                uploadPendingEventThread.start();
            }

            // Runs at once without waiting for the upload thread; uploadPendingEvents calls
            // stopSelf again when it finishes, because a model is passed to it.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            url = intent.getStringExtra("url");
        }
        /**
         * Without a url, upload the pending checkin events
         */
        if (url == null) {
            app = (cmApp) this.getApplication();
            if (app != null) {
                // The task uploads off the main thread and calls stopSelf in onPostExecute once
                // every pending row has been tried.
                uploadTask = new UploadPendingEventsTask();
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {

            try {

                // The url is parsed inside the try, so a malformed url is only logged.
                String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);
                String otc = AttendanceURLHelper.getOTCFromUrl(url);

                GPSCheckinSettings gpsSettings = new GPSCheckinSettings(app);
                CrowdSourceCheckinSettings crowdSourceCheckinSettings = new CrowdSourceCheckinSettings(app);

                /**
                 * If geolocation is setup for the app, initiate location update
                 */
                if (gpsSettings.getGeolocationValidate() || gpsSettings.getGeolocationCapture()) {
                    // Location takes precedence: when either GPS flag is set, the crowd-source
                    // settings are not consulted. With neither configured, nothing is scheduled
                    // and the service keeps running.
                    startGoogleServiceLocationUpdates();

                } else if (crowdSourceCheckinSettings.getCrowdSourceValidate() || crowdSourceCheckinSettings.getCrowdSourceCapture()) {

                    /**
                     * if the app is setup for crowd sourcing, check in after 10 seconds
                     * with the beacon data gathered by then
                     */
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // The runnable runs on the main thread after 10000 ms (10 s), so beacon
                    // ranging has that long to collect data.
                    mainHandler.postDelayed(new DelayedCheckinRunnable(this, eventRef, otc), 10000);
                }
            } catch (Exception e) {
                Dbg.e("UploadEventsJobService : handleDelayedCheckin : ", "" + e.getMessage());
            }
        }

        // START_STICKY asks the system to restart a killed service with a null intent, and a null
        // intent leaves url as it was.
        return START_STICKY;
    }

    /**
     * Requests high accuracy location updates from Google Play services
     */
    protected void startGoogleServiceLocationUpdates() {
        // Asks for high-accuracy fixes every 5 s, but accepts them as often as every 1 s when
        // other requests supply them.
        this.locationRequest = new LocationRequest();
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        this.locationRequest.setInterval(5000);
        this.locationRequest.setFastestInterval(1000);

        try {
            this.locationClient = LocationServices.getFusedLocationProviderClient(this);
            // Dropping the previous callback keeps a second url start from leaving two callbacks
            // that each trigger a check-in.
            if (this.mLocationCallBack != null) {
                this.locationClient.removeLocationUpdates(this.mLocationCallBack);
            }
            this.mLocationCallBack = new LocationUpdateCallback();
            // Callbacks are delivered on the calling thread's looper, which is the main looper
            // when this is reached from onStartCommand. Without location permission a
            // SecurityException is logged and no check-in follows.
            this.locationClient.requestLocationUpdates(this.locationRequest, this.mLocationCallBack, Looper.myLooper());

        } catch (SecurityException e) {
            Dbg.e("UploadEventsJobService : startGoogleServiceLocationUpdates : ", "" + e.getMessage());
        }
    }

    private class LocationUpdateCallback extends LocationCallback {

        @Override
        public void onLocationResult(LocationResult locationResult) {

            Location deviceLocation = locationResult.getLastLocation();
            onLocationChangedGoogleServiceCallback(deviceLocation);
        }
    }

    /**
     * Broadcasts the stop-ranging action to whatever ranges beacons; it needs app to be set.
     */
    public void stopRangingBeacons(){
        Intent okButtonIntent = new Intent();
        okButtonIntent.setAction("com.pelnobex.campusm.ACTION_STOP_RANGING_BEACONS");
        app.getApplicationContext().sendBroadcast(okButtonIntent);
    }

    /**
     * Background task for the pending-upload route; passing a null model makes each row's request
     * be rebuilt from its stored event.
     */
    class UploadPendingEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            uploadPendingEvents(UploadEventsJobService.this,null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            stopSelf();
        }
    }

    /**
     * Walks every row returned by getAttendanceV2CheckinEventByPendingStatus, sends one blocking
     * request per row and updates the row's stored status from the reply. With a null model, each
     * request is rebuilt from the stored row. A non-null model is sent for every row instead, and
     * it also makes this method stop the service at the end. Any exception ends the loop, leaves
     * the remaining rows untouched and is only logged.
     */
    static void uploadPendingEvents(UploadEventsJobService service, CheckinRequestDataModel checkinRequestDataModel) {
        try {
            Context appContext = service.getApplicationContext();
            // The cast requires the application context to be a cmApp.
            cmApp app = (cmApp) appContext;

            AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(appContext);

            ArrayList<CalendarItemV2> attendancePendingEvents = attendanceV2DataHelper.getAttendanceV2CheckinEventByPendingStatus();

            for (CalendarItemV2 attendanceEvent : attendancePendingEvents) {

                // The type is stored as a string; a value that is not numeric throws here and ends
                // the whole loop.
                int checkinType = Integer.parseInt(attendanceEvent.getCheckinType());

                AttendanceV2Student student = null;

                // Type 1 rows carry a student email, and the attendee is looked up so the request
                // can carry that student's personId.
                if (checkinType == 1) {
                    student = attendanceV2DataHelper.getAttendeeDetailsByEventRefAndEmail(attendanceEvent.getEventRef(), attendanceEvent.getStud_email());
                }

                ContentValues qrInfoContentValues = new ContentValues();
                qrInfoContentValues.put("eventRef", attendanceEvent.getEventRef());
                qrInfoContentValues.put("stud_email", attendanceEvent.getStud_email());
                // Stored here as an integer, while the url routes store the string "0";
                // getAsInteger reads both.
                qrInfoContentValues.put("checkinType", checkinType);
                qrInfoContentValues.put("otc", attendanceEvent.getOtc());

                CheckinRequestDataModel eventRequestDataModel;
                if(checkinRequestDataModel==null)
                    eventRequestDataModel = service.getCheckinRequestDataModel(attendanceEvent,student, qrInfoContentValues, false);
                else
                    eventRequestDataModel = checkinRequestDataModel;

                CheckinRequest checkinRequest = new CheckinRequest();
                ServiceConnect serviceConnect = checkinRequest.getServiceConnectInstanceForCheckin(eventRequestDataModel, app);
                HashMap<String, Object> responseHashMap = serviceConnect.callService();

                // No answer (ServiceConnect's client fault) leaves the row as stored (pending or
                // pendingAbsence) so it is retried; a server answer without CheckinReturnStatus
                // (returnStatus E, e.g. a wrong code) clears the status; a non-S type leaves the row.
                if(responseHashMap.containsKey("CheckinReturnStatus")) {
                    HashMap checkinEntries = (HashMap) responseHashMap.get("CheckinReturnStatus");
                    if (checkinEntries.containsKey("type")) {
                        String resultStatus = (String) checkinEntries.get("type");

                        if (resultStatus.equals("S")) {
                            /**
                             * get the checkinStatus
                             */
                            if (checkinEntries.containsKey("checkinStatus")) {
                                String checkinStatus = (String) checkinEntries.get("checkinStatus");
                                // Type 0 updates the student row, and any other type updates the
                                // lecturer check-in row.
                                if (checkinType == 0) {
                                    attendanceV2DataHelper.updateCheckinStatusForStudent(eventRequestDataModel, checkinStatus);
                                } else {
                                    attendanceV2DataHelper.updateCheckinStatusForLecturerCheckin(eventRequestDataModel, checkinStatus);
                                }
                            }
                        }
                    }
                } else if (!"Client".equals(responseHashMap.get("faultcode"))) {
                    if (checkinType == 0) {
                        attendanceV2DataHelper.updateCheckinStatusForStudent(eventRequestDataModel, null);
                    } else {
                        attendanceV2DataHelper.updateCheckinStatusForLecturerCheckin(eventRequestDataModel, null);
                    }
                }
            }
        } catch (Exception e) {
            Dbg.e("UploadEventsJobService : uploadPendingEvents", "" + e.getMessage());
        }

        // Only the url routes pass a model, so only they stop the service here; the pending-task
        // route stops in onPostExecute instead.
        if (checkinRequestDataModel != null) {
            /**
             * stop the service
             */
            service.stopSelf();
        }
    }

    /**
     * Builds a check-in request from the event row, an optional attendee and the qr values
     * "stud_email", "checkinType" and "otc". The fetchLastGoogleServiceUpdate flag chooses the
     * location source. If an exception is thrown before the model is created, null is returned;
     * for example, qr values without "checkinType" fail to unbox. A later exception returns a
     * partly filled model.
     */
    final CheckinRequestDataModel getCheckinRequestDataModel(CalendarItemV2 attendanceEvent,AttendanceV2Student student, ContentValues qrInfoContentValues, Boolean fetchLastGoogleServiceUpdate) {
        CheckinRequestDataModel checkinRequestDataModel = null;
        cmApp app = (cmApp) this.getApplicationContext();
        // Stays -1 when qrInfoContentValues is null, so neither the type 0 nor the type 1 fields
        // are set, and "-1" is sent as the check-in type.
        int checkinType = -1;
        String studentEmail = "";
        String otc = "";

        try {
            if (qrInfoContentValues != null) {
                studentEmail = qrInfoContentValues.getAsString("stud_email");
                checkinType = qrInfoContentValues.getAsInteger("checkinType");
                otc = qrInfoContentValues.getAsString("otc");
            }

            long deviceTime = System.currentTimeMillis();
            checkinRequestDataModel = new CheckinRequestDataModel();
            checkinRequestDataModel.setPersonId(app.personId);
            if (checkinType == 1) {
                // For type 1 without a stored attendee the student is sent by email alone.
                if(student != null && student.getPersonId()!=null && !student.getPersonId().equals("")) {
                    checkinRequestDataModel.setStudentPersonId(student.getPersonId());
                }
            }
            checkinRequestDataModel.setPassword(app.password);
            checkinRequestDataModel.setEventRef(attendanceEvent.getEventRef());
            // Start and end are sent as epoch milliseconds in string form.
            checkinRequestDataModel.setEventStart(String.valueOf(attendanceEvent.getStart().getTime()));
            checkinRequestDataModel.setEventEnd(String.valueOf(attendanceEvent.getEnd().getTime()));
            checkinRequestDataModel.setEventDesc(attendanceEvent.getDesc1());
            checkinRequestDataModel.setDeviceId(app.deviceToken);
            checkinRequestDataModel.setDeviceTime(DateHelper.getTimeStamp(deviceTime));

            if (!fetchLastGoogleServiceUpdate) {
                // The stored location is used only when latitude, longitude and accuracy are all
                // present. Accuracy is stored as text and rounded, so "7.4" is sent as "7".
                if (attendanceEvent.getLatitude() != null && attendanceEvent.getLongitude() != null && attendanceEvent.getLocationAccuracy() != null) {
                    checkinRequestDataModel.setDeviceLat(String.valueOf(attendanceEvent.getLatitude()));
                    checkinRequestDataModel.setDeviceLong(String.valueOf(attendanceEvent.getLongitude()));
                    checkinRequestDataModel.setDevicePrecision(String.valueOf(Math.round(Float.parseFloat(attendanceEvent.getLocationAccuracy()))));
                }

            } else {
                if (lastLocation != null) {
                    checkinRequestDataModel.setDeviceLat(String.valueOf(lastLocation.getLatitude()));
                    checkinRequestDataModel.setDeviceLong(String.valueOf(lastLocation.getLongitude()));
                    checkinRequestDataModel.setDevicePrecision(String.valueOf(Math.round(lastLocation.getAccuracy())));
                }
            }

            checkinRequestDataModel.setDevicePlatform("android");
            checkinRequestDataModel.setLocationRef(attendanceEvent.getLocAdd1());
            checkinRequestDataModel.setLocCode(attendanceEvent.getLocCode());
            checkinRequestDataModel.setIpAddress(attendanceEvent.getIpAddress());
            // Copied from the stored event; both url routes overwrite it afterwards with the
            // current network state.
            checkinRequestDataModel.setIsOffline(attendanceEvent.getIsOffline());
            checkinRequestDataModel.setCheckInType(String.valueOf(checkinType));

            if (checkinType == 0) {
                if (otc != null && !otc.equals("")) {
                    checkinRequestDataModel.setOtc(otc);
                }
            }

            if (checkinType == 1) {
                // The stored event's email decides whether the field is set, but the value sent
                // comes from the qr values; the pending-upload route supplies the same email for
                // both.
                if (attendanceEvent.getStud_email() != null && !attendanceEvent.getStud_email().equals("")) {
                    checkinRequestDataModel.setUserEmail(studentEmail);
                }
            }

            /**
             * Checkin timestamp, also part of the data signed with the HMAC
             */
            String checkinTimestamp = String.valueOf(System.currentTimeMillis());
            checkinRequestDataModel.setTimeStamp(checkinTimestamp);
            // The HMAC input holds personId, eventRef, locCode, checkinType and the same timestamp
            // string sent in the request, so both come from this one value.
            ContentValues contentValuesForHMAC = new ContentValues();
            contentValuesForHMAC.put("personId", app.personId);
            contentValuesForHMAC.put("eventRef", attendanceEvent.getEventRef());
            contentValuesForHMAC.put("locCode", attendanceEvent.getLocCode());
            contentValuesForHMAC.put("checkinType", checkinType);
            contentValuesForHMAC.put("timeStamp", checkinTimestamp);
            checkinRequestDataModel.setDataForHMAC(contentValuesForHMAC);
            checkinRequestDataModel.setTeacherEmail(attendanceEvent.getTeacherEmail());
            checkinRequestDataModel.setTeacherName(attendanceEvent.getTeacherName());
            // Boolean.valueOf gives true only for "true" in any letter case and false for anything
            // else.
            if (attendanceEvent.getAttendanceExclude() != null)
                checkinRequestDataModel.setAttendanceExclude(Boolean.valueOf(attendanceEvent.getAttendanceExclude()));
            checkinRequestDataModel.setDesc1(attendanceEvent.getDesc1());
            checkinRequestDataModel.setDesc2(attendanceEvent.getDesc2());
            if (attendanceEvent.getBeaconInfo() != null) {
                checkinRequestDataModel.setBeaconInfo(attendanceEvent.getBeaconInfo());
            } else {
                checkinRequestDataModel.setBeaconInfo(null);
            }
            if (attendanceEvent.getAbsenceReason() != null) {
                checkinRequestDataModel.setAbsenceReason(attendanceEvent.getAbsenceReason());
            }
        } catch (Exception e) {
            // A failure is only logged; the caller receives null or a partly filled model.
            Dbg.e("UploadEventsJobService : getCheckinRequestDataModel : ", "" + e.getMessage());
        }
        return checkinRequestDataModel;
    }
}
