package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

/**
 * Receives the RECORD_AUDIO runtime result and answers the WebView's PermissionRequest.
 */
class AudioPermissionListener extends OnPermissionRequestListener {
    /**
     * An instance of {@link WebAppChromeClient}.
     */
    final WebAppChromeClient chromeClient;

    /**
     * An instance of {@link PermissionRequest}.
     */
    final PermissionRequest request;

    /**
     * Instantiates a new {@link AudioPermissionListener}
     * @param chromeClient  An instance of {@link WebAppChromeClient}
     * @param request       An instance of {@link PermissionRequest}
     */
    AudioPermissionListener(WebAppChromeClient chromeClient, PermissionRequest request) {
        this.chromeClient = chromeClient;
        this.request = request;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Reset preference.
        SharedPreferencesHelper.saveBoolean(chromeClient.webApp.getActivity(), "_shouldCheckAudio", false);

        // If the permission has been granted, enable audio for the webview. Else, show the user
        // a dialog asking them to accept the permission.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only audio capture is granted; other resources in the request stay ungranted.
            if(ContextCompat.checkSelfPermission(chromeClient.webApp.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            }
        } else {
            new AlertDialog.Builder(chromeClient.webApp.getActivity())
                    .setTitle(chromeClient.webApp.getString(R.string.permission_denied))
                    .setMessage(chromeClient.webApp.getString(R.string.permissions_audio_failure))
                    .setPositiveButton(chromeClient.webApp.getString(R.string.permissions_settings), new AudioSettingsClickListener(this))
                    .setNegativeButton(chromeClient.webApp.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
