package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.StartupHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import net.sqlcipher.database.SQLiteDatabase;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class cmApp extends Application implements BootstrapNotifier
{

	public static boolean					isOauthing;
	public static boolean					isStartupRunning;
	public static Boolean					hasShowTutorialPage			= Boolean.FALSE;
	public static String					INSIGHT_HIT_SESSION			= "Session";
	public static Activity					currentActivity				= null;

	public Properties 						defaults					= new Properties();
	public DataHelper						dh;
	public String                       	firstName;
	public String                       	surname;
	public String                       	email;
	public String                       	password;
	public String                       	optOut;
	public String                       	personId;
	public String                       	profileId;
	public ArrayList<Object>				profileGroups;
	public List<Object>						userAppRoles;
	public long                         	startupTime;
	public HashMap<String, String>      	startupData;
	public long                         	availableFeedsLUD;
	public ArrayList<Object>            	availableFeeds;
	public HashMap<String, Object>			loccats;
	public HashMap<String, Object>			aroundsel					= new HashMap<>();
	public HashMap<String, Object>			searchsel					= new HashMap<>();
	public boolean							isBigMem					= false;
	public Object							loadingMaplock				= new Object();
	private int                         	beaconAccessState				= 1;

	public boolean doSetup(final Activity activity, String firstName, String surname, String email, String password, Boolean optOut, Boolean pCurrent)
    {
        return doSetup(activity, firstName, surname, email, password, optOut, false, pCurrent);
    }

    public void doResume(final Activity activity)
    {
        
        // Startup is skipped while a previous run is still in progress or while an OAuth round
        // trip is returning to this activity; the flag is raised only once the background thread
        // runs.
        if (!cmApp.isStartupRunning && !cmApp.isOauthing)
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    cmApp.isStartupRunning = true;
                    
                    cmApp.setCurrentClientSessionId();
                    if (profileId != null && !"".equals(profileId))
                    {
                        addHitToInsight(INSIGHT_HIT_SESSION, INSIGHT_HIT_SESSION);
                    }
                    
                    // Seconds since the epoch, e.g. 1700000000123 ms is stored as 1700000000.
                    startupTime = System.currentTimeMillis() / 1000;
                    
                    if (NetworkHelper.isNetworkConnected(activity))
                    {
                        doStartup(activity, false, true);
                    }
                    // Cleared whether or not the network was available, so the next resume can
                    // start again.
                    cmApp.isStartupRunning = false;
                }
            };
            
            Thread thread = new Thread(null, r, "MagentoBackground");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            
        }
        
        // Cleared on every resume, so an OAuth return suppresses only the one startup that follows
        // it.
        cmApp.isOauthing = false;
        
        cmApp.currentActivity = activity;
        
    }
    
    public boolean doSetupAnonUser(final Activity activity)
    {
        
        try
        {
            // Builds a value such as "Android:13:<model>" from the OS release and the device
            // model.
            String phoneVersion = "Android" + ":" + Build.VERSION.RELEASE;
            phoneVersion += ":" + android.os.Build.MODEL;
            
            ServiceConnect thisCon = new ServiceConnect();
            
            Document doc = DocumentHelper.createDocument();
            
            Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
            
            Element setupUserRequest = doc.addElement(new QName("setupUserRequest", ns));
            
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "orgCode", cmApp.getOrgCode(this));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "profileId", profileId);
            
            // The appRoles element is sent only when there is at least one role; each entry must
            // be a String or the cast throws and the setup returns false.
            if (userAppRoles != null && userAppRoles.size() > 0)
            {
                Element appRoles = setupUserRequest.addElement("appRoles");
                
                for (int m = 0; m < userAppRoles.size(); m++)
                {
                    NetworkHelper.createdom4jElementWithContent(appRoles, "appRoleName", (String) userAppRoles.get(m));
                }
            }

            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "platform", defaults.getProperty("platform"));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "osVersion", Build.VERSION.RELEASE);
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "phoneModel", phoneVersion);
            
            if (personId != null && personId.length() > 0)
            {
                NetworkHelper.createdom4jElementWithContent(setupUserRequest, "personId", personId);
            }
            
            if (email != null && email.length() > 0)
            {
                NetworkHelper.createdom4jElementWithContent(setupUserRequest, "emailAddress", email);
            }
            
            // All three dates are sent as the default value, so the server treats the device as
            // holding no cached menu, feed or map data.
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "menuLastUpdated", defaults.getProperty("defaultLastUpdated"));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "rssLastUpdated", defaults.getProperty("defaultLastUpdated"));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "mapsLastUpdated", defaults.getProperty("defaultLastUpdated"));
            
            // A placeholder "x" is sent when no password is held, so the password element is
            // always present.
            if (password != null)
            {
                NetworkHelper.createdom4jElementWithContent(setupUserRequest, "password", password);
            }
            else
            {
                NetworkHelper.createdom4jElementWithContent(setupUserRequest, "password", "x");
            }
            
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "orgMobilePassword", cmApp.getOrgPassword(this));
            NetworkHelper.createdom4jElementWithContent(setupUserRequest, "clientVersion", "9.21.2");
            
            thisCon.app = this;
            thisCon.dom4jpayload = doc;
            thisCon.url = cmApp.getBaseUrl(this) + "/setupUser";
            final HashMap<String, Object> response = thisCon.callService();
            
            // Responses are checked in order: SOAP fault, then returnStatus, then the setup
            // payload. Only the payload branch returns true; a returnStatus whose type is not "E"
            // falls through to false.
            if (response.get("faultstring") != null)
            {
                // error returned.
                if (!activity.isFinishing())
                {
                    // Dialogs must be built on the UI thread because this method runs from a
                    // background thread. No dialog is shown once the activity is finishing.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            new AlertDialog.Builder(activity).setMessage((String) response.get("faultstring")).setPositiveButton("Ok", null).show();
                        }
                    });
                }
                
                return false;
                
            }
            else if (response.get("returnStatus") != null)
            {
                // return status returned.
                
                if (((HashMap<String, String>) response.get("returnStatus")).get("type").equals("E") && !activity.isFinishing())
                {
                    // error returned.
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            new AlertDialog.Builder(activity).setMessage(((HashMap<String, String>) response.get("returnStatus")).get("desc")).setPositiveButton("Ok", null).show();
                        }
                    });
                    return false;
                    
                }
            }
            else if (response.get("setupUserResponse") != null)
            {
                
                HashMap<String, String> setupUserResponse = (HashMap<String, String>) response.get("setupUserResponse");
                
                // The server-issued identity replaces the local one, and the name and opt-out
                // fields are blanked for the anonymous user.
                personId = setupUserResponse.get("personId");
                password = setupUserResponse.get("password");
                firstName = "";
                surname = "";
                email = setupUserResponse.get("generatedEmailAddress");
                optOut = "";
                
                // reset the last updated dates to their defaults
                startupData = dh.getStartupData(profileId);
                
                // Resetting these dates to the default makes the next startup fetch every section
                // again for the new identity.
                startupData.put("menuLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("rssLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("mapsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("advertsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("servicesLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("coloursLastUpdated", defaults.getProperty("defaultLastUpdated"));
                
                // The spi, hmpi and hpi dates are only filled in when absent, so existing values
                // survive a new anonymous setup.
                if (startupData.get("spiLastUpdated") == null)
                {
                    startupData.put("spiLastUpdated", defaults.getProperty("defaultLastUpdated"));
                }
                
                if (startupData.get("hmpiLastUpdated") == null)
                {
                    startupData.put("hmpiLastUpdated", defaults.getProperty("defaultLastUpdated"));
                }
                
                if (startupData.get("hpiLastUpdated") == null)
                {
                    startupData.put("hpiLastUpdated", defaults.getProperty("defaultLastUpdated"));
                }
                
                startupData.put("webUILastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("webUIToolbarLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("notificationLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3HeaderImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3BGroundImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3ListImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3GridImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("v3HeaderLogoImageLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("hpNewsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("pocketGuideLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("locationsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("currentResourcesLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("resourcesLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("web2ProfileDataLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("web2DataLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("searchSuggestionsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("favouritesLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("moduleSettingsLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("homepageCodeLastUpdated", defaults.getProperty("defaultLastUpdated"));
                startupData.put("distanceSetting", defaults.getProperty("distanceUnit"));
                startupData.put("personalisationLastUpdated", defaults.getProperty("defaultLastUpdated"));
                
                // Persists the new identity and dates before reporting success.
                saveState();
                
                return true;
            }

            
        }
        catch (Exception e)
        {
            // Any exception, including a missing "type" in returnStatus or a null response, ends
            // in false.
            e.printStackTrace();
        }
        
        return false;
    }
	
	public boolean doStartup(final Activity activity, boolean monitoringEnabled, boolean broadcast)
	{
		return StartupHelper.doStartup(this, activity, monitoringEnabled, broadcast);				
	}

	public void finishedTutorial()
	{
		SharedPreferences prefs = getSharedPreferences("cmPrefs",MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		prefs = getSharedPreferences("cmPrefs",MODE_PRIVATE);
		editor.putBoolean("hasShowTutorialPage", true);
		editor.apply();
		// Threads waiting on the current Boolean instance are woken before the field is replaced.
		// The persisted flag in cmPrefs is written first, so a woken thread can read it.
		synchronized (cmApp.hasShowTutorialPage)
		{
			cmApp.hasShowTutorialPage.notifyAll();
		}
		cmApp.hasShowTutorialPage = true;
	}

	public ArrayList<Alert> getAlerts()
	{

			return dh.getAlerts(null);
	}

	public HashMap<String, String> getAuthInfoFromProfileGroup(HashMap<String, Object> profileGroup)
	{
		// Never returns null: a missing group, a missing authAccess entry or a non-map value all
		// give an empty map.
		if (profileGroup == null || ! profileGroup.containsKey("authAccess") || !(profileGroup.get("authAccess") instanceof HashMap))
		{
			return new HashMap<String, String>();
		}
		
		return (HashMap<String, String>)profileGroup.get("authAccess");
	}

	public boolean getAvailableFeeds(final Activity activity)
	{

		try
		{
			ServiceConnect thisCon = new ServiceConnect();

			Document doc = DocumentHelper.createDocument();

			Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");

			Element appId = doc.addElement(new QName("listAvailableFeedsRequest", ns));

			NetworkHelper.createdom4jElementWithContent(appId, "personId", personId);
			NetworkHelper.createdom4jElementWithContent(appId, "password", password);
			NetworkHelper.createdom4jElementWithContent(appId, "profileId", profileId);

			thisCon.app = this;
			thisCon.dom4jpayload = doc;
			thisCon.url = cmApp.getBaseUrl(this) + "/listAvailableFeeds";

			final HashMap<String, Object> response = thisCon.callService();

			// A null response counts as failure, and the cached feed list is left unchanged.
			if (response == null)
				return false;

			if (response.get("faultstring") != null)
			{

				// error returned.
				if (!activity.isFinishing())
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(activity).setMessage((String) response.get("faultstring")).setPositiveButton("Ok", null).show();
						}
					});
				}
				return false;

			}
			else if (response.get("returnStatus") != null)
			{
				// return status returned.

				if (((HashMap<String, String>) response.get("returnStatus")).get("type").equals("E") && !activity.isFinishing())
				{
					// error returned.
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(activity).setMessage(((HashMap<String, String>) response.get("returnStatus")).get("desc")).setPositiveButton("Ok", null).show();
						}
					});
					return false;

				}
			}
			else if (response.get("listAvailableFeedsResponse") != null)
			{
				// returned rss data.
				// update list of results.

				if ((response.get("listAvailableFeedsResponse") != null) && (((HashMap<String, Object>) response.get("listAvailableFeedsResponse")).get("rssCategories") != null))
				{
					// The old list is cleared only after a response holding rssCategories has
					// arrived, so errors keep the previous feeds.
					availableFeeds.clear();
					HashMap<String, Object> feeds = (HashMap<String, Object>) response.get("listAvailableFeedsResponse");

					if (feeds != null)
					{
						// Several categories arrive as a list; a single one arrives as a map
						// wrapping it under "rssCategory".
						if (feeds.get("rssCategories") instanceof ArrayList)
						{
							ArrayList<?> feeds_data = (ArrayList<?>) feeds.get("rssCategories");

							for (int i = 0; i < feeds_data.size(); i++)
							{
								availableFeeds.add(feeds_data.get(i));
							}
						}
						else
						{
							if (feeds.get("rssCategories") instanceof HashMap)
							{
								availableFeeds.add(((HashMap<String, Object>) feeds.get("rssCategories")).get("rssCategory"));
							}
						}

					}
					// Last-update time in seconds, saved together with the new feed list.
					availableFeedsLUD = System.currentTimeMillis() / 1000;
					saveState();
					return true;
				}

			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

    public int getBeaconAccessState()
    {
        return beaconAccessState;
    }

    public String getCMAUTHProfileGroupFromServiceAccessId(String groupID)
	{
		// A null id matches no group.
		if (groupID == null)
		{
			return null;
		}
		
		ArrayList<HashMap<String,Object>> relevantHashMaps = new ArrayList<HashMap<String, Object>>();
		
		// profileGroups must be non-null here. Each group's "profiles" value is rewritten in place
		// as a list, so later code can read every group the same way.
		for (int idx = 0; idx < profileGroups.size(); idx ++)
		{
			HashMap<String, Object> cmauthProfileGroup = (HashMap<String, Object>) profileGroups.get(idx);
			
			// a single profile entry is turned into a list
			if (!(cmauthProfileGroup.get("profiles") instanceof ArrayList))
			{
				ArrayList<Object> profiles = new ArrayList<Object>();
				
				// A lone profile arrives as a map holding it under "profile" or "HashMap". Any
				// other value becomes an empty list.
				if (cmauthProfileGroup.get("profiles") instanceof HashMap)
				{
					if (((HashMap<String, String>) cmauthProfileGroup.get("profiles")).containsKey("profile"))
					{
						profiles.add(((HashMap<String, Object>) cmauthProfileGroup.get("profiles")).get("profile"));
					}
					else if (((HashMap<String, String>) cmauthProfileGroup.get("profiles")).containsKey("HashMap"))
					{
						profiles.add(((HashMap<String, Object>) cmauthProfileGroup.get("profiles")).get("HashMap"));
					}
				}
				cmauthProfileGroup.put("profiles", profiles);
			}
			
			HashMap<String, String> authInfo = getAuthInfoFromProfileGroup(cmauthProfileGroup);
			
			// Groups are matched on the "ldapServiceAccess" value of their authAccess entry.
			if (authInfo != null && authInfo.containsKey("ldapServiceAccess") && 
					authInfo.get("ldapServiceAccess").equals(groupID))
			{
				relevantHashMaps.add(cmauthProfileGroup);
			}
		}
		
		// Among matching groups, the first one that lists the current profileId wins. Every listed
		// profile needs a "profileId" entry, or equals is called on null.
		for (int idx = 0; idx < relevantHashMaps.size(); idx ++)
		{
			HashMap<String, Object> profileGroup = relevantHashMaps.get(idx);
			ArrayList<HashMap<String, String>> profiles = (ArrayList<HashMap<String, String>>) profileGroup.get("profiles");
			
			for (int jdx = 0; jdx < profiles.size(); jdx ++)
			{
				HashMap<String, String>profile = profiles.get(jdx);
				if (profile.get("profileId").equals(profileId))
				{
					return (String) profileGroup.get("groupId");
				}
			}
		}
		
		// With no group listing the current profile, the first matching group is used. Null means
		// nothing matched.
		if (relevantHashMaps.size() > 0)
		{
			return (String) relevantHashMaps.get(0).get("groupId");
		}
		
		return null;
		
	}

	public HashMap<String, Object> getCMAUTHToken()
	{
		// The CAL service's user id is passed on. It stays null when the service details have no
		// "userid" entry.
		HashMap<String, String> spiData = getDetailsForService("CAL");
		String calUserID = null;
		
		if (spiData.containsKey("userid"))
		{
			calUserID = spiData.get("userid");
		}
		
		return getCMAUTHToken(calUserID);
	}
	
	public boolean getCachedMapPositions(Context ctx)
	{
		boolean returnvar = false;
		
		// Read before the refresh, so image caching can compare the old maps with the new ones.
		ArrayList<Object> cached_maps = dh.getMaps(profileId);
		
		// The whole fetch and rewrite runs under loadingMaplock, so two map loads cannot
		// interleave their delete and insert steps.
		synchronized (loadingMaplock)
		{
			try
			{
				ServiceConnect thisCon = new ServiceConnect();
	
				Document doc = DocumentHelper.createDocument();
	
				Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
	
				Element appId = doc.addElement(new QName("cachedMapPositionRequest", ns));
	
				NetworkHelper.createdom4jElementWithContent(appId, "orgCode", cmApp.getOrgCode(this));
				NetworkHelper.createdom4jElementWithContent(appId, "personId", personId);
				NetworkHelper.createdom4jElementWithContent(appId, "password", password);
				NetworkHelper.createdom4jElementWithContent(appId, "profileId", profileId);
	
				thisCon.app = this;
				thisCon.dom4jpayload = doc;
				thisCon.url = cmApp.getBaseUrl(this) + "/cachedMapPosition";
	
				HashMap<String, Object> response = thisCon.callService();
	
				if (response != null)
				{
					if (response.get("faultstring") != null)
					{
						returnvar = false;
		
					}
					else
					{
						if (response.get("returnStatus") != null)
						{
							// return status returned.
							if (((HashMap<String, String>) response.get("returnStatus")).get("type").equals("E"))
							{
		
								Dbg.e("cmApp", "getCachedMapPositions returnStatus : " + ((HashMap<String, String>) response.get("returnStatus")).get("desc"));
								returnvar = false;
							}
		
						}
						else
						{
							if (response.get("cachedMapPositionResponse") != null)
							{
								ArrayList<HashMap<String, Object>> locations = new ArrayList<HashMap<String, Object>>();
		
								// Stored locations for this profile are deleted before the new
								// ones are inserted, so the table ends up holding only the
								// server's current set.
								dh.deleteLocationData(profileId);
		
								HashMap<String, Object> thisEntry = (HashMap<String, Object>) response.get("cachedMapPositionResponse");
		
								// The category maps are replaced, not cleared, so a holder of the
								// old maps keeps its snapshot.
								loccats = new HashMap<String, Object>();
		
								aroundsel = new HashMap<String, Object>();
								searchsel = new HashMap<String, Object>();
		
								// Several map items arrive as a list; a single one arrives as a
								// map wrapping it under "mapItem"; anything else gives no items.
								if (thisEntry.get("cachedMapItems") instanceof ArrayList)
								{
									locations = (ArrayList<HashMap<String, Object>>) thisEntry.get("cachedMapItems");
		
								}
								else
								{
		
									if (thisEntry.get("cachedMapItems") instanceof HashMap)
									{
										locations.add((HashMap<String, Object>) ((HashMap<String, Object>) thisEntry.get("cachedMapItems")).get("mapItem"));
									}
									else
									{
										locations = new ArrayList<HashMap<String, Object>>();
									}
								}
		
								ArrayList<HashMap<String, Object>> locs;
		
								SQLiteDatabase db = dh.getDb();
		
								Dbg.v("SETUP", "Start Updating Locations");
								// All map, category and position inserts share one transaction,
								// committed only after the whole response has been walked.
								db.beginTransaction();
		
								for (int i = 0; i < locations.size(); i++)
								{
									HashMap<String, Object> thisLoc = locations.get(i);
		
									dh.insertMap((HashMap<String, Object>) thisLoc.get("map"), profileId);
		
									// "locations" is rewritten as a list in place. A single entry
									// comes wrapped under "litem".
									if (thisLoc.get("locations") instanceof ArrayList)
									{
										locs = (ArrayList<HashMap<String, Object>>) thisLoc.get("locations");
										thisLoc.put("locations", locs);
									}
									else
									{
		
										if (thisLoc.get("locations") instanceof HashMap)
										{
											locs = new ArrayList<HashMap<String, Object>>();
											locs.add((HashMap<String, Object>) ((HashMap<String, Object>) thisLoc.get("locations")).get("litem"));
									
											thisLoc.put("locations", locs);
										}
										else
										{
											thisLoc.put("locations", new ArrayList<String>());
										}
									}
									for (int j = 0; j < ((ArrayList<HashMap<String, Object>>) thisLoc.get("locations")).size(); j++)
									{
										HashMap<String, Object> thisLocItem = ((ArrayList<HashMap<String, Object>>) thisLoc.get("locations")).get(j);
		
										// add to global vars as well
		
										loccats.put((String) thisLocItem.get("code"), thisLocItem.get("desc"));
		
										// Every category starts selected for both around-me and
										// search views.
										aroundsel.put((String) thisLocItem.get("code"), "Y");
		
										searchsel.put((String) thisLocItem.get("code"), "Y");
		
										// store in local DB
										HashMap<String, String> newMap = new HashMap<String, String>();
		
										newMap.put("code", (String) thisLocItem.get("code"));
										newMap.put("desc", (String) thisLocItem.get("desc"));
										newMap.put("img", (String) thisLocItem.get("img"));
										newMap.put("order", (String) thisLocItem.get("order"));
										// Each category row records the code of the map it belongs
										// to.
										newMap.put("mapCode", (String) ((HashMap<String, Object>) thisLoc.get("map")).get("code"));
										newMap.put("realTimeData", (String) thisLocItem.get("realTimeData"));
										newMap.put("realTimeServiceName", (String) thisLocItem.get("realTimeServiceName"));
		
										dh.insertCategory(newMap, profileId);
		
										ArrayList<HashMap<String, Object>>lpos;
										// "positions" is normalised the same way; a single entry
										// comes wrapped under "pitem".
										if (thisLocItem.get("positions") instanceof ArrayList)
										{
											lpos = (ArrayList<HashMap<String, Object>>) thisLocItem.get("positions");
											thisLocItem.put("positions", (ArrayList<HashMap<String, Object>>) lpos);
										}
										else
										{
		
											if (thisLocItem.get("positions") instanceof HashMap)
											{
												lpos = new ArrayList<HashMap<String, Object>>();
												lpos.add((HashMap<String, Object>) ((HashMap<String, Object>) thisLocItem.get("positions")).get("pitem"));
												
												thisLocItem.put("positions",lpos);
		
											}
											else
											{
												thisLocItem.put("positions", new ArrayList<HashMap<String, Object>>());
											}
		
										}
		
										dh.insertPositions((ArrayList<HashMap<String, Object>>) thisLocItem.get("positions"), profileId);
									}
								}
		
								// store the new lud dates
		
								startupData.put("mapsLastUpdated", (String) thisEntry.get("mapsLastUpdated"));
								// The new dates are taken from the response and saved with the
								// data they describe.
								startupData.put("locationsLastUpdated", (String) thisEntry.get("locationsLastUpdated"));
		
								db.setTransactionSuccessful();
								db.endTransaction();
		
								Dbg.v("SETUP", "Finish Updating Locations");
		
								saveState();
		
								returnvar = true;
		
								// Changed map images are cached only on devices flagged as having
								// large memory.
								if (isBigMem)
								{
									cacheChangedImages(cached_maps, ctx);
								}
								
								locations.clear();
								
							}
		
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				returnvar = false;
			}
		}
		return returnvar;
	}
	
}
