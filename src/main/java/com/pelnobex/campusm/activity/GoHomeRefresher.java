/*
 * Handles a go-home event by starting the holder's RefreshAlerts task and then forcing the home
 * screen to the top.
 */
package com.pelnobex.campusm.activity;

import com.pelnobex.campusm.object.GoHomeListener;

class GoHomeRefresher extends GoHomeListener {

    final FragmentHolder holder;

    GoHomeRefresher(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void GoHome() {
        // If execute throws, forceHomeScreenOnTop is skipped and the exception is printed rather
        // than propagated.
        try {
            (holder.new RefreshAlerts()).execute();

            holder.forceHomeScreenOnTop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
