// Stand-in for com.microsoft.appcenter:appcenter-crashes (not served here): the callbacks a host
// app implements to steer crash reports.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

public interface CrashesListener {

	boolean shouldProcess(ErrorReport report);

	boolean shouldAwaitUserConfirmation();

	Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report);

	void onBeforeSending(ErrorReport report);

	void onSendingFailed(ErrorReport report, Exception e);

	void onSendingSucceeded(ErrorReport report);
}
