/*
 * Opens the detail screen for a tapped marker's info window. It finds the position by matching the
 * marker's coordinates against each position map's "latitude" and "longitude" strings. It passes
 * that position's codes to the holder activity.
 */
package com.pelnobex.campusm.fragment.map;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelnobex.campusm.activity.FragmentHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.helpers.AppHelpers;

class InfoWindowClickHandler implements GoogleMap.OnInfoWindowClickListener {
    final ArrayList positions;
    final GoogleMapFragment fragment;

    InfoWindowClickHandler(GoogleMapFragment fragment, ArrayList arraylist) {
        this.fragment = fragment;
        positions = arraylist;
    }

    public void onInfoWindowClick(Marker marker) {
        for (Iterator iterator = positions.iterator(); iterator.hasNext();) {
            HashMap hashmap = (HashMap)iterator.next();
            // Coordinates are parsed as floats from their stored strings on every click. Parsing
            // throws if a value is missing or not numeric.
            float lat = Float.parseFloat((String)hashmap.get("latitude"));
            float lng = Float.parseFloat((String)hashmap.get("longitude"));
            // The float values are widened and compared exactly with the marker's double
            // coordinates. The loop does not stop, so every matching position triggers a navigate
            // call.
            if (lat == marker.getPosition().latitude && lng == marker.getPosition().longitude) {
                Bundle bundle = AppHelpers.bundleWithString("posCode", (String)hashmap.get("posCode"));
                bundle.putString("mapCode", (String)hashmap.get("mapCode"));
                ((FragmentHolder)fragment.getActivity()).navigate(22, bundle);
            }
        }

    }
}
