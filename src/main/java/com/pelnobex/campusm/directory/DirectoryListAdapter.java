/*
 * Builds one row view for each directory contact in the list: each element is a map of contact
 * fields. Views from the row layout are found once and cached in a holder stored on the view's
 * tag, so recycled rows skip the lookups. The first text line joins title, first name and last
 * name. The second line shows the job title, or the department when there is no job title, in
 * upper case.
 */
package com.pelnobex.campusm.directory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DirectoryListAdapter extends ArrayAdapter <Object> {

	private ArrayList<Object> items;
	/**
	 * Static, so every instance shares the inflater taken from whichever adapter was built last.
	 */
	private static LayoutInflater mInflater ;

	public DirectoryListAdapter(Context context,
			int textViewResourceId, ArrayList<Object> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		DirectoryListAdapter.mInflater  = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 

		DirectoryItemHolder holder; 

		// Each element must be a HashMap, or this cast throws a ClassCastException.
		HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);

		View v = convertView;
		String CNString="";

		// The tag set below is what lets a recycled view hand back its holder in the else branch.
		if (convertView == null) {

			holder = new DirectoryItemHolder();

			v =  mInflater.inflate(R.layout.griditem_directory_contact, null);

			holder.name= (TextView)v.findViewById(R.id.tvContactName);
			holder.position= (TextView)v.findViewById(R.id.tvContactPosition);
			holder.badge= (ImageView)v.findViewById(R.id.ivContactImage);

			v.setTag(holder);
		}
		else{
			holder = (DirectoryItemHolder)v.getTag();
		}

		// With a null element the row is returned unchanged, so a recycled view keeps the texts of
		// its previous contact.
		if (item != null) {

			//Title
			if (item.containsKey("title")) {
				if (!item.get("title").equals("")) {
					// The title gets a trailing space: for example, "Dr" becomes "Dr " before the
					// first name is appended.
					CNString = AppHelpers.newStringBuilder(CNString)
					.append(item.get("title")).append(" ").toString();
				}
			}

			//First name
			if (item.containsKey("firstName")) {
				if (!item.get("firstName").equals("")) {
					CNString = AppHelpers.newStringBuilder(CNString)
					.append(item.get("firstName")).toString();
				}
			}

			//Last name
			if (item.containsKey("lastName")) {
				if (!item.get("lastName").equals("")) {
					CNString = AppHelpers.concatToBuilder(CNString, " ")
					.append(item.get("lastName")).toString();
				}
			}

			//Name
			holder.name.setText(CNString);

			//JobTitle, or department when there is no job title
			CNString = "";
			// If jobTitle is "Lecturer" and dept is "Library", the row shows "LECTURER"; with an
			// empty jobTitle it shows "LIBRARY".
			if (item.containsKey("jobTitle")) {
				if (!item.get("jobTitle").equals("")) {
					CNString = AppHelpers.newStringBuilder(CNString)
					.append(item.get("jobTitle")).toString();
				}
			}
			if (item.containsKey("dept")) {
				// The department is used only when no job title was written above.
				if (CNString.equals("")) {
					if (!item.get("dept").equals("")) {
						CNString = AppHelpers.newStringBuilder(CNString)
						.append(item.get("dept")).toString();
					}
				}
			}

			//uppercase the text
			CNString = CNString.toUpperCase(Locale.UK);

			//Position
			holder.position.setText(CNString);


		}
		return v;
	}



	public class DirectoryItemHolder{
		public TextView name;
		public TextView position;
		public ImageView badge;
	}


}
