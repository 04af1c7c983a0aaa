/*
 * Shows the categories of one map, whose code comes from the fragment arguments, and keeps only
 * categories that have at least one position shown on the map. Expanding the search action view
 * swaps the list's adapter from categories to search results, which a background SearchTask builds
 * as the query text changes. A tap either runs the action of a search result or opens the tapped
 * category, depending on whether search is expanded. Two buttons open the map itself and toggle
 * this map as the default, which is stored in app.startupData and saved on a background thread.
 */
package com.pelnobex.campusm.fragment.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.localSearch.cmSearchResultData;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CatalogListFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Argument key; when it is true, onCreateView makes the show-map button container visible.
     */
    public static final String ARG_SHOW_ON_MAP = "showOnMapAvailable";
    private cmApp app;
    private ListView listView;
    /**
     * Category rows from getCats, filtered in onCreateView; list positions index straight into
     * this list when a category is tapped.
     */
    private ArrayList<Object> categories;
    private CategoryAdapter categoryAdapter;
    private ProgressBar progressBar;
    private TextView emptyView;
    private String title;
    /**
     * Replaced by each search that completes without interruption, and indexed by position in
     * onItemClick while search is expanded, so it must stay in step with searchAdapter's data.
     */
    private ArrayList<MapSearchAdapter.Item> searchResults = new ArrayList<>();
    private MapSearchAdapter searchAdapter;
    /**
     * The latest started search; runSearch flags it interrupted before starting another.
     */
    private SearchTask searchTask;
    private String mapCode;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Last non-empty query, used to restore the search box when the menu is rebuilt while search
     * was expanded.
     */
    private String searchQuery = null;
    /**
     * Captured in onPause while search is expanded, and reapplied after the next non-empty result
     * set.
     */
    private int listScrollPosition = -1;
    private boolean searchExpanded = false;
    private ActionBroker actionBroker;
    private Button defaultMapButton;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The hint is the localized "search in" prefix followed by title, which onCreateView sets
        // before it enables the options menu.
        inflater.inflate(R.menu.generic_search, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(DataHelper.getDatabaseString(getContext(), R.string.lp_search_in) + this.title);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is consumed without action because searches already run as the text
                // changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text never reaches runSearch from here, so clearing the box leaves the
                // previous results in the adapter.
                if(newText != null && !newText.isEmpty()) {
                    runSearch(CatalogListFragment.this,newText);
                }
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem,new MenuItemCompat.OnActionExpandListener(){
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                listView.setAdapter(searchAdapter);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing restores the category list and hides the search-only progress and
                // empty views.
                searchExpanded = false;
                listView.setAdapter(categoryAdapter);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                return true;
            }
        });

        // When the menu is recreated while a query was active, the action view is reopened and the
        // text is put back without submitting.
        if(searchExpanded && searchQuery != null && !searchQuery.equals("")) {
            MenuItemCompat.expandActionView(searchMenuItem);
            searchView.setQuery(searchQuery, false);
        }

        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Each call flags the previous task so its late results are dropped. For example, typing "lib"
     * then "libr" starts two tasks, and only the second one's results reach the list. Empty text
     * clears the results and shows the empty view only while search is expanded.
     */
    static void runSearch(CatalogListFragment fragment, String newText) {
        if(fragment.searchTask != null) {
            fragment.searchTask.cancel();
        }
        if(newText.equals("")) {
            fragment.searchResults.clear();
            fragment.searchAdapter.setData(fragment.searchResults);
            fragment.searchAdapter.notifyDataSetChanged();
            if(MenuItemCompat.isActionViewExpanded(fragment.searchMenuItem)) {
                fragment.emptyView.setVisibility(View.VISIBLE);
            }else {
                fragment.emptyView.setVisibility(View.GONE);
            }
        }else {
            // The query is recorded before the task starts so a menu rebuild can restore it.
            fragment.searchQuery = newText;
            fragment.searchTask = fragment.new SearchTask();
            fragment.searchTask.execute(newText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_map_list,container,false);
        this.app = (cmApp) getActivity().getApplication();
        this.actionBroker = new ActionBroker(getActivity());
        this.title = DataHelper.getDatabaseString(getString(R.string.lp_categories));
        this.listView = (ListView) view.findViewById(R.id.lvList);
        // Arguments are read here without a null check, so this fragment needs arguments that
        // carry the map code under "code".
        mapCode = (String) getArguments().get("code");
        categories = new ArrayList<>();
        for(HashMap item: (ArrayList<HashMap>) (ArrayList) app.dh.getCats(mapCode,app.profileId)) {
            // A category is kept only if the lookup returns at least one position; the last
            // argument is null here, whereas the favourites list passes a position code.
            if(app.dh.getPositionOnlyShowOnMap((String) item.get("mapCode"),(String) item.get("code"), app.profileId,null).size() > 0) {
                categories.add(item);
            }
        }
        this.categoryAdapter = new CategoryAdapter(getActivity(),-1,categories);
        // The search adapter starts on the same list object as searchResults; later searches hand
        // it a new list through setData.
        this.searchAdapter = new MapSearchAdapter(searchResults,inflater);
        this.listView.setAdapter(categoryAdapter);
        this.listView.setOnItemClickListener(this);
        this.progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        this.emptyView = (com.pelnobex.campusm.control.TextView) view.findViewById(R.id.tvEmpty);
        this.emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_file_search_empty)));

        if (getArguments() != null && getArguments().getBoolean(ARG_SHOW_ON_MAP, false)) {
            view.findViewById(R.id.llShowMapContainer).setVisibility(View.VISIBLE);
        }
        ((Button) view.findViewById(R.id.btnMap)).setText(DataHelper.getDatabaseString(getString(R.string.lp_showMap)));
        ((Button) view.findViewById(R.id.btnMap)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Object> maps = app.dh.getMaps(app.profileId, mapCode);
                // The flag comes from the first matching map row. For example, "1" selects
                // destination 37; a missing map gives "" and a null value fails the check, so both
                // select 23.
                String hideCampus = maps.size() > 0 ? (String) ((HashMap) maps.get(0)).get("hidecampusmap") : "";
                Boolean hideCampusMap = hideCampus != null && hideCampus.contains("1");

                Bundle args = new Bundle();
                String mapCode =  CatalogListFragment.this.mapCode;
                args.putString("mapCode", mapCode);
                if (hideCampusMap){
                    ((FragmentHolder) getActivity()).navigate(37, args);
                }else{
                    if (!hideCampusMap) {
                        ((FragmentHolder) getActivity()).navigate(23, args);
                    }
                }
            }
        });


        defaultMapButton = (Button) view.findViewById(R.id.btnDefault);
        defaultMapButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_defaultMap)));
        defaultMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: if this map is the stored default, the default is cleared;
                // otherwise this map becomes the default. The content description follows the
                // state.
                if(app.startupData.get("defaultMapCode") != null && app.startupData.get("defaultMapCode").equals(mapCode)) {
                    // A transparent drawable with the same 100x100 bounds keeps the text position
                    // unchanged between the checked and unchecked states.
                    Drawable d = getResources().getDrawable(R.drawable.transparent);
                    d.setBounds(0, 0, 100, 100);
                    defaultMapButton.setCompoundDrawables(d, null, null, null);
                    app.startupData.put("defaultMapCode",null);
                    defaultMapButton.setContentDescription("default_map_unchecked");
                }
                else {
                    Drawable d = getResources().getDrawable(R.drawable.ic_black_tick);
                    d.setBounds(0, 0, 100, 100);
                    defaultMapButton.setCompoundDrawables(d, null, null, null);
                    app.startupData.put("defaultMapCode",mapCode);
                    defaultMapButton.setContentDescription("default_map_checked");
                }
                Runnable r = new Runnable()  {
                    @Override
                    public void run() {
                        app.saveState();
                    }
                };
                // saveState runs on its own low-priority thread, so the click handler returns
                // without waiting for the save.
                Thread saveThread = new Thread(null, r, "saveInBackground");
                saveThread.setPriority(Thread.MIN_PRIORITY);
                saveThread.start();
            }
        });

        // The menu is enabled only after title, the adapters and the views exist, because
        // onCreateOptionsMenu and its listeners use all of them.
        setHasOptionsMenu(true);

        // Sets the tick from app.startupData now that defaultMapButton has been found.
        onUpdateView();
        return view;
    }

    private class CategoryAdapter extends ArrayAdapter<Object> {
        private LayoutInflater inflater;

        public CategoryAdapter(Context context, int textViewResourceId, List<Object> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled, and the holder stored in the tag avoids repeating
            // findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listitem_mapitem,null);

                holder.detailView = (com.pelnobex.campusm.control.TextView) convertView.findViewById(R.id.detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap o = (HashMap) categories.get(position);
            holder.detailView.setText((String) o.get("desc"));

            return convertView;
        }

        private class ViewHolder {
            public com.pelnobex.campusm.control.TextView detailView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored until the options menu has been created and searchMenuItem is set.
        if(this.searchMenuItem != null) {
            if(MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                MapSearchAdapter.Item selectedItem = searchResults.get(position);
                // Header rows are skipped; only result rows carry an action string to parse and
                // perform.
                if(selectedItem instanceof MapSearchAdapter.ListItem) {
                    ActionBroker.ActionInstance action = actionBroker.parseUrlAction(((MapSearchAdapter.ListItem) selectedItem).getData().getActions(),false);
                    ((FragmentHolder)getActivity()).performAction(action);
                }
            }else {
                Bundle args = new Bundle();
                // The key here is lowercase "mapcode", unlike the "mapCode" key used by the map
                // button.
                args.putString("mapcode",mapCode);
                HashMap o = (HashMap) categories.get(position);
                args.putString("code",(String)o.get("code"));
                args.putString("desc",(String)o.get("desc"));
                ((FragmentHolder)getActivity()).navigate(21,args);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved only for the search list, since only search results restore
        // it.
        if(this.searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                listScrollPosition = listView.getFirstVisiblePosition();
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(this.title);

        // Refreshes the tick, because the default map may have changed while this fragment was
        // paused.
        onUpdateView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Runs one query through cmSearchManager off the main thread and turns the results into header
     * and result rows for MapSearchAdapter.
     */
    private class SearchTask extends AsyncTask {

        // Set when a newer search supersedes this one, so its results are discarded
        private cmSearchManager.InterruptHandler interruptHandler;

        /**
         * Only sets a flag; the work already in progress is not stopped here. Calling it is valid
         * once execute has run onPreExecute, which creates the handler.
         */
        public void cancel() {
            interruptHandler.interrupted = true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            ArrayList<cmSearchResultData> results = cmSearchManager.doSearchOnLocation((String)params[0],getActivity(), mapCode, interruptHandler, true);
            ArrayList<MapSearchAdapter.Item> list = new ArrayList<>();
            // A header is inserted each time the section title differs from the previous result's.
            // For example, results in sections A, A, B become header A, A1, A2, header B, B1; a
            // title that appears again after another section gets a second header.
            String currentTitle = "";
            for(cmSearchResultData item: results) {
                if(!item.getSectionTitle().equals(currentTitle)) {
                    list.add(new MapSearchAdapter.HeaderItem(item.getSectionTitle()));
                    currentTitle = item.getSectionTitle();
                }
                list.add(new MapSearchAdapter.ListItem(item));
            }
            return list;
        }

        @Override
        protected void onPostExecute(Object o) {
            ArrayList<MapSearchAdapter.Item> list = (ArrayList<MapSearchAdapter.Item>) o;
            super.onPostExecute(list);
            // Results from a superseded search are dropped, but the progress bar is still hidden
            // below.
            if(!interruptHandler.interrupted) {
                searchResults = list;
                searchAdapter.setData(searchResults);
                searchAdapter.notifyDataSetChanged();
                if(searchResults.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }else {
                    emptyView.setVisibility(View.GONE);
                    // Position 0 is already the top, so only a saved position above 0 is
                    // reapplied.
                    if(listScrollPosition > 0) {
                        listView.setSelection(listScrollPosition);
                    }
                }
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the background work starts, so cancel() and the
            // doInBackground call always see a handler.
            interruptHandler = new cmSearchManager.InterruptHandler();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void onUpdateView(){

        // app is null until onCreateView runs, and in that case no button exists to update.
        if (app != null) {

            if (app.startupData.get("defaultMapCode") != null && app.startupData.get("defaultMapCode").equals(mapCode)) {
                Drawable d = getResources().getDrawable(R.drawable.ic_black_tick);
                d.setBounds(0, 0, 100, 100);

                defaultMapButton.setCompoundDrawables(d, null, null, null);
                defaultMapButton.setContentDescription("default_map_checked");
            } else {
                Drawable d = getResources().getDrawable(R.drawable.transparent);
                d.setBounds(0, 0, 100, 100);

                defaultMapButton.setCompoundDrawables(d, null, null, null);
                defaultMapButton.setContentDescription("default_map_unchecked");
            }

        }



    }
    @Override
    public String toString() {
        return "Categories";
    }
}
