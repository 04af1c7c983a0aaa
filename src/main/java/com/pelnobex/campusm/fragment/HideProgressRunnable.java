/*
 * Posted to the fragment's handler by OAuthCalendarListener to hide the loading bar through
 * hideProgress.
 */
package com.pelnobex.campusm.fragment;

class HideProgressRunnable implements Runnable {
    final OAuthCalendarListener listener;

    HideProgressRunnable(OAuthCalendarListener parent){
        this.listener = parent;
    }

    @Override
    public void run() {
        this.listener.select.hideProgress();
    }
}
