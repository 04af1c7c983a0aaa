/*
 * Base class for timetable services. It holds the application object and the profile type, and it
 * provides defaults that subclasses share: the status code getter, a fallback OnUpdateListener
 * that only shows errors, and CalendarItem construction from a parsed map. ProfileType lists the
 * profile kinds that TTServiceCreator switches on.
 */
package com.pelnobex.campusm.util.timetable.services;

import android.content.Context;
import android.widget.Toast;

import com.pelnobex.campusm.blendedcalendar.OnUpdateListener;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.GenericTTServiceInterface;

import java.util.HashMap;

public abstract class TTService implements GenericTTServiceInterface {

    protected cmApp app;
    protected ProfileType profileType;
    protected OnUpdateListener onUpdateListener;
    /**
     * Starts at -1; the getter returns whatever value the field holds at the time.
     */
    protected int statusCodeFromCalendar = -1;

    public TTService(Context context, ProfileType type) {
        profileType = type;
        app = (cmApp) context.getApplicationContext();
    }

    @Override
    public int statusCodeFromCalendar() {
        return statusCodeFromCalendar;
    }

    @Override
    public OnUpdateListener getOnUpdateListener() {
        // Returns a new listener on every call; onError shows a long toast through the application
        // context, and the other callbacks do nothing.
        return new OnUpdateListener() {
            @Override
            public void onError(String s) {
                if (app != null) Toast.makeText(app, s, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPasswordRequired(String s) { }

            @Override
            public void onUpdateComplete() { }
        };
    }

    /**
     * Filling is left to CalendarItem.setCalendarItemDetails; being protected lets the listeners
     * in this package call it through their service reference.
     */
    protected CalendarItem parseCalendarItem(HashMap<String,String> setitem, String calID) {
        CalendarItem calEntry = new CalendarItem();
        calEntry.setCalendarItemDetails(setitem, calID);
        return calEntry;
    }

    public enum ProfileType{
        SSO_PROFILE,
        CMAUTH_PROFILE,
        OAUTH_PROFILE,
        LDAP_PROFILE,
        ANON_PROFILE,
        GUEST_PROFILE,
        COUNCIL_PROFILE,
        SIMPLE
    }
}
