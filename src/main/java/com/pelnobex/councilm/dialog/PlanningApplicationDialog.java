/*
 * Shows a radius picker: a seek bar sets a search radius that an embedded map fragment draws as a
 * circle around cmApp.currentLocation, with a caption giving the same number. The map fragment
 * holds both the chosen radius and the listener, and the dialog only forwards to it. The Done
 * button sends the fragment's last stored radius to that listener and closes the dialog.
 */
package com.pelnobex.councilm.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;

import java.util.Objects;

public class PlanningApplicationDialog extends DialogFragment{
	private Button doneButton;
	private SeekBar radiusSeekBar;
	private TextView descriptionText;
	/**
	 * Built with the dialog object, not in onCreateView, so setOnRadiusSelectedListener can be
	 * called before the view exists and the radius survives view recreation.
	 */
	private planningMapFragment mapFragment = new planningMapFragment();
	private View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootView = inflater.inflate(R.layout.dialog_planning_application, null);
		radiusSeekBar = (SeekBar)rootView.findViewById(R.id.sbRadius);
		descriptionText = (TextView)rootView.findViewById(R.id.tvSubtitle);
		doneButton = (Button)rootView.findViewById(R.id.btnDone);
		PreferenceManager.getDefaultSharedPreferences(getActivity());
		// If the child transaction throws, the error is only logged and the dialog still opens,
		// without a map.
		try{
			FragmentTransaction trans = getChildFragmentManager().beginTransaction();
			trans.replace(R.id.fvMap, mapFragment);
			trans.commit();
		} catch(Exception ex){
			ex.printStackTrace();
		}

		radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekbar, int prog, boolean isFromuser){
				// Each seek bar step is 20 metres: progress 5 becomes 100, which is sent to the
				// circle and shown as "100" in the caption.
				prog = prog * 20;

				mapFragment.setMapCircle(prog);
				updateDescription("" + prog);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar){
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekbar){
			}
		});

		// The caption starts at 20 to match the fragment's default radius; it does not read the
		// seek bar's starting position.
		updateDescription("20");
		doneButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Sends whatever setMapCircle last stored, and only if a listener was set; the
				// dialog closes either way.
				if(mapFragment.radiusListener != null)
					mapFragment.radiusListener.onRadiusSelected(mapFragment.radius);

				dismiss();
			}
		});
		return rootView;
	}

	public void setOnRadiusSelectedListener(OnRadiusSelectedListener listener){
		mapFragment.radiusListener = listener;
	}

	private void updateDescription(String radius){
		// Plain text replacement of "%d" rather than String.format, so the radius arrives as a
		// string.
		descriptionText.setText(getString(R.string.planning_desc).replace("%d", radius));
	}

	public static abstract class OnRadiusSelectedListener{
		public abstract void onRadiusSelected(double radius);
	}

	public static class planningMapFragment extends SupportMapFragment implements OnMapReadyCallback{
		private boolean circleEnabled = true;
		GoogleMap googleMap;
		private OnRadiusSelectedListener radiusListener;
		/**
		 * Radius in metres; 20 until setMapCircle is first called.
		 */
		private double radius = 20;
		@Override
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);
			// Map setup waits for the asynchronous onMapReady callback.
			this.getMapAsync(this);
		}

		@Override
		public void onMapReady(GoogleMap map){
			googleMap = map;
			if(map != null){
				// Draws the default circle; this call also sets the stored radius back to 20.
				setMapCircle(20);
				googleMap.getUiSettings().setCompassEnabled(false);
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				googleMap.getUiSettings().setTiltGesturesEnabled(false);
			}
		}

		/** Keeps the radius (metres) and draws it as a circle around the current location, once the map and a fix are there. */
		public void setMapCircle(double radius){
			this.radius = radius;
			if(googleMap == null || cmApp.currentLocation == null)
				return;
			LatLng here = new LatLng(cmApp.currentLocation.getLatitude(), cmApp.currentLocation.getLongitude());
			// Clears everything drawn on the map, so only one circle is ever shown.
			googleMap.clear();
			if(circleEnabled)
				googleMap.addCircle(new CircleOptions().center(here).radius(radius));
			// Re-centres on the location at fixed zoom 14 each time the radius changes.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 14));
		}
	}
}
