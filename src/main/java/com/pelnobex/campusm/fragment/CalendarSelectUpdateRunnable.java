/*
 * Runnable that redraws the calendar list from its adapter's current data and then hides the
 * progress indicator, reaching the CalendarSelect through the helper it was built with.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.calendar.CalendarViewControllerListViewAdpter;

class CalendarSelectUpdateRunnable implements Runnable
{
    final CalendarSelect.CalendarSelectHelper holder;

    CalendarSelectUpdateRunnable(CalendarSelect.CalendarSelectHelper holder)
    {
        this.holder = holder;
    }

    @Override
    public void run()
    {
        ((CalendarViewControllerListViewAdpter) holder.calendarSelect.listView.getAdapter()).notifyDataSetChanged();
        holder.calendarSelect.hideProgress();
    }
}
