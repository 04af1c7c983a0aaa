package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

/**
 * Negative button handler. It rejects the pending geolocation request for its origin without
 * remembering the choice.
 */
class LocationDenyClickListener implements DialogInterface.OnClickListener {
    /**
     * An instance of {@link LocationPermissionListener}.
     */
    final LocationPermissionListener listener;

    /**
     * Instantiates a new {@link LocationDenyClickListener}
     * @param listener  An instance of {@link LocationPermissionListener}
     */
    LocationDenyClickListener(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.callback.invoke(listener.origin, false, false);
    }
}
