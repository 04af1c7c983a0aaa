package com.pelnobex.campusm.fragment;

import android.widget.Toast;

import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;

/**
 * Runs on the UI thread after an OAuth error. It empties the list, and the toast appears only
 * while the fragment is attached.
 */
class ErrorToastRunnable implements Runnable {
    final OAuthCalendarListener listener;
    final String message;

    ErrorToastRunnable(OAuthCalendarListener parent, String message){
        this.listener = parent;
        this.message = message;
    }

    @Override
    public void run() {
        listener.select.rootPages.clear();
        listener.select.hideProgress();
        ((CalendarViewControllerListViewAdpter)listener.select.listView.getAdapter()).notifyDataSetChanged();
        if(listener.select.getActivity() != null) {
            Toast.makeText(listener.select.getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
}
