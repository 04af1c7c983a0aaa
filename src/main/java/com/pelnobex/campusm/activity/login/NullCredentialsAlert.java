/*
 * Runnable that tells the user on the credentials screen that details must be entered, using a
 * dialog with only an OK button; it must run on the UI thread.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class NullCredentialsAlert implements Runnable 
{
    final HomeViewSetupUniversityCredentials activity;
    NullCredentialsAlert(HomeViewSetupUniversityCredentials activity) 
    {
        this.activity = activity;
    }

    @Override
    public void run() 
    {
        // No title is set; the OK button has a null listener, so it just dismisses.
        new AlertDialog.Builder(activity)
            .setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_must_enter_details)))
            .setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
            .show();
    }
}
