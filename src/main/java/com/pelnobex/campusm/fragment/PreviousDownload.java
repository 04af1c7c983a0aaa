/*
 * Lists past data downloads for the current profile, grouped under one header per download date.
 * onCreateView reads rows from the database helper, buckets them by their downloaddate text and
 * sorts the bucket keys with DateStringComparator. It then fills a MergeAdapter with a title view
 * followed by a DownloadItemAdapter for each date. DownloadItemAdapter renders each row as its
 * description, a version label and a formatted timestamp. Opening the page records an insight hit.
 */
package com.pelnobex.campusm.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Loads previous download from Database
 *
 */
public class PreviousDownload extends Fragment{
	/**
	 * Attached to the ListView before any sections are added; sections appear in the order they
	 * are appended below.
	 */
	private MergeAdapter mergeAdapter = new MergeAdapter();
	private ListView listView;
	private cmApp app; 
		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_predownload, null);
		rootView.setBackgroundColor(Color.WHITE);
		listView=(ListView) rootView.findViewById(R.id.lvList);
		listView.setAdapter(mergeAdapter);
		app = (cmApp) getActivity().getApplication();
		ArrayList<HashMap<String, String>> updateTable = app.dh.getLastUpdateTable(app.profileId);
		//group the tables by update date
		HashMap<String,ArrayList<HashMap<String,String>>> groupedUpdates = new HashMap<String,ArrayList<HashMap<String,String>>>();
		
		// Rows with exactly the same downloaddate string share one list. For example, three rows
		// with two distinct dates produce two keys, one of them holding two rows.
		for(HashMap<String,String> updateRow : updateTable){
			String updateDate = updateRow.get("downloaddate");
			if(groupedUpdates.containsKey(updateDate))
				groupedUpdates.get(updateDate).add(updateRow);
			else{
				ArrayList<HashMap<String,String>> newUpdateList = new ArrayList<HashMap<String,String>>();
				newUpdateList.add(updateRow);
				groupedUpdates.put(updateDate, newUpdateList);
			}
		}
		//iterate through the grouped items
		String[] updateDates = groupedUpdates.keySet().toArray(new String[0]);
		Arrays.sort(updateDates,new DateStringComparator(this));
		for(String updateDate : updateDates){
			View updateView = inflater.inflate(R.layout.listitem_title, null);
			// Fallback header is the localized label followed by the raw date string, and it is
			// kept when the date cannot be parsed.
			String updateDateString = DataHelper.getDatabaseString(getString(R.string.lp_updated))+updateDate; 
			// The pattern is parsed with the device default locale, so month abbreviations must
			// match that locale for the reformatted header to replace the fallback.
			SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy");
			try {
				Date thisDate = inputFormat.parse(updateDate);
				updateDateString = "UPDATED " +app.getDateFormat("dateFormat",thisDate, getActivity().getBaseContext());
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Upper-casing applies to both the reformatted header and the fallback header.
			updateDateString = updateDateString.toUpperCase(Locale.getDefault());
			((TextView)updateView.findViewById(R.id.title)).setText(updateDateString);
			mergeAdapter.addView(updateView);
			// Each header is directly followed by the rows for its date. The -1 resource id goes
			// unused because getView inflates its own row layout.
			mergeAdapter.addAdapter(new DownloadItemAdapter(getActivity(), -1, groupedUpdates.get(updateDate)));
		}
		//record insight hit
		 app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"Previous Updates");
		return rootView;
	}
	private class DownloadItemAdapter extends ArrayAdapter<HashMap<String,String>>{
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, String>> items;
		public DownloadItemAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, String>> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View view = inflater.inflate(R.layout.listitem_previous_download_item, null);
			HashMap<String,String> item = items.get(position);
			TextView tvItem = (TextView) view.findViewById(R.id.item);
			// lastupdate is parsed with a UK locale and a minute-precision pattern, unlike the
			// header dates. If parsing fails, date stays null and is passed to getDateFormat as
			// is.
			SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
			Date date = null;
			try {
				date = inputFormat.parse(item.get("lastupdate"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String timeDate =app.getDateFormat("timeDateFormat",date, PreviousDownload.this.getActivity().getBaseContext());
			// Row text is the description, the version label and the formatted time, separated by
			// single spaces.
			tvItem.setText(item.get("desc") + " "+DataHelper.getDatabaseString(getString(R.string.lp_Version))+ " " + timeDate);
			return view;
		}
	}

}
