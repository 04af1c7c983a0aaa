/*
 * Builds the rows of an agenda list, where each row implements Item and produces its own view from
 * a LayoutInflater plus a possibly recycled view. Header rows (view type 1) show a day name and a
 * date formatted through cmApp. ListItem rows (type 0 unless setType changes it) show an event's
 * time range with location, its description and its teacher. Each getView stores its looked-up
 * TextViews in a holder set as the view's tag, so a recycled view skips findViewById. The row
 * classes are inner, not static, so creating one needs a ListItemHelper instance.
 */
package com.pelnobex.campusm.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListItemHelper {

	/**
	 * Callers should pass back as convertView only a view made by an item of the same view type,
	 * since each getView casts the tag to its own holder class.
	 */
	public interface Item {
		 public int getViewType();
		 public View getView(LayoutInflater inflater, View convertView);
	}

	/**
	 * Agenda list header item.
	 */
	public class Header implements Item {
		private int viewType=1;
		private String dayText="";
		private String dateText;
		private Date date;
		private String dateFormat;
		cmApp app;

		/**
		 * weekDay is only the fallback day text, and getView recomputes the date text from date,
		 * replacing dateString.
		 */
		public Header(String dateString,String weekDay, cmApp app,Date date) {
			this.dateText=dateString;
			this.dayText=weekDay;
			this.app = app;
			this.date = date;
			dateFormat = app.defaults.getProperty("dateFormat");
			if (dateFormat.contains(",")) {
				dateFormat.split(", ");
			}
		}
		//-------------------------------------------------------------------
		@Override
		public int getViewType() {
			return viewType;
		}
		//-------------------------------------------------------------------
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			HeaderHolder headerHolder;
			var v = convertView;
			if (convertView == null) {
				headerHolder = new HeaderHolder();
				v = inflater.inflate(R.layout.listitem_calendar_item_heading, null);
				headerHolder.headingDate = v.findViewById(R.id.tvHeadingDate);
				headerHolder.headingDay = v.findViewById(R.id.tvHeadingDay);
				v.setTag(headerHolder);
			} else {
				headerHolder = (HeaderHolder) v.getTag();
			}
			// Deal with the dateString which contains day AND date, eg: Fri, 29th November
			dateText = app.getDateFormat("dateFormat",date,app.getBaseContext());
			// Any formatted text with a comma is split: "Fri, 29th November" gives the day "Fri"
			// and the date ", 29th November". Without a comma, the constructor's weekDay stays and
			// the day view's visibility is left unchanged.
			if (dateText.matches(".*,.*,.*") || dateText.matches(".*,.*")) {
				headerHolder.headingDay.setVisibility(View.VISIBLE);
				dayText=dateText.split(",")[0];
				dateText=dateText.substring(dateText.indexOf(',')); //keeps the part from the first comma on
			}

			headerHolder.headingDay.setText(dayText);
			headerHolder.headingDate.setText(dateText);
			return v;
		}
	}
	public class ListItem implements Item {
		private int type=0;
		private CalendarItem item;
		cmApp app;

		public ListItem(CalendarItem item,String time, cmApp app) {
			new SimpleDateFormat("HH:mm",Locale.getDefault());
			this.app = app;
			this.item = item;
		}
		public CalendarItem getItem() {
			return item;
		}
		public int getType() {
			return type;
		}
		@Override
		public int getViewType() {
			return type;
		}
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			CalendarDateHolder holder;
			View v =convertView;
			if (convertView == null) {
				holder = new CalendarDateHolder();
				v = inflater.inflate(R.layout.listitem_calendar_date_cell, null);
				holder.date = v.findViewById(R.id.timelabel);
				holder.topText = v.findViewById(R.id.toptext);
				holder.bottomText = v.findViewById(R.id.bottomtext);
				v.setTag(holder);
			} else {
				holder = (CalendarDateHolder) v.getTag();
			}
			final CalendarItem item = getItem();
			String timeStart=app.getDateFormat("calendarTimeFormat", item.getStart(), app.getBaseContext());
			String timeEnd = app.getDateFormat("calendarTimeFormat", item.getEnd(), app.getBaseContext());

			String time="", teacher="";
			String location="";
			// With both times formatted, "09:00" and "10:00" give "09:00 - 10:00"; otherwise time
			// stays empty and the label below starts with ", ".
			if(timeStart!=null && timeEnd!=null)
				time = AppHelpers.concatThree(timeStart, " - ", timeEnd);
			if(item.getTeacherName() !=null)
				teacher= AppHelpers.newStringBuilder(" ").append(item.getTeacherName()).toString();
			location = AppHelpers.concatToBuilder(time, ", ").append(item.getLocAdd1()).toString();

			holder.date.setText(location);
			holder.topText.setText(item.getDesc1());
			holder.bottomText.setText(teacher);
			return v;
		}
		public void setItem(CalendarItem item) {
			this.item = item;
		}
		public void setType(int t) {
			type = t;
		}
	}
	public class CalendarDateHolder {
		public TextView date,topText,bottomText;
	}
	public class HeaderHolder {
		public TextView headingDate;
		public TextView headingDay;
	}
}
