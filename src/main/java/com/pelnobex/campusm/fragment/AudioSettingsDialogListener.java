package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Shown from the chrome client's own denial dialog. It opens the app settings and closes the
 * dialog.
 */
class AudioSettingsDialogListener implements DialogInterface.OnClickListener {
    /**
     * An instance of {@link WebAppChromeClient}.
     */
    final WebAppChromeClient chromeClient;

    /**
     * Instantiates a new {@link AudioSettingsDialogListener}
     * @param chromeClient  An instance of {@link WebAppChromeClient}
     */
    AudioSettingsDialogListener(WebAppChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentHolder holder = (FragmentHolder) chromeClient.webApp.getActivity();
        holder.launchAppSettingsIntent();
        dialog.dismiss();
    }
}
