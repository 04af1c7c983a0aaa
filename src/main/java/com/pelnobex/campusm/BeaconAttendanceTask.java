/*
 * Wraps a background attendance run for one beacon in a Runnable, so the app and beacon captured
 * at construction can be handed to a thread or executor.
 */
package com.pelnobex.campusm;

import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.councilm.object.LocationBeacon;

class BeaconAttendanceTask implements Runnable {
        final cmApp app;
        final LocationBeacon lb;
        BeaconAttendanceTask(cmApp _app,LocationBeacon _lb) {
                app=_app;
                lb=_lb;
        }
        @Override
        public void run() {
                BeaconHelper.runBackgroundAttendance(app,lb);
        }
}
