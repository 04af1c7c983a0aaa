/*
 * Settings button of GeolocationPermissionListener's denial dialog: it opens the app settings
 * screen through FragmentHolder and dismisses, leaving the geolocation callback unanswered.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

class PermissionSettingsClickListener implements DialogInterface.OnClickListener
{
  final GeolocationPermissionListener listener;
  
  PermissionSettingsClickListener(GeolocationPermissionListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    ((FragmentHolder) this.listener.chromeClient.browser.getActivity()).launchAppSettingsIntent();
    dialog.dismiss();
  }
}
