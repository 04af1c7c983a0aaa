/*
 * Handles a calendar fetch response for CombiCalendarFragment. A redirect starts navigation to
 * reauthentication, the reauth flag starts reauthentication, and an error is only logged. The
 * three checks are independent, so one response can trigger more than one of them.
 */
package com.pelnobex.campusm.blendedcalendar;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.util.timetable.data.TTResponse;

class ResponseRunnable implements Runnable {

    final CombiCalendarFragment.CalendarFetchCallback listener;
    final TTResponse response;

    ResponseRunnable(CombiCalendarFragment.CalendarFetchCallback listener, TTResponse response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        if (response.getRedirect() != null) {
            CombiCalendarFragment.navigateToReauth(listener.fragment, response.getRedirect());
        }

        if (response.getReauthRequired()) {
            //need to reauthenticate with the given source
            CombiCalendarFragment.startReauthentication(listener.fragment);
        }

        if (response.getError() != null) {
            Dbg.e(CombiCalendarFragment.TAG, "Get Items Error: " + response.getError());
        }
    }
}
