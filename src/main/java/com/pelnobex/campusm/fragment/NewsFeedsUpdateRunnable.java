/*
 * Runnable that calls updateFeeds on the app object held by the news manager fragment.
 */
package com.pelnobex.campusm.fragment;

class NewsFeedsUpdateRunnable implements Runnable {

	final NewsManager manager;

	NewsFeedsUpdateRunnable(NewsManager manager) {
		this.manager = manager;
	}

	public void run() {
		this.manager.app.updateFeeds();
	}
}
