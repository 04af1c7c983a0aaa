/*
 * Closes the room fragment's progress dialog, then calls the activity's onBackPressed(), so the
 * dialog is gone before the screen is left.
 */
package com.pelnobex.campusm.fragment.beacons;

class RoomDismissTask implements Runnable {
    final BeaconRegisterRoomFragment roomFragment;

    RoomDismissTask(BeaconRegisterRoomFragment fragment) {
        this.roomFragment = fragment;
    }

    @Override
    public void run() {
        roomFragment.progressDialog.dismiss();
        roomFragment.getActivity().onBackPressed();
    }
}
