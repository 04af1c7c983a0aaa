/*
 * Sends one attendance check-in or check-out payload through BeaconServiceHelper, records the
 * outcome on the queue item and saves it with the fragment's database helper. It then posts
 * refreshUi() through the fragment's handler rather than calling it inside run().
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.object.queue.QueueItem;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

class AttendanceQueueUploadTask implements Runnable {
    final BeaconRegisterFragment fragment;

    final AttendanceQueueItem queueItem;

    AttendanceQueueUploadTask(BeaconRegisterFragment accessor, AttendanceQueueItem qi) {
        this.fragment = accessor;

        this.queueItem = qi;
    }

    @Override
    public void run() {
        byte result = BeaconServiceHelper.sendCheckInOutServicePayload(fragment.getActivity(), queueItem);
        // Only result code 1 counts as uploaded; every other code, 2 included, leaves the item not
        // uploaded.
        boolean uploaded = (result == 1);
        // Items that were not uploaded are marked as queued.
        queueItem.setUploaded(uploaded);
        queueItem.setWasQueued(!uploaded);
        // Insert record in database.
        long queueItemId = fragment.app.dh.insertAttendanceQueueItem(queueItem);
        // Code 2 also stores a QueueItem built with the value 1, the new row id narrowed to int,
        // and the current time in milliseconds.
        if (result == 2) {
            QueueItem q =
                    new QueueItem(1, (int) queueItemId,
                            System.currentTimeMillis());
            fragment.app.dh.insertQueueItem(q);
        }

        fragment.handler.post(new Runnable() {
            public void run() {
                fragment.refreshUi();
            }
        });
    }
}
