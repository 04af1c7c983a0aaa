/*
 * Flips the selection flag of a tapped calendar row and animates its tick to match. The item is
 * found in the sheet's calendarItems list at the holder's position at click time, so the done
 * button reads the changed flag directly from that list.
 */
package com.pelnobex.campusm.blendedcalendar;

import android.view.View;

//toggles the selection of a calendar type in the select sheet
class CalendarItemClickListener implements View.OnClickListener {
    final CombiCalendarSelectSheet.CalendarAdapter adapter;
    final CombiCalendarSelectSheet.CalendarViewHolder viewHolder;

    CalendarItemClickListener(CombiCalendarSelectSheet.CalendarAdapter adapter, CombiCalendarSelectSheet.CalendarViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }


    @Override
    public void onClick(View view) {

        CombiCalendarSelectSheet.CalendarItem2 item = adapter.sheet.calendarItems.get(viewHolder.getAdapterPosition());

        item.setSelected(!item.isSelected());

        // The end states match those onBindViewHolder sets without animation: full alpha at 0
        // degrees when selected, zero alpha at -30 degrees when not. Fading in takes 150 ms and
        // fading out 100 ms.
        if (item.isSelected()) {
            viewHolder.checkIcon.animate().setDuration(150l).alpha(1f).rotation(0).start();
        } else {
            viewHolder.checkIcon.animate().setDuration(100l).alpha(0f).rotation(-30).start();
        }
    }
}
