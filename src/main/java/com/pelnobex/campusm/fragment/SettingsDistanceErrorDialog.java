/*
 * Runnable that shows the "desc" text of a reply's "returnStatus" map in an alert, with an OK
 * button labelled through DataHelper.getDatabaseString that simply closes it.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class SettingsDistanceErrorDialog implements Runnable
{
    final SettingsDistance settings;
    final HashMap status;

    SettingsDistanceErrorDialog(SettingsDistance distance, HashMap returnStatus)
    {
        this.settings = distance;
        this.status = returnStatus;
    }

    @Override
    public void run()
    {
        // A missing "returnStatus" entry throws NullPointerException here, and no exception is
        // caught.
        new AlertDialog.Builder(settings.getActivity()).setMessage((String) ((HashMap) this.status.get("returnStatus")).get("desc"))
            .setPositiveButton(DataHelper.getDatabaseString(settings.getString(R.string.lp_OK)), null).show();
    }
}
