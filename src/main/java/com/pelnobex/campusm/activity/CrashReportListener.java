package com.pelnobex.campusm.activity;

import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.TrackEventsHelper;

import java.util.Arrays;

class CrashReportListener implements CrashesListener {

    CrashReportListener(FragmentHolder holder) {}
    /**
     * Callback method that can be used by the host app to indicate whether the app would like for
     * crashes to be processed by the SDK on next startup.
     *
     * @return <code>true</code> if the app would like for crashes from a previous session to be processed.
     */
    @Override
    public boolean shouldProcess(ErrorReport errorReport) {
        // Returning false tells the SDK not to process crashes saved from a previous session.
        return false;
    }

    /**
     * Callback method that can be used by the internal SDK implementation to query whether there are
     * any error attachments associated with a specific error report.
     *
     * @return Iterable of error attachments.
     */
    @Override
    public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport errorReport) {
        // Ties the crash to the client session so the report can be matched with logged events.
        ErrorAttachmentLog attachment = ErrorAttachmentLog.attachmentWithText(
                "clientSessionId = " + cmApp.getCurrentClientSessionId(), null);

        // Also records the crash in the app's own event log, using the static context held by
        // FragmentHolder.
        TrackEventsHelper.addEventLog(FragmentHolder.appContext, "Application Crashed",
                "clientSessionId = " + cmApp.getCurrentClientSessionId(), TrackEventsHelper.LogLevel.ERROR);

        // Arrays.asList keeps null entries, so the returned list always has two items, the second
        // being null.
        return Arrays.asList(attachment, null);
    }

    /**
     * Callback method that notifies the host app that the SDK is about to dispatch a crash.
     *
     * @param errorReport Details about the error report being sent.
     */
    @Override
    public void onBeforeSending(ErrorReport errorReport) {}

    /**
     * Callback method that notifies the host app that an attempt to send the crash log has succeeded.
     *
     * @param errorReport Details about the error report being sent.
     */
    @Override
    public void onSendingSucceeded(ErrorReport errorReport) {}

    /**
     * Callback method that notifies the host app that an attempt to send the crash log has failed.
     *
     * @param errorReport Details about the error report being sent.
     * @param e           The exception corresponding to why the sending failed.
     */
    @Override
    public void onSendingFailed(ErrorReport errorReport, Exception e) {}

    @Override
    public boolean shouldAwaitUserConfirmation() {
        // Returning false sends reports without asking the user first.
        return false;
    }
}
