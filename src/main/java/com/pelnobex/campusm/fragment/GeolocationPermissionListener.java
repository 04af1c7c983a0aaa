/*
 * Finishes a geolocation prompt after the runtime permission request returns, either answering the
 * WebView callback for the stored origin or showing a denial dialog.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class GeolocationPermissionListener extends OnPermissionRequestListener
{
  final BrowserChromeClient    chromeClient;
  final GeolocationPermissions.Callback callback;
  /**
   * Holds the origin given to the geolocation prompt; the dialog listeners use it when they answer
   * the callback.
   */
  final String url;
  
  GeolocationPermissionListener(BrowserChromeClient chromeClient, GeolocationPermissions.Callback callback, String url)
  {
    this.chromeClient = chromeClient;
    this.callback = callback;
    this.url = url;
  }

  /**
   * Clears the "_shouldCheckLocation" flag on every result, so later prompts in
   * BrowserChromeClient show that class's denial dialog whenever PermissionsHelper still reports
   * no permission. A grant is checked again against the actual permission state before the origin
   * is allowed, without retaining the choice. An empty or denied result shows a dialog: cancel
   * denies the origin, and the settings button leaves the callback unanswered.
   */
  @Override
  public void onRequestPermissionsResult(String[] permissions, int[] grantResults)
  {
    SharedPreferencesHelper.saveBoolean(this.chromeClient.browser.getActivity(), "_shouldCheckLocation", false);
    
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    {
      if (ContextCompat.checkSelfPermission(this.chromeClient.browser.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      {
        // permission failed for some reason, fail and don't allow location
        callback.invoke(url, false, false);
      }
      else
      {
        callback.invoke(url, true, false);
      }
    }
    else
    {
      new AlertDialog.Builder(this.chromeClient.browser.getActivity())
      .setTitle(this.chromeClient.browser.getString(R.string.permission_denied))
      .setMessage(this.chromeClient.browser.getString(R.string.permissions_location_failure))
      .setPositiveButton(this.chromeClient.browser.getString(R.string.permissions_settings), new PermissionSettingsClickListener(this))
      .setNegativeButton(this.chromeClient.browser.getString(R.string.generic_cancel), new PermissionCancelClickListener(this))
      .show();
    }
  }
}
