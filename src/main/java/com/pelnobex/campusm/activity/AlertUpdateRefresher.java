/*
 * Refreshes the holder's options menu whenever an alert update is reported. The menu is rebuilt on
 * the main thread, whichever thread sent the update.
 */
package com.pelnobex.campusm.activity;

import android.os.Handler;
import android.os.Looper;

import com.pelnobex.campusm.object.AlertUpdateListener;

class AlertUpdateRefresher extends AlertUpdateListener {

    final FragmentHolder holder;

    AlertUpdateRefresher(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onAlertUpdate() {

        // Posting to the main looper lets onAlertUpdate be called from a background thread while
        // supportInvalidateOptionsMenu still runs on the UI thread.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        holder.supportInvalidateOptionsMenu();
                    }
                });
    }
}
