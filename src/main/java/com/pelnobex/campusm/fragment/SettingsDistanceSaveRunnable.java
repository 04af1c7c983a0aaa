/*
 * Runnable run after the distance setting is accepted. It records the chosen setting in the app's
 * startup data and defaults, calls saveState, confirms with an alert and then leaves the screen.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.util.DataHelper;

class SettingsDistanceSaveRunnable implements Runnable
{
    final SettingsDistance settings;

    SettingsDistanceSaveRunnable(SettingsDistance settings)
    {
        this.settings = settings;
    }

    @Override
    public void run()
    {
        // The value goes into all three keys before saveState is called.
        settings.app.startupData.put("distanceSetting", settings.setting);
        settings.app.defaults.put("distanceSetting", settings.setting);
        settings.app.defaults.put("distanceUnit", settings.setting);
        settings.app.saveState();
        new AlertDialog.Builder(settings.getActivity())
            .setMessage(DataHelper.getDatabaseString(settings.getString(R.string.lp_updated_successfully)))
            .setPositiveButton(DataHelper.getDatabaseString(settings.getString(R.string.lp_OK)), null).show();
        // Posted through the handler rather than run inline, so the back navigation happens after
        // this runnable returns and the alert has been shown.
        settings.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                settings.getActivity().onBackPressed();
            }
        });
    }
}
