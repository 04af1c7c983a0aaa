/*
 * Click handler bound to one RoomItem. It toggles that item's selection through
 * BeaconRegisterRoomFragment.toggleSelection, using the fragment and item captured at
 * construction.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

class RoomSelectClickListener implements View.OnClickListener {
    final BeaconRegisterRoomFragment fragment;

    final BeaconRegisterRoomFragment.RoomItem roomItem;

    RoomSelectClickListener(BeaconRegisterRoomFragment fragment,
            BeaconRegisterRoomFragment.RoomItem item) {
        this.fragment = fragment;
        this.roomItem = item;
    }

    @Override
    public void onClick(View view) {
        BeaconRegisterRoomFragment.toggleSelection(fragment, roomItem);
    }
}
