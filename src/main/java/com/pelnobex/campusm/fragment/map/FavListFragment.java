/*
 * Lists the user's favourite positions that still have a position shown on the map; the list is
 * rebuilt from app.positionsFavourites on every resume. Tapping a row opens that position, using a
 * runnable posted to a handler. The show-on-map button collects the distinct map codes among the
 * favourites. With exactly one code it opens that map with all its favourite position codes;
 * otherwise it shows a single-choice dialog of the matching maps and opens the one picked. The
 * favourites list built in onResume is read by the adapter, the row taps and the button.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FavListFragment extends  Fragment implements View.OnClickListener{
	private ListView listView = null;
	private ArrayList<Object> favourites;
	private cmApp app;
	/**
	 * Dialog choice; -1 means nothing picked, and Done then does nothing.
	 */
	private int selectedIndex;
	/**
	 * Maps shown in the dialog; index x here matches item x in the dialog and the selected index.
	 */
	private ArrayList<Object> filteredMaps = new ArrayList<Object>();
	Handler handler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_fav_list,null);

		Button showOnMap = (Button) view.findViewById(R.id.showOnMap);
		showOnMap.setOnClickListener(this);
		showOnMap.setText(DataHelper.getDatabaseString(getContext(),R.string.lp_showOnMap));
		listView = null;
		listView = (ListView) view.findViewById(R.id.lvList);
		this.app = (cmApp) getActivity().getApplication();
		this.handler = new Handler();

		return view;
	}

	@Override
	public void onClick(View v) {
		// A set, so favourites on the same map count once.
		HashSet ids = new HashSet();
		for (HashMap p:(ArrayList<HashMap>) (ArrayList) favourites){
			ids.add((String) p.get("mapCode"));
		}
		// Exactly one map opens directly; no maps or several maps go through the dialog, which
		// lists no entries when there are no favourites.
		if (ids.size() == 1){
				Bundle args = new Bundle();
				String mapCode = (String) ids.toArray(new String[ids.size()])[0];
				args.putString("mapCode", mapCode);

				// Collects the position codes of every favourite on the chosen map, so the map can
				// show all of them.
				ArrayList<String> posCodes = new ArrayList<>();
				for (int i = 0; i < favourites.size(); i++) {
					HashMap item = (HashMap) favourites.get(i);
					if (item.get("mapCode").equals(mapCode)) {
						posCodes.add((String)item.get("posCode"));
					}
				}
				args.putStringArrayList("positionList", posCodes);
				ArrayList<Object> maps = app.dh.getMaps(app.profileId, mapCode);
				String hideCampus = maps.size() > 0 ? (String) ((HashMap) maps.get(0)).get("hidecampusmap") : "";
				// Same rule as the category list: a value containing "1" selects destination 37,
				// and any other value, null or a missing map row selects 23.
				Boolean hideCampusMap = hideCampus != null && hideCampus.contains("1");

				if (hideCampusMap){
					((FragmentHolder) getActivity()).navigate(37, args);
				}else{
					if (!hideCampusMap) {
						((FragmentHolder) getActivity()).navigate(23, args);
					}
				}
		}else {
			this.filteredMaps = new ArrayList<>();
			// The dialog order follows the order of getMaps, not the order of the favourites.
			for (HashMap hm: ((ArrayList<HashMap>) (ArrayList) app.dh.getMaps(app.profileId))) {
				if (ids.contains(hm.get("code"))){
					filteredMaps.add(hm);
				}
			}
			final String[] items = new String[filteredMaps.size()];
			for (int x = 0; x < filteredMaps.size(); x++){
				items[x] = (String)((HashMap)filteredMaps.get(x)).get("desc");
			}
			selectedIndex = -1;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_select_map_below)));
			// A checked index of -1 opens the dialog with no entry selected.
			builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedIndex = which;
				}
			});
			builder.setInverseBackgroundForced(true); 
			builder.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_DONE)), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (selectedIndex != -1) {
						Bundle args = new Bundle();
						// The map code is read from the filtered row at the index picked in the
						// dialog.
						String mapCode = (String) ((HashMap) filteredMaps.get(selectedIndex)).get("code");
						args.putString("mapCode", mapCode);
						ArrayList<String> posCodes = new ArrayList<>();
						for (int i = 0; i < favourites.size(); i++) {
							HashMap item = (HashMap) favourites.get(i);
							if (item.get("mapCode").equals(mapCode)) {
								posCodes.add((String)item.get("posCode"));
							}
						}
						args.putStringArrayList("positionList", posCodes);
						ArrayList<Object> maps = app.dh.getMaps(app.profileId, mapCode);
						String hideCampus = maps.size() > 0 ? (String) ((HashMap) maps.get(0)).get("hidecampusmap") : "";
						Boolean hideCampusMap = hideCampus != null && hideCampus.contains("1");

						if (hideCampusMap){
							((FragmentHolder) getActivity()).navigate(37, args);
						}else{
							if (!hideCampusMap) {
								((FragmentHolder) getActivity()).navigate(23, args);
							}
						}
					}
				}
			});
			builder.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		}

	}

	private class FavAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;

		public FavAdapter(Context context, int textViewResourceId, List<Object> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated for every position with no recycling; the text is the
			// favourite's "desc".
			View itemView = inflater.inflate(R.layout.listitem_mapitem,null);
			com.pelnobex.campusm.control.TextView title = (com.pelnobex.campusm.control.TextView) itemView.findViewById(R.id.detail);
			HashMap o = (HashMap) favourites.get(position);
			title.setText((String) o.get("desc"));
			return itemView;
		}

		
	}

	@Override
	public void onPause() {
		super.onPause();

	}
	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on each resume so favourites added or removed elsewhere appear; an entry is kept
		// only if its position lookup returns a non-null, non-empty list.
		favourites = new ArrayList<Object>();
		for (HashMap h:(ArrayList<HashMap>) (ArrayList) app.positionsFavourites) {
			ArrayList<Object> maps = app.dh.getPositionOnlyShowOnMap((String) h.get("mapCode"), (String) h.get("locCode"), app.profileId,(String) h.get("posCode"));
			if(maps != null && maps.size() > 0 ) {
				favourites.add(h);
			}
		}
		listView.setAdapter(new FavAdapter(getActivity(),-1,(favourites)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
				final int position = i;


				// Navigation is posted to the handler made in onCreateView, and any exception from
				// navigate is printed rather than propagated.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Bundle args = new Bundle();
						HashMap selected = (HashMap) favourites.get(position);
						args.putString("posCode",(String)selected.get("posCode"));
						args.putString("mapCode",(String)selected.get("mapCode"));
						try {
							((FragmentHolder) getActivity()).navigate(22, args);
						}catch (Exception ex){
							ex.printStackTrace();
						}
					}
				});
			}
		});
	}

	@Override
	public String toString() {
		// androidx names a fragment in its strict-mode checks before it is attached (no resources yet).
		return isAdded() ? DataHelper.getDatabaseString(getString(R.string.lp_favourites)) : super.toString();
	}
}
