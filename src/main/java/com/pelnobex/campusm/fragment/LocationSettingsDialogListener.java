package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Used for the settings dialog shown from the chrome client, where no LocationPermissionListener
 * is created. It opens the app settings and closes the dialog.
 */
class LocationSettingsDialogListener implements DialogInterface.OnClickListener {
    /**
     * An instance of {@link WebAppChromeClient}.
     */
    final WebAppChromeClient chromeClient;

    /**
     * Instantiates a new {@link LocationSettingsDialogListener}
     * @param chromeClient  An instance of {@link WebAppChromeClient}
     */
    LocationSettingsDialogListener(WebAppChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentHolder holder = (FragmentHolder) chromeClient.webApp.getActivity();
        holder.launchAppSettingsIntent();
        dialog.dismiss();
    }
}
