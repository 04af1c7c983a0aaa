/*
 * Runnable that leaves the notification settings screen by calling onBackPressed on its activity,
 * which must be a FragmentHolder or the cast throws.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.activity.FragmentHolder;

class SettingsNotificationsBackRunnable implements Runnable
{
    final SettingsNotifications settings;

    SettingsNotificationsBackRunnable(SettingsNotifications notifications)
    {
        this.settings = notifications;
    }

    @Override
    public void run()
    {
        ((FragmentHolder) settings.getActivity()).onBackPressed();
    }
}
