/*
 * Runnable that makes the news manager reload its available feeds through
 * NewsManager.loadAvailableFeeds.
 */
package com.pelnobex.campusm.fragment;

class NewsManagerRefreshRunnable implements Runnable {

	final NewsManager manager;

	NewsManagerRefreshRunnable(NewsManager manager) {
		this.manager = manager;
	}

	public void run() {
		NewsManager.loadAvailableFeeds(this.manager);
	}
}
