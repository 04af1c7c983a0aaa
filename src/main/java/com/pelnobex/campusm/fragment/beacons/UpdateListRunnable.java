/*
 * Re-sorts the fragment's class items, then notifies the adapter so the list redraws in sorted
 * order.
 */
package com.pelnobex.campusm.fragment.beacons;

class UpdateListRunnable implements Runnable {

		final BeaconRegisterFragment fragment;
		
		UpdateListRunnable(BeaconRegisterFragment fragment) {
			this.fragment=fragment;
		}
		
		@Override
		public void run() {
			BeaconRegisterFragment.sortClassItems(this.fragment);
			this.fragment.adapter.notifyDataSetChanged();
		}
		
	}
