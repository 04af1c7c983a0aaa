/*
 * Performs a delayed crowd-sourced check-in for UploadEventsJobService, which posts it on the main
 * looper. run builds a student check-in request for the event, attaches the beacon data ranged so
 * far, stores the request as pending and stops beacon ranging. When a network is available it also
 * uploads the request on a new thread, and the service is asked to stop in both cases.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.content.ContentValues;

import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Student;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.BeaconListParser;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.util.NetworkHelper;

class DelayedCheckinRunnable implements Runnable{

    /**
     * Owning service, used for its context, its request builder, stopRangingBeacons and stopSelf.
     */
    final UploadEventsJobService service;
    final String eventRef;
    final String otc;

    DelayedCheckinRunnable(UploadEventsJobService service, String eventRef, String otc){
        this.service = service;
        this.eventRef = eventRef;
        this.otc = otc;
    }

    @Override
    public void run() {
        BeaconListParser beaconListParser = new BeaconListParser(this.service.getApplicationContext());
        // The beacon list is read from the fragment's static state when run executes, after the
        // delay, so it includes beacons ranged during the wait.
        beaconListParser.setBeaconsList(AttendanceV2Fragment.getBeaconsList());

        AttendanceV2DataHelper attendanceV2DataHelper = new AttendanceV2DataHelper(this.service.getApplicationContext());

        CalendarItemV2 attendanceEvent = attendanceV2DataHelper.getAttendanceV2CheckinEventByEventRef(this.eventRef);

        ContentValues qrInfoContentValues = new ContentValues();
        // Type "0" selects the student check-in path in the builder, which reads it with
        // getAsInteger and so parses the string to 0.
        qrInfoContentValues.put("checkinType", "0");
        qrInfoContentValues.put("otc", this.otc);

        AttendanceV2Student student = null;
        // Passing false makes the builder take coordinates from the stored event row instead of
        // the service's lastLocation.
        CheckinRequestDataModel checkinRequestDataModel = this.service.getCheckinRequestDataModel(attendanceEvent,student, qrInfoContentValues, false);

        checkinRequestDataModel.setBeaconInfo(beaconListParser.getBeaconData());


        boolean networkAvailable = NetworkHelper.isNetworkConnected(this.service.app.getApplicationContext());

        if(networkAvailable){
            checkinRequestDataModel.setIsOffline("false");
        }else{
            checkinRequestDataModel.setIsOffline("true");
        }

        // The request is stored as pending before any upload, so an offline check-in stays in the
        // database for a later run of uploadPendingEvents.
        attendanceV2DataHelper.updateCheckinStatusForStudent(checkinRequestDataModel, "pending");

        this.service.stopRangingBeacons();

        if(networkAvailable){
            // The network call goes to its own thread because run executes on the main looper.
            Thread uploadPendingEventThread = new Thread(){
                @Override
                public void run() {
                   // Because a model is passed, uploadPendingEvents sends this request in place of
                   // a rebuilt one for each pending row, and it stops the service when done.
                   UploadEventsJobService.uploadPendingEvents(service,checkinRequestDataModel);
                }
            };

            uploadPendingEventThread.start();

            this.service.stopSelf();
        }
        this.service.stopSelf();
    }
}
