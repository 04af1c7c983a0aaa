/*
 * Starts loading the map only when the fragment has none yet, with the fragment receiving the
 * getMapAsync callback.
 */
package com.pelnobex.campusm.fragment.map;

class MapLoadRunnable implements Runnable {
    final PositionDetailFragment fragment;

    MapLoadRunnable(PositionDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        if(fragment.googleMap == null)
            fragment.mapFragment.getMapAsync(fragment);
    }
}
