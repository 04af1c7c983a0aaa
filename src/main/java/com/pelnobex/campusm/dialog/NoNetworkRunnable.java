/*
 * Shows a long toast saying the server could not be reached; it uses the feedback dialog's
 * activity, so the fragment must still be attached.
 */
package com.pelnobex.campusm.dialog;

import android.widget.Toast;

class NoNetworkRunnable implements Runnable {
    final FeedbackDialog feedbackDialog;

    NoNetworkRunnable(FeedbackDialog feedbackDialog) {
        this.feedbackDialog = feedbackDialog;
    }

    public void run() {
        Toast.makeText(this.feedbackDialog.getActivity(), "Could not connect to server. Please try again later.", Toast.LENGTH_LONG).show();
    }
}
