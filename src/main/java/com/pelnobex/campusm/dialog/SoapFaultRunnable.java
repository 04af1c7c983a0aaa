/*
 * Shows the fault text from a SOAP response map in an alert over the feedback dialog's activity,
 * with a localized OK button that only closes it.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class SoapFaultRunnable implements Runnable {
    final FeedbackDialog feedbackDialog;
    final HashMap response;

    SoapFaultRunnable(FeedbackDialog feedbackDialog, HashMap response) {
        this.feedbackDialog = feedbackDialog;
        this.response = response;
    }

    public void run() {
        // The "faultstring" entry is cast to String, so the map must hold a string or nothing
        // under that key.
        new AlertDialog.Builder(this.feedbackDialog.getActivity())
                .setMessage((String) this.response.get("faultstring"))
                .setPositiveButton(DataHelper.getDatabaseString(feedbackDialog.getString(R.string.lp_OK)), null)
                .show();
    }
}
