package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;

import java.util.ArrayList;

/**
 * Runs on the UI thread and refills rootPages with the new rows, since the adapter wraps that list.
 */
class RefreshAdapterRunnable implements Runnable {
    final OAuthCalendarListener listener;
    final ArrayList<CalendarRootPageData> rows;
    RefreshAdapterRunnable(OAuthCalendarListener parent, ArrayList<CalendarRootPageData> rows){
        this.listener = parent;
        this.rows = rows;
    }

    @Override
    public void run() {
        listener.select.rootPages.clear();
        listener.select.rootPages.addAll(rows);
        ((CalendarViewControllerListViewAdpter) listener.select.listView.getAdapter()).notifyDataSetChanged();
        listener.select.hideProgress();
    }
}
