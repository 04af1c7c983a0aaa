/*
 * Bridges WebView requests for geolocation, microphone and JavaScript alerts to the WebApp
 * fragment. Location is allowed at once if the Android permission is already held. Location and
 * audio are also granted when PermissionsHelper.checkPermissions returns true. Otherwise a
 * listener holding the pending callback or request is handed to that helper, to answer once the
 * permission result arrives. While "_shouldCheckLocation" or "_shouldCheckAudio" reads false, a
 * request that is not granted also shows a dialog offering the app settings screen.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.util.DataHelper;

class WebAppChromeClient extends WebChromeClient {
    final WebApp webApp;

    WebAppChromeClient(WebApp webApp) {
        this.webApp = webApp;

        DataHelper.getDatabaseString(webApp.getString(R.string.lp_takePhoto));
        DataHelper.getDatabaseString(webApp.getString(R.string.lp_selectPhotoFromGallery));
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        if(ContextCompat.checkSelfPermission(webApp.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Allows without retaining the decision, so each later prompt is checked again.
            callback.invoke(origin, true, false);
        } else {
            // Built before the check so the helper can pass a later permission result to it, which
            // then answers this callback.
            LocationPermissionListener permissionListener = new LocationPermissionListener(WebAppChromeClient.this, callback, origin);

            if(PermissionsHelper.checkPermissions(webApp.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, "_shouldCheckLocation", webApp.getString(R.string.location_webview_permission_rationale), permissionListener)) {
                callback.invoke(origin, true, false);
            } else {
                // The listener writes false to this flag when it handles a result; while the flag
                // reads false this dialog is shown, otherwise nothing is shown.
                if(!SharedPreferencesHelper.getBoolean(webApp.getActivity(), "_shouldCheckLocation")) {
                    new AlertDialog.Builder(webApp.getActivity())
                            .setTitle(webApp.getString(R.string.permission_denied))
                            .setMessage(webApp.getString(R.string.permissions_location_failure))
                            .setPositiveButton(webApp.getString(R.string.permissions_settings), new LocationSettingsDialogListener(this))
                            .setNegativeButton(webApp.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The exact message "NOBACK" triggers a back navigation in the fragment instead of showing
        // an alert.
        if(message.equals("NOBACK")){
            webApp.performBackPress();
        }else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
            alertDialog.setMessage(message);
            alertDialog.setCancelable(true);
            alertDialog.show();
        }
        // Confirming in both branches lets the page's alert call return, and returning true tells
        // the WebView not to show its own dialog.
        result.confirm();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only RESOURCE_AUDIO_CAPTURE entries are acted on; no other resource in the request is
        // granted here.
        for(String resource : request.getResources()) {
            switch(resource) {
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    // A new listener for each audio entry carries the request, so
                    // AudioPermissionListener can grant it after the permission result.
                    AudioPermissionListener permissionListener = new AudioPermissionListener(WebAppChromeClient.this, request);

                    if(PermissionsHelper.checkPermissions(webApp.getActivity(), Manifest.permission.RECORD_AUDIO, "_shouldCheckAudio", webApp.getString(R.string.permissions_audio_rationale), permissionListener)) {
                        // This grants only audio capture from the request.
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        // Same flag rule as for location, with AudioPermissionListener clearing
                        // "_shouldCheckAudio".
                        if(!SharedPreferencesHelper.getBoolean(webApp.getActivity(), "_shouldCheckAudio")) {
                            new AlertDialog.Builder(webApp.getActivity())
                                    .setTitle(webApp.getString(R.string.permission_denied))
                                    .setMessage(webApp.getString(R.string.permissions_audio_failure))
                                    .setPositiveButton(webApp.getString(R.string.permissions_settings), new AudioSettingsDialogListener(this))
                                    .setNegativeButton(webApp.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface permDialog, int which) {
                                            permDialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }

                    break;
            }
        }
    }
}
