/*
 * Orders the list from DataHelper.getMaps by how far each map lies from the fix that
 * LocationHelper keeps in cmApp.currentLocation. Each map is a HashMap whose "tlLat", "tlLong",
 * "brLat" and "brLong" strings give the corners of its bounds. The centre of those corners is what
 * is measured to.
 */
package com.pelnobex.campusm.util;

import android.location.Location;

import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders the campus maps that DataHelper.getMaps returns.
 */
public class MapsHelper {

	/**
	 * Sorts the maps, in place, by the distance from the user's last known location to the centre
	 * of each map's bounds, nearest first. Without a location, or for maps whose bounds don't
	 * parse, the stored item order is kept (the sort is stable and such maps go last).
	 */
	public static ArrayList<Object> sortMapsByLocation(ArrayList<Object> maps, cmApp app) {
		final Location current = cmApp.currentLocation;
		if (current == null || maps == null) {
			return maps;
		}
		// Each distance is worked out once per map before sorting, so the comparator only looks
		// values up instead of parsing the corner strings on every comparison.
		final HashMap<Object, Float> distances = new HashMap<Object, Float>();
		for (Object map : maps) {
			distances.put(map, distanceToCentre((HashMap) map, current));
		}
		Collections.sort(maps, new Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				return Float.compare(distances.get(a), distances.get(b));
			}
		});
		return maps;
	}

	private static float distanceToCentre(HashMap map, Location current) {
		try {
			// The centre is the plain average of the corners, e.g. tlLat "52.0" and brLat "51.0"
			// give 51.5.
			double lat = (Double.parseDouble((String) map.get("tlLat")) + Double.parseDouble((String) map.get("brLat"))) / 2;
			double lng = (Double.parseDouble((String) map.get("tlLong")) + Double.parseDouble((String) map.get("brLong"))) / 2;
			float[] results = new float[1];
			Location.distanceBetween(current.getLatitude(), current.getLongitude(), lat, lng, results);
			return results[0];
		} catch (Exception e) {
			// A missing corner (a null string) or an unparseable one gives the largest distance,
			// so that map sorts after every map with readable bounds.
			return Float.MAX_VALUE;
		}
	}
}
