/*
 * Delivers the file chooser result back to the WebView: for the FILE_CHOOSER_SELECT_FILE request
 * it converts the result with FileChooserParams.parseResult, answers the browser's pending
 * callback and clears it.
 */
package com.pelnobex.campusm.fragment;

import android.content.Intent;
import android.webkit.WebChromeClient;

import com.pelnobex.campusm.activity.FragmentHolder;

class FileChooserResultListener extends FragmentHolder.OnActivityResultListener
{
  final BrowserChromeClient chromeClient;
  
  FileChooserResultListener(BrowserChromeClient chromeClient)
  {
    this.chromeClient = chromeClient;
  }
  
  @Override
  public void onActiviyResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode == Browser.FILE_CHOOSER_SELECT_FILE)
    {
      // Nothing is pending once the callback has been answered or dropped, so a repeated result is
      // ignored.
      if (this.chromeClient.browser.filePathCallback == null)
      {
        return;
      }
      
      this.chromeClient.browser.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
      this.chromeClient.browser.filePathCallback = null;
    }
  }
}
