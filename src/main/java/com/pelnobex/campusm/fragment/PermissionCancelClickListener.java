/*
 * Cancel button of GeolocationPermissionListener's denial dialog; it denies the stored origin
 * without retaining the choice, so the WebView may prompt again.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class PermissionCancelClickListener implements DialogInterface.OnClickListener
{
  final GeolocationPermissionListener listener;
  
  PermissionCancelClickListener(GeolocationPermissionListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    this.listener.callback.invoke(this.listener.url, false, false);
  }
}
