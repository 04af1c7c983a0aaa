/*
 * Runnable that shows the downloads fragment's progress dialog when run, and does nothing more.
 */
package com.pelnobex.campusm.fragment;

class DownloadsUpdateRunnable implements Runnable {

	final Downloads downloads;

	DownloadsUpdateRunnable(Downloads downloads) {
		this.downloads = downloads;
	}
	
	public void run() {
		this.downloads.showProgressDialog();
	}
}
