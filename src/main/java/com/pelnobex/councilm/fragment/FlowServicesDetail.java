/*
 * Shows the push-notification settings for one flow as a list of rows: a "Push Notification"
 * header, a receive-notification checkbox and, for the BINS component only, a selected-address
 * header and address row. The flow component and id come from the fragment arguments, and a
 * FlowServicePushNotifications helper built for that id supplies the address and acts on user
 * input. Tapping the change-address button registers this fragment as the DialogCallback, so the
 * helper can later call setPostcode to swap in the new address. Unticking the checkbox switches
 * the service off and leaves the screen.
 */
package com.pelnobex.councilm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.DialogCallback;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;

import java.util.ArrayList;

public class FlowServicesDetail extends Fragment implements DialogCallback {
	private ListView listView;

	private LayoutInflater inflater;
	private DetailAdapter adapter;
	private ArrayList<DetailItem> items;

	FlowServicePushNotifications pushNotifications;
	String flowComponent;
	String flowId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_flow_service_list, container, false);//service view

		adapter = new DetailAdapter();

		listView = (ListView) root.findViewById(R.id.lvList);

		this.inflater = inflater;

		// The arguments must be present and hold "flowcomponent", or the contentEquals check below
		// throws a NullPointerException.
		Bundle bundle = getArguments();
		flowComponent = bundle.getString("flowcomponent");
		flowId = bundle.getString("flowid");
		boolean isJobs = bundle.getBoolean("isJob");

		items = new ArrayList<DetailItem>();

		items.add(new HeaderItem("Push Notification"));
		items.add(new PushItem());


		// Built before the BINS branch because getAddress is read from it there.
		pushNotifications = new FlowServicePushNotifications(getActivity(),getFragmentManager(),flowId);

		// The match is case-sensitive, unlike the equalsIgnoreCase checks in FlowServicesList.
		if (flowComponent.contentEquals("BINS")) {//item with address and change button
			items.add(new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_selected_address))));

			String[] addressArray = pushNotifications.getAddress();
			// Only element 0 of the returned array is shown, so the helper must return at least
			// one element.
			items.add(new AddressItem(addressArray[0]));
		}

		listView.setAdapter(adapter);

		return root;
	}


	/*
	* use as part of the callback - allows the getting the address and refreshing the view
	* */
	@Override
	public void setPostcode() {
		String[] addressArray = pushNotifications.getAddress();

		// Drops the last row and appends a fresh one; in a BINS list (header, checkbox, header,
		// address) the last row is the AddressItem.
		items.remove(items.size() - 1);
		items.add(new AddressItem(addressArray[0]));

		adapter.notifyDataSetChanged();

	}

	/**
	 * Each row kind reports its view type and builds or rebinds its own view; DetailAdapter only
	 * delegates to these two methods.
	 */
	private abstract class DetailItem {
		public abstract int getViewType();
		public abstract View bindView(LayoutInflater inflater, View convertView);
	}

	private class AddressItem extends DetailItem {
		String address;

		public AddressItem(String address) {
			this.address = address;
		}

		@Override
		public int getViewType() {
			// Types must stay in 0..2 to match getViewTypeCount, which returns 3.
			return 0;
		}

		private class AddressHolder {
			public TextView address;
			public Button changeButton;
		}

		@Override
		public View bindView(LayoutInflater inflater, View convertView) {
			View view;
			AddressHolder holder = null;

			// ListView passes back only views of the same type, so a recycled view's tag always
			// holds an AddressHolder.
			if (convertView == null) {
				holder = new AddressHolder();
				view = inflater.inflate(R.layout.listitem_report_address, null);
				holder.address = (TextView) view.findViewById(R.id.tvAddress);
				holder.changeButton = (Button) view.findViewById(R.id.bChangeAddress);

				// Attached once per inflated view; it reads only fragment fields, so it still
				// works when the view is reused for another address row.
				holder.changeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pushNotifications.passInterface(FlowServicesDetail.this);

						// Passes true as the last argument, where the checkbox path passes false.
						pushNotifications.tickbox(flowComponent,pushNotifications.getStartupFlow(),pushNotifications.getFlowPos(),true);

					}
				});

				view.setTag(holder);
			} else {
				holder = (AddressHolder) convertView.getTag();
				view = convertView;
			}

			// Set on every bind because a recycled view may still show an older address.
			holder.address.setText(address);

			return view;
		}
	}

	private class HeaderItem extends DetailItem {
		String text;

		public HeaderItem(String text) {
			this.text = text;
		}

		@Override
		public int getViewType() {
			return 1;
		}

		private class HeaderHolder {
			public TextView title;
		}

		@Override
		public View bindView(LayoutInflater inflater, View convertView) {
			View view;
			HeaderHolder holder = null;

			if (convertView == null) {
				holder = new HeaderHolder();
				view = inflater.inflate(R.layout.listitem_reportit_header, null);
				holder.title = (TextView) view.findViewById(R.id.tvTitle);
				view.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
				view = convertView;
			}

			holder.title.setText(text);
			return view;
		}
	}

	private class PushItem extends DetailItem {

		@Override
		public int getViewType() {
			return 2;
		}

		private class CheckHolder {
			public CheckBox checkBox;
		}

		@Override
		public View bindView(LayoutInflater inflater, View convertView) {
			View view;
			CheckHolder holder = null;

			if (convertView == null) {
				holder = new CheckHolder();
				view = inflater.inflate(R.layout.listitem_startupflow_item, null);
				TextView title = (TextView) view.findViewById(R.id.tvTitle);
				title.setText(DataHelper.getDatabaseString(getString(R.string.lp_receive_notification)));
				holder.checkBox = (CheckBox) view.findViewById(R.id.cbPush);
				// Starts ticked only when the view is first inflated; rebinding a recycled view
				// does not reset it.
				holder.checkBox.setChecked(true);
				view.setTag(holder);



				// Added after setChecked(true), so that initial tick does not trigger tickbox.
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							pushNotifications.tickbox(flowComponent,pushNotifications.getStartupFlow(),pushNotifications.getFlowPos(),false);
						} else {
							pushNotifications.switchoffservice();
							getActivity().onBackPressed();
						}
					}
				});
			} else {
				view = convertView;
				holder = (CheckHolder) convertView.getTag();
			}


			return view;
		}
	}

	private class DetailAdapter extends BaseAdapter {

		@Override
		public int getViewTypeCount() {
			return 3;
		}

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
		public int getItemViewType(int position) {
			return items.get(position).getViewType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DetailItem item = items.get(position);
			return item.bindView(inflater, convertView);
		}
	}
}
