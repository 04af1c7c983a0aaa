/*
 * Runs uploadPendingEvents for a service and a ready check-in model on whatever thread starts it;
 * with the non-null model, the upload ends by stopping the service.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;

class UploadEventsRunnable implements Runnable{

    final UploadEventsJobService service;
    final CheckinRequestDataModel model;
    UploadEventsRunnable(UploadEventsJobService service, CheckinRequestDataModel model){
        this.service = service;
        this.model = model;
    }

    @Override
    public void run() {
        UploadEventsJobService.uploadPendingEvents(this.service,this.model);
    }
}
