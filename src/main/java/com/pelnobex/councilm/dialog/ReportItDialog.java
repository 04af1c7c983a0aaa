/*
 * Dialog that lists the options of one ReportItEntry, flagging required options and showing a
 * completed icon once an option holds data. setReportEntry must be called before the
 * activity-created callback, which then sets the title, rebuilds items from the entry's options
 * and wires the list and three buttons to helper listeners that are handed this dialog. If no
 * entry was set the dialog dismisses itself instead. The package-visible views, adapter, items
 * list and handler are the state those listeners can reach.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.councilm.object.ReportItEntry;
import com.pelnobex.councilm.object.ReportItOption;
import com.pelnobex.councilm.object.ReportItem;

import java.util.ArrayList;

public class ReportItDialog extends DialogFragment
{
	private View rootView;
	private TextView titleView;
	private ListView listView;
	LinearLayout contentLayout, thanksLayout;
	ProgressBar loadingBar;
	ReportItAdapter adapter;
	private LayoutInflater inflater;
	private ReportItEntry reportEntry = null;
	ArrayList<ReportItem> items = new ArrayList<ReportItem>();
	/**
	 * Created in onActivityCreated, so it posts to the thread running that lifecycle callback, the
	 * main thread.
	 */
	Handler handler;
	
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with no parent, so root layout params are ignored; the inflater is kept for the
        // adapter's rows.
        rootView = inflater.inflate(R.layout.dialog_reportit, null);
        this.inflater = inflater;
        
        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
        
        titleView = (TextView)rootView.findViewById(R.id.tvTitle);
        
        if(reportEntry != null)
        {
            titleView.setText(reportEntry.getDescription());
        }

		handler = new Handler();

        loadingBar = (ProgressBar)rootView.findViewById(R.id.pbLoading);
        contentLayout = (LinearLayout)rootView.findViewById(R.id.llContent);
		thanksLayout = (LinearLayout)rootView.findViewById(R.id.llThanks);
        listView = (ListView)rootView.findViewById(R.id.lvList);
        adapter = new ReportItAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ReportItemClickListener(this));

        // Items are cleared and rebuilt each time, so a recreated view doesn't list options twice;
        // invalidating makes the list redraw.
        if(this.reportEntry != null)
        {
        	items.clear();
        	for(ReportItOption option : this.reportEntry.getOptions())
        	{
        		items.add(new ReportItem(option));
        	}
        	
        	adapter.notifyDataSetInvalidated();
        }
        else dismiss();
        
        ((Button)rootView.findViewById(R.id.btnCancel)).setOnClickListener(new DismissClickListener2(this));
        ((Button)rootView.findViewById(R.id.btnOK)).setOnClickListener(new SubmitClickListener(this));
		((Button)rootView.findViewById(R.id.btnDone)).setOnClickListener(new CancelClickListener2(this));
	}
	
	/**
	 * Held only in a field, not in arguments, so a fragment recreated by the system starts with no
	 * entry and dismisses itself.
	 */
	public void setReportEntry(ReportItEntry reportEntry)
    {
        this.reportEntry = reportEntry;
    }
	
	/**
	 * Adapter over items; positions double as ids and index straight into the list.
	 */
	class ReportItAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int index)
		{
			return items.get(index);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ReportItViewHolder holder;
			
			// Rows are inflated once and their views cached in a holder tag, which recycled rows
			// reuse.
			if(row == null)
			{
				holder = new ReportItViewHolder();
				row = inflater.inflate(R.layout.listitem_reportit_entry, null);
				holder.completedIcon = (ImageView)row.findViewById(R.id.ivCompleted);
				holder.titleView = (TextView)row.findViewById(R.id.tvTitle);
				holder.requiredView = (TextView)row.findViewById(R.id.tvRequired);
				row.setTag(holder);
			}
			else
			{
				holder = (ReportItViewHolder)row.getTag();
			}
			
			ReportItem item = items.get(position);

			// INVISIBLE rather than GONE keeps each marker's space reserved in the row either way.
			if(item.isMandatory()) holder.requiredView.setVisibility(View.VISIBLE);
			else holder.requiredView.setVisibility(View.INVISIBLE);
            if(item.getData() != null) holder.completedIcon.setVisibility(View.VISIBLE);
            else holder.completedIcon.setVisibility(View.INVISIBLE);
            holder.titleView.setText(item.getTitle());

			return row;
		}
		
		private class ReportItViewHolder
		{
			public ImageView completedIcon;
			public TextView titleView;
			public TextView requiredView;
		}
	}
}
