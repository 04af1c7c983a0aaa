/*
 * Shows the app's profile groups as tappable rows, marks the current one with a tick, and on a tap
 * decides by the group's type what to do. It can switch straight to a profile, open a profile
 * chooser or a credential setup screen, or start an OAuth login. A switch sets app.profileId,
 * records the profile as recent and reloads its startup data. A profile that has done startup
 * before goes straight to FragmentHolder; otherwise setupProfile runs doSetup and doStartup on a
 * background thread and posts onStartupSucceeded or onStartupFailed back to the UI thread. On
 * success doPreSeed runs on another thread and waits for the tutorial flag before
 * launchMainActivity. The progressDialog field is shared between threads and the helper classes in
 * this package, and changingProfile is kept across activity recreation.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.ContentDescriptionHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeViewProfileGroups extends AppCompatActivity implements View.OnClickListener, OAuthHelper.OAuthLoginListener
{
	/**
	 * Shared with OAuthLoginTask, ProfileLoginRunnable and the static helpers below; every dismiss
	 * also sets it to null, so callers test for null before dismissing again.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * The profile in use before switchProfile replaced it; setupProfile's failure branch puts it
	 * back into app.profileId.
	 */
	String previousProfileId = "";
	/**
	 * Set by setupProfile once doStartup returns true; launchMainActivity adds the
	 * "_switchedProfiles" extra only while this is still false.
	 */
	boolean startupSucceeded = false;
	/**
	 * The group type constants are compared case-insensitively with the "type" value of a profile
	 * group map.
	 */
	public static final String AUTH_GROUP_TYPE = "AUTHGROUP";
	public static final String SSO_AUTH_GROUP_TYPE = "SSOGROUP";
	public static final String OAUTH_AUTHGROUP_TYPE = "OAUTH";
    public static final String CMAUTH_GROUP_TYPE = "CMAUTH";
    public static final String ADDRESS_GROUP_TYPE = "ADDRESS";
	private LayoutInflater inflater;
	OAuthHelper oAuthHelper;
	/**
	 * Index in app.profileGroups of the OAuth group being logged in; OAuthLoginTask reads it on
	 * its own thread to find the group again.
	 */
	int profileGroupIndex;
	/**
	 * True while a switch is in progress; saved in onSaveInstanceState so onCreate can show the
	 * loading dialog again after recreation.
	 */
	private boolean changingProfile = false;

	/**
	 * Posted to the UI thread when setup or startup fails; it closes the dialog and clears
	 * changingProfile so the user can pick a profile again.
	 */
	private Runnable onStartupFailed = new Runnable()
	{

		@Override
		public void run()
		{
			//dismiss the dialog
			if (progressDialog != null)
			{
				// Any exception from dismiss is swallowed, for example when the activity's window
				// is already gone, so the flag below is still reset.
				try
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				catch (Exception ee)
				{
				}
			}
			changingProfile = false;
			Dbg.e("PROFILE", "isChangingProfile: " + changingProfile);
		}

	};

	/**
	 * Posted to the UI thread after doStartup succeeds; it swaps whatever dialog is open for a
	 * fresh loading dialog, then runs doPreSeed on a separate thread so the UI thread stays free.
	 */
	private Runnable onStartupSucceeded = new Runnable()
	{

		@Override
		public void run()
		{

			try
            {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                changingProfile = true;
                Dbg.e("PROFILE", "isChangingProfile: " + changingProfile);
                // The new dialog must be in progressDialog before the thread starts, because
                // doPreSeed passes that field to doPreSeedImages.
                showLoadingDialog();
            }
			catch (Exception ee)
			{ ee.printStackTrace(); }

			// start threads
			final Runnable preSeedRunnable = new Runnable()
			{

				public void run()
				{
					doPreSeed();
				}

			};

			// The thread is named "preSeedImages"; it ends by posting launchMainActivity from
			// doPreSeed.
			Thread thread = new Thread(null, preSeedRunnable, "preSeedImages");
			thread.start();
		}

	};


	/**
	 * Touches views, so it is always posted with runOnUiThread; setupProfile calls it from its
	 * background thread.
	 */
	private Runnable showSplash = new Runnable()
	{

		@Override
		public void run()
		{
			getSupportActionBar().hide();

			RelativeLayout rlCont = (RelativeLayout) findViewById(R.id.rlSplashContainer);
			rlCont.setVisibility(View.VISIBLE);
		}

	};


	/**
	 * Last step of every successful switch: it closes the dialog, clears the app's history list
	 * and replaces this task's stack with FragmentHolder.
	 */
	private Runnable launchMainActivity = new Runnable()
	{

		@Override
		public void run()
		{
			if (progressDialog != null)
			{
				try
				{
					progressDialog.dismiss();
					progressDialog = null;
				}
				catch (Exception ee)
				{
				}
			}

			//Lets clear the history back
			cmApp app = (cmApp) getApplication();
			app.clearHistoryList();

			Intent i = new Intent(HomeViewProfileGroups.this, FragmentHolder.class);

			// The flag is still false when switchProfile launches directly for a profile that has
			// started up before, so only that path marks the intent as a profile switch.
			if (startupSucceeded == false)
				i.putExtra("_switchedProfiles", true);

			// NEW_TASK with CLEAR_TOP, followed by finish(), leaves no way to navigate back to
			// this screen.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

	};


	/**
	 * Called by switchProfile, setupProfile, ProfileLoginRunnable and onCreate after recreation;
	 * on the background setup path it runs twice, once from switchProfile and again from
	 * setupProfile.
	 */
	final void beginProfileChange()
	{
		changingProfile = true;
		// now is a good time to insight this page
		cmApp app = (cmApp) getApplication();
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(getString(R.string.lp_change_profile)));
	}


    /**
     * Example: picking profile "P2" that is in profileDoneStartup with promptResetFeeds false
     * refreshes and saves state and launches at once. If "P2" is not in that map, or
     * promptResetFeeds is true, setupProfile runs on a background thread. rolesLoadFailed is only
     * passed on to doSetup.
     */
    private void switchProfile(String selProfileID, boolean promptResetFeeds, boolean rolesLoadFailed)
	{
		final cmApp app = (cmApp) getApplication();

		// remember the profile to fall back to
		previousProfileId = app.profileId;

		// Now we can set our new profile ID
		app.profileId = selProfileID;

		// If profile has been selected then insert it into the DB as the most recently used profile
		RecentProfile recentProfile = new RecentProfile();
		AppHelpers.setProfileAndDate(recentProfile, app.profileId);
		recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
		app.getRecentManager().insertRecentProfile(recentProfile);

		// Startup data and language pack follow the new id, and the cached feed list is cleared
		// with its timestamp set to 0 so nothing from the previous profile carries over.
		app.startupData = app.dh.getStartupData(app.profileId);
		app.switchLanguagePack();
		app.availableFeeds = null;
		app.availableFeedsLUD = 0l;

		beginProfileChange();

		app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);

		// Indeterminate dialog; launchMainActivity or onStartupFailed close it, or
		// onStartupSucceeded replaces it.
		progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)),
				true);

		// refresh and save the state if this profile has started up before
		if (app.profileDoneStartup != null)
		{
			// Only a profile that has done startup before has state to refresh and save.
			if (app.profileDoneStartup.containsKey(app.profileId))
			{
				app.refreshState();
				app.saveState();
			}
		}

		// only start the main activity if we have started up before and if we need not ask about resetting the feeds
		if (app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId) && promptResetFeeds != true)
			{
				// onClick calls this on the UI thread, so runOnUiThread runs launchMainActivity
				// immediately rather than queueing it.
				runOnUiThread(launchMainActivity);
			}
			else
			{
				// start the startup setup task
				final boolean prRF = promptResetFeeds;
				final boolean rLF = rolesLoadFailed;
				// The setup thread blocks on doSetup and doStartup, so it reports back only
				// through runOnUiThread.
				final Runnable setupRunnable = new Runnable()
				{

					public void run()
					{
						// Passes the name, email and password currently held by the app, since a
						// switch from this screen collects no new credentials.
						setupProfile(HomeViewProfileGroups.this, app.firstName, app.surname, app.email, app.password, prRF, rLF);
					}

				};

				Thread thread = new Thread(null, setupRunnable, "setupStartupBackground");
				thread.start();
			}
	}


	// ===========================================================================================================================================================================
	// setup task that will run if the app has not previously been configured
	// ===========================================================================================================================================================================

	static void setupProfile(HomeViewProfileGroups activity, String firstname, String lastname, String email, String password, boolean promptResetFeeds,
		boolean rolesLoadFailed)
	{
		// Stays false when there is no network, so the failure branch runs without calling
		// doSetup.
		boolean setupSucceeded = false;

		cmApp app = (cmApp) activity.getApplication();

		// mark the profile change and record the page hit
		activity.beginProfileChange();

		if (NetworkHelper.isNetworkConnected(activity) == true)
			setupSucceeded = app.doSetup(activity, firstname, lastname, email, password, promptResetFeeds, rolesLoadFailed);

		if (setupSucceeded)
		{

			// The splash is shown before doStartup so it covers the screen while startup runs on
			// this thread.
			activity.runOnUiThread(activity.showSplash);
			// run startup
			if (app.doStartup(activity, true, true))
			{
				// onStartupSucceeded is posted before the flag is set; the flag is read only later
				// by launchMainActivity, which is posted at the end of doPreSeed.
				activity.runOnUiThread(activity.onStartupSucceeded);
				activity.startupSucceeded = true;
			}
			else
				activity.runOnUiThread(activity.onStartupFailed);

		}// end if setupSuccess
		else
		{
			// delete corrupt profile from recent profiles table
			app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
			// Restores the previous profile after the failed one has been removed from the recent
			// profiles, then reloads its startup data and language pack.
			app.profileId = activity.previousProfileId; // set the profileId to the previous one
			app.startupData = app.dh.getStartupData(app.profileId);
			app.switchLanguagePack();
			// Offline failures post an extra not-connected alert ahead of onStartupFailed; both
			// are queued in that order on the UI thread.
			if (NetworkHelper.isNetworkConnected(activity) == false)
				activity.runOnUiThread(new GroupsNotConnectedAlert(activity));
			activity.runOnUiThread(activity.onStartupFailed);
		}

	}


	// ========================================================
	// Shows a configuring dialog and starts the setup task
	// ========================================================

	static void showConfiguringDialog(HomeViewProfileGroups activity, cmApp app)
	{
		// Runs on the UI thread from StartupSetupTask.onPostExecute; it commits any pending OAuth
		// login data before the configuring thread starts.
		if (activity.oAuthHelper != null)
	    	activity.oAuthHelper.commitLoginData(activity);

		if (activity.progressDialog != null)
		{
			try
			{
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			catch (Exception ee)
			{
			}
		}

		activity.runOnUiThread(activity.showSplash);

		// A new non-cancelable horizontal dialog starting at 0 replaces the one just dismissed;
		// setCancelable(false) keeps the user from closing it while GroupsStartupRunnable runs.
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		activity.progressDialog.setTitle(DataHelper.getDatabaseString(activity.getString(R.string.lp_pleaseWait)));
		activity.progressDialog.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_configuring_app)));
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.setProgress(0);
		activity.progressDialog.show();

		Thread thread = new Thread(new GroupsStartupRunnable(activity, app));

		thread.start();

	}


	/**
	 * Restores the previous profile when the selected profile could not be set up
	 *
	 * @param activity
	 * @param app
	 * @param profileStartupId - Profile ID to switch back to
	 * @param personId
	 * @param password
	 */
	static void switchToOfflineProfile(HomeViewProfileGroups activity, cmApp app, String profileStartupId, String personId, String password)
	{
		// remove a row in the recentProfile table
		app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);

		// The profile, person and password saved before the failed OAuth switch are restored,
		// along with the startup data and language pack for that profile.
		app.profileId = profileStartupId;
		app.personId = personId;
		app.password = password;
		app.startupData = app.dh.getStartupData(profileStartupId);
		app.switchLanguagePack();


		// When offline, a not-connected dialog is posted before the progress dialog is closed
		// below.
		if (NetworkHelper.isNetworkConnected(activity) == false)
			activity.runOnUiThread(new GroupsNotConnectedDialog(activity));

		//dismiss the dialog
		if (activity.progressDialog != null)
		{
			try
			{
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			catch (Exception ee)
			{
			};
		}
	}


	/**
	 * Overwrites progressDialog without dismissing it, so callers dismiss any earlier dialog
	 * first, as onStartupSucceeded does.
	 */
	private void showLoadingDialog()
	{
		progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
	}


	/**
	 * The tag is the profile group map that onCreate set on the tapped row. Address groups are
	 * handled first; all other types go to either the auth branch or the plain branch below.
	 */
	@Override
	public void onClick(View v)
	{

		cmApp app = (cmApp) getApplication();
		// The group map is read for its "type", "groupId" and "profiles" entries below.
		HashMap<String, Object> curProfile = (HashMap<String, Object>) v.getTag();

		ArrayList<HashMap<String, String>> profiles = new ArrayList<HashMap<String, String>>();

		// "profiles" is either a list of profile maps or a map whose values are the profile maps;
		// both are turned into one list here.
		if (curProfile.get("profiles") instanceof ArrayList<?>)
			profiles = (ArrayList<HashMap<String, String>>) curProfile.get("profiles");
		else
			profiles.addAll(((HashMap<String,HashMap<String,String>>)curProfile.get("profiles")).values());

		// see if we need to do anything if only 1 profile
		boolean isAddress = false;

		// Address groups are handled in this block only; isAddress then makes the code after it
		// skip the other branches.
		if (((String) curProfile.get("type")).equalsIgnoreCase(ADDRESS_GROUP_TYPE))
		{
			isAddress = true;
			cmApp app2 = (cmApp) getApplication();

			ArrayList<HashMap> proFiles = new ArrayList<HashMap>();

			if (curProfile.get("profiles") instanceof ArrayList<?>)
				proFiles = (ArrayList<HashMap>) curProfile.get("profiles");
			else
				proFiles.addAll(((HashMap<String,HashMap<String,String>>)curProfile.get("profiles")).values());


			// previously set up
			if (app2.doneStartup.containsKey(curProfile.get("groupId")))
			{
				// check and see how many have done startup
				ArrayList<HashMap> ps = new ArrayList<HashMap>();

				// Collects the group's profiles that have done startup; when none have, neither
				// branch below runs and the tap does nothing here.
				for (int f = 0; f < proFiles.size(); f++)
				{
					HashMap p = proFiles.get(f);
					if (app2.profileDoneStartup.containsKey((String) p.get("profileId")))
						ps.add(p);
				}

				// With exactly one started profile, the screen closes if that profile is current;
				// otherwise the app switches to it.
				if (ps.size() == 1)
				{
					// see if our current profile is this
					String profileID = (String) ps.get(0).get("profileId");

					if (profileID.equals(app2.profileId))
					{
						// got it
						app2.hasUsedLDAPProfile = true;
						finish();
					}
					else
					{
						// not the same - switch to this profile
						String proId = profileID;
						// see how many matchingRoles we have for this user
						ArrayList<String> selMatchingRules = new ArrayList<String>();

						// matchingRoles can be a list, a single map holding "roleName", or a plain
						// string; each form becomes a list of role names.
						if (ps.get(0).get("matchingRoles") instanceof ArrayList<?>)
						{
							// already an arraylist
							selMatchingRules = (ArrayList<String>) ps.get(0).get("matchingRoles");
						}// end if already arraylist
						else if(ps.get(0).get("matchingRoles") instanceof HashMap<?,?>)
						{
							// just the one
							selMatchingRules.add((String) ((HashMap<String, String>) ps.get(0).get("matchingRoles")).get("roleName"));
						}
						else if (ps.get(0).get("matchingRoles") instanceof String)
						{
							selMatchingRules.add((String) ps.get(0).get("matchingRoles"));

						}

						// The selected profile's roles become the user's app roles before the
						// switch.
						app2.userAppRoles = (List<Object>) (List<?>) selMatchingRules;

						switchProfile(proId, false,false);
					}
				}
				else if (ps.size() > 1)
				{
					// more than one profile has started up - let the user choose
					app2.tbd.put("HomeViewProfile", HomeViewProfileGroups.this);
					Intent a = new Intent(HomeViewProfileGroups.this, HomeViewProfileAvailableProfile.class);

					a.putExtra("profileGroupIndex", app2.profileGroups.indexOf(curProfile));
					a.putExtra("email", app2.email);
					a.putExtra("firstname", app2.firstName);
					a.putExtra("lastname", app2.surname);
					a.putExtra("password", app2.password);
					startActivity(a);
				}

			}// end if this profiles startup process
			else
			{
				// A group that has never been set up opens GetLocalInformation with the group
				// index, and with the "subtype" when the group has one.
				app2.tbd.put("SELPROFILE", this);
				int profileGroupIndex = app2.profileGroups.indexOf(curProfile);
				// never been setup - do startup process
				Intent i = new Intent(this, GetLocalInformation.class);
				
				if(curProfile.containsKey("subtype"))
				{
					String subType = (String) curProfile.get("subtype");
					i.putExtra("subtype", subType);
				}

				i.putExtra("profileGroupIndex", profileGroupIndex);
				startActivity(i);
			}

		}

		// Takes its value from the last profile in the loop that has done startup and has a
		// "rolesLoadFailed" entry; for example, A with "false" and then B with "true" gives true.
		Boolean rolesLoadFailed = false;
		if (isAddress != true)
		{
			for (int f = 0; f < profiles.size(); f++)
			{
				HashMap<String, String> profile = profiles.get(f);

				if (app.profileDoneStartup.containsKey(profile.get("profileId")))
				{
					HashMap<String, String> profileStartupInfo = app.dh.getStartupData(profile.get("profileId"));
					if (profileStartupInfo.containsKey("rolesLoadFailed"))
					{
						String rolesLoadFailedString = profileStartupInfo.get("rolesLoadFailed");

						rolesLoadFailed = Boolean.valueOf(rolesLoadFailedString);
					}
				}

			}

			// AUTH, SSO, OAUTH and CMAUTH groups need a login; any other type goes to the else
			// branch at the end.
			if (((String) curProfile.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE) || ((String) curProfile.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE)
					|| ((String) curProfile.get("type")).equalsIgnoreCase(OAUTH_AUTHGROUP_TYPE) || ((String) curProfile.get("type")).equalsIgnoreCase(CMAUTH_GROUP_TYPE))
			{
				boolean isSSO = false;
				if (((String) curProfile.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE))
					isSSO = true;

				final boolean isCMAUTH = ((String) curProfile.get("type")).equalsIgnoreCase(CMAUTH_GROUP_TYPE);

				final boolean isOAUTH = ((String) curProfile.get("type")).equalsIgnoreCase(OAUTH_AUTHGROUP_TYPE);

				// auth group - single profile
				// have been setup before ?

				if (app.doneStartup.containsKey(curProfile.get("groupId")))
				{
					// only open avaiable profiles that match the user roles

					ArrayList<HashMap<String, String>> proFiles = new ArrayList<HashMap<String, String>>();

					// OAuth groups keep all their profiles; the other login types keep only the
					// profiles the user's roles allow.
					if (isOAUTH)
					{	
						proFiles = new ArrayList<HashMap<String, String>>(profiles);
					}
					else
					{

						// A profile is kept when it lists no roles, or when any user role equals
						// any of its roles. Example: user roles [staff] keep a profile with
						// [student, staff] and drop one with [student].
						for (int x = 0; x < profiles.size(); x++)
						{
							HashMap profile = profiles.get(x);

							ArrayList<String> selMatchingRules = new ArrayList<String>();

							if (profile.containsKey("matchingRoles"))
							{
								// A list is used as it is and a single map is reduced to its
								// "roleName"; any other value leaves the list empty, so that
								// profile is kept as unrestricted.
								if (profile.get("matchingRoles") instanceof ArrayList)
								{
									selMatchingRules = (ArrayList<String>) profile.get("matchingRoles");
								}
								else
								{
									selMatchingRules = new ArrayList<String>();
									//all cased
									if (profile.get("matchingRoles") instanceof HashMap)
									{
										selMatchingRules.add((String) ((HashMap) profile.get("matchingRoles")).get("roleName"));
									}// end if hash map single
								}// end else not arraylist (json parser issue)
							}// end if profile has matching roles

							if (selMatchingRules.size() > 0)
							{
								// for this profile to be available then one of the userAppRoles must match
								// the roles for this profile

								boolean shouldAdd = false;
								// The outer break stops the search at the first user role that
								// matches.
								for (int f = 0; f < app.userAppRoles.size(); f++)
								{
									String userRole = (String) app.userAppRoles.get(f);
									// now check against the selRole
									for (String tRole : selMatchingRules)
										if (userRole.equals(tRole))
										{
											shouldAdd = true;
											break;
										}

									if (shouldAdd == true)
										break;
								}

								if (shouldAdd == true)
									proFiles.add(profile);
							}
							else
							{
								// no matching rules - add so always select
								proFiles.add(profile);
							}

						}// end while loop
					}//not OAUTH

					// A CMAUTH group that has been set up still needs a token for its
					// "ldapServiceAccess"; when getCMAUTHToken returns null, the user is sent to
					// credential setup and nothing else happens.
					if (isCMAUTH)
					{
						// this is a cmAUTH - and we have already connected - thus there must be oauth token data setup
						String serviceAccess = (String) app.getAuthInfoFromProfileGroup(curProfile).get("ldapServiceAccess");
						Object otd = app.getCMAUTHToken(serviceAccess);

						if (otd == null)
						{
							// no token - take to lp to obtain
							Intent i = new Intent(HomeViewProfileGroups.this, HomeViewCMAUTHSetupUniversityCredentials.class);
							i.putExtra("profileGroupIndex", app.profileGroups.indexOf(curProfile));
							startActivity(i);
							return;
						}
					}// end if cmAUTH

					// Exactly one allowed profile is opened directly; zero allowed profiles match
					// neither branch, so nothing happens.
					if (proFiles.size() == 1)
					{

						// check if its our current profile
						if (proFiles.get(0).get("profileId").equals(app.profileId))
						{
							// we're done - close
							if (isOAUTH)
								app.hasUsedOAuthProfile = true;
							else
								app.hasUsedLDAPProfile = isAddress == false;

							// Before closing, the current profile is flagged as used: OAuth groups
							// set hasUsedOAuthProfile, and the other types set hasUsedLDAPProfile.
							finish();
						}
						else
						{
                            // The switch uses the filtered proFiles entry. In the map form only a
                            // "HashMap" key is handled.
                            if (curProfile.get("profiles") instanceof ArrayList)
                                switchProfile(proFiles.get(0).get("profileId"), false, rolesLoadFailed);
                            else if (curProfile.get("profiles") instanceof HashMap)
                            {
                                HashMap hm = (HashMap) curProfile.get("profiles");

                                if (hm.containsKey("HashMap"))
                                {
                                    HashMap<String, String> hm2 = proFiles.get(0);
                                    switchProfile(hm2.get("profileId"), false, rolesLoadFailed);
                                }

                            }

						}
					}
					else if (proFiles.size() > 1)
					{
						// Several allowed profiles open the chooser, which receives the stored
						// credentials and rolesLoadFailed.
						app.tbd.put("HomeViewProfile", HomeViewProfileGroups.this);
						Intent a = new Intent(HomeViewProfileGroups.this, HomeViewProfileAvailableProfile.class);
						a.putExtra("profileGroupIndex", app.profileGroups.indexOf(curProfile));
						a.putExtra("email", app.email);
						a.putExtra("firstname", app.firstName);
						a.putExtra("lastname", app.surname);
						a.putExtra("password", app.password);
						a.putExtra("rolesLoadFailed", rolesLoadFailed);

						startActivity(a);
					}
				}
				else
				{

					// A group without startup is registered in app.tbd, then the setup route is
					// chosen by type: SSO, CMAUTH, OAuth, or the plain credentials screen for
					// AUTH.
					app.tbd.put("HomeViewProfile", HomeViewProfileGroups.this);
					if (isSSO)
					{// sso setup
						Intent i = new Intent(HomeViewProfileGroups.this, HomeViewSSOSetupUniversityCredentials.class);
						i.putExtra("profileGroupIndex", app.profileGroups.indexOf(curProfile));
						startActivity(i);
					}
					else if (isCMAUTH)
					{ // cmauthsetup

						Intent i = new Intent(HomeViewProfileGroups.this, HomeViewCMAUTHSetupUniversityCredentials.class);
						i.putExtra("profileGroupIndex", app.profileGroups.indexOf(curProfile));
						startActivity(i);
					}
					else if (isOAUTH)
					{ // oauth setup
						// The index is kept in the field because OAuthLoginTask reads it later;
						// this activity is the listener whose authComplete receives the
						// authorisation code.
						profileGroupIndex = app.profileGroups.indexOf(curProfile);
						oAuthHelper = new OAuthHelper();
						oAuthHelper.setLoginListener(HomeViewProfileGroups.this);
						oAuthHelper.doAuthorisationWithProfileGroupId(profileGroupIndex,this,app);

					}
					else
					{ // normal auth
						Intent i = new Intent(HomeViewProfileGroups.this, HomeViewSetupUniversityCredentials.class);
						i.putExtra("profileGroupIndex", app.profileGroups.indexOf(curProfile));
						startActivity(i);
					}
				}
			}// end if authgroup
			else
			{
				// Plain groups with one profile: the id may sit at the top of the profile map or
				// inside a nested "profile" map, and is null if neither holds it.
				if (profiles.size() == 1)
				{
					boolean isAnonType = false;
					if (((String) curProfile.get("type")).equalsIgnoreCase("ANON") || ((String) curProfile.get("type")).equalsIgnoreCase("COUNCIL")
							|| ((String) curProfile.get("type")).equalsIgnoreCase("ANONREG"))
						isAnonType = true;

					ArrayList<HashMap> proFiles = new ArrayList<HashMap>();

					if (curProfile.get("profiles") instanceof ArrayList<?>)
						proFiles = (ArrayList<HashMap>) curProfile.get("profiles");
					else
						proFiles.addAll(((HashMap<String, HashMap>) curProfile.get("profiles")).values());

					HashMap selProfile = proFiles.get(0);
					String selProfileID;
					if (selProfile.containsKey("profileId"))
						selProfileID = (String) selProfile.get("profileId");
					else if (selProfile.containsKey("profile"))
						selProfileID = (String) ((HashMap) selProfile.get("profile")).get("profileId");
					else
						selProfileID = null;

					// already on this profile - close
					if (selProfileID != null && selProfileID.equals(app.profileId))
					{
						// Selecting the current profile just closes the screen.
						finish();
						return;
					}

					// A guest email may switch directly only to an ANON, COUNCIL or ANONREG group;
					// any other group first sends the guest to LoginFromAnonUser with the chosen
					// id.
					boolean isAnonUser = DataHelper.isAnonEmail(app.email);
					if (isAnonUser && isAnonType)
					{
						switchProfile(selProfileID, false, false);
						return;
					}

					if (isAnonUser)
					{
						// a guest user has to log in before switching to this profile
						app.tbd.put("HomeAvaliableProfile", HomeViewProfileGroups.this);
						Intent i = new Intent(HomeViewProfileGroups.this, LoginFromAnonUser.class);
						i.putExtra("selectProfileID", selProfileID);
						i.putExtra("isForSwithchingGuestProfile", true);
						startActivity(i);
						return;
					}

					Dbg.e("PROFILE", "curProfile size: " + selProfile.size());
					// For a registered user the id is read again, including from a "HashMap"
					// wrapper; if it is still null at the end, no switch happens.
					if (selProfile.containsKey("profileId"))
						selProfileID = (String) selProfile.get("profileId");

					if (selProfile.containsKey("HashMap"))
					{
						HashMap hm = (HashMap) selProfile.get("HashMap");
						if (hm.containsKey("profileId"))
							selProfileID = (String) hm.get("profileId");
					}

					if (selProfileID != null)
						switchProfile(selProfileID, false, false);
				}
				else
				{
					// Groups with any other number of profiles turn their "profiles" value into a
					// list the same way as above.
					ArrayList<HashMap> proFiles;
					if (curProfile.get("profiles") instanceof HashMap)
					{
						proFiles = new ArrayList<HashMap>();
						proFiles.addAll(((HashMap<String, HashMap>) curProfile.get("profiles")).values());
					}
					else
						proFiles = (ArrayList<HashMap>) curProfile.get("profiles");

					if (proFiles.size() == 1)
					{
						HashMap selProfile = proFiles.get(0);
						String selProfileID = null;
						if (selProfile.containsKey("profileId"))
							selProfileID = (String) selProfile.get("profileId");

						// already on this profile - close
						if (selProfileID != null && selProfileID.equals(app.profileId))
						{
							finish();
							return;
						}

						boolean isAnonType = false;
						if (((String) curProfile.get("type")).equalsIgnoreCase("ANON") || ((String) curProfile.get("type")).equalsIgnoreCase("COUNCIL")
								|| ((String) curProfile.get("type")).equalsIgnoreCase("ANONREG"))
							isAnonType = true;

						boolean isAnonUser = DataHelper.isAnonEmail(app.email);
						if (isAnonUser && isAnonType)
						{
							switchProfile(selProfileID, false, false);
							return;
						}

						if (!isAnonUser && isAnonType)
						{
							switchProfile(selProfileID, false, false);
							return;
						}
					}

					// The chooser receives the stored credentials, and rolesLoadFailed is always
					// false on this path.
					app.tbd.put("HomeViewProfile", HomeViewProfileGroups.this);
					Intent a = new Intent(HomeViewProfileGroups.this, HomeViewProfileAvailableProfile.class);
					a.putExtra("profileGroupIndex", app.profileGroups.indexOf(curProfile));
					a.putExtra("email", app.email);
					a.putExtra("firstname", app.firstName);
					a.putExtra("lastname", app.surname);
					a.putExtra("password", app.password);
					a.putExtra("rolesLoadFailed", false);

					startActivity(a);
				}
			}
		}// end if !address
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Removes three biometric keys from "cmPrefs" and sets BIOMETRICS_FIRSTRUN to true through
	 * SharedPreferencesHelper; apply() then writes the removals asynchronously.
	 */
	public void clearBiometricsFlags() {
		final SharedPreferences settings = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor preLoginPrefsEditor = settings.edit();
		preLoginPrefsEditor.remove("USER_AUTHENTICATION_SUCCESSFULL");
		preLoginPrefsEditor.remove("BIOMETRIC_ENABLED_FROM_STARTUP");
		preLoginPrefsEditor.remove("USER_ENABLED_BIOMETRIC");
		SharedPreferencesHelper.saveBoolean(getApplicationContext(), "BIOMETRICS_FIRSTRUN", true);
		preLoginPrefsEditor.apply();
	}

	/**
	 * Builds one row per profile group, picks its icon and tick, and sets this activity as the
	 * click handler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_select);
		ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
		getSupportActionBar().setTitle(DataHelper.getDatabaseString(getString(R.string.lp_select_profile)));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TextView tv = (TextView) findViewById(R.id.welcomemessage);

		tv.setVisibility(View.GONE);

		// A dialog from the previous instance does not survive recreation, so a switch that was in
		// progress gets a new loading dialog here.
		if (savedInstanceState != null)
			changingProfile = savedInstanceState.getBoolean("isChangingProfile", false);

		if (changingProfile)
		{
			// show loading dialog
			showLoadingDialog();
			beginProfileChange();
		}

		cmApp app = (cmApp) getApplication();

		// now is a good time to insight this page
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Change Profile");

		cmApp app2 = (cmApp) getApplication();

		TextView t = (TextView) findViewById(R.id.universityname);

		t.setText(DataHelper.getDatabaseString(getString(R.string.lp_available_profiles)));

		LinearLayout l = (LinearLayout) findViewById(R.id.profilelist);

		// The group map becomes the row's tag further down, and onClick reads it back from there.
		for (int q = 0; q < app2.profileGroups.size(); q++)
		{
			View v;
			ArrayList<HashMap<String, String>> profiles;
			HashMap<String, Object> profileGroup = (HashMap<String, Object>) app2.profileGroups.get(q);
			if (profileGroup.get("profiles") instanceof HashMap)
			{
				profiles = new ArrayList<>();
				profiles.addAll(((HashMap<String,HashMap<String,String>>)profileGroup.get("profiles")).values());
			}
			else
				profiles = (ArrayList<HashMap<String, String>>) profileGroup.get("profiles");

			v = inflater.inflate(R.layout.listitem_profile, null);
			TextView tvTitle = v.findViewById(R.id.tvTitle);
			tvTitle.setText((String) profileGroup.get("description"));

			ContentDescriptionHelper cdm = new ContentDescriptionHelper(app2);
			// Each title gets a content description made from the profile-name string and the row
			// index q.
			cdm.setContentDescriptionValue(tvTitle, getString(R.string.id_profile_name) + q, null);

			// check and see if we should add a tick
			if (((String) profileGroup.get("type")).equalsIgnoreCase(AUTH_GROUP_TYPE) || ((String) profileGroup.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE)
					|| ((String) profileGroup.get("type")).equalsIgnoreCase(OAUTH_AUTHGROUP_TYPE) || ((String) profileGroup.get("type")).equalsIgnoreCase(CMAUTH_GROUP_TYPE))
			{
				// Login groups always show a lock; the tick appears only when the group has done
				// startup and exactly one visible profile is the current one.
				if (app2.doneStartup.containsKey(profileGroup.get("groupId")))
				{

					ArrayList<HashMap<String, String>> proFiles = new ArrayList<HashMap<String, String>>();

					// Here SSO and CMAUTH groups skip the role filter, while AUTH and OAUTH groups
					// keep only the profiles the user's roles allow.
					if (((String) profileGroup.get("type")).equalsIgnoreCase(SSO_AUTH_GROUP_TYPE) == true || ((String) profileGroup.get("type")).equalsIgnoreCase(CMAUTH_GROUP_TYPE) == true)
					{
						proFiles = new ArrayList<HashMap<String, String>>(profiles);
					}
					else
					{
						for (int x = 0; x < profiles.size(); x++)
						{
							HashMap profile = profiles.get(x);
							ArrayList<String> selMatchingRules = new ArrayList<String>();

							if (profile.containsKey("matchingRoles"))
							{
								if (profile.get("matchingRoles") instanceof ArrayList)
								{
									selMatchingRules = (ArrayList<String>) profile.get("matchingRoles");
								}
								else
								{
									selMatchingRules = new ArrayList<String>();
									if (profile.get("matchingRoles") instanceof HashMap)
									{
										selMatchingRules.add((String) ((HashMap) profile.get("matchingRoles")).get("roleName"));
									}// end if hash map single
								}// end else not arraylist (json parser issue)
							}// end if profile has matching roles

							if (selMatchingRules.size() > 0)
							{
								// for this profile to be available then one of the userAppRoles must match
								// the roles for this profile

								boolean shouldAdd = false;
								for (int f = 0; f < app2.userAppRoles.size(); f++)
								{
									String userRole = (String) app2.userAppRoles.get(f);
									// now check against the selRole
									for (String tRole : selMatchingRules)
										if (userRole.equals(tRole))
										{
											shouldAdd = true;
											break;
										}

									if (shouldAdd == true)
										break;
								}

								if (shouldAdd == true)
									proFiles.add(profile);
							}
							else
							{
								// no matching rules - add so always select
								proFiles.add(profile);
							}

						}// end while loop
					}

					if (proFiles.size() == 1)
					{
						if (proFiles.get(0).get("profileId").equals(app2.profileId))
							tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, R.drawable.ic_accept, 0);
						else
							tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);

					}
					else
					{
						tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);

					}

				}
				else
					tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock, 0, 0, 0);
			}
			else
			{
				// see if we should display a tick

				if (profiles.size() == 1)
				{

					// A single-profile plain group shows a person icon, with a tick when its
					// profile is current; exceptions, for example a missing profileId, are only
					// printed.
					try
					{
						if (profiles.get(0).get("profileId").equals(app2.profileId))
							tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, R.drawable.ic_accept, 0);
						else
							tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0);
					}
					catch (Exception ee)
					{ee.printStackTrace(); }

				}
				else
				{
					// ANON, COUNCIL, ANONREG and ADDRESS groups count as person-like here; any
					// other multi-profile group shows the group icon without a tick.
					boolean isAnonType =false;
					if (((String) profileGroup.get("type")).equalsIgnoreCase("ANON") || ((String) profileGroup.get("type")).equalsIgnoreCase("COUNCIL")
                            || ((String) profileGroup.get("type")).equalsIgnoreCase("ANONREG") || ((String) profileGroup.get("type")).equalsIgnoreCase(ADDRESS_GROUP_TYPE))
						isAnonType = true;

					// Example: an ANON group whose first profile is the current one gets the tick,
					// while an address group is ticked when any of its profiles is current.
					if (((String) profiles.get(0).get("profileId")).equals(app2.profileId) && isAnonType == true)
							tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, R.drawable.ic_accept, 0);
					else if (((String) profileGroup.get("type")).equalsIgnoreCase(ADDRESS_GROUP_TYPE) == true)
					{

                        boolean foundTick = false;
                        for (int qqq = 0; qqq < profiles.size(); qqq++)
                            if (((String) profiles.get(qqq).get("profileId")).equals(app2.profileId) == true)
                            {
                                foundTick = true;
                                break;
                            }

                        if (foundTick == true)
                            tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, R.drawable.ic_accept, 0);
						else
							tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person, 0, 0, 0);
					}
					else
						tvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group, 0, 0, 0);
				}

			}

			// The click listener and the tag are set on the inflated row view, not on the title.
			v.setOnClickListener(this);
			v.setTag(profileGroup);

			l.addView(v);
		}// end for profile Groups

	}


	// We need to handle the actionbar icon in case of up navigation
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{

		switch (menuItem.getItemId())
		{
			// The up arrow in the action bar behaves like the back button.
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(menuItem);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved so that onCreate can restore it and show the loading dialog again.
		outState.putBoolean("isChangingProfile", changingProfile);
	}

    /**
     * Called by OAuthHelper with the authorisation code. When online, it shows a loading dialog
     * and runs OAuthLoginTask on its own thread; when offline, it shows a must-be-online alert.
     */
    @Override
    public void authComplete(String code, String serviceAccess)
	{
		Dbg.v("OAUTH", "Service Access : " + serviceAccess);
		cmApp app = (cmApp) getApplication();
		if(NetworkHelper.isNetworkConnected(this))
	    {
			progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
	    	OAuthLoginTask miTask = new OAuthLoginTask(HomeViewProfileGroups.this, app, code, serviceAccess);
	    	Thread thread = new Thread(null, miTask, "MagentoBackground");
	    	thread.start();
	    	
	    }
	    else
	    	new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_must_be_online_to_switch_profile_not_used_before))).setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
	}


    /**
     * Runs on the "preSeedImages" thread after a successful startup; it preseeds images using the
     * current dialog, then waits for the tutorial flag before posting launchMainActivity.
     */
    public void doPreSeed()
    {
        try
        {
            // do pre seeding
            cmApp app = (cmApp) getApplication();

            app.doPreSeedImages(this, progressDialog);

            if (cmApp.hasShowTutorialPage != true)
            {
                final Boolean tutorialLock = cmApp.hasShowTutorialPage;
                // wait(100) releases the lock and wakes at least every 100 ms to check the static
                // flag again, so the loop ends soon after the flag turns true even without a
                // notify.
                synchronized (tutorialLock)
                {
                    // wait until the tutorial page has been shown
                    try
                    {
                        while (!cmApp.hasShowTutorialPage) tutorialLock.wait(100);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt only prints the trace and ends the wait, so the main
                        // activity is still launched.
                        e.printStackTrace();
                    }
                }
            }

            runOnUiThread(launchMainActivity);
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

	/**
	 * These token callbacks take no action on this screen.
	 */
	@Override
	public void oAuthTokenComplete(String groupID)
	{}


	@Override
	public void oAuthTokenFailed(String groupID)
	{}
}
