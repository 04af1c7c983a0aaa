/*
 * Intercepts the URLs raised by an attendance web page and handles them in native code: calendar
 * refreshes, student and lecturer check-ins, student-list downloads, usage logging and other app
 * actions. Each page update is pushed back by turning locally generated JSON into a _mawiSetState
 * call run in the WebView. A check-in is built into a CheckinRequestDataModel from the local event
 * tables. It is sent on a worker thread when the device is online, or saved as a pending status
 * when it is not. Student check-ins may first need location permission and a location-settings
 * check, depending on the static validate and capture flags. Two semaphores and the static
 * fetching flags of AttendanceV2Fragment keep calendar refreshes and screen redraws from
 * overlapping.
 */
package com.pelnobex.campusm.attendanceV2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.jobServices.CheckinHistoryCacher;
import com.pelnobex.campusm.attendanceV2.jobServices.DownloadStudentListJobService;
import com.pelnobex.campusm.attendanceV2.jobServices.UploadEventsJobService;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequest;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.AttendanceURLHelper;
import com.pelnobex.campusm.attendanceV2.util.AttendanceV2JSONDataGenerator;
import com.pelnobex.campusm.attendanceV2.util.CrowdSourceCheckinSettings;
import com.pelnobex.campusm.attendanceV2.util.GPSCheckinSettings;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/**
 * @description This Class is the custom WebViewClient for Attendance V2 - this
 *              manages calls to the UI
 */
public class AttendanceV2WebViewClient extends WebViewClient {
    private static final String TAG = AttendanceV2WebViewClient.class.getSimpleName();
    /**
     * Passed to startResolutionForResult, so the hosting activity gets the result of the
     * location-settings dialog under this request code.
     */
    public static final int ATM2_LOCATION_SERVICE_REQUEST_CODE = 5003;
    /**
     * Check-in type strings, compared with CheckinRequestDataModel.getCheckInType();
     * buildCheckinRequestDataModel reads the same values back as integers 1 and 0.
     */
    public static final String LECTURER_CHECKIN_TYPE = "1";
    public static final String STUDENT_CHECKIN_TYPE = "0";
    /**
     * Shared-preference key for a one-shot flag. In capture-only mode it lets the
     * location-settings resolution dialog show once, and checkLocationSettingAndHandleCheckin
     * clears it when doing so.
     */
    public static final String CHECK_LOCATION_SETTING_FOR_GPSCAPTURE = "check_location_setting_for_gpscapture";
    /**
     * Shared-preference key. When true, a capture-only student check-in without permission asks
     * for location permission once, and the flag is cleared before asking.
     */
    public static final String PERMISSION_TO_CAPTURE_LOCATION = "_permission_to_capture_location";
    /**
     * Lecturer check-ins whose eventRef starts with this prefix are ad hoc events. They are not
     * looked up locally; their details come from the URL itself.
     */
    public static final String ADHOC_EVENT_PREFIX = "AH";

    /**
     * updateScreen and stopRefreshingCalendar compare this with "student"; any other value is
     * treated as a lecturer.
     */
    String userType = ""; // this can be lecturer or student
    private WebView webView;
    private cmApp app = null;
    private Context appContext = null;
    Activity activity = null;
    AttendanceV2DataHelper dataHelper;
    /**
     * Computed once, when the client is created, from the week-view range around that moment.
     * Later refreshes and staleness checks all use this same range.
     */
    Pair<Calendar, Calendar> dateRange = TTMain.INSTANCE.getRangeForWeekView(Calendar.getInstance());
    private GPSCheckinSettings gpsSettings;
    private CrowdSourceCheckinSettings crowdSourceSettings;

    private Handler handler;
    /**
     * Static, so every instance shares them, and each constructor call overwrites them with the
     * current settings. They decide which location and Bluetooth steps a student check-in goes
     * through.
     */
    public static boolean GPS_VALIDATE = false, GPS_CAPTURE = false;
    public static boolean CROWDSOURCE_VALIDATE = false, CROWDSOURCE_CAPTURE = false;
    private long refreshStartTime = 0;
    /**
     * Each has one permit and is taken with tryAcquire. A second refresh or redraw that starts
     * while one is already running is dropped rather than queued.
     */
    private Semaphore calendarLock = new Semaphore(1), screenLock = new Semaphore(1);

    public AttendanceV2WebViewClient(WebView webView, cmApp app, Activity activity,
                                     String userType) {
        this.webView = webView;
        this.app = app;
        // The data helper and the settings objects are built from the application context, so they
        // do not keep the activity alive.
        this.dataHelper = new AttendanceV2DataHelper(this.app.getApplicationContext());
        this.activity = activity;
        this.appContext = app.getApplicationContext();
        this.userType = userType;

        this.gpsSettings = new GPSCheckinSettings(this.app);
        this.crowdSourceSettings = new CrowdSourceCheckinSettings(this.app);
        // The no-argument Handler binds to the Looper of the constructing thread, which must have
        // one. The refresh start and stop runnables are posted to it.
        this.handler = new Handler();
        // Assigned through this, but these fields are static. So the flags of the most recently
        // built client apply everywhere.
        this.GPS_VALIDATE = this.gpsSettings.getGeolocationValidate();
        this.GPS_CAPTURE = this.gpsSettings.getGeolocationCapture();
        this.CROWDSOURCE_VALIDATE = this.crowdSourceSettings.getCrowdSourceValidate();
        this.CROWDSOURCE_CAPTURE = this.crowdSourceSettings.getCrowdSourceCapture();
    }

    /**
     * Sends a check-in if the device is online; otherwise it records it locally so it can be sent
     * later. Any exception, such as a null model in the offline branch, is only logged.
     */
    private void handleCheckinRequest(final CheckinRequestDataModel requestModel) {
        try {
            final cmApp app = this.app;
            // The network call runs on its own thread, because the service call is made
            // synchronously inside sendCheckinRequest and must not block the UI thread.
            if (NetworkHelper.isNetworkConnected(app.getApplicationContext())) {
                final CheckinRequestDataModel model = requestModel;
                Runnable myThread = new Runnable() {
                    public void run() {
                        sendCheckinRequest(AttendanceV2WebViewClient.this, model);
                    }
                };
                new Thread(null, myThread, "checkInRequestForLecturer").start();
            } else {
                // Offline: the check-in is stored as "pendingAbsence" when it carries an absence
                // reason, or as "pending" otherwise. A type other than "0" or "1" leaves nothing
                // stored.
                if (requestModel.getCheckInType().equals(LECTURER_CHECKIN_TYPE)) {
                    if (requestModel.getAbsenceReason() != null) {
                        dataHelper.updateCheckinStatusForLecturerCheckin(requestModel,
                                "pendingAbsence");
                    } else {
                        dataHelper.updateCheckinStatusForLecturerCheckin(requestModel,
                                "pending");
                    }
                } else if (requestModel.getCheckInType().equals(STUDENT_CHECKIN_TYPE)) {
                    if (requestModel.getAbsenceReason() != null) {
                        dataHelper.updateCheckinStatusForStudent(requestModel,
                                "pendingAbsence");
                    } else {
                        dataHelper.updateCheckinStatusForStudent(requestModel,
                                "pending");
                    }
                }
            }
        } catch (Exception e) {
            Dbg.i("AttendanceWebViewClient : handleLecturerCheckinRequest : ", e.getMessage() + "");
        }
    }

    /**
     * Runs on the worker thread started by handleCheckinRequest. It takes the client as a
     * parameter because it is static, then passes the service result to handleCheckinResponse on
     * the same thread.
     */
    static void sendCheckinRequest(AttendanceV2WebViewClient attendanceWebViewClient,
            CheckinRequestDataModel model) {
        try {
            HashMap<String, Object> serviceResult =
                    new CheckinRequest().getServiceConnectInstanceForCheckin(model,
                            attendanceWebViewClient.app).callService();
            attendanceWebViewClient.handleCheckinResponse(serviceResult, model);
        } catch (Exception e) {
            Dbg.e("AttendanceWebViewClient : compileAndExecuteCheckinRequest : ",
                    "" + e.getMessage());
        }
    }

    /**
     * Turns the values parsed from a check-in URL into a request model, filling event details from
     * the local event tables. If anything throws, the error is logged and the model is returned as
     * far as it was filled. The result is null if the failure happens before the model is created.
     */
    private CheckinRequestDataModel buildCheckinRequestDataModel(ContentValues values) {
        CheckinRequestDataModel requestModel = null;

        try {
            String eventRefString = values.getAsString("eventRef");
            String studEmailString = values.getAsString("stud_email");
            // ContentValues.getAsInteger parses the "0" or "1" string that callers store. A
            // missing key gives null, and unboxing it throws, so the method then returns null.
            int checkinType = values.getAsInteger("checkinType");
            String otcString = values.getAsString("otc");
            String absenceReason = values.getAsString("absenceReason");
            CalendarItem event = null;
            AttendanceV2Student student = null;
            // A student check-in looks up the student's own event. A lecturer check-in looks up
            // the lecturer's event and also the attendee row for the given email.
            if (checkinType == 0)
                event = dataHelper.getAttendanceV2EventForStudentByEventRef(eventRefString);
            else {
                event = dataHelper.getAttendanceV2EventForLecturerByEventRef(eventRefString);
                student = dataHelper.getAttendeeDetailsByEventRefAndEmail(eventRefString, studEmailString);
            }
            long dateTime = System.currentTimeMillis();
            requestModel = new CheckinRequestDataModel();
            requestModel.setPersonId(app.personId);

            // A lecturer check-in sends the attendee's personId when the student list holds it;
            // otherwise the student is sent by email alone.
            if (checkinType == 1 && student != null && student.getPersonId() != null && !student.getPersonId().equals("")) {
                requestModel.setStudentPersonId(student.getPersonId());
            }

            requestModel.setPassword(app.password);
            requestModel.setEventRef(event.getEventRef());
            requestModel.setEventStart(String.valueOf(event.getStart().getTime()));
            requestModel.setEventDesc(event.getDesc1());
            requestModel.setEventEnd(String.valueOf(event.getEnd().getTime()));
            requestModel.setDeviceId(app.deviceToken);
            requestModel.setDeviceTime(DateHelper.getTimeStamp(dateTime));
            requestModel.setDeviceLat(null);
            requestModel.setDeviceLong(null);
            requestModel.setDevicePrecision(null);
            requestModel.setDevicePlatform("android");
            requestModel.setLocCode(event.getLocCode());
            requestModel.setIpAddress("127.0.0.0");
            // The offline flag reflects connectivity at build time. handleCheckinRequest checks
            // connectivity again when deciding whether to send.
            boolean isConnected = NetworkHelper.isNetworkConnected(app.getApplicationContext());
            Dbg.i("isConnected:  ", "isConnected value->" + String.valueOf(isConnected));
            if (isConnected == true) {
                requestModel.setIsOffline("false");
            } else {
                requestModel.setIsOffline("true");
            }
            requestModel.setCheckInType(String.valueOf(checkinType));
            if (checkinType == 0) {
                // A one-time code is sent only with student check-ins, and only when it is
                // non-empty.
                if (otcString != null && !otcString.equals("")) {
                    requestModel.setOtc(otcString);
                }
            }
            // The attendee's email is sent only with lecturer check-ins. Student check-ins put an
            // empty string here, so it is skipped.
            if (checkinType == 1) {
                if (studEmailString != null && !studEmailString.equals("")) {
                    requestModel.setUserEmail(studEmailString);
                }
            }

            // One timestamp is used both in the request and in the HMAC data, so the two match.
            String timeStamp = String.valueOf(System.currentTimeMillis());
            requestModel.setTimeStamp(timeStamp);

            // These five fields are the ones fed to the HMAC: person, event, location code,
            // check-in type and timestamp.
            final ContentValues data = new ContentValues();
            data.put("personId", app.personId);
            data.put("eventRef", event.getEventRef());
            data.put("locCode", event.getLocCode());
            data.put("checkinType", checkinType);
            data.put("timeStamp", timeStamp);

            requestModel.setDataForHMAC(data);
            requestModel.setTeacherEmail(event.getTeacherEmail());
            requestModel.setTeacherName(event.getTeacherName());
            // A null exclude value becomes false, while an empty string leaves the field unset.
            // Any other text goes through Boolean.valueOf, so only "true", in any letter case,
            // gives true.
            if (event.getAttendanceExclude() != null) {
                if (!event.getAttendanceExclude().equals("")) {
                    requestModel.setAttendanceExclude(Boolean
                            .valueOf(event.getAttendanceExclude()));
                }
            } else {
                requestModel.setAttendanceExclude(false);
            }
            requestModel.setDesc1(event.getDesc1());
            requestModel.setDesc2(event.getDesc2());

            // An absence report clears the one-time code, so the request carries the reason
            // instead of a code.
            if (absenceReason != null && !absenceReason.isEmpty()) {
                requestModel.setOtc("");
                requestModel.setAbsenceReason(absenceReason);
            }

        } catch (Exception e) {
            Dbg.e("CheckinRequestDataModel : getCheckinRequestDataModel : ",
                    "" + e.getMessage());
        }

        return requestModel;
    }

    /**
     * Works out the check-in result on the worker thread. The status is saved only when
     * CheckinReturnStatus has type "S" and a checkinStatus. For example, {type:"S",
     * checkinStatus:"present"} stores "present", while a type other than "S" changes nothing.
     */
    private void handleCheckinResponse(HashMap<String, Object> ResultSet,
            CheckinRequestDataModel model) {
        try {
            // Parses the model's check-in type. A null or non-numeric type throws here and is only
            // logged.
            int checkinType = Integer.parseInt(model.getCheckInType());
            // A response without CheckinReturnStatus is treated as a failure: an error dialog is
            // shown and the stored status is set to null.
            if (ResultSet.containsKey("CheckinReturnStatus")) {
                HashMap<String, Object> CheckinReturnStatus =
                        (HashMap<String, Object>) ResultSet.get("CheckinReturnStatus");
                if (CheckinReturnStatus.containsKey("type")
                        && ((String) CheckinReturnStatus.get("type")).equals("S")) {
                    if (CheckinReturnStatus.containsKey("checkinStatus")) {
                        String checkinStatus = (String) CheckinReturnStatus.get("checkinStatus");
                        if (checkinType == 0) {
                            // student
                            dataHelper.updateCheckinStatusForStudent(model, checkinStatus);
                        } else {
                            // lecturer
                            dataHelper.updateCheckinStatusForLecturerCheckin(model, checkinStatus);
                        }
                    }
                }
            } else {
                // The dialog has to be built on the UI thread, because this method runs on the
                // check-in worker thread.
                try {
                    this.activity.runOnUiThread(new CheckinErrorDialogRunnable(this));
                } catch (Exception e) {
                    Dbg.e("AttendanceWebViewClient : showCheckinErrorDialog : ", "" + e.getMessage());
                }
                if (checkinType == 0) {
                    // student
                    dataHelper.updateCheckinStatusForStudent(model, null);
                } else {
                    // lecturer
                    dataHelper.updateCheckinStatusForLecturerCheckin(model, null);
                }
            }
        } catch (Exception e) {
            Dbg.e("AttendanceWebViewClient : compileAndExecuteCheckinRequest : ",
                    "" + e.getMessage());
        }
    }

    /**
     * Starts a timetable refresh for dateRange unless one is already running. The permit is
     * released only inside the completion callback, so later calls are skipped until that callback
     * runs.
     */
    private void refreshCalendar() {
        if (calendarLock.tryAcquire()) {
            startRefreshingCalendar();
            refreshStartTime = Calendar.getInstance().getTimeInMillis();
            Dbg.d(TAG, "start time: " + String.valueOf(refreshStartTime));
            // Runs asynchronously. The callback releases the lock, then posts the stop step, which
            // recomputes the fetching flag and redraws the screen.
            TTMain.INSTANCE.refreshEventsForRange(app, dateRange.component1(), dateRange.component2(), new Function1() {
                @Override
                public Object invoke(Object data) {
                    TTResponse response = (TTResponse) data;
                    calendarLock.release(); // flag off
                    long took = (Calendar.getInstance().getTimeInMillis() - refreshStartTime);
                    Dbg.d(TAG, "finish all took " + took);
                    stopRefreshingCalendar();
                    return null;
                }
            });
        }
    }

    /**
     * Redraws the page for the current user type. The update methods run synchronously, so the
     * permit is released as soon as the redraw returns; a call that overlaps it is dropped.
     */
    private void updateScreen() {
        if (screenLock.tryAcquire()) {
            if (userType.equals("student")) {
                updateStudentScreen();
            } else {
                updateLecturerScreen();
            }
            screenLock.release();
        }
    }

    /**
     * Starts UploadEventsJobService with the check-in URL in the "url" extra. Failures to start it
     * are logged and not reported back.
     */
    public static void startUploadATM2EventsService(cmApp app, String url) {
        try {
            Intent uploadEventsJobServiceIntent = new Intent(app, UploadEventsJobService.class);
            Bundle uploadEventsJobServiceBundle = new Bundle();
            uploadEventsJobServiceBundle.putString("url", url);
            uploadEventsJobServiceIntent.putExtras(uploadEventsJobServiceBundle);
            app.startService(uploadEventsJobServiceIntent);
        } catch (Exception e) {
            Dbg.e("AttendanceWebViewClient : startUploadATM2EventsService : ", "" + e.getMessage());
        }
    }

    /**
     * Checks that device location settings meet a high-accuracy request before a student check-in.
     * On success the check-in is marked waiting and handed to the upload service, unless
     * crowd-source validation needs Bluetooth turned on first. Both listeners are tied to the
     * activity, so Play Services drops them when the activity stops.
     */
    public synchronized void checkLocationSettingAndHandleCheckin(final String url, final CheckinRequestDataModel model) {
        try {
            final cmApp app = this.app;
            LocationRequest locationRequest = getLocationRequest();
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            SettingsClient client =
                    LocationServices.getSettingsClient(this.app.getApplicationContext());
            // The Task result arrives later on the main thread; this method returns before either
            // listener runs.
            Task task = client.checkLocationSettings(builder.build());
            task.addOnSuccessListener(this.activity, new StudentActionContext(this, model) {

                @Override
                public void onSuccess(Object locationSettingsResponse) {
                    // With crowd-source validation on and Bluetooth off, the user is asked to
                    // enable it. The dialog text comes from the crowd-source settings, and the
                    // check-in is not started here.
                    if (CROWDSOURCE_VALIDATE) {
                        if (!AttendanceV2JSONDataGenerator.isBluetoothEnabled()) {
                            ContentValues bluetoothNotifyData =
                                    crowdSourceSettings.getBluetoothNotificationSettings();
                            AlertDialog.Builder builder =
                                    new AlertDialog.Builder(activity).setTitle(
                                            bluetoothNotifyData.getAsString("bluetoothMessageTitle"))
                                            .setMessage(
                                                    bluetoothNotifyData
                                                            .getAsString("bluetoothMessage"))
                                            .setPositiveButton(bluetoothNotifyData
                                                            .getAsString(
                                                                    "bluetoothMessageSettingsLabel"),
                                                    new EnableBluetoothClickListener(this))
                                            .setNegativeButton(bluetoothNotifyData
                                                            .getAsString(
                                                                    "bluetoothMessageCancelLabel"),
                                                    new ClearStatusClickListener(this));
                            builder.show();
                        } else {
                            // Marks the check-in as waiting and redraws before starting the
                            // upload, so the page shows the waiting state straight away.
                            updateWaitingStatusForStudentCheckin(model);
                            updateStudentScreen();
                            startUploadATM2EventsService(app, url);
                        }
                    } else {
                        updateWaitingStatusForStudentCheckin(model);
                        updateStudentScreen();
                        startUploadATM2EventsService(app, url);
                    }
                }
            });

            // Only a ResolvableApiException is handled; any other failure leaves the check-in as
            // it is.
            task.addOnFailureListener(this.activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (e instanceof com.google.android.gms.common.api.ResolvableApiException) {
                        try {
                            // The resolution dialog is shown when validation is on, or when the
                            // one-shot preference flag is set. In capture-only mode with the flag
                            // cleared, the check-in is sent without location.
                            if ((GPS_VALIDATE || CROWDSOURCE_VALIDATE) ||
                                    SharedPreferencesHelper.getBoolean(app,
                                            CHECK_LOCATION_SETTING_FOR_GPSCAPTURE)) {
                                // Neither GPS nor crowd-source is in capture-only mode, so the
                                // user must resolve the settings and the flag is left alone.
                                if ((GPS_VALIDATE || !GPS_CAPTURE) && (CROWDSOURCE_VALIDATE
                                        || !CROWDSOURCE_CAPTURE)) {
                                    ((com.google.android.gms.common.api.ResolvableApiException) e)
                                            .startResolutionForResult(activity,
                                                    ATM2_LOCATION_SERVICE_REQUEST_CODE);
                                } else {
                                    // Capture-only mode: the flag is cleared before the dialog is
                                    // shown. For example, with GPS_VALIDATE false, GPS_CAPTURE
                                    // true and the flag true, this call shows the dialog, and the
                                    // next failure goes straight to handleCheckinRequest.
                                    if (SharedPreferencesHelper.getBoolean(app,
                                            CHECK_LOCATION_SETTING_FOR_GPSCAPTURE)) {
                                        SharedPreferencesHelper.saveBoolean(app,
                                                CHECK_LOCATION_SETTING_FOR_GPSCAPTURE, false);
                                    }
                                    ((com.google.android.gms.common.api.ResolvableApiException) e)
                                            .startResolutionForResult(activity,
                                                    ATM2_LOCATION_SERVICE_REQUEST_CODE);
                                }
                            } else if ((!GPS_VALIDATE && GPS_CAPTURE) || (!CROWDSOURCE_VALIDATE
                                    && CROWDSOURCE_CAPTURE)) {
                                // Capture-only mode with no flag set: location is optional here,
                                // so the check-in is sent without it.
                                handleCheckinRequest(model);
                            }
                        } catch (android.content.IntentSender.SendIntentException sendEx) {
                        }
                    }
                }
            });
        } catch (Exception e) {
            Dbg.e("AttendanceWebViewClient : checkLocationSettingAndHandleCheckin :",
                    "" + e.getMessage());
        }
    }

    /**
     * Describes what the settings check asks for: high accuracy with a zero interval. It is used
     * only to build the LocationSettingsRequest, and it returns null if building it throws.
     */
    public synchronized LocationRequest getLocationRequest() {
        LocationRequest locationRequest = null;
        try {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } catch (Exception e) {
            Dbg.e("AttendanceWebViewClient : getLocationRequest : ", "" + e.getMessage());
        }
        return locationRequest;
    }

    public boolean customShouldOverrideUrlLoading(WebView view, String url) {
        // Raised when the page is ready. It starts a calendar refresh and pushes the current state
        // to the page.
        if (url.contains("mawi/ready")) {
            refreshCalendar();
            updateScreen();
        } else if (url.contains("campusm://attendance/student/timetable/refresh") ||
                url.contains("campusm://attendance/lecturer/timetable/refresh")) {
            // Lecturer and student refresh requests both start the same calendar refresh.
            refreshCalendar();
        } else if (url.contains("attendance/student/checkin?eventRef")) {
            // A student check-in URL carries the event reference, an optional one-time code and an
            // optional absence reason.
            String eventRefStr = AttendanceURLHelper.getEventRefFromUrl(url);
            String otcString = AttendanceURLHelper.getOTCFromUrl(url);
            String absenceReasonStr = AttendanceURLHelper.getAbsenceReason(url);


            // Without an event reference there is nothing to check in to, so an error dialog is
            // shown and the URL is consumed.
            if (eventRefStr == null || eventRefStr.isEmpty()) {
                Context context = webView.getContext();
                String errorString = DataHelper.getDatabaseString(context, R.string.lp_Error);
                String unknownError = DataHelper.getDatabaseString(context, R.string.lp_unknownError);
                String OK = DataHelper.getDatabaseString(context, R.string.lp_OK);
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(errorString)
                        .setMessage(unknownError)
                        .setNegativeButton(OK, null);
                builder.show();
                Log.e(TAG, "Event ref cannot be null");
                return true;
            }
            ContentValues values = new ContentValues();
            values.put("eventRef", eventRefStr);
            values.put("otc", otcString);
            // The type goes in as the string "0"; buildCheckinRequestDataModel reads it back as an
            // integer.
            values.put("checkinType", STUDENT_CHECKIN_TYPE);
            values.put("stud_email", "");
            values.put("absenceReason", absenceReasonStr);

            CheckinRequestDataModel model = buildCheckinRequestDataModel(values);

            // An absence report needs no location, so it skips every permission and settings step.
            if (absenceReasonStr != null && !absenceReasonStr.isEmpty()){
                handleCheckinRequest(model);
                return true;
            }

            // Used when neither validation flag is on but some capture flag is. For example,
            // GPS_VALIDATE false with GPS_CAPTURE true and permission granted goes to the
            // location-settings check; with only crowd-source capture, the check-in goes straight
            // to the upload service.
            if ((!GPS_VALIDATE && !CROWDSOURCE_VALIDATE) && ((!GPS_VALIDATE && GPS_CAPTURE) ||
                    (!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE))) {
                if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (!GPS_VALIDATE && GPS_CAPTURE) {
                        checkLocationSettingAndHandleCheckin(url, model);
                    } else if (!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE) {
                        updateWaitingStatusForStudentCheckin(model);
                        updateStudentScreen();
                        startUploadATM2EventsService(app, url);
                    }
                } else if (SharedPreferencesHelper
                        .getBoolean(app, PERMISSION_TO_CAPTURE_LOCATION)) {
                    // Without permission, the stored flag lets the permission prompt show once.
                    // The flag is cleared first, so later check-ins go to the final branch and are
                    // sent without location.
                    SharedPreferencesHelper
                            .saveBoolean(app, PERMISSION_TO_CAPTURE_LOCATION, false);
                    showGPSAlert(url, model);
                } else if (ContextCompat
                        .checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (!GPS_VALIDATE && GPS_CAPTURE) {
                        checkLocationSettingAndHandleCheckin(url, model);
                    } else {
                        updateWaitingStatusForStudentCheckin(model);
                        updateStudentScreen();
                        startUploadATM2EventsService(app, url);
                    }
                } else {
                    // No permission and no prompt left to show: capture is optional, so the
                    // check-in is sent without location data.
                    handleCheckinRequest(model);
                }
            } else if (!GPS_VALIDATE && !CROWDSOURCE_VALIDATE) {
                // No validation and no capture: the check-in needs no location and is sent
                // directly.
                handleCheckinRequest(model);
            }

            // The empty first branch covers the case already sent above. The else-if holds only
            // when a validation flag is on, so across both blocks each combination of flags is
            // handled exactly once.
            if ((!GPS_VALIDATE && !CROWDSOURCE_VALIDATE) && !((!GPS_VALIDATE && GPS_CAPTURE) ||
                    (!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE))) {
            } else if ((GPS_VALIDATE || CROWDSOURCE_VALIDATE) || !((!GPS_VALIDATE && GPS_CAPTURE)
                    || (!CROWDSOURCE_VALIDATE && CROWDSOURCE_CAPTURE))) {
                // Validation needs location, so without permission the user is asked for it
                // through showGPSAlert.
                if (ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    if (GPS_VALIDATE) {
                        checkLocationSettingAndHandleCheckin(url, model);
                    } else if (CROWDSOURCE_VALIDATE) {
                        updateWaitingStatusForStudentCheckin(model);
                        updateStudentScreen();

                        // broadcast that the location permission is granted
                        Intent startServiceIntent = new Intent();
                        // Sent as an implicit broadcast with this action, and no extras, before
                        // the upload starts.
                        startServiceIntent
                                .setAction("com.pelnobex.campusm.ACTION_LOCATION_PERMISSION_GRANTED");
                        appContext.sendBroadcast(startServiceIntent);
                        startUploadATM2EventsService(app, url);
                    }
                } else {
                    showGPSAlert(url, model);
                }
            }
        } else if (url.contains("campusm://attendance/lecturer/checkin?eventRef")) {
            // A lecturer check-in URL may also carry the attendee's email and personId, plus the
            // name, dates and location of an ad hoc event.
            String eventRefStr = AttendanceURLHelper.getEventRefFromUrl(url);
            String otcString = AttendanceURLHelper.getOTCFromUrl(url);
            String studEmailString = AttendanceURLHelper.getStudentEmailFromUrl(url);
            String absenceReasonStr = AttendanceURLHelper.getAbsenceReason(url);
            String adhocEventName = AttendanceURLHelper.getAdhocEventNameFromUrl(url);
            String personIdString = AttendanceURLHelper.getPersonIdFromUrl(url);

            // A regular event is looked up in the local tables and goes through
            // handleCheckinRequest, so offline check-ins are stored as pending.
            if (eventRefStr != null && !eventRefStr.startsWith(ADHOC_EVENT_PREFIX)) {
                ContentValues values = new ContentValues();
                values.put("eventRef", eventRefStr);
                values.put("otc", otcString);
                values.put("checkinType", LECTURER_CHECKIN_TYPE);
                values.put("stud_email", studEmailString);
                values.put("absenceReason", absenceReasonStr);
                CheckinRequestDataModel model = buildCheckinRequestDataModel(values);
                handleCheckinRequest(model);
            } else if (eventRefStr != null && eventRefStr.startsWith(ADHOC_EVENT_PREFIX)) {
                // An ad hoc check-in needs an event name; without one the URL is consumed and
                // nothing happens.
                if (adhocEventName == null || adhocEventName.equals("")) {
                    return true;
                }
                // Ad hoc check-ins are sent only when online. When offline nothing is sent or
                // stored, because the event is not in the local tables.
                if (NetworkHelper.isNetworkConnected(this.appContext)) {
                    Runnable myThread = new Runnable() {
                        public void run() {
                            // The model is built entirely from the URL, because ad hoc events have
                            // no local row. The location code is used as both locCode and
                            // locationRef.
                            CheckinRequestDataModel model = new CheckinRequestDataModel();
                            model.setPersonId(app.personId);
                            model.setPassword(app.password);
                            model.setEventRef(eventRefStr);
                            model.setStudentPersonId(personIdString);
                            model.setEventDesc(adhocEventName);
                            model.setDesc1(AttendanceURLHelper.getEventDesc1(url));
                            model.setEventStart(AttendanceURLHelper.getEventStartDateFromUrl(url));
                            model.setEventEnd(AttendanceURLHelper.getEventEndDateFromUrl(url));
                            model.setLocCode(AttendanceURLHelper.getEventLocCodeFromUrl(url));
                            model.setLocationRef(AttendanceURLHelper.getEventLocCodeFromUrl(url));
                            model.setUserEmail(studEmailString);
                            model.setCheckInType(LECTURER_CHECKIN_TYPE);
                            model.setIsOffline("false");

                            if (absenceReasonStr != null && !absenceReasonStr.equals("")) {
                                model.setAbsenceReason(absenceReasonStr);
                            }

                            String timeStamp = String.valueOf(System.currentTimeMillis());
                            ContentValues values = new ContentValues();
                            values.put("personId", app.personId);
                            values.put("eventRef", eventRefStr);
                            values.put("locCode",
                                    AttendanceURLHelper.getEventLocCodeFromUrl(url));
                            values.put("checkinType", LECTURER_CHECKIN_TYPE);
                            values.put("timeStamp", timeStamp);

                            // The HMAC uses the same five fields and the same timestamp as
                            // buildCheckinRequestDataModel.
                            model.setDataForHMAC(values);
                            model.setTimeStamp(timeStamp);
                            model.setDeviceId(app.deviceToken);
                            long dateTime = System.currentTimeMillis();
                            model.setDeviceTime(DateHelper.getTimeStamp(dateTime));
                            HashMap<String, Object> serviceResult =
                                    new CheckinRequest().getServiceConnectInstanceForCheckin(model,
                                            app).callService();

                            // No local status is stored for ad hoc check-ins, whatever the service
                            // returns.
                            if (serviceResult.containsKey("CheckinReturnStatus")) {
                                HashMap<String, Object> CheckinReturnStatus =
                                        (HashMap<String, Object>) serviceResult
                                                .get("CheckinReturnStatus");
                                if (CheckinReturnStatus.containsKey("type")) {
                                    ((String) CheckinReturnStatus.get("type")).equals("S");
                                }
                            }
                        }
                    };
                    new Thread(myThread).start();
                }
            }
        } else if (url.startsWith("campusm://attendance/lecturer/fetch-students?eventRef=")) {
            // A fetch without an event reference is consumed and ignored.
            String eventRefForFetch = AttendanceURLHelper.getEventRefFromUrl(url);
            if (eventRefForFetch == null || eventRefForFetch.equals("")) {
                return true;
            }
            // Online: the page is told that students are loading, and a job is scheduled to
            // download the list.
            if (NetworkHelper.isNetworkConnected(this.app.getApplicationContext())) {
                AttendanceV2Fragment.studentsFetchError = "";
                AttendanceV2Fragment.studentsFetching = true;
                updateLecturerScreen();
                try {
                    PersistableBundle bundle = new PersistableBundle();
                    bundle.putString("eventRef", eventRefForFetch);
                    ComponentName componentName = new ComponentName(this.app,
                            DownloadStudentListJobService.class);
                    // Fixed job id 101. Scheduling again while an earlier fetch is pending
                    // replaces that job, so only the latest eventRef is downloaded.
                    JobInfo info = new JobInfo.Builder(101, componentName)
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setExtras(bundle).build();
                    JobScheduler scheduler = (JobScheduler) this.app
                            .getSystemService(Context.JOB_SCHEDULER_SERVICE);

                    int resultCode = scheduler.schedule(info);
                    if (resultCode == JobScheduler.RESULT_SUCCESS) {
                        Dbg.e("StartupHelper : showStudentsListForEvent : ",
                                "DownloadStudentListJobService job scheduled...");
                    } else {
                        Dbg.e("StartupHelper : showStudentsListForEvent : ",
                                "DownloadStudentListJobService job not scheduled...");
                    }
                } catch (Exception e) {
                    Dbg.i("AttendanceWebViewClient : showStudentsListForEvent : ",
                            e.getMessage() + "");
                }
            } else {
                // Offline: the error is set only long enough to push it to the page once, then
                // cleared so later redraws do not show it again.
                AttendanceV2Fragment.studentsFetchError = "NORESPONSE";
                updateLecturerScreen();
                AttendanceV2Fragment.studentsFetchError = "";
            }
        }

        else if (url.contains("campusm://insight/log?des=Attendance_History")) {
            // Records a page hit for the attendance history page. The next two branches do the
            // same for the check-in and help pages.
            app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_HISTORY_PAGE );
        }

        else if (url.contains("campusm://insight/log?des=Attendance_Check-In")) {
            app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE );
        }

        else if (url.contains("campusm://insight/log?des=Attendance_Help")) {
            app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_HELP_PAGE );
        }

        else if (url.contains("campusm://")) {
            ActionBroker broker = new ActionBroker(activity);
            ActionBroker.ActionInstance action = broker.parseUrlAction(url, true);
            if (action == null)
                action = broker.parseUrlActionLegacy(url);
            if (action != null) {
                try {
                    // The activity is expected to be a FragmentHolder. If the cast or the action
                    // fails, the stack trace is printed and the URL is still consumed.
                    FragmentHolder holder = (FragmentHolder) activity;
                    holder.performAction(action);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            // Ordinary web URLs are loaded in this same WebView instead of leaving the app.
            webView.loadUrl(url);
        }
        return true;
    }

    /**
     * The request-based callback and the older string-based one both route to the same handler.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        return customShouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return customShouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Requests fine location through the FragmentHolder activity, then continues the student
     * check-in according to the result and the flags. If the user declines in the activity's own
     * prompt, deniedListener runs instead.
     */
    public void showGPSAlert(final String url, final CheckinRequestDataModel model) {
        try {
            final cmApp app = this.app;
            // Only the first permission in the result is examined, and only when the result array
            // is non-empty.
            OnPermissionRequestListener listener = new OnPermissionRequestListener() {
                public void onRequestPermissionsResult(String[] permissions, int[] result) {
                    if (permissions[0].equals("android.permission.ACCESS_FINE_LOCATION")) {
                        if (result != null && result.length > 0) {
                            if (ContextCompat
                                    .checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                                // Permission granted. With both GPS flags off, only crowd-source
                                // needs the permission, and the check-in goes straight to the
                                // upload service. Otherwise the location settings are checked
                                // first.
                                if (!GPS_VALIDATE && !GPS_CAPTURE) {
                                    if (CROWDSOURCE_VALIDATE || CROWDSOURCE_CAPTURE) {
                                        updateWaitingStatusForStudentCheckin(model);
                                        updateStudentScreen();
                                        startUploadATM2EventsService(app, url);
                                    }
                                } else {
                                    checkLocationSettingAndHandleCheckin(url, model);
                                }
                            } else if (!GPS_VALIDATE && !CROWDSOURCE_VALIDATE
                                    && !GPS_CAPTURE && !CROWDSOURCE_CAPTURE) {
                                // Permission refused and no flag needs location, so the check-in
                                // is sent anyway.
                                handleCheckinRequest(model);
                            } else {
                                // Permission refused while location is needed, so the user is
                                // offered the app settings screen. Cancelling resets the check-in
                                // status to "none" and redraws.
                                ContentValues geoNotifyData = gpsSettings.getGeoNotificationSettings();
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(activity).setTitle(
                                                geoNotifyData.getAsString("geoMessageTitle"))
                                                .setMessage(geoNotifyData.getAsString("geoMessage"))
                                                .setPositiveButton(geoNotifyData
                                                        .getAsString("geoMessageSettingsLabel"), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                        FragmentHolder holder =
                                                                (FragmentHolder) activity;
                                                        holder.launchAppSettingsIntent();
                                                    }
                                                }).setNegativeButton(geoNotifyData
                                                        .getAsString("geoMessageCancelLabel"),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                                dialog.dismiss();
                                                                dataHelper
                                                                        .updateCheckinStatusForStudent(
                                                                                model, "none");
                                                                updateStudentScreen();

                                                            }
                                                        });
                                builder.show();
                            }

                        }
                    }
                }
            };

            // Runs if the user turns down the permission prompt. Validation cannot proceed, so the
            // status is reset to "none". In the other branches the check-in is sent without
            // location.
            DialogInterface.OnClickListener deniedListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if ((GPS_VALIDATE || CROWDSOURCE_VALIDATE)) {
                        dataHelper.updateCheckinStatusForStudent(model,
                                "none");
                        updateStudentScreen();
                    } else if ((!GPS_VALIDATE && GPS_CAPTURE) || (!CROWDSOURCE_VALIDATE
                            && CROWDSOURCE_CAPTURE)) {
                        handleCheckinRequest(model);
                    } else {
                        handleCheckinRequest(model);
                    }
                }
            };
            // The activity is expected to be a FragmentHolder; if the cast throws, it is only
            // logged and no check-in happens.
            FragmentHolder holder = (FragmentHolder) activity;
            holder.requestLocationPermissionsForATM2(
                    new String[]{"android.permission.ACCESS_FINE_LOCATION"}, listener,
                    deniedListener);
        } catch (Exception e) {
            Dbg.e("AttendanceWebViewClient : showGPSAlert : ", "" + e.getMessage());
        }
    }


    /**
     * Posted to the handler so the static flag and the redraw are handled on the client's looper
     * thread.
     */
    public void startRefreshingCalendar() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Already marked as fetching, so there is no need to redraw.
                if (AttendanceV2Fragment.eventsFetching) return;
                AttendanceV2Fragment.eventsFetching = true;
                updateScreen();
            }
        });
    }

    /**
     * Called from the refresh callback. Posts a step that sets the fetching flag from whether
     * dateRange is still stale, so a partly failed refresh can leave it set.
     */
    public void stopRefreshingCalendar() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean eventsFetching = TTStateManager.INSTANCE.checkRangeIsStale(dateRange.getFirst(), dateRange.getSecond());
                // Nothing to do when the flag is unchanged. This also stops the same state from
                // being redrawn twice.
                if (eventsFetching == AttendanceV2Fragment.eventsFetching) return;
                AttendanceV2Fragment.eventsFetching = eventsFetching;
                // The last-updated time moves only when the range is no longer stale.
                if (!eventsFetching) {
                    AttendanceV2Fragment.eventsLastUpdated = System.currentTimeMillis();
                }

                if (userType.equals("student")) {
                    updateStudentScreen();
                    // After a finished refresh, students also start caching their check-in
                    // history.
                    if (!AttendanceV2Fragment.eventsFetching) new CheckinHistoryCacher(app).execute();
                } else {
                    updateLecturerScreen();
                }
            }
        });
    }

    /**
     * Builds the lecturer state as JSON and runs it as javascript:_mawiSetState(json). The JSON
     * text is a valid JavaScript object literal, so it is passed straight through; any failure is
     * logged and the page keeps its old state.
     */
    public void updateLecturerScreen() {
        Dbg.getMethodTag(TAG, "updateLecturerScreen");
        try {
            AttendanceV2JSONDataGenerator jsonDataGenerator = new AttendanceV2JSONDataGenerator(app);
            JSONObject lecturerDataJSON = jsonDataGenerator.generateDataForLecturer();
            String javaScriptStr = "javascript:_mawiSetState(" + lecturerDataJSON.toString() + ")";
            webView.evaluateJavascript(javaScriptStr, null);
        } catch (Exception e) {
            Dbg.i("AttendanceWebViewClient : generateDataForLecturerScreen : ", e.getMessage() + "");
        }
    }

    /**
     * Same as updateLecturerScreen, but with the student data set.
     */
    public void updateStudentScreen() {
        Dbg.getMethodTag(TAG, "updateStudentScreen");
        try {
            AttendanceV2JSONDataGenerator jsonDataGenerator = new AttendanceV2JSONDataGenerator(app);
            JSONObject studentDataJSON = jsonDataGenerator.generateDataForStudent();
            String javaScriptStr = "javascript:_mawiSetState(" + studentDataJSON.toString() + ")";
            webView.evaluateJavascript(javaScriptStr, null);
        } catch (Exception e) {
            Dbg.i("AttendanceWebViewClient : doAttendanceScreenUpdate", e.getMessage());
        }
    }

    /**
     * Synchronized on the client, so waiting-status writes from the different check-in paths do
     * not run at the same time. Failures are only logged.
     */
    public synchronized void updateWaitingStatusForStudentCheckin(CheckinRequestDataModel model) {
        try {
            dataHelper.updateCheckinStatusForStudent(model,
                    "waiting");
        } catch (Exception e) {
            Dbg.e("AttendanceWebViewClient : updateWaitingStatusForStudentCheckin : ",
                    "" + e.getMessage());
        }
    }
}
