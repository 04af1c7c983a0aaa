/*
 * Runnable that shows an alert on the available-profile activity when there is no connection,
 * saying that switching to a profile not used before needs the internet. It creates a dialog, so
 * it belongs on the UI thread.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class NetworkErrorNotifier implements Runnable 
{
    final HomeViewProfileAvailableProfile activity;

    NetworkErrorNotifier(HomeViewProfileAvailableProfile activity)
    {
        this.activity = activity;
    }

    @Override
    public void run() 
    {
        // Every label goes through DataHelper.getDatabaseString; the positive button has no
        // listener and only closes the alert.
        new AlertDialog.Builder(activity)
        .setTitle(DataHelper.getDatabaseString(activity.getString(R.string.lp_not_connected)))
        .setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before)))
        .setPositiveButton(DataHelper.getDatabaseString(activity.getString(R.string.lp_OK)), null)
        .show();		   
    }
}
