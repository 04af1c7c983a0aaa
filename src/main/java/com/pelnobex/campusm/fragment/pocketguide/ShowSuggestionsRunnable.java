/*
 * Posted by GuideList.showSuggestions to make the suggestions panel visible 200 ms after its
 * fade-in starts.
 */
package com.pelnobex.campusm.fragment.pocketguide;

import android.view.View;

class  ShowSuggestionsRunnable implements Runnable{
		final GuideList guideList;
		ShowSuggestionsRunnable(GuideList guideList){
			this.guideList = guideList;
		}
		@Override
		public void run()
		{
			this.guideList.suggestionsLayout.setVisibility(View.VISIBLE);
		}
}
