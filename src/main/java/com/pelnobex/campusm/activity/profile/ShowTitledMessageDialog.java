/*
 * Runnable that shows an alert on the local information activity. The title and warning passed at
 * construction are used exactly as given, not resolved through DataHelper. Only the OK label is
 * resolved that way, and the button just dismisses the dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowTitledMessageDialog implements Runnable {
    final GetLocalInformation activity;
    final String title;
    final String warning;

    ShowTitledMessageDialog(GetLocalInformation getLocalInformation, String title, String warning) {
        this.activity = getLocalInformation;
        this.title = title;
        this.warning = warning;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(this.activity).setTitle(this.title).setMessage(this.warning).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
