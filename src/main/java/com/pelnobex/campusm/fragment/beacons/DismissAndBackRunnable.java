/*
 * Dismisses the fragment's progress dialog and then performs a back press on its activity, so it
 * needs to run on the UI thread.
 */
package com.pelnobex.campusm.fragment.beacons;

class DismissAndBackRunnable implements Runnable {

			final BeaconRegisterDetailsFragment fragment;
			
			DismissAndBackRunnable(BeaconRegisterDetailsFragment fragment) {
				this.fragment=fragment;
			}
			
			@Override
			public void run() {
				this.fragment.progressDialog.dismiss();
				this.fragment.getActivity().onBackPressed();
			}
			
		}
