package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Positive button handler for a denied audio request. It opens the app settings and closes the
 * dialog, leaving the PermissionRequest unanswered.
 */
class AudioSettingsClickListener implements DialogInterface.OnClickListener {
    /**
     * An instance of {@link AudioPermissionListener}.
     */
    final AudioPermissionListener listener;

    /**
     * Instantiates a new {@link AudioSettingsClickListener}
     * @param listener  An instance of {@link AudioPermissionListener}
     */
    AudioSettingsClickListener(AudioPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentHolder holder = (FragmentHolder) listener.chromeClient.webApp.getActivity();
        holder.launchAppSettingsIntent();
        dialog.dismiss();
    }
}
