/*
 * Restarts the availability fetch for the list fragment on a new background thread each time a
 * pull-to-refresh begins.
 */
package com.pelnobex.campusm.fragment.map;

import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

class RefreshStartListener implements PullToRefreshAttacher.OnRefreshListener {
    final PositionListFragment fragment;

    RefreshStartListener(PositionListFragment fragment) {
        this.fragment = fragment;
    }

    public void onRefreshStarted(View view) {
        (new Thread(new PcAvailableRunnable(fragment))).start();
    }
}
