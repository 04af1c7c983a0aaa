/*
 * Closes the downloads fragment's progress dialog if one exists and clears the field, so a later
 * check sees no dialog; any exception is printed and swallowed.
 */
package com.pelnobex.campusm.fragment;

class DownloadsDismissRunnable implements Runnable {

	final Downloads downloads;

	DownloadsDismissRunnable(Downloads downloads) {
		this.downloads = downloads;
	}

	public void run() {
		try {
			if (this.downloads.progressDialog != null) {
				downloads.progressDialog.dismiss();
				downloads.progressDialog = null;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
