/*
 * Records a check-in on a BeaconRegisterRoomFragment with the fixed result code 2, where
 * RoomAttendanceUploadTask passes the code from the service. It makes no service call itself.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

class RoomAttendanceResultTask implements Runnable {
    final BeaconRegisterRoomFragment roomFragment;

    final AttendanceQueueItem queueItem;

    RoomAttendanceResultTask(BeaconRegisterRoomFragment fragment, AttendanceQueueItem item) {
        this.roomFragment = fragment;
        this.queueItem = item;
    }

    @Override
    public void run() {
        BeaconRegisterRoomFragment.recordCheckIn(roomFragment, 2, queueItem);
    }
}
