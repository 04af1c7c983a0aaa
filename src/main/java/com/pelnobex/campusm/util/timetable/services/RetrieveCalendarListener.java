/*
 * Receives the parsed reply for one calendar's events and reports it to the wrapped listener as a
 * TTResponse<List<CalendarItem>>. The owning TTService's parseCalendarItem turns each entry into a
 * CalendarItem tagged with calendarId. Redirect, re-authentication and error callbacks send a
 * response without data, using the same slot layout as CalendarViewsListener.
 */
package com.pelnobex.campusm.util.timetable.services;

import android.os.Bundle;

import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.util.TTResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RetrieveCalendarListener extends TTWebServiceListener {

    /**
     * Passed with every parsed entry, so each CalendarItem records which calendar it came from.
     */
    final String calendarId;
    final TTResponseListener listener;
    /**
     * Kept only so its parseCalendarItem can build items from the parsed maps.
     */
    final TTService service;

    RetrieveCalendarListener(TTService service, String calId, TTResponseListener listener) {
        calendarId = calId;
        this.listener = listener;
        this.service = service;
    }

    @Override
    public void receiveRedirectURL(@Nullable String redirectURL) {
        TTResponse<List<CalendarItem>> response = new TTResponse<>(null, null, redirectURL, false);
        listener.onComplete(response);
    }

    @Override
    public void onReauthRequired() {
        TTResponse<List<CalendarItem>> response = new TTResponse<>(null, null, null, true);
        listener.onComplete(response);
    }

    @Override
    public void setSSOUrl(@NotNull String url) {

    }

    @Override
    public void handleError(String err, String type) {
        TTResponse<List<CalendarItem>> response = new TTResponse<>(null, err, null, false);
        listener.onComplete(response);
    }

    @Override
    public void finishedParsingData(Map<String, ?> data) {
        // Unlike CalendarViewsListener there is no returnStatus check; a missing
        // retrieveCalendarResponse is reported to the listener as an error.
        HashMap<String, Object> eventsResponse = (HashMap<String, Object>) data.get("retrieveCalendarResponse");
        if (eventsResponse == null) {
            // The error text is fixed, so the listener sees "Missing retrieveCalendarResponse"
            // whatever else the payload holds.
            TTResponse<List<CalendarItem>> errorResponse = new TTResponse<>(null, "Missing retrieveCalendarResponse", null, false);
            listener.onComplete(errorResponse);
            return;
        }
        Object calendarObject = eventsResponse.get("calendar");

        List<CalendarItem> calendarItems = new ArrayList<CalendarItem>();

        // Several events arrive as a list of maps, while a single event arrives as a map whose
        // "calitem" entry holds it. Any other value, including a missing calendar entry, gives an
        // empty list reported as success.
        if (calendarObject instanceof ArrayList) {
            ArrayList<HashMap<String,String>> temp = (ArrayList<HashMap<String,String>>) calendarObject;

            for (int i = 0; i < temp.size(); i++) {
                HashMap<String, String> setitem = temp.get(i);
                // Items are added in the order the server listed them.
                calendarItems.add(service.parseCalendarItem(setitem, calendarId));
            }
        } else if (calendarObject instanceof HashMap) {
            HashMap<String, Object> temp1 = (HashMap<String, Object>) calendarObject;
            HashMap<String, String> item = (HashMap<String, String>) temp1.get("calitem");
            calendarItems.add(service.parseCalendarItem(item, calendarId));
        }

        TTResponse<List<CalendarItem>> response = new TTResponse<>(calendarItems, null, null, false);
        listener.onComplete(response);
    }

    @Override
    public void finishedParsingData(Map<String, ?> data, @Nullable Bundle bundle) {
        finishedParsingData(data);
    }
}
