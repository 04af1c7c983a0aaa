/*
 * Shows a one-button error alert on the attendance client's activity, and skips it when that
 * activity is gone or finishing.
 */
package com.pelnobex.campusm.attendanceV2;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Tells the user that a check-in reply came back without a CheckinReturnStatus. Posted to the UI
 * thread from the request thread; the status reset is left to the caller.
 */
class CheckinErrorDialogRunnable implements Runnable {
    /**
     * The activity is read from the client when the runnable runs, not when it is created, so the
     * check sees the screen's current state.
     */
    final AttendanceV2WebViewClient client;

    CheckinErrorDialogRunnable(AttendanceV2WebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // The reply can arrive after the screen was closed; a dialog on a finishing activity leaks.
        if (client.activity == null || client.activity.isFinishing()) return;
        // The OK button has no listener and only closes the alert; all three texts are looked up
        // through DataHelper.getDatabaseString.
        new AlertDialog.Builder(client.activity)
                .setTitle(DataHelper.getDatabaseString(client.activity, R.string.lp_Error))
                .setMessage(DataHelper.getDatabaseString(client.activity, R.string.lp_unknownError))
                .setNegativeButton(DataHelper.getDatabaseString(client.activity, R.string.lp_OK), null)
                .show();
    }
}
