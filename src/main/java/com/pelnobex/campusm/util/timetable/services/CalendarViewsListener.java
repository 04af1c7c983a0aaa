/*
 * Receives the parsed web-service reply for calendar views and reports it to the wrapped
 * TTResponseListener as a TTResponse<List<CalendarCache>>. Redirect, re-authentication and error
 * callbacks each send a response with no data, carrying only the redirect URL, the reauth flag or
 * the error text. A successful payload is unpacked from calendarViewsResponse and its calViews
 * entry, whose shape depends on whether the server sent one view or several.
 */
package com.pelnobex.campusm.util.timetable.services;

import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.main.CalendarCache;
import com.pelnobex.campusm.util.timetable.util.TTResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CalendarViewsListener extends TTWebServiceListener {

    final TTResponseListener listener;

    CalendarViewsListener(TTService service, TTResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void receiveRedirectURL(@Nullable String redirectURL) {
        // From the constructor calls here, the TTResponse slots are data, error, redirect URL and
        // reauth flag; this call fills only the redirect slot.
        TTResponse<List<CalendarCache>> response = new TTResponse<>(null, null, redirectURL, false);
        listener.onComplete(response);
    }

    @Override
    public void onReauthRequired(@Nullable String bundle) {
        TTResponse<List<CalendarCache>> response = new TTResponse<>(null, null, null, true);
        listener.onComplete(response);
    }

    @Override
    public void setSSOUrl(@NotNull String url) { }

    @Override
    public void handleError(String err, String type) {
        // The error is logged under the CMAUTH tag before its text is forwarded.
        Dbg.v("CMAUTH", err);
        TTResponse<List<CalendarCache>> response = new TTResponse<>(null, err, null, false);
        listener.onComplete(response);
    }

    /**
     * A missing key gives a null calType or desc; nothing here checks for it.
     */
    private CalendarCache toCalendarCache(HashMap<String, String> hm) {
        String calType = hm.get("calType");
        String desc = hm.get("desc");
        return new CalendarCache(calType, desc);
    }

    @Override
    public void finishedParsingData(Map<String, ?> data) {
        // A returnStatus entry means an error payload; it is reported to the listener as an
        // error.
        if (data.get("returnStatus") != null) {
            // String.valueOf turns whatever returnStatus holds into the error text; a nested map,
            // for example, becomes its toString form.
            TTResponse<List<CalendarCache>> response = new TTResponse<>(null, String.valueOf(data.get("returnStatus")), null, false);
            listener.onComplete(response);
            return;
        }

        HashMap<String, Object> calendarViewsResponse = (HashMap<String, Object>) data.get("calendarViewsResponse");
        Object calViewsObject = calendarViewsResponse.get("calViews");
        List<CalendarCache> calendarViews = new ArrayList<>();

        // Several views arrive as a list of maps, while a single view arrives as a map whose
        // "vitem" entry holds it. Any other value, including null when calViews is absent,
        // produces an empty list that is reported as success.
        if (calViewsObject instanceof ArrayList) {
            ArrayList<HashMap<String, String>> temp = (ArrayList<HashMap<String, String>>) calViewsObject;

            for (int i = 0; i < temp.size(); i++) {
                HashMap<String, String> item = (HashMap<String, String>) temp.get(i);
                calendarViews.add(toCalendarCache(item));
            }
        } else if (calViewsObject instanceof HashMap) {
            HashMap<String, Object> temp1 = (HashMap<String, Object>) calViewsObject;
            HashMap<String, String> item = (HashMap<String, String>) temp1.get("vitem");
            calendarViews.add(toCalendarCache(item));
        }

        TTResponse<List<CalendarCache>> response = new TTResponse<>(calendarViews, null, null, false);
        listener.onComplete(response);
    }

    @Override
    public void finishedParsingData(Map<String, ?> data, @Nullable Bundle bundle) {
        finishedParsingData(data);
    }
}
