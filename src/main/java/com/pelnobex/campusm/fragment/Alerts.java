/*
 * Shows stored alerts in a list. Its multi-select action mode toggles select all, deletes checked
 * alerts and titles itself with the checked count. The fragment's alerts list is the single source
 * the inner adapter reads on every call, so replacing or trimming it and then notifying the
 * adapter is how the view updates. Tapping a row hands the alert to the holder activity for the
 * detail screen, and deletion runs on a background thread only when online. An update listener
 * registered in onResume and removed in onPause reloads alerts from the database on the main
 * thread.
 */
package com.pelnobex.campusm.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Alerts extends Fragment {
	/**
	 * Backing list for the adapter and for the click and delete handlers; ListView positions index
	 * straight into it.
	 */
	private ArrayList<Alert> alerts;
	private AlertAdapter adapter;
	private ListView listView;
	private LayoutInflater layoutInflater;
	cmApp app;
	private View rootView;
	/**
	 * Initial labels; onCreateView replaces all three, and the action-menu handler matches item
	 * titles against these fields.
	 */
	private String selectAllLabel = DataHelper.getDatabaseString("Select all");
	private String unselectAllLabel = DataHelper.getDatabaseString("Unselect all");

	private String deleteLabel = DataHelper.getDatabaseString("Delete");

	public Alerts() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_alerts, null);
		layoutInflater = inflater;

		app = (cmApp) (this.getActivity().getApplication());

		selectAllLabel = DataHelper.getDatabaseString(getContext(), R.string.lp_select_all);
		unselectAllLabel = DataHelper.getDatabaseString(getContext(), R.string.lp_unselectAll);
		deleteLabel = DataHelper.getDatabaseString(getContext(), R.string.lp_delete);

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,DataHelper.getDatabaseString(getString(R.string.lp_alerts)));

		// Loaded before the adapter is created, so the adapter's first getCount sees this list.
		alerts = app.dh.getAlerts(null);

		adapter = new AlertAdapter();
		listView = (ListView) rootView.findViewById(R.id.lvList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(itemClickListener);
		// Multiple-modal mode starts the action mode on long-press; the listener below supplies
		// its menu and title.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Menu items are told apart by their title label rather than by the ids 1 and 2
				// given in the menu.
				if (item.getTitle() == unselectAllLabel) {
					SparseBooleanArray checkStates = listView.getCheckedItemPositions();
					for (int i = 0; i < listView.getCount(); i++) {
						if (checkStates.get(i) == true) {
							listView.setItemChecked(i, false);
						}
					}
				} else if (item.getTitle() == selectAllLabel) {
					for (int i = 0; i < listView.getCount(); i++) {
						listView.setItemChecked(i, true);
					}
				} else if (item.getTitle() == deleteLabel) {
					SparseBooleanArray checkStates = listView.getCheckedItemPositions();
					ArrayList<Alert> alertsToDelete = new ArrayList<>();
					for (int i = 0; i < listView.getCount(); i++) {
						if (checkStates.get(i) == true) {
							alertsToDelete.add(alerts.get(i));
						}
					}
					// Starts the background removal, or shows the offline dialog, before the local
					// list is trimmed.
					Alerts.deleteSelectedAlerts(Alerts.this, alertsToDelete);
					// Checked alerts are gathered first and then removed by object, so a removal
					// never shifts the positions still being read.
					for (Alert alert : alertsToDelete) {
						alerts.remove(alert);
					}
					adapter.notifyDataSetChanged();
					// Finishing the mode clears the checks and closes the contextual bar.
					mode.finish();
				}
				listView.invalidate();
				return true;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				menu.clear();
				// When every row is checked the toggle offers Unselect all, otherwise Select all;
				// with 2 of 5 checked it shows Select all.
				menu.add(0, 1, 0, (listView.getCheckedItemCount() == listView.getCount() ? unselectAllLabel : selectAllLabel));
				menu.add(0, 2, 0, deleteLabel);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {

			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// Title is the count plus the localized word, such as "3 selected"; invalidate
				// makes the mode call onPrepareActionMode so the toggle label follows the count.
				mode.setTitle(new StringBuilder().append("").append(listView.getCheckedItemCount()).append(" ").append(DataHelper.getDatabaseString(getContext(), R.string.lp_selected)).toString());
				mode.invalidate();

			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Rebuilt on every invalidate so the toggle label matches the current checked
				// count.
				menu.clear();
				menu.add(0, 1, 0, (listView.getCheckedItemCount() == listView.getCount() ? unselectAllLabel : selectAllLabel));
				menu.add(0, 2, 0, deleteLabel);
				return true;
			}
		});

		// Shown whenever the adapter reports zero alerts, including after the last one is deleted.
		TextView emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		listView.setEmptyView(emptyView);
		emptyView.setText(DataHelper.getDatabaseString(this.getString(R.string.lp_noAlerts)));

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,DataHelper.getDatabaseString(this.getString(R.string.lp_alerts)));

		return rootView;
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Bundle args = new Bundle();
			// The alert is passed as a Serializable under the "alert" key, which AlertsDetail
			// reads back in onCreateView.
			args.putSerializable("alert", alerts.get(position));
			((FragmentHolder) getActivity()).navigate(15, args);
		}
	};

	/**
	 * Static helper that takes the fragment explicitly. Automated UI exercisers never delete
	 * anything, and without a connection it only shows the not-connected dialog.
	 */
	static void deleteSelectedAlerts(Alerts cl, ArrayList al) {
		if (!ActivityManager.isUserAMonkey()) {
			if (NetworkHelper.isNetworkConnected(cl.getActivity())) {
				cl.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "DeleteAlert");
				FragmentHolder fh =  (FragmentHolder)cl.getActivity();
				Runnable deleteRunnable = new RemoveAlertsRunnable(cl, al, fh);
				// Removal runs on a named background thread through RemoveAlertsRunnable, which
				// gets the fragment, the selection and the holder activity.
				new Thread(null, deleteRunnable, "DeleteAlertBackground").start();
			} else {
				new AlertDialog.Builder(cl.getActivity()).setTitle(DataHelper.getDatabaseString(cl.getString(R.string.lp_not_connected))).setMessage(DataHelper.getDatabaseString(cl.getString(R.string.lp_mustBe_connectedtoInternet_toDeleteAlerts)))
					.setPositiveButton(DataHelper.getDatabaseString(cl.getString(R.string.lp_OK)), null).show();
			}
		} else {
			Dbg.e("ALERTS", "User is a UI Monkey. Do not delete alert.");
		}
	}

	public class AlertAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return alerts.size();
		}

		@Override
		public Object getItem(int position) {
			return alerts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so an alert's id changes when rows above it are removed.
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {

			AlertViewHolder holder = null;
			Alert alert = null;

			alert = alerts.get(position);

			// View Holder Pattern used to optimize list
			if (row == null) {
				holder = new AlertViewHolder();
				row = layoutInflater.inflate(R.layout.listitem_alert, null);
				holder.titleView = (com.pelnobex.campusm.control.TextView) row.findViewById(R.id.tvTitle);
				holder.dateView = (com.pelnobex.campusm.control.TextView) row.findViewById(R.id.tvDate);
				holder.imageView = (ImageView) row.findViewById(R.id.ivImage);
				row.setTag(holder);
			} else {
				holder = (AlertViewHolder) row.getTag();
			}

			holder.titleView.setText(alert.getTitle());
			// The date string is parsed with its time zone into a Calendar, then formatted with
			// the app's timeDateFormat setting.
			Calendar mCal = DateHelper.getCalFromStringIncludeTimeZone(alert.getFormattedDate());
			Date date = new Date(mCal.getTimeInMillis());
			String formattedDate = app.getDateFormat("timeDateFormat", date, getActivity().getBaseContext());
			holder.dateView.setText(formattedDate);
			// Both branches set style, colors and icon because a recycled row keeps whatever
			// styling the previous alert gave it.
			if (alert.isRead()) {
				// Passing the current typeface keeps the font family and changes only the style.
				holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.ITALIC);
				holder.titleView.setTextColor(getResources().getColor(R.color.grey_middark));
				holder.dateView.setTextColor(getResources().getColor(R.color.grey_middark));
				holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert_read));
			} else {
				holder.titleView.setTypeface(holder.titleView.getTypeface(), Typeface.BOLD);
				holder.titleView.setTextColor(getResources().getColor(R.color.black));
				holder.dateView.setTextColor(getResources().getColor(R.color.black));
				holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_alert_unread));
			}

			return row;
		}

		private class AlertViewHolder {
			public com.pelnobex.campusm.control.TextView titleView;
			public com.pelnobex.campusm.control.TextView dateView;
			public ImageView imageView;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the update listener so updates stop reloading the list while the fragment is
		// paused.
		app.removeAlertListListener();
		// Switching to no-choice mode ends any open action mode; onResume restores multi-select.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		app.doRefreshUpdateAlertsCount();
		((FragmentHolder) getActivity()).supportInvalidateOptionsMenu();

	}

	@Override
	public void onResume() {
		super.onResume();
		app.setAlertListUpdateListener(new AlertUpdateListener() {

			public void onAlertUpdate() {
				// Posting to the main looper keeps the list swap and the adapter notification on
				// the UI thread, whatever thread delivers the update.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Dbg.i("ALERTS", "onAlertUpdate called");
						// Reassigning the field is enough because the adapter reads alerts on
						// every call.
						alerts = app.dh.getAlerts(null);
						refreshList();
						// Clear notifications when the alerts screen is displayed
						NotificationManager mNotificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
						if (mNotificationManager != null) {
							mNotificationManager.cancelAll();
						}
					}
				});

			}
		});
		// Redraws in case the list changed while the fragment was paused.
		adapter.notifyDataSetChanged();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		if (this.getActivity() instanceof FragmentHolder) {
			((FragmentHolder) this.getActivity()).refreshAlerts();
		}
		((FragmentHolder) this.getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(this.getString(R.string.lp_alerts)));
	}

	/**
	 * Only notifies the adapter; callers must already have changed alerts.
	 */
	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

}
