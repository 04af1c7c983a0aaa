/*
 * Click handler that tells the hosting FragmentHolder activity to send the feeds back home, then
 * leaves edit mode.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;

class NewsHomeClickListener implements View.OnClickListener {

	final News news;

	NewsHomeClickListener(News news) {
		this.news = news;
	}

	public void onClick(View arg0) {
		// The cast assumes the fragment is hosted by a FragmentHolder and throws if it is hosted
		// by any other activity.
		FragmentHolder holderActivity = (FragmentHolder) news.getActivity();
		holderActivity.sendFeedsBackHome();
		News.exitEditMode(this.news);
	}
}
