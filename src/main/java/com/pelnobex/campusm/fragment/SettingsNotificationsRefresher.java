/*
 * Runnable that tells the notification settings adapter its data changed, so the list redraws.
 */
package com.pelnobex.campusm.fragment;

class SettingsNotificationsRefresher implements Runnable
{
    final SettingsNotifications settings;

    SettingsNotificationsRefresher(SettingsNotifications notifications)
    {
        this.settings = notifications;
    }

    @Override
    public void run()
    {
        settings.adapter.notifyDataSetChanged();
    }
}
