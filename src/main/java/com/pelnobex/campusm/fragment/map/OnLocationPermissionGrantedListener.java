package com.pelnobex.campusm.fragment.map;

/**
 * Callbacks for the result of a location permission request
 */
public abstract class OnLocationPermissionGrantedListener {

    public abstract void onPermissionDenied();

    /**
     * Called when the location permission is granted.
     */
    public abstract void onRequestGranted();
}
