/*
 * Shows an alert dialog on the fragment's activity with the given message and title. The dialog
 * has a single OK button whose text comes from the data helper.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowAlertRunnable implements Runnable {
    final String message;
    final String title;
    final CampusMapFragment fragment;

    ShowAlertRunnable(CampusMapFragment fragment, String message, String title) {
        this.fragment = fragment;
        this.message = message;
        this.title = title;
    }

    /**
     * The OK button has a null click listener, so pressing it only closes the dialog.
     */
    public void run() {
        (new AlertDialog.Builder(fragment.getActivity())).setMessage(message).setTitle(title).setPositiveButton(DataHelper.getDatabaseString(fragment.getString(R.string.lp_OK)), null).show();
    }
}
