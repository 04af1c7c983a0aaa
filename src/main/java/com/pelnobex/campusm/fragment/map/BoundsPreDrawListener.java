/*
 * Fits the map camera once the map view has been laid out, because the bounds update needs the
 * view's real pixel size. Runs on the first pre-draw pass, records the map's width and height on
 * the fragment, and zooms to a single point instead when only one position is shown.
 */
package com.pelnobex.campusm.fragment.map;

import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;

import java.util.ArrayList;

class BoundsPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ArrayList positions;
    final GoogleMapFragment fragment;

    BoundsPreDrawListener(GoogleMapFragment fragment, ArrayList arraylist) {
        this.fragment = fragment;
        positions = arraylist;
    }

    public boolean onPreDraw() {
        // Unregistering first makes this a one-shot listener; otherwise every later frame would
        // move the camera back.
        fragment.mapFragment.getView().getViewTreeObserver().removeOnPreDrawListener(this);
        fragment.mapWidth = fragment.mapFragment.getView().getWidth();
        fragment.mapHeight = fragment.mapFragment.getView().getHeight();
        // Padding is the map height divided by the fragment's divisor; for example, a height of
        // 800 with a divisor of 8 gives 100 pixels around the bounds.
        CameraUpdate cameraupdate = CameraUpdateFactory.newLatLngBounds(fragment.bounds, fragment.mapWidth, fragment.mapHeight, fragment.mapHeight / fragment.paddingDivisor);
        if(positions.size() == 1)
            cameraupdate = CameraUpdateFactory.newLatLngZoom(fragment.singleLocation, 16.0F);
        fragment.googleMap.moveCamera(cameraupdate);
        return true;
    }
}
