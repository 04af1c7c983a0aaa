/*
 * Runnable that tells its CalendarSelect to reload its calendars each time it is run or posted to
 * a handler.
 */
package com.pelnobex.campusm.fragment;

class CalendarSelectRefresher implements Runnable
{
    final CalendarSelect calendar;

    CalendarSelectRefresher(CalendarSelect select)
    {
        this.calendar = select;
    }

    @Override
    public void run()
    {
        calendar.loadCalendars();
    }
}
