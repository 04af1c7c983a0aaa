/*
 * Dialog button listener that closes the WebApp's file dialog and starts downloading the "url"
 * entry of the WebApp's fileParams; a failed dismiss does not stop the download.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class WebAppDownloadListener implements DialogInterface.OnClickListener
{
    final WebApp webApp;


    WebAppDownloadListener(WebApp app)
    {
        this.webApp = app;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        try
        {
            webApp.fileDialog.dismiss();
        }
        catch(Exception e){}
        webApp.startDownloadFile((String) webApp.fileParams.get("url"));
    }
}
