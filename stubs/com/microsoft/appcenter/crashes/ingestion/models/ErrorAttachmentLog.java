// Stand-in for com.microsoft.appcenter:appcenter-crashes (not served here): a text attachment for
// a crash report.
package com.microsoft.appcenter.crashes.ingestion.models;

public class ErrorAttachmentLog {

	private String text;
	private String fileName;

	public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
		ErrorAttachmentLog log = new ErrorAttachmentLog();
		log.text = text;
		log.fileName = fileName;
		return log;
	}
}
