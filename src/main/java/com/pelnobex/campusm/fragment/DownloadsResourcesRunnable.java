/*
 * Runnable that calls getResources on the downloads fragment's app object, passing the fragment's
 * current activity.
 */
package com.pelnobex.campusm.fragment;

class DownloadsResourcesRunnable implements Runnable {

	final Downloads downloads;

	DownloadsResourcesRunnable(Downloads downloads) {
		this.downloads = downloads;
	}

	public void run() {
		this.downloads.app.getResources(this.downloads.getActivity());
	}
}
