/*
 * Once web-page authorisation finishes, this listener tells the fragment held by its owner to
 * refresh its timetable, so the timetable loads again after sign-in.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.AuthorizingFragmentListener;

class AuthorizingRefreshListener implements AuthorizingFragmentListener {
				
				final AuthorizedReloadHost owner;
				
				AuthorizingRefreshListener (AuthorizedReloadHost owner) {
					this.owner=owner;
				}
				
				@Override
				public void finishedWebPageAuthorising() {
					this.owner.fragment.refreshTimetable();
				}
				
			}
