/*
 * Does the same as AuthorizingRefreshListener: when web-page authorisation finishes, it asks the
 * owner's fragment to reload its timetable.
 */
package com.pelnobex.campusm.fragment.beacons;

import com.pelnobex.campusm.fragment.AuthorizingFragmentListener;

class AuthorizingRefreshListenerAlt implements AuthorizingFragmentListener {
				
				final AuthorizedReloadHost owner;
				
				AuthorizingRefreshListenerAlt (AuthorizedReloadHost owner) {
					this.owner=owner;
				}
				
				@Override
				public void finishedWebPageAuthorising() {
					this.owner.fragment.refreshTimetable();
				}
				
			}
