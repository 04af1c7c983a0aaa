/*
 * Runnable that shows an OK-only dialog on the recents screen. It says the device is not connected
 * and that switching to a profile not used before needs internet, with every text taken from a
 * resource string passed through DataHelper.getDatabaseString.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class NotConnectedDialogRunnable implements Runnable {

    final Recents recents;

    NotConnectedDialogRunnable(Recents recents2) {
        recents = recents2;
    }

    public void run() {
        new android.app.AlertDialog.Builder(recents.getActivity())
                .setTitle(DataHelper.getDatabaseString(recents.getString(R.string.lp_not_connected))).
                setMessage(DataHelper.getDatabaseString(recents.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before))).
                setPositiveButton(DataHelper.getDatabaseString(recents.getString(R.string.lp_OK)), null).show();
    }
}
