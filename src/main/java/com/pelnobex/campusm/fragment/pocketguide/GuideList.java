/*
 * Shows a grid of pocket guide items for one menu code and lets the user search them through the
 * action bar's search view. The items come from app.pgPass, when a parent list handed them over,
 * or else from a lookup by menu code and profile. Each query change starts a
 * PocketGuideSearchTask, whose results replace the grid's items, and a suggestion lookup; an empty
 * query in an expanded search loads history instead, and both kinds of list appear in the
 * suggestions panel through viewMvc. Collapsing the search puts pocketGuideItems back. searchTerm,
 * listPosition, title and searchResults carry state across recreation and resume, and a tapped
 * item opens a child list, a file, a URL page or stored HTML.
 */
package com.pelnobex.campusm.fragment.pocketguide;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideList extends Fragment implements GuideListViewMvc.Listener{

	private cmApp app;
	private String menuCode;
	LinearLayout suggestionsLayout;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	private TextView emptyView;
	private ProgressBar progressBar;
	/**
	 * searchResults is the latest search output and pocketGuideItems the unsearched list; the
	 * adapter is pointed at one of these two list objects, not a copy, so changing either list in
	 * place changes what the grid shows.
	 */
	private ArrayList<Object> searchResults, pocketGuideItems;
	/**
	 * Null means there is no search to restore. It is set by startPocketGuideSearch and set back
	 * to null when an item is tapped while the search view is collapsed.
	 */
	private String searchTerm = null;
	/**
	 * Index of the last tapped grid item, handed to setSelection when the grid is rebuilt.
	 */
	private int listPosition = 0;
	/**
	 * Set in onResume when cached results are re-applied, so that the next query change rebinds
	 * searchResults instead of starting new searches or suggestion lookups. The query restore in
	 * onCreateOptionsMenu runs before the listener is attached and clears it, so the user's next
	 * change searches.
	 */
	private boolean restoringSearch = false;
	private GuideListAdapter listAdapter;

	private GridView gridView;
	private Handler handler;
	/**
	 * Each of these three fields holds the most recently started task of its kind, so a newer task
	 * can cancel an older one or make its results be ignored.
	 */
	private SuggestionSearchTask suggestionSearchTask;
	private SearchHistoryTask searchHistoryTask;
	private PocketGuideSearchTask pocketGuideSearchTask;
	/**
	 * An empty title makes onResume fall back to the menu item's "desc" value.
	 */
	private String title = "";

	private GuideListViewMvcImp viewMvc;
	private View rootView;

	public GuideList() {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.generic_search, menu);
		searchMenuItem = menu.findItem(R.id.action_search);
		// Before API level 26 the action view is reached through MenuItemCompat, and from 26 on
		// through MenuItem itself; the same split repeats below for expanding, collapsing and the
		// expand listener.
		if (Build.VERSION.SDK_INT<26){
			searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		}else {
			searchView =(SearchView)searchMenuItem.getActionView();
		}
		//restore search view if there is text
		if(searchTerm != null)
		{	if(!searchTerm.equals("")){
			if (Build.VERSION.SDK_INT<26){
				MenuItemCompat.expandActionView(searchMenuItem);
			}else {
				searchMenuItem.expandActionView();
			}
			searchView.setIconifiedByDefault(false);
			searchView.setQuery(searchTerm, false);
			restoringSearch = false;
		}
		}
		else{
			searchView.setIconifiedByDefault(true);
			if (Build.VERSION.SDK_INT<26){
				MenuItemCompat.collapseActionView(searchMenuItem);
			}else {
				searchMenuItem.collapseActionView();
			}
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

			@Override
			public boolean onQueryTextChange(String query) {

				if(!restoringSearch)
				{
					if(!query.equals(""))
					{
						hideSuggestions();
						startSuggestionSearch(query);
					}
					else{
						if (Build.VERSION.SDK_INT<26){
							if(MenuItemCompat.isActionViewExpanded(searchMenuItem)){
								startSearchHistoryLoad();
							}
						}else {
							if(searchMenuItem.isActionViewExpanded()){
								startSearchHistoryLoad();
							}

						}
					}
				}

				if(!query.equals(""))
				{
					if(restoringSearch)
					{
						listAdapter.setItems(searchResults);
					}
					else{

						startPocketGuideSearch(query);
					}

				}

				restoringSearch = false;
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				return true;
			}

		});
		if (Build.VERSION.SDK_INT<26){
			MenuItemCompat.setOnActionExpandListener(searchMenuItem,new MenuItemCompat.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					if(suggestionsLayout.getVisibility()== View.VISIBLE)
					{
						hideSuggestions();
						return false;
					}
					else{
						if(listAdapter != null)
						{
							listAdapter.setItems(pocketGuideItems);
							listAdapter.notifyDataSetInvalidated();
						}
						emptyView.setVisibility(View.GONE);
						hideSuggestions();
						return true;
					}
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					suggestionsLayout.setVisibility(View.VISIBLE);
					if(searchView.getQuery().toString().equals(""))
						startSearchHistoryLoad();
					return true;
				}
			});
		}else {
			// Same behaviour as the MenuItemCompat listener above.
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					if(suggestionsLayout.getVisibility()== View.VISIBLE)
					{
						hideSuggestions();
						return false;
					}
					else{
						if(listAdapter != null)
						{
							listAdapter.setItems(pocketGuideItems);
							listAdapter.notifyDataSetInvalidated();
						}
						emptyView.setVisibility(View.GONE);
						hideSuggestions();
						return true;
					}
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					suggestionsLayout.setVisibility(View.VISIBLE);
					if(searchView.getQuery().toString().equals(""))
						startSearchHistoryLoad();
					return true;
				}
			});

		}

		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The view is built with no parent. The fragment listens to it for suggestion taps;
		// onResume registers it again and onPause removes it.
		this.viewMvc = new GuideListViewMvcImp(LayoutInflater.from(getActivity()),null);
		this.viewMvc.registerListener(this);
		this.rootView = viewMvc.getRootView();

		app = (cmApp) getActivity().getApplication();

		// The menu code comes from the arguments, and the saved state is used only when the
		// arguments hold no menu code.
		menuCode = getArguments().getString("menuCode");

		if(savedInstanceState != null) {
			if(menuCode == null){
				if(savedInstanceState.containsKey("menuCode"))
					menuCode = savedInstanceState.getString("menuCode");
			}
			if(savedInstanceState.containsKey("searchTerm"))
				searchTerm = savedInstanceState.getString("searchTerm");

			if(savedInstanceState.containsKey("listScroll"))
				listPosition = savedInstanceState.getInt("listItemPosition");

			if(savedInstanceState.containsKey("title")){
				title = savedInstanceState.getString("title");
			}

		}

		// A title in the arguments takes precedence over one from the saved state.
		if(getArguments().containsKey("title")){
			title = getArguments().getString("title");
		}

		progressBar = rootView.findViewById(R.id.pbLoading);
		gridView = rootView.findViewById(android.R.id.list);
		emptyView = rootView.findViewById(R.id.tvEmpty);
		emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_file_search_empty)));
		handler = new Handler();
		suggestionsLayout = rootView.findViewById(R.id.llSuggestions);
		// app.pgPass is a one-time hand-off from the item click handler. Clearing it after taking
		// it keeps a later list from picking up the same items.
		if(app.pgPass != null)
		{
			pocketGuideItems = app.pgPass;
			app.pgPass = null;
		}
		// Because the instance is retained, pocketGuideItems may still hold items from before a
		// configuration change, and then no lookup runs. If the lookup throws, the list stays
		// null, no adapter is set and the grid stays empty.
		if(pocketGuideItems == null){
			try{
				pocketGuideItems = app.dh.getPGItemsFromMenuCode(menuCode, app.profileId);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		if(pocketGuideItems != null)
		{
			// populate list
			listAdapter = new GuideListAdapter(pocketGuideItems);
			gridView.setAdapter(listAdapter);
			gridView.setOnItemClickListener(itemClickListener);
			gridView.setSelection(listPosition);
		}

		setHasOptionsMenu(true);
		// Tapping the vDismiss view closes the suggestions panel.
		rootView.findViewById(R.id.vDismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSuggestions();
			}
		});

		// Keeping the instance keeps the item lists, search results and running tasks across
		// configuration changes.
		this.setRetainInstance(true); //Retain this fragment's state on a config change.
		Dbg.d("PositionListFragment:onCreateView"
				, "Sending a hit to insight with this hit type:"+cmApp.INSIGHT_HIT_PAGE
						+ "and desc: " + title);
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,title);
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Collapsing here goes through the collapse listener above: it either only hides an open
		// panel or puts pocketGuideItems back in the grid.
		searchMenuItem.collapseActionView();
		viewMvc.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a non-empty cached result list is rebound. An empty one leaves restoringSearch
		// false, so the next query change searches again.
		if(searchResults != null)
		{

			if(searchResults.size() > 0)
			{
				restoringSearch = true;
				listAdapter.setItems(searchResults);
				listAdapter.notifyDataSetChanged();
			}
		}

		if(title!= null && title.equals("")){ //fall back to the menu item's description when no title was given
			HashMap<String, String> menuItem = app.dh.getMenuItem(menuCode);
			title = (String) menuItem.get("desc");
		}
 		viewMvc.registerListener(this);
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onCreateView reads these keys back when the fragment is recreated instead of retained.
		outState.putString("menuCode", menuCode);
		outState.putString("searchTerm", searchTerm);
		outState.putInt("listItemPosition", listPosition);
		outState.putString("title",title);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item is reported as handled, and no action is taken.
		return true;
	}

	/**
	 * Kept as a row's tag so that a recycled row does not look up its label view again.
	 */
	public class GuideListHolder
	{
		TextView label;
	}

	/**
	 * Each row is a HashMap keyed by "desc", "type", "itemNo", "url" and "stylesheet". setItems
	 * only swaps the list reference, so callers have to notify the adapter themselves.
	 */
	private class GuideListAdapter extends BaseAdapter
	{
		private ArrayList<Object> items;
		private LayoutInflater inflater;

		public GuideListAdapter(ArrayList<Object> items)
		{
			this.items = items;
			// The inflater is taken from the activity, so the adapter has to be built while the
			// fragment is attached.
			inflater = getActivity().getLayoutInflater();
		}

		public void setItems(ArrayList<Object> items)
		{
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			GuideListHolder holder;

			if (v == null) {
				v = inflater.inflate(R.layout.listitem_guide, null);
				holder = new GuideListHolder();
				holder.label = (TextView) v.findViewById (R.id.tvLabel);
				v.setTag (holder);
			}
			else{
				holder = (GuideListHolder) v.getTag();
			}

			@SuppressWarnings("unchecked")
			HashMap<String,Object> item = (HashMap<String,Object>)items.get(position);
			if(item != null)
			{
				holder.label.setText((String)item.get("desc"));

			}

			return v;
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
								long id)
		{
			//store recent search
			if(searchView!= null) {
				if (!searchView.isIconified()){

					app.dh.insertSearchHistory(searchView.getQuery().toString()
							, app.profileId
							,menuCode);



				}
			}
			//clear the search state when the search view is collapsed
			if(searchMenuItem != null)
			{
				// If the search is collapsed, the cached results and term are dropped, so a later
				// onResume or menu rebuild does not bring an old search back.
				if (Build.VERSION.SDK_INT<26){
					if(!MenuItemCompat.isActionViewExpanded(searchMenuItem)){
						searchResults = null;
						searchTerm = null;
					}
				}else {
					if(!searchMenuItem.isActionViewExpanded()){
						searchResults = null;
						searchTerm = null;
					}
				}
			}

			listPosition = arg2;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> pgItem = (HashMap<String, Object>) listAdapter.getItem(arg2);
			// For a "menu" item, app.pgPass is filled with the item's children looked up by
			// itemNo, and GuideList.onCreateView takes and clears them. The item's desc goes into
			// the arguments as the title.
			if(pgItem.get("type").equals("menu"))
			{
				String parent = (String) pgItem.get("itemNo");
				app.pgPass = app.dh.getPGItemsFromParentItemNo(parent, app.profileId);

				Bundle args = new Bundle();
				args.putString("title", (String)pgItem.get("desc"));
				((FragmentHolder)getActivity()).navigate(6, args);
			}
			else
			{
				// Other items show their stored HTML if there is any. With no HTML, or an empty
				// string, the item's url is either downloaded and opened as a file or passed on
				// for display.
				String html = app.dh.getContentForItemNo((String) pgItem.get("itemNo"), app.profileId);
				if(html == null || html.equals("")){
					String url = (String) pgItem.get("url");

					boolean isFile = NetworkHelper.isFileToDownload(url);

					if(isFile){
						NetworkHelper.downloadAndOpenFileWithURL(url,getActivity());
					} else {
						Bundle args = new Bundle();
						args.putString("url", url);
						((FragmentHolder)getActivity()).navigate(17, args);
					}
				}
				else
				{
					Bundle args = new Bundle();
					args.putString("title", (String)pgItem.get("desc"));
					args.putString("itemHTML", html);
					args.putString("itemCSS", (String)pgItem.get("stylesheet"));
					args.putString("itemNo", (String)pgItem.get("itemNo"));
					((FragmentHolder)getActivity()).navigate(7, args);
				}
			}
		}
	};
	/**
	 * Runs the local search on the thread pool, so several searches may be in flight at once;
	 * only the most recently started one sets the shown results.
	 */
	private class PocketGuideSearchTask extends AsyncTask
	{
		@Override
		protected ArrayList<Object> doInBackground(Object... place)
		{
			//search the locally stored pocket guide items
			Object[] eventsArray = (Object[])place;
			publishProgress(app.dh.getPocketGuideItems(app.profileId, (String)eventsArray[0], null));
			return app.dh.getPocketGuideItems(app.profileId, (String)eventsArray[0], null);

		}

		@Override
		protected void onPostExecute(Object result)
		{
			if(this != pocketGuideSearchTask)
			{
				return;
			}
			// An empty result list shows the empty message. The adapter then points at this new
			// list object, not at the one onPreExecute cleared.
			searchResults = (ArrayList<Object>)result;
			if(searchResults.size() > 0)
			{
				emptyView.setVisibility(View.GONE);
			}
			else
			{
				emptyView.setVisibility(View.VISIBLE);
			}
			if(listAdapter != null)
			{
				listAdapter.setItems(searchResults);
				listAdapter.notifyDataSetInvalidated();
			}
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The list is cleared in place. When the adapter already points at searchResults, the
			// notify below empties the grid at once, while the new search runs.
			if(searchResults == null)
			{
				searchResults = new ArrayList<>();
			}
			searchResults.clear();
			if(listAdapter != null)
			{
				listAdapter.notifyDataSetChanged();
			}
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Searches run on the thread pool and earlier ones are not cancelled. onPostExecute compares
	 * itself with this field, so only the newest search updates the grid.
	 */
	void startPocketGuideSearch(String query) {
		searchTerm = query;
		pocketGuideSearchTask = new PocketGuideSearchTask();
		pocketGuideSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{query});
	}
	/**
	 * The old task is cancelled and also flagged through its interruptHandler, so it cannot show
	 * its suggestions. The field is never null at this point, because execute runs onPreExecute on
	 * the calling thread before it returns.
	 */
	void startSuggestionSearch (String query) {
		if(suggestionSearchTask != null) {
			suggestionSearchTask.cancel(true);
			suggestionSearchTask.interruptHandler.interrupted = true;
		}
		suggestionSearchTask = new SuggestionSearchTask();
		suggestionSearchTask.execute(new String[]{query});
	}
	void startSearchHistoryLoad () {
		if(searchHistoryTask != null) {
			searchHistoryTask.cancel(true);
			searchHistoryTask.interruptHandler.interrupted = true;
		}
		searchHistoryTask = new SearchHistoryTask();
		searchHistoryTask.execute();
	}

	/**
	 * A non-empty list fades the panel to full opacity over 200 ms and makes it visible after the
	 * same delay. A null or empty list hides the panel at once.
	 */
	void showSuggestions(ArrayList suggestions){
		if(suggestions != null)
		{
			viewMvc.bindSuggestions(suggestions);
			if(suggestions.size() > 0)
			{
				suggestionsLayout.animate()
						.alpha(1.0f)
						.setDuration(200);
				handler.postDelayed(new ShowSuggestionsRunnable(this),200);
			}
			else
			{
				suggestionsLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			suggestionsLayout.setVisibility(View.GONE);
		}
	}

	private class SuggestionSearchTask extends AsyncTask
	{
		/**
		 * Created in onPreExecute. Its interrupted flag is set when a newer task replaces this
		 * one, and onPostExecute then skips showing the results.
		 */
		cmSearchManager.InterruptHandler interruptHandler = null;

		@Override
		protected ArrayList<?> doInBackground(Object... params)
		{
			String[] terms = (String[])params;

			// Asks for at most 25 suggestions for the typed term, within this profile and menu
			// code.
			return cmSearchManager.getSearchRecommendations(getActivity(), terms[0], app.profileId, menuCode, 25);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			ArrayList students = (ArrayList)result;
			super.onPostExecute(students);
			if(interruptHandler.interrupted == false)
			{
				showSuggestions(students);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			interruptHandler = new cmSearchManager.InterruptHandler();
		}

	}

	private class SearchHistoryTask extends AsyncTask
	{
		cmSearchManager.InterruptHandler interruptHandler = null;

		@Override
		protected ArrayList<?> doInBackground(Object... params)
		{

			// Loads at most 25 past searches for this profile and menu code.
			return cmSearchManager.getSearchHistory(getActivity(), app.profileId, menuCode, 25);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			ArrayList students = (ArrayList)result;
			super.onPostExecute(students);
			if(interruptHandler.interrupted == false)
			{
				showSuggestions(students);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			interruptHandler = new cmSearchManager.InterruptHandler();
		}
	}
	@SuppressLint("NewApi")
	private void hideSuggestions(){
		suggestionsLayout.animate().alpha(0.0f).setDuration(200);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				suggestionsLayout.setVisibility(View.GONE);
			}
		},200);
	}


	@Override
	public void OnSuggestionItemClickedListener(String suggestion) {
		searchView.setQuery(suggestion, false);
		hideSuggestions();
	}
}
