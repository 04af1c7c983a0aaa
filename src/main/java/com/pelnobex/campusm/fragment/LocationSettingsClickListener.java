/*
 * Opens the app settings screen from a location denial dialog, for either a BrowserChromeClient or
 * a LocationPermissionListener.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

/**
 * Positive button handler. It sends the user to the app's system settings page and closes the
 * dialog, leaving the geolocation callback unanswered.
 */
class LocationSettingsClickListener implements DialogInterface.OnClickListener
{
  final BrowserChromeClient chromeClient;
    /**
     * An instance of {@link LocationPermissionListener}.
     */
    final LocationPermissionListener listener;

  /**
   * Used by BrowserChromeClient. Exactly one of chromeClient and listener is non-null, and onClick
   * chooses its path by testing listener.
   */
  LocationSettingsClickListener(BrowserChromeClient chromeClient)
  {
    this.chromeClient = chromeClient;
    this.listener = null;
  }

    /**
     * Instantiates a new {@link LocationSettingsClickListener}
     * @param listener  An instance of {@link LocationPermissionListener}
     */
    LocationSettingsClickListener(LocationPermissionListener listener) {
        this.listener = listener;
        this.chromeClient = null;
    }

  /**
   * Both paths cast the owning activity to FragmentHolder to reach launchAppSettingsIntent.
   */
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    if (this.listener != null) {
        FragmentHolder holder = (FragmentHolder) listener.chromeClient.webApp.getActivity();
        holder.launchAppSettingsIntent();
    } else {
    ((FragmentHolder) this.chromeClient.browser.getActivity()).launchAppSettingsIntent();
    }
    dialog.dismiss();
  }

}
