/*
 * Runs on the UI thread after a successful login and picks the profiles from the group that the
 * user's roles allow. With no match it closes the progress dialog and shows an error. With one
 * match that profile becomes active: it is recorded as recent, its splash is loaded, and its
 * startup data and language pack are switched in; then SetupTask runs if online, or selectProfile
 * if offline. With several matches HomeViewProfileAvailableProfile is opened with the user's
 * details. selectProfile restores the starting profile when setup cannot go ahead.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.ImageLoader;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

class ProfileSelector implements Runnable
{
	final HomeViewSetupUniversityCredentials credentials;

	ProfileSelector(HomeViewSetupUniversityCredentials credentials)
	{
		this.credentials = credentials;
	}

	// Falls back to the previously active profile
	final void selectProfile(cmApp app, String startingProfileID)
	{
		// Removes the recent entry for the profile just chosen, then restores startingProfileID
		// and reloads its startup data and language pack.
		app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
		app.profileId = startingProfileID;
		app.startupData = app.dh.getStartupData(app.profileId);
		app.switchLanguagePack();

		// The alert is posted when offline, but the dialog below is dismissed in either case.
		if (!NetworkHelper.isNetworkConnected(credentials))
		{
			credentials.runOnUiThread(new NotConnectedAlert(this));
		}

		if (credentials.progressDialog != null)
		{
			try
			{
				credentials.progressDialog.dismiss();
				credentials.progressDialog = null;
			}
			catch (Exception e)
			{
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void run()
	{
		cmApp app = (cmApp) credentials.getApplication();

		ArrayList<HashMap<String, Object>> profiles;
		// profiles may be a list or a map of profile maps; a map's values are copied into a list
		// in the map's iteration order.
		if (credentials.profileGroup.get("profiles") instanceof ArrayList)
		{
			profiles = (ArrayList<HashMap<String, Object>>) credentials.profileGroup.get("profiles");
		}
		else
		{
			profiles = new ArrayList<HashMap<String, Object>>();
			profiles.addAll(((HashMap<String, HashMap<String, Object>>) credentials.profileGroup.get("profiles")).values());
		}

		ArrayList<HashMap<String, Object>> matchingProfiles = new ArrayList<HashMap<String, Object>>();

		// Only AUTHGROUP groups filter by role; for any other type every profile matches.
		if (((String) credentials.profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP"))
		{
			for (int i = 0; i < profiles.size(); i++)
			{
				HashMap<String, Object> profile = profiles.get(i);

				ArrayList<String> matchingRoles = new ArrayList<String>();

				if (profile.containsKey("matchingRoles"))
				{
					if (profile.get("matchingRoles") instanceof ArrayList)
					{
						matchingRoles = (ArrayList<String>) profile.get("matchingRoles");
					}
					else
					{
						matchingRoles = new ArrayList<String>();

						if (profile.get("matchingRoles") instanceof HashMap)
						{
							matchingRoles.add((String) ((HashMap<String, Object>) profile.get("matchingRoles")).get("roleName"));
						}
					}
				}

				// A profile with no matchingRoles is open to every user. Otherwise it is kept when
				// any user role equals one of its roles exactly, case-sensitively. For example,
				// user roles [staff, alumni] and profile roles [student, alumni] match on alumni.
				if (matchingRoles.size() > 0)
				{
					boolean profileFound = false;
					for (String userRole : credentials.userRoles)
					{
						for (String profileRole : matchingRoles)
						{
							if (userRole.equals(profileRole))
							{
								profileFound = true;
								matchingProfiles.add(profile);
								break;
							}
						}

						// Leaving the outer loop ensures each profile is added at most once.
						if (profileFound) break;
					}
				}
				else
				{
					matchingProfiles.add(profile);
				}
			}
		}
		else
		{
			matchingProfiles = new ArrayList<HashMap<String, Object>>(profiles);
		}

		// Roles are copied to the app and the flag is reset before branching, so the button works
		// again in the no-match and multi-match cases.
		app.userAppRoles = new ArrayList<Object>(this.credentials.userRoles);
		credentials.loginInProgress = false;

		if (matchingProfiles.size() < 1)
		{
			if (credentials.progressDialog != null)
			{
				try
				{
					credentials.progressDialog.dismiss();
					credentials.progressDialog = null;
				}
				catch (Exception e)
				{
				}
			}

			if (credentials.showError != null)
			{
				if (credentials.showError.equalsIgnoreCase("Y"))
				{
					new AlertDialog.Builder(credentials).setMessage(credentials.errorMessage).setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null).show();
				}
			}
			else
			{
				new AlertDialog.Builder(credentials).setMessage(credentials.authConfig.get("authFailureMessage")).setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null).show();
			}
		}
		else if (matchingProfiles.size() == 1)
		{
			app.hasUsedLDAPProfile = true;
			// The previous profile id is kept so selectProfile can restore it if setup fails or
			// the device is offline.
			String startingProfileID = app.profileId;

			app.profileId = (String) matchingProfiles.get(0).get("profileId");

			RecentProfile rP = new RecentProfile();
			AppHelpers.setProfileAndDate(rP, app.profileId);
			rP.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
			app.getRecentManager().insertRecentProfile(rP);
			
			String url = ((cmApp) credentials.getApplication()).getSplashURLByProfileID(((cmApp) credentials.getApplication()).profileId);

			// The splash image is loaded only when the new profile has a non-empty URL.
			if (url != null && !url.equals(""))
			{
				ImageLoader imgLoader = new ImageLoader(credentials, 320);
				ImageView splash = (ImageView) credentials.findViewById(R.id.splash);
				splash.setTag(url);
				imgLoader.DisplayImage(url, credentials, splash);
				splash.requestLayout();
			}

			// Set the new active profile
			app.startupData = app.dh.getStartupData(app.profileId);
			app.switchLanguagePack();

			// The cached feed list and its timestamp are reset because the active profile has
			// changed.
			app.availableFeeds = null;
			app.availableFeedsLUD = 0L;

			if (NetworkHelper.isNetworkConnected(credentials))
			{
				// SetupTask's onPostExecute either continues startup or falls back to
				// selectProfile.
				new SetupTask(this, app, startingProfileID).execute();
			}
			else
			{
				selectProfile(app, startingProfileID);
			}
		}
		else
		{
			if (credentials.progressDialog != null)
			{
				try
				{
					credentials.progressDialog.dismiss();
					credentials.progressDialog = null;
				}
				catch (Exception e)
				{
				}
			}

			Intent i = new Intent(credentials, HomeViewProfileAvailableProfile.class);
			// Passes the group's index so the next activity can look up the same group, as this
			// activity does with profileGroupIndex.
			i.putExtra("profileGroupIndex", app.profileGroups.indexOf(credentials.profileGroup));
			i.putExtra("email", (String) credentials.userAttributes.get("mail"));
			i.putExtra("firstname", (String) credentials.userAttributes.get("first_name"));
			i.putExtra("lastname", (String) credentials.userAttributes.get("last_name"));
			i.putExtra("password", (String) credentials.userAttributes.get("randompassword"));
			// The stored "true"/"false" string is passed as a boolean extra.
			i.putExtra("rolesLoadFailed", Boolean.valueOf(credentials.userAttributes.get("rolesLoadFailed")));

			credentials.startActivity(i);
		}
	}
}
