package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

class LocationSettingsClickListener implements DialogInterface.OnClickListener
{
  final BrowserChromeClient chromeClient;

  LocationSettingsClickListener(BrowserChromeClient chromeClient)
  {
    this.chromeClient = chromeClient;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    ((FragmentHolder) this.chromeClient.browser.getActivity()).launchAppSettingsIntent();
    dialog.dismiss();
  }

}
