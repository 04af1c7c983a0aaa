/*
 * Captures a StaffsEnterStudentDetails instance and a map so that the static submitDetails call
 * can run later as a Runnable.
 */
package com.pelnobex.campusm.activity;

import java.util.HashMap;

class PopulateRunnable implements Runnable {

    final StaffsEnterStudentDetails details;
    final HashMap map;

    PopulateRunnable(StaffsEnterStudentDetails details, HashMap map) {
        this.details = details;
        this.map = map;
    }

    @Override
    public void run() {
        StaffsEnterStudentDetails.submitDetails(details, map);
    }
}
