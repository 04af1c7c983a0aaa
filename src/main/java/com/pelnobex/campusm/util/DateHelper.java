/*
 * Converts between service date strings, Calendar objects and epoch milliseconds, formats elapsed
 * times as localised "ago" phrases, and opens the system calendar's insert screen. Each method
 * creates its own SimpleDateFormat, so the static methods share no mutable formatter state. For
 * null or empty input the Calendar parsers return the current time. A parse failure prints the
 * stack trace and gives null from the Calendar parsers or 0 from the offset method.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.bigskyu.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>Date helper to parse date strings to native Calendar format in your local time</p>
 *
 */

public class DateHelper {

    /**
     * Only the first 19 characters, the date and time up to seconds, are read. A trailing
     * ".000+01:00" is therefore dropped and the time is taken as device-local. Input shorter than
     * 19 characters throws StringIndexOutOfBoundsException, which the ParseException handler does
     * not catch.
     */
    public static Calendar getCalFromString(String date) {

        try {
            if (date == null || date.equals("")) {
                return (Calendar.getInstance());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss",
                        Locale.getDefault());
                Date temp_date = sdf.parse(date.substring(0, 19));
                Calendar c = Calendar.getInstance();
                c.setTime(temp_date);
                return (c);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return (null);
        }
    }

    /**
     * The whole string is parsed, including milliseconds and the zone, so the instant honours the
     * zone in the string. The zone is then set to the device default, which keeps the instant but
     * makes the fields read as local time.
     */
    public static Calendar getCalFromStringIncludeTimeZone(String date) {

        try {
            if (date == null || date.equals("")) {
                return (Calendar.getInstance());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSSz",
                        Locale.getDefault());
                Date temp_date = sdf.parse(date);
                Calendar c = Calendar.getInstance();
                c.setTime(temp_date);
                c.setTimeZone(TimeZone.getDefault());
                return (c);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return (null);
        }
    }

    /**
     * Only the calendar's instant is used; its own time zone has no effect on the output.
     */
    public static String getTimeStamp(java.util.Calendar calendar) {
        return getTimeStamp(calendar.getTimeInMillis());
    }

    /**
     * Returns the string's own UTC offset in milliseconds. The first parse honours the zone; the
     * second ignores the trailing zone text and reads the same wall time as device-local. For
     * "12:00:00.000GMT+01:00" on a UTC device, the instants are 11:00Z and 12:00Z, their
     * difference is 3,600,000, and adding the device offset of 0 gives 3,600,000.
     */
    public static long getOffsetFromStringIncludingTimeZone(String date) {
        long offset = 0;

        try {
            if (date != null && !date.equals("")) {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSSz",
                        Locale.getDefault());

                Date tempDate = sdf.parse(date);

                SimpleDateFormat sdf2 = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS");

                Date tempDate2 = sdf2.parse(date);
                offset = tempDate2.getTime() - tempDate.getTime();

                return (offset + TimeZone.getDefault().getOffset(tempDate.getTime()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return (offset);
        }

        return (offset);
    }

    /**
     * Opens the system insert-event screen with the fields filled in; the user still has to
     * confirm there. Start and end are epoch milliseconds. A failure, such as no app handling the
     * intent, is logged rather than thrown.
     */
    public static void pushAppointmentsToCalender(Activity mainActivity,
                                                  String title, String addInfo, String place, long startDate,
                                                  long endDate) {

        try {
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, addInfo)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, place)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate)
                    .putExtra(CalendarContract.Events.STATUS, 1)
                    .putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getDisplayName());

            mainActivity.startActivity(intent);
        } catch (Exception e) {
            AppHelpers.logError(e, new StringBuilder(""),
                    "DateHelper : pushAppointmentsToCalender : ");
        }
    }

    /**
     * Shorthand for the form that includes the "last updated" prefix.
     */
    public static String getDateDiff(long l, Context ctx) {
        return (DateHelper.getDateDiff(l, true, ctx));
    }

    /**
     * Formats in the device's default zone with fixed ".000" milliseconds, so the input's
     * milliseconds are lost. The ZZZ offset, such as +0100, then gets a colon before its last two
     * characters, so 14:30:05 at +0100 ends in "T14:30:05.000+01:00".
     */
    public static String getTimeStamp(long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'" + "." + "000'ZZZ",
                Locale.UK);
        Date resultdate = new Date(timeMillis);
        String date = sdf.format(resultdate);

        String out = date.substring(0, date.length() - 2) + ":" + date.substring(date.length() - 2);

        return (out);
    }

    /**
     * A negative time means not cached, and only that text is returned. Otherwise the absolute
     * difference in whole seconds picks one unit: up to 60 gives seconds, up to 3,600 minutes, up
     * to 86,400 hours, under 31,536,000 days, and anything more years. Each unit is singular only
     * for exactly 1. For example, 7,300 s gives 7300/3600 = 2 hours, and 400 days gives 1 year and
     * the "over a" year text.
     */
    public static String getDateDiff(long lastUpdatedTime, boolean needLASTUPDATED, Context ctx) {
        if (lastUpdatedTime < 0) {
            return (DataHelper.getDatabaseString(ctx.getString(R.string.lp_not_cached)));
        }
        Date currDate = new Date();
        Long timeDiff = ((currDate.getTime() - lastUpdatedTime) / 1000);

        // Future timestamps are described the same way as past ones.
        if (timeDiff < 0) {
            timeDiff *= -1;
        }

        String out = "";
        String daySecond = DataHelper.getDatabaseString(ctx.getString(R.string.lp_second));
        String daySeconds = DataHelper.getDatabaseString(ctx.getString(R.string.lp_seconds));
        String dayMinute = DataHelper.getDatabaseString(ctx.getString(R.string.lp_minute));
        String dayMinutes = DataHelper.getDatabaseString(ctx.getString(R.string.lp_minutes));
        String dayHour = DataHelper.getDatabaseString(ctx.getString(R.string.lp_hour));
        String dayHours = DataHelper.getDatabaseString(ctx.getString(R.string.lp_hours));
        String dayDay = DataHelper.getDatabaseString(ctx.getString(R.string.lp_day));
        String dayDays = DataHelper.getDatabaseString(ctx.getString(R.string.lp_days));
        String dayYear = DataHelper.getDatabaseString(ctx.getString(R.string.lp_year));
        String dayYears = DataHelper.getDatabaseString(ctx.getString(R.string.lp_years));

        if (timeDiff <= 60) {
            int tempVal = (int) Math.floor(timeDiff);
            if (tempVal == 1) {
                out = tempVal + " " + daySecond;
            } else {
                out = tempVal + " " + daySeconds;
            }
        } else if (timeDiff <= 60 * 60) {
            int tempVal = (int) Math.floor(timeDiff / 60);
            if (tempVal == 1) {
                out = tempVal + " " + dayMinute;
            } else {
                out = tempVal + " " + dayMinutes;
            }
        } else if (timeDiff <= 60 * 60 * 24) {
            int tempVal = (int) Math.floor(timeDiff / 60 / 60);
            if (tempVal == 1) {
                out = tempVal + " " + dayHour;
            } else {
                out = tempVal + " " + dayHours;
            }
        } else if (timeDiff < 60 * 60 * 24 * 365) {
            int tempVal = (int) Math.floor(timeDiff / 60 / 60 / 24);
            if (tempVal == 1) {
                out = tempVal + " " + dayDay;
            } else {
                out = tempVal + " " + dayDays;
            }
        } else {
            int tempVal = (int) Math.floor(timeDiff / 60 / 60 / 24 / 365);
            if (tempVal > 1) {
                out = DataHelper.getDatabaseString("over") + " " + tempVal + " " + dayYears;
            } else {
                out = DataHelper.getDatabaseString("over a") + " " + dayYear;
            }
        }

        // This check runs last, so it overrides the seconds text chosen above.
        if (timeDiff < 10) {
            out = DataHelper.getDatabaseString(ctx.getString(R.string.lp_a_moment));
        }

        // Both branches end with the localised "ago" text; only the "last updated" prefix differs.
        if (needLASTUPDATED) {
            return (DataHelper.getDatabaseString(ctx.getString(R.string.lp_last_updated)) + " : " + out + " " + DataHelper.getDatabaseString(ctx.getString(R.string.lp_ago)));
        } else {
            return (AppHelpers.concatToBuilder(out, " ").append(DataHelper.getDatabaseString(ctx.getString(R.string.lp_ago))).toString());
        }

    }

}
