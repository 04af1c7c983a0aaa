package com.pelnobex.campusm.listener;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

/**
 * Callback for beacons found in a region; the collection holds the beacons seen in that scan.
 */
public abstract class OnBeaconInRangeListener {
	// implement this to handle when Beacons are in range
	public abstract void onBeaconInRange(Collection<Beacon> beaconsInRange, Region region);
}
