/*
 * Receives the reply to the OAuth calendar request made in CalendarSelect.loadCalendars and
 * applies it to that fragment. A returnStatus in the data ends handling early: the bar is hidden,
 * and for "Not authorised" or "password is empty" ReauthRunnable runs on the UI thread to log in
 * again. Otherwise calViews are parsed into rows, saved under the current profile, stamped in
 * calendarLUD and handed to RefreshAdapterRunnable. handleError posts ErrorToastRunnable. Both
 * runnables change the fragment's list only through its handler.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.os.Bundle;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class OAuthCalendarListener extends TTWebServiceListener {
    /**
     * The fragment whose handler, app and list this listener updates.
     */
    final CalendarSelect select;
    /**
     * May be null; it is passed unchanged to doReauthentication.
     */
    final String userId;

    OAuthCalendarListener(CalendarSelect parent, String userId){
        this.select = parent;
        this.userId = userId;
    }

    @Override
    public void finishedParsingData(Map<String, ?> data, Bundle b) {

        // Any returnStatus stops handling here, so such a reply is never parsed as views. Types
        // other than E, and other E descriptions, only hide the bar.
        if(data.get("returnStatus") != null){

            select.handler.post(new HideProgressRunnable(this));
            if(((HashMap<String, String>)data.get("returnStatus")).get("type").equals("E")){
                if(((HashMap<String, String>)data.get("returnStatus")).get("desc").equals("Not authorised")
                        || ((HashMap<String, String>)data.get("returnStatus")).get("desc").equals("password is empty") ){
                    //token is probably not valid grab a new one and run again, unless the screen has been left
                    Activity activity = select.getActivity();
                    // getActivity returns null once the fragment is detached, and then no
                    // reauthentication starts.
                    if(activity != null)
                        activity.runOnUiThread(new ReauthRunnable(this));
                }
            }
            return;
        }

        // calViews is either a list with one map per view or a single map holding the only view
        // under "vitem"; both give rows with order, desc and calType.
        Object x = ((HashMap<String, Object>)data.get("calendarViewsResponse")).get("calViews");
        ArrayList<CalendarRootPageData> calAll = new ArrayList<CalendarRootPageData>();

        if(x instanceof ArrayList){
            ArrayList<?> calViews = (ArrayList<?>) x;
            for(int i = 0;i<calViews.size();i++){
                HashMap<String, String> agendaEntry = (HashMap<String, String>)calViews.get(i);
                CalendarRootPageData cr = new CalendarRootPageData();
                cr.setOrder(agendaEntry.get("order"));
                cr.setDesc(agendaEntry.get("desc"));
                cr.setCalType(agendaEntry.get("calType"));

                calAll.add(cr);

            }
        } else {
            HashMap<String, Object> onlyCalView = (HashMap<String, Object>) x;
            HashMap<String, String> agendaEntry = (HashMap<String, String>)onlyCalView.get("vitem");
            CalendarRootPageData cr = new CalendarRootPageData();
            cr.setOrder(agendaEntry.get("order"));
            cr.setDesc(agendaEntry.get("desc"));
            cr.setCalType(agendaEntry.get("calType"));

            calAll.add(cr);

        }

        // Rows are stored under the current profile here. The list the fragment's adapter wraps is
        // refilled on the UI thread, in RefreshAdapterRunnable.
        for(CalendarRootPageData cr : calAll){
            select.app.getDataHelper().insertCalendarValue(cr.getOrder(), cr.getDesc(), cr.getCalType(), select.app.profileId);
        }

        // Stamping the fetch time sends later loadCalendars calls in this session to the saved
        // rows.
        select.app.calendarLUD = System.currentTimeMillis();

        // The blended row is added only for more than one real view and the startup flag Y; for
        // example, two views become three. It is appended after the save loop, so it is not
        // stored.
        if(calAll.size() > 1
                && select.app.startupData.containsKey("showBlendedViewInCalendar")
                && select.app.startupData.get("showBlendedViewInCalendar") != null
                && select.app.startupData.get("showBlendedViewInCalendar").equals("Y")){
            //Now add the 'Blended view item
            //add it to rootpages but it is not added to the database
            CalendarRootPageData rootPage = new CalendarRootPageData();
            rootPage.setOrder("");
            rootPage.setDesc(DataHelper.getDatabaseString(select.app.getString(R.string.lp_blendedView)));
            rootPage.setCalType("RBkepSmpCKBVZpMZXvJxZqQmLyEeRDMh");
            calAll.add(rootPage);
        }
        //update the view on the ui thread
        select.handler.post(new RefreshAdapterRunnable(this, calAll));

    }

    @Override
    public void handleError(String message, String detail) {
        Dbg.v("OAuth", message);

        // The runnable empties the list, refreshes the adapter and shows the message.
        select.handler.post(new ErrorToastRunnable(this, message));
    }

    @Override
    public void onReauthRequired(){
        // Same steps as ReauthRunnable, but run on the calling thread. A fresh OAuthHelper reports
        // to the fragment, where a new token reruns loadCalendars and a login code goes through
        // authComplete.
        select.oAuthHelper = new OAuthHelper();
        select.oAuthHelper.loginListener = select;
        select.oAuthHelper.refreshListener = select;
        select.oAuthHelper.doReauthentication(userId, true, select.getActivity());

    }
}
