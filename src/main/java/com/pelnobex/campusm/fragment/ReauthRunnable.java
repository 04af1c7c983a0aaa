/*
 * Starts a fresh OAuth reauthentication on the UI thread. The new OAuthHelper has the fragment as
 * both login and refresh listener, so a new token reruns loadCalendars.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.util.OAuthHelper;

class ReauthRunnable implements Runnable {
    final OAuthCalendarListener listener;

    ReauthRunnable(OAuthCalendarListener parent){
        this.listener = parent;
    }

    @Override
    public void run() {
        // Replaces any earlier helper on the fragment; authComplete uses this one.
        this.listener.select.oAuthHelper = new OAuthHelper();
        this.listener.select.oAuthHelper.loginListener = listener.select;
        this.listener.select.oAuthHelper.refreshListener = listener.select;
        this.listener.select.oAuthHelper.doReauthentication(listener.userId, true, this.listener.select.getActivity());
    }
}
