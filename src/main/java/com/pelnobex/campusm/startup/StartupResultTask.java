/*
 * Runnable that ends a startup step. It always dismisses the progress dialog, then either shows
 * the error message in an alert or opens the welcome activity.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;
import android.content.Intent;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.universalApp.MasterAppWelcomeActivity;
import com.pelnobex.campusm.util.DataHelper;

class StartupResultTask implements Runnable {
    final boolean isError;
    final Main main;
    final String message;

    StartupResultTask(Main main, boolean z, String str) {
        this.main = main;
        this.isError = z;
        this.message = str;
    }

    @Override
    public void run() {
        this.main.dismissProgressDialog();
        // An error leaves the user on Main with the alert; only success moves on to the welcome
        // screen.
        if (this.isError) {
            new AlertDialog.Builder(this.main).setMessage(this.message).setPositiveButton(DataHelper.getDatabaseString(this.main.getString(R.string.lp_OK)), null).show();
            return;
        }
        this.main.startActivity(new Intent(this.main, MasterAppWelcomeActivity.class));
    }
}
