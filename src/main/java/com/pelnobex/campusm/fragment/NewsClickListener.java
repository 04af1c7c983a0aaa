/*
 * Click handler that takes the news fragment out of edit mode through News.exitEditMode.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class NewsClickListener implements View.OnClickListener {

	final News news;

	NewsClickListener(News news) {
		this.news = news;
	}

	public void onClick(View arg0) {
		News.exitEditMode(this.news);
	}
}
