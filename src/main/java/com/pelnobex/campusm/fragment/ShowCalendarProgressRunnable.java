/*
 * Runnable that makes the calendar selection screen's loading bar visible; 0 is View.VISIBLE.
 */
package com.pelnobex.campusm.fragment;

class ShowCalendarProgressRunnable implements Runnable {

    final CalendarSelect calendarSelect;

    ShowCalendarProgressRunnable(CalendarSelect calendarSelect2) {
        calendarSelect = calendarSelect2;
    }

    public void run() {
        calendarSelect.loadingBar.setVisibility(0);
    }
}
