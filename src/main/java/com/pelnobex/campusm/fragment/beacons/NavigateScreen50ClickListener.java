/*
 * Click handler that casts the hosting activity to FragmentHolder and navigates to destination 50
 * with no arguments.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

class NavigateScreen50ClickListener implements View.OnClickListener {
    final BeaconRegisterFragment.ClassListAdapter host;

    NavigateScreen50ClickListener(BeaconRegisterFragment.ClassListAdapter owner) {
        host = owner;
    }

    @Override
    public void onClick(View v) {
        ((FragmentHolder) host.fragment.getActivity()).navigate(50, null);
    }
}
