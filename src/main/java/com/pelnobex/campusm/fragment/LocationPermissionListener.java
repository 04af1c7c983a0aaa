/*
 * Receives the runtime permission result for fine location on behalf of a pending WebView
 * geolocation prompt raised in WebAppChromeClient. It clears the "_shouldCheckLocation"
 * preference. It then either answers the stored callback for the stored origin, or on denial shows
 * a dialog whose buttons are LocationSettingsClickListener and LocationDenyClickListener. Both
 * receive this object and read its package-visible callback and origin fields.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class LocationPermissionListener extends OnPermissionRequestListener {
    /**
     * An instance of {@link WebAppChromeClient}.
     */
    final WebAppChromeClient chromeClient;

    /**
     * An instance of {@link GeolocationPermissions.Callback}.
     */
    final GeolocationPermissions.Callback callback;

    /**
     * The "origin" parameter.
     */
    final String origin;

    /**
     * Instantiates a new {@link LocationPermissionListener}
     * @param chromeClient  An instance of {@link WebAppChromeClient}
     * @param callback      An instance of {@link GeolocationPermissions.Callback}
     * @param origin        The "origin" parameter
     */
    LocationPermissionListener(WebAppChromeClient chromeClient, GeolocationPermissions.Callback callback, String origin) {
        this.chromeClient = chromeClient;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // WebAppChromeClient shows its own denial dialog on a later prompt only while this flag
        // reads false.
        SharedPreferencesHelper.saveBoolean(chromeClient.webApp.getActivity(), "_shouldCheckLocation", false);

        // An empty grantResults array, as when the request is interrupted, is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The grant is re-checked against the live permission state before the origin is
            // allowed.
            if(ContextCompat.checkSelfPermission(chromeClient.webApp.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, false, false);
            } else {
                // The final false means the WebView keeps no record of the decision, so the page
                // is asked again on its next request.
                callback.invoke(origin, true, false);
            }
        } else {
            new AlertDialog.Builder(chromeClient.webApp.getActivity())
                    .setTitle(chromeClient.webApp.getString(R.string.permission_denied))
                    .setMessage(chromeClient.webApp.getString(R.string.permissions_location_failure))
                    .setPositiveButton(chromeClient.webApp.getString(R.string.permissions_settings), new LocationSettingsClickListener(this))
                    .setNegativeButton(chromeClient.webApp.getString(R.string.generic_cancel), new LocationDenyClickListener(this))
                    .show();
        }
    }
}
