/*
 * Turns a detected beacon into location check-in entries. It reads the LocationBeacon rows that
 * match the beacon's UUID, major and minor under the current profile, then posts the entries to
 * the fragment. A second post starts BeaconRoomCalendarTask on a new thread. The handler runs
 * posts in order, so the calendar lookup starts only after the location entries were handed to
 * addItem.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.councilm.object.LocationBeacon;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;

class BeaconLocationTask implements Runnable {
    final BeaconRegisterFragment fragment;

    final Beacon beacon;

    BeaconLocationTask(BeaconRegisterFragment accessor, Beacon mDetectedBeacon) {
        this.fragment = accessor;

        this.beacon = mDetectedBeacon;
    }

    @Override
    public void run() {
        BeaconRegisterFragment.BeaconInfo beaconInfo = fragment.new BeaconInfo(beacon);
        // A beacon that BeaconInfo rejects produces no entries and no calendar lookup.
        if (!beaconInfo.isValidBeacon()) {
            return;
        }

        final ArrayList<BeaconRegisterFragment.CheckInItem> items = new ArrayList<>();
        ArrayList<LocationBeacon> lbs = fragment.app.dh.getBeacons(fragment.app.profileId, beaconInfo.getUuid(), beaconInfo.getMajor(), beaconInfo.getMinor());
        for (LocationBeacon l : lbs) {
            // Only the location name and the location code are filled, with type 2. The code lets
            // BeaconRoomCalendarTask later match calendar entries against it.
            BeaconRegisterFragment.CheckInItem checkIn = fragment.new CheckInItem("",
                    "",
                    "",
                    l.getLocationName(),
                    "",
                    2,
                    beacon,
                    null);
            checkIn.setLocCode(l.getLocRef());
            items.add(checkIn);
        }

        fragment.handler.post(new Runnable() {
            public void run() {
                for (BeaconRegisterFragment.CheckInItem i : items) {
                    fragment.addItem(i, false);
                }
            }
        });

        fragment.handler.post(new Runnable() {
            public void run() {
                // Look up the room calendar for the beacon.
                new Thread(new BeaconRoomCalendarTask(fragment, beacon)).start();
            }
        });
    }
}
