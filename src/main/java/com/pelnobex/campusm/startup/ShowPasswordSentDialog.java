/*
 * Runnable that tells the user a new password was sent by email, showing database strings for the
 * message and for the OK button.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowPasswordSentDialog implements Runnable {
    final LoginForgottenPassword activity;

    ShowPasswordSentDialog(LoginForgottenPassword forgottenPassword) {
        this.activity = forgottenPassword;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(this.activity).setMessage(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_messageSent_toEmail_withNewPassword))).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
