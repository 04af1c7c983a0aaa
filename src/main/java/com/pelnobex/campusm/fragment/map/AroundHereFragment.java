/*
 * Shows a list of map locations near a given point, nearest first, with a search box that narrows
 * the list. onCreateView reads the centre point and options from the fragment arguments and wires
 * the list, its adapter and the click handling. onResume starts an unfiltered search when the list
 * is empty. SearchTask clears the shared locations list, walks every map, category and location
 * off the UI thread, works out each distance, hands each item to the UI thread through the handler
 * and refreshes the adapter when done. performSearch stops any earlier run through a shared
 * interrupt flag before starting the next.
 */
package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AroundHereFragment extends Fragment {

    /**
     * Argument keys; onCreateView reads every one of them, and all the list setup depends on an
     * arguments bundle being present.
     */
    public static final String ARG_LOCATION_NAME = "locationName";
    public static final String ARG_LATITUDE = "latitude";
    public static final String ARG_LONGITUDE = "longitude";
    public static final String ARG_INSTANCE = "instance";
    public static final String ARG_REPORT_INSIGHT = "_reportinsight";
    public static final String ARG_IS_NEED_SET_TITILE = "_setTitle";

    private View rootView;
    private ListView listView;
    private ProgressBar progressBar;

    private cmApp app;
    private DataHelper dataHelper;
    private LayoutInflater layoutInflater;
    private LocationAdapter adapter;
    /**
     * Shared by the adapter, the click listener and SearchTask; it is cleared at the start of each
     * search and sorted in place by the adapter, so row positions always index into it directly.
     */
    ArrayList<NearbyLocation> locations = new ArrayList<>();
    private ActionBroker actionBroker;

    private SearchView searchView;
    /**
     * Last non-empty query typed or submitted; onResume uses it to put an expanded search back.
     */
    private String searchQuery = null;
    private MenuItem searchMenuItem;
    private SearchTask searchTask;
    /**
     * Set by the search item's expand and collapse listener; while true, onResume neither reruns
     * the unfiltered search nor leaves the query unrestored.
     */
    private boolean searchExpanded = false;

    private Handler handler;
    /**
     * Centre point used by getDistanceFromHere; Bundle.getFloat yields 0 for a missing key.
     */
    private float latitude, longitude;
    /**
     * Description of the centre location, which SearchTask leaves out of the results.
     */
    private String locationName = null;
    private boolean retainInstance = true;
    private boolean shouldSetTitle = false;


    /**
     * Plain holder for one row; distance is in metres, as produced by getDistanceFromHere.
     */
    class NearbyLocation {
        private String title;
        private String category;
        private String url;
        private float distance;

        NearbyLocation() {
        }

        public String getUrl() {
            return url;
        }

        public String getCategory() {
            return category;
        }

        public float getDistance() {
            return distance;
        }

        public String getTitle() {
            return title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setDistance(float distance) {
            this.distance = distance;
        }

        /**
         * Sets the title shown in the row.
         */
        public void setTitle2(String title) {
            this.title = title;
        }
    }

    /**
     * Starts a new SearchTask for the query after stopping the running one; a null query keeps the
     * stored searchQuery but passes null to the task as its search term.
     */
    private void performSearch(String searchQuery) {

        // Stop any existing search task
        if (searchTask != null) {
            // Only raises the old task's flag; it stops at its next check and then skips the
            // adapter refresh.
            searchTask.interrupt();
        }

        // Clean up the search query
        if (searchQuery != null) {
            // An empty query clears the stored query and starts nothing, so the list stays as the
            // stopped task left it.
            if (searchQuery.equals("")) {
                this.searchQuery = null;
                return;
            }
            this.searchQuery = searchQuery;
        }

        this.searchTask = new SearchTask();
        this.searchTask.execute(new String[]{searchQuery});
    }


    /**
     * Haversine great-circle distance from the centre point to the given point, in metres,
     * computed in float. Example: points 0.01 degrees of latitude apart give dLat of about
     * 0.0001745 rad, c of the same, and 6371 × 0.0001745 ≈ 1.112 km, returned as about 1112 m.
     */
    public float getDistanceFromHere(float latitude2, float longitude2) {
        float earthRadius = 6371;

        float dLat = (float) Math.toRadians(this.latitude - latitude2);
        float dLon = (float) Math.toRadians(this.longitude - longitude2);

        float a = (float) (Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos((float) Math.toRadians(this.latitude)) *
                        Math.cos((float) Math.toRadians(latitude2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2));

        float c = (float) (2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));

        // Kilometres times 0.6213712 gives miles, and miles times 1609.344 gives metres, a net
        // factor of about 1000.
        return (earthRadius * c) * 0.6213712f * 1609.344f;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.generic_search, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty text is ignored here, so clearing the box does not reset the list;
                // collapsing the search item does.
                if (!query.equals("")) {
                    performSearch(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (!query.equals("")) {
                    performSearch(query);
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                searchExpanded = false;
                // Collapsing reruns the search with a null term, giving the unfiltered list again.
                performSearch(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Only records the state; no search runs until text is entered.
                searchExpanded = true;
                return true;
            }
        });

    }

    /**
     * Without an arguments bundle this returns the bare layout, leaving the list, adapter,
     * progress bar and options menu unset.
     */
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inf, parent, savedInstanceState);

        this.rootView = inf.inflate(R.layout.fragment_around_here, null);
        this.layoutInflater = inf;

        // Created on the UI thread, so runnables the background task posts through it run on the
        // UI thread.
        handler = new Handler();

        app = (cmApp) getActivity().getApplication();
        dataHelper = app.dh;

        actionBroker = new ActionBroker(getActivity());

        if (getArguments() != null) {
            this.locationName = getArguments().getString(AroundHereFragment.ARG_LOCATION_NAME);
            this.latitude = getArguments().getFloat(AroundHereFragment.ARG_LATITUDE);
            this.longitude = getArguments().getFloat(AroundHereFragment.ARG_LONGITUDE);

            // Retaining the instance is on unless the caller passes false.
            this.retainInstance = getArguments().getBoolean(ARG_INSTANCE, true);
            // The page hit is reported only when the caller asks for it.
            if (getArguments().getBoolean(AroundHereFragment.ARG_REPORT_INSIGHT, false)) {
                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(getString(R.string.lp_around_here)));
            }
            shouldSetTitle = getArguments().getBoolean(AroundHereFragment.ARG_IS_NEED_SET_TITILE);
        } else {
            return this.rootView;
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        listView = (ListView) rootView.findViewById(R.id.lvList);

        adapter = new LocationAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter sorts locations in place before drawing, so the clicked position
                // matches the row shown.
                NearbyLocation location = locations.get(i);

                ActionBroker.ActionInstance ai = actionBroker.parseUrlAction(location.getUrl(), false);
                ((FragmentHolder) getActivity()).performAction(ai);
            }
        });

        if (this.retainInstance) {
            // Keeps this instance, and with it the loaded locations list, across activity
            // re-creation.
            setRetainInstance(true);
        }

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (shouldSetTitle) {
            ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_around_here)));
        }

        // A retained, already filled list is kept as it is; only an empty list, with the search
        // item collapsed, triggers a fresh unfiltered search.
        if (locations.size() == 0 && !searchExpanded) {
            performSearch(null);
        }

        // searchMenuItem and searchView are only set once onCreateOptionsMenu has run; this
        // delayed post re-expands the search and sets the stored query with submit true, which
        // fires onQueryTextSubmit and so performSearch.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchExpanded && searchQuery != null) {
                    MenuItemCompat.expandActionView(searchMenuItem);
                    searchView.setQuery(searchQuery, true);
                }
            }
        }, 40);

        setHasOptionsMenu(true);
    }

    @Override
    public String toString() {
        return "Around Here";
    }

    /**
     * Reads the shared locations list directly; item ids are simply positions.
     */
    private class LocationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int i) {
            return locations.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup group) {

            View v = convertView;
            ViewHolder viewHolder;

            // Rows are inflated once and their text views cached in the tag, so recycled rows skip
            // the lookups.
            if (v == null) {
                viewHolder = new ViewHolder();
                v = layoutInflater.inflate(R.layout.listitem_around_here, null);

                viewHolder.titleView = (TextView) v.findViewById(R.id.tvTitle);
                viewHolder.subtitleView = (TextView) v.findViewById(R.id.tvSubTitle);
                viewHolder.distanceView = (TextView) v.findViewById(R.id.tvDistance);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            // The whole shared list is sorted by ascending distance on every row draw, before the
            // row's item is read, so rows show nearest first; a failed sort is only logged.
            if (locations.size() > 0) {
                try {
                    Collections.sort(locations, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            NearbyLocation l1 = (NearbyLocation) o1;
                            NearbyLocation l2 = (NearbyLocation) o2;
                            return (Float.valueOf(l1.getDistance())).compareTo(Float.valueOf(l2.getDistance()));
                        }
                    });
                } catch (Exception e) {
                    StringBuilder builder = new StringBuilder("");
                    String prefix = "AroundHereAdapter : sorting Locations : ";
                    Log.e(prefix, builder.append(e.getMessage()).toString());
                }
            }

            // Reads from the list just sorted, so position here is the position in distance order.
            NearbyLocation loc = locations.get(position);

            viewHolder.titleView.setText(loc.getTitle());
            // The category line is hidden when it is null or empty; SearchTask stores an empty
            // string for a category with no description.
            if (loc.getCategory() != null && !loc.getCategory().equals("")) {
                viewHolder.subtitleView.setText(loc.getCategory());
                viewHolder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.subtitleView.setVisibility(View.GONE);
            }

            let:
            {
                // Rounded up to whole metres before conversion.
                double distance = Math.ceil(loc.getDistance());

                // While distanceSetting still contains its default, the unit comes from the
                // distanceUnit property, defaulting to Miles; any other value is used as the unit
                // itself. The variable is then reused for the label text.
                String distanceSetting = app.defaults.getProperty("distanceSetting", "distanceUnit");
                String distanceUnit = distanceSetting.contains("distanceUnit") ? app.defaults.getProperty("distanceUnit", "Miles") : distanceSetting;

                // Miles: under 1609 m the distance is shown in whole feet, e.g. 500 m × 3.28084 ≈
                // 1640 feet; from 1609 m up it is shown in miles to one decimal, e.g. 2000 m gives
                // 2 × 0.6213712 ≈ 1.2. Any other unit, in any case, falls to the metric branch.
                if (distanceUnit.equalsIgnoreCase("miles")) {
                    if (distance < 1609) {
                        distance = distance * 3.28084f;
                        DecimalFormat df = new DecimalFormat("0");
                        String x = DataHelper.getDatabaseString(getString(R.string.lp_feet));
                        distanceSetting = df.format(distance) + x;
                    } else {
                        distance = 0.6213712f * (distance / 1000);
                        DecimalFormat df = new DecimalFormat("0.0");
                        String x = DataHelper.getDatabaseString(getString(R.string.lp_miles));
                        distanceSetting = df.format(distance) + x;
                    }
                } else {
                    // Metric: under 1000 m it is shown as whole metres, e.g. 850; otherwise
                    // kilometres to one decimal, e.g. 2400 m gives 2.4.
                    if (distance < 1000) {
                        DecimalFormat df = new DecimalFormat("0");
                        String x = DataHelper.getDatabaseString(getString(R.string.lp_m));
                        distanceSetting = df.format(distance) + x;
                    } else {
                        distance = distance / 1000;
                        DecimalFormat df = new DecimalFormat("0.0");
                        String x = DataHelper.getDatabaseString(getString(R.string.lp_km));
                        distanceSetting = df.format(distance) + x;
                    }
                }

                // The distance text is set only when checkPermissionsNoPrompt returns true for
                // fine location; otherwise the cell is blank.
                Boolean hasLocationPermission = PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

                if (hasLocationPermission) {
                    viewHolder.distanceView.setText(distanceSetting);
                } else {
                    viewHolder.distanceView.setText("");
                }
            }

            // Position-based descriptions, e.g. position_name_3 for the fourth row, are reset on
            // every bind so recycled rows carry their current position.
            v.setContentDescription("position_cell_" + position);
            viewHolder.titleView.setContentDescription("position_name_" + position);
            viewHolder.subtitleView.setContentDescription("position_category_" + position);
            viewHolder.distanceView.setContentDescription("position_distance_" + position);

            return v;
        }

        private class ViewHolder {
            public TextView titleView, subtitleView, distanceView;
        }
    }

    /**
     * Raw AsyncTask whose parameter array is the one-element String array built in performSearch;
     * its element is the search term, or null for an unfiltered search.
     */
    class SearchTask extends AsyncTask {
        private cmSearchManager.InterruptHandler interruptHandler;
        final AroundHereFragment outer = AroundHereFragment.this;

        /**
         * interruptHandler is created in onPreExecute, which execute runs at once on the calling
         * thread, so a task stored by performSearch already has it when this is called.
         */
        public void interrupt() {
            interruptHandler.interrupted = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Each run gets its own flag, so interrupting an older task does not affect the new
            // one.
            interruptHandler = new cmSearchManager.InterruptHandler();

            // The list is emptied here on the UI thread before the background walk starts.
            locations.clear();
            progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected Object doInBackground(Object[] params) {

            // The cast holds because performSearch passes a String array, which becomes the
            // varargs array unchanged.
            String[] search = (String[]) params;

            // Each map is a HashMap whose code selects its categories and locations.
            ArrayList maps = dataHelper.getMaps(app.profileId);
            HashMap map;

            for (Object object : maps) {

                // The flag is checked before each map, category and location, so an interrupt
                // takes effect within one item.
                if (interruptHandler.interrupted) {
                    return null;
                }

                map = (HashMap) object;

                ArrayList cats = app.dh.getCats((String) map.get("code"), app.profileId);
                HashMap cat;

                for (Object o : cats) {

                    if (interruptHandler.interrupted) {
                        return null;
                    }

                    cat = (HashMap) o;

                    // Locations are fetched per map code and category code, narrowed by the search
                    // term.
                    ArrayList locs = dataHelper.getLocs((String) map.get("code"), (String) cat.get("code"), app.profileId, search[0], true);
                    HashMap loc;

                    for (Object obj : locs) {

                        if (interruptHandler.interrupted) {
                            return null;
                        }

                        loc = (HashMap) obj;
                        NearbyLocation location = new NearbyLocation();
                        location.setTitle2((String) loc.get("desc"));
                        if (cat.get("desc") != null)
                            location
                                    .setCategory((String) cat.get("desc"));
                        else
                            location.setCategory("");

                        // A location with no coordinates, or coordinates that are not numeric, is
                        // skipped.
                        float lat, lon;
                        try {
                            // Float.parseFloat throws NullPointerException for a missing value and
                            // NumberFormatException for a non-numeric one; both are
                            // RuntimeExceptions and lead to the skip.
                            lat = Float.parseFloat((String) loc.get("latitude"));
                            lon = Float.parseFloat((String) loc.get("longitude"));
                        } catch (RuntimeException e) {
                            continue;
                        }

                        // Distance in metres from the fragment's centre point.
                        location.setDistance(getDistanceFromHere(lat, lon));

                        // The row's click target; a missing posCode is concatenated as the text
                        // null.
                        location.setUrl("campusm://uniloc?posCode=" + (String) loc.get("posCode"));

                        if (interruptHandler.interrupted) {
                            return null;
                        }

                        // Leaves out the location the screen is centred on, matched by its
                        // description. A location with no description is kept.
                        if (loc.get("desc") == null || !((String) loc.get("desc")).equals(locationName)) {

                            // A last check so an interrupted run posts no more rows.
                            if (interruptHandler.interrupted) {
                                return null;
                            }

                            // Each location goes to the UI thread through the handler, paired with
                            // this task, rather than touching the shared list from this background
                            // thread.
                            handler.post(new AddItemRunnable(SearchTask.this, location));
                        }
                    }
                }
            }

            // An interrupted run posts no sort.
            if (interruptHandler.interrupted) {
                return null;
            }

            // This sort is posted to the UI thread after the queued adds, and any exception is
            // only logged.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread, after the queued rows, with a comparator given this
                    // task.
                    if (locations.size() > 0) {
                        try {
                            Collections.sort(locations, new DistanceComparator(SearchTask.this));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // The result is always null and onPostExecute does not read it.
            return null;
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            super.onPostExecute((Void) aVoid);

            // An interrupted run does not refresh the adapter, but it still hides the progress
            // bar.
            if (!interruptHandler.interrupted) {
                adapter.notifyDataSetInvalidated();
            }
            progressBar.setVisibility(View.GONE);
        }
    }
}
