package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Application-wide session state: credentials, profile, feeds, favourites and location filters
 * live here so every screen reads and mutates the same instances.
 */
public class cmApp extends Application implements BootstrapNotifier
  {
  private Handler handler;
  public static Location currentLocation;
  public String personId;
  public String profileId;
  public String password;
  public List<Object> userAppRoles;
  private GoogleApiClient googleApiClient;
  public DataHelper dh;
  public ArrayList<Object> feeds;
  public HashMap<String, Object> loccats;
  public ArrayList<Object> positionsFavourites;
  public HashMap<String, Object> serviceUsernames;
  public HashMap<String, String> startupData;
  public Properties defaults = new Properties();
  public HashMap<String, Object> aroundsel = new HashMap<String, Object>();
  public HashMap<String, Object> searchsel = new HashMap<String, Object>();
  /**
   * Callback the calendar password prompt runs after the user confirms with Ok; it is not called
   * on Cancel.
   */
  public abstract static class OnAlertDialogCompleteListener
    {
    public abstract void onComplete();
    };


  /**
   * Refreshes the shared static location. It starts from the fused provider's last fix, then
   * prefers the platform GPS fix, then the network fix.
   */
  public void updateCurrentLocation () {
    try {
      Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

      if (lastKnownLocation != null) {

        currentLocation = lastKnownLocation;

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        if (lm != null) {
          try {
            // Once the fused fix is non-null, it is overwritten by the GPS or network last-known
            // fix. It is restored only when the platform lookup throws.
            if ((currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)) == null) {
              currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
          }
          catch (SecurityException se) {
            se.printStackTrace();
            currentLocation = lastKnownLocation;
          }
          catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            currentLocation = lastKnownLocation;
          }
        }
      }
      else {
        // retry once the location client has a fix
        handler.postDelayed(new Runnable() {
                public void run() {
                  updateCurrentLocation();
                }
              }, 2000);
      }
    }
    catch (SecurityException se) {
      se.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Sends the whole favourites list to the server. A fault or error status is shown as a dialog on
   * the caller's activity.
   */
  public void updateFavourites (final Activity activity) {
    try {
    final ServiceConnect sc = new ServiceConnect();
    Namespace d4jns = new Namespace("", "http://campusm.gw.com/campusm");
    final Document dom4jpayload = DocumentHelper.createDocument();
    Element postel = dom4jpayload.addElement(new QName("updateFavouritesRequest", d4jns));
    NetworkHelper.createdom4jElementWithContent(postel, "personId", this.personId);
    NetworkHelper.createdom4jElementWithContent(postel, "password", this.password);
    NetworkHelper.createdom4jElementWithContent(postel, "profileId", this.profileId);
    if (this.positionsFavourites.size() > 0) {
      Element posts = postel.addElement("positions");
      for (int i = 0; i < this.positionsFavourites.size(); i++) {
        // Each favourite's map is rewritten with its list index as "order" before serialising, so
        // the third item is sent with order "2". This mutates the shared map.
        Element e = posts.addElement("pitem");
        ((HashMap)this.positionsFavourites.get(i)).put("order", Integer.toString(i));

        // Every key is written for every item, even when the map has no value for it.
        for (String s : new String[]{"locCode","mapCode","posCode","locRef","desc",
                                     "upd","imgIcon","img","latitude","longitude",
                                     "houseNo","flat","houseName","streetName",
                                     "district","town","county","postCode",
                                     "order", "note", "comments"}) {
          NetworkHelper.createdom4jElementWithContent(e, s,  (String)((HashMap)this.positionsFavourites.get(i)).get(s));
          }
        }
      }
    sc.app = this;
    sc.dom4jpayload = dom4jpayload;
    sc.url = cmApp.getBaseUrl(this) + "/updateFavourites";
    final HashMap response = sc.callService();
    if (response == null) {
      return;
      }
    // The fault check comes before the status check. Dialogs are posted only while the activity is
    // still alive, because showing one on a finishing activity fails.
    if (response.get("faultstring") != null) {
      if (activity.isFinishing() == false) {
        activity.runOnUiThread(new Runnable() {
          public void run() {
            new AlertDialog.Builder(activity).setMessage(((String)response.get("faultstring"))).setPositiveButton("Ok", null).show();
            }
          });
        }
      return;
      }
    // Any returnStatus, including a non-error one, returns here. saveState is reached only when
    // the response carries neither faultstring nor returnStatus.
    if (response.get("returnStatus") != null) {
      if (((HashMap)response.get("returnStatus")).get("type").equals("E")) {
        if (activity.isFinishing() == false) {
          activity.runOnUiThread(new Runnable() {
            public void run() {
              new AlertDialog.Builder(activity).setMessage((String)((HashMap)response.get("returnStatus")).get("desc")).setPositiveButton("Ok", null).show();
              }
            });
          }
        }
      return;
      }
    this.saveState();
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
      };
    }

  /**
   * Sends the feed subscriptions. The local last-updated stamp advances only when the server
   * reports success.
   */
  public void updateFeeds () {
    try {
    final ServiceConnect sc = new ServiceConnect();
    Namespace d4jns = new Namespace("", "http://campusm.gw.com/campusm");
    final Document dom4jpayload = DocumentHelper.createDocument();
    Element postel = dom4jpayload.addElement(new QName("updateRssSubsRequest", d4jns));
    // The timestamp is taken before the call, so the stored rssLastUpdated marks when the request
    // was built, not when it was answered.
    String updatedTimestamp = TTCalendarUtilKt.toServiceString(Calendar.getInstance());
    NetworkHelper.createdom4jElementWithContent(postel, "personId", this.personId);
    NetworkHelper.createdom4jElementWithContent(postel, "password", this.password);
    NetworkHelper.createdom4jElementWithContent(postel, "profileId", this.profileId);
    NetworkHelper.createdom4jElementWithContent(postel, "updt", updatedTimestamp);
    if (this.feeds.size() > 0) {
      Element posts = postel.addElement("feeds");
      for (int i = 0; i < this.feeds.size(); i++) {
        Element e = posts.addElement("feed");
        ((HashMap)this.feeds.get(i)).put("order", Integer.toString(i));

        for (String s : new String[]{"code","desc","order","url","img"}) {
          NetworkHelper.createdom4jElementWithContent(e, s,  (String)((HashMap)this.feeds.get(i)).get(s));
          }
        }
      }
    sc.app = this;
    sc.dom4jpayload = dom4jpayload;
    sc.url = cmApp.getBaseUrl(this) + "/updateRssSubs";
    final HashMap response = sc.callService();
    if (response == null) {
      return;
      }
    // Only type "S" saves state. Every other status leaves rssLastUpdated and the saved state
    // untouched.
    if (response.get("returnStatus") != null) {
      if (((HashMap)response.get("returnStatus")).get("type").equals("S")) {
        this.startupData.put("rssLastUpdated", updatedTimestamp);
        this.saveState();
        }
      return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
      };
    }

  /**
   * Replaces the three maps rather than clearing them, so anyone holding the old maps keeps the
   * previous profile's data.
   */
  public void updateLocsOnProfileChange () {
    this.loccats = new HashMap<String, Object>();
    this.aroundsel = new HashMap<String, Object>();
    this.searchsel = new HashMap<String, Object>();
    ArrayList cats = this.dh.getAllCats(this.profileId);
    for (int i = 0; i < cats.size(); i++) {
      HashMap<String,String> h = (HashMap<String,String>)cats.get(i);
      this.loccats.put(h.get("code"), h.get("desc"));
      // Every category starts selected ("Y") for both the around and search filters. If a code is
      // duplicated, the last description wins.
      this.aroundsel.put(h.get("code"), "Y");
      this.searchsel.put(h.get("code"), "Y");
      }
    }

  /**
   * Looks up the roles of the current profile. userAppRoles changes only when exactly one profile
   * in its group has this profileId. With zero or several matches, the old roles stay.
   */
  public void updateUserAppRoles () {
    ArrayList<HashMap<String,Object>> profilesWithProfileId = new ArrayList<HashMap<String,Object>>();
    HashMap profileGroup = this.getProfileGroupByProfileID(this.profileId);
    ArrayList profiles;
    // "profiles" is either a list or a single profile map, so the single map is wrapped to give
    // one loop path.
    if (profileGroup.get("profiles") instanceof ArrayList) {
      profiles = (ArrayList) profileGroup.get("profiles");
    		}
    else {
      profiles = new ArrayList();
		  profiles.add(profileGroup.get("profiles"));
      }
    for (int j = 0; j < profiles.size(); j++) {
      HashMap<String,Object> profile = (HashMap<String,Object>)profiles.get(j);
      if (profile.get("profileId").equals(this.profileId)) {
        profilesWithProfileId.add(profile);
        }
      }
    if (profilesWithProfileId.size() == 1) {
      String profileId = (String)profilesWithProfileId.get(0).get("profileId");
      ArrayList<String> matchingRoles = new ArrayList<String>();
      // matchingRoles arrives as a list of names, a single map holding roleName, or a bare string.
      // Any other shape yields an empty role list.
      if (profilesWithProfileId.get(0).get("matchingRoles") instanceof ArrayList) {
    		  matchingRoles = (ArrayList<String>)profilesWithProfileId.get(0).get("matchingRoles");
        }
      else if (profilesWithProfileId.get(0).get("matchingRoles") instanceof HashMap) {
        matchingRoles.add((String)((HashMap)profilesWithProfileId.get(0).get("matchingRoles")).get("roleName"));
        }
      else if (profilesWithProfileId.get(0).get("matchingRoles") instanceof String) {
        matchingRoles.add((String)profilesWithProfileId.get(0).get("matchingRoles"));
        }
      this.userAppRoles = (List)matchingRoles;
      }
    }

  /**
   * Uploads the stored insight records in one request and deletes them locally only after a
   * success status.
   */
  public void uploadInsightRecords () {
    ArrayList<Object> insightRecords = this.dh.getInsightRecords();
    // With no records, no request is sent at all.
    if (insightRecords.size() == 0) {
    	  return;
      }
    try {
      ServiceConnect sc = new ServiceConnect();
		Namespace d4jns = new Namespace("","http://campusm.gw.com/campusm");

		Document dom4jpayload = (Document)org.dom4j.DocumentHelper.createDocument();
		Element postel = dom4jpayload.addElement(new QName("insightCaptureServiceRequest", d4jns));

      String osVersion = Build.VERSION.RELEASE;
      // Null build fields are replaced with "" before they are written into the payload.
      if (osVersion == null) {
        osVersion = "";
        }

      String model = Build.MODEL;
      if (model == null) {
        model = "";
        }

		NetworkHelper.createdom4jElementWithContent(postel, "id",(String)personId);
		NetworkHelper.createdom4jElementWithContent(postel, "org",(String)cmApp.getOrgCode(this));
		NetworkHelper.createdom4jElementWithContent(postel, "pl",(String)this.defaults.getProperty("platform"));
		NetworkHelper.createdom4jElementWithContent(postel, "os",(String)osVersion);
		NetworkHelper.createdom4jElementWithContent(postel, "mo",(String)model);

  		Element postarray = postel.addElement("ps");
  		Element plevel = null;
  		Element eitems = null;
  		Element particitems = null;
  		String lastProfileId = null;
      String version = "";
      // If the version lookup fails, each record is sent with an empty "av".
      try {
        version = this.getApplicationContext().getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
        }
		catch (Exception e) {
    	    e.printStackTrace();
        }

		// records are grouped by profile: a new "p" element starts whenever the profile changes
		for (int i = 0; i < insightRecords.size(); i++) {
		  HashMap<String, Object> iItem = (HashMap<String, Object>)insightRecords.get(i);
		  // Grouping works only on adjacent records. Profile ids A, A, B, A produce three "p"
		  // elements: A, B and then A again.
		  if ((iItem.get("profileid").equals(lastProfileId)) == false) {
        plevel = postarray.addElement("p");
		    NetworkHelper.createdom4jElementWithContent(plevel, "pid", (String)iItem.get("profileid"));
		    eitems = plevel.addElement("us");
		    lastProfileId = (String)iItem.get("profileid");
			}

		  particitems = eitems.addElement("ud");
		  NetworkHelper.createdom4jElementWithContent(particitems, "ht", (String)iItem.get("hittype"));
		  NetworkHelper.createdom4jElementWithContent(particitems, "des", (String)iItem.get("hitdesc"));
		  NetworkHelper.createdom4jElementWithContent(particitems, "dt", (String)iItem.get("datetime"));

      // The optional fields mc, st, p1, p2, p3 and mt are written only when present and non-empty.
      // "av" is always written.
      if (((HashMap<String, Object>)iItem).containsKey("mc") && ((HashMap<String, Object>)iItem).get("mc") != null && ((String)((HashMap<String, Object>)iItem).get("mc")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "mc", (String)iItem.get("mc"));
        }
      NetworkHelper.createdom4jElementWithContent(particitems, "av", version);
      if (((HashMap<String, Object>)iItem).containsKey("st") && ((HashMap<String, Object>)iItem).get("st") != null && ((String)((HashMap<String, Object>)iItem).get("st")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "st", (String)iItem.get("st"));
        }
      if (((HashMap<String, Object>)iItem).containsKey("p1") && ((HashMap<String, Object>)iItem).get("p1") != null && ((String)((HashMap<String, Object>)iItem).get("p1")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "p1", (String)iItem.get("p1"));
        }
      if (((HashMap<String, Object>)iItem).containsKey("p2") && ((HashMap<String, Object>)iItem).get("p2") != null && ((String)((HashMap<String, Object>)iItem).get("p2")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "p2", (String)iItem.get("p2"));
        }
      if (((HashMap<String, Object>)iItem).containsKey("p3") && ((HashMap<String, Object>)iItem).get("p3") != null && ((String)((HashMap<String, Object>)iItem).get("p3")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "p3", (String)iItem.get("p3"));
        }

      if (((HashMap<String, Object>)iItem).containsKey("mt") && ((HashMap<String, Object>)iItem).get("mt") != null && ((String)((HashMap<String, Object>)iItem).get("mt")).isEmpty() == false) {
        NetworkHelper.createdom4jElementWithContent(particitems, "mt", (String)iItem.get("mt"));
        }
			}
		sc.app = this;
    sc.dom4jpayload = dom4jpayload;
		sc.url = this.defaults.getProperty("insightBaseURL") + "/insightCaptureService";
      HashMap response = sc.callService();
		if (response == null) {
        return;
        }

      if (response.get("returnStatus") != null) {
        if (((HashMap)response.get("returnStatus")).get("type").equals("S")) {
          // Deletion removes every stored insight record, not just the ones read at the start of
          // this method.
          this.dh.deleteAllInsight();
          }
        return;
        }
      }
	catch (Exception e)
	{
		e.printStackTrace();
		return;
    }
  }



  // setup
  public boolean doSetup (final Activity activity, final String firstName, final String surname, final String email, final String password, final Boolean minSetup, final Boolean autoSelect, final Boolean seedData) {
    // Delegates to the full overload with null for the extra argument, which sits before seedData.
    return this.doSetup(activity, firstName, surname, email, password, minSetup, autoSelect, null, seedData);
    }

  // calendar view prompt
  public AlertDialog createPasswordPromptForCalendarView (final String serviceName, final Activity activity, final cmApp.OnAlertDialogCompleteListener listener) {
    // Builds and, when the activity is alive, shows a credentials dialog for the service group
    // whose sitems contain serviceName.
    String prompt = "";
    boolean promptDefaultCredentials = false;
    String defaultUsername = null;
    String defaultPassword = null;
    ArrayList services = this.getServices(this.profileId);
    for (int p2 = 0; p2 < services.size(); p2++) {
      // Only groups whose sitems is a list are searched, so a group holding a single non-list item
      // is never matched.
      if (((HashMap)services.get(p2)).get("sitems") instanceof ArrayList == true) {
  	    for (int p3 = 0; p3 < ((ArrayList)((HashMap)services.get(p2)).get("sitems")).size(); p3++) {
  	      if ((((HashMap)((ArrayList)((HashMap)services.get(p2)).get("sitems")).get(p3)).get("sname")).equals(serviceName) == true) {
  	        String userId = (String)((HashMap)services.get(p2)).get("userid");
  	        prompt =  (String)((HashMap)services.get(p2)).get("prompt");
  	        defaultUsername = (String)((HashMap)services.get(p2)).get("defaultUsername");
  	        defaultPassword = (String)((HashMap)services.get(p2)).get("defaultPassword");
            String promptDefaultCredentials_ = (String)((HashMap)services.get(p2)).get("promptDefaultCredentials");
            if (promptDefaultCredentials_ != null && promptDefaultCredentials_.equalsIgnoreCase("Y")) {
          		promptDefaultCredentials = true;
          		}
  	        // This break leaves only the inner loop. A later group that also matches replaces
  	        // prompt and the default credentials, but promptDefaultCredentials, once true, stays
  	        // true.
  	        break;
  	   		}
		 	}
	 	}
   	}

    LayoutInflater factory = LayoutInflater.from(activity);
    final View dialogView = factory.inflate(R.layout.dialog_password_prompt, null);

    final EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
    final EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
    usernameField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_username)));
    passwordField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_password)));
    if (promptDefaultCredentials == true) {
      	if (defaultUsername != null) {
      	  usernameField.setText(defaultUsername);
          }
  	    if (defaultPassword != null) {
  	      passwordField.setText(defaultPassword);
          }
      	}
    AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(prompt).setView(dialogView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int buttonID) {
        // Both buttons reset CalendarSelect.hasrun. Only Ok stores the credentials and notifies
        // the listener.
        CalendarSelect.hasrun = false;
        EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
        EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
        cmApp.this.setCredentialsForService(serviceName, usernameField.getText().toString(), passwordField.getText().toString());
        if (listener != null) {
          listener.onComplete();
          }
        }
      }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick (DialogInterface dialog, int buttonID) {
      	  CalendarSelect.hasrun = false;
          }
        }).create();
    // For a finishing activity the dialog is still created and returned, just not shown.
    if (activity.isFinishing() == false) {
      dialog.show();
      }
    return dialog;
    };

  // browser prompt
  public AlertDialog createPasswordPromptForServiceWithUserId (final String userId, final WebApp webApp, final MenuItem menuItem, final boolean prefillUsername) {
    // Builds the credentials dialog for the service with this userid, taking prompt and defaults
    // from the first matching entry.
    String prompt = "";
    boolean promptDefaultCredentials = false;
    String defaultUsername = null;
    String defaultPassword = null;

    ArrayList services = this.getServices(this.profileId);
    for (int i = 0; i < services.size(); i++) {
      if (userId.equals((String)((HashMap)services.get(i)).get("userid"))) {
  	    prompt = (String)((HashMap)services.get(i)).get("prompt");
  	    defaultUsername = (String)((HashMap)services.get(i)).get("defaultUsername");
        defaultPassword = (String)((HashMap)services.get(i)).get("defaultPassword");
        String promptDefaultCredentials_ = (String)((HashMap)services.get(i)).get("promptDefaultCredentials");
        if (promptDefaultCredentials_ != null && promptDefaultCredentials_.equalsIgnoreCase("Y")) {
		    promptDefaultCredentials = true;
		    }
  	    break;
   		}
 	  }

    if (webApp != null) {
      try {
        LayoutInflater factory = LayoutInflater.from(webApp.getActivity());
        final View dialogView = factory.inflate(R.layout.dialog_password_prompt, null);

        // Usernames stored under "campusMid" plus the userid prefill the field only when
        // prefillUsername is set. Focus then moves to the password field.
        if (this.serviceUsernames != null) {
	      if (this.serviceUsernames.containsKey("campusMid"+userId) && this.serviceUsernames.get("campusMid"+userId) != null) {
	        final EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
		    usernameField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_username)));
	        final EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
	        if (prefillUsername == true) {
		      usernameField.setText((String)this.serviceUsernames.get("campusMid"+userId));
		 	  }
	        passwordField.requestFocus();
	   	    }
	      }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(webApp.getActivity()).setMessage(prompt).setView(dialogView).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int buttonID) {
            WebApp.hasrun = false;
            EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
            EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
            cmApp.this.setCredentialsForServiceWithUserId(userId, usernameField.getText().toString(), passwordField.getText().toString());
            // With a menu item, that menu choice is re-applied. Otherwise the page is shown again;
            // both calls pass true.
            if (menuItem != null) {
          	  webApp.applyMenuChoice(menuItem, true);
          	  }
            else {
              webApp.doShowPage(true, "N", null);
          	  }
            }
          }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int buttonID) {
          	  WebApp.hasrun = false;
              }
            });

        final EditText usernameField = (EditText)dialogView.findViewById(R.id.username);
        final EditText passwordField = (EditText)dialogView.findViewById(R.id.password);
        usernameField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_username)));
        passwordField.setHint(DataHelper.getDatabaseString(this.getString(R.string.lp_password)));

        // This runs after the block above and uses the plain userid key. A stored name here
        // overwrites the field regardless of prefillUsername. Default credentials apply only when
        // no such name exists.
        if (this.serviceUsernames != null) {
  	      if (this.serviceUsernames.get(userId) != null) {
  	        usernameField.setText((String)this.serviceUsernames.get(userId));
  		    }
        	else {
          	  if (promptDefaultCredentials == true) {
	          	if (defaultUsername != null) {
	          	  usernameField.setText(defaultUsername);
	              }
  		        if (defaultPassword != null) {
  		          passwordField.setText(defaultPassword);
  		          }
	          	}
          	  }
  	      }

        AlertDialog dialog = dialogBuilder.create();
        if (webApp.getActivity().isFinishing() == false) {
          dialog.show();
          }
        return dialog;
      	}
      catch (Exception e) {
        e.printStackTrace();
        }
      }
    // Returns null when there is no WebApp or when building the dialog throws.
    return null;
    };
  };
