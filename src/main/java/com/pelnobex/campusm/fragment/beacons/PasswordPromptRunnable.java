/*
 * Shows the app's calendar password prompt on the activity of the fragment held by the reauth
 * callback, and when that dialog reports completion the fragment reloads its timetable.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.cmApp;

class PasswordPromptRunnable implements Runnable {

			final ReauthResponseCallback owner;
			
			PasswordPromptRunnable(ReauthResponseCallback owner) {
				this.owner=owner;
			}
			
			@Override
			public void run() {
				((cmApp)this.owner.fragment.getActivity().getApplication()).createPasswordPromptForCalendarView("CAL",this.owner.fragment.getActivity(), new cmApp.OnAlertDialogCompleteListener() {
		
					@Override
					public void onComplete() {
						PasswordPromptRunnable.this.owner.fragment.refreshTimetable();
					}
				});
			}
			
		}
