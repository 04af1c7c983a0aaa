/*
 * Shows every available news feed grouped under category headers, each with a checkbox that adds
 * the feed to or removes it from the app's subscribed list `app.feeds`. The catalogue lives in
 * `app.availableFeeds`. `normalizeAvailableFeeds` reshapes it so that each category's "feeds"
 * entry is an `ArrayList`. `refreshList` then flattens it into header and feed rows for
 * `NewsAddListAdapter`. When the device is online and the catalogue is missing or was last updated
 * before app startup, `onCreateView` shows the progress bar and starts a background refresh
 * thread. When offline with no earlier update, it posts a dialog runnable instead. Any toggle goes
 * through `toggleFeedSubscription`, which edits `app.feeds` and starts a background update thread
 * if a network is available.
 */
package com.pelnobex.campusm.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsManager extends Fragment
{
	//Common variables
	cmApp 				app;
	ProgressBar 		progressBar;
	
	private View 		rootView;
	private Handler 	handler;
	/**
	 * Flattened list of header and feed rows; the same instance is handed to the adapter, so
	 * `refreshList` clearing and refilling it changes what the list shows.
	 */
	private ArrayList<ListItem> feedRows = new ArrayList<ListItem>();
	private ListView	listView;

	private NewsAddListAdapter adapter;
	private Runnable availableFeedsRunnable;
	//Imageloaders

	private ImageLoader imageLoader;
	
	//Called every time the configuration is changed
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}

	//Called every time the fragment's view is created
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		//Load the correct view
		rootView = inflater.inflate(R.layout.fragment_news_manager, null);

		//Setup view variables
		app 			= (cmApp) getActivity().getApplication();

		// Must run before `refreshList` further down, because it guarantees `app.availableFeeds`
		// is non-null and that every category's "feeds" value is an `ArrayList` `refreshList` can
		// cast.
		normalizeAvailableFeeds();
		
		// Created on the UI thread, so runnables posted to it from background work run on the UI
		// thread.
		handler = new Handler();
		
		progressBar  = (ProgressBar) rootView.findViewById(R.id.pbLoading);

		//Imageloaders
		imageLoader=new ImageLoader(getActivity(),50);

		// Layout id 0 is passed because every row inflates its own layout in `ListItem.getView`.
		adapter = new NewsAddListAdapter(getActivity(), 0, feedRows);

		//Clicking a feed row toggles its checkbox and the subscription
		OnItemClickListener itemClickListener = new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) 
			{
				// Header rows are not clickable subscriptions, so only `FEED_ITEM` rows react.
				if (adapter.getItemViewType(position) == FEED_ITEM) {
					HashMap<String,Object> feedData = ((FeedItem) adapter.getItem(position)).feedData;
					CheckBox checkbox = (CheckBox) v.findViewById(androidx.appcompat.R.id.checkbox);
					// The checkbox flip only updates the visible state; the real subscription
					// state is `app.feeds`, which the next line changes and `FeedItem.getView`
					// reads back on every bind.
					checkbox.setChecked(!(checkbox.isChecked()));
					toggleFeedSubscription(NewsManager.this, feedData);
				}
			}
		};

		//The ListView
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		refreshList();
		
		// Refreshes only when online and either nothing is loaded yet or the last load
		// (`availableFeedsLUD`) is older than this app start.
		if(NetworkHelper.isNetworkConnected(getActivity()) && (app.availableFeeds==null || app.availableFeedsLUD<app.startupTime))
		{
			progressBar.setVisibility(View.VISIBLE);
			availableFeedsRunnable = new NewsManagerRefreshRunnable(this);
			Thread thread =  new Thread(null,availableFeedsRunnable, "AvailableNewsBackground");
			thread.start();
		}
		else if(!NetworkHelper.isNetworkConnected(getActivity()) && app.availableFeedsLUD<=0)
		{
			// Reached only when offline and `availableFeedsLUD` is zero or below.
			handler.post(new OnlineRequiredDialogRunnable(this));
		}
		
		//Add a hit to Insight
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"News Manager");
		
		//Configure the menu
		setHasOptionsMenu(false);

        return rootView;
	 }
	

	
	@Override
	public void onResume() 
	{
	    super.onResume();

	}

	
	public class NewsAddListAdapter extends ArrayAdapter<ListItem> 
	{
		private ArrayList<ListItem> rows;
		private LayoutInflater inflater=null;
		public ImageLoader imageLoader;
		public NewsAddListAdapter(Context applicationContext,
				int myviewlayout, ArrayList<ListItem> rows) 
		{
			super(applicationContext, myviewlayout,rows);

			this.rows = rows;
			imageLoader=new ImageLoader(applicationContext,50);
			inflater=( LayoutInflater)applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() 
		{
			return rows.size();
		}

		@Override
		public int getViewTypeCount() 
		{
			// Two row types, matching `FEED_ITEM` (0) and `HEADER` (1); the `ListView` recycles a
			// row only into a row of the same type, which keeps the holder casts in `getView`
			// valid.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) 
		{
			// Each row reports its own type, so header and feed rows can be mixed in any order.
			return rows.get(position).getViewType();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{

			ListItem row = rows.get(position);
			return row.getView(inflater, view);
		}
	}	
	
	/**
	 * View type ids; they must stay inside 0 to `getViewTypeCount() - 1`.
	 */
	static final int FEED_ITEM = 0;
	static final int HEADER = 1;
	
	private interface ListItem {
		public View getView(LayoutInflater inflater, View convertView);
		public int getViewType();
	}
	
	private class HeaderItem implements ListItem {
		String headerText;
		public HeaderItem(String text) {
			headerText = text;
		}
		
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View rootView = convertView;
			HeaderHolder headerHolder = null;
			// No recycled view: inflate the header layout once and cache its title view in a
			// holder tag; a recycled view already carries that holder.
			if (convertView == null) {
				headerHolder = new HeaderHolder();
				rootView = inflater.inflate(R.layout.listitem_holo_header, null);
				headerHolder.titleView = (TextView)rootView.findViewById(R.id.tvTitle);
				rootView.setTag(headerHolder);
			}
			else {
				headerHolder = (HeaderHolder)convertView.getTag();
			}
			
			headerHolder.titleView.setText(headerText);
			
			return rootView;
		}

		@Override
		public int getViewType() {
			return HEADER;
		}
	}
	
	/**
	 * Fetches the catalogue through the app; only on success is it reshaped again. The list
	 * refresh runnable is posted to the UI handler in both cases, so the UI is updated even when
	 * fetching fails.
	 */
	static void loadAvailableFeeds(NewsManager newsManager)
	{
		if(newsManager.app.getAvailableFeeds(newsManager.getActivity())) {
			newsManager.normalizeAvailableFeeds();
		}
		newsManager.handler.post(new NewsListRefreshRunnable(newsManager));
	}
	
	/**
	 * Looks up `app.feeds` linearly by "code": the first match is removed, otherwise `feedData` is
	 * appended. Example: subscribed codes [A, B]; toggling B removes index 1, and toggling C gives
	 * [A, B, C].
	 */
	static void toggleFeedSubscription(NewsManager newsManager,final HashMap<String,Object> feedData)
	{
		String feedCode = (String) feedData.get("code");
		int feedIndex = 0;
		boolean feedIsSubscribed = false;
		for (int i = 0; i < newsManager.app.feeds.size(); i++) {
			if (((HashMap) newsManager.app.feeds.get(i)).get("code").equals(feedCode)) {
				feedIsSubscribed = true;
				feedIndex = i;
				break;
			}
		}

		if (feedIsSubscribed) {
			//Remove feed
			newsManager.app.feeds.remove(feedIndex);
		}
		else {
			//Add feed
			newsManager.app.feeds.add(feedData);
		}

		// When offline, the local change to `app.feeds` stays but no update thread is started.
		if(NetworkHelper.isNetworkConnected(newsManager.getActivity())) {
			Thread thread =  new Thread(null,new NewsFeedsUpdateRunnable(newsManager),"DeleteAlertBackground");
			thread.start();
		}
	}
	
	private class FeedItem implements ListItem {
		HashMap<String,Object> feedData;
		public FeedItem(HashMap<String,Object> feedData) {
			this.feedData = feedData;
		}
		
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View rootView = convertView;
			FeedItemHolder feedHolder = null;
			if (convertView == null) {
				feedHolder = new FeedItemHolder();
				rootView = inflater.inflate(R.layout.listitem_news_manage, null);
				
				feedHolder.imageView=(ImageView)rootView.findViewById(R.id.feedimage);
				feedHolder.titleView=(TextView)rootView.findViewById(R.id.feedtitle);
				feedHolder.checkBox =(CheckBox)rootView.findViewById(androidx.appcompat.R.id.checkbox);
					
				rootView.setTag(feedHolder);
			}
			else {
				feedHolder = (FeedItemHolder)convertView.getTag();	
			}

			feedHolder.titleView.setText((String)feedData.get("desc"));
			//Feed Image
			if (feedData.containsKey("img") && !feedData.get("img").equals("")) {
				// Tags the image view with its URL so it can be matched to its image.
				feedHolder.imageView.setTag((String)feedData.get("img")); //Tag the view with its image url
				imageLoader.DisplayImage((String)feedData.get("img"),getActivity(),feedHolder.imageView);
			}
			else {
				// Feeds with no "img" key or an empty URL show the default icon.
				feedHolder.imageView.setImageResource(R.drawable.ic_icon);
			}
			
			// Checkbox state is recomputed from `app.feeds` on every bind, since recycled views
			// keep the last row's state.
			boolean feedIsSubscribed = false;
			String feedCode = (String) feedData.get("code");
			for (int i = 0; i < app.feeds.size(); i++) {
				if (((HashMap) app.feeds.get(i)).get("code").equals(feedCode)) {
					feedIsSubscribed = true;
					break;
				}
			}
			
			if (feedIsSubscribed) {
				feedHolder.checkBox.setChecked(true);
			}
			else {
				feedHolder.checkBox.setChecked(false);				
			}
			// Re-set on every bind so a recycled checkbox toggles the feed it now shows, not the
			// one it was first inflated for.
			feedHolder.checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFeedSubscription(NewsManager.this, feedData);	
				}
			});
			
			return rootView;
		}

		@Override
		public int getViewType() {
			return FEED_ITEM;
		}
	}
	
	/**
	 * Reshapes each category's "feeds": a single map is wrapped in a one-element list, taken from
	 * its "feed" or "HashMap" key (an empty list if neither exists). Any other non-list value
	 * becomes an empty list. A null catalogue becomes an empty list.
	 */
	private void normalizeAvailableFeeds() {
		if (app.availableFeeds != null) {
			for (int i = 0; i < app.availableFeeds.size(); i++) {
				HashMap<String,Object> a = (HashMap<String,Object>) app.availableFeeds.get(i);
				if( a.get("feeds") instanceof HashMap) {
					ArrayList<Object> tmpFeedList = new ArrayList<Object>();
					if(((HashMap<String,Object>)a.get("feeds")).containsKey("feed")){
						tmpFeedList.add(((HashMap<String,Object>)a.get("feeds")).get("feed"));
					}
					else if(((HashMap<String,Object>)a.get("feeds")).containsKey("HashMap")){
						tmpFeedList.add(((HashMap<String,Object>)a.get("feeds")).get("HashMap"));
					}
					a.put("feeds",tmpFeedList);
				}else if(!(a.get("feeds") instanceof ArrayList))
				{
					ArrayList<Object> tmpFeedList = new ArrayList<Object>();
					a.put("feeds",tmpFeedList);
				}
			}
		}
		else {
			app.availableFeeds = new ArrayList<Object>();
		}
	}
	
	/**
	 * For each category, adds one header with its "desc", then one row per feed. Example: two
	 * categories with 3 and 1 feeds give 6 rows. `notifyDataSetInvalidated` makes the `ListView`
	 * rebind every row.
	 */
	final void refreshList() {
		feedRows.clear();
		for (int i = 0; i < app.availableFeeds.size(); i++) {
			HashMap<String,Object> categoryHash = (HashMap<String,Object>) app.availableFeeds.get(i);
			feedRows.add(new HeaderItem((String)categoryHash.get("desc")));
			ArrayList<HashMap<String,Object>> possibleFeeds = (ArrayList<HashMap<String,Object>>)categoryHash.get("feeds");
			for (HashMap<String,Object> feedHash : possibleFeeds) {
				feedRows.add(new FeedItem(feedHash));
			}

		}	
		adapter.notifyDataSetInvalidated();
	}
	
	private class FeedItemHolder {
		public ImageView imageView;
		public TextView titleView;
		public CheckBox checkBox;
	}
	
	private class HeaderHolder {
		public TextView titleView;
	}
}
