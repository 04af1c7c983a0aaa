/*
 * Shows the locations of one category on one map, from the "mapcode" and "code" arguments, and
 * lets the user search them, open one, or show them on a map. The list view's current adapter
 * tells which list is on screen: the full-list adapter means all locations, and any other adapter
 * means the latest search results. Searches run in an AsyncTask, and newer queries make older
 * results be discarded. For real-time categories, a background service fills each location's
 * "note" through onSuccessfullUpdate, both at start and on pull-to-refresh.
 */
package com.pelnobex.campusm.fragment.map;

import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.internal.view.SupportMenuItem;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PositionListFragment extends Fragment  implements AdapterView.OnItemClickListener, IPcAvailableServiceListener{
	
	/**
	 * Set in onCreateView and read, like mapCode and locCode, by PcAvailableRunnable on its own
	 * thread.
	 */
	cmApp app;
	private ListView listView;
	private ProgressBar progressBar;
	private LocationAdapter adapter;
	/**
	 * locations is the full list loaded in onCreateView; searchResults starts empty and is
	 * replaced by each completed search.
	 */
	private ArrayList<Object> locations, searchResults = new ArrayList<>();
	private boolean isRealTime = false;
	/**
	 * searchQuery keeps the last non-empty query so an expanded search can be restored when the
	 * options menu is rebuilt.
	 */
	private String description, searchQuery = null;
	String locCode;
	String mapCode;
	/**
	 * Holds -1 until onPause saves the first visible row during a search; search results scroll
	 * back to it only when it is above 0.
	 */
	private int scrollPosition = -1;
	private SearchView searchView;
	private SupportMenuItem searchMenuItem;
    private LocationLoadTask loadTask;
	private boolean searchExpanded = false;
	/**
	 * While true, runSearch ignores every query change; onCreateView sets it and clears it again
	 * shortly after.
	 */
	private boolean suppressSearch = false;
	
	/**
	 * Swaps the full-list adapter back in, which also makes onItemClick and the map button use
	 * locations again.
	 */
	static void showFullList(PositionListFragment view){
		view.listView.setAdapter(view.adapter);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.generic_search, menu);
		searchMenuItem = (SupportMenuItem) menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setQueryHint(
			DataHelper.getDatabaseString(getContext(),R.string.lp_search_in) + description
		);
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        public boolean onQueryTextChange(String newText) {
	        	// Empty text is not passed on, so clearing the box keeps the last results on
	        	// screen until the search is collapsed.
	        	if( newText.equals("") == false ){
	        		runSearch(PositionListFragment.this, newText);
	        	}
	            return true;
	        }
	
	        public boolean onQueryTextSubmit(String query) {
	        	return true;
	        }
	    });
	
	    MenuItemCompat.OnActionExpandListener actionExpandListener = new MenuItemCompat.OnActionExpandListener() {
	    	public boolean onMenuItemActionCollapse(MenuItem item) {
	    		searchExpanded = false;
	    		showFullList(PositionListFragment.this);
	    		return true;
	        }
	        public boolean onMenuItemActionExpand(MenuItem item) {
	        	searchExpanded = true;
	            return true;
	        }
	    };
	    MenuItemCompat.setOnActionExpandListener(searchMenuItem, actionExpandListener);
	    // When the menu is rebuilt during an active search, the view is reopened with the old
	    // query. Setting the text fires the change listener, which searches again unless searching
	    // is suppressed.
	    if( searchExpanded && searchQuery!=null && searchQuery.equals("") == false ){
	    	MenuItemCompat.expandActionView(searchMenuItem);
	    	searchView.setQuery(this.searchQuery, false);
	    }
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private class LocationLoadTask extends AsyncTask<String, Void, ArrayList<Object>>{
        private cmSearchManager.InterruptHandler interruptHandler;

		protected void onPreExecute(){
			super.onPreExecute();
			// A new handler is made for each run. cancel only sets its flag, so the database query
			// still finishes, but its results are not shown.
			interruptHandler = new cmSearchManager.InterruptHandler();
			progressBar.setVisibility(View.VISIBLE);
		}
		public void cancel(){
			interruptHandler.interrupted = true;
		}
		@Override
		protected ArrayList<Object> doInBackground(String... params) {
			return app.dh.getLocs(mapCode,locCode,app.profileId,params[0],true);
		}
	    @Override
	    protected void onPostExecute(ArrayList<Object> result) {
	    	super.onPostExecute(result);
	    	 // Results are dropped if a newer search cancelled this one or the fragment has lost
	    	 // its activity.
	    	 if( interruptHandler.interrupted==false && getActivity()!=null ){
	    		 searchResults = result;
	    	     listView.setAdapter(new LocationAdapter(getActivity(), -1, searchResults));
	    	     if( scrollPosition > 0 ){
	    	    	 listView.setSelection(scrollPosition);
	    	     }
	    	 }
	    	// The progress bar is hidden even when the results are dropped.
	    	progressBar.setVisibility(View.GONE);
	    }
	}
	static void runSearch(PositionListFragment fragment, String newText) {
		if( fragment.suppressSearch==false ){
			// Cancelling before the new task starts ensures only the most recent query can replace
			// the list.
			if( fragment.loadTask!=null ){
				fragment.loadTask.cancel();
			}
			if( newText.equals("") ){
				fragment.listView.setAdapter(fragment.adapter);
			}
			else{
				fragment.searchQuery = newText;
			    fragment.loadTask = fragment.new LocationLoadTask();
			    fragment.loadTask.execute(newText);
			}
		}
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
		super.onCreateView(inflater,container,savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_position_list,null);
		if( this.getArguments()!=null ){
			if( getArguments().containsKey("desc") ){
			    this.description = getArguments().getString("desc");
			}			
		}
		listView = (ListView) view.findViewById(R.id.lvList);
		app = (cmApp)getActivity().getApplication();
		this.mapCode = (String) getArguments().get("mapcode");
		this.locCode = getArguments().getString("code");
		progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
		locations = app.dh.getLocsWithShowOnMap(mapCode,locCode, app.profileId);
		// A category counts as real-time only when its flag is exactly "Y"; this controls note
		// display and availability refreshes.
		this.isRealTime = app.dh.getCatRT(this.mapCode,app.profileId,this.locCode).equals("Y");
		
		adapter = new LocationAdapter(getActivity(), -1, locations);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The availability fetch starts immediately on a new thread. Registering the list with the
		// refresher lets pull-to-refresh run the same fetch again.
		if( this.isRealTime ){
			new Thread(new PcAvailableRunnable(this)).start();
			//Add the listview to the refresher
			((FragmentHolder)getActivity()).addRefreshableViewToRefresher (listView, new RefreshStartListener(this));

		}
		// Searching is suppressed unless a search was open, and the delayed runnable below clears
		// the flag after 80 ms.
		if( this.searchExpanded==false ){
			this.suppressSearch = true;
		}
		final Button button = (Button) view.findViewById(R.id.showOnMap);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

                ArrayList<Object> maps = app.dh.getMaps(app.profileId, mapCode);
                // Only the first map record is read; with no records the flag string is empty, so
                // hideCampusMap is false.
                String mapString = maps.size() > 0 ? ((HashMap<String, String>) maps.get(0)).get("hidecampusmap") : "";
                Boolean hideCampusMap = mapString.contains("1");
                // The positions sent are those on screen, either the search results or the full
                // list.
                ArrayList currentList = listView.getAdapter() != adapter ? searchResults : locations;
                HashMap<String, String> curLoc;
                Bundle bundle  = new Bundle();
                String curMapCode = mapCode;
                bundle.putString("mapCode",curMapCode);
                bundle.putString("locCode",locCode);
                ArrayList<String> posList = new ArrayList<String>();
                for(int i = 0; i < currentList.size(); i++){
                    curLoc = (HashMap<String, String>) currentList.get(i);
                    // Only positions whose "mapCode" equals this fragment's map code are included;
                    // for example, with map "M1", a result on "M2" is left out.
                    if(curLoc.get("mapCode").equals(curMapCode)){
                        posList.add(curLoc.get("posCode"));
                    }
                }
                bundle.putStringArrayList("positionList", posList);

                // The map flag chooses between navigation targets 37 and 23, and both receive the
                // same bundle.
                if(hideCampusMap){
                    ((FragmentHolder) getActivity()).navigate(37,bundle);
                }
                else if (hideCampusMap == false){
                    ((FragmentHolder) getActivity()).navigate(23,bundle);
                }
			}
		});
		button.setText(DataHelper.getDatabaseString(getContext(),R.string.lp_showOnMap));
		setHasOptionsMenu(true);
		// Allow searching again shortly after the view has been created
	    new Handler().postDelayed(
	    	new Runnable(){
				@Override
				public void run() {
					suppressSearch = false;			
				}
	    	}, 80);
		Dbg.d("PositionListFragment:","Sending a hit to insight with this hit type:"+cmApp.INSIGHT_HIT_PAGE+"and desc: "+description);
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, description);
		return view;

	}

	@Override
	public void onDestroy(){
		super.onDestroy();

	}
	private class ViewHolder {
	    public TextView detailView;
	    public TextView notesView;
	}
	
	private class LocationAdapter extends ArrayAdapter<Object>{
		private List<Object> items;
		/**
		 * The inflater comes from the fragment's activity when the adapter is built, so an adapter
		 * is only created while an activity is attached.
		 */
		private LayoutInflater inflater = (LayoutInflater) PositionListFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		public LocationAdapter(Context context, int resource, List<Object> objects) {
			super(context, resource, objects);
			items = objects;
		}
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View v;
	    	ViewHolder holder;
	        // New rows store their ViewHolder as the tag, so recycled rows skip findViewById.
	        if (convertView == null) {
	            holder = new ViewHolder();
	            v = inflater.inflate(R.layout.listitem_mapitem_rt,null);
	            holder.detailView = (TextView) v.findViewById(R.id.detail);
	            holder.notesView = (TextView) v.findViewById(R.id.notes);
	            v.setTag(holder);
	        }
	        else{
	        	v = convertView;
	        	holder = (ViewHolder) v.getTag();
	        }
	        @SuppressWarnings("unchecked")
			HashMap<String,String> map = (HashMap<String, String>) items.get(position);
	        holder.detailView.setText(map.get("desc"));
	        // Notes appear only for real-time categories; otherwise the notes view is hidden.
	        // Because isRealTime is fixed once the view is created, recycled rows stay consistent.
	        if( PositionListFragment.this.isRealTime ){
	        	holder.notesView.setText(map.get("note"));
	        }
	        else{
	        	holder.notesView.setVisibility(View.GONE);
	        }
	        return v;   
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try{
			// The clicked position indexes whichever list the current adapter shows.
			boolean searchOpen = listView.getAdapter() != adapter;
			String posCode;
			@SuppressWarnings("unchecked")
			HashMap<String,String> posData = searchOpen ? (HashMap<String, String>) searchResults.get(position) : (HashMap<String, String>) locations.get(position);
			posCode = posData.get("posCode");
			Bundle bundle  = new Bundle();
			bundle.putString("posCode", posCode);
			bundle.putString("mapCode", this.mapCode);
			bundle.putString("locCode",this.locCode);
			((FragmentHolder)getActivity()).navigate(22,bundle);
		}
		catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The scroll position is saved only while the search view is expanded, because only search
		// results restore it.
		if( this.searchMenuItem!=null && MenuItemCompat.isActionViewExpanded(this.searchMenuItem) ){
			this.scrollPosition = this.listView.getFirstVisiblePosition();
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(this.description);
	}

	@Override
	public void onSuccessfullUpdate(HashMap<String, String> updates) {
		// Each location whose "locRef" is a key in updates gets that value as its note. For
		// example, locRef "L7" with updates {"L7": "12 free"} sets note "12 free". Locations with
		// no key or a null value keep their old note.
		for(int i=0;i<this.locations.size();i++){
			try{
				@SuppressWarnings("unchecked")
				HashMap<String,String> location = (HashMap<String, String>) this.locations.get(i);
				String locRef = location.get("locRef");
				if( locRef!=null && updates.containsKey(locRef) ){
					String note = updates.get(locRef);
					if( note!=null ){
						location.put("note", note);
					}
				}
			}
			catch( Exception e ){
				
			}
		}
		((LocationAdapter)listView.getAdapter()).notifyDataSetChanged();
		// Pull-to-refresh is marked complete only if the fragment is still attached to an
		// activity.
		FragmentHolder fragmentHolder = (FragmentHolder)getActivity();
		if( fragmentHolder!=null ){
			fragmentHolder.setPullToRefreshComplete();
		}
		// The merged notes are written back through the data helper after the list has been
		// refreshed.
		app.dh.updateNotesOnLocs(this.locations,app.profileId);
	}

	@Override
	public void error(String details) {
		
	}
}
