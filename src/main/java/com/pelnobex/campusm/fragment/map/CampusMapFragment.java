/*
 * Shows a campus map image with tappable pins for one or more positions, and can add a marker for
 * the device's current location. Each pin or marker is placed by linear interpolation between the
 * map's top-left and bottom-right latitude/longitude from mapData. onCreateView reads the
 * arguments and checks storage permission, then calls setupMap, which loads the map record and
 * cached bitmap, builds the pin views and centers the viewer. A one-shot global-layout listener,
 * re-added in onResume, recenters the map and calls adjustPan, the interface method that moves
 * pins, the popup and the user marker to follow the image matrix. pinViews is kept in the same
 * order as positionList, and adjustPan relies on that order.
 */
package com.pelnobex.campusm.fragment.map;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.GUIElement.CampusmMapViewer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.campusm.util.cmGPSListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CampusMapFragment extends Fragment implements ICampusMapClickListener,
		View.OnClickListener, IDeleteFavListener, cmGPSListener {


	private static final long serialVersionUID = 8421552369061417690L;
	// Provide a reference to the image view
	private CampusmMapViewer mapView;

	// The map code to identify the map required
	private String mapCode;
	/**
	 * Location code from the arguments; getCategoryImage uses it to choose the pin image.
	 */
	private String locCode;
	/**
	 * Single position code from the arguments; setupMap uses it only when positionList is null or
	 * empty.
	 */
	private String posCode;
	/**
	 * Position codes to pin. adjustPan matches the resolved positions to pinViews by index, so
	 * both must keep the same order.
	 */
	private ArrayList<String> positionList;
	// Reference to current application
	private cmApp app;
	// A HashMap to store the current map's data
	private HashMap<String, Object> mapData;
	private ImageLoader imageLoader;
	/**
	 * Pin views currently added to rootLayout. setupCampusMapImage clears and rebuilds this list
	 * on each call.
	 */
	private ArrayList<ImageView> pinViews;
	private RelativeLayout rootLayout;
	private Bitmap mapBitmap;
	/**
	 * Set by setupMap on the single-position path; when true, onClick ignores pin taps.
	 */
	private boolean noPositions;
	private Bitmap pinBitmap;
	/**
	 * Toggled from the options menu. displayCurrentLocation does nothing while it is false, and
	 * onLocationChange ignores updates.
	 */
	private boolean showLocation = false;
	/**
	 * This listener removes itself after running once, so each registration in onResume gives
	 * exactly one recenter after layout.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * A single popup view reused for every pin. Its tag holds the position map of the pin it
	 * currently describes, and that tag is compared by reference.
	 */
	private View popupView;
	private String pageTitle;
	private ImageView userLocationView;
	/**
	 * Latitude at index 0 and longitude at index 1. Both are saved and restored across instance
	 * state when hasUserLocation is true.
	 */
	private double[] userLatLong = {0, 0};
	private boolean hasUserLocation = false;
	private TextView placeholderTitle;
	private TextView placeholderDetail;
	private LinearLayout permissionDeniedLayout;
	/**
	 * True only after the settings dialog was offered. onResume then builds the map again once the
	 * permission is present.
	 */
	private boolean waitingForStoragePermission = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// inflate the layout
		View rootView = inflater.inflate(R.layout.fragment_campus_map_viewer, container, false);

		pageTitle = DataHelper.getDatabaseString(getString(R.string.lp_map));
		rootLayout = (RelativeLayout) rootView.findViewById(R.id.rootView);
		popupView = inflater.inflate(R.layout.include_position_detail_popup, null);

		mapView = (CampusmMapViewer) rootView.findViewById(R.id.campusMap);
		mapView.setMapClickInterface(this);
		mapView.setContentDescription(DataHelper.getDatabaseString(getString(R.string.lp_campus_map)));
		// getArguments is dereferenced directly, so the fragment must be created with an arguments
		// Bundle.
		mapCode = getArguments().getString("mapCode");
		locCode = getArguments().getString("locCode");
		posCode = getArguments().getString("posCode");
		positionList = getArguments().getStringArrayList("positionList");

		Button switchGoogleMaps = (Button) rootView.findViewById(R.id.switchGoogleMaps);
		// Only when the hideGoogleMaps key is absent does the button get a click listener. When
		// the key is present with the value false, the button stays visible without one.
		if(getArguments().containsKey("hideGoogleMaps")) {
			if(getArguments().getBoolean("hideGoogleMaps")) {
				switchGoogleMaps.setVisibility(View.GONE);
			}
		}
		else {
			switchGoogleMaps.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pops this fragment first, then navigates to destination 37 with the same
					// codes and list plus isFromCampusMap.
					FragmentHolder ac = (FragmentHolder) getActivity();
					ac.onBackPressed();
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("positionList", positionList);
					bundle.putString("mapCode", mapCode);
					bundle.putString("locCode", locCode);
					bundle.putString("posCode", posCode);
					bundle.putBoolean("isFromCampusMap", true);
					ac.navigate(37, bundle);
				}
			});
		}

		app = (cmApp) getActivity().getApplication();

		imageLoader = new ImageLoader(getActivity(), 200, R.drawable.bg_imageplaceholder);
		pinViews = new ArrayList<ImageView>();
		userLocationView = null;
		placeholderTitle = (TextView) rootLayout.findViewById(R.id.tvmapplaceholder);
		placeholderDetail = (TextView) rootLayout.findViewById(R.id.tvmapplaceholderdetail);
		permissionDeniedLayout = (LinearLayout) rootLayout.findViewById(R.id.llPermissionDenied);
		placeholderTitle.setText(getActivity().getString(R.string.lp_storage_permission_denied));
		placeholderDetail.setText(getActivity().getString(R.string.lp_storage_permission_denied_explanation));

		// Restores a location saved by onSaveInstanceState. The assignment inside the condition
		// sets hasUserLocation, and setupMap later uses that flag to redraw the marker.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("HASLOCATION")
					&& (hasUserLocation = savedInstanceState.getBoolean("HASLOCATION"))) {
				userLatLong[0] = savedInstanceState.getDouble("USERLAT", 0.0);
				userLatLong[1] = savedInstanceState.getDouble("USERLONG", 0.0);
			}
		}

		Dbg.d("CampusMapFragment:onClick", "Sending a hit to insight with this hit type:"
				+ cmApp.INSIGHT_HIT_PAGE + "and desc: " + pageTitle);

		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, pageTitle);

		this.setHasOptionsMenu(true);

		// When the popup is showing, only the pins are repositioned, so the map is not recentered
		// away from the popup's pin.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint({ "NewApi", "NewApi" })
			@Override
			public void onGlobalLayout() {
				if(popupView.getVisibility() ==  View.VISIBLE){
					adjustPan(mapView.getImageMatrix());
					mapView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
					return;
				}
				centerMapOnPositions();
				adjustPan(mapView.getImageMatrix());

				mapView.postInvalidate();
				mapView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}

		};

		// Used when the system prompt answers. It clears the _shouldCheckStorage preference and
		// builds the map only if the first result is granted.
		OnPermissionRequestListener permListener = new OnPermissionRequestListener() {
			@Override
			public void onRequestPermissionsResult(String[] permissions, int[] results) {
				SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckStorage", false);
				if(results[0] == PackageManager.PERMISSION_GRANTED) {
					waitingForStoragePermission = false;
					permissionDeniedLayout.setVisibility(View.GONE);
					setupMap();
				}
			}
		};
		// A true result takes the same path as a granted permission: the denied layout is hidden
		// and the map is built straight away.
		Boolean showedDialog = PermissionsHelper.checkPermissions(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE, "_shouldCheckStorage",
				getActivity().getString(R.string.file_default_permission_rationale), permListener);
		if(showedDialog) {
			waitingForStoragePermission = false;
			permissionDeniedLayout.setVisibility(View.GONE);
			setupMap();
		}
		else {
			// On this path the denied layout is shown, yet setupMap still runs in both inner
			// branches. The map is still built from whatever bitmap is already in the cache.
			permissionDeniedLayout.setVisibility(View.VISIBLE);
			// When the preference is false, a dialog offers the app settings screen.
			// waitingForStoragePermission then lets onResume retry once the user returns with
			// permission granted.
			if(!SharedPreferencesHelper.getBoolean(getActivity(), "_shouldCheckStorage")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.permission_denied))
					.setMessage(getActivity().getString(R.string.permissions_file_failure))
					.setPositiveButton(getActivity().getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((FragmentHolder)getActivity()).launchAppSettingsIntent();
							dialog.dismiss();
						}
					})
					.setNegativeButton(getActivity().getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				setupMap();
				builder.show();
				waitingForStoragePermission = true;
			}
			else {
				setupMap();
			}
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After recycling, mapBitmap is null, so adjustPan and centerMapOnPositions return early
		// if they are called late.
		if(mapBitmap != null) {
			mapBitmap.recycle();
			mapBitmap = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(pageTitle);
		// Removing before adding keeps the one-shot listener from being registered twice when the
		// fragment resumes repeatedly.
		if (mapView.getViewTreeObserver().isAlive()) {
			mapView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
		// GPS updates reach onLocationChange from here on. onStop removes this listener and stops
		// GPS, so the two calls stay paired.
		LocationHelper.addcmGPSListener(this);
		// This runs only after the settings dialog path. setupMap is called again, which replaces
		// the pins already there.
		if(waitingForStoragePermission && PermissionsHelper.checkPermissionsNoPrompt(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			permissionDeniedLayout.setVisibility(View.GONE);
			setupMap();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		LocationHelper.removecmGPSListener(this);
		LocationHelper.stopGPS(getActivity());
	}

	@SuppressLint("NewApi")
	public void setupCampusMapImage(Bitmap bmap, ArrayList<Object> positions) {
		// These parses are outside the try, so a missing or non-numeric bound throws out of the
		// method instead of skipping one pin.
		final float tlLat = Float.parseFloat((String) mapData.get("tlLat"));
		final float tlLong = Float.parseFloat((String) mapData.get("tlLong"));
		final float brLat = Float.parseFloat((String) mapData.get("brLat"));
		final float brLong = Float.parseFloat((String) mapData.get("brLong"));

		// set the image bitmap
		mapView.setImageBitmap(bmap);
		pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mappindark);
		// Old pins are removed first so that repeated setup, for example after a pin-image
		// download or permission grant, replaces them rather than stacking new ones.
		for (ImageView oldPin : pinViews) rootLayout.removeView(oldPin);
		pinViews.clear();

		if (positions != null) {
			for (Object o : positions) {
				try {
					HashMap<String, String> s = (HashMap<String, String>) o;
					// The pixel size uses the viewer's saved scale, so the same coordinate maps to
					// different pixels at different zoom levels.
					int width = (int) (bmap.getWidth() * mapView.getSaveScale());
					int height = (int) (bmap.getHeight() * mapView.getSaveScale());

					final float lat = Float.parseFloat(s.get("latitude"));
					final float longitude = Float.parseFloat(s.get("longitude"));
					// Latitude falls toward the bottom, so vPixelSize is negative. With tlLat 10,
					// brLat 0 and height 1000 it is -0.01, and lat 7 gives (7-10)/-0.01 = 300 px
					// from the top. A coordinate outside the bounds keeps the center value.
					float vPixelSize = (brLat - tlLat) / height;
					float hPixelSize = (brLong - tlLong) / width;

					int imageLeft = width / 2;
					int imageTop = height / 2;

					if ((lat <= tlLat) && (lat >= brLat))
						imageTop = (int) ((lat - tlLat) / vPixelSize);
					if ((longitude >= tlLong) && (longitude <= brLong))
						imageLeft = (int) ((longitude - tlLong) / hPixelSize);

					// An empty category image keeps the default dark pin decoded above. A
					// non-empty image that is not yet cached starts a background download.
					String mapImage = getCategoryImage((String) mapData.get("code"));
					if (mapImage != null && mapImage.length() > 0) {
						if (!imageLoader.isImageOnCache(mapImage)) {
							// the pin image is downloaded first; the map is set up again afterwards
							final String url = mapImage;
							new Thread(new Runnable() {
								public void run() {
									Dbg.v("ADL", "Download Pin");
									imageLoader.downloadPinImageFromCampusmMapFragment(url, CampusMapFragment.this);
								}
							}).start();
							// This return leaves the whole method. The remaining positions are not
							// pinned and displayCurrentLocation is skipped until the map is set up
							// again.
							return;
						} else {
							pinBitmap = imageLoader.getBitMapImage(mapImage);
						}
					}
					// create imageview
					ImageView pinIV = new ImageView(getActivity());

					pinIV.setClickable(true);
					pinIV.setOnClickListener(this);
					pinIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
					pinIV.setContentDescription(s.get("desc"));
					pinIV.setAdjustViewBounds(false);

					// desired pin image
					pinIV.setImageBitmap(pinBitmap);
					// The tag is the position map itself. onClick and adjustPan compare it by
					// reference with the popup's tag.
					pinIV.setTag(s);
					// left
					pinIV.setX(imageLeft);
					// top
					pinIV.setY((float) imageTop);

					rootLayout.addView(pinIV);
					pinViews.add(pinIV);

				} catch (Exception e) { e.printStackTrace(); }
			}
		}
		displayCurrentLocation();
		rootLayout.requestLayout();
	}

	@Override
	public void onClick(final View view) {
		// On the single-position path, pin taps do nothing, so the popup never appears.
		if(noPositions)
			return;
		final HashMap<String, String> tag = (HashMap<String, String>) view.getTag();

		// if the popup is already complete, then discard it!
		if (popupView.getVisibility() == View.VISIBLE) {
			// Tapping the pin that owns the open popup closes it and clears the tag. Tapping a
			// different pin removes the popup and reopens it for the new pin.
			final HashMap<String, String> currentTag = (HashMap<String, String>) popupView.getTag();
			rootLayout.removeView(popupView);
			if (currentTag == tag) {
				popupView.setTag(null);
				return;
			}
		}

		((TextView) popupView.findViewById(R.id.title)).setText(tag.get("desc"));
		popupView.setTag(tag);

		// Tapping the popup opens destination 22 for that position within the current map.
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("posCode", tag.get("posCode"));
				bundle.putString("mapCode", mapCode);
				((FragmentHolder)getActivity()).navigate(22, bundle);
			}
		});
		// The popup is aligned once, then hidden. After the short delay it is aligned again and
		// shown, by which time a layout pass can have given it the height and width that
		// realignPopView needs.
		realignPopView(view);
		rootLayout.addView(popupView);
		rootLayout.postInvalidate();

		popupView.setVisibility(View.INVISIBLE);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				realignPopView(view);
				popupView.setVisibility(View.VISIBLE);
			}
		}, 2);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.map_basic, menu);



		MenuItem location = menu.findItem(R.id.action_locate);
		// The title reflects the current state, because the menu can be rebuilt after showLocation
		// has been toggled.
		if (showLocation)
			location.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_hide_loc)));
		else
			location.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_show_loc)));

		location.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			public boolean onMenuItemClick(final MenuItem item) {
				// startGPS calls back on grant or denial. On denial, the settings dialog is shown
				// only while the _shouldCheckLocation preference is false.
				LocationHelper.startGPS(getActivity(), new OnLocationPermissionGrantedListener() {
					@Override
					public void onRequestGranted() {
						toggleShowLocation(item);
					}

					@Override
					public void onPermissionDenied() {
						final Activity activity = getActivity();
						if(!SharedPreferencesHelper.getBoolean(activity, "_shouldCheckLocation")) {
							new AlertDialog.Builder(activity)
									.setTitle(activity.getString(R.string.permission_denied))
									.setMessage(activity.getString(R.string.permissions_location_failure))
									.setPositiveButton(activity.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											((FragmentHolder) activity).launchAppSettingsIntent();
											dialog.dismiss();
										}
									})
									.setNegativeButton(activity.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
						}
					}
				}, false);
				// toggleShowLocation checks fine-location permission without prompting, so this
				// direct call has no effect until the permission is held.
				toggleShowLocation(item);
				return false;
			}
		});
	}

	public void toggleShowLocation(MenuItem item) {
		// Without fine-location permission the method does nothing at all, with no title change
		// and no alert.
		if(PermissionsHelper.checkPermissionsNoPrompt(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			// The toggle only happens when the current fix is inside the map bounds. Otherwise an
			// alert explains that no mapped location is nearby, and the state stays unchanged.
			if (isCurrentLocationInCampusmMap()) {
				boolean oldState = showLocation;
				// The assignment flips showLocation, and its new value picks the branch.
				if (showLocation = !oldState) {
					item.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_hide_loc)));
					displayCurrentLocation();
				} else {
					item.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_show_loc)));
					// Hiding only changes visibility. The marker view is kept and reused when
					// location is shown again.
					if (userLocationView != null) {
						userLocationView.setVisibility(View.GONE);
						rootLayout.postInvalidate();
					}
				}
			} else {
				String message = DataHelper.getDatabaseString(getString(R.string.lp_not_around_mapped_locations));
				String title = DataHelper.getDatabaseString(getString(R.string.lp_could_not_locate));

				Activity ac = getActivity();
				if (ac != null) {
					ac.runOnUiThread(new ShowAlertRunnable(CampusMapFragment.this, message, title));
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void adjustPan(final Matrix matrix) {
		// There is nothing to place without a bitmap. This also covers calls made after onDestroy
		// has recycled it.
		if (mapBitmap == null) return;
		float[] values = new float[9];
		matrix.getValues(values);
		final float tlLat = Float.parseFloat((String) mapData.get("tlLat"));
		final float tlLong = Float.parseFloat((String) mapData.get("tlLong"));
		final float brLat = Float.parseFloat((String) mapData.get("brLat"));
		final float brLong = Float.parseFloat((String) mapData.get("brLong"));

		// Positions are resolved again from positionList on every call, in list order, so that
		// pinViews.get(index) returns the pin built for the same position.
		ArrayList<Object> positions = new ArrayList<Object>();
		if (positionList != null) {
			for (String pos : positionList) {
				positions.add(app.dh.getLocFromPosCode(pos, app.profileId));
			}
		}

		int index = 0;
		int bmWidth = mapBitmap.getWidth();
		int bmHeight = mapBitmap.getHeight();
		for (Object o : positions) {
			try {
				HashMap<String, String> s = (HashMap<String, String>) o;
				// Width and height here come from the live matrix scale rather than the saved
				// scale, so pins track pinch-zoom as it happens.
				int mapWidth = (int) (bmWidth * values[Matrix.MSCALE_X]);
				int mapHeight = (int) (bmHeight * values[Matrix.MSCALE_Y]);
				final float lat = Float.parseFloat(s.get("latitude"));
				final float longitude = Float.parseFloat(s.get("longitude"));
				float vPixelSize = (brLat - tlLat) / mapHeight;
				float hPixelSize = (brLong - tlLong) / mapWidth;

				int actualX = mapWidth / 2;
				int actualY = mapHeight / 2;

				if ((lat <= tlLat) && (lat >= brLat))
					actualY = (int) ((lat - tlLat) / vPixelSize);
				if ((longitude >= tlLong) && (longitude <= brLong))
					actualX = (int) ((longitude - tlLong) / hPixelSize);

				ImageView pinIV = pinViews.get(index);
				// The pin is anchored by its bottom center. With actualX 250, MTRANS_X -100 and a
				// pin 40 px wide, x = 250 - 100 - 20 = 130.
				pinIV.setX((actualX + values[Matrix.MTRANS_X]) - pinIV.getWidth() / 2);
				pinIV.setY(actualY + values[Matrix.MTRANS_Y] - pinIV.getHeight());

				// The open popup is moved with its own pin, using the same offsets as
				// realignPopView.
				if ((popupView.getVisibility() == View.VISIBLE) && (popupView.getTag() == pinIV.getTag())) {
					float x = pinIV.getX();
					int leftTarget = Math.round(x + (pinIV.getWidth() / 2f) - 20);
					int leftPopupDist = Math.round(popupView.getWidth() / 2f);
					int h2 = popupView.getHeight();
					int currentY = (int) pinIV.getY();
					int topPopupDist = currentY - h2;
					popupView.setX(leftTarget - leftPopupDist);
					popupView.setY(topPopupDist);
				}

				// index only advances after a pin is placed. An exception, such as fewer pins than
				// positions, is caught and that position is skipped.
				index++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A null location makes placeUserMarker read cmApp.currentLocation, which this check has
		// just confirmed is non-null.
		if((cmApp.currentLocation != null) && (userLocationView != null)) {
			placeUserMarker(values, bmWidth, bmHeight, null);
			rootLayout.postInvalidate();
		}
		else {
			rootLayout.postInvalidate();
		}
	}

	@Override
	public void deleteFav(String posCode) {
		// Only the list changes here. Pins already on screen stay until the map is set up again.
		if (positionList != null) positionList.remove(posCode);
	}

	@SuppressLint("NewApi")
	public void displayCurrentLocation() {
		if (!showLocation) return;
		// These fields are the only source of bounds for showUserLocation. They start at 0 until
		// this method has run with showLocation true, or setupMap has restored a location.
		mapTopLat = Float.parseFloat((String) mapData.get("tlLat"));
		mapTopLong = Float.parseFloat((String) mapData.get("tlLong"));
		mapBottomLat = Float.parseFloat((String) mapData.get("brLat"));
		mapBottomLong = Float.parseFloat((String) mapData.get("brLong"));

		Location loc = cmApp.currentLocation;

		// With no location fix, nothing is shown and no alert appears.
		if ((loc != null )) {
			// Inside the box means latitude between bottom and top, and longitude between left and
			// right. These are the same rules the pin placement uses.
			if (loc.getLatitude() <= mapTopLat && loc.getLatitude() >= mapBottomLat
					&& loc.getLongitude() >= mapTopLong && loc.getLongitude() <= mapBottomLong) {
				// show user location
				userLatLong[0] = loc.getLatitude();
				userLatLong[1] = loc.getLongitude();
				hasUserLocation = true;
				showUserLocation(userLatLong[0], userLatLong[1]);
			} else {
				// Outside the bounds, the stored location is marked invalid, so it is not saved in
				// instance state.
				hasUserLocation = false;
				String message = DataHelper.getDatabaseString(getString(R.string.lp_not_currently_in_location));
				String title = DataHelper.getDatabaseString(getString(R.string.lp_location_error));

				Activity ac = getActivity();
				if (ac != null) {
					ac.runOnUiThread(new ShowAlertRunnable(CampusMapFragment.this, message, title));
				}
			}
		}
	}

	/**
	 * Applies the same bounds test as displayCurrentLocation without changing any state, and
	 * returns false when there is no fix.
	 */
	public boolean isCurrentLocationInCampusmMap() {
		final float tlLat = Float.parseFloat((String) mapData.get("tlLat"));
		final float tlLong = Float.parseFloat((String) mapData.get("tlLong"));
		final float brLat = Float.parseFloat((String) mapData.get("brLat"));
		final float brLong = Float.parseFloat((String) mapData.get("brLong"));

		Location loc = cmApp.currentLocation;

		boolean result = false;

		if ((loc != null)) {
			if (loc.getLatitude() <= tlLat && loc.getLatitude() >= brLat
					&& loc.getLongitude() >= tlLong && loc.getLongitude() <= brLong)
				result = true;
		}

		return result;
	}

	/**
	 * Returns the img of the first category whose code equals locCode or the derived locCode2.
	 * When there is no match it returns an empty string, and the default pin is used.
	 */
	private String getCategoryImage(String mapCode) {
		ArrayList<Object> categories = app.dh.getCats(mapCode, app.profileId);
		String locCode2 = "";

		if ((locCode != null) && (locCode.length() != 0)) {
			locCode2 = locCode;
		} else if ((posCode != null) && (posCode.length() > 0)) {
			// With no locCode, the location code is looked up from the single position code
			// instead.
			locCode2 = (String) app.dh.getLocFromPosCode(posCode, app.profileId).get("locCode");
		}

		for (HashMap<String, String> category : (ArrayList<HashMap<String, String>>) (ArrayList) categories) {
			// Matching only happens when locCode is non-empty. A locCode2 derived from posCode
			// alone therefore never selects a category.
			if ((locCode != null) && (locCode.length() > 0)) {
				if ((category.get("code")).equals(locCode)
						|| locCode2.equals(category.get("code"))) {
					return category.get("img");
				}
			}
		}

		return "";
	}

	private void setupMap() {
		// A non-empty list pins every position. Otherwise the single posCode path runs and pin
		// taps are disabled.
		if ((positionList != null) && (positionList.size() > 0))
			loadMapFromPositions();
		else {
			loadMapFromPosCode();
			noPositions = true;
		}
		// Centering needs mapBitmap and mapData, which the load step above must have set.
		centerMapOnPositions();
		// A location restored from saved state is drawn before displayCurrentLocation has run, so
		// mapTopLat and the other bounds are filled from the map data here first.
		if (hasUserLocation && mapData != null) {
			mapTopLat = Float.parseFloat((String) mapData.get("tlLat"));
			mapTopLong = Float.parseFloat((String) mapData.get("tlLong"));
			mapBottomLat = Float.parseFloat((String) mapData.get("brLat"));
			mapBottomLong = Float.parseFloat((String) mapData.get("brLong"));
			showUserLocation(userLatLong[0], userLatLong[1]);
		}
	}

	private void loadMapFromPosCode() {
		// Uses the first map whose code equals mapCode. If none matches, mapData and mapBitmap
		// keep their previous values.
		ArrayList<Object> maps = app.dh.getMaps(app.profileId);
		for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) (ArrayList) maps) {
			if (map.get("code").equals(mapCode)) {
				mapData = map;

				if ((mapData != null) && (mapData.get("img") != null)) {
					mapBitmap = loadMapBitmap((String) mapData.get("img"));

					ArrayList<Object> objs = new ArrayList<Object>();
					// A null posCode gives an empty list, so the map shows with no pins.
					if (posCode != null) {
						objs.add(app.dh.getLocFromPosCode(posCode, app.profileId));
					}
					setupCampusMapImage(mapBitmap, objs);
					// positionList is filled after the pins are built. centerMapOnPositions then
					// takes its single-position branch, and adjustPan finds this one pin.
					if (posCode != null) {
						positionList = new ArrayList<String>();
						positionList.add((String) app.dh.getLocFromPosCode(posCode, app.profileId)
								.get("posCode"));
					}
				}
				break;
			}
		}
	}

	/**
	 * Only reads a cached file whose name is the hash of the URL plus the XL suffix. It never
	 * downloads, and it returns null if the file is missing or cannot be decoded.
	 */
	private Bitmap loadMapBitmap(String cpUrl) {
		// Set correct map image
		Bitmap mapImage = null;
		// Find the dir to save cached images
		File sysCacheDir = Utils.GetFileCacheDir(getContext(), "cmImageCacheDir");

		if (!sysCacheDir.exists()) sysCacheDir.mkdirs();

		cpUrl = cpUrl + "XL";
		String filename = String.valueOf((cpUrl).hashCode());
		File f = new File(sysCacheDir, filename);

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;

			Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(f), null, null);
			// Fits the bitmap inside the screen while keeping its shape. A 2000x1000 image on a
			// 1080x1920 screen has a ratio of 2, which is above 0.5625, so the height becomes
			// 1080/2 = 540 and the result is 1080x540.
			float aspectRatio = bm.getWidth() / (float) bm.getHeight();
			if ((screenWidth / (float) screenHeight) > aspectRatio) {
				screenWidth = (int) (aspectRatio * screenHeight);
			} else {
				screenHeight = (int) (screenWidth / aspectRatio);
			}
			mapImage = Bitmap.createScaledBitmap(bm, screenWidth, screenHeight, true);
		} catch (Exception ex) {}

		return mapImage;
	}

	@SuppressWarnings({"unchecked"})
	@SuppressLint("NewApi")
	private void showUserLocation(double nlat, double nlong) {
		// Nothing is drawn until both the viewer and bitmap exist, which setupMap and
		// displayCurrentLocation rely on.
		if ((mapView != null) && (mapBitmap != null)) {
			Matrix matrix = mapView.getImageMatrix();
			float[] values = new float[9];
			matrix.getValues(values);

			// Map bounds as stored by displayCurrentLocation
			float tlLat = mapTopLat;
			float tlLong = mapTopLong;
			float brLat = mapBottomLat;
			float brLong = mapBottomLong;

			float bmWidth = mapBitmap.getWidth();
			// Like the pins in setupCampusMapImage, this uses the viewer's saved scale for the
			// scaled size.
			int mapWidth = (int) (bmWidth * mapView.getSaveScale());
			float bmHeight = mapBitmap.getHeight();
			int mapHeight = (int) (bmHeight * mapView.getSaveScale());

			double lat = nlat;
			double longitude = nlong;
			float vPixelSize = (brLat - tlLat) / mapHeight;
			float hPixelSize = (brLong - tlLong) / mapWidth;

			int imageLeft = mapWidth / 2;
			int imageTop = mapHeight / 2;

			if ((lat <= tlLat) && (lat >= brLat)) imageTop = (int) ((lat - tlLat) / vPixelSize);
			if ((longitude >= tlLong) && (longitude <= brLong)) imageLeft = (int) ((longitude - tlLong) / hPixelSize);

			// The marker view is created and added once, then reused for every later update.
			if (userLocationView == null) {
				userLocationView = new ImageView(getActivity());
				userLocationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				userLocationView.setAdjustViewBounds(false);
				userLocationView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_location));
				rootLayout.addView(userLocationView);
			}

			userLocationView.setVisibility(View.VISIBLE);

			int actualX = imageLeft;
			int actualY = imageTop;
			float aX = values[Matrix.MTRANS_X];
			float aY = values[Matrix.MTRANS_Y];

			// The marker is anchored by its bottom center, matching the pins, so its tip sits on
			// the coordinate.
			userLocationView.setX(actualX + aX - userLocationView.getWidth() / 2);
			userLocationView.setY(actualY + aY - userLocationView.getHeight());

			// Asks the viewer to pan to the marker's unscaled image position, passing the icon's
			// size.
			mapView.panToCurrentLocation(imageLeft, imageTop, getResources()
					.getDrawable(R.drawable.ic_user_location).getMinimumWidth(),
					getResources().getDrawable(R.drawable.ic_user_location).getIntrinsicHeight());
		}

	}

	@Override
	public void onLocationChange(final Location loc) {
		// Updates arrive only after the marker has been created and while showLocation is on. The
		// move is posted to the UI thread because views are changed.
		if (userLocationView == null || !showLocation) return;
		getActivity().runOnUiThread(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				if (mapBitmap != null) {
					float[] values = new float[9];
					mapView.getImageMatrix().getValues(values);
					// Unscaled bitmap sizes are passed here. placeUserMarker multiplies them by
					// the matrix scale.
					int mapWidth = mapBitmap.getWidth();
					int mapHeight = mapBitmap.getHeight();

					placeUserMarker(values, mapWidth, mapHeight, loc);
				}
			}

		});
	}

	@SuppressLint("NewApi")
	private void placeUserMarker(float[] values, int bmWidth, int bmHeight, Location l) {
		int mapWidth = (int) (bmWidth * values[Matrix.MSCALE_X]);
		int mapHeight = (int) (bmHeight * values[Matrix.MSCALE_Y]);
		// cmApp.currentLocation is read before l is checked, so callers must ensure it is
		// non-null. A non-null l then overrides it.
		float lat = (float) cmApp.currentLocation.getLatitude();
		float longitude = (float) cmApp.currentLocation.getLongitude();

		if (l != null) {
			lat = (float) l.getLatitude();
			longitude = (float) l.getLongitude();
		}

		final float tlLat = Float.parseFloat((String) mapData.get("tlLat"));
		final float tlLong = Float.parseFloat((String) mapData.get("tlLong"));
		final float brLat = Float.parseFloat((String) mapData.get("brLat"));
		final float brLong = Float.parseFloat((String) mapData.get("brLong"));
		float vPixelSize = (brLat - tlLat) / mapHeight;
		float hPixelSize = (brLong - tlLong) / mapWidth;

		int actualX = mapWidth / 2;
		int actualY = mapHeight / 2;

		if ((lat <= tlLat) && (lat >= brLat)) actualY = (int) ((lat - tlLat) / vPixelSize);
		if ((longitude >= tlLong) && (longitude <= brLong)) actualX = (int) ((longitude - tlLong) / hPixelSize);

		float aX = values[Matrix.MTRANS_X];
		float aY = values[Matrix.MTRANS_Y];
		// Visibility is only forced on here. Hiding is left to toggleShowLocation.
		if(showLocation){
			userLocationView.setVisibility(View.VISIBLE);
		}
		userLocationView.setX(actualX + aX - userLocationView.getWidth() / 2);
		userLocationView.setY(actualY + aY - userLocationView.getHeight());
}

	/**
	 * These are the map bounds as last set by displayCurrentLocation or setupMap. They are read by
	 * showUserLocation.
	 */
	float mapTopLat = 0, mapTopLong = 0, mapBottomLat = 0, mapBottomLong = 0;


	@SuppressLint("NewApi")
	private void centerMapOnPositions() {
		// Needs the bitmap; mapData must also be set, since it is parsed just below.
		if (mapBitmap == null) return;
		HashMap<String, String> position;

		// Get the positions on the map defined by the map data HashMap
		float tlLat = Float.parseFloat((String) mapData.get("tlLat"));
		float tlLong = Float.parseFloat((String) mapData.get("tlLong"));
		float brLat = Float.parseFloat((String) mapData.get("brLat"));
		float brLong = Float.parseFloat((String) mapData.get("brLong"));

		if (positionList != null) {
			// A single position is centered at scale 1 using unscaled bitmap pixels.
			if (positionList.size() == 1) {
				// Get a position's map x,y location from the list of positions
				position = app.dh.getLocFromPosCode(positionList.get(0), app.profileId);

				int mapWidth = mapBitmap.getWidth();
				int mapHeight = mapBitmap.getHeight();

				float lat = Float.parseFloat(position.get("latitude"));
				float longitude = Float.parseFloat(position.get("longitude"));

				int imageLeft = mapWidth / 2;
				int imageTop = mapHeight / 2;

				if ((lat <= tlLat) && (lat >= brLat)) {
					float vPixelSize = (brLat - tlLat) / mapHeight;
					imageTop = (int) ((lat - tlLat) / vPixelSize);
				}
				if ((longitude >= tlLong) && (longitude <= brLong)) {
					float hPixelSize = (brLong - tlLong) / mapWidth;
					imageLeft = (int) ((longitude - tlLong) / hPixelSize);
				}

				mapView.setStartCenterPoint(new Point(imageLeft, imageTop));
				mapView.setSaveScale(1.0f);

			} else {
				// With several positions, the bounding box of their bitmap pixels decides both the
				// zoom and the center.
				Matrix imageMatrix = mapView.getImageMatrix();
				final float values[] = new float[9];
				imageMatrix.getValues(values);

				ArrayList<Object> positions = new ArrayList<Object>();
				if (positionList != null) {
					for (String post : positionList) {
						HashMap<String, String> loc = app.dh.getLocFromPosCode(post, app.profileId);
						if (loc != null) positions.add(loc);
					}
				}

				int bmWidth = mapBitmap.getWidth();
				int bmHeight = mapBitmap.getHeight();

				// Sentinels make the first position set all four bounds.
				int xMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE;

				for (Object o : positions) {
					HashMap<String, String> s = (HashMap<String, String>) o;
					float lat = Float.parseFloat(s.get("latitude"));
					float longitude = Float.parseFloat(s.get("longitude"));

					float vPixelSize = (brLat - tlLat) / bmHeight;
					float hPixelSize = (brLong - tlLong) / bmWidth;

					int targetX = bmWidth / 2;
					int targetY = bmHeight / 2;
					if ((lat <= tlLat) && (lat >= brLat)) targetY = (int) ((lat - tlLat) / vPixelSize);
					if ((longitude >= tlLong) && (longitude <= brLong)) targetX = (int) ((longitude - tlLong) / hPixelSize);

					xMin = Math.min(xMin, targetX);
					xMax = Math.max(xMax, targetX);
					yMin = Math.min(yMin, targetY);
					yMax = Math.max(yMax, targetY);
				}
				float spanX = xMax - xMin;
				// For positions spanning x 200 to 600 and y 100 to 300 on a 1000x500 bitmap,
				// scaleX = 400/1000 = 0.4 and scaleY = 200/500 = 0.4, so lScale is 0.4 unless the
				// viewer's minimum is larger. The center becomes (400, 200).
				float scaleX = (1f * spanX) / bmWidth * 1f;
				float spanY = yMax - yMin;
				float scaleY = (1f * spanY) / bmHeight * 1f;
				float lScale = scaleX < scaleY ? scaleX : scaleY;
				if(lScale < mapView.getMinScale()){
					lScale = mapView.getMinScale();
				}
				// setScale replaces the current scale. Calling this on every layout therefore
				// sets the zoom rather than stacking it.
				imageMatrix.setScale(lScale, lScale);
				Point startCenterPoint = new Point();
				startCenterPoint.x = Math.round(xMin + (spanX / 2f));
				startCenterPoint.y = Math.round(yMin + (spanY / 2f));
				mapView.setStartCenterPoint(startCenterPoint);
				mapView.setSaveScale(lScale);
				mapView.setMatrix(imageMatrix);
				// Pins are moved right away to match the new matrix, without waiting for another
				// callback.
				adjustPan(imageMatrix);
				mapView.postInvalidate();
				rootLayout.postInvalidate();
			}
		} else {
			// A null list centers the whole bitmap at scale 1.
			int mapWidth = mapBitmap.getWidth();
			int mapHeight = mapBitmap.getHeight();

			int imageLeft = mapWidth / 2;
			int imageTop = mapHeight / 2;


			mapView.setStartCenterPoint(new Point(imageLeft, imageTop));
			mapView.setSaveScale(1.0f);
		}
	}

	/**
	 * Puts the popup's bottom edge on the pin's top, with its center 20 px left of the pin's
	 * center. A pin at x 100, 40 wide, with a popup 200 wide gives x = round(100+20-20) - 100 = 0.
	 * A pin at y 300 with a popup 80 tall gives y = 220.
	 */
	public void realignPopView(View view){
		float x = view.getX();
		int leftTarget = Math.round(x + (view.getWidth() / 2f) - 20);
		int leftPopupDist = Math.round(popupView.getWidth() / 2f);
		int h = popupView.getHeight();
		int currentY = (int) view.getY();
		int topPopupDist = ((currentY - h));
		popupView.setX(leftTarget - leftPopupDist);
		popupView.setY(topPopupDist);
	}

	@SuppressLint("NewApi") @SuppressWarnings("unchecked")
	private void loadMapFromPositions() {
		// Uses the same map lookup as loadMapFromPosCode, but resolves every code in positionList
		// in order, so the pins line up with the list.
		ArrayList<Object> maps = app.dh.getMaps(app.profileId);
		for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) (ArrayList) maps) {
			if (map.get("code").equals(mapCode)) {
				mapData = map;
				if ((mapData != null) && (mapData.get("img") != null)) {
					mapBitmap = loadMapBitmap((String) mapData.get("img"));

					ArrayList<Object> objs = new ArrayList<Object>();
					for (String pos : positionList) {
						objs.add(app.dh.getLocFromPosCode(pos, app.profileId));
					}
					setupCampusMapImage(mapBitmap, objs);
				}
				break;
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outContent) {
		// Keys are written only while a location is known. onCreateView checks HASLOCATION before
		// reading the coordinates.
		if (hasUserLocation) {
			outContent.putDouble("USERLAT", userLatLong[0]);
			outContent.putDouble("USERLONG", userLatLong[1]);
			outContent.putBoolean("HASLOCATION", hasUserLocation);
		}
		super.onSaveInstanceState(outContent);
	}

	/**
	 * This is the callback used after a pin image download. It reloads the bitmap and replaces
	 * the earlier pin views.
	 */
	public void resetupMapOnMainThread() {
		// A detached fragment has no activity, so the callback is dropped. The work runs on the UI
		// thread because it changes views.
		Activity ac = getActivity();
		if (ac == null) return;
		ac.runOnUiThread(new Runnable() {
			public void run() {
				// Like setupMap, but it does not set noPositions and does not redraw a restored
				// location.
				if ((positionList != null) && (positionList.size() > 0))
					loadMapFromPositions();
				else loadMapFromPosCode();
				centerMapOnPositions();
			}
		});
	}

	@Override
	public String toString() {
		// Returns a fixed label, whatever the map code.
		return "Map";
	}
}
