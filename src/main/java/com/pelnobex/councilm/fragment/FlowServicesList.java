/*
 * Lists the current profile's startup flows in two groups under translated headers: those whose
 * service is on ("include") and those that are off ("do not include"). LoadFlowsTask reads the
 * flows on a background thread and swaps the new rows into the adapter's list on the UI thread. It
 * runs on every onResume and whenever a FlowServicePushNotifications helper calls back through
 * setPostcode. Tapping a flow row opens the detail screen with the flow's component and id.
 * Ticking an off row's checkbox opts the flow in through the helper and reloads the list.
 */
package com.pelnobex.councilm.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.helper.DialogCallback;
import com.pelnobex.councilm.helper.FlowServicePushNotifications;
import com.pelnobex.councilm.helper.FlowServiceSubmitter;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.StartupFlow;

import java.util.ArrayList;

public class FlowServicesList extends Fragment implements DialogCallback{

    private ListView listView;

    private LayoutInflater inflater;

    private ProgressBar progressBar;

    private View rootView;
    /**
     * Replaced wholesale by each load; the checkbox handler searches it to find a flow's position.
     */
    private ArrayList<StartupFlow> startupFlows = new ArrayList<StartupFlow>();
    /**
     * The adapter's backing list, cleared and refilled only in onPostExecute on the UI thread.
     */
    private ArrayList<ListItem> items = new ArrayList<ListItem>();
    private SharedPreferences preferences;
    private cmApp app;
    private ListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        //inflate listview
        rootView = inflater.inflate(R.layout.fragment_flow_service_list, container, false);
        FlowServiceSubmitter submitter = new FlowServiceSubmitter(getActivity());

        listView = (ListView) rootView.findViewById(R.id.lvList);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.edit();

        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                //if it's a FlowItem type of ListItem
                if (items.get(position) instanceof FlowItem) {
                    FlowItem flowItem = (FlowItem) items.get(position);//get the correct type of ListItem

                    String flowId = flowItem.getEntry().getFlow().getFlowId();

                    Bundle bundle = new Bundle();
                    //flowcomponent, flowid, isjob are the parameters in flowservicedetail
                    bundle.putString("flowcomponent", flowItem.getEntry().getFlow().getNativeComponent());

                    bundle.putString("flowid", flowId);
                    Dbg.d("flowID", flowItem.getEntry().getFlow().getNativeComponent());

                    // SCHOOLS goes to destination 35 and everything else to 34; JOBS also adds
                    // isJob=true to the bundle, so FlowServicesDetail receives that flag only for
                    // jobs.
                    if (flowItem.getEntry().getFlow().getNativeComponent().equalsIgnoreCase("SCHOOLS")) {

                        ((FragmentHolder) getActivity()).navigate(35, bundle);
                    } else if (flowItem.getEntry().getFlow().getNativeComponent().equalsIgnoreCase("JOBS")) {
                        bundle.putBoolean("isJob", true);
                        ((FragmentHolder) getActivity()).navigate(34, bundle);

                    } else {
                        //other screens push notification services
                        ((FragmentHolder) getActivity()).navigate(34, bundle);
                    }
                }
            }
        });
        // LoadFlowsTask reads app.dh and app.profileId, so this must be set before onResume starts
        // the first load.
        app = (cmApp) getActivity().getApplication();

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_push_notifications)));

        String address = DataHelper.getDatabaseString("");

        // Reloads each time the fragment resumes, so changes made on the detail screen show on
        // return.
        new LoadFlowsTask().execute();
    }

    @Override
    public void setPostcode() {
        // Reached after a helper created in FlowItem receives this fragment through passInterface.
        new LoadFlowsTask().execute(); //reloads the flows
    }

    private abstract class ListItem {
        public abstract int getViewType();

        public abstract View bindView(LayoutInflater inflater, View convertView);
    }

    private class HeaderItem extends ListItem {
        private String text = "";

        public HeaderItem(String text) {
            this.text = text;
        }

        @Override
        public int getViewType() {
            // Header rows use type 1 and flow rows type 0, within ListAdapter's count of 2.
            return 1;
        }

        private class HeaderHolder {
            public TextView title;
        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {
            HeaderHolder holder;
            View view;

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

    private class FlowItem extends ListItem {
        /**
         * Kept on the item rather than as a local so the checkbox listener created in bindView can
         * hide this row's container.
         */
        FlowHolder holder;
        private FlowEntry entry;

        public FlowItem(FlowEntry entry) {
            this.entry = entry;

        }

        @Override
        public int getViewType() {
            return 0;
        }

        private class FlowHolder {
            public TextView title;
            public CheckBox checkBox;
            public LinearLayout container;
        }

        @Override
        public View bindView(LayoutInflater inflater, View convertView) {
            View view;

            if (convertView == null) {
                holder = new FlowHolder();

                view = inflater.inflate(R.layout.listitem_startupflow_item, null);

                TextView title = (TextView) view.findViewById(R.id.tvTitle);

                // This label is replaced by the entry's name at the end of bindView.
                title.setText(DataHelper.getDatabaseString(getString(R.string.lp_receive_notification)));

            } else {
                holder = (FlowHolder) convertView.getTag();
                view = convertView;
            }

            // Looked up on every bind, so the holder is filled whether the view is new or
            // recycled.
            holder.title = (TextView) view.findViewById(R.id.tvTitle);

            holder.checkBox = (CheckBox) view.findViewById(R.id.cbPush);

            holder.container = (LinearLayout) view.findViewById(R.id.llPushCheckbox);

            // Assumes every flow has at least one service. An empty list throws
            // IndexOutOfBoundsException. OTHERSERVICES rows use their own listed service for the
            // state.
            FlowService shownService = entry.getService() != null ? entry.getService() : entry.getFlow().getFlowServices().get(0);
            if(!(shownService.isOn())) { //service not on: show the opt-in checkbox
                holder.container.setVisibility(View.VISIBLE);
                // Unticking while the previous listener is still attached is harmless, because
                // that listener acts only when isChecked is true.
                holder.checkBox.setChecked(false);
                // Replaced on every bind, so a recycled checkbox always acts for the entry
                // currently shown.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            holder.container.setVisibility(View.GONE);

                            StartupFlow tempFlow = entry.getFlow();
                            int flowPos = 0;

                            // Keeps the last index whose id contains this flow's id, and stays 0
                            // if none matches; with ids ["12", "123"] and a flow id "12", both
                            // match and flowPos ends at 1.
                            for (int j = 0; j < startupFlows.size(); j++) {

                                if ( (startupFlows.get(j).getFlowId().contains(tempFlow.getFlowId())) ){
                                //get the integer position of the startup flow
                                    flowPos = j;
                                }
                            }

                            // Uses the child fragment manager and registers this fragment so the
                            // helper can trigger setPostcode.
                            FlowServicePushNotifications pushNotifications = new FlowServicePushNotifications(getActivity(),getChildFragmentManager(),tempFlow.getFlowId());
                            pushNotifications.passInterface(FlowServicesList.this);
                            pushNotifications.tickbox(tempFlow.getNativeComponent(),tempFlow,flowPos,false);
                            // Rebuilds the list at once so the opted-in row moves to the include
                            // group.
                            new LoadFlowsTask().execute();

                        }
                    }
                });
            } else {
                // Rows whose service is already on show no opt-in checkbox.
                holder.container.setVisibility(View.GONE);
            }

            // Set on every bind so a recycled view's tag always holds this item's holder.
            view.setTag(holder);
            holder.title.setText(entry.getName());
            return view;
        }

        public FlowEntry getEntry() {
            return entry;
        }

    }

    /**
     * The service is null for single-service flows; OTHERSERVICES rows carry the particular
     * service they represent.
     */
    private class FlowEntry {
        private String name;
        private StartupFlow flow;
        private FlowService service;

        public FlowEntry(String name, StartupFlow flow) {
            this.name = name;
            this.flow = flow;
        }

        public FlowEntry(String name, StartupFlow flow, FlowService service) {
            this(name, flow);
            this.service = service;
        }

        public FlowService getService() {
            return service;
        }

        public StartupFlow getFlow() {
            return flow;
        }

        public String getName() {
            return name;
        }
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 2;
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
            // Ids are positions, so they change whenever a reload reorders the rows.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = items.get(position);
            return item.bindView(inflater, convertView);
        }
    }

    private class LoadFlowsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Kept in fields so the background result reaches onPostExecute without touching the
         * shared lists off the UI thread.
         */
        private ArrayList<StartupFlow> loadedFlows;
        private ArrayList<ListItem> loadedItems;

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs on a background thread and builds new lists; startupFlows and items are
            // replaced on the UI thread in onPostExecute.
            loadedFlows = app.dh.getStartupFlowsWithId(app.profileId);
            // With no flows loadedItems stays null, so onPostExecute keeps the old rows while
            // startupFlows becomes the empty list.
            if (loadedFlows.size() > 0) {

                ArrayList<FlowItem> includeFlowItems = new ArrayList<FlowItem>();
                ArrayList<FlowItem> noFlowItems = new ArrayList<FlowItem>();

                for (StartupFlow flow : loadedFlows) {
                    // OTHERSERVICES lists each of its services as its own item
                    if (flow.getNativeComponent().equals("OTHERSERVICES")) {
                        // A null service list yields no rows for OTHERSERVICES; other flows read
                        // their service list without this check.
                        if(flow.getFlowServices() != null) {
                            for (FlowService f : flow.getFlowServices()) {//for each FlowService of the flow

                                FlowItem item = new FlowItem(new FlowEntry(f.getDescription(), flow, f));//description and the parent element
                                // Each service is grouped by its own state, so one OTHERSERVICES
                                // flow can add rows to both groups.
                                if (f.isOn()) {
                                    includeFlowItems.add(item);
                                } else {
                                    noFlowItems.add(item);
                                }

                            }
                        }
                    } else {                         //if flow is not the "otherservice"

                        FlowItem item = new FlowItem(new FlowEntry(flow.getMenuDescription(), flow));

                        // Only the first service decides the group; a flow whose first service is
                        // off lands under "do not include" whatever its later services are.
                        if (flow.getFlowServices().get(0).isOn()) {
                            includeFlowItems.add(item);
                        } else {
                            noFlowItems.add(item);
                        }
                    }
                }
                // Built only after both lists are complete, so the list goes from clear to
                // refilled in one pass.
                loadedItems = new ArrayList<ListItem>();

                // Both headers are always added, even when a group is empty, giving the order
                // include header, on rows, do-not-include header, off rows.
                loadedItems.add(new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_include))));//translated include label

                for (ListItem i : includeFlowItems) {

                    loadedItems.add(i);//add to listview

                }

                loadedItems.add(new HeaderItem(DataHelper.getDatabaseString(getString(R.string.lp_do_not_include))));

                for (ListItem n : noFlowItems) {
                    loadedItems.add(n);
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list during loading so stale rows cannot be tapped.
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Assigned even when the load found no flows, unlike items, which keeps its old rows
            // in that case.
            startupFlows = loadedFlows;
            if (loadedItems != null) {
                items.clear();
                items.addAll(loadedItems);
            }
            //#NotifyDataSetInvalidated(): Notifies the attached observers that the underlying
            // data is no longer valid -> refresh listView!!
            listAdapter.notifyDataSetInvalidated();
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
