/*
 * Base for timetable callbacks taking a TTResponse, giving each subclass the
 * BeaconRegisterFragment it was built for.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.util.timetable.data.TTResponse;

import kotlin.jvm.functions.Function1;

/**
 * Timetable refresh callback of BeaconRegisterFragment.refreshTimetable. It keeps the fragment so
 * that the authorisation listeners it hands to a re-auth web page can reload the timetable once
 * authorisation finishes.
 */
abstract class AuthorizedReloadHost implements Function1<TTResponse, Object> {

	/**
	 * Set once by the constructor and never reassigned.
	 */
	final BeaconRegisterFragment fragment;

	AuthorizedReloadHost(BeaconRegisterFragment fragment) {
		this.fragment = fragment;
	}
}
