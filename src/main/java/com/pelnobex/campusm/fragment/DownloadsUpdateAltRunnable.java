/*
 * Runnable that only makes the downloads fragment show its progress dialog, nothing else.
 */
package com.pelnobex.campusm.fragment;

class DownloadsUpdateAltRunnable implements Runnable {

	final Downloads downloads;

	DownloadsUpdateAltRunnable(Downloads downloads) {
		this.downloads = downloads;
	}

	public void run() {
		this.downloads.showProgressDialog();
	}
}
