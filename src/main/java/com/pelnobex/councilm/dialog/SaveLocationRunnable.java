/*
 * Stores a latitude and longitude in the school dialog's shared preferences under "_LAT" and
 * "_LON", reached through the owning SchoolLoadTask.
 */
package com.pelnobex.councilm.dialog;

import android.content.SharedPreferences;

import com.pelnobex.councilm.object.LocationHelper;

/**
 * A runnable that saves a {@link com.pelnobex.councilm.object.LocationHelper.LatLong}
 * to shared preferences
 *
 */
class SaveLocationRunnable implements Runnable {
    final SchoolDialog.SchoolLoadTask owner;
    final LocationHelper.LatLong latLong;
    SaveLocationRunnable(SchoolDialog.SchoolLoadTask owner, LocationHelper.LatLong latLong) {
        this.owner = owner;
        this.latLong = latLong;
    }
    @Override
    public void run() {
        SharedPreferences.Editor editor = owner.schoolDialog.prefs.edit();
        // Narrowed to float, which keeps about seven significant digits.
        editor.putFloat("_LAT", (float)latLong.lat);
        editor.putFloat("_LON", (float)latLong.lon);
        // apply writes in the background and reports no failure.
        editor.apply();
    }
}
