/*
 * Deferred task that starts a recent menu item through Recents.startRecentItem. It uses the name,
 * email and password held on the fragment's app object when it runs, not when it is built.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.recent.RecentMenuItem;

class RecentsLoginRunnable implements Runnable {
    final Recents recents;
    final boolean reload;
    final RecentMenuItem item;

    RecentsLoginRunnable(Recents recents, boolean reload, RecentMenuItem item) {
        this.recents = recents;
        this.reload = reload;
        this.item = item;
    }

    @Override
    public void run(){
        Recents.startRecentItem(recents, recents.app.firstName,recents.app.surname,recents.app.email,recents.app.password, reload, item);
    }
}
