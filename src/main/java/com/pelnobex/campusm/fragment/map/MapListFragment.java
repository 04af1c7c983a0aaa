/*
 * Shows the current profile's maps in a list and, while the action-bar search is expanded, swaps
 * that list to grouped location search results. onCreateView loads the maps and builds both
 * adapters. onCreateOptionsMenu wires the search view, whose text changes go through startSearch
 * to a SearchTask that builds header and result rows off the main thread. The items field is
 * shared with the search adapter, so onItemClick reads the same list the rows show. Tapping a map
 * navigates to it, while tapping a search result performs the action parsed from that result.
 */
package com.pelnobex.campusm.fragment.map;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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
import com.pelnobex.campusm.localSearch.cmSearchResultData;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.MapsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of maps for a profile
 * Allow the user to search on location within the current profile
 * If argument ARG_SHOW_ON_MAP is set, the show-on-map container at the top of the list is made visible
 */
@Deprecated
public class MapListFragment extends Fragment implements AdapterView.OnItemClickListener {
  private cmApp app;
  /**
   * Map rows stored as Object but cast to HashMap<String, String>; ResultAdapter reads their
   * "desc" key and onItemClick reads "code" and "desc".
   */
  private ArrayList<Object> maps;
  private ListView listView;
  private ResultAdapter adapter;
  private MapSearchAdapter searchAdapter;
  private LayoutInflater inflater;
  private ProgressBar progressBar;
  private TextView emptyView;
  /**
   * Current search rows; it starts as the same list object handed to searchAdapter and is replaced
   * together with the adapter's data in onPostExecute, so list positions index straight into it.
   */
  private ArrayList<MapSearchAdapter.Item> items = new ArrayList<MapSearchAdapter.Item>();
  private ActionBroker actionBroker;
  /**
   * Latest task started by startSearch; older tasks are only flagged through their interrupt
   * handler.
   */
  private SearchTask searchTask;
  private MenuItem searchMenuItem;
  private SearchView searchView;
  /**
   * Last non-empty search term, reused to restore the expanded search view when the menu is
   * rebuilt; it is cleared on collapse.
   */
  private String query = null;
  /**
   * First visible row saved in onPause while searching; the next non-empty result set applies it
   * once and then sets it to -1, so later results are not scrolled.
   */
  private int scrollPosition = 0;
  /**
   * Lets a rebuilt options menu know it should expand the search view again.
   */
  private boolean searchExpanded = false;

  /**
   * Argument key; when its boolean is true, onCreateView shows the show-on-map container.
   */
  public static String ARG_SHOW_ON_MAP = "showOnMapAvailable";

  public void ViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.generic_search, menu);

    searchMenuItem = menu.findItem(R.id.action_search);
    searchView = ((SearchView) MenuItemCompat.getActionView(searchMenuItem));

    searchView.setQueryHint(getString(R.string.search_hint));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Submitting adds nothing because the search already runs as the user types; returning
        // true marks the event handled.
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Every non-empty change starts a new search. An empty query clears the shared list in
        // place, which searchAdapter also holds, and shows the empty text only while the search
        // view is still open.
        if (!newText.equals("")) {
          MapListFragment.startSearch(MapListFragment.this, newText);
        }
        else {
          items.clear();
          searchAdapter.setData(items);
          searchAdapter.notifyDataSetChanged();
          if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
            emptyView.setVisibility(View.VISIBLE);
          }
          else {
            emptyView.setVisibility(View.GONE);
          }
        }
        return true;
      }
    });
    MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        // Expanding swaps the list to the search rows; returning true lets the action view
        // actually expand.
        searchExpanded = true;

        ((FragmentHolder) getActivity()).resetActionBar(true);
        listView.setAdapter(searchAdapter);
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing resets the search state and restores the map rows; the progress bar and empty
        // text are hidden because the map list uses neither.
        query = null;
        searchExpanded = false;
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        ((FragmentHolder)getActivity()).setActionBarTabs(null, null);

        return true;
      }
    });

    // Restore expanded state if required, using the saved query
    if (searchExpanded) {
      // Only a saved non-empty query re-expands the view. setQuery with submit false still fires
      // the text change listener, which starts the search again.
      if (this.query != null && !this.query.equals("")) {
        MenuItemCompat.expandActionView(searchMenuItem);
        searchView.setQuery(query, false);
      }
      else {
        MenuItemCompat.collapseActionView(searchMenuItem);
      }
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_map_list, null);

    app = (cmApp) getActivity().getApplication();
    // Maps of the active profile, in the order MapsHelper.sortMapsByLocation returns them.
    maps = MapsHelper.sortMapsByLocation(app.dh.getMaps(app.profileId), app);
    this.inflater = inflater;
    this.actionBroker = new ActionBroker(getActivity());

    // The -1 resource is never inflated, because ResultAdapter overrides getView and inflates its
    // own row layout.
    this.adapter = new ResultAdapter(getActivity(), -1, this.maps);
    // The search adapter gets the very list object in items, so clearing items in place also
    // empties the adapter.
    this.searchAdapter = new MapSearchAdapter(items, inflater);

    this.listView = (ListView) view.findViewById(R.id.lvList);
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(this);

    Dbg.v("CM", "Start Maps List Fragment");

    progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
    emptyView = (TextView) view.findViewById(R.id.tvEmpty);
    emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_file_search_empty)));
    // Required for onCreateOptionsMenu to be called, and so for the search item to appear.
    setHasOptionsMenu(true);

    // Missing arguments or a missing flag leave the container as the layout defines it.
    if (getArguments() != null && getArguments().getBoolean(ARG_SHOW_ON_MAP, false)) {
      view.findViewById(R.id.llShowMapContainer).setVisibility(View.VISIBLE);
    }

    return view;
  }


  /**
   * Runs the location search in the background and turns the flat results into header and result
   * rows for MapSearchAdapter.
   */
  private class SearchTask extends AsyncTask {
    cmSearchManager.InterruptHandler interruptHandler = null;

    @Override
    protected Object doInBackground(Object[] params) {
      // Expect one argument set as the search term
      String searchTerm = ((String[]) params)[0];

      // interruptHandler was created in onPreExecute, which AsyncTask runs on the calling thread
      // inside execute, so it is set before this background call and before startSearch can flag
      // it.
      ArrayList<cmSearchResultData> result = cmSearchManager.doSearchOnLocation(searchTerm, getActivity(), "", interruptHandler, true);
      ArrayList<MapSearchAdapter.Item> items = new ArrayList<MapSearchAdapter.Item>();

      String lastSection = "";

      // A header is added whenever the section title differs from the previous result's, so
      // results from one section must be consecutive to share a header. Titles A, A, B give Header
      // A, item, item, Header B, item, while A, B, A would give three headers.
      for (cmSearchResultData data : result) {
        if (!data.getSectionTitle().equals(lastSection)) {
          items.add(new MapSearchAdapter.HeaderItem(data.getSectionTitle()));
          lastSection = data.getSectionTitle();
        }

        items.add(new MapSearchAdapter.ListItem(data));
      }

      return items;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      interruptHandler = new cmSearchManager.InterruptHandler();
      progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Object result) {
      ArrayList<MapSearchAdapter.Item> searchResults = (ArrayList<MapSearchAdapter.Item>) result;
      super.onPostExecute(searchResults);

      // A superseded task still finishes, but its rows are dropped here so an older, slower search
      // cannot overwrite newer results; the progress bar is hidden in both cases.
      if (!interruptHandler.interrupted) {
        items = searchResults;
        searchAdapter.setData(items);
        searchAdapter.notifyDataSetChanged();

        if (items.size() == 0) {
          // Only show this if the search view is still expanded
          if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
            emptyView.setVisibility(View.VISIBLE);
          }
          else {
            emptyView.setVisibility(View.GONE);
          }
        }
        else {
          emptyView.setVisibility(View.GONE);

          // Scroll to the last saved position
          if (scrollPosition > 0) {
            listView.setSelection(scrollPosition);
          }
          scrollPosition = -1;
        }
      }

      progressBar.setVisibility(View.GONE);
    }


  }

  /**
   * When new search term is entered search for it, interrupting any running search
   *
   * @param searchTerm
   */
  static void startSearch(MapListFragment fg, String searchTerm) {
    // Flags the previous task so that its onPostExecute discards its rows; the same handler is
    // also passed to the search call itself.
    if (fg.searchTask != null) {
      fg.searchTask.interruptHandler.interrupted = true;
    }

    // An empty term starts no task, so the flag above only drops any pending results.
    if(!searchTerm.equals("")) {
      fg.query = searchTerm;
      fg.searchTask = fg.new SearchTask();
      fg.searchTask.execute(new String[]{searchTerm});
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    // While the search view is expanded, positions refer to search rows, and otherwise to map
    // rows; tapping a header row does nothing.
    if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
      MapSearchAdapter.Item item = items.get(position);

      if (item instanceof MapSearchAdapter.ListItem) {
        MapSearchAdapter.ListItem listItem = (MapSearchAdapter.ListItem) item;
        String data = listItem.getData().getActions();

        // Each result carries an action string that ActionBroker parses and the hosting
        // FragmentHolder performs.
        ActionBroker.ActionInstance action = actionBroker.parseUrlAction(data, false);
        ((FragmentHolder) getActivity()).performAction(action);
      }
    }
    else {
      // Open the selected map
      HashMap<String, String> map = (HashMap<String, String>)maps.get(position);

      // The map screen receives the map's code and description as arguments.
      Bundle args = new Bundle();
      args.putString("code", map.get("code"));
      args.putString("desc",  map.get("desc"));

      ((FragmentHolder)getActivity()).navigate(20, args);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Remember scroll position
    if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
      scrollPosition = listView.getFirstVisiblePosition();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }


  /**
   * Renders map rows by reading "desc" from the fragment's maps list, which is the same list the
   * adapter was built with.
   */
  private class ResultAdapter extends ArrayAdapter<Object> {
    public ResultAdapter(Context context, int resource, List<Object> objects) {
      super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row;
      ViewHolder holder;

      // Recycled rows reuse the ViewHolder in their tag, which avoids repeated findViewById calls.
      if (convertView == null) {
        holder = new ViewHolder();
        row = inflater.inflate(R.layout.listitem_mapitem, null);

        holder.detailView = (TextView) row.findViewById(R.id.detail);
        row.setTag(holder);
      }
      else {
        row = convertView;
        holder = (ViewHolder) row.getTag();
      }

      HashMap<String, String> data = (HashMap<String, String>)maps.get(position);

      holder.detailView.setText(data.get("desc"));
      return row;
    }

    private class ViewHolder {
      public TextView detailView;
    }
  }

}
