/*
 * Routes log calls to the app's event log through TrackEventsHelper.addEventLog, and mirrors
 * error, info and wtf messages to android.util.Log only when cmApp.DEBUG is set. Overloads taking
 * a Throwable also pass its message and a newline-joined stack trace, and all of them record at
 * ERROR level; the error overload also reports the throwable to trackError first. getMethodTag
 * builds tags in prelude:method form.
 */
package com.pelnobex.campusm;

import android.util.Log;

import com.pelnobex.campusm.util.TrackEventsHelper;

/**
 * Application wrapper around the stock android logging methods.  Features the same API as Android.util.Log
 */
public class Dbg {
	
	/**
	 * Gets a stack trace element list and returns it as a String, one element per line.  Useful for deciphering errors.
	 */
	private static String stackTraceToString(StackTraceElement[] stackTrace) {
		// Each element is followed by a newline, so the result ends with one; an empty array
		// yields an empty string.
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : stackTrace) {
			sb.append(ste.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Debug messages go only to the event log, never to the Android log, whatever cmApp.DEBUG is.
	 */
	public static void d(String tag, String msg) {
		TrackEventsHelper.addEventLog(tag, msg, TrackEventsHelper.LogLevel.DEBUG);
	}

	public static void e(String tag, String msg) {
		if(cmApp.DEBUG) {
			Log.e(tag, msg);
		}
		TrackEventsHelper.addEventLog(tag, msg, TrackEventsHelper.LogLevel.ERROR);
	}
	
	/**
	 * For example, prelude "Sync" and method "run" give "Sync:run".
	 */
	public static String getMethodTag(String prelude, String method) {
		return prelude + ":" + method;
	}
	
	public static void i(String tag, String msg) {
		if(cmApp.DEBUG) {
			Log.i(tag, msg);
		}
		TrackEventsHelper.addEventLog(tag, msg, TrackEventsHelper.LogLevel.INFO);
	}

	public static void v(String tag, String msg) {
		TrackEventsHelper.addEventLog(tag, msg, TrackEventsHelper.LogLevel.DEBUG);
	}

	/**
	 * Warnings are recorded at DEBUG level, the same as d and v, and are not mirrored to the
	 * Android log.
	 */
	public static void w(String tag, String msg) {
		TrackEventsHelper.addEventLog(tag, msg, TrackEventsHelper.LogLevel.DEBUG);
	}

	public static void wtf(String tag, String msg) {
		if(cmApp.DEBUG) {
			Log.wtf(tag, msg);
		}
		TrackEventsHelper.addEventLog(tag, msg, TrackEventsHelper.LogLevel.ERROR);
	}

	/**
	 * exception must not be null, since its message and stack trace are read directly.
	 */
	public static void d(String tag, String msg, Throwable exception) {
		TrackEventsHelper.addEventLog(tag, msg, exception.getMessage(), stackTraceToString(exception.getStackTrace()), TrackEventsHelper.LogLevel.ERROR);
	}

	public static void e(String tag, String msg, Throwable exception) {
		// An Error rather than an Exception is wrapped in an Exception before tracking.
		TrackEventsHelper.trackError(exception instanceof Exception ? (Exception) exception : new Exception(exception), tag);
		// Tracking happens before the debug-only Android log call, so it runs in every build.
		if(cmApp.DEBUG) {
			Log.e(tag, msg, exception);
		}
		TrackEventsHelper.addEventLog(tag, msg, exception.getMessage(), stackTraceToString(exception.getStackTrace()), TrackEventsHelper.LogLevel.ERROR);
	}
	
	public static void i(String tag, String msg, Throwable exception) {
		if(cmApp.DEBUG) {
			Log.i(tag, msg, exception);
		}
		TrackEventsHelper.addEventLog(tag, msg, exception.getMessage(), stackTraceToString(exception.getStackTrace()), TrackEventsHelper.LogLevel.ERROR);
	}

	public static void v(String tag, String msg, Throwable exception) {
		TrackEventsHelper.addEventLog(tag, msg, exception.getMessage(), stackTraceToString(exception.getStackTrace()), TrackEventsHelper.LogLevel.ERROR);
	}
	
	public static void w(String tag, String msg, Throwable exception) {
		TrackEventsHelper.addEventLog(tag, msg, exception.getMessage(), stackTraceToString(exception.getStackTrace()), TrackEventsHelper.LogLevel.ERROR);
	}
	
	public static void wtf(String tag, String msg, Throwable exception) {
		if(cmApp.DEBUG) {
			Log.wtf(tag, msg, exception);
		}
		TrackEventsHelper.addEventLog(tag, msg, exception.getMessage(), stackTraceToString(exception.getStackTrace()), TrackEventsHelper.LogLevel.ERROR);
	}
}
