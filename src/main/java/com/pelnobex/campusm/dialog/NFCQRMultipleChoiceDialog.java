/*
 * Shows a list of action instances and, when one is tapped, passes it to the host FragmentHolder's
 * performAction and closes. setItems must be called before the view is created, or the dialog
 * dismisses itself at once. The adapter reads the same list reference for its count, items and row
 * titles. The instance is retained, and onDestroyView clears the dismiss message so that tearing
 * down the retained dialog's view does not dismiss it.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.object.ActionBroker;

import java.util.ArrayList;

public class NFCQRMultipleChoiceDialog extends DialogFragment {

//Lifecycle methode
//*****************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_nfcqr_picker, container, false);
        layoutInflater = inflater;

        // No items were set, so there is nothing to show: close at once and return the inflated
        // but empty view.
        if(actionInstances == null){
            this.dismiss();
            return rootView;
        }else {
            adapter = new ActionItemAdapter();
            listView = (ListView) rootView.findViewById(R.id.lvList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view,
                        int position, long id) {
                        // A tap only acts when a listener has been set, yet the chosen action goes
                        // to the activity's performAction and not to the listener.
                        if (listener != null) {
                            ((FragmentHolder) getActivity()).performAction(actionInstances.get(position));
                            NFCQRMultipleChoiceDialog.this.dismiss();
                        }
                }
            });
        }

        // The title is a fixed English string, not looked up through resources.
        getDialog().setTitle("Choose location");
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
//end Lifecycle methode
//*********************

//public helper methodes
//**********************

    public void setItems(ArrayList<ActionBroker.ActionInstance> items) {
        // Stores the caller's list reference, so later changes to it reach the adapter.
        this.actionInstances = items;
    }

    public void setListener(OnActionSelectedListener listener) {
        this.listener = listener;
    }

//private vars
//************
    private View rootView;
    private ListView listView;
    private ArrayList<ActionBroker.ActionInstance> actionInstances;
    /**
     * Saved so the adapter can inflate rows outside onCreateView.
     */
    private LayoutInflater layoutInflater;
    private ActionItemAdapter adapter;
    private OnActionSelectedListener listener;
//end private vars
//****************

//private classes
//***************
    private class ActionItemAdapter extends BaseAdapter {

        /**
         * Caches the row's title view so recycled rows skip findViewById.
         */
        private class ItemViewHolder{
            public TextView titleView;
        }

    //override methodes
    //*****************
        @Override
        public int getCount() {
            return actionInstances.size();
        }

        @Override
        public Object getItem(int position) {
            return actionInstances.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, as the list has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A new row is inflated and tagged only when there is no recycled view to reuse.
            if(convertView == null){
                holder = new ItemViewHolder();
                convertView = layoutInflater.inflate(R.layout.listitem_nfcqr_item, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                convertView.setTag(holder);
            }else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            ActionBroker.ActionInstance action = actionInstances.get(position);
            holder.titleView.setText(action.getDescription());

            return convertView;
        }
    //end override methodes
    //*********************
    }
//end private classes
//*******************

//public classes
//**************
    public static class ActionItem{
    //private vars
    //************
        private String posCode;
        private String description;

    //constructor
    //***********
        public ActionItem(String posCode, String description){
            // Keeps a position code paired with the text to show; both are stored as given, with
            // no checks.
            this.posCode=posCode;
            this.description=description;
        }
    //end constructor
    //***************

    //public getter/setter methodes
    //*****************************
        public String getDescription() {
            return description;
        }

        public String getPosCode() {
            return posCode;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setPosCode(String posCode) {
            this.posCode = posCode;
        }
    //end public getter/setter methodes
    //*********************************
    }
//end public classes
//******************

//Listeners
//*********
    public static abstract class OnActionSelectedListener{
        /**
         * Callers subclass this to receive the chosen action instance.
         */
        public abstract void onActionSelected(ActionBroker.ActionInstance action);
    }
//end Listeners
//*************
}
