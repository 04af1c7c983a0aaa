/*
 * Shows which content sets have newer data available and lets the user start refreshing them.
 * onCreateView builds updateItems from pairs of timestamps in app.startupData, binds the list to a
 * DownloadListAdapter, and registers the fragment as an Observer of the three shared
 * DownloadingFlag objects in cmApp. A tap runs startUpdate on a background thread, which shows a
 * progress dialog on the UI thread and starts the matching service or resource thread. When a flag
 * notifies, update saves app state, dismisses the dialog through notifyUpdateFinished and rebuilds
 * the list. The updateFinished field and a saved "progressShowing" bundle entry let a recreated
 * fragment bring the dialog back and close it later.
 */
package com.pelnobex.campusm.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.DownloadListAdapter;
import com.pelnobex.campusm.object.DownloadingFlag;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

public class Downloads extends Fragment implements Observer {

	/**
	 * Descriptions sent with app.addHitToInsight when an update starts; startUpdate picks one in
	 * each branch that handles a tapped item.
	 */
	public static String mapHitDetail = "Updates - Maps";
	public static String locationHitDetail = "Updates - Content";
	public static String contentHitDetail = "Updates - Locations";
	public static String resourceHitDetail = "Updates - resource";
	private DownloadListAdapter listAdapter;
	private View rootView;
	cmApp app;
	private Handler handler;
	ProgressDialog progressDialog = null;
	// Used to determine when we should dismiss the progressDialog after a configuration change.
	private boolean updateFinished = false;
	/**
	 * Counts the restore poll's waiting time in 200 ms steps; it is compared against timeoutMillis
	 * to end the wait.
	 */
	private long elapsedMillis = 0L;
	private long timeoutMillis = 10000L; // 10 sec
	private Runnable downloadRunnable;

	/**
	 * The same list object is handed to listAdapter, so constructList changes it in place and the
	 * adapter only needs notifyDataSetChanged to show the new rows.
	 */
	private ArrayList<String> updateItems = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_downloads, null);
		handler = new Handler();

		// app must be set before constructList, because constructList reads app.startupData.
		app = (cmApp) getActivity().getApplication();
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(this.getString(R.string.lp_updates)));
		// build the list of update items
		constructList();

		listAdapter = new DownloadListAdapter(getActivity(), R.layout.griditem_genericrow, getActivity(), updateItems);
		ListView listView = (ListView) rootView.findViewById(R.id.lvList);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemClickListener);

		// If we are recovering from a recreate when the progress dialog was showing, reset it
		// and post a timer waiting for updateFinished = true
		if (savedInstanceState != null) {
			// The dialog is restored only when the saved value is true; a bundle without the key
			// defaults to false.
			if (savedInstanceState.getBoolean("progressShowing", false)) {
				showProgressDialog();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// If updateFinished never turns true, the check sees 0, 200, up to 9800
						// and reposts each time; the 51st run sees 10000 and dismisses the dialog,
						// about 10.2 s after creation.
						if (updateFinished || elapsedMillis >= timeoutMillis) {
							// dismiss progress dialog
							notifyUpdateFinished(Downloads.this);
						} else {
							// Still waiting...
							handler.postDelayed(this, 200L);
						}
						// The counter grows after the check, so the first run compares 0 against
						// the timeout.
						elapsedMillis += 200L;
					}
				}, 200L);
			}
		}


		// Register ourself as Observer
		cmApp.pgDownloading.addObserver(this);
		// Any of the three flags can trigger update, so the list refreshes when a map, location,
		// pocket guide or resource download changes state.
		cmApp.locDownloading.addObserver(this);
		cmApp.resourceDownloading.addObserver(this);
		
		
		return rootView;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Deregister ourself
		cmApp.pgDownloading.deleteObserver(this);
		cmApp.locDownloading.deleteObserver(this);
		cmApp.resourceDownloading.deleteObserver(this);
	}

	@Override
	public void onResume(){
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_updates)));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the progress dialog's state - shown/hidden
		boolean progressDialogShowing = false;
		// The flag is true only when a dialog exists and is on screen; a dismissed dialog saves
		// false.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialogShowing = true;
		}
		outState.putBoolean("progressShowing", progressDialogShowing);
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
			// position indexes updateItems directly, since it is the same list the adapter
			// displays.
			String item = updateItems.get(position);

			// is the item up-to-date?
			if (item.equals(DownloadListAdapter.UP_TO_DATE_KEY)) {
				return;
			}

			try {
				boolean isConnected = NetworkHelper.isNetworkConnected(getActivity());
				if (isConnected)
				{
					downloadRunnable = new Runnable() {
						@Override
							public void run() {
							startUpdate(Downloads.this, position);
						}
					};
					// startUpdate runs on this new thread, so any UI work it does, such as
					// showProgressDialog, has to go through runOnUiThread.
					Thread thread =  new Thread(null, downloadRunnable, "MagentoBackground");
					thread.start();
				}
				else
				{
					// When there is no connection, nothing is started and only the toast is shown.
					Toast.makeText(getActivity(), "Internet connection required to update", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Posted from update on the UI handler; it closes the dialog and redraws the current list
	 * contents.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			notifyUpdateFinished(Downloads.this);
			listAdapter.notifyDataSetChanged();
		}
	};

	// Update the list of things requiring an update
	public void constructList(){
		// Clearing first lets this run again after every download without duplicating rows.
		updateItems.clear();
		int itemsToUpdate = 0;
		
		Calendar cLastUpdated = DateHelper.getCalFromString(app.startupData.get("mapsLastUpdated"));
		// A set is listed only when its latest timestamp is strictly later than the stored one;
		// equal timestamps count as up to date.
		if (DateHelper.getCalFromString(app.startupData.get("latestMapsLastUpdated")).getTimeInMillis() > cLastUpdated.getTimeInMillis()) {
			updateItems.add(DataHelper.getDatabaseString(this.getString(R.string.lp_maps)));
			itemsToUpdate++;
		}
		cLastUpdated = DateHelper.getCalFromString(app.startupData.get("locationsLastUpdated"));
		if (DateHelper.getCalFromString(app.startupData.get("latestLocationsLastUpdated")).getTimeInMillis() > cLastUpdated.getTimeInMillis()) {
			updateItems.add(DataHelper.getDatabaseString(this.getString(R.string.lp_locations)));
			itemsToUpdate++;
		}
		cLastUpdated = DateHelper.getCalFromString(app.startupData.get("pocketGuideLastUpdated"));
		if (DateHelper.getCalFromString(app.startupData.get("latestPocketGuideLastUpdated")).getTimeInMillis() > cLastUpdated.getTimeInMillis()) {
			updateItems.add(DataHelper.getDatabaseString(this.getString(R.string.lp_pocketGuide)));
			itemsToUpdate++;
		}
		// Resources
		cLastUpdated = DateHelper.getCalFromString(app.startupData.get("currentResourcesLastUpdated"));
		// For resources the stored value is read from "currentResourcesLastUpdated" and the newer
		// one from "resourcesLastUpdated".
		if (DateHelper.getCalFromString(app.startupData.get("resourcesLastUpdated")).getTimeInMillis() > cLastUpdated.getTimeInMillis()) {
			updateItems.add(DataHelper.getDatabaseString(this.getString(R.string.lp_resources)));
			itemsToUpdate++;
			
		}

		// The list is never empty: if all four pairs are equal, it ends up as [UP_TO_DATE_KEY,
		// VIEW_PREVIOUS_UPDATES].
		if (itemsToUpdate == 0) {
			updateItems.add(DownloadListAdapter.UP_TO_DATE_KEY);
		}

		// This row is always last, whatever else is pending.
		updateItems.add(DownloadListAdapter.VIEW_PREVIOUS_UPDATES);
	}

	// Posts the dismissal of the progress dialog and marks the update as finished
	static void notifyUpdateFinished(Downloads downloads) {
		// The dismissal is queued on the handler, but updateFinished becomes true at once, before
		// the dialog is actually closed.
		downloads.handler.post(new DownloadsDismissRunnable(downloads));
		downloads.updateFinished = true;
	}

	/**
	 * Runs on the worker thread started by a tap; it compares the tapped row with the adapter's
	 * keys and starts the matching work.
	 */
	static void startUpdate(final Downloads downloadsParam, int position) {
		// The connection is checked again because some time may pass between the tap and this
		// thread running.
		if (NetworkHelper.isNetworkConnected(downloadsParam.getActivity())) {
			String item = downloadsParam.updateItems.get(position);
			
			if (item.equals(DownloadListAdapter.LASTDOWNLOAD_MAPS_KEY)) {
				// The work starts only when the flag checked here is not already set, so a tap
				// during a running download does nothing.
				if (!cmApp.locDownloading.isDownloading()) {
					downloadsParam.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadsParam.showProgressDialog();
						}
					});
					downloadsParam.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, mapHitDetail);
					downloadsParam.app.startLocationUpdateService();
				}
			}
			else if (item.equals(DownloadListAdapter.LASTDOWNLOAD_LOCATION_KEY)) {
				if (!cmApp.locDownloading.isDownloading()) {
					downloadsParam.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadsParam.showProgressDialog();
						}
					});
					downloadsParam.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, locationHitDetail);
					downloadsParam.app.startLocationUpdateService();
				}
			}
			else if (item.equals(DownloadListAdapter.LASTDOWNLOAD_POCKETGUIDE_KEY)) {
				if (!cmApp.pgDownloading.isDownloading()) {
					downloadsParam.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadsParam.showProgressDialog();
						}
					});
					downloadsParam.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, contentHitDetail);
					downloadsParam.app.startPocketGuideUpdateService();
				}
			}
			else if (item.equals(DownloadListAdapter.LASTDOWNLOAD_RESOURCES_KEY)) {
				if (!cmApp.resourceDownloading.isDownloading()) {
					downloadsParam.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							downloadsParam.showProgressDialog();
						}
					});
					downloadsParam.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, resourceHitDetail);
					// Resources are fetched on their own thread through DownloadsResourcesRunnable
					// instead of an app service.
					Thread downloadThread = new Thread(new DownloadsResourcesRunnable(downloadsParam));
					downloadThread.start();
				}
			}
			else if (item.equals(DownloadListAdapter.VIEW_PREVIOUS_UPDATES)) {
				// Any exception from navigating is swallowed, so a failed navigation leaves this
				// screen unchanged.
				try {
					((FragmentHolder) downloadsParam.getActivity()).navigate(28, new Bundle());
				} catch (Exception e) {

				}
			}
		}
	}

	// Set our observer to shut off the spinner.
	@Override
	public void update(Observable observable, Object data) {
		// Save the persisted state
		app.saveState();
		// Handler should run on UI thread
		handler.post(refreshRunnable);
		// constructList changes updateItems, so it runs on the UI thread, where the ListView reads
		// the list.
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				constructList();
				listAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Holds the fragment only weakly, so a queued dismissal does not keep a destroyed fragment
	 * alive.
	 */
	private static class DownloadsDismissRunnable implements Runnable {
		private WeakReference<Downloads> downloadsRef;

		public DownloadsDismissRunnable(Downloads downloadsRefParam) {
			downloadsRef = new WeakReference<Downloads>(downloadsRefParam);
		}
		@Override
		public void run() {
			Downloads downloads = downloadsRef.get();
			// It does nothing if the fragment has been collected or there is no dialog; setting
			// the field to null then makes onSaveInstanceState record it as hidden.
			if (downloads != null && downloads.progressDialog != null) {
				downloads.progressDialog.dismiss();
				downloads.progressDialog = null;
			}
		}
	};

	/**
	 * Must run on the UI thread, which is why startUpdate wraps its calls in runOnUiThread; any
	 * existing dialog is closed first, so only one is ever on screen, and the final true makes it
	 * indeterminate.
	 */
	final void showProgressDialog() {
		// if a progressDialog already exists, dismiss it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = ProgressDialog.show(getActivity(), DataHelper.getDatabaseString(this.getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(this.getString(R.string.lp_updating_canTakeFewMoments)), true);
	}

	private static class DownloadsResourcesRunnable implements Runnable {
		private WeakReference<Downloads> downloadsRef;

		public DownloadsResourcesRunnable(Downloads downloadsRefParam) {
			downloadsRef = new WeakReference<Downloads>(downloadsRefParam);
		}
		@Override
		public void run() {
			Downloads downloads = downloadsRef.get();

			// Loads startupData from the database helper when the app has none in memory yet.
			if (downloads.app.startupData == null) {
				downloads.app.startupData = downloads.app.dh.getStartupData(downloads.app.profileId);
			}
			if(cmApp.resourceDownloading == null){
				cmApp.resourceDownloading = new DownloadingFlag();
			}
			// The flag is set for the duration of the fetch and cleared afterwards, even if the
			// fetch throws, because the catch swallows the exception.
			if (!cmApp.resourceDownloading.isDownloading()) {
		    	cmApp.resourceDownloading.setDownloading(true);
				try {
					// cmApp.getResources refreshes the resource list (it clears the flag when done).
					downloads.app.getResources(downloads.getActivity());
					String displayAhead = downloads.app.startupData.get("resourceDisplayAhead");
					String cacheDebug = downloads.app.startupData.get("cacheDebug");
					boolean cacheDebugBool = false;
					if (cacheDebug.equalsIgnoreCase("true")) {
						cacheDebugBool = true;
					}
					// Grab all resources
					String resourceTags = null;
					if (displayAhead.compareTo("false") == 0) {
						resourceTags = "-1";
					}
					if (displayAhead == null) {
						displayAhead = "7";
					} else {
						displayAhead = "-1";
					}
				} catch (Exception e) {

				}
				// getResources leaves the flag set when there is nothing to fetch or it fails.
				cmApp.resourceDownloading.setDownloading(false);
				// Setting this lets the restore poll in onCreateView close a dialog that was
				// restored after a configuration change.
				downloads.updateFinished = true;
			}
		}
	};
}
