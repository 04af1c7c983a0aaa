package com.pelnobex.campusm.fragment;

import android.app.Activity;

import com.pelnobex.campusm.recent.RecentMenuItem;

/**
 * Opens the home menu item that matches a recent item passed to HomeWeb in its arguments. The
 * lookup runs on the thread this is given to; the item is opened on the UI thread.
 */
class RecentMenuOpenTask implements Runnable {

    final HomeWeb home;
    final RecentMenuItem item;

    RecentMenuOpenTask(HomeWeb homeWeb, RecentMenuItem recentMenuItem) {
        home = homeWeb;
        item = recentMenuItem;
    }

    public void run() {
        final int index = HomeWeb.findMenuIndex(home, item);
        Activity activity = home.getActivity();
        // An item no longer in this profile's menu, or a fragment already detached, opens nothing.
        if (index < 0 || activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                home.openMenuItem(index, -1);
            }
        });
    }
}
