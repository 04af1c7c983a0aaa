/*
 * Collects diagnostic events in a shared in-memory list and uploads them in batches to a
 * per-organisation debug-log URL. setProperties must run first: it builds baseMessageParams,
 * stores the app and context, and computes the URL, and until it has run and setStartupLogLevel
 * has been called, adding and uploading do nothing. Each event that passes the level filter is
 * appended to the list and an upload is handed to the debouncer. An upload writes the base params
 * and all listed events into the shared request JSON, flags those events, posts the request and
 * removes the flagged events only on success, so failed batches stay queued. trackError separately
 * forwards exceptions to App Center Crashes with the shared properties map.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.microsoft.appcenter.crashes.Crashes;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2WebViewClient;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackEventsHelper {

    private static cmApp app;
    private static Context context;
    /**
     * Iterating a synchronized list still needs a manual lock on the list itself, which is why
     * every loop over it runs inside synchronized (eventLogs).
     */
    private static final List<EventLog> eventLogs = Collections.synchronizedList(new ArrayList<EventLog>());
    /**
     * Extra properties sent with trackError; setProperties(cmApp, Context) fills it with just the
     * first field returned by getDeclaredFields, whose order the JVM does not guarantee, and
     * trackError adds or overwrites "tag".
     */
    private static Map<String, String> properties;
    public static MessageParams baseMessageParams = null;
    private static String debugLogUrl;
    /**
     * Reused across uploads: the base fields are overwritten and "events" is replaced each time,
     * so nothing from an earlier batch is resent unless it is still in the list.
     */
    public static JSONObject request = new JSONObject();
    static final Debouncer debouncer = new Debouncer();
    /**
     * Incremented once for each upload that gets past the guard in uploadEventLogs.
     */
    public static Integer counter = 0;
    private static Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Declaration order matters, because addEventLog compares ordinals: NONE=0, ERROR=1, INFO=2,
     * DEBUG=3, and NOT_SET marks that no level has been set yet.
     */
    public enum LogLevel {
        NONE,
        ERROR,
        INFO,
        DEBUG,
        NOT_SET
    }

    /**
     * Stays NOT_SET until setStartupLogLevel is called; while it is NOT_SET, events are neither
     * recorded nor uploaded.
     */
    private static LogLevel startupLogLevel = LogLevel.NOT_SET;
    
    private static final String logTag =  AttendanceV2WebViewClient.class.getSimpleName();

    /**
     * Sends every queued event in one request; network and parse failures are caught and logged,
     * leaving the events queued so the next upload sends them again.
     */
    static void uploadEventLogs() {
        if (app == null || startupLogLevel == LogLevel.NOT_SET) {
            return;
        }
        generateDebugLogRequestBody();
        // Flagging happens right after the events are serialized, so only flagged events are
        // removed later, and events added after this point survive a successful upload.
        flagEventsToRemove();

        counter = counter + 1;
        try
        {
            // An empty list means no network call is made.
            if (request.getJSONArray("events").length() > 0) {
                ServiceConnect sc = new ServiceConnect(app, debugLogUrl);
                JSONObject response = sc.callJSONService(request);
                LogEventResponse serviceResponse = LogEventResponseParseHelper.INSTANCE.parseFromJSON(response);

                // On failure the flags are left set, but the next upload flags the whole list
                // again, so the same events are retried.
                if (serviceResponse.getSuccess()) {
                    removeFlaggedEvents();
                    String msg = serviceResponse.getMessage();
                } else {
                    String errorMsg = serviceResponse.getErrorMsg();
                    String msg = serviceResponse.getMessage();
                }
            }
        }

        catch(JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            Log.e(logTag,"uploadEventLogs: failed",e);
        }
    }

    /**
     * Passes an empty name and description and a null level, so the full overload records nothing.
     */
    public static void addEventLog(String tag, String eventPayload) {
        addEventLog(tag, "", "", eventPayload, null);
    }

    /**
     * Copies every String field of an EventLog into a JSON object under the field's own name,
     * skipping the boolean deleteFlag; with org.json, putting a null value removes the key, so
     * null fields are left out.
     */
    private static JSONObject serializeEvent(EventLog eventLog) {
        JSONObject jsonObject = new JSONObject();

        try {
            Field[] fields = eventLog.getClass().getDeclaredFields();

            for (Field field : fields) {
                field.setAccessible(true);
                String propery = field.getName();
                Class type = field.getType();
                String typ = type.getName();

                // Only String-typed fields are copied, so a field of another type added to
                // EventLog is not sent.
                if (typ == String.class.getName()) {
                    jsonObject.put(propery, field.get(eventLog));
                }
            }

        } catch (org.json.JSONException e) {
            Dbg.e("Field is not accessible", e.getMessage());
        } catch (IllegalAccessException e) {
            Dbg.e("Field is not accessible", e.getMessage());
        }

        return jsonObject;
    }

    /**
     * Marks the events present at this moment, so removeFlaggedEvents after a successful post
     * deletes exactly that set and keeps any events added later.
     */
    public static void flagEventsToRemove() {
        synchronized (eventLogs) {
            for (EventLog log : eventLogs) {
                log.deleteFlag = true;
            }
        }

    }

    /**
     * Writes every declared field of baseMessageParams into request as String.valueOf, so a null
     * field becomes the text "null", then replaces "events" with the current list; if
     * baseMessageParams is null, only the events are written.
     */
    public static void generateDebugLogRequestBody() {

        try {
            if (baseMessageParams != null) {
                Field[] fields = baseMessageParams.getClass().getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    String propery = field.getName();
                    Class type = field.getType();
                    String typ = type.getName();
                    Object obj = field.get(baseMessageParams);
                    String value = String.valueOf(obj);
                    request.put(propery, value);
                }
            }

            JSONArray eventsArr = new JSONArray();

            synchronized (eventLogs) {

                for (EventLog log : eventLogs) {
                    JSONObject json = serializeEvent(log);
                    eventsArr.put(json);
                }
            }

            // Putting a new array each time replaces the previous batch instead of appending to
            // it.
            request.put("events", eventsArr);

        } catch (org.json.JSONException e) {
            Dbg.e("Field is not accessible", e.getMessage());
        } catch (IllegalAccessException e) {
            Dbg.e("Field is not accessible", e.getMessage());
        }

    }

    /**
     * Builds "android : <release>" and, for each VERSION_CODES constant equal to SDK_INT, appends
     * its name and number; for example, release "13" with SDK_INT 33 gives "android : 13 :
     * TIRAMISU : sdk=33".
     */
    public static String getOS() {
        StringBuilder builder = new StringBuilder("android : ");
        builder.append(Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The object argument is ignored for static fields; on failure fieldValue stays
                // -1, which never equals SDK_INT, so that constant is skipped.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }


            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(fieldName).append(" : ");
                builder.append("sdk=").append(fieldValue);
            }
        }

        return builder.toString();
    }

    public static Map<String, String> getProperties() {
        return properties;
    }

    public static void removeAllEventLogs() {
        synchronized (eventLogs) {
            eventLogs.clear();
        }
    }

    /**
     * Removes through the iterator while holding the list lock, which avoids
     * ConcurrentModificationException and keeps other threads from adding mid-scan.
     */
    public static void removeFlaggedEvents() {
        synchronized (eventLogs) {
            eventLogs.iterator();
            for (Iterator<EventLog> iter = eventLogs.iterator(); iter.hasNext();) {
                EventLog log = iter.next();
                if (log.deleteFlag) {
                    iter.remove();
                }
            }

        }
    }

    /**
     * Initialises the helper: it gathers device, network and user details into baseMessageParams,
     * stores the app and context used by later calls, and builds debugLogUrl.
     */
    public static void setProperties(cmApp app, Context c) {
        Map<String, String> hashMap = null;

        MessageParams params = new MessageParams();
        params.platform = "android";
        params.deviceBrand = Build.BRAND;
        params.deviceModel = Build.MODEL;

        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = tm.getNetworkOperatorName();

        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        // wifi is true if any Wi-Fi network reports itself connected; it is OR-ed across all
        // networks, so later non-connected ones cannot clear it.
        Network[] netArray = cm.getAllNetworks();
        boolean wifi = false;

        for(Network network : netArray) {
            NetworkInfo netInfo = cm.getNetworkInfo(network);

            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
                wifi |= netInfo.isConnected();
            }
        }

        // For example, an empty carrier name with Wi-Fi connected gives " Wifi".
        params.network = carrierName + " " + (wifi ? "Wifi" : "No Wifi");

        params.language = Locale.getDefault().getDisplayLanguage();
        params.country = Locale.getDefault().getDisplayCountry();
        params.os = getOS();
        params.udid = "android_id";
        params.languagePackId = app.getLanguageIDByProfileID(app.profileId);
        params.firebaseToken = app.deviceToken;
        params.orgCode = cmApp.getMasterOrgCode(c);

        params.personId = app.personId;
        // Exactly one identity is sent: when personId is non-empty, profileId is sent as an empty
        // string, otherwise app.profileId is used.
        params.profileId = params.personId != null && !params.personId.isEmpty()? "" : app.profileId;

        baseMessageParams = params;

        try {
            hashMap = new HashMap<>();
            Field[] fields = baseMessageParams.getClass().getDeclaredFields();
            // Only the first declared field is put in the map; if reading it fails, properties
            // ends up null and trackError later creates an empty map.
            if (fields.length > 0) {

                Field field = fields[0];
                field.setAccessible(true);
                hashMap.put(field.getName(), field.get(baseMessageParams).toString());
            } else {
                hashMap = null;
            }
        }

        catch (IllegalAccessException e) {
            Dbg.e("Field is not accessible", e.getMessage());
            hashMap = null;
        }

        properties = hashMap;

        // app is assigned only after baseMessageParams, so a non-null app guarantees
        // baseMessageParams is set, which the hash in addEventLog relies on.
        TrackEventsHelper.app = app;
        TrackEventsHelper.context = c;

        // The URL is the web host followed by the resource template, with "{orgCode}" replaced by
        // this organisation's code.
        debugLogUrl = cmApp.getWebHost(TrackEventsHelper.context) +
                TrackEventsHelper.app.getString(R.string.campusmUrlShcmeforDebugLogger)
                        .replace("{orgCode}", cmApp.getOrgCode(TrackEventsHelper.context));
    }

    /**
     * Maps "1", "2" and "3" to ERROR, INFO and DEBUG; any other value, such as "0", becomes NONE,
     * and a null argument throws NullPointerException from the string switch.
     */
    public static void setStartupLogLevel(String argValue) {
        switch (argValue) {
            case "1":
                startupLogLevel = LogLevel.ERROR;
                break;
            case "2":
                startupLogLevel = LogLevel.INFO;
                break;
            case "3":
                startupLogLevel = LogLevel.DEBUG;
                break;
            default:
                startupLogLevel = LogLevel.NONE;
        }
    }

    /**
     * The "tag" entry is written into the shared properties map, so it stays there for later
     * reports until another call overwrites it; reporting errors are logged and swallowed.
     */
    public static void trackError (Exception exception, String tag) {
        try {
            if (properties == null) {
                properties = new HashMap<String, String>();
            }
            properties.put("tag", tag);
            Crashes.trackError(exception, properties, null);
        } catch (Exception ex) {
            Dbg.e("trackEvent error: ", ex.getMessage());
        }
    }

    /**
     * A null name becomes "" in the full overload.
     */
    public static void addEventLog(String tag, String eventPayload, @Nullable LogLevel logLevel) {
        String name = null;
        addEventLog(tag, name, null, eventPayload, logLevel);
    }

    /**
     * A null description becomes "" in the full overload.
     */
    public static void addEventLog(String tag, @Nullable String name, String eventPayload, @Nullable LogLevel logLevel) {
        String description = null;
        addEventLog(tag, name, description, eventPayload, logLevel);
    }

    /**
     * Builds one EventLog from the app's current state, appends it to the shared list and
     * schedules an upload; it does nothing until setProperties has stored the app.
     */
    public static void addEventLog(String tag,
                                   @Nullable String name,
                                   @Nullable String description,
                                   String eventPayload,
                                   @Nullable LogLevel logLevel
    ) {

        if (app == null) {return;}

        // A lower ordinal means higher severity, so an event is kept when it is at least as severe
        // as the startup level. With NONE (ordinal 0) only NONE-level events pass. A null
        // logLevel, which the overloads allow, is not recorded.
        if (startupLogLevel != LogLevel.NOT_SET && logLevel != null && logLevel.ordinal() <= startupLogLevel.ordinal()) {
            EventLog log = new EventLog();
            log.tag = tag;
            log.name = name == null ? "" : name;
            log.description = description == null ? "" : description;
            log.eventPayload = eventPayload;
            // startupTime is sent as its decimal text form.
            log.startupTimeLastUpdated = app != null ? String.valueOf(app.startupTime) : "";
            log.currentLocation = "";

            if (app != null && cmApp.currentLocation != null) {
                Location location = cmApp.currentLocation;
                // The longitude and latitude are formatted with %s into escaped JSON-like text,
                // with %1$s for longitude and %2$s for latitude.
                String locationStr = String.format(
                        "\"{\\\"position\\\":{\\\"longtitue\\\":\\\"%1$s\\\",\\\"latitude\\\":\\\":%2$s\\\"}}" ,
                        location.getLongitude(), location.getLatitude());


                log.currentLocation = locationStr;
            }

            log.rolesLastUpdated = app != null ? app.rolesLastUpdated : "";
            log.profilesLastUpdated = app != null ? app.profilesLastUpdated : "";

            String cmauth = "";

            if (app != null) {
                // Builds one escaped entry per stored token, joined by commas and wrapped under a
                // cmAuthTokens key; for example, keys "a_1" and "b" give two entries whose
                // serviceAccessId values are "a1" and "b".
                HashMap<String, Object> cmAuthTokens = app.CMAUTHTokens;

                if (cmAuthTokens != null && cmAuthTokens.size() != 0) {
                    for (Map.Entry<String, Object> entry : cmAuthTokens.entrySet()) {

                        // Underscores are removed from the key before the token is looked up, so
                        // the lookup uses the stripped id.
                        String serviceAccessId = entry.getKey().replace("_", "");
                        HashMap token = app.getCMAUTHToken(serviceAccessId);

                        String str = String.format("{\\\"serviceAccessId\\\":\\\"%1$s\\\",\\\"token\\\":\\\":%2$s\\\"" +
                                        ",\\\"expiryDate\\\":\\\"%3$s\\\"}",
                                serviceAccessId, token.get("token"), token.get("expiryDate"));

                        str= str+",";
                        cmauth = cmauth + str;
                    }

                    // Drops the trailing comma; this is only reached when the map is non-empty, so
                    // at least one comma is present.
                    cmauth  = cmauth.substring(0, cmauth.length() - 1);
                    cmauth = String.format("\"{\\\"cmAuthTokens\\\":%1$s}", cmauth);
                }
            }

            log.cmauthToken = cmauth;

            String beaconStr = "";

            if (app != null) {
                ArrayList<Beacon> beacons = app.getInteractiveBeacons();

                if (beacons != null && beacons.size() != 0) {
                    for (Beacon beacon : beacons) {
                        // Each beacon's three ids are joined with no separator, and beacons are
                        // separated by commas; the last comma is dropped below.
                        beaconStr = new StringBuilder(beaconStr).append(beacon.getId1()).append(beacon.getId2()).append(beacon.getId3()).append(",").toString();
                    }

                    beaconStr = beaconStr.substring(0, beaconStr.length() - 1);

                }
            }

            log.beaconIds = beaconStr;
            log.userAgent = "user-agent";
            // The level is sent as its ordinal, so ERROR becomes "1" and DEBUG becomes "3".
            log.logLevel = String.valueOf(logLevel.ordinal());
            // A fresh UTC calendar is taken for each event, so the timestamp is the time it was recorded.
            String clientTimestamp = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
            log.clientTimestamp = clientTimestamp;
            // Uses String.hashCode of org code, profile id, person id, tag and timestamp joined
            // together, with any null part appearing as "null"; it is a 32-bit value, so different
            // events can share it.
            log.hash = String.valueOf(
                    (baseMessageParams.orgCode + baseMessageParams.profileId + baseMessageParams.personId + log.tag + log.clientTimestamp)
                            .hashCode()
            );

            log.clientSessionId= app != null ? cmApp.getCurrentClientSessionId() : "";

            synchronized (eventLogs) {
                eventLogs.add(log);
            }

                // The upload is handed to the debouncer under the key Void.class with a 1000 ms
                // delay rather than run on the calling thread.
                debouncer.debounce(Void.class, new Runnable() {
                    @Override
                    public void run() {
                        uploadEventLogs();
                    }
                }, 1000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Replaces the map used by trackError; it leaves baseMessageParams and the upload request
     * unchanged.
     */
    public static void setProperties(Map<String, String> properties) {
        TrackEventsHelper.properties = properties;
    }

}
