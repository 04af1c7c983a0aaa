package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;

/**
 * Runs on the UI thread after rootPages is refilled, since the adapter wraps that list.
 */
class RefreshAdapterRunnable implements Runnable {
    final OAuthCalendarListener listener;
    RefreshAdapterRunnable(OAuthCalendarListener parent){
        this.listener = parent;
    }

    @Override
    public void run() {
        ((CalendarViewControllerListViewAdpter) listener.select.listView.getAdapter()).notifyDataSetChanged();
        listener.select.hideProgress();
    }
}
