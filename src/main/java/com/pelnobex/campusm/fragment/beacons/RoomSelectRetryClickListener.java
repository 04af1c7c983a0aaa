/*
 * Click handler bound to one RoomItem. Despite being a separate class, it makes exactly the same
 * toggleSelection call as RoomSelectClickListener, with the fragment and item captured at
 * construction.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

class RoomSelectRetryClickListener implements View.OnClickListener {
    final BeaconRegisterRoomFragment fragment;

    final BeaconRegisterRoomFragment.RoomItem roomItem;

    RoomSelectRetryClickListener(BeaconRegisterRoomFragment fragment,
            BeaconRegisterRoomFragment.RoomItem item) {
        this.fragment = fragment;
        this.roomItem = item;
    }

    @Override
    public void onClick(View view) {
        BeaconRegisterRoomFragment.toggleSelection(fragment, roomItem);
    }
}
