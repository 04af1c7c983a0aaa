/*
 * Asks for location permission, then registers one platform LocationListener on both the GPS and
 * network providers. Every fix it receives is stored in cmApp.currentLocation and passed to each
 * cmGPSListener in the static list. startGPS must run before any fix arrives. stopGPS unregisters
 * the listener and drops it, so the next start builds a new one. The listener list and the
 * platform listener are static, so every screen shares one stream of fixes.
 */
package com.pelnobex.campusm.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.fragment.map.OnLocationPermissionGrantedListener;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

import java.util.ArrayList;

/**
 * Runs the platform location updates and hands each fix to cmApp.currentLocation and to the
 * registered cmGPSListeners.
 */
public class LocationHelper {

	/**
	 * Guarded by its own lock, because callers add and remove listeners on any thread while fixes
	 * arrive on the main thread. The contains check keeps each listener in once, so adding it
	 * twice needs only one remove.
	 */
	private static final ArrayList<cmGPSListener> gpsListeners = new ArrayList<cmGPSListener>();
	private static LocationListener locationListener;

	public static void addcmGPSListener(cmGPSListener listener) {
		synchronized (gpsListeners) {
			if (!gpsListeners.contains(listener)) {
				gpsListeners.add(listener);
			}
		}
	}

	public static void removecmGPSListener(cmGPSListener listener) {
		synchronized (gpsListeners) {
			gpsListeners.remove(listener);
		}
	}

	/**
	 * Returns false when the system has no location service, so callers need no null check.
	 */
	public static boolean isProviderEnabled(Context context, String provider) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(provider);
	}

	/**
	 * Starts the updates when fine location is granted, and otherwise asks for it (with background
	 * location as well when background is set). The listener hears only the outcome of a prompt:
	 * onRequestGranted after a grant, onPermissionDenied after a refusal or when the user is no
	 * longer asked.
	 */
	public static void startGPS(final Activity activity, final OnLocationPermissionGrantedListener listener, boolean background) {
		// Background location is a separate permission only from Android 10 (Q) on; on older
		// versions only fine location is asked for, even when background is set.
		String[] permissions = background && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION }
				: new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		OnPermissionRequestListener permissionListener = new OnPermissionRequestListener() {
			@Override
			public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
				// Any answer to the prompt clears the "_shouldCheckLocation" flag, which
				// checkMultiplePermissions is given and which the denial branch of startGPS reads.
				SharedPreferencesHelper.saveBoolean(activity, "_shouldCheckLocation", false);
				// Only fine location is checked, so updates start even when the background part of
				// the request was refused.
				if (PermissionsHelper.checkPermissionsNoPrompt(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
					requestUpdates(activity);
					if (listener != null) {
						listener.onRequestGranted();
					}
				} else if (listener != null) {
					listener.onPermissionDenied();
				}
			}
		};
		boolean granted = PermissionsHelper.checkMultiplePermissions(activity, permissions, "_shouldCheckLocation",
				activity.getString(R.string.location_default_permission_rationale), permissionListener);
		// granted covers every permission asked for; the second check still starts updates when
		// fine location is held but background location is not.
		if (granted || PermissionsHelper.checkPermissionsNoPrompt(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
			requestUpdates(activity);
		} else if (listener != null && !SharedPreferencesHelper.getBoolean(activity, "_shouldCheckLocation")) {
			listener.onPermissionDenied();
		}
	}

	public static void stopGPS(Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null && locationListener != null) {
			lm.removeUpdates(locationListener);
		}
		// Cleared even when no LocationManager was found, so the next requestUpdates registers a
		// fresh listener.
		locationListener = null;
	}

	private static void requestUpdates(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		// One listener is reused while it exists, and LocationManager replaces an earlier request
		// made with the same listener, so repeated startGPS calls don't multiply updates.
		if (locationListener == null) {
			locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Both providers feed this listener, so currentLocation holds the latest fix
					// from either GPS or network.
					cmApp.currentLocation = location;
					ArrayList<cmGPSListener> listeners;
					// A listener may remove itself while it is called, so a copy is walked.
					synchronized (gpsListeners) {
						listeners = new ArrayList<cmGPSListener>(gpsListeners);
					}
					for (cmGPSListener gpsListener : listeners) {
						gpsListener.onLocationChange(location);
					}
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
		}
		try {
			// A provider that is disabled right now is skipped and not picked up later, since
			// onProviderEnabled does nothing; a new startGPS call registers it.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (lm.isProviderEnabled(provider)) {
					// Asks for updates at most every 1000 ms with no minimum distance, so fixes
					// keep coming while the device stays still. The main looper makes the
					// callbacks run on the UI thread.
					lm.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
				}
			}
		} catch (SecurityException e) {
			Dbg.e("LocationHelper : requestUpdates : ", e.getMessage(), e);
		}
	}
}
