/*
 * Runs a live search as the user types and shows the matches as up to two stacked sections. The
 * text watcher calls performSearch, which clears the result container and asks cmSearchManager for
 * menu matches and then pg matches, using the field's current text for both. Each non-empty set is
 * inflated as its own section holding a ListView backed by SearchResultAdapter. The list is then
 * stretched to the full height of its rows so that all rows show inside the container. The image
 * loader is shared by the pg section's header icon and by every row icon.
 */
package com.pelnobex.campusm.localSearch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;

public class cmSearchViewController extends Activity{
	
	private EditText searchField;
	private LinearLayout resultContainer;
	/**
	 * Created when the activity instance is, with the activity itself as the first argument;
	 * performSearch and every SearchResultAdapter row use this one loader.
	 */
	private ImageLoader imageLoader = new ImageLoader(this, 60);

	/**
	 * Sets the list's height to the sum of each row's measured height, plus one divider per row,
	 * plus 18. For example, 3 rows of 40 with a divider of 1 give 120 + 3 + 18 = 141. A list with
	 * no adapter is left unchanged.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		           
		ListAdapter listAdapter = listView.getAdapter(); 
		        if (listAdapter == null) {
		            // pre-condition
		            return;
		        }

		        int totalHeight = 0;
		        int maxHeight = 0;
		        
		        for (int i = 0; i < listAdapter.getCount(); i++) {
		            // A null convertView makes the adapter build a new row for each position, used
		            // here only to measure it.
		            View listItem = listAdapter.getView(i, null, listView);
		            // The UNSPECIFIED spec lets each row report its natural height, not a height
		            // clipped by the parent.
		            listItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.UNSPECIFIED);
		            totalHeight += listItem.getMeasuredHeight();
		            if(maxHeight<= listItem.getMeasuredHeight()) maxHeight = listItem.getMeasuredHeight(); 
		        }

		        LayoutParams params = listView.getLayoutParams();
                int dividerHeight = listView.getDividerHeight();
		        // Subtracting 0 keeps the full row count, so one divider height is added for every
		        // row.
		        params.height = totalHeight  + (dividerHeight * (listAdapter.getCount()-0));
		        params.height += 18;
		     	        
		        listView.setLayoutParams(params);
		        // The new layout params take effect only after the next layout pass, which this
		        // requests.
		        listView.requestLayout();
		    }

	
	public void onCreate(Bundle savedInstanceState) {
		
		// Android requires window features to be requested before any content is set, so this must
		// stay ahead of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_view);
		
		searchField = (EditText) this.findViewById(R.id.search);
		
		resultContainer = (LinearLayout) this.findViewById(R.id.resultContainer);
		
		
		searchField.addTextChangedListener(new TextWatcher() {

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// `before` is the number of characters this edit replaced. Typing a fourth
		    	// character gives 4 > 0, so the search runs, and deleting one character of "abc"
		    	// gives 2 > 1, so it runs too. Selecting all of "abcd" and typing "x" gives 1 > 4,
		    	// which is false, so it is skipped. An empty field never searches and keeps the
		    	// last results on screen.
		    	if(s.length()>0 && s.length()>before)performSearch();
				
		    }

			@Override
			public void afterTextChanged(Editable arg0) {
				//not used
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				//not used
				
			}
		});
			
	}
	
	public void performSearch(){
		
		//gather results from search operations
		ArrayList<cmSearchResultData> results, pgResults;
		LayoutInflater layoutInflater;
		ListView resultList;
		LinearLayout resultSubLayout;
		cmApp campService = (cmApp) this.getApplication();
		
		// Clearing first makes each search replace the earlier sections instead of adding to them.
		resultContainer.removeAllViews();
		
		//search navigation
		results = cmSearchManager.doSearchOnMenuItem(searchField.getText().toString(), this);
		// A section is built only when it has at least one match, so no empty header is shown.
		if (results.size()>=1){
			//now render the menu results
			layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			resultSubLayout = (LinearLayout) 
				layoutInflater.inflate(R.layout.search_result_sectionview_menu, null);
			resultContainer.addView(resultSubLayout);

			resultList = (ListView) resultSubLayout.findViewById(R.id.resultList);
			
			// Both resource IDs are -1 because SearchResultAdapter overrides getView and inflates
			// its own row layouts.
			SearchResultAdapter adapter = 
				new SearchResultAdapter(this, -1, -1, results);
		
			resultList.setAdapter(adapter);
			
			//resize list view 
            setListViewHeightBasedOnChildren(resultList);
		}		
			
		//now do search on pg onto layout
		pgResults = cmSearchManager.doSearchOnPG(searchField.getText().toString(), this);
		
		// The pg section is added after the menu section, so it appears below it.
		if(pgResults.size()>=1){
			layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			resultSubLayout = (LinearLayout) 
				layoutInflater.inflate(R.layout.search_result_sectionview, null);
			
			ImageView iconLogo = (ImageView) resultSubLayout.findViewById(R.id.imagicon);
			// The tag is set to the same URL that is passed to DisplayImage, the same pairing the
			// row icons use.
			iconLogo.setTag(campService.appIcon);
			imageLoader.DisplayImage(campService.appIcon, this, iconLogo);
			
			resultContainer.addView(resultSubLayout);
			
			resultList = (ListView) resultSubLayout.findViewById(R.id.resultList);
			
			SearchResultAdapter adapter = 
				new SearchResultAdapter(this, -1, -1, pgResults);
		
			resultList.setAdapter(adapter);
			
			//resize list view 
            setListViewHeightBasedOnChildren(resultList);
		}
		
		
		
	}
	
	/**
	 * Inner adapter that builds a new row for every position and ignores convertView. It chooses
	 * the image layout when the icon URL is non-empty. Otherwise it chooses the two-row layout
	 * when the detail is non-empty, and the one-row layout if neither is present.
	 */
	private class SearchResultAdapter extends ArrayAdapter<cmSearchResultData>{
		ArrayList<cmSearchResultData> items;
		LayoutInflater inflater = (LayoutInflater) cmSearchViewController.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		Context context;
		
		public SearchResultAdapter(Context context, int textViewResourceId,
				int row_layout_no, ArrayList<cmSearchResultData> items) {
			super(context, textViewResourceId, row_layout_no, items);
			this.items = items;
			this.context = context; 
			}	
		
		@Override 
		public View getView(int position, View covertView, ViewGroup parent){
			View result;
			TextView desc;
			TextView detail;
			cmSearchResultData srd = items.get(position);
			
			if (srd.getIconURL()!=null && !"".equals(srd.getIconURL())){
				result = inflater.inflate(R.layout.search_result_one_row_with_image, null);
			}
			else {
				if (srd.getDetail()!= null && srd.getDetail().length()>0){
					result = inflater.inflate(R.layout.search_result_two_row, null);
				}
				else result = inflater.inflate(R.layout.search_result_one_row, null);
			}
			
			// Every one of the three row layouts must contain a view with this id, because desc is
			// used without a null check.
			desc = ((TextView) result.findViewById(androidx.media.R.id.title));
			desc.setText(srd.getDesc());	
			
			detail = (TextView) result.findViewById(R.id.detail);
			// Only some layouts contain a detail view, so a missing one is skipped.
			if (detail!=null) detail.setText(srd.getDetail());
			
			//set the image
			ImageView menuIcon = (ImageView) (result.findViewById(R.id.menuicon));
			
			// Layouts without an icon view skip the image load.
			if(menuIcon!=null){
				menuIcon.setTag(srd.getIconURL());
				// The cast holds because performSearch always creates the adapter with the
				// activity as its context.
				imageLoader.DisplayImage(srd.getIconURL(), (Activity) this.context, menuIcon);
			}
			
			return result;
			
		}
		
		
	}

}
