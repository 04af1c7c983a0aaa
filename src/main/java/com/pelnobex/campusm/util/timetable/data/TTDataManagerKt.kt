/*
 * Adds a getLocCode extension to BeaconRegisterFragment.BeaconInfo that returns Unit.
 */
package com.pelnobex.campusm.util.timetable.data

import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment

fun BeaconRegisterFragment.BeaconInfo.getLocCode() {
}
