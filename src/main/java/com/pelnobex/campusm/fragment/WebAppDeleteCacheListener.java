/*
 * Dialog button listener that closes the WebApp's file dialog and opens the given file's cached
 * copy through WebApp.openDownloadedFile, using its cache path.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.filemanager.FileData;

class WebAppDeleteCacheListener implements DialogInterface.OnClickListener
{
    final WebApp webApp;
    final FileData file;

    WebAppDeleteCacheListener(WebApp app, FileData file) {
        this.webApp = app;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        // A failed dismiss, such as a null fileDialog, is ignored so the cached file still opens.
        try
        {
            webApp.fileDialog.dismiss();
        }
        catch(Exception e){}
        WebApp.openDownloadedFile(webApp, file.getCachePath());
    }
}
