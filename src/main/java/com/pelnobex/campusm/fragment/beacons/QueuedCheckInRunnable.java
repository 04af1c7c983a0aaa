/*
 * Records the attendance item on the details fragment with a fixed result of 2 in place of a
 * service result, so no payload is sent.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.object.queue.AttendanceQueueItem;

class QueuedCheckInRunnable implements Runnable {

			final BeaconRegisterDetailsFragment fragment;
			final AttendanceQueueItem item;
			
			QueuedCheckInRunnable(BeaconRegisterDetailsFragment fragment, AttendanceQueueItem item) {
				this.fragment=fragment;
				this.item=item;
			}
			
			@Override
			public void run() {
				BeaconRegisterDetailsFragment.recordAttendance(this.fragment, 2, item);
			}
			
		}
