/*
 * Callback for a timetable refresh: onSuccessfullUpdate receives the update time as a long, while
 * onFailedUpdate carries no detail.
 */
package com.pelnobex.campusm.attendanceV2.util;

public abstract class OnTimetableRefreshListener {
    public abstract void onSuccessfullUpdate(long updateTime);
    public abstract void onFailedUpdate();
}
