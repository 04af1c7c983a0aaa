/*
 * Reloads the timetable on the background thread that runs it. If the fragment is still attached,
 * it then rebuilds the class list on the UI thread. It empties the list and starts one
 * BeaconTimetableTask thread for each non-null detected beacon. It loads the next-class reminder
 * when it is due, checks Bluetooth status and refreshes the UI.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.util.timetable.main.TTMain;

import org.altbeacon.beacon.Beacon;

class TimetableRefreshRunnable implements Runnable {

		final BeaconRegisterFragment fragment;
		
		TimetableRefreshRunnable(BeaconRegisterFragment fragment) {
			this.fragment=fragment;
		}
		
		@Override
		public void run() {
			TTMain main=TTMain.INSTANCE;
			main.timeTableStartupRefresh(this.fragment.getContext());
		
			// This is checked after the slow reload because the fragment may have been detached in
			// the meantime, and getActivity would then return null.
			if (this.fragment.isAdded()) {
				this.fragment.getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							TimetableRefreshRunnable.this.fragment.classItems.clear();
							for (Beacon b : TimetableRefreshRunnable.this.fragment.detectedBeacons) {
								if (b!=null) {
									new Thread(new BeaconTimetableTask(TimetableRefreshRunnable.this.fragment,b)).start();
								}
							}
							
							if (TimetableRefreshRunnable.this.fragment.shouldShowReminder())
								TimetableRefreshRunnable.this.fragment.loadNextClass();
							
							TimetableRefreshRunnable.this.fragment.app.checkBluetoothStatus();
							
							// The GPS classes were cleared with the others; the GPS flow lists them again from the fresh timetable.
							TimetableRefreshRunnable.this.fragment.gpsRequested = false;
							TimetableRefreshRunnable.this.fragment.refreshUi();
						}
					}	
				);
			}
		}
		
	}
