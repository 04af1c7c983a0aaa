/*
 * Refreshes the fragment's UI and then schedules the next refresh, and an exception from either
 * call is logged and ends the repeating cycle.
 */
package com.pelnobex.campusm.fragment.beacons;

class RefreshRunnable implements Runnable {
	
		final BeaconRegisterFragment fragment;
		
		RefreshRunnable(BeaconRegisterFragment fragment) {
			this.fragment=fragment;
		}
		
		@Override
		public void run() {
			try
			{
				this.fragment.refreshUi();
				BeaconRegisterFragment.scheduleUiRefresh(this.fragment);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}                                
		}
		
	}
