/*
 * Runnable that starts a new CalendarLoadTask bound to the calendar screen on AsyncTask's shared
 * thread pool, so it can run alongside other tasks.
 */
package com.pelnobex.campusm.fragment;

import android.os.AsyncTask;

class StartCalendarLoadRunnable implements Runnable {

    final CalendarSelect calendarSelect;

    StartCalendarLoadRunnable(CalendarSelect calendarSelect2) {
        calendarSelect = calendarSelect2;
    }

    public void run() {
        calendarSelect.new CalendarLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
