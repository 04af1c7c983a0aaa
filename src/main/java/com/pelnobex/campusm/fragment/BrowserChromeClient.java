/*
 * Handles the browser fragment's JavaScript alerts, geolocation prompts and file uploads, reading
 * and writing the fragment's package-private filePathCallback and activityResultListener.
 * Geolocation is allowed at once when location permission is already held; otherwise the request
 * goes through PermissionsHelper with a GeolocationPermissionListener attached. File choosing
 * starts an activity for result, and FileChooserResultListener routes that result back to the
 * WebView.
 */
package com.pelnobex.campusm.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;

class BrowserChromeClient extends WebChromeClient
{
  final Browser browser;
  
  BrowserChromeClient(Browser browser)
  {
    this.browser = browser;
  }
  
  /**
   * Grants pass false for retain, so the WebView asks again on later prompts. When
   * PermissionsHelper does not report the permission, this method itself never answers the
   * callback. In that case it shows its own denial dialog, with a settings button, only when the
   * "_shouldCheckLocation" flag reads false.
   */
  @Override
  public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
  {
    if (ContextCompat.checkSelfPermission(this.browser.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    {
      callback.invoke(origin, true, false);
    }
    else
    {
      GeolocationPermissionListener listener = new GeolocationPermissionListener(this, callback, origin);
      if (PermissionsHelper.checkPermissions(this.browser.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION, "_shouldCheckLocation", 
          this.browser.getString(R.string.location_webview_permission_rationale), listener) == true)
      {
        callback.invoke(origin, true, false);
      }
      else
      {
        if (SharedPreferencesHelper.getBoolean(this.browser.getActivity(), "_shouldCheckLocation") == false)
        {
          new AlertDialog.Builder(this.browser.getActivity())
          .setTitle(this.browser.getString(R.string.permission_denied))
          .setMessage(this.browser.getString(R.string.permissions_location_failure))
          .setPositiveButton(this.browser.getString(R.string.permissions_settings), new LocationSettingsClickListener(this))
          .setNegativeButton(this.browser.getString(R.string.generic_cancel), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
              dialog.dismiss();
            }
          }).show();
        }
      }
    }
  }
  
  /**
   * The title script injected in onPageFinished arrives here, and the 11-character "TITLEBACK::"
   * prefix is stripped, so "TITLEBACK::Home" sets the title "Home". Other messages appear in a
   * cancelable dialog. The result is always confirmed and true is returned, so the WebView shows
   * no dialog of its own and the page script continues.
   */
  @Override
  public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
  {
    try
    {
      if (message.startsWith("TITLEBACK::"))
      {
        this.browser.getActivity().setTitle(message.substring(11));
      }
      else
      {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
        builder.setMessage(message).setCancelable(true).show();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    result.confirm();
    
    return true;
  }

  /**
   * Answers any earlier pending callback with null before storing the new one. It also replaces
   * the previous result listener so only one is registered with FragmentHolder, then starts the
   * chooser from the activity with FILE_CHOOSER_SELECT_FILE. When no activity can handle the
   * intent, the callback is dropped and false is returned to the WebView.
   */
  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
  {
    // cancel any pending file chooser callback
    if (this.browser.filePathCallback != null) 
    {
      this.browser.filePathCallback.onReceiveValue(null);
      this.browser.filePathCallback = null;
    }
    
    this.browser.filePathCallback = filePathCallback;
    
    
    Intent intent = fileChooserParams.createIntent();
    try 
    {
      if (this.browser.activityResultListener != null)
      {
        ((FragmentHolder) this.browser.getActivity()).removeOnActivityResultListener(this.browser.activityResultListener);
        this.browser.activityResultListener = null;
      }
     
      this.browser.activityResultListener = new FileChooserResultListener(this);
      
      ((FragmentHolder) this.browser.getActivity()).addOnActivityResultListener(this.browser.activityResultListener);
      
      this.browser.getActivity().startActivityForResult(intent, Browser.FILE_CHOOSER_SELECT_FILE);
    } 
    catch (ActivityNotFoundException e) 
    {
      this.browser.filePathCallback = null;
      Toast.makeText(this.browser.getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
      return false;
    }
    return true;
  }
}
