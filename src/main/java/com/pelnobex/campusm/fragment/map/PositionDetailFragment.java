/*
 * Shows the detail screen for one campus position, looked up in the app database from the codes
 * passed in the fragment arguments: title, an assembled address, distance from the current
 * location, notes, an image and a list of actions. The map area shows one of two things. It can
 * show a crop of the cached campus map image with a category pin drawn at the position, which
 * needs storage permission. Otherwise it shows a gesture-free Google map, used when the campus map
 * has no image, is flagged hidden, or does not contain the position. The `position` row and the
 * `useCampusMap` choice made in populateView are read later by the click handlers, onMapReady and
 * the image code. populateView may run again from onResume once a denied storage permission has
 * been granted.
 */
package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.helpers.AppHelpers;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PositionDetailFragment extends Fragment implements View.OnClickListener, android.widget.AdapterView.OnItemClickListener, OnMapReadyCallback {
	
	/**
	 * Labels are the app's own TextView control, not the platform widget.
	 */
	private TextView positionTitle;
	private TextView distance;
	private TextView address;
	private TextView notes;
	private TextView tvMapPlaceholder;
	private TextView tvMapPlaceholderDetail;
	private LinearLayout llPermissionDenied;
	
	private ImageView mapimg;
	private ImageView positionimg;
	private View v;
	/**
	 * Database row for the shown position, keyed by column names such as "desc", "latitude",
	 * "longitude", "posCode", "mapCode" and "locCode"; nearly every method reads it.
	 */
	private HashMap<String, String> position;
	cmApp app;
	private com.pelnobex.campusm.util.ImageLoader imageLoader;
	ListView actionList;
	IDeleteFavListener deletefavlisner;
	private String mapCode;
	private String locCode;
	/**
	 * Mixed list: the four fixed action titles as Strings, then database action rows as HashMaps
	 * with "description" and "url"; the adapter and onItemClick both index into it.
	 */
	ArrayList<Object> actionArray = new ArrayList<Object>();
	SupportMapFragment mapFragment;
	GoogleMap googleMap;
	/**
	 * When true, tapping the favourite row only shows a warning and leaves the favourites list
	 * unchanged.
	 */
	boolean updatingFavourite = false;
	/**
	 * Set when the denial dialog is shown; onResume uses it to decide whether to rebuild the view.
	 */
	private boolean storagePermissionDenied = false;
	
	/**
	 * Inverted from its name: true means the embedded Google map is used and a map tap opens
	 * destination 37; false means the cropped campus image is shown and a tap opens destination
	 * 23.
	 */
	Boolean useCampusMap = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		new Handler();
		
		v = inflater.inflate(R.layout.fragment_position_detail, null);
		
		app = (cmApp)getActivity().getApplication();
		
		// A non-empty locCode selects the four-argument lookup so the row is narrowed by location
		// code as well as position and map code.
		String posCode = (String)getArguments().get("posCode");
		mapCode = getArguments().getString("mapCode");
		locCode = getArguments().getString("locCode");
		
		deletefavlisner = (IDeleteFavListener) getArguments().getSerializable("listener");
		
		if(locCode != null && locCode.length() > 0)
			position = app.dh.getLocFromPosCode(posCode, app.profileId, mapCode, locCode);
		else
			position = app.dh.getLocFromPosCode(posCode, app.profileId, mapCode);
		
		imageLoader = new ImageLoader(getActivity(),(int)200,R.drawable.bg_imageplaceholder);
		// populateView and the insight hit below read `position` directly, so the lookup must
		// return a row.
		populateView();
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, position.get("desc"));
		
		return v;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Uses the position description as the action bar title, or a blank title when there is
		// none.
		if (position != null && position.containsKey("desc"))
			((FragmentHolder)getActivity()).getSupportActionBar().setTitle(position.get("desc"));
		else
			((FragmentHolder)getActivity()).getSupportActionBar().setTitle("");
		
		// Rebuilds the view only after an earlier denial when the permission is now held, for
		// example after returning from the app settings screen opened by the denial dialog.
		if (storagePermissionDenied && PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			populateView();
		}
	}
	
	/**
	 * Opens the full map screen (destination 37) focused on this position alone.
	 */
	private void openInMaps() {
		float lat = Float.parseFloat(position.get("latitude"));
		float lng = Float.parseFloat(position.get("longitude"));
		
		Bundle bundle = new Bundle();
		
		bundle.putString("mapCode", position.get("mapCode"));
		bundle.putString("posCode", position.get("posCode"));
		
		ArrayList<String> posList = new ArrayList<String>();
		// Looks the position up again by posCode and profile only, and passes that row's posCode
		// as a one-element list.
		HashMap<String, String> locFromPosCode = app.dh.getLocFromPosCode(position.get("posCode"), app.profileId);
		posList.add(locFromPosCode.get("posCode"));
		
		bundle.putStringArrayList("positionList", posList);
		
		((FragmentHolder)getActivity()).navigate(37, bundle);
	}
	
	
	/**
	 * Looks up every view again on each call, so it can safely run more than once. It chooses the
	 * map mode, fills the text fields, then builds the action list and sizes it.
	 */
	private void populateView() {
		
		ProgressBar pb = (ProgressBar)v.findViewById(R.id.pbLoading);
		address = (TextView)v.findViewById(R.id.address);
		distance = (com.pelnobex.campusm.control.TextView)v.findViewById(R.id.distance);
		distance.setVisibility(View.GONE);
		positionTitle = (com.pelnobex.campusm.control.TextView)v.findViewById(R.id.positionTitle);
		notes = (com.pelnobex.campusm.control.TextView)v.findViewById(R.id.notes);
		actionList = (ListView)v.findViewById(R.id.positionAction);
		actionList.setFadingEdgeLength(0);
		positionimg = (ImageView)v.findViewById(R.id.positionImage);
		mapimg = (ImageView)v.findViewById(R.id.positionmap);
		
		mapimg.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_open_map)));
		mapimg.setClickable(true);
		mapimg.setOnClickListener(this);
		tvMapPlaceholder = (TextView)v.findViewById(R.id.tvmapplaceholder);
		tvMapPlaceholderDetail = (TextView)v.findViewById(R.id.tvmapplaceholderdetail);
		llPermissionDenied = (LinearLayout)v.findViewById(R.id.llPermissionDenied);
		tvMapPlaceholder.setText(getActivity().getString(R.string.lp_storage_permission_denied));
		tvMapPlaceholderDetail.setText(getActivity().getString(R.string.lp_storage_permission_denied_explanation));
		
		// Only the first map row returned for this map code is considered.
		ArrayList<Object> resultsTemp = app.dh.getMaps(app.profileId, position.get("mapCode"));
		HashMap<String, String> map = null;
		
		String hidecampusmap = "";
		
		if (resultsTemp.size() > 0) {
			map = (HashMap<String, String>)resultsTemp.get(0);
			if (map.containsKey("hidecampusmap"))
				hidecampusmap = map.get("hidecampusmap");
		}
		
		// Any hidecampusmap value containing the character "1" switches to the Google map.
		useCampusMap = hidecampusmap.contains("1");
		
		// With no map row or an empty map image there is nothing to crop, so the Google map is
		// forced.
		if (map == null || !map.containsKey("img") || map.get("img").length() == 0)
			useCampusMap = true;
		
		if (map != null) {
			HashMap<String, String> pos = position;
			
			if (pos != null && useCampusMap == false) {
				float tlLat = Float.parseFloat((String)map.get("tlLat"));
				float tlLong = Float.parseFloat((String)map.get("tlLong"));
				float brLat = Float.parseFloat((String)map.get("brLat"));
				float brLong = Float.parseFloat((String)map.get("brLong"));
				
				float lat = Float.parseFloat(pos.get("latitude"));
				float lng = Float.parseFloat(pos.get("longitude"));
				
				// Top-left holds the highest latitude and lowest longitude, bottom-right the
				// opposite. For example, with tl (51.5, -0.2) and br (51.4, -0.1), the point
				// (51.45, -0.15) is inside and keeps the campus image, while latitude 51.6 falls
				// outside and forces the Google map.
				if (!(lat <= tlLat && lat >= brLat && lng >= tlLong && lng <= brLong))
					useCampusMap = true;
			}
		}
		
		if (useCampusMap) {
			FragmentManager fm = getChildFragmentManager();
			
			// The map fragment is created and attached only once, so a second populateView does
			// not stack another fragment.
			if (mapFragment == null) {
				mapFragment = SupportMapFragment.newInstance();
				fm.beginTransaction().replace(R.id.fragmentlayout, mapFragment).commit();
			}
			
			// Defers map loading by 500 ms on the main thread through a runnable given this
			// fragment.
			Handler h = new Handler();
			h.postDelayed(new MapLoadRunnable(this), 500);
		} else {
			// Runs after the user answers the storage prompt. It clears the "_shouldCheckStorage"
			// flag either way and only builds the campus image when the first permission was
			// granted.
			OnPermissionRequestListener onPermissionRequestListener = new OnPermissionRequestListener() {
				@Override
				public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
					SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckStorage", false);
					
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setupMapSection();
						storagePermissionDenied = false;
						llPermissionDenied.setVisibility(View.GONE);
					}
				}
			};
			
			Boolean permissionGranted = PermissionsHelper.checkPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, "_shouldCheckStorage", getActivity().getString(R.string.file_default_permission_rationale), onPermissionRequestListener);
			
			if (permissionGranted) {
				setupMapSection();
				storagePermissionDenied = false;
				llPermissionDenied.setVisibility(View.GONE);
			} else {
				// The denial dialog and panel appear only when the stored flag is false, which the
				// listener above sets after a permission answer.
				if (!SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckStorage")) {
					new AlertDialog.Builder(getActivity())
							.setTitle(getActivity().getString(R.string.permission_denied))
							.setMessage(getActivity().getString(R.string.permissions_file_failure))
							.setPositiveButton(getActivity().getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((FragmentHolder)getActivity()).launchAppSettingsIntent();
									dialog.dismiss();
								}
							})
							.setNegativeButton((getActivity().getString(R.string.generic_cancel)), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
					
					// Recording the denial lets onResume rebuild the view once the permission has
					// been granted.
					storagePermissionDenied = true;
					llPermissionDenied.setVisibility(View.VISIBLE);
				}
			}
		}

		// Shows the position photo only when the "img" value is non-empty; otherwise the image
		// view is removed from the layout.
		if (position.containsKey("img") && !position.get("img").equals("")) {
			positionimg.setTag((String)position.get("img"));
			positionimg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.DisplayImage(position.get("img"),getActivity(),positionimg);
		}
		else {
			positionimg.setVisibility(View.GONE);
		}
		
		positionTitle.setText(position.get("desc"));
		
		HashMap<String, String> pos = position;
		
		//Viewing the Detail View 
		String strAddress = "";
		
		// Address parts are added in the order flat, house name, house number, street, and then
		// district, town, county and post code; missing or empty keys are skipped. For example, a
		// row with only streetName "High St" and town "Leeds" gives "High St, Leeds".
		if(pos.containsKey("flat"))
			if (!pos.get("flat").equals(""))
				strAddress = AppHelpers.appendTwo(new StringBuilder(), (String)pos.get("flat"), ",");
				
		if(pos.containsKey("houseName"))
			if (!pos.get("houseName").equals("")) {
				if (strAddress.equals(""))
					strAddress = AppHelpers.appendTwo(new StringBuilder(), (String)pos.get("houseName"), ", ");
				else
					strAddress = AppHelpers.appendTwo(AppHelpers.concatToBuilder(strAddress, " "), (String)pos.get("houseName"), ", ");
			}
		
		if(pos.containsKey("houseNo"))
			if (!pos.get("houseNo").equals("")) {
				if (strAddress.equals("")) 
					strAddress = AppHelpers.appendTwo(new StringBuilder(), (String)pos.get("houseNo"), " ");
				else
					strAddress = AppHelpers.appendTwo(AppHelpers.concatToBuilder(strAddress, " "), (String)pos.get("houseNo"), " ");
			}
		
		if(pos.containsKey("streetName"))
			if (!pos.get("streetName").equals("")) {
				if (strAddress.equals(""))
					strAddress = pos.get("streetName");
				else
					strAddress = AppHelpers.newStringBuilder(strAddress).append((String)pos.get("streetName")).toString();
			}
		
		// Each of these trailing parts is joined to what came before with ", ".
		String [] strAddressArray = { "district", "town", "county", "postCode" };
		
		for (int i = 0; i < strAddressArray.length; i++) {
			String addrType = strAddressArray[i];
			
			if(pos.containsKey(addrType) && !pos.get(addrType).equals("")) {
				strAddress = AppHelpers.concatToBuilder(strAddress, ", ").append((String)pos.get(addrType)).toString();
			}
		}
		
		// The address view is hidden when no part produced any text.
		if(strAddress.length() > 0)
			address.setText(strAddress);
		else
			address.setVisibility(View.GONE);
		
		
		// The distance view was set GONE at the top of this method and is shown again only when
		// both a current fix and coordinates exist.
		if (cmApp.currentLocation != null && pos.containsKey("latitude") && pos.containsKey("longitude")) {
			if (distance != null) {
				float[] results = new float[2];
				// `Location.distanceBetween` writes the distance in metres into results[0].
				Location.distanceBetween(cmApp.currentLocation.getLatitude(), cmApp.currentLocation.getLongitude(), Double.parseDouble(pos.get("latitude")), Double.parseDouble(pos.get("longitude")), results);
				
				String strDistance = "";
				String distanceSetting = "";
				// The "distanceSetting" default appears to name another property: a value
				// containing "distanceUnit" is replaced by the "distanceUnit" default, and "Miles"
				// is used when that default is missing.
				distanceSetting = app.defaults.getProperty("distanceSetting","distanceUnit");
				
				if(distanceSetting.contains("distanceUnit")) {
					distanceSetting = app.defaults.getProperty("distanceUnit","Miles");
				}
				if(distanceSetting.equalsIgnoreCase("miles")) {
					
					// Under 1609 m, roughly a mile, the distance shows as whole feet: 500 m ×
					// 3.28084 ≈ 1640 feet. Otherwise it shows as miles to one decimal: 3200 m →
					// 3.2 km × 0.6213712 ≈ 1.99, shown as "2.0".
					if (results[0] < 1609.0f) {
						DecimalFormat df = new DecimalFormat("0");
						results[0] = results[0] * 3.28084f; //To feet
						
						strDistance = df.format(results[0]) + DataHelper.getDatabaseString(getString(R.string.lp_feet));
					} else {
						results[0] /= 1000;
						DecimalFormat df = new DecimalFormat("0.0");
						results[0] *= 0.6213712f; //To miles
						
						strDistance = df.format(results[0]) + DataHelper.getDatabaseString(getString(R.string.lp_miles));
					}
				} else {
					//Under a kilometre show metres, else km
					if (results[0] < 1000) {
						DecimalFormat df = new DecimalFormat("0");
						strDistance = df.format(results[0]) + DataHelper.getDatabaseString(getString(R.string.lp_m));
					} else {
						results[0] /= 1000;
						DecimalFormat df = new DecimalFormat("0.0");
						strDistance = df.format(results[0]) + DataHelper.getDatabaseString(getString(R.string.lp_km));
					}
				}
				
				distance.setVisibility(View.VISIBLE);
				distance.setText(strDistance);
			}
		}
		else {
			distance.setText("?km");
		}
		
		notes.setText(position.get("note"));
		if(notes.getText().length() == 0)
			notes.setVisibility(View.GONE);
		else
			notes.setVisibility(View.VISIBLE);
		
		LinearLayout llnotes =(LinearLayout)v.findViewById(R.id.llpostion_notes);
		// The notes container is removed only when there are no notes and no photo, because it
		// also holds the photo.
		if(notes.getText().length() == 0 && (!position.containsKey("img") || position.get("img").equals(""))) {
			llnotes.setVisibility(View.GONE);
		}
		
		actionArray = new ArrayList<Object>();
		// Index 0 is always the favourite toggle, and onItemClick depends on that. Its label
		// reflects the favourite state at the moment the list is built.
		actionArray.add(DataHelper.getDatabaseString(getString(isFavourite()?R.string.lp_removeFavorite:R.string.lp_addToFavourites)));
		actionArray.add(DataHelper.getDatabaseString(getString(R.string.lp_directions)));
		actionArray.add(DataHelper.getDatabaseString(getString(R.string.lp_open_in_maps)));
		actionArray.add(DataHelper.getDatabaseString(getString(R.string.lp_around_here)));
		// Database actions follow the four fixed rows, so they start at index 4.
		actionArray.addAll(app.dh.getPositionActionByPoscode(app.profileId, position.get("posCode")));
		
		PositionAdapter mynewsAdapter = new PositionAdapter(getActivity(), -1, actionArray);
		actionList.setAdapter(mynewsAdapter);
		
		actionList.setOnItemClickListener(this);
		
		// Gives the list a fixed height that fits every row at once. For 5 rows, a 48 px touch
		// height, 16 px padding and 1 px dividers this is 5×48 + 16 + 4×1 = 260 px.
		ListView lv = actionList;
		ListAdapter listadp = lv.getAdapter();
		if (listadp != null) {
			float totalHeight = 0;
			totalHeight = getResources().getDimension(R.dimen.min_touch_area) * listadp.getCount();
			totalHeight += getResources().getDimension(R.dimen.padding_medium);
			totalHeight = (int) totalHeight;
			ViewGroup.LayoutParams params = lv.getLayoutParams();
			int dividerHeight = lv.getDividerHeight();
			params.height = (int) (totalHeight + (dividerHeight * (listadp.getCount() - 1)));
			lv.setLayoutParams(params);
		}
	}
	
	/**
	 * Renders each action row from the fragment's actionArray, which is the same list object
	 * handed to the constructor.
	 */
	private class PositionAdapter extends ArrayAdapter<Object> {
		private LayoutInflater inflater;
		
		public PositionAdapter(Context context, int textViewResourceId, List<Object> strings) {
			super(context, textViewResourceId, strings);
			inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// A fresh row is inflated on every call and convertView is not reused.
			row = inflater.inflate(R.layout.listitem_mapitem, null);
			TextView detail = (TextView)row.findViewById(R.id.detail);
			// Fixed actions are plain Strings; database actions are maps whose "description" is
			// shown.
			if (actionArray.get(position) instanceof String) {
				detail.setText((String)actionArray.get(position));
			} else {
				detail.setText(((HashMap<String, String>)actionArray.get(position)).get("description"));
			}
			return row;
		}
	}
	
	/**
	 * Scans the shared favourites list for an entry with the same posCode. It returns false when
	 * the list is null or has no match.
	 */
	final boolean isFavourite() {
		if (app.positionsFavourites != null) {
			for (int k = 0; k < app.positionsFavourites.size(); k++) {
				HashMap<String, String> obj = (HashMap<String, String>) app.positionsFavourites.get(k);
				
				String poscode = obj.get("posCode");
				if (poscode.equals(position.get("posCode"))) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Only a tap on the map image is handled. Each map mode opens a different destination, and
		// all three codes are passed to both.
		if(v == mapimg) {
			Bundle bundle = new Bundle();
			bundle.putString("mapCode", position.get("mapCode"));
			bundle.putString("posCode", position.get("posCode"));
			bundle.putString("locCode", position.get("locCode"));
			
			if (useCampusMap) {
				ArrayList<String> posList = new ArrayList<String>();
				HashMap<String, String> locFromPosCode = app.dh.getLocFromPosCode(position.get("posCode"), app.profileId);
				posList.add(locFromPosCode.get("posCode"));
				
				bundle.putStringArrayList("positionList", posList);
				
				((FragmentHolder)getActivity()).navigate(37, bundle);
			} else {
				// In campus-image mode the target screen is told to hide the Google map.
				bundle.putBoolean("hideGoogleMaps", true);
				((FragmentHolder)getActivity()).navigate(23, bundle);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView detail = (TextView)view.findViewById(R.id.detail);
		// The action is chosen by the tapped row's text, compared with the localized fixed titles.
		// A database action whose description matches a fixed title therefore behaves like that
		// fixed action.
		String actionTitle = detail.getText().toString();
		
		float destLat = Float.parseFloat(this.position.get("latitude"));
		float destLng = Float.parseFloat(this.position.get("longitude"));
		
		// The origin defaults to the destination. When there is no current location, the exception
		// from the null fix is caught and the directions start and end at the same point.
		double originLat = destLat;
		double originLng = destLng;
		
		try {
			originLat = cmApp.currentLocation.getLatitude();
			originLng = cmApp.currentLocation.getLongitude();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (actionTitle.equals(DataHelper.getDatabaseString(getString(R.string.lp_directions)))) {
			// Opens the Google Maps directions URL through an ACTION_VIEW intent, with origin and
			// destination as "lat,lng" pairs.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + originLat + "," + originLng + "&destination=" + destLat + "," + destLng)));
		} else if (actionTitle.equals(DataHelper.getDatabaseString(getString(R.string.lp_open_in_maps)))) {
			openInMaps();
		} else if (actionTitle.equals(DataHelper.getDatabaseString(getString(R.string.lp_around_here)))) {
			Bundle bundle = new Bundle();
			bundle.putString("locationName", this.position.get("desc"));
			bundle.putFloat("latitude", destLat);
			bundle.putFloat("longitude", destLng);
			bundle.putBoolean("_reportinsight", true);
			bundle.putBoolean("_setTitle", true);
			
			((FragmentHolder)getActivity()).navigate(24, bundle);
		} else {
			// Index 0 is the favourite toggle, and indices 1 to 3 already matched their titles
			// above. Any other index reaching the final branch is a database action whose "url" is
			// parsed by ActionBroker and performed by the activity.
			if (position == 0) {
				if (updatingFavourite) {
					new android.app.AlertDialog.Builder(getActivity())
						.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_warning)))
						.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_stillUpdatingPreviousReq_tryAgainLater)))
						.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
						.show();
					
				} else if (isFavourite()) {
					//check if user is connected before doing something
					if (NetworkHelper.isNetworkConnected(getActivity())) {
						//Remove the position from the list of favourites
						int locationIndex = -1;
						
						if (app.positionsFavourites != null) {
							for (int k = 0; k < app.positionsFavourites.size(); k++) {
								HashMap<String, String> obj = (HashMap<String, String>) app.positionsFavourites.get(k);
								
								String poscode = obj.get("posCode");
								if (poscode.equals(this.position.get("posCode"))) {
									locationIndex = k;
									break;
								}
							}
						}
						
						app.positionsFavourites.remove(locationIndex);
						
		        		//Creating a Thread to remove the Favourite
						final FavouriteRemoveRunnable addFavRun = new FavouriteRemoveRunnable(this);
		                final Thread addFavouriteBGProcess = new Thread(null, addFavRun, "updateFavouritesBG");
		                addFavouriteBGProcess.start();
						//Recording hits to Insight
						app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Remove Favourite");
					} else {
						new android.app.AlertDialog.Builder(getActivity())
						.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_not_connected)))
						.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connectedtoInternet_toUpdateFav)))
						.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
						.show();
					}
				} else {
					//check if user is connected before doing something
					if (NetworkHelper.isNetworkConnected(getActivity())) {
						//Add the position to the list of favourites
						app.positionsFavourites.add(this.position);
		        		//Creating a Thread to add the Favourite
						final FavouriteAddRunnable addFavRun = new FavouriteAddRunnable(this);
		                final Thread addFavouriteBGProcess = new Thread(null, addFavRun, "updateFavouritesBG");
		                addFavouriteBGProcess.start();
						//Recording hits to Insight
						app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Add Favourite");
					} else {
						new android.app.AlertDialog.Builder(getActivity())
						.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_not_connected)))
						.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBe_connectedtoInternet_toUpdateFav)))
						.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null)
						.show();
					}
				}
			} else {
				String action = (String)((HashMap<String, String>)actionArray.get(position)).get("url");
				
				ActionBroker sh = new ActionBroker(getActivity());
				((FragmentHolder)getActivity()).performAction(sh.parseUrlAction(action));
			}
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		this.googleMap = map;

		if(this.googleMap != null) {
			this.googleMap.getUiSettings().setAllGesturesEnabled(false);
			this.googleMap.getUiSettings().setZoomControlsEnabled(false);

			float lat = Float.parseFloat(this.position.get("latitude"));
			float lng = Float.parseFloat(this.position.get("longitude"));
			
			LatLng loc = new LatLng(lat, lng);
			
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(loc, 16);
			this.googleMap.moveCamera(update);
		
			MarkerOptions opt = new MarkerOptions().position(loc);

			// getActivity and getString need the fragment attached, so the accessibility check is
			// skipped when it is not.
			if(isAdded()) {
				// Check if accessibility is enabled so we can add a title
				AccessibilityManager am = (AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);

				// With accessibility enabled, the map's own description is cleared and the marker
				// gets a title for screen readers.
				if(am.isEnabled()) {
					this.googleMap.setContentDescription(null);

					opt.title(DataHelper.getDatabaseString(getString(R.string.lp_map_pin)));
				}
			}
			
			this.googleMap.addMarker(opt);
		}
	}

	/**
	 * Draws a screen-wide crop of the campus map around the position, with the pin on top, into
	 * the map image view. It returns true when the crop was drawn, with or without the pin, and
	 * false when the bitmap is missing or the position lies outside the map bounds.
	 */
	public boolean setupCampusMapImage(Bitmap bmp) {
		ArrayList<Object> results = app.dh.getMaps(app.profileId);
		
		HashMap<String, String> map = null;
		
		// Finds the map row whose "code" equals the position's mapCode among all maps of the
		// profile.
		for (Iterator<Object> iter = results.iterator(); iter.hasNext();) {
			HashMap<String, String> candidate = (HashMap<String, String>)iter.next();
			
			if (candidate.get("code").equals(position.get("mapCode"))) {
				map = candidate;
				break;
			}
		}
		
		int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		int imageHeight = (int)getResources().getDimension(R.dimen.position_detail_image_height);
		
		Bitmap bitmapOverlayed = null;
		
		if (map.get("img") != null && bmp != null) {
			int imgWidth = bmp.getWidth();
			int imgHeight = bmp.getHeight();
			
			float lat = Float.parseFloat(this.position.get("latitude"));
			float lng = Float.parseFloat(this.position.get("longitude"));
			
			float tlLat = Float.parseFloat((String)map.get("tlLat"));
			float tlLong = Float.parseFloat((String)map.get("tlLong"));
			float brLat = Float.parseFloat((String)map.get("brLat"));
			float brLong = Float.parseFloat((String)map.get("brLong"));
			
			// Both coordinates must lie within the corner bounds; otherwise no pixel position can
			// be worked out.
			boolean alignedLat = (brLat <= lat && lat <= tlLat);
			boolean alignedLong = (tlLong <= lng && lng <= brLong);
			
			if (alignedLat && alignedLong) {
				// Degrees per pixel on each axis. For example, tlLat 51.5, brLat 51.4 and a height
				// of 1000 px give 0.0001°/px, so latitude 51.45 maps to pinTop 500.
				float tlLatDegrees = (tlLat - brLat) / imgHeight;
				float tlLongDegrees = (brLong - tlLong) / imgWidth;
				
				// Pixel position of the location on the full map image
				int pinLeft = imgWidth / 2, pinTop = imgHeight / 2;
				
				if (lat <= tlLat && lat >= brLat)
					pinTop = (int)((tlLat - lat) / tlLatDegrees);
				if (lng >= tlLong && lng <= brLong)
					pinLeft = (int)((lng - tlLong) / tlLongDegrees);
				
				// The crop window is the screen width by the image-slot height, centred on the
				// pin.
				int offsetLeft = pinLeft - (screenWidth / 2);
				int offsetTop = pinTop - (imageHeight / 2);
				
				int overflowLeft = 0, overflowTop = 0;
				// When the window would start before the image's left or top edge, it is clamped
				// to 0, and the overflow records how far the pin sits from the window centre.
				if (offsetLeft < 0) {
					overflowLeft = offsetLeft;
					offsetLeft = 0;
				}
				
				if (offsetTop < 0) {
					overflowTop = offsetTop;
					offsetTop = 0;
				}
				
				// When the window would run past the right edge, it is moved back to end at the
				// edge. With width 1000, screen 400 and pinLeft 900: offsetLeft 700 → 300 < 400,
				// so the overflow is 100 and offsetLeft becomes 600, putting the pin at x 300 =
				// 200 + 100 in the crop.
				if (bmp.getWidth() - offsetLeft < screenWidth) {
					overflowLeft = screenWidth - (bmp.getWidth() - offsetLeft);
					offsetLeft = Math.abs(bmp.getWidth() - screenWidth);
				}
				
				if (bmp.getHeight() - offsetTop < imageHeight) {
					overflowTop = imageHeight - (bmp.getHeight() - offsetTop);
					offsetTop = Math.abs(bmp.getHeight() - imageHeight);
				}
				
				// The crop never exceeds the bitmap. When the bitmap is narrower or shorter than
				// the window, the start is reset to 0 below so createBitmap stays in range.
				int width = (screenWidth > bmp.getWidth()) ? bmp.getWidth() : screenWidth;
				int height = (imageHeight > bmp.getHeight()) ? bmp.getHeight() : imageHeight;
				
				if (offsetLeft + width > bmp.getWidth())
					offsetLeft = 0;
				if (offsetTop + height > bmp.getHeight())
					offsetTop = 0;
				
				Bitmap crop = Bitmap.createBitmap(bmp, offsetLeft, offsetTop, width, height);
				
				bitmapOverlayed = Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888);
				int posWidth = 0, posHeight = 0;
				int mergeWidth = 0, mergeHeight = 0;
				int left = 0, top = 0;
				
				String posCategoryImage = "";
				
				// The pin image comes from the category whose code equals the position's locCode;
				// without one, the bundled dark pin is used.
				ArrayList<Object> cats = app.dh.getCats((String)map.get("code"), app.profileId);
				
				for (Iterator<Object> iter = cats.iterator(); iter.hasNext();) {
					HashMap<String, String> cat = (HashMap<String, String>)iter.next();
					
					if (cat.get("code").equals(position.get("locCode")) && cat.get("img") != null) {
						posCategoryImage = cat.get("img");
						break;
					}
				}
				
				// default
				Bitmap merge = BitmapFactory.decodeResource(getResources(), R.drawable.mappindark);
				
				if (posCategoryImage != null && posCategoryImage.length() > 0) {
					// When the category pin is not cached yet, a download is started on a new
					// thread with this fragment, and the crop is shown without a pin for now.
					if (!imageLoader.isImageOnCache(posCategoryImage)) {
						final String imageName = posCategoryImage;

						new Thread(new Runnable() {
							@Override
							public void run() {
								imageLoader.downloadPinImage(imageName, PositionDetailFragment.this);
							}
						}).start();
						
						mapimg.setImageBitmap(crop);
						return true;
					} else
						merge = imageLoader.getBitMapImage(posCategoryImage);
				}
				
				int pinWidth = (int)getResources().getDimension(R.dimen.location_pin_size);
				int pinHeight = (int)getResources().getDimension(R.dimen.location_pin_size);
				
				// Pins larger than the pin size on either side are scaled to exactly pin size ×
				// pin size; smaller pins keep their size.
				if (merge.getWidth() > pinWidth || merge.getHeight() > pinHeight)
					merge = Bitmap.createScaledBitmap(merge, pinWidth, pinHeight, false);
				
				Canvas canvas = new Canvas(bitmapOverlayed);
				
				try {
					posWidth = crop.getWidth();
					posHeight = crop.getHeight();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					mergeWidth = merge.getWidth();
					mergeHeight = merge.getHeight();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Places the pin horizontally centred on the location with its bottom edge on it,
				// so the tip marks the point; the overflow moves it off the crop centre.
				left = (posWidth/2) + overflowLeft - (mergeWidth/2) + 1;
				top = (posHeight/2) + overflowTop - mergeHeight;
				
				// When the crop starts at the image edge, the pin's full-image pixel coordinate is
				// already its crop coordinate.
				if (offsetLeft == 0)
					left = pinLeft - (mergeWidth / 2) + 1;
				
				if (offsetTop == 0)
					top = pinTop - mergeHeight;
				
				// Compares the display slot's aspect ratio with the crop's to find the part of the
				// crop that stays visible when scaled into the slot; one dimension is shrunk to
				// match.
				float canvasRatio = ((screenWidth * 1.0f) / (imageHeight * 1.0f));
				float imageRatio = ((width * 1.0f) / (height * 1.0f));
				
				float imageWidth = width;
				float imageHeight2 = height;
				
				if (canvasRatio < imageRatio) {
					imageWidth = (canvasRatio * imageHeight2);
				} else {
					imageHeight2 = (imageWidth/canvasRatio);
				}
				
				int imgLeft = 0, imgTop = 0;
				// A pin that would start above the canvas is drawn at 0, and the crop is drawn
				// lower by the same amount.
				if (top < 0) {
					imgTop = (top * -1);
					top = 0;
				}
				
				// When the visible band is shorter (or narrower) than the crop, a pin near the
				// cut-off margin is moved toward the middle, and the crop is offset along with it.
				if (imageHeight2 < height) {
					float diff = height - imageHeight2;
					
					if (top < diff / 2.0f) {
						imgTop = imgTop + ((int)diff / 2) - top;
						top = top + ((int)diff / 2) - top;
					} else if (top > height - (diff / 2.0f)) {
						imgTop = top - ((height - ((int)diff / 2)) * -1);
						top = top + imgTop;
					}
				} else if (imageWidth < width) {
					float diff = width - imageWidth;
					
					if (left < diff / 2.0f) {
						imgLeft = ((int)diff / 2) - left;
						left = left + ((int)diff / 2) - left;
					} else if (left > width - (diff / 2.0f)) {
						imgLeft = left - ((width - ((int)diff / 2)) * -1);
						left = left + imgLeft;
					}
				}
				
				// Both bitmaps are drawn onto a transparent ARGB canvas the size of the crop; a
				// failure drawing the pin is caught, leaving just the map.
				canvas.drawBitmap(crop, imgLeft, imgTop, new Paint());
				
				try {
					canvas.drawBitmap(merge, left, top, new Paint());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mapimg.setImageBitmap(bitmapOverlayed);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Runs on the UI thread because the permission callback may call it. It loads the cached large
	 * campus map image and hands it to setupCampusMapImage.
	 */
	public void setupMapSection() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Object> results = app.dh.getMaps(app.profileId);
				HashMap<String, String> map = null;
				
				for (Iterator<Object> iter = results.iterator(); iter.hasNext();) {
					map = (HashMap<String, String>)iter.next();
					
					// Only the map whose code matches the position is used; the loop ends after
					// it, even when it has no image.
					if (!map.get("code").equals(position.get("mapCode")))
						continue;
					
					if (map.get("img") != null) {
						String imageURL = (String)map.get("img");
						
						File cacheDir = Utils.GetFileCacheDir(getContext(), "cmImageCacheDir");
						
						// Creates the cache directory when it does not exist yet.
						if (!cacheDir.exists())
							cacheDir.mkdirs();
						
						// The cache key is the image URL joined with "XL". The file name is the
						// key's String.hashCode in decimal, so a key hashing to -12345 reads the
						// file "-12345".
						imageURL = AppHelpers.concatStrings(imageURL, "XL");
						
						String key = imageURL;
						String filename = String.valueOf(key.hashCode());
					 	File f = new File(cacheDir, filename);
					 	
					 	Bitmap bmp = null;
					 	try {
					 		BitmapFactory.Options o = new BitmapFactory.Options();
					 		// The first pass only reads the image size and decodes no pixels; the
					 		// second pass decodes the full bitmap.
					 		o.inJustDecodeBounds = true;
					 		BitmapFactory.decodeStream(new FileInputStream(f), null, o);
					 		bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, null);
					 	} catch (Exception e) {}
					 	
					 	// Any read or decode failure leaves bmp null, and setupCampusMapImage then
					 	// returns false without drawing.
					 	setupCampusMapImage(bmp);
					}
					
					break;
				}
			}
		});
	}
}
