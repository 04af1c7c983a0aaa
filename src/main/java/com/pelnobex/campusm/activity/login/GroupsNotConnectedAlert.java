/*
 * Runnable that shows a not-connected alert on the groups activity. It explains that switching to
 * a profile not used before needs an internet connection. It builds and shows a dialog, so it must
 * run on the UI thread.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class GroupsNotConnectedAlert implements Runnable {
    final HomeViewProfileGroups groupsActivity;

    GroupsNotConnectedAlert(HomeViewProfileGroups activity)
    {
        this.groupsActivity = activity;
    }

    @Override
    public void run() {
        // Each text is taken from a string resource and passed through
        // DataHelper.getDatabaseString; the null listener means OK only closes the dialog.
        new AlertDialog.Builder(groupsActivity)
                .setTitle(DataHelper.getDatabaseString(groupsActivity.getString(R.string.lp_not_connected)))
                .setMessage(DataHelper.getDatabaseString(groupsActivity.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before)))
                .setPositiveButton(DataHelper.getDatabaseString(this.groupsActivity.getString(R.string.lp_OK)), null)
                .show();
    }
}
