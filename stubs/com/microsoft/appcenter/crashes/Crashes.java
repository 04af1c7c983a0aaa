// Stand-in for com.microsoft.appcenter:appcenter-crashes (not served here). Nothing is sent
// anywhere: tracked errors go to the Android log, and the listener is kept for the host to read.
package com.microsoft.appcenter.crashes;

import android.util.Log;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;

import java.util.Map;

public class Crashes {

	private static CrashesListener listener;

	public static void setListener(CrashesListener crashesListener) {
		// Only stored; it is never called, unlike App Center, which calls the listener for each
		// crash report.
		listener = crashesListener;
	}

	public static void trackError(Throwable throwable, Map<String, String> properties, Iterable<ErrorAttachmentLog> attachments) {
		Log.e("AppCenterCrashes", "Tracked error " + (properties != null ? properties : "{}"), throwable);
	}
}
