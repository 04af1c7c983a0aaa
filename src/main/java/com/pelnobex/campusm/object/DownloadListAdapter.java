/*
 * Renders a list of content labels plus two special rows. getView picks a layout by comparing each
 * label with the translated up-to-date and view-previous-updates texts. Any other label gets a
 * download row with its title, a spinner while its content set is downloading, and its last update
 * time. Those times are read once in the constructor from the app's startupData and looked up per
 * row by label, so every ordinary row must carry one of the four LASTDOWNLOAD keys.
 */
package com.pelnobex.campusm.object;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DownloadListAdapter extends ArrayAdapter<String> {
    /**
     * Keys are translated through DataHelper.getDatabaseString when the class loads, so row labels
     * must be these same strings for the equality checks in getView to match.
     */
    public static final String LASTDOWNLOAD_MAPS_KEY = DataHelper.getDatabaseString("Maps");
    public static final String LASTDOWNLOAD_LOCATION_KEY = DataHelper.getDatabaseString("Locations");
    public static final String LASTDOWNLOAD_POCKETGUIDE_KEY = DataHelper.getDatabaseString("PocketGuide");
    public static final String LASTDOWNLOAD_RESOURCES_KEY = DataHelper.getDatabaseString("Resources");

    public static final String UP_TO_DATE_KEY = DataHelper.getDatabaseString("App is up to date");
    public static final String VIEW_PREVIOUS_UPDATES = DataHelper.getDatabaseString("View Previous Updates");
    private ArrayList<String> items;
    /**
     * Maps each content label to its last update time; it is filled once in the constructor and
     * not refreshed while the adapter lives.
     */
    private HashMap<String, Calendar> lastDownloadTimes = new HashMap<String, Calendar>();
    /**
     * Static and reassigned by every new adapter, so all instances use the inflater of the most
     * recently constructed one.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    private cmApp app;
    
    public DownloadListAdapter(Context context, int textViewResourceId, Activity activity, ArrayList<String> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        app = (cmApp) this.activity.getApplication();

        // Each label is paired with its startupData entry, parsed by DateHelper.getCalFromString.
        lastDownloadTimes.put(LASTDOWNLOAD_MAPS_KEY, DateHelper.getCalFromString(app.startupData.get("latestMapsLastUpdated")));
        lastDownloadTimes.put(LASTDOWNLOAD_LOCATION_KEY, DateHelper.getCalFromString(app.startupData.get("latestLocationsLastUpdated")));
        lastDownloadTimes.put(LASTDOWNLOAD_POCKETGUIDE_KEY, DateHelper.getCalFromString(app.startupData.get("latestPocketGuideLastUpdated")));
        lastDownloadTimes.put(LASTDOWNLOAD_RESOURCES_KEY, DateHelper.getCalFromString(app.startupData.get("resourcesLastUpdated")));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is not reused: each call inflates a fresh row, so the view always matches
        // the row's type.
        View vi = convertView;

        // Matching is by string content, so any label equal to one of these two texts is drawn as
        // a special row.
        if (items.get(position).equals(UP_TO_DATE_KEY)) {
            vi = inflater.inflate(R.layout.listitem_up_to_date, null);
            TextView up_to_date = (TextView) vi.findViewById(R.id.up_to_date);
            up_to_date.setText(UP_TO_DATE_KEY);
            // The up-to-date row is informational and is marked not clickable.
            vi.setClickable(false);
        } else if (items.get(position).equals(VIEW_PREVIOUS_UPDATES)) {
            vi = inflater.inflate(R.layout.listitem_view_previous_update, null);
            TextView view_pre_update = (TextView) vi.findViewById(R.id.view_pre_update);
            view_pre_update.setText(VIEW_PREVIOUS_UPDATES);
        } else {

            vi = inflater.inflate(R.layout.listitem_download, null);
            TextView tvTitle = (TextView) vi.findViewById(R.id.tvTitle);
            TextView tvVersion = (TextView) vi.findViewById(R.id.tvVersion);
            ImageView btnIcon = (ImageView) vi.findViewById(R.id.ibIcon);
            ProgressBar progressBar = (ProgressBar) vi.findViewById(R.id.spinner);

            // Maps and Locations rows both follow cmApp.locDownloading; any label not matched
            // earlier falls to the resources flag.
            if (items.get(position).equals(LASTDOWNLOAD_MAPS_KEY)) {
                if (cmApp.locDownloading.isDownloading()) {
                    // The icon is swapped for the spinner only while downloading; otherwise the
                    // freshly inflated layout's own visibilities apply.
                    btnIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position).equals(LASTDOWNLOAD_LOCATION_KEY)) {
                if (cmApp.locDownloading.isDownloading()) {
                    btnIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else if (items.get(position).equals(LASTDOWNLOAD_POCKETGUIDE_KEY)) {
                if (cmApp.pgDownloading.isDownloading()) {
                    btnIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (cmApp.resourceDownloading.isDownloading()) {
                    btnIcon.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            tvTitle.setText(items.get(position));
            // For the Maps row this shows the version label followed by latestMapsLastUpdated,
            // formatted by app.getDateFormat with the timeDateFormat key. A label with no entry in
            // lastDownloadTimes makes get return null, and this line throws.
            tvVersion.setText(DataHelper.getDatabaseString(app.getString(R.string.lp_version)) + app.getDateFormat("timeDateFormat",lastDownloadTimes.get(items.get(position)).getTime(), activity.getBaseContext()));
        }

        return vi;
    }
}
