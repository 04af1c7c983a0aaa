/*
 * Runnable that shows a service fault's "faultstring" in an alert, with an OK button labelled
 * through DataHelper.getDatabaseString that simply closes it.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class SettingsDistanceFaultDialog implements Runnable
{
    final SettingsDistance settings;
    final HashMap values;

    SettingsDistanceFaultDialog(SettingsDistance distance, HashMap soapObjectHashMap)
    {
        this.settings = distance;
        this.values = soapObjectHashMap;
    }

    @Override
    public void run()
    {
        // A reply without "faultstring" gives a null message, and any exception from building the
        // dialog is not caught here.
        new AlertDialog.Builder(settings.getActivity()).setMessage((String) values.get("faultstring"))
            .setPositiveButton(DataHelper.getDatabaseString(settings.getString(R.string.lp_OK)), null).show();
    }
}
