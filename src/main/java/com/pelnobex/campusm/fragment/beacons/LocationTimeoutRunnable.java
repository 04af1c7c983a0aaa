/*
 * Handles the timeout while waiting for a location. If no fix has set registrationPending and the
 * fragment is still attached, it shows the scanner and hides the blocker anyway.
 */
package com.pelnobex.campusm.fragment.beacons;

import android.view.View;

class LocationTimeoutRunnable implements Runnable {

		final BeaconRegisterFragment fragment;
		
		LocationTimeoutRunnable(BeaconRegisterFragment fragment) {
			this.fragment=fragment;
		}
		
		@Override
		public void run() {
			if (this.fragment.registrationPending==false && this.fragment.isAdded()) {
				this.fragment.scannerLayout.setVisibility(View.VISIBLE);
				this.fragment.blockerLayout.setVisibility(View.GONE);
			}
			
		}
		
	}
