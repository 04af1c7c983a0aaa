/*
 * Click handler that casts the hosting activity to FragmentHolder and navigates to destination 49
 * with no arguments; the cast fails for any other activity.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

class NavigateScreen49ClickListener implements View.OnClickListener {
    final BeaconRegisterFragment.ClassListAdapter host;

    NavigateScreen49ClickListener(BeaconRegisterFragment.ClassListAdapter owner) {
        host = owner;
    }

    @Override
    public void onClick(View view) {
        ((FragmentHolder) host.fragment.getActivity()).navigate(49, null);
    }
}
