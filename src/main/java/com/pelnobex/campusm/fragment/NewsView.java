/*
 * Shows the items of one subscribed news feed, chosen by the "feedindex" argument. It serves them
 * from the local cache in `app.dh` when that cache is recent enough, and otherwise downloads the
 * feed's RSS. `doDownloadAndParse` runs off the UI thread, both from `loadFeed`'s worker thread
 * and from the pull-to-refresh `RefreshTask`. It parses each `item` element with dom4j and
 * replaces the feed's cached rows. It then posts `cacheReloader`, which copies the cache into
 * `items` on the UI thread. The progress bar is shown only for the first load, tracked by
 * `progressVisible`. `refreshing` stops pull-to-refresh from starting a second task while one
 * runs.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class NewsView extends Fragment
{
	//Common variables
	private View 					rootView;
	private cmApp 					app;
	private String 					feedCode;
	
	private ProgressBar 			progressBar;
	private Handler 				handler;
	private ListView 				listView;
	private ArrayList<Object> 		items = new ArrayList<Object>();
	private NewsFeedAdapter 		adapter;
	private String 					feedUrl = null;
	private String					title = "";
	/**
	 * True until the first load finishes or a pull-to-refresh starts; after that, later loads
	 * never show the progress bar.
	 */
	private boolean					progressVisible = true;
	
	/**
	 * Set by `RefreshTask` from before its download until after its UI update.
	 */
	boolean refreshing = false;
	
	//Called every time the configuration is changed
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	//Load the related cache items
	private Runnable cacheReloader = new Runnable(){
		// Posted to the UI handler, so `items` and the adapter are changed only on the UI thread;
		// the list always ends up mirroring the cache, even after a failed download.
		public void run()
		{
			ArrayList<Object> cacheItems = app.dh.getFeedCacheItems(feedCode);
			items.clear();
			//We need to (re)add these items to the list of items in our Adapter
			for(int i = 0; i < cacheItems.size(); i++)
			{
				items.add(cacheItems.get(i));
			}
			adapter.notifyDataSetChanged();
		}
	};

	//Opens the item's link and logs the item title to Insight
	private OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			// Items come from the cache as string maps. A non-empty "itemurl" is passed on under
			// the "url" key, and a non-empty "title" is logged as a page hit; either may happen
			// without the other.
			HashMap<String,String> i = (HashMap<String,String>) items.get(position);
			if(i.containsKey("itemurl") && !i.get("itemurl").equals(""))
			{
				Bundle b = new Bundle();
				b.putString("url", i.get("itemurl"));
				((FragmentHolder) getActivity()).navigate(17, b);
			}
			if(i.containsKey("title") && !i.get("title").equals(""))
			{
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, i.get("title"));
			}
		}
	};

	// Download RSS data
	public void doDownloadAndParse(String feedUrl)
	{
		// Must run off the UI thread, since it opens a network connection. Any failure is logged
		// and the cache reload is still posted at the end.
		try
		{
			//open the connection and the inputstream
			InputStream inputStream = HttpClientGenerator.openConnectionCheckRedirects(HttpClientGenerator.getHttpURLConnection(feedUrl, "GET"));
			try
			{
				//Convert to an InputSource
				InputStreamReader streamReader = new InputStreamReader(inputStream);
				InputSource inputSource = new InputSource();
				inputSource.setCharacterStream(streamReader);

				SAXReader saxParser = new SAXReader();
				saxParser.setMergeAdjacentText(true);
				//Never resolve external entities
				saxParser.setEntityResolver(new EntityResolver()
				{
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						// Every external entity resolves to empty input, so the parser never
						// fetches anything outside the feed.
						return new InputSource(new StringReader(""));
					}
				});
				Document doc = saxParser.read(inputSource);
				// Old cached rows are removed only after the whole document parsed, so a download
				// or parse failure keeps the previous cache.
				app.dh.removeFeedCode(feedCode);

				int counter = 0;

				// Matches elements whose qualified name is exactly "item" at any depth.
				List nodes = doc.selectNodes("//*[name()='item']");

				for (Object nodeObject : nodes)
				{
					Element node = (Element) nodeObject;
					HashMap<String,String> item = new HashMap<String,String>();
					// Each child element becomes a name-to-text entry; if a name repeats, the last
					// value wins, and non-element nodes are skipped.
					for(int i=0; i<node.nodeCount(); i++)
					{
						if(node.node(i).getNodeType()== Element.ELEMENT_NODE)
						{
							Element subnode = (Element) node.node(i);
							if(subnode.getName()==null||subnode.getName().equals(""))
							{
								//Ignore
							}
							else
							{
								String subtag = subnode.getName();
								String subvalue = subnode.getText();
								item.put(subtag, subvalue);
							}
						}
					}
					// Missing or empty fields are stored as "" rather than null.
					String title = "";
					if(item.containsKey("title") && !((String)item.get("title")).equals(""))
					{
						title = (String)item.get("title");
					}
					String image = "";
					if(item.containsKey("thumbnail") && !((String)item.get("thumbnail")).equals(""))
					{
						image = (String)item.get("thumbnail");
					}
					String category = "";
					if(item.containsKey("category") && !((String)item.get("category")).equals(""))
					{
						category = (String)item.get("category");
					}
					String link = "";
					if(item.containsKey("link") && !((String)item.get("link")).equals(""))
					{
						link = (String)item.get("link");
					}
					String date = "";
					if(item.containsKey("pubDate") && !((String)item.get("pubDate")).equals(""))
					{
						// pubDate is parsed in the US English locale. If it fails to parse, date
						// stays "".
						SimpleDateFormat dateHttpDateFormater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);
						Date newsDate= null;
						try
						{
							newsDate = dateHttpDateFormater.parse((String)item.get("pubDate"));
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
						if(newsDate!=null)
						{
							// Stored as whole seconds since the epoch: for example, 1,500,000,123
							// ms becomes "1500000". An unparsable `pubDate` leaves `date` as "".
							date = Long.toString(newsDate.getTime()/1000);
						}
					}
					// `counter` records the item's position in the feed (0, 1, 2, ...). The last
					// argument is the insert time in seconds.
					app.dh.insertRssItem(feedCode, feedUrl, counter, title, image, date, category, link, Long.toString(System.currentTimeMillis() / 1000));
					counter++;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception ex)
		{
			Dbg.w("callService", "Exception", ex);
		}
		// Posted whether or not the download succeeded.
		handler.post(cacheReloader);
	}

	//Start the RSS download and parsing as a background process
	public void loadFeed(final String feedUrl)
	{
		// The progress show and hide are posted to the UI handler because this runs on a worker
		// thread. The `finally` block hides the bar even if the download throws.
		Runnable loadFeedWork = new Runnable(){
			public void run(){
				try
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(progressVisible)
							{
								progressBar.setVisibility(View.VISIBLE);
							}
						}
					});
					doDownloadAndParse(feedUrl);
				}
				catch(Exception e)
				{
					//Catch any exceptions from doDownloadAndParse that weren't handled
					e.printStackTrace();
				}
				finally
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if(progressVisible)
							{
								progressBar.setVisibility(View.GONE);
								// Clearing the flag here means later loads and refreshes keep the
								// bar hidden.
								progressVisible = false;
							}
						}
					});
				}
			}
		};
		Thread worker = new Thread(null, loadFeedWork, "downloadRSSBackground");
		worker.start();
	}

	//Called every time the fragment's view is created
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Load the correct view
		rootView = inflater.inflate(R.layout.fragment_news_view, null);

		//Setup view variables
		progressBar = (ProgressBar)rootView.findViewById(R.id.pbLoading);

		app = (cmApp) getActivity().getApplication();
		handler = new Handler();

		//The ListView
		adapter = new NewsFeedAdapter(getActivity(), R.layout.listitem_newsfeed, getActivity(), items);
		listView = (ListView) rootView.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		if (getArguments() != null)
			title = getArguments().getString("title");

		//Register for pull to refresh
		((FragmentHolder) getActivity()).addRefreshableViewToRefresher(listView, new PullToRefreshAttacher.OnRefreshListener()
		{
			@Override
			public void onRefreshStarted(View view)
			{
				// Ignores pulls while a refresh task is still running. The progress bar is
				// suppressed because the pull-to-refresh indicator takes its place.
				if(!refreshing)
				{
					progressVisible=false;
					progressBar.setVisibility(View.GONE);
					new RefreshTask().execute();
				}
			}
		});

		//Load feed
		int feedindex=getArguments().getInt("feedindex");
		// The index points into the subscribed list `app.feeds`, which supplies the feed's "code"
		// (the cache key) and "url".
		HashMap<String,Object> p2 = (HashMap<String,Object>) app.feeds.get(feedindex);
		feedCode = (String)p2.get("code");

		//Try loading the data from cache
		feedUrl = (String)p2.get("url");
		ArrayList<Object> cacheItems = app.dh.getFeedCacheItems(feedCode);
		if (cacheItems.size()>0)
		{
			//We have cache items lets see if we should use them
			HashMap<String,Object> lastItem = (HashMap<String,Object>) cacheItems.get(0);
			// Refreshes from the network when the cached row was updated before this app start and
			// a network is available. Otherwise the cached items are shown straight away, even if
			// stale.
			if(Long.parseLong((String) lastItem.get("lastupdated")) < app.startupTime && NetworkHelper.isNetworkConnected(getActivity())) //Cached before this app start, try and refresh
			{
				loadFeed(feedUrl);
			}
			else
			{
				items.clear();
				//We need to (re)add these items to the list of items in our Adapter
				for(int i = 0; i < cacheItems.size(); i++)
				{
					items.add(cacheItems.get(i));
				}
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			//Loading feed from scratch.
			//Lets load RSS data and try and cache it;
			if(NetworkHelper.isNetworkConnected(getActivity()))
			{
				// With no cache and no network, the list stays empty.
				loadFeed(feedUrl);
			}
		}
		//Add a hit to Insight
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"News: "+title);
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		// Ends any pull-to-refresh in progress and unregisters the list from the activity's
		// refresher.
		super.onDestroy();
		((FragmentHolder) getActivity()).setPullToRefreshComplete();
		((FragmentHolder) getActivity()).removeRefreshableViewFromRefresher(listView);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		//Setup the action bar
		//Insert the name of the news room into the action bar
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
	}

	/**
	 * Pull-to-refresh download; `onPreExecute` and `onPostExecute` run on the UI thread around
	 * `doInBackground`.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, Integer>
	{

		@Override
		protected Integer doInBackground(Void... params)
		{
			doDownloadAndParse(feedUrl);
			return -1;
		}

		@Override
		protected void onPostExecute(Integer integer)
		{
			try
			{
				((FragmentHolder) getActivity()).setPullToRefreshComplete();
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
				progressVisible = false;
			}catch(Exception e){e.printStackTrace();}
			// Reset outside the try block, so a failing UI update cannot leave refreshing stuck
			// on.
			refreshing=false;
			super.onPostExecute(integer);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Set before the background work starts, so a second pull arriving meanwhile is
			// ignored.
			refreshing = true;
			if(progressVisible)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}

	// NEWS ADAPTER -----------------------
	private class NewsItemHolder
	{
		public TextView titleView;
		public TextView infoView;
	}
	public class NewsFeedAdapter extends ArrayAdapter<Object>
	{
		private ArrayList<Object> items;
		private Activity activity;
		private LayoutInflater inflater=null;
		public ImageLoader imageLoader;

		public NewsFeedAdapter(Context applicationContext, int myviewlayout, Activity a, ArrayList<Object> i)
		{
			super(applicationContext, myviewlayout, i);

			items	= i;
			activity 		= a;
			imageLoader		=new ImageLoader(activity,50);
			inflater		=( LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//Setup a date formatter
			SimpleDateFormat dateformatter;
			dateformatter = new SimpleDateFormat("dd MMM yyyy HH:mm",Locale.UK);

		}
		/**
		 * Binds one cached item, reusing the holder kept in the tag of a recycled row.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View viewitem = view;
			HashMap<String,Object> i = null;
			i= (HashMap<String,Object>) items.get(position);

			//The view stuff
			NewsItemHolder holder;
			if(view == null)
			{
				holder = new NewsItemHolder();
				viewitem = inflater.inflate(R.layout.listitem_news_item, null);

				holder.titleView =(TextView)viewitem.findViewById(R.id.tvTitle);
				holder.infoView=(TextView)viewitem.findViewById(R.id.tvInfo);
				viewitem.setTag(holder);
			}
			else
				holder=(NewsItemHolder)view.getTag();

			// The title may contain HTML markup; only its plain text is shown.
			holder.titleView.setText(Html.fromHtml((String)i.get("title")).toString());

			String formattedDate = "";
			try
			{
				// `pubDate` in the cache holds seconds, so it is multiplied by 1000 for `Date`. A
				// missing or non-numeric value throws, and the info line stays empty.
				Date newsDate = new Date((Long.parseLong((String)i.get("pubDate"))*1000));
				SimpleDateFormat simpleFormat = new SimpleDateFormat("hh:mm:ss");
				String dateFormat = simpleFormat.format(newsDate);
				// When the time formats as "00:00:00", the date-only format is used; otherwise the
				// date-and-time format is used.
				if (dateFormat.equals("00:00:00"))
				{
					formattedDate = app.getDateFormat("newsDateFormat", newsDate, getActivity().getBaseContext());
				}
				else
				{
					formattedDate = app.getDateFormat("newsDateTimeFormat", newsDate, getActivity().getBaseContext());
				}
			}
			catch (Exception e){e.printStackTrace();}

			holder.infoView.setText(formattedDate);
			return viewitem;
		}
	}
}
