/*
 * Runnable that dismisses the distance settings' progress dialog, if one is set, and clears the
 * shared field.
 */
package com.pelnobex.campusm.fragment;

import android.app.ProgressDialog;

class SettingsDistanceDismissProgress implements Runnable
{
    final SettingsDistance settings;

    SettingsDistanceDismissProgress(SettingsDistance distance)
    {
        this.settings = distance;
    }

    @Override
    public void run()
    {
        // Read into a local so the null check and the dismiss use the same dialog; if dismiss
        // throws, the field keeps its dialog.
        ProgressDialog progressDialog = settings.progressDialog;
        if (progressDialog != null)
        {
            try
            {
                progressDialog.dismiss();
                settings.progressDialog = null;
            }
            catch (Exception ex)
            {
            }
        }
    }
}
