/*
 * Click handler that shows a new BeaconClassDialog in the owning fragment's child fragment manager
 * under the tag _BEACONCLASSDIALOG, by which the FragmentManager can find it.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.dialog.BeaconClassDialog;

class BeaconClassClickListener implements View.OnClickListener {
    final BeaconRegisterFragment.ClassListAdapter host;

    BeaconClassClickListener(BeaconRegisterFragment.ClassListAdapter owner) {
        host = owner;
    }

    @Override
    public void onClick(View v) {
        BeaconClassDialog.newInstance().show(host.fragment.getChildFragmentManager(),
                "_BEACONCLASSDIALOG");
    }
}
