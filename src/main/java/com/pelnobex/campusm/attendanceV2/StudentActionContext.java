/*
 * Abstract base that ties one web view client to one student check-in request for a single
 * location-settings success callback; both references are final, so each check-in attempt needs
 * its own instance.
 */
package com.pelnobex.campusm.attendanceV2;

import com.google.android.gms.tasks.OnSuccessListener;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;

/**
 * The location-settings success callback of a student check-in
 * (AttendanceV2WebViewClient.checkLocationSettingAndHandleCheckin). It keeps the client and the
 * student's check-in request, so the Bluetooth dialog buttons (EnableBluetoothClickListener,
 * ClearStatusClickListener) can reach them; the client supplies onSuccess.
 */
abstract class StudentActionContext implements OnSuccessListener {
    final AttendanceV2WebViewClient client;
    final CheckinRequestDataModel student;

    /**
     * Neither argument is checked for null here, so callers must pass both.
     */
    StudentActionContext(AttendanceV2WebViewClient client, CheckinRequestDataModel student) {
        this.client = client;
        this.student = student;
    }
}
