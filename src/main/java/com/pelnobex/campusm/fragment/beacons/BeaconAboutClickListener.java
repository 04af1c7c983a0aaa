/*
 * Click handler that shows a new BeaconAboutDialog in the owning fragment's child fragment manager
 * under the tag _BEACONABOUTDIALOG, by which the FragmentManager can find it.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.dialog.BeaconAboutDialog;

class BeaconAboutClickListener implements View.OnClickListener {
    final BeaconRegisterFragment.ClassListAdapter host;

    BeaconAboutClickListener(BeaconRegisterFragment.ClassListAdapter owner) {
        host = owner;
    }

    @Override
    public void onClick(View v) {
        BeaconAboutDialog.newInstance().show(host.fragment.getChildFragmentManager(),
                "_BEACONABOUTDIALOG");
    }
}
