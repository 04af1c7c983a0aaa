/*
 * Runs the app's global search screen from a search view in the action bar. Each query change
 * cancels the previous tasks and does two things. It fetches suggestions, or the search history
 * when the query is empty, into an overlay list. It also starts SearchTask, which queries five
 * sources one after another on a background thread. Each batch of results goes to addSearchResults
 * on the UI thread, which appends header, result and progress rows to the shared items list shown
 * by ResultAdapter in the grid. Tapping a result saves the query to history and hands the result's
 * action to the hosting activity. The suppressQuery flag skips one suggestion or history fetch
 * after the saved query is restored or the screen resumes. onCreateView must run before
 * onCreateOptionsMenu, because the query listeners use the views it finds.
 */
package com.pelnobex.campusm.fragment;

import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.localSearch.cmSearchResultData;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class Search extends Fragment {
	
	/**
	 * Result rows use type 0, headers 1 and the progress row -1. -1 equals
	 * AdapterView.ITEM_VIEW_TYPE_IGNORE, so progress rows are never recycled.
	 */
	public final static int RESULT_VIEW_TYPE = 0;
	private int progressViewType = -1;
	private int headerViewType = 1;
	
	private ListView listView;
	
	private View rootView;
	private String profileId;
	
	private LayoutInflater inflater;
	
	private DataHelper dataHelper;
	private ActionBroker actionBroker;
	private ImageLoader imageLoader;
	
	/**
	 * Each task field holds the latest instance so that the next query can cancel it and flag its
	 * interrupt handler before replacing it.
	 */
	private SearchTask searchTask;
	
	private SuggestionTask suggestionTask;
	private HistoryTask historyTask;
	
	private Handler handler;
	
	GridView gridView;
	
	private SuggestionAdapter suggestionAdapter;
	ResultAdapter resultAdapter;
	
	/**
	 * Rows shown in the grid. Only UI-thread code changes it: SearchTask.onPreExecute,
	 * addSearchResults (called from onProgressUpdate) and handleQueryText.
	 */
	ArrayList<ListItem> items = new ArrayList<>();
	
	private TextView emptyView;
	
	LinearLayout suggestionsLayout;
	
	private SearchView searchView;
	private MenuItem searchMenuItem;
	
	/**
	 * searchTerm holds the last non-empty query. suppressQuery skips the next suggestion or
	 * history fetch and is cleared by the next non-empty text change. resumed is false between
	 * onPause and onResume, so collapsing the search view from onPause does not trigger a back
	 * press.
	 */
	private String searchTerm = null;
	private boolean suppressQuery = false;
	private boolean resumed = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_search, null);
		// Images are loaded at the minimum touch-area size, converted to whole pixels.
		imageLoader = new ImageLoader(getActivity(), (int)getResources().getDimension(R.dimen.min_touch_area));
		handler = new Handler();
		dataHelper = new DataHelper(getActivity());
		profileId = ((cmApp) getActivity().getApplication()).profileId;
		actionBroker = new ActionBroker(getActivity());
		
		emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		emptyView.setText(DataHelper.getDatabaseString(getResources().getString(R.string.search_initial_empty)));
		
		gridView = (GridView) rootView.findViewById(R.id.gvItems);
		resultAdapter = new ResultAdapter();
		gridView.setAdapter(resultAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				ListItem listItem = items.get(position);
				
				// Header and progress rows ignore taps. In practice only ResultItems get past this
				// check.
				if(!(listItem instanceof HeaderItem) && !(listItem instanceof ProgressItem)) {	
					// Only a non-empty query is recorded in history, and only when a result is
					// actually opened.
					if(searchView.getQuery().length() > 0) {
						cmSearchManager.addSearchHistoryTerm(getActivity(), searchView.getQuery().toString(), profileId, null);	
					}
					
					if(listItem instanceof ResultItem) {
						cmSearchResultData result = ((ResultItem)listItem).result;
						
						// The result's action string is turned into an action instance. The cast
						// requires the hosting activity to be a FragmentHolder.
						ActionBroker.ActionInstance ai = actionBroker.parseUrlAction(result.getActions());	
						((FragmentHolder)getActivity()).performAction(ai);
					}
					
				}
			}
		});
		
		suggestionsLayout = (LinearLayout) rootView.findViewById(R.id.llSuggestions);
		
		listView = (ListView) rootView.findViewById(R.id.lvList);
		suggestionAdapter = new SuggestionAdapter();
		listView.setAdapter(suggestionAdapter);
		
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,	int position, long id) {			
				// Passing false only fills the query without submitting it. The change still fires
				// onQueryTextChange, which restarts suggestions and the search for the picked
				// term.
				searchView.setQuery(suggestionAdapter.suggestions.get(position), false);
			}
			
		});
		
		rootView.findViewById(R.id.vDismiss).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideSuggestions(Search.this);				
			}
		});
		
		profileId = ((cmApp) getActivity().getApplication()).profileId;
		
		// A restored term is applied in onCreateOptionsMenu. suppressQuery makes that programmatic
		// change skip the suggestion fetch.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("searchTerm")){
				searchTerm = savedInstanceState.getString("searchTerm");
				suppressQuery = true;
			}
		}
		// Without this, onCreateOptionsMenu never runs and searchView stays null for the click
		// listener above.
		setHasOptionsMenu(true);
		
		((cmApp) getActivity().getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Search");
		
		return rootView;
	}
	
	/**
	 * Each row type inflates and binds its own view and reports the view type the adapter uses for
	 * recycling.
	 */
	private abstract class ListItem {
		public abstract View createView(LayoutInflater inflater, View convertView);
		
		public abstract int getViewType();
	}
	
	private class ProgressItem extends ListItem {
		@Override
		public int getViewType() {
			return progressViewType;
		}
		
		@Override
		public View createView(LayoutInflater inflater, View convertView) {
			// The progress row has nothing to bind, so any given convertView is returned
			// unchanged.
			View v = convertView;
			if(v == null) {
				v = inflater.inflate(R.layout.listitem_progress, null);
			} 
			
			return v;
		}
	}
	
	private class ResultItem extends ListItem {
		cmSearchResultData result;
		
		public ResultItem(cmSearchResultData result) {
			this.result = result;
		}
		
		private class ResultHolder {
			TextView titleView, subtitleView;
			ImageView iconView;
		}
		
		@Override
		public int getViewType() {
			return RESULT_VIEW_TYPE;
		}
		
		@Override
		public View createView(LayoutInflater inflater, View convertView) {
			// A holder is cached in the view's tag so recycled rows skip the findViewById lookups.
			ResultHolder holder;
			View v = convertView;
			if(v == null) {
				holder = new ResultHolder();
				v = inflater.inflate(R.layout.listitem_search_item, null);
				holder.titleView = (TextView) v.findViewById(R.id.tvTitle);
				holder.subtitleView = (TextView) v.findViewById(R.id.tvSubtitle);
				holder.iconView = (ImageView) v.findViewById(R.id.ivIcon);
				
				v.setTag(holder);
			} else {
				holder = (ResultHolder) v.getTag();
			}
			
			holder.titleView.setText(result.getDesc());
			// Only a null subtitle hides the line. An empty string still shows an empty line.
			if(result.getSubTitle() != null) {
				holder.subtitleView.setVisibility(View.VISIBLE);
				holder.subtitleView.setText(result.getSubTitle());
			} else {
				holder.subtitleView.setVisibility(View.GONE);
			}
			
			
			// A null or empty icon URL hides the icon. Otherwise ImageLoader fills it.
			if(result.getIconURL() != null && !result.getIconURL().equals("")) {
				holder.iconView.setVisibility(View.VISIBLE);
				imageLoader.DisplayImage(result.getIconURL(), getActivity(), holder.iconView);
			} else {
				holder.iconView.setVisibility(View.GONE);
			}
			
			return v;
		}
	
	}
	
	private class HeaderItem extends ListItem {
		String title;
		String iconUrl;
		
		private class HeaderHolder {
			TextView titleView;
			ImageView iconView;
		}
		
		public HeaderItem(String title, String iconUrl) {
			super();
			
			this.title = title;
			this.iconUrl = iconUrl;
		}
		
		@Override
		public int getViewType() {
			return headerViewType;
		}
		
		@Override
		public View createView(LayoutInflater inflater, View convertView) {
			HeaderHolder holder;
			View v = convertView;
			if(v == null) {
				holder = new HeaderHolder();
				v = inflater.inflate(R.layout.listitem_search_header, null);
				holder.titleView = (TextView) v.findViewById(R.id.tvTitle);
				holder.iconView = (ImageView) v.findViewById(R.id.ivIcon);
				
				v.setTag(holder);
			} else {
				holder = (HeaderHolder) v.getTag();
			}
			
			if(title != null && holder.titleView != null) {
				try{
					holder.titleView.setText(title);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// A null URL leaves the icon as it is. An empty URL, or any failure while loading,
			// hides it.
			if(this.iconUrl != null && holder.iconView != null) {
				try{
					if(!this.iconUrl.equals("")) {
						holder.iconView.setVisibility(View.VISIBLE);
						// This tag is on the icon view, not on the row, so it does not clash with
						// the HeaderHolder stored on v.
						holder.iconView.setTag(this.iconUrl);
						imageLoader.DisplayImage(this.iconUrl, getActivity(), holder.iconView);					
					} else {
						holder.iconView.setVisibility(View.GONE);
					}
				}catch(Exception e)
				{
					holder.iconView.setVisibility(View.GONE);
					e.printStackTrace();
				}
				
			}
			
			return v;
		}
	}
	
	class ResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Three types: result, header and progress.
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Positions outside the list also report -1, so the adapter skips recycling for them.
			if(items.size() > 0 && position < items.size()) {
				return items.get(position).getViewType();
			} else {
				return -1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try{
				v = items.get(position).createView(inflater, convertView);
			}catch(Exception e)
			{
				e.printStackTrace();
			}			

			// If binding throws, a blank View is returned so the grid never receives null.
			return (v == null) ? new View(getActivity()) : v;
		}
		
	}
	
	private class SearchTask extends AsyncTask<String, ArrayList<cmSearchResultData>, Void> {
		cmSearchManager.InterruptHandler interruptHandler = new cmSearchManager.InterruptHandler();

		long startTime, endTime;
		
		@Override
		protected void onPreExecute() {
			// Clears the previous query's rows before any new batch arrives.
			items.clear();
			resultAdapter.notifyDataSetInvalidated();
			gridView.setFastScrollEnabled(false);
			
			emptyView.setVisibility(View.GONE);
			
			// The handler is shared with the search calls and addSearchResults. handleQueryText
			// sets it to true when a newer query replaces this task.
			interruptHandler.interrupted = isCancelled();
			
			startTime = System.currentTimeMillis();
			
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(String... params) {
			String searchTerm = params[0];
			
			if(!isCancelled()) {
				// Sources are searched in this fixed order: menu items, locations, alerts, files
				// and the pocket guide. Each is published as its own batch, so groups appear one
				// at a time. The files search gets no interrupt handler.
				publishProgress(cmSearchManager.doSearchOnMenuItem(searchTerm, getActivity(), interruptHandler));
				publishProgress(cmSearchManager.doSearchOnLocation(searchTerm, getActivity(), interruptHandler, false));
				publishProgress(cmSearchManager.doSearchOnAlerts(searchTerm, getActivity(), interruptHandler));
				publishProgress(cmSearchManager.doSearchOnFiles(searchTerm, getActivity()));
				publishProgress(cmSearchManager.doSearchOnPocketGuide(searchTerm, getActivity(), interruptHandler));
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(ArrayList<cmSearchResultData>[] values) {			
			// Runs on the UI thread. Batches that arrive after cancellation are dropped.
			if(!isCancelled()) {
				ArrayList<cmSearchResultData> list = values[0];
				addSearchResults(Search.this, list, interruptHandler);
			}
			
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled(Void result) {		
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {			
			// Each batch that was not interrupted ends with a ProgressItem, so the last row here
			// is that placeholder and is removed.
			if(!isCancelled()) {
				if(items.size() > 0) {
					items.remove(items.size() - 1);
				}

				if(items.size() <= 0) {
					emptyView.setVisibility(View.VISIBLE);
				}

				endTime = System.currentTimeMillis();
				long timeTook = endTime - startTime;
				// For example, 2350 ms logs "Took: 2350ms, 2s." because the division drops the
				// fraction.
				Dbg.i("SEARCH", "Took: " + timeTook + "ms, " + (timeTook / 1000) + "s.");
			}
			
			super.onPostExecute(result);
		}
		
	};
	
	
	private class SuggestionAdapter extends BaseAdapter {
		
		ArrayList<String> suggestions = new ArrayList<>();
		
		private class SuggestionHolder {
			public TextView titleView;
		}
		
		@Override
		public int getCount() {					
			return suggestions.size();
		}

		@Override
		public Object getItem(int position) {
			return suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SuggestionHolder holder;
			View v;
			if(convertView == null) {
				holder = new SuggestionHolder();
				v = inflater.inflate(R.layout.listitem_search_suggestion, null);
				holder.titleView = (TextView) v.findViewById(R.id.tvTitle);
				
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (SuggestionHolder) v.getTag();
			}
			
			holder.titleView.setText(suggestions.get(position));
			
			return v;
		}
	}
	
	/**
	 * Cancelling the old task stops its onPostExecute. Setting its interrupted flag is a second
	 * guard. execute() runs onPreExecute synchronously, so any earlier task's handler is non-null
	 * by the time this runs again.
	 */
	static void startSuggestions(Search search, String query) {
		if(search.suggestionTask != null) {
			search.suggestionTask.cancel(true);
			search.suggestionTask.interruptHandler.interrupted = true;
		}
		
		search.suggestionTask = search.new SuggestionTask();
		search.suggestionTask.execute(query);
	}
	
	static void handleQueryText(Search search, String query) {
		// Pre-sets the message shown if the search finds nothing.
		search.emptyView.setText(DataHelper.getDatabaseString(search.getString(R.string.lp_no_results_found)));
		
		if(search.searchTask != null) {
			search.searchTask.cancel(true);
			search.searchTask.interruptHandler.interrupted = true;
		}
		
		// An empty query runs no search. It clears the grid and shows history unless that fetch is
		// suppressed.
		if(query.equals("")) {
			if(!search.suppressQuery) {
				search.startHistoryTask();
			}
			
			search.items.clear();
			search.resultAdapter.notifyDataSetInvalidated();
		} else {
			search.searchTask = search.new SearchTask();		
			search.searchTask.execute(query);
		}
	}
	
	/**
	 * Called once per source batch. It turns results into rows, with a header whenever the group
	 * code changes between consecutive results.
	 */
	static void addSearchResults(Search search, ArrayList<cmSearchResultData> resultList, cmSearchManager.InterruptHandler interruptHandler) {
		// Removes the progress placeholder left by the previous batch.
		for(int i = 0; i < search.items.size(); i++) {
			if(search.items.get(i) instanceof ProgressItem) {
				search.items.remove(i);
			}
		}
		
		if(resultList != null) {
			cmSearchResultData result;
			// These values carry over from one result to the next within a batch. prevCode
			// restarts at "" for each batch, so a batch's first group gets a header unless its
			// code is also "".
			String imageUrl = "",
					prevCode = "",
					desc = "";
			for(int i = 0; i < resultList.size(); i++) {
				String mcode = "";

				if(interruptHandler.interrupted) {
					break;
				}

				result = resultList.get(i);

				// Data types map to groups: 0 menu options, 1 the owning menu item, 2 locations, 3
				// alerts, 4 and 5 files.
				if(result.getDataType() == 0) {
					desc = DataHelper.getDatabaseString(search.getContext(), R.string.lp_menu_options);
					mcode = "_MENUITEM";
				}

				if(result.getDataType() == 1) {
					// The group comes from the menu code if there is one, otherwise from the
					// parent item number. If neither lookup finds anything, mcode stays "" and
					// desc keeps the previous value.
					if(result.getMenuCode() != null && !result.getMenuCode().equals("")) {
						HashMap<String, String> menuItem = search.dataHelper.getMenuItem(result.getMenuCode());
						if(menuItem != null) {
							mcode = menuItem.get("code");
							desc = menuItem.get("desc");
							imageUrl = menuItem.get("gridImg");
						}
					} else if(result.getParentId() != null){
						HashMap<String, String> menuItem = search.dataHelper.getItemByItemNo(search.profileId, result.getParentId());
						if(menuItem != null) {
							mcode = result.getParentId();
							desc = menuItem.get("desc");
						}
					}
				}

				// Icon fallback for non-menu results: keep the current URL if set, else the
				// result's own icon, else the grid image of its menu item.
				if((imageUrl == null || imageUrl.equals("")) && result.getDataType() != 0) {
					imageUrl = result.getIconURL();

					if((imageUrl == null || imageUrl.equals(""))
							&& (result.getMenuCode() != null && !result.getMenuCode().equals(""))) {
						HashMap<String, String> menuItem = search.dataHelper.getMenuItem(result.getMenuCode());
						if(menuItem != null) {
							imageUrl = menuItem.get("gridImg");
						}
					}
				}

				if(result.getDataType() == 2) {
					desc = DataHelper.getDatabaseString(search.getContext(), R.string.lp_locations);

					if(search.getActivity() != null) {
						cmApp app = (cmApp) search.getActivity().getApplication();

						// Locations use the grid image of the first app menu entry whose
						// menuRefCode is LOC.
						for(int ii = 0; ii < app.menu.size(); ii++) {
							HashMap<String, Object> menuObj = (HashMap<String, Object>) app.menu.get(ii);

							if(((String) menuObj.get("menuRefCode")).equals("LOC")) {
								imageUrl = (String) menuObj.get("gridImg");
								break;
							}
						}
					}

					mcode = "_LOCATION";
				}

				if(result.getDataType() == 3) {
					desc = "Alerts";
					mcode = "_ALERT";
				}

				if(result.getDataType() == 4 || result.getDataType() == 5) {
					desc = "My Files";
					mcode = "_RESOURCE";
				}

				// mcode can be null when a menu lookup has no code. This keeps prevCode non-null
				// for the equalsIgnoreCase call below.
				if(prevCode == null) {
					prevCode = "______________PREVENTNULL";
				}

				Dbg.d("SEARCH", "Prev identifier: " + prevCode + ", curIdentifier: " + mcode);

				// Only add a header when the group changes
				if(prevCode.equalsIgnoreCase(mcode)) {
					desc = "";
				} else {
					prevCode = mcode;
				}

				if(desc != null && !desc.equals("")) {
					search.items.add(search.new HeaderItem(desc, imageUrl));
				}

				// Checked again so a cancelled query does not add a result under a header it has
				// just added.
				if(interruptHandler.interrupted) {
					break;
				}

				search.items.add(search.new ResultItem(result));
			}
		}
		
		// The placeholder marks that more batches may follow. onPostExecute or the next batch
		// removes it.
		if(!interruptHandler.interrupted) {
			search.items.add(search.new ProgressItem());

			search.handler.post(new UpdateSearchListRunnable(search));
		}
	}
	
	/**
	 * Fills the shared overlay list from either recommendations or history. A null or empty list
	 * hides the overlay at once.
	 */
	static void showSuggestions(Search mSearch, ArrayList<String> suggestions) {
		mSearch.suggestionAdapter.suggestions = suggestions;
		mSearch.suggestionAdapter.notifyDataSetInvalidated();
		
		if(suggestions != null) {
			if(suggestions.size() > 0) {
				// Fades in over 200 ms only if the overlay is not already visible, then posts the
				// follow-up runnable after the same 200 ms.
				if(mSearch.suggestionsLayout.getVisibility() != View.VISIBLE) {
					mSearch.suggestionsLayout.animate()
						.alpha(1f)
						.setDuration(200);
					
					mSearch.handler.postDelayed(new ShowSearchProgressRunnable(mSearch), 200);
				}
			} else {
				mSearch.suggestionsLayout.setVisibility(View.GONE);
			}
		} else {
			mSearch.suggestionsLayout.setVisibility(View.GONE);
		}
	}
	
	private class SuggestionTask extends AsyncTask<String, Integer, ArrayList<String>> {
		
		cmSearchManager.InterruptHandler interruptHandler = null;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			interruptHandler = new cmSearchManager.InterruptHandler();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String term = params[0];
			
			// Fetches at most 25 recommended terms for the typed text.
			ArrayList<String> terms = cmSearchManager.getSearchRecommendations(getActivity(), term, profileId, null, 25);
			return terms;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			
			// Results from a task marked interrupted by a newer startSuggestions call are
			// discarded.
			if(!interruptHandler.interrupted) {
				showSuggestions(Search.this, result);
			}
		}
		
	}
	
	static void hideSuggestions(Search mSearch) {
		// Already hidden overlays are left alone. Otherwise the overlay fades out over 200 ms and
		// the follow-up runs after the fade.
		if(mSearch.suggestionsLayout.getVisibility() != View.GONE) {
			mSearch.suggestionsLayout.animate()
				.alpha(0f)
				.setDuration(200);
			
			mSearch.handler.postDelayed(new HideSearchProgressRunnable(mSearch), 200);
		}
	}
	
	private void startHistoryTask() {
		if(historyTask != null) {
			historyTask.cancel(true);
			historyTask.interruptHandler.interrupted = true;
		}
		
		historyTask = new HistoryTask();
		historyTask.execute();
	}
	
	private class HistoryTask extends AsyncTask<Void, Integer, ArrayList<String>> {
		
		cmSearchManager.InterruptHandler interruptHandler = null;
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			interruptHandler = new cmSearchManager.InterruptHandler();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			// The last 25 history terms, shown in the same list as suggestions.
			ArrayList<String> terms = cmSearchManager.getSearchHistory(getActivity(), profileId, null, 25);
			return terms;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			
			if(!interruptHandler.interrupted) {
				showSuggestions(Search.this, result);
			}
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_global, menu);
		
		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setQueryHint(DataHelper.getDatabaseString(getString(R.string.search_hint)));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// For non-empty text, old suggestions are hidden before new ones are fetched. A
				// pending suppressQuery is consumed here instead.
				if(!s.equals("")) {
					searchTerm = s;
					
					hideSuggestions(Search.this);
					if(!suppressQuery) {
						Search.startSuggestions(Search.this, s);
					} else {
						suppressQuery = false;
					}
				} else {				
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(getResources().getString(R.string.search_initial_empty));
					
					if(!suppressQuery) {
						startHistoryTask();
					}
				}
				
				// Runs for every change, empty or not, so an outdated search is always cancelled.
				Search.handleQueryText(Search.this, s);
				
				return true;
			}
		});
		// Keeps the field expanded rather than showing only an icon.
		searchView.setIconifiedByDefault(false);
		
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				if(!suppressQuery) {
					startHistoryTask();
				}
				
				if(searchView.getQuery().equals("")) {
					emptyView.setVisibility(View.VISIBLE);
				}
				
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// Returning false blocks the collapse, so the first back closes the suggestions
				// and the second leaves the screen.
				if(suggestionsLayout.getVisibility() == View.VISIBLE) {
					hideSuggestions(Search.this);
					
					return false;
				} else {
					// Collapsing the search view leaves the screen, except when the collapse comes
					// from onPause.
					if(resumed) {
						getActivity().onBackPressed();
					}
				}
								
				return true;
			}
		});
		
		// Expanding at once fires onMenuItemActionExpand, which loads history unless suppressed.
		MenuItemCompat.expandActionView(searchMenuItem);
		
		// Setting the restored query fires onQueryTextChange with suppressQuery set, so it
		// searches without fetching suggestions. The overlay is then forced hidden.
		if(searchTerm != null) {
			searchView.setQuery(searchTerm, false);
			suggestionsLayout.setVisibility(View.GONE);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		super.onPause();
		try{
			// resumed is cleared before collapsing so the collapse listener does not call
			// onBackPressed. The try guards the call if the menu was never created.
			resumed = false;
			MenuItemCompat.collapseActionView(searchMenuItem);
		}catch(Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		
		// When the screen comes back with a query, the next query callback skips its suggestion or
		// history fetch.
		if(searchTerm != null) {
			suppressQuery = true;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is saved while the field is empty. The last non-empty term is saved, not the
		// view's raw text.
		if(searchView != null) {
			if(!searchView.getQuery().toString().equals("")) {
				outState.putString("searchTerm", searchTerm);
			}
		}
		
		super.onSaveInstanceState(outState);
	}
	
}
