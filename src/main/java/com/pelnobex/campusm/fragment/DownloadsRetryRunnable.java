/*
 * Runnable that does nothing except tell the downloads fragment to show its progress dialog.
 */
package com.pelnobex.campusm.fragment;

class DownloadsRetryRunnable implements Runnable {

	final Downloads downloads;

	DownloadsRetryRunnable(Downloads downloads) {
		this.downloads = downloads;
	}

	public void run() {
		this.downloads.showProgressDialog();
	}
}
