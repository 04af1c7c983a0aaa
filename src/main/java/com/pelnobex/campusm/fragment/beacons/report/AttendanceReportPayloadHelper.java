/*
 * Builds a fresh dom4j document on each generatePayload call from the values given to the
 * constructor plus what is read at call time: the app's stored identity fields, the clock, the
 * Bluetooth adapter and the GPS provider. The helper holds no other state, so a second call can
 * differ from the first if the device state or the app's identity changed in between. The order of
 * the calls below sets the element order in the XML.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Build;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Builds the body of the check-in problem report that AttendanceReportTextInputFragment posts to
 * addonURL + "/checkInProblem": the user's answers, the device state that matters for check-in
 * (Bluetooth, GPS) and the beacons detected when the report was opened.
 */
public class AttendanceReportPayloadHelper {

    /**
     * Its personId, password, profileId and deviceToken are read when the payload is built, not
     * when the helper is constructed.
     */
    private final cmApp app;
    private final String currentProblem;
    private final String source;
    private final String problemCategory;
    private final String eventPlace;
    private final String location;
    private final String eventName;
    private final String problemDetail;
    /**
     * The list reference is kept as given, so changes the caller makes to it before
     * generatePayload appear in the payload; null is allowed.
     */
    private final ArrayList<String> detectBeaconIds;

    /**
     * No argument is checked here; a null app only fails later, inside generatePayload.
     */
    public AttendanceReportPayloadHelper(cmApp app, String currentProblem, String source, String problemCategory,
                                         String eventPlace, String location, String eventName,
                                         String problemDetail, ArrayList<String> detectBeaconIds) {
        this.app = app;
        this.currentProblem = currentProblem;
        this.source = source;
        this.problemCategory = problemCategory;
        this.eventPlace = eventPlace;
        this.location = location;
        this.eventName = eventName;
        this.problemDetail = problemDetail;
        this.detectBeaconIds = detectBeaconIds;
    }

    /**
     * Null values give empty elements; each detected beacon id ("uuid_major_minor") becomes one
     * beacon element.
     */
    public Document generatePayload(Activity activity) {
        Document doc = DocumentHelper.createDocument();
        // The empty prefix makes this a default namespace (xmlns="...") rather than a prefixed
        // one.
        Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
        Element body = AppHelpers.addQualifiedElement("checkInProblemRequest", ns, doc);

        NetworkHelper.createdom4jElementWithContent(body, "personId", app.personId);
        NetworkHelper.createdom4jElementWithContent(body, "password", app.password);
        NetworkHelper.createdom4jElementWithContent(body, "profileId", app.profileId);
        NetworkHelper.createdom4jElementWithContent(body, "deviceIdentifier", app.deviceToken);
        // Stamped when the document is built, so building it again later gives a later date.
        NetworkHelper.createdom4jElementWithContent(body, "dateRecorded", DateHelper.getTimeStamp(System.currentTimeMillis()));
        NetworkHelper.createdom4jElementWithContent(body, "currentProblem", currentProblem);
        NetworkHelper.createdom4jElementWithContent(body, "source", source);
        NetworkHelper.createdom4jElementWithContent(body, "problemCategory", problemCategory);
        NetworkHelper.createdom4jElementWithContent(body, "eventName", eventName);
        NetworkHelper.createdom4jElementWithContent(body, "eventPlace", eventPlace);
        NetworkHelper.createdom4jElementWithContent(body, "location", location);
        NetworkHelper.createdom4jElementWithContent(body, "problemDetail", problemDetail);

        // Device state that decides whether beacon and GPS check-in can work.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        NetworkHelper.createdom4jElementWithContent(body, "bluetoothEnabled",
                String.valueOf(adapter != null && adapter.isEnabled()));
        NetworkHelper.createdom4jElementWithContent(body, "gpsEnabled",
                String.valueOf(LocationHelper.isProviderEnabled(activity, LocationManager.GPS_PROVIDER)));

        // Added even when the list is null or empty, so the request always carries
        // detectedBeacons, possibly with no children; for example, two ids give two beacon
        // children.
        Element beacons = body.addElement("detectedBeacons");
        if (detectBeaconIds != null) {
            for (String beaconId : detectBeaconIds) {
                NetworkHelper.createdom4jElementWithContent(beacons, "beacon", beaconId);
            }
        }

        NetworkHelper.createdom4jElementWithContent(body, "platform", "android");
        NetworkHelper.createdom4jElementWithContent(body, "osVersion", Build.VERSION.RELEASE);
        NetworkHelper.createdom4jElementWithContent(body, "deviceModel", Build.MODEL);
        // The document is only returned; no network call happens here.
        return doc;
    }
}
