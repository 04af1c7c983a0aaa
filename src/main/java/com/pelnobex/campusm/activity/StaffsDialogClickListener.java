/*
 * A dialog button handler that asks StaffsEnterStudentDetails to show its dialog with id 0 when
 * any button is pressed.
 */
package com.pelnobex.campusm.activity;

import android.content.DialogInterface;

class StaffsDialogClickListener implements DialogInterface.OnClickListener {

    final StaffsEnterStudentDetails details;

    StaffsDialogClickListener(StaffsEnterStudentDetails details) {
        this.details = details;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        details.showDialog(0);
    }
}
