/*
 * Runnable that refreshes the news manager's list and then hides its progress bar, in that order.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class NewsListRefreshRunnable implements Runnable {

	final NewsManager manager;

	NewsListRefreshRunnable(NewsManager manager) {
		this.manager = manager;
	}

	public void run() {
		this.manager.refreshList();
		this.manager.progressBar.setVisibility(View.GONE);
	}
}
