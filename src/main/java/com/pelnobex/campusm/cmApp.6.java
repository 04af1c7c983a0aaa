package com.pelnobex.campusm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import net.sqlcipher.database.SQLiteDatabase;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Application object holding the signed-in user's ids and password, the loaded defaults and the
 * per-service lookups. It also implements AltBeacon's BootstrapNotifier.
 */
public class cmApp extends Application implements BootstrapNotifier
{	

	public Properties defaults = new Properties();

	public String password; 	// password of the person logged in.
	public String personId; 	// Id of user
	public String profileId; 	// Id of user's profile.

	private String notificationCategory="";
	private ArrayList<NotificationActionListener> notificationActionListeners = new ArrayList<NotificationActionListener>();

	public HashMap<String, String> startupData;

	public DataHelper dh;

	public HashMap<String,Object> serviceUsernames;

	private int retryCount=0;

	/**
	 * Gets the cached pocket guide.
	 *
	 * @return true, if successful
	 */
	public boolean getCachedPocketGuide()
	{
		ArrayList pgItems = new ArrayList();
		ArrayList<Object> cssItems = new ArrayList<Object>();
		ArrayList<Object> jsItems = new ArrayList<Object>();
		ArrayList<Object> devInfo = new ArrayList<Object>();
		HashMap returnData;
		try
		{
			ServiceConnect sc = new ServiceConnect();
			Document doc = DocumentHelper.createDocument();

			Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");
			QName qNames = new QName("cachedPocketGuideRequest",namespace);
			Element top = doc.addElement(qNames);

			NetworkHelper.createdom4jElementWithContent(top, "personId", personId);
			NetworkHelper.createdom4jElementWithContent(top, "password", password);
			NetworkHelper.createdom4jElementWithContent(top, "profileId", profileId);

			sc.app = this;
			sc.dom4jpayload = doc;
			sc.url = getBaseUrl(this)+"/cachedPocketGuide";

			returnData = sc.callService();

			// A null result means the connection failed. Stored guide data is left as it was.
			if(returnData == null) //connection error
			return false;

			if (returnData.get("faultstring") != null)
			{
				Dbg.e("cmApp","getCachedPocketGuide FaultString : "+(String)returnData.get("faultstring"));
				return false;
			}
			else if(returnData.get("returnStatus") != null)
			{
				//error handling.
				if(((HashMap)returnData.get("returnStatus")).get("type").equals("E"))
				Dbg.e("cmApp","getCachedPocketGuide returnStatus : "+(String)((HashMap)returnData.get("returnStatus")).get("desc"));
				return false;
			}
			else //good return
			{
				// Stored data is deleted and replaced only when cachedGuideItems is present.
				// Otherwise the lists stay empty, nothing is inserted, and the method still saves
				// state and returns true.
				if(returnData.get("cachedPocketGuideResponse")!= null
				&& returnData.get("cachedPocketGuideResponse") != null
				&& ((HashMap)returnData.get("cachedPocketGuideResponse")).get("cachedGuideItems") != null)
				{

					HashMap cachedGuideItems = (HashMap)((HashMap)returnData.get("cachedPocketGuideResponse")).get("cachedGuideItems");

					//DELETES THE PG BEFORE UPDATING IT.

					dh.deletePGData(profileId);

					// The response holds one entry as a HashMap wrapping "cachedPGItem" and
					// several as an ArrayList. Both shapes become a list so the loops below handle
					// one form. deviceInfo, cssInfo and javascriptInfo follow the same rule.
					if(cachedGuideItems.get("cachedPGItems") instanceof ArrayList)
					pgItems = (ArrayList)cachedGuideItems.get("cachedPGItems");
					else if(cachedGuideItems.get("cachedPGItems") instanceof HashMap)
					pgItems.add(((HashMap)cachedGuideItems.get("cachedPGItems")).get("cachedPGItem"));

					if(cachedGuideItems.get("deviceInfo") instanceof ArrayList)
					devInfo = (ArrayList)cachedGuideItems.get("deviceInfo");
					else if(cachedGuideItems.get("deviceInfo") instanceof HashMap)
					{
						devInfo = new ArrayList<Object>();
						devInfo.add(((HashMap)cachedGuideItems.get("deviceInfo")).get("deviceItem"));
					}


					if(cachedGuideItems.get("cssInfo") instanceof ArrayList)
					cssItems = (ArrayList)cachedGuideItems.get("cssInfo");
					else if(cachedGuideItems.get("cssInfo") instanceof HashMap)
					{
						cssItems = new ArrayList<Object>();
						cssItems.add(((HashMap)cachedGuideItems.get("cssInfo")).get("cssItem"));
					}

					if(cachedGuideItems.get("javascriptInfo") instanceof ArrayList)
					jsItems = (ArrayList)cachedGuideItems.get("javascriptInfo");
					else if(cachedGuideItems.get("javascriptInfo") instanceof HashMap)
					{
						jsItems = new ArrayList<Object>();
						jsItems.add(((HashMap)cachedGuideItems.get("javascriptInfo")).get("javascriptItem"));
					}

					// startupData must already be set. A NullPointerException here falls to the
					// catch below and the method returns false.
					startupData.put("pocketGuideLastUpdated",(String)cachedGuideItems.get("pocketGuideLastUpdated"));
				}

			}
			//now start to process these items.
			SQLiteDatabase mDb;
			mDb = dh.getDb();
			// The guide item, CSS, device and JavaScript inserts share this one transaction and
			// are committed together.
			mDb.beginTransaction();
			ArrayList pgDetails=null;
			String menuCode;
			String searchMenuCode;
			HashMap pocketGuideItems;

			for(int i=0;i<pgItems.size();i++)
			{
				pocketGuideItems = (HashMap)pgItems.get(i);
				menuCode = (String)pocketGuideItems.get("menuCode");
				// A missing searchMenuCode is passed on as an empty string.
				searchMenuCode =(pocketGuideItems.containsKey("searchMenuCode")? (String)pocketGuideItems.get("searchMenuCode"):"");
				if(((HashMap)pgItems.get(i)).get("guideItemNode") instanceof ArrayList)
				pgDetails = (ArrayList)((HashMap)pgItems.get(i)).get("guideItemNode");
				else if(((HashMap)pgItems.get(i)).get("guideItemNode") instanceof HashMap)
				{
					pgDetails = new ArrayList<Object>();
					pgDetails.add(((HashMap)((HashMap)pgItems.get(i)).get("guideItemNode")).get("pgitem1"));
				}
				else
				pgDetails=null; //it has no content therefore nothing to process.

				// Entries without a guideItemNode have nothing to store and are skipped.
				if(pgDetails!= null)
				processPocketGuideItems(pgDetails,"",menuCode,searchMenuCode);

			}

			for(int i=0;i<cssItems.size();i++)
			{
				HashMap tempItem = (HashMap)cssItems.get(i);

				String cssUrl, cssContent;

				// A null and an empty URL or content are both stored as "".
				cssUrl = (tempItem.get("cssUrl") != null && !((String)tempItem.get("cssUrl")).isEmpty())?(String)tempItem.get("cssUrl"):"";
				cssContent = (tempItem.get("cssContent") != null && !((String)tempItem.get("cssContent")).isEmpty())?(String)tempItem.get("cssContent"):"";
				dh.insertPGCSS(profileId, cssUrl, cssContent);
			}

			for(int i=0;i<devInfo.size();i++)
			{
				HashMap tempItem = (HashMap)devInfo.get(i);
				// Device values are passed as read and may be null.
				dh.insertPGDev(profileId, (String)tempItem.get("deviceName"), (String)tempItem.get("header"), (String)tempItem.get("footer"));
			}

			for(int i=0;i<jsItems.size();i++)
			{
				HashMap tempItem = (HashMap)jsItems.get(i);
				dh.insertPGJS(profileId, (String)tempItem.get("javascriptUrl"), (String)tempItem.get("javascriptContent"));
			}

			mDb.setTransactionSuccessful();
			mDb.endTransaction();
			Dbg.v("SETUP", "Finish Updating PG");
			//save state now.
			saveState();

			if (pgDetails != null)
			pgDetails.clear();
			cssItems.clear();
			devInfo.clear();
			jsItems.clear();

			//Separate thread to create the search content.
			Runnable SearchWork = new Runnable() {
				@Override
				public void run()
				{
					Dbg.d("SETUP", "Start Updating PGSearch");
					//Slight delay before building the search content
					try
					{
						Thread.sleep(6000);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					
                    dh.createPGSearchContent(profileId);
                    Dbg.d("SETUP", "Finished Updating PGSearch.");
				}
			};
			// The search content is built on a minimum-priority thread after a six-second sleep,
			// once the transaction has ended. This method returns true without waiting for it.
			Thread t = new Thread(null, SearchWork, "PocketGuideSearchBackground");
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Gets the credentials for service.
	 *
	 * @param serviceName name of the requested service
	 * @return HashMap of credentials (username, password, userid) otherwise null.
	 */

	public HashMap<String,String> getCredentialsForService(String serviceName)
	{
		// The userid comes from the service group whose sitems list names serviceName. The break
		// leaves only the inner loop, so if a later group also lists the name, its userid wins.
		ArrayList services = getServices(profileId);
		// We maintain a HashMap of usernames 
		// And lookup the password from the "campusMid"+userId value in SharedPreferences

		String userId = "";
		String username = "";
		String password = "";
		for(int i=0;i<services.size();i++)
		{
			// Groups whose sitems is not an ArrayList are not searched.
			if(((HashMap)services.get(i)).get("sitems") instanceof ArrayList)
			{
				for(int j=0;j<((ArrayList)((HashMap)services.get(i)).get("sitems")).size();j++)
				{
					if(((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("sname").equals(serviceName))
					{
						userId = (String)((HashMap)services.get(i)).get("userid");
						break;
					}
				}

			}
		}

		// No group lists the service, so there is nothing to look up.
		if(userId.equals(""))
		return null;

		// If serviceUsernames is null or empty, username stays "" rather than null, so the
		// default-credential branch is skipped and the stored password is read and returned with
		// an empty username.
		if(serviceUsernames != null && serviceUsernames.size() > 0)
		username = (String)serviceUsernames.get("campusMid"+userId);


		// Null here means the map exists but holds no username for this userid.
		if(username == null)
		{

			//check for default credentials
			String defaultUsername=null, defaultPassword=null, promptDefault=null;
			boolean promptFlag = false;

			for(int i=0;i<services.size();i++)
			{
				if(((HashMap)services.get(i)).get("sitems") instanceof ArrayList)
				{
					for(int j=0;j<((ArrayList)((HashMap)services.get(i)).get("sitems")).size();j++)
					{
						if(((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("sname").equals(serviceName))
						{

							defaultUsername = (String)((HashMap)services.get(i)).get("defaultUsername");

							defaultPassword = (String)((HashMap)services.get(i)).get("defaultPassword");

							promptDefault = (String)((HashMap)services.get(i)).get("promptDefaultCredentials");

							// A matching group with promptDefaultCredentials "Y" ends the search
							// and blocks the defaults, even if a username and password were found.
							if (promptDefault!=null && promptDefault.equalsIgnoreCase("Y"))
							{
								promptFlag = true;
								break;
							}
						}
					}
				}
			}



			//if defaults exist and no prompt is required, use them
			if (defaultUsername!=null && defaultPassword!=null && promptFlag == false)
			{
				// Defaults are stored under this userid before being returned.
				setCredentialsForServiceWithUserId(userId,defaultUsername,defaultPassword);

				HashMap<String,String> credentials = new HashMap<String,String>();
				credentials.put("username", defaultUsername);
				credentials.put("password", defaultPassword);
				credentials.put("userid", userId);

				return credentials;
			}



			return null;
		}


		try
		{
			// The stored value is expected to be encrypted. If decryption throws, the raw value is
			// used as the password and, when non-empty, saved again through
			// setCredentialsForService.
			password = EncryptionHelper.decryptText(this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString( "campusMid"+userId, ""));
		}
		catch (Exception e)
		{
			//decryption error so assume it's not encrypted and store it again
			password = this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString( "campusMid"+userId, "");
			if (password!=null && !"".equals(password))
			{
				setCredentialsForService(serviceName,username,password);
			}
		}

		// add the userId to the returned HashMap
		HashMap<String,String> credentials = new HashMap<String,String>();
		credentials.put("username", username);
		credentials.put("password", password);
		credentials.put("userid", userId);

		return credentials;
	}

	/**
	 * Gets the credentials for service with user id.
	 *
	 * @param userid the user id
	 * @param callingActivity the calling activity, may be null
	 * @return the credentials for service with user id
	 */
	public HashMap<String,String> getCredentialsForServiceWithUserId(String userid,Activity callingActivity)
	{
		String password = null; 
		String username = null;
		HashMap<String,String> credentialsReturn = null;

		String defaultUsername=null,defaultPassword=null,promptDefault=null;

		String ssoHost="";
		String ssoRequiresGet="";
		String accessType="";

		// A null or empty userid can match no service.
		if (userid == null)
		return credentialsReturn;
		if (userid.equals(""))
		return credentialsReturn;

		// We maintain a HashMap of usernames 
		// And lookup the password from the "campusMid"+userId value in SharedPreferences
		if (serviceUsernames!=null && serviceUsernames.containsKey("campusMid"+userid))
		username = (String)serviceUsernames.get("campusMid"+userid);

		// With no stored username, only configured defaults can supply credentials.
		if (username==null)
		{

			ArrayList services = getServices(profileId);
			for(int i=0;i<services.size();i++)
			{
				if (services.get(i) instanceof HashMap && ((HashMap)services.get(i)).get("userid").equals(userid))
				{

					defaultUsername = (String)((HashMap)services.get(i)).get("defaultUsername");

					defaultPassword = (String)((HashMap)services.get(i)).get("defaultPassword");

					promptDefault = (String)((HashMap)services.get(i)).get("promptDefaultCredentials");

					ssoHost = (String)((HashMap)services.get(i)).get("ssoHost");
					ssoRequiresGet = (String)((HashMap)services.get(i)).get("ssoRequiresGet");
					accessType = (String)((HashMap)services.get(i)).get("accessType");

					// Unlike getCredentialsForService, defaults are used only when
					// promptDefaultCredentials is present and not "Y", and only with a non-null
					// callingActivity. A group with a missing flag or "Y" is passed over, and the
					// loop goes on to the next group.
					if (promptDefault!=null && !promptDefault.equalsIgnoreCase("Y"))
					{
						//we have defaults .. log in.
						if (defaultUsername!=null && defaultPassword!=null && callingActivity!=null)
						{
							setCredentialsForServiceWithUserId(userid,defaultUsername,defaultPassword);
							credentialsReturn = new HashMap<String,String>();
							credentialsReturn.put("username", defaultUsername);
							credentialsReturn.put("password", defaultPassword);
							credentialsReturn.put("userid",userid);
							credentialsReturn.put("ssoHost",ssoHost);
							credentialsReturn.put("ssoRequiresGet",ssoRequiresGet);
							credentialsReturn.put("accessType",accessType);
							return credentialsReturn;
						}
						return null;
					}

				}					
			}
			// No group both matched and allowed defaults.
			return null;
		}
		else
		{
			try
			{
				password = EncryptionHelper.decryptText(this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString( "campusMid"+userid, ""));
			}
			catch (Exception e)
			{
				//decryption error so assume it's not encrypted and store it again
				password = this.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString( "campusMid"+userid, "");
				// The raw value is saved again only when a callingActivity was given. It is
				// returned either way.
				if (password!=null && !"".equals(password) && callingActivity != null)
				{
					setCredentialsForServiceWithUserId(userid,username,password);
				}
			}

			// This branch returns only username, password and userid, without the sso and
			// accessType entries the default branch adds.
			credentialsReturn=new HashMap<String,String>();
			credentialsReturn.put("username", username);
			credentialsReturn.put("password", password);
			credentialsReturn.put("userid", userid);
		}

		return credentialsReturn;
	}

	public DataHelper getDataHelper()
	{
		return this.dh;
	}

	/**
	 * Parses a date with a format read from the default properties.
	 *
	 * @param key field name to read from the properties, ie DATE_TIME
	 * @param date String to be parsed into a date 
	 * @return parsed Date, or null if the format is missing or parsing fails
	 */
	public Date getDateFormat(String key, String date)
	{
		SimpleDateFormat sdf;
		String dateFormat = null;

		// The pattern comes from defaults and is applied with the device locale. A missing key or
		// a string that does not match the pattern gives null.
		dateFormat = defaults.getProperty(key);
		if (dateFormat!=null)
		{
			sdf = new SimpleDateFormat(dateFormat,Locale.getDefault());
			try
			{
				return (sdf.parse(date));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Collects a service's settings into one map. Group-level values such as sso, OAuth and userid
	 * come from the group, the rest from the matching sitems entry.
	 */
	public HashMap<String,String> getDetailsForService(String serviceName)
	{
		ArrayList services = getServices(profileId);
		String userId = null;
		String server = null;
		String endPoint = null;
		String basicAuthUser = null;
		String basicAuthPassword = null;
		String dateXPath = "";
		String notesFormat = "";				
		String positionBaseXPath = "";
		String positionRefXPath = "";
		String outputDateFormat = "";
		String parseDateFormat = "";		
		String promptEveryTime = null;
		String ssoRequiresGet = "";
		String ssoHost = "";
		String accessType = "";
		String proxyAddress = null;
		String proxyKey = null;
		String proxyUrl = null;
		String timetableRefreshFrequency = "";
		String timetableRefreshCacheWindow = "";		
		String timetableRefreshPriority = "";
		String oAuthAuthorizeEndpoint = "";
		String oAuthTokenEndpoint = "";
		String oAuthScope = "";
		String oAuthClientID = "";
		String oAuthCallbackURL = "";
		String oAuthCallbackType = "";
		String timetableColour = "";
		HashMap positionsFormat;
		HashMap noteXPathDetails;	
		HashMap<String,Object> noteXPaths = new HashMap<String,Object>();	
		String noteIndex;
		Object noteXPath;		

		for(int i=0;i<services.size();i++)
		{
			if(((HashMap)services.get(i)).get("sitems") instanceof ArrayList)
			{
				for(int j=0;j<((ArrayList)((HashMap)services.get(i)).get("sitems")).size();j++)
				{
					if(((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("sname").equals(serviceName))
					{
						// These reads may set the fields to null, replacing their "" starting
						// values. The null checks below then leave those keys out.
						ssoHost = (String)((HashMap)services.get(i)).get("ssoHost");
						ssoRequiresGet = (String)((HashMap)services.get(i)).get("ssoRequiresGet");
						accessType = (String)((HashMap)services.get(i)).get("accessType");

						userId = (String)((HashMap)services.get(i)).get("userid");

						oAuthAuthorizeEndpoint = (String)((HashMap)services.get(i)).get("oAuthAuthorizeEndpoint");
						oAuthTokenEndpoint = (String)((HashMap)services.get(i)).get("oAuthTokenEndpoint");
						oAuthScope = (String)((HashMap)services.get(i)).get("oAuthScope");
						oAuthClientID = (String)((HashMap)services.get(i)).get("oAuthClientID");
						oAuthCallbackURL = (String)((HashMap)services.get(i)).get("oAuthCallbackURL");
						oAuthCallbackType = (String)((HashMap)services.get(i)).get("oAuthCallbackType");

						basicAuthUser = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("basicAuthUser");
						basicAuthPassword = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("basicAuthPassword");
						server = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("server");
						endPoint = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("endPoint");
						promptEveryTime = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("promptEveryTime");
						proxyAddress = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("proxyAddress");
						proxyKey = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("proxyKey");
						proxyUrl = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("proxyUrl");

						timetableRefreshFrequency = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("timetableRefreshFrequency");
						timetableRefreshCacheWindow = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("timetableRefreshCacheWindow");
						timetableRefreshPriority = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("timetableRefreshPriority");
						timetableColour = (String)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("timetableColour");
						// If positionsFormat is malformed, e.g. with notesXPath absent, the error
						// is logged and values read before the failure are kept. The service's
						// other details are still returned.
						try
						{
							positionsFormat = (HashMap)((HashMap)((ArrayList)((HashMap)services.get(i)).get("sitems")).get(j)).get("positionsFormat");
							if (positionsFormat!=null)
							{
								// a whole bunch of values in this structure;
								dateXPath = ((String)positionsFormat.get("dateXPath"));
								notesFormat = ((String)positionsFormat.get("notesFormat"));
								outputDateFormat = ((String)positionsFormat.get("outputDateFormat"));
								parseDateFormat = ((String)positionsFormat.get("parseDateFormat"));
								positionBaseXPath = ((String)positionsFormat.get("positionBaseXPath"));
								positionRefXPath = ((String)positionsFormat.get("positionRefXPath"));
								for (Iterator k = ((ArrayList)positionsFormat.get("notesXPath")).iterator(); k.hasNext(); )
								{
									noteXPathDetails = (HashMap)k.next();
									noteIndex = ((String)noteXPathDetails.get("noteIndex"));
									noteXPath = (noteXPathDetails.get("noteXPath"));
									noteXPaths.put(noteIndex, noteXPath);
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						// Here the first matching service wins: the inner break plus the userId
						// check below stop both loops.
						break;
					}
				}

			}
			if (userId != null)
			{
				break;
			}
		}

		HashMap<String,String> credentials = new HashMap<String,String>();

		// If no group lists the service, an empty map is returned, not null.
		if (userId == null)
		{
			return credentials;
		}

		if (basicAuthUser != null && basicAuthPassword != null)
		{
			credentials.put("authUser",basicAuthUser);
			credentials.put("authPass",basicAuthPassword);
		}

		if (server != null && endPoint != null)
		{
			if (!"".equals(endPoint))
			{
				// For server "S" and endPoint "E" the URL is "S/E". An empty endPoint gives just
				// "S". Without both values no serviceURL key is written.
				credentials.put("serviceURL",server+"/"+endPoint);
			}
			else
			{
				credentials.put("serviceURL",server);
			}
		}

		if (promptEveryTime!=null)
		{
			credentials.put("promptEveryTime",promptEveryTime);
		}

		if (ssoRequiresGet!=null)
		{
			credentials.put("ssoRequiresGet",ssoRequiresGet);
		}

		if (ssoHost!=null)
		{
			credentials.put("ssoHost",ssoHost);
		}	
		if (accessType!=null)
		{			
			credentials.put("accessType",accessType);
		}

		credentials.put("userid", userId);
		credentials.put("dateXPath", dateXPath);
		credentials.put("notesFormat", notesFormat);
		credentials.put("outputDateFormat", outputDateFormat);
		credentials.put("parseDateFormat", parseDateFormat);
		credentials.put("positionBaseXPath", positionBaseXPath);
		credentials.put("positionRefXPath", positionRefXPath);
		// Proxy values are put even when null, so callers must allow a null value under these
		// keys.
		credentials.put("proxyAddress", proxyAddress);
		credentials.put("proxyKey", proxyKey);
		credentials.put("proxyUrl", proxyUrl);
		credentials.put("timetableRefreshFrequency", timetableRefreshFrequency);
		credentials.put("timetableRefreshCacheWindow", timetableRefreshCacheWindow);
		credentials.put("timetableRefreshPriority", timetableRefreshPriority);

		credentials.put("oAuthAuthorizeEndpoint", oAuthAuthorizeEndpoint);
		credentials.put("oAuthTokenEndpoint", oAuthTokenEndpoint);
		credentials.put("oAuthScope", oAuthScope);
		credentials.put("oAuthClientID", oAuthClientID);
		credentials.put("oAuthCallbackURL", oAuthCallbackURL);
		credentials.put("oAuthCallbackType", oAuthCallbackType);
		credentials.put("timetableColour",timetableColour);

		// Note XPaths are flattened into string keys. Indexes "1" and "3" give noteXPath_count "2"
		// plus noteXPaths_1 and noteXPaths_3. The count is the number of entries, not the highest
		// index.
		if (noteXPaths.size()>0)
		{
			credentials.put("noteXPath_count",""+noteXPaths.size());
			for (String index: noteXPaths.keySet())
			{
				credentials.put("noteXPaths_" + index, (String)(noteXPaths.get(index)));
			}
		}
		return credentials;
	}

}
