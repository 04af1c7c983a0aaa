/*
 * Runnable that launches one stored recent menu item through the recents screen when run.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.recent.RecentMenuItem;

class RecentItemRunnable implements Runnable {

    final Recents recents;
    final RecentMenuItem item;

    RecentItemRunnable(Recents recents_, RecentMenuItem recentMenuItem) {
        recents = recents_;
        item = recentMenuItem;
    }

    public void run() {
        recents.launchMenuItem(item);
    }
}
