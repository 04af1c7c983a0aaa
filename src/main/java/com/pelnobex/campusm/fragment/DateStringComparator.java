/*
 * Comparator for date strings in "dd MMM yyyy" form that puts later dates first, so sorting a list
 * places the newest day at the top.
 */
package com.pelnobex.campusm.fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

class DateStringComparator implements Comparator {

	DateStringComparator(PreviousDownload prevDown) {

	}

	/**
	 * Returns -1 when s1 is the later day, 1 when it is the earlier one, and 0 when both are equal
	 * or either string fails to parse. Month names are parsed in the device's default locale.
	 */
	public int compare(Object s1, Object s2) {
		String s1Str = (String) s1;
		String s2Str = (String) s2;
		SimpleDateFormat df = new SimpleDateFormat(
				"dd MMM yyyy", Locale.getDefault());
		Calendar c2 = Calendar.getInstance();
		Calendar c1 = Calendar.getInstance();
		int retVal = 0;
		try {
			c1.setTime(df.parse(s1Str));
			c2.setTime(df.parse(s2Str));
			if (!c1.equals(c2)) {
				if (c1.after(c2)) {
					retVal = -1;
				} else {
					retVal = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
}
