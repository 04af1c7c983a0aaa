/*
 * Shows a map with a cross-hair and reports the location under it. onCreateView reads the
 * arguments and the start position, and onActivityCreated adds the child SupportMapFragment.
 * onResume hooks the cross-hair layout and requests the map; onMapReady centres it and listens for
 * the camera to stop. Each stop records the camera centre and starts a ReverseGeocodeRunnable on a
 * new thread. The picked flag separates a Select from any other exit, which onDestroy reports as a
 * cancel.
 */
package com.pelnobex.campusm.fragment;

import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.GUIElement.ILocationPickupListener;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DataHelper;

import java.util.Locale;

/**
 * Map with a cross-hair in the middle for picking a location (campusm://locationpicker). The
 * address under the cross-hair is looked up whenever the map stops moving. Select hands the
 * location to the ILocationPickupListener in the arguments; leaving the screen any other way
 * cancels the pick. TAG_EXTRA_PARAMS holds the page's callback, passed back to the listener.
 */
public class LocationPicker extends Fragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

	public static final String TAG_EXTRA_PARAMS = "_locationPickerCallback";
	/**
	 * Read only when both the latitude and longitude keys are present.
	 */
	public static final String TAG_EXTRA_LOCATION_LAT = "_locationPickerLat";
	public static final String TAG_EXTRA_LOCATION_LNG = "_locationPickerLng";
	public static final String ARG_LOCATION_PICKUP_LISTENER = "_locationPickupListener";

	private static final int MENU_SELECT = Menu.FIRST;
	/**
	 * Applied only when there is a start position; otherwise the camera keeps the map's default
	 * view.
	 */
	private static final float ZOOM = 16.0F;

	SupportMapFragment mapFragment;
	Handler handler;
	TextView bottomText;
	/**
	 * The start position, then the camera centre after each stop; Select does nothing while it is
	 * null.
	 */
	LatLng latLng;
	/**
	 * May still describe an earlier position; pickLocation checks its coordinates before using it.
	 */
	Address address;
	private View rootView;
	private View crossHorizontal;
	private View crossVertical;
	private GoogleMap map;
	private ILocationPickupListener listener;
	private String callback;
	/**
	 * Set only by pickLocation; onDestroy reads it to decide whether to report a cancel.
	 */
	private boolean picked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_location_picker, null);
		// Created in onCreateView, so its posts run on the main thread.
		handler = new Handler();
		bottomText = (TextView) rootView.findViewById(R.id.locationPickerAddress);
		crossHorizontal = rootView.findViewById(R.id.locationPickerCrossHorizontal);
		crossVertical = rootView.findViewById(R.id.locationPickerCrossVertical);

		Bundle args = getArguments();
		if (args != null) {
			callback = args.getString(TAG_EXTRA_PARAMS, "");
			// May be null; then Select and cancel just close the screen.
			listener = (ILocationPickupListener) args.getParcelable(ARG_LOCATION_PICKUP_LISTENER);
			if (args.containsKey(TAG_EXTRA_LOCATION_LAT) && args.containsKey(TAG_EXTRA_LOCATION_LNG)) {
				latLng = new LatLng(args.getDouble(TAG_EXTRA_LOCATION_LAT), args.getDouble(TAG_EXTRA_LOCATION_LNG));
			}
		}
		// Without a start position the device's last known location is used, if any.
		if (latLng == null && cmApp.currentLocation != null) {
			latLng = new LatLng(cmApp.currentLocation.getLatitude(), cmApp.currentLocation.getLongitude());
		}

		((FragmentHolder) getActivity()).getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_location)));
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The field survives a rebuilt view, so only one map fragment is ever added per picker
		// instance.
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			getChildFragmentManager().beginTransaction().replace(R.id.locationPickerMap, mapFragment).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The cross-hair is placed once the map view has its size.
		if (mapFragment.getView() != null) {
			mapFragment.getView().getViewTreeObserver().addOnPreDrawListener(new LocationPickerPreDrawListener(this));
		}
		// The map is requested only until onMapReady has stored it.
		if (map == null) {
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.getUiSettings().setZoomControlsEnabled(true);
		if (latLng != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM));
		}
		map.setOnCameraIdleListener(this);
		// Posted rather than run at once, so the measuring runs on a later turn of the main
		// thread's loop.
		handler.post(new LocationPickerMeasureRunnable(this));
	}

	@Override
	public void onCameraIdle() {
		// Read on the main thread before the lookup thread starts, so pickLocation and the lookup
		// see the same centre.
		latLng = map.getCameraPosition().target;
		new Thread(new ReverseGeocodeRunnable(this)).start();
	}

	/**
	 * Sizes the two lines of the cross-hair to the map and centres them on it.
	 */
	static void layoutCrosses(LocationPicker picker, int height, int width) {
		// Before layout the sizes are 0, so nothing is moved until real sizes arrive.
		if (picker.crossHorizontal == null || picker.crossVertical == null || height <= 0 || width <= 0) {
			return;
		}
		FrameLayout.LayoutParams horizontal = (FrameLayout.LayoutParams) picker.crossHorizontal.getLayoutParams();
		horizontal.width = width;
		horizontal.leftMargin = 0;
		// For a 600 px map and a 4 px line, the top margin is (600 - 4) / 2 = 298, which centres
		// the line.
		horizontal.topMargin = (height - horizontal.height) / 2;
		picker.crossHorizontal.setLayoutParams(horizontal);

		FrameLayout.LayoutParams vertical = (FrameLayout.LayoutParams) picker.crossVertical.getLayoutParams();
		vertical.height = height;
		vertical.topMargin = 0;
		vertical.leftMargin = (width - vertical.width) / 2;
		picker.crossVertical.setLayoutParams(vertical);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, MENU_SELECT, Menu.NONE, DataHelper.getDatabaseString(getString(R.string.lp_select)))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SELECT) {
			pickLocation();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hands the location under the cross-hair to the listener and closes the picker. If the address
	 * lookup has not caught up with the map, the bare coordinates are passed; without a map (no
	 * Google Play services) the start position is the one under the cross-hair.
	 */
	private void pickLocation() {
		if (latLng == null) {
			return;
		}
		// An address is kept only when its coordinates equal latLng exactly; otherwise a bare
		// Address with just the coordinates replaces it.
		if (address == null || address.getLatitude() != latLng.latitude || address.getLongitude() != latLng.longitude) {
			address = new Address(Locale.getDefault());
			address.setLatitude(latLng.latitude);
			address.setLongitude(latLng.longitude);
		}
		// Set before the screen closes, so the onDestroy that follows does not also report a
		// cancel.
		picked = true;
		if (listener != null) {
			listener.onPickupLocation(address, callback);
		}
		// Closes the picker the same way the back key does.
		getActivity().onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A screen rebuilt for a configuration change has not been left.
		if (!picked && listener != null && (getActivity() == null || !getActivity().isChangingConfigurations())) {
			listener.onCancelLocationPickup(callback);
		}
	}
}
