package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.QRButtonActioner;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.dialog.NFCQRMultipleChoiceDialog;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.recent.PositionActionLocation;
import com.pelnobex.campusm.recent.RecentTouchPoint;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Touch-points page of the UnderMenu pager: a button that scans a QR code (the activity gets the
 * result, request 900) and the touch points recently opened in the current profile, newest first.
 * Tapping one performs its position action, or lets the user pick when it has several.
 */
public class TouchPoints extends Fragment {

	private View rootView;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private Handler handler;
	private GridAdapter gridAdapter;
	private ArrayList<PositionActionLocation> touchPoints = new ArrayList<PositionActionLocation>();
	cmApp app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_touchpoints, null);
		this.inflater = inflater;
		app = (cmApp) getActivity().getApplication();
		handler = new Handler();
		imageLoader = new ImageLoader(getActivity(), 100);

		Button scanButton = (Button) rootView.findViewById(R.id.btnScanQR);
		scanButton.setText(DataHelper.getDatabaseString(getString(R.string.lp_scan_qr_code)));
		scanButton.setOnClickListener(new QRButtonActioner(getActivity()));

		GridView gridView = (GridView) rootView.findViewById(R.id.gvItems);
		gridAdapter = new GridAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTouchPoint(touchPoints.get(position));
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Touch points opened while this page was away (NFC, QR) show up on return.
		refreshItems();
	}

	private void refreshItems() {
		ArrayList<RecentTouchPoint> recent = app.recentManager.getRecentTouchPointByProfileID(app.profileId);
		// Stored oldest first.
		Collections.reverse(recent);
		touchPoints = new ArrayList<PositionActionLocation>();
		for (RecentTouchPoint point : recent) {
			PositionActionLocation location = app.dh.getPositionActionLocationByLocRef(point.getLocRef());
			// A location without a stored description is listed under its reference.
			if (location == null) {
				location = new PositionActionLocation();
				location.setLocRef(point.getLocRef());
				location.setDesc(point.getLocRef());
			}
			touchPoints.add(location);
		}
		gridAdapter.notifyDataSetChanged();

		TextView emptyView = (TextView) rootView.findViewById(R.id.tvEmpty);
		if (touchPoints.size() <= 0) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_no_recent_items)));
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	private void openTouchPoint(PositionActionLocation location) {
		ArrayList<HashMap<String, String>> actions = app.dh.getPositionActionByLocRef(app.profileId, location.getLocRef());
		ActionBroker broker = new ActionBroker(getActivity());
		ArrayList<ActionBroker.ActionInstance> instances = new ArrayList<ActionBroker.ActionInstance>();
		for (HashMap<String, String> row : actions) {
			ActionBroker.ActionInstance instance = broker.parseUrlAction(row.get("url"));
			if (instance != null) {
				instance.setDescription(row.get("description"));
				instances.add(instance);
			}
		}

		if (instances.size() == 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle(location.getDesc())
					.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_noneToDisplay)))
					.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), new DismissClickListener(this))
					.show();
		} else if (instances.size() == 1) {
			((FragmentHolder) getActivity()).performAction(instances.get(0));
		} else {
			NFCQRMultipleChoiceDialog dialog = new NFCQRMultipleChoiceDialog();
			dialog.setItems(instances);
			// The dialog ignores taps until a listener is set; it then performs the picked action
			// itself.
			dialog.setListener(new NFCQRMultipleChoiceDialog.OnActionSelectedListener() {
				@Override
				public void onActionSelected(ActionBroker.ActionInstance action) {
					((FragmentHolder) getActivity()).performAction(action);
				}
			});
			dialog.show(getChildFragmentManager(), "_NFCQRPICKER");
		}
	}

	private class GridItemHolder {
		public ImageView icon;
		public TextView title;
	}

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return touchPoints.size();
		}

		@Override
		public Object getItem(int position) {
			return touchPoints.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PositionActionLocation location = touchPoints.get(position);
			View itemView;
			final GridItemHolder holder;

			if (convertView == null) {
				holder = new GridItemHolder();
				itemView = inflater.inflate(R.layout.griditem_sidebar, null);
				holder.icon = (ImageView) itemView.findViewById(R.id.ivImage);
				holder.title = (TextView) itemView.findViewById(R.id.tvTitle);
				itemView.setTag(holder);
			} else {
				holder = (GridItemHolder) convertView.getTag();
				itemView = convertView;
			}

			holder.title.setText(location.getDesc());
			holder.icon.setTag(location.getLocRef());

			if (location.getImg() != null && !location.getImg().isEmpty()) {
				holder.icon.setImageResource(R.drawable.recents_item_placeholder);
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap = imageLoader.LoadImage(location.getImg(), 100);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The cell may have been reused for another touch point meanwhile.
								if (location.getLocRef().equals(holder.icon.getTag())) {
									holder.icon.setImageBitmap(bitmap);
								}
							}
						});
					}
				}).start();
			} else {
				holder.icon.setImageResource(R.drawable.recents_item_placeholder);
			}
			return itemView;
		}
	}
}
