/*
 * Triggers TTMain's check-and-refresh of the calendar views. The type and date arguments are
 * ignored, so every call behaves the same.
 */
package com.pelnobex.campusm.util;

import android.content.Context;

import com.pelnobex.campusm.util.timetable.main.TTMain;

import java.util.Date;

/**
 * Timetabling helper class, triggers a refresh of the calendar views
 * 
 */
public class CalendarHelper {

	/**
	 *
	 * @param caller Context calling this method
	 * @param calType Not used
	 * @param startDate Not used
	 * @param endDate Not used
	 */
	public static void callCalendarService(Context caller, String calType, Date startDate, Date endDate) {
		TTMain.INSTANCE.checkAndRefreshCalendarViews(caller);
	}

}
