/*
 * Runs background attendance for each beacon in the list, one at a time on whichever thread runs
 * it, passing the fragment's app to BeaconHelper each time.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.councilm.object.LocationBeacon;

import java.util.ArrayList;

class BackgroundAttendanceRunnable implements Runnable {
		
		final BeaconRegisterFragment fragment;
		final ArrayList beacons;
		
		BackgroundAttendanceRunnable(BeaconRegisterFragment fragment,ArrayList beacons) {
			this.fragment=fragment;
			this.beacons=beacons;
		}
		
		@Override
		public void run() {
			for (LocationBeacon b : (ArrayList<LocationBeacon>)beacons) {
				BeaconHelper.runBackgroundAttendance(this.fragment.app, b);
			}
		}
		
	}
