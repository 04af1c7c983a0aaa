/*
 * Runnable that marks the alert screen's current alert as read through the app.
 */
package com.pelnobex.campusm.fragment;

class ReadAlertRunnable implements Runnable {

    final AlertsDetail detail;

    ReadAlertRunnable(AlertsDetail detail2) {
        detail = detail2;
    }

    public void run() {
        detail.app.readAlert(detail.alert);
    }
}
