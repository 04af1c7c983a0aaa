/*
 * Runnable that removes a list of alerts from dh and from the app, then refreshes the alert count
 * and options menu.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.activity.FragmentHolder;

import java.util.ArrayList;

class RemoveAlertsRunnable implements Runnable {

    final Alerts alerts;
    final ArrayList alertList;
    final FragmentHolder holder;

    RemoveAlertsRunnable(Alerts alerts, ArrayList alertList, FragmentHolder holder) {
        this.alerts = alerts;
        this.alertList = alertList;
        this.holder = holder;
    }

    public void run() {
        alerts.app.dh.removeAlerts(alertList);
        alerts.app.deleteAlerts(alertList);

        // The count refresh and menu invalidation are posted to the UI thread, so they happen
        // there whichever thread ran the deletions.
        holder.runOnUiThread(new Runnable() {
            public void run() {
                alerts.app.doRefreshUpdateAlertsCount();
                holder.supportInvalidateOptionsMenu();
            }
        });
    }
}
