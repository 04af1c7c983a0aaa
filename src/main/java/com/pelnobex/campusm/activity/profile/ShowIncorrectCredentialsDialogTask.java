/*
 * Runnable that shows an incorrect user or password alert on the credentials activity. The title,
 * message and OK label each pass their string resource through DataHelper.getDatabaseString. The
 * button has no listener, so it only dismisses the dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowIncorrectCredentialsDialogTask implements Runnable {
    final SetupUniversityCredentials activity;

    ShowIncorrectCredentialsDialogTask(SetupUniversityCredentials setupUniversityCredentials) {
        this.activity = setupUniversityCredentials;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(this.activity).setTitle(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_incorrect_user_or_password))).setMessage(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_please_try_again))).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
