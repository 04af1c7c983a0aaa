/*
 * Shows a list screen for a flow's schools. From top to bottom it holds a header with a
 * push-notification checkbox, a "selected schools" section with a removable row per school, and an
 * add-school button. ServiceAdapter hands each row to its ListItem, which inflates or reuses a
 * view. Removing a school updates both the data helper and the list, and adding one opens
 * SchoolDialog with the first flow service's URL and credentials. The inflater, items, adapter and
 * pushNotifications are all set in onCreateView, and the rows rely on them.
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

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.SchoolDialog;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.School;

import java.util.ArrayList;

public class FlowServiceDetailForSchool extends Fragment {
	/**
	 * The list view found in onCreateView.
	 */
	ListView listView;
	/**
	 * The adapter set on listView.
	 */
	ServiceAdapter adapter;
	/**
	 * Rows in display order, which is also the adapter's position order.
	 */
	ArrayList<ListItem> items;
	/**
	 * Saved in onCreateView so that getView can pass it to each row.
	 */
	LayoutInflater inflater;
	/**
	 * Built from the activity, fragment manager and flowId, and used by the checkbox and
	 * add-school rows.
	 */
	FlowServicePushNotifications pushNotifications;
	/**
	 * Read from the "flowid" argument.
	 */
	String flowId;
	/**
	 * Read from the "flowcomponent" argument and passed to tickbox when the checkbox is ticked.
	 */
	String flowComponent;
	/**
	 * The "selected schools" header, which is kept in this field even when it is not added to the
	 * list.
	 */
	HeaderItem headerItem;


	/**
	 * One list row, which builds its own view and reports its recycling type.
	 */
	private abstract class ListItem {
        public abstract View bindView(LayoutInflater inflater, View convertView);
        public abstract int getViewType();
    }

	class HeaderItem extends ListItem {
		String text;
        public HeaderItem(String text) {
        	this.text = text;
        }

        /**
         * Caches the title view on the row's tag so recycled headers skip the lookup.
         */
        private class HeaderViewHolder {
            public TextView titleView;
		}

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {
            HeaderViewHolder viewHolder;
            View view;
            if (convertView == null) {
                viewHolder = new HeaderViewHolder();
                view = inflater.inflate(R.layout.listitem_reportit_header, null);
                viewHolder.titleView = (TextView) view.findViewById(R.id.tvTitle);
                view.setTag(viewHolder);
            } else {
                viewHolder = (HeaderViewHolder) convertView.getTag();
                // A recycled view without a tag holder cannot be cast, so it is replaced by a
                // fresh inflation.
                if (viewHolder == null) {
                    // Recycled view without a holder: inflate a fresh header
                    viewHolder = new HeaderViewHolder();
                    view = inflater.inflate(R.layout.listitem_reportit_header, null);
                    viewHolder.titleView = (TextView) view.findViewById(R.id.tvTitle);
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                }
            }
            viewHolder.titleView.setText(text);
            return view;
        }

        @Override
        public int getViewType() {
            // Headers have their own type, so ListView only recycles header views into header
            // rows.
            return 1;
		}
    }

	class SchoolItem extends ListItem {
		private School school;
        public SchoolItem(School school) {
        	this.school = school;
        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {
            // The title is set from the school's name on every bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_school_address_item, null);
            }
            TextView titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            // SchoolItem shares type 0 with AddSchoolItem, so a recycled view may be the
            // add-button layout. If that view has no tvTitle, a school row is inflated instead.
            if (titleView == null) {
                // Recycled view of another layout: inflate the school row
                convertView = inflater.inflate(R.layout.listitem_school_address_item, null);
                titleView = (TextView) convertView.findViewById(R.id.tvTitle);
            }
            titleView.setText(school.getName());
            ((Button) convertView.findViewById(R.id.removeSchool)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((cmApp) getActivity().getApplication()).dh.removeFlowSchool(school);
                    // ListItem does not override equals, so this removes the row by identity. The
                    // header stays in the list even after the last school is gone.
                    items.remove(SchoolItem.this);
                    adapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public int getViewType() {
            return 0;
		}
    }

	class ServiceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
		}

        @Override
        public Object getItem(int position) {
            return items.get(position);
		}

		@Override
		public int getViewTypeCount() {
            // Covers the three types that rows return: 0, 1 and 2.
            return 3;
		}

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
		}

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a school is removed.
            return position;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return items.get(position).bindView(inflater, convertView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_service_list, container, false);
       	// The adapter reads items, so it is only attached after the list has been filled.
       	adapter = new ServiceAdapter();
		listView = (ListView) view.findViewById(R.id.lvList);
		this.inflater=inflater;
		items = new ArrayList<>();
		items.add(new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_push_notification))));
		items.add(new PushItem());

		final ArrayList<School> schools = ((cmApp) getActivity().getApplication()).dh.getFlowSchools();
		headerItem = new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_SELECTED_SCHOOLS)));
        // The header and the school rows are added only when at least one school is stored.
        if (schools.size() > 0) {
			items.add(headerItem);
			for (School school : schools)
				items.add(new SchoolItem(school));
		}
		items.add(new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_SELECT_YOUR_SCHOOLS_FROM_LIST))));
		items.add(new AddSchoolItem());

		Bundle args = getArguments();
		// Arguments must be set, because a null bundle would throw here.
		flowComponent = args.getString("flowcomponent");
		flowId = args.getString("flowid");

		// Built before the adapter is attached, so every row click finds it ready.
		pushNotifications = new FlowServicePushNotifications(getActivity(),getFragmentManager(),flowId);

		listView.setAdapter(adapter);
		return view;
    }

	private class AddSchoolItem extends ListItem {

        @Override
		public View bindView(LayoutInflater inflater, View convertView) {
            Button addSchool;
			if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_add_school_button,null);
            }
            addSchool = (Button) convertView.findViewById(R.id.addSchool);
            // A recycled school row has no addSchool button, so the button layout is inflated in
            // its place.
            if (addSchool == null) {
				convertView = inflater.inflate(R.layout.listitem_add_school_button, null);
				addSchool = (Button) convertView.findViewById(R.id.addSchool);
			}
			addSchool.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Requires the startup flow to have at least one flow service, because get(0)
					// throws on an empty list.
					FlowService flowService = pushNotifications.getStartupFlow().getFlowServices().get(0);
					// Logs the service URL under the "FindSchool" tag.
					Dbg.d("FindSchool", flowService.getServiceURL());
					String serviceUrl = flowService.getServiceURL();
					String username = flowService.getHttpUsername();
					String password = flowService.getHttpPassword();
					SchoolDialog dialog = new SchoolDialog();
					dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
					Bundle args = new Bundle();
					args.putString("_serviceUrl", serviceUrl);
					args.putString("_serviceUser", username);
					args.putString("_servicePass", password);
					dialog.setArguments(args);
					// The listener is given this fragment so that it can act on the chosen school.
					dialog.setOnSchoolSelectedListener(new SchoolSelectionListener(FlowServiceDetailForSchool.this));
					dialog.show(getFragmentManager(), "_SCHOOLDIALOG");
				}
			});
            return convertView;
        }

        @Override
        public int getViewType() {
            return 0;
		}
    }

	private class PushItem extends ListItem {
        private class PushViewHolder {
	        public CheckBox pushCheckBox;
		}

        @Override
		public View bindView(LayoutInflater inflater, View convertView) {
            PushViewHolder viewHolder;
			if (convertView == null) {
                viewHolder = new PushViewHolder();
                // The label, the initial tick and the listener are set only when the row is first
                // inflated. A recycled row keeps its current state.
                convertView = inflater.inflate(R.layout.listitem_startupflow_item,null);
				TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
				title.setText(DataHelper.getDatabaseString(getString(R.string.lp_receive_notification)));
                viewHolder.pushCheckBox = (CheckBox) convertView.findViewById(R.id.cbPush);
                // Ticked before the listener is attached, so the first tick does not call tickbox.
                viewHolder.pushCheckBox.setChecked(true);
                convertView.setTag(viewHolder);
				viewHolder.pushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							pushNotifications.tickbox(flowComponent,pushNotifications.getStartupFlow(), pushNotifications.getFlowPos(), false);
						}
						else{
							// Unticking turns the service off and leaves the screen.
							pushNotifications.switchoffservice();
							getActivity().onBackPressed();
						}

					}
				});
            }
             else {
                viewHolder = (PushViewHolder) convertView.getTag();
            }
            return convertView;
        }

        @Override
        public int getViewType() {
            // The checkbox row has its own type, so its tagged holder is only handed back to a
            // PushItem.
            return 2;
		}
    }

}
