/*
 * Runnable that shows a service fault's "faultstring" from a notification settings request in an
 * alert, with an OK button labelled through DataHelper.getDatabaseString.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class SettingsNotificationsErrorDialog implements Runnable
{
    final SettingsNotifications settings;
    final HashMap values;

    SettingsNotificationsErrorDialog(SettingsNotifications notifications, HashMap soapObjectHashMap)
    {
        this.settings = notifications;
        this.values = soapObjectHashMap;
    }

    @Override
    public void run()
    {
        // Any failure while building or showing the alert, such as a detached fragment with no
        // activity, is printed and otherwise ignored.
        try
        {
            new AlertDialog.Builder(settings.getActivity()).setMessage((String) values.get("faultstring"))
                .setPositiveButton(DataHelper.getDatabaseString(settings.getString(R.string.lp_OK)), null).show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
