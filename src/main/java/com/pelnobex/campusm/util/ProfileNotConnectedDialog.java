/*
 * Shows an alert saying an internet connection is needed to switch to a profile not used before,
 * built on the helper's context; as a Runnable it can be handed to whatever thread shows dialogs.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;

class ProfileNotConnectedDialog implements Runnable {

    final SwitchProfileHelper switchProfileHelper;

    ProfileNotConnectedDialog(SwitchProfileHelper switchProfileHelper)
    {
        this.switchProfileHelper = switchProfileHelper;
    }


    @Override
    public void run()
    {
        // Each text is read from a resource and then passed through DataHelper.getDatabaseString;
        // the null listener on OK means tapping it only closes the dialog.
        new AlertDialog.Builder(switchProfileHelper.context).setTitle(DataHelper.getDatabaseString(switchProfileHelper.context.getString(R.string.lp_not_connected))).setMessage(DataHelper.getDatabaseString(switchProfileHelper.context.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before))).setPositiveButton(DataHelper.getDatabaseString(switchProfileHelper.context.getString(R.string.lp_OK)), null).show();
    }
}
