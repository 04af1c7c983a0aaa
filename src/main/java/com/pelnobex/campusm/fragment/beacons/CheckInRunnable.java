/*
 * Sends the check-in/out payload on the thread that runs it. It then posts the integer result,
 * together with the same queue item, to BeaconRegisterDetailsFragment.recordAttendance through the
 * fragment's handler, so the recording runs on the handler's thread and not on the sending thread.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.beacon.BeaconServiceHelper;

class CheckInRunnable implements Runnable {

			final BeaconRegisterDetailsFragment fragment;
			final AttendanceQueueItem item;
			
			CheckInRunnable(BeaconRegisterDetailsFragment fragment, AttendanceQueueItem item) {
				this.fragment=fragment;
				this.item=item;
			}
			
			@Override
			public void run() {
				final int result=BeaconServiceHelper.sendCheckInOutServicePayload(fragment.getActivity(), item);
				
				fragment.handler.post(
					new Runnable() {
						@Override
						public void run() {
							BeaconRegisterDetailsFragment.recordAttendance(CheckInRunnable.this.fragment, result, CheckInRunnable.this.item);
						}
					}
				);
			}
			
		}
