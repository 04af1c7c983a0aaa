/*
 * Reacts to the first GPS fix and then unregisters itself, so it acts only once. If the fragment
 * is still attached, it shows the scanner and hides the blocker. It sets registrationPending
 * either way, which keeps LocationTimeoutRunnable from acting.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.location.Location;
import android.view.View;

import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.cmGPSListener;

class LocationChangeListener implements cmGPSListener {

		final BeaconRegisterFragment fragment;
		
		LocationChangeListener(BeaconRegisterFragment fragment) {
			this.fragment=fragment;
		}
		
		@Override
		public void onLocationChange(Location location) {
			if (this.fragment.isAdded())
			{
				this.fragment.scannerLayout.setVisibility(View.VISIBLE);
				this.fragment.blockerLayout.setVisibility(View.GONE);
			}
			
			this.fragment.registrationPending=true;
			LocationHelper.removecmGPSListener(this);
		}
		
	}
