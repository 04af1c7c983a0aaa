/*
 * Shows the same not-connected alert as ProfileNotConnectedDialog, but builds it on the helper's
 * activity rather than its context; the texts still come from the helper's context.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;

class ProfileNotConnectedDialogAlt implements Runnable {

    final SwitchProfileHelper switchProfileHelper;

    ProfileNotConnectedDialogAlt(SwitchProfileHelper switchProfileHelper)
    {
        this.switchProfileHelper = switchProfileHelper;
    }


    @Override
    public void run()
    {
        // Each text is read from a resource and then passed through DataHelper.getDatabaseString;
        // the null listener on OK means tapping it only closes the dialog.
        new AlertDialog.Builder(switchProfileHelper.activity).setTitle(DataHelper.getDatabaseString(switchProfileHelper.context.getString(R.string.lp_not_connected))).setMessage(DataHelper.getDatabaseString(switchProfileHelper.context.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before))).setPositiveButton(DataHelper.getDatabaseString(switchProfileHelper.context.getString(R.string.lp_OK)), null).show();
    }
}
