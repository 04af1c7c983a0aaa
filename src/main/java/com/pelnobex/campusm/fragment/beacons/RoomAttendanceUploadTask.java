/*
 * Sends one attendance payload for the room screen through BeaconServiceHelper, then passes the
 * returned code to recordCheckIn through the fragment's handler.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

class RoomAttendanceUploadTask implements Runnable {
    final BeaconRegisterRoomFragment roomFragment;

    final AttendanceQueueItem queueItem;

    RoomAttendanceUploadTask(BeaconRegisterRoomFragment fragment, AttendanceQueueItem item) {
        this.roomFragment = fragment;
        this.queueItem = item;
    }

    @Override
    public void run() {
        final byte result =
                BeaconServiceHelper.sendCheckInOutServicePayload(roomFragment.getActivity(),
                        queueItem);
        // The byte result is final so the posted Runnable can read it, and it is widened to int
        // for recordCheckIn. Unlike AttendanceQueueUploadTask, nothing is stored here.
        roomFragment.handler.post(new Runnable() {
            public void run() {
                BeaconRegisterRoomFragment.recordCheckIn(roomFragment, (int) result, queueItem);
            }
        });
    }
}
