/*
 * Moves the camera to fit the fragment's bounds with no padding, then loads the markers, so
 * markers are placed after the camera has moved.
 */
package com.pelnobex.campusm.fragment.map;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;

class FitBoundsRunnable implements Runnable {
    final GoogleMapFragment fragment;

    FitBoundsRunnable(GoogleMapFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngBounds(fragment.bounds, 0);
        fragment.googleMap.moveCamera(cameraupdate);
        fragment.loadMapMarkers();
    }
}
