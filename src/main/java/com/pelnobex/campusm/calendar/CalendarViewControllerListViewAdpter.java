/*
 * Shows a list of CalendarRootPageData entries, one row each, with each entry's description as the
 * row title. getView reuses recycled rows and keeps the title view in a CategoryHolder stored as
 * the row's tag, so findViewById runs only when a row is first inflated.
 */
package com.pelnobex.campusm.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;

import java.util.ArrayList;

public class CalendarViewControllerListViewAdpter extends ArrayAdapter<CalendarRootPageData>{

	private LayoutInflater inflater;
	private ArrayList<CalendarRootPageData> items;
	
	public class CategoryHolder{
		public TextView title;
	}
	
	public CalendarViewControllerListViewAdpter(Context context, int textViewResourceId,int resource, ArrayList<CalendarRootPageData> transactionlist) {
		super(context, textViewResourceId,resource, transactionlist);
		this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items=transactionlist;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CategoryHolder holder; 
		  
		// Rows are built in this branch from listitem_calendar_view_row, so a recycled view's tag
		// holds a CategoryHolder.
		if(convertView == null){
			holder = new CategoryHolder();
			convertView = inflater.inflate(R.layout.listitem_calendar_view_row, null);
			holder.title=(TextView) convertView.findViewById(R.id.rowtitle);
			convertView.setTag(holder);
		}else{
			holder=(CategoryHolder) convertView.getTag();
		}
		CalendarRootPageData c = items.get(position);
		holder.title.setText(c.getDesc());
		return convertView;
	}

}
