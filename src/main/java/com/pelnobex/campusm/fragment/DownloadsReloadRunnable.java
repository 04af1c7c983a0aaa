/*
 * Runnable whose only job is to make the downloads fragment show its progress dialog.
 */
package com.pelnobex.campusm.fragment;

class DownloadsReloadRunnable implements Runnable {

	final Downloads downloads;

	DownloadsReloadRunnable(Downloads downloads) {
		this.downloads = downloads;
	}

	public void run() {
		this.downloads.showProgressDialog();
	}
}
