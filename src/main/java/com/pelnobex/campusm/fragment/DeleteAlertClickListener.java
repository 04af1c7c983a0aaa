/*
 * Asks for confirmation before deleting the shown alert: a click opens a Yes/No dialog whose
 * labels are resource strings passed through DataHelper.getDatabaseString, and only Yes calls
 * deleteAlert.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class DeleteAlertClickListener implements View.OnClickListener {

    final AlertsDetail detail;

    DeleteAlertClickListener(AlertsDetail detail2) {
        detail = detail2;
    }

    public void onClick(View v) {
        new AlertDialog.Builder(detail.getActivity())
                .setTitle(DataHelper.getDatabaseString(detail.getString(R.string.lp_are_you_sure)))
                .setMessage(
                        DataHelper.getDatabaseString(detail.getString(R.string.lp_doYouWantTo_deleteAlert))).setPositiveButton(DataHelper
                .getDatabaseString(detail.getString(R.string.lp_Yes)),
                new DialogInterface.OnClickListener() {
                    // No has a null listener, so it only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        detail.deleteAlert();
                    }
                }).setNegativeButton(DataHelper.getDatabaseString(detail.getString(R.string.lp_No)), null).show();
    }
}
