/*
 * A dialog button handler that opens the given Spinner's selection by calling performClick on it
 * when pressed.
 */
package com.pelnobex.campusm.activity;

import android.content.DialogInterface;
import android.widget.Spinner;

class SpinnerClickListener implements DialogInterface.OnClickListener {

    final Spinner spinner;

    SpinnerClickListener(StaffsEnterStudentDetails details, Spinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        spinner.performClick();
    }
}
