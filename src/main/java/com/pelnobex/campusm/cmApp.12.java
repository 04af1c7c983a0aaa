package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.fragment.AuthorizingFragmentListener;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.StartupHelper;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Application-wide session state for the signed-in user. It also receives AltBeacon bootstrap
 * region callbacks.
 */
public class cmApp extends Application implements BootstrapNotifier
{
  public Properties defaults = new Properties();
  
  public DataHelper dh;
  
  public List<Object>             userAppRoles;
  
  public String surname;
  public String firstName;
  public String personId;
  public String profileId;
  public String password;
  public String email;
  public String optOut;
  
  public HashMap<String,String> startupData;
  
  public HashMap<String,Object> CMAUTHTokens;
  
  private String notificationAction = "";
  
  private ArrayList<NotificationActionListener> notificationActionListeners = new ArrayList<>();
  
  /**
   * Posts a setupUserRequest XML document to getBaseUrl() + "/setupUser" and returns true only
   * when a setupUserResponse comes back. A fault, a returnStatus, a missing response element or
   * any exception all give false. Dialogs are posted with runOnUiThread, so the method can be
   * called from a background thread.
   */
  public boolean doSetup(final Activity activity, String firstName, String surname, String mail, String password, Boolean firstTime, Boolean personIdFailed, String profileId, Boolean rolesLoadFailed)
  {
    try
    {
      String phoneModel = "Android:" + Build.VERSION.RELEASE + ":" + Build.MODEL;
      
      ServiceConnect thisService = new ServiceConnect();
      
      Document document = DocumentHelper.createDocument();

      Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
      QName name = new QName("setupUserRequest",ns);

      Element payload = document.addElement(name);
      
      NetworkHelper.createdom4jElementWithContent(payload, "orgCode", getOrgCode(this));
      // A null profileId argument falls back to the profileId field.
      NetworkHelper.createdom4jElementWithContent(payload, "profileId", profileId == null ? this.profileId : profileId);
      
      // Roles are sent only on first-time setup. Each entry is cast to String, so a non-String
      // role throws, is caught below, and the method returns false.
      if (firstTime)
      {
        if (userAppRoles != null && userAppRoles.size() > 0)
        {
          Element roles = payload.addElement("appRoles");
          
          for (int i = 0; i < userAppRoles.size(); i++)
          {
            NetworkHelper.createdom4jElementWithContent(roles, "appRoleName", (String)userAppRoles.get(i));
          }
        }
      }
      
      // The "platform" default must be present, or the request is never sent and the method
      // returns false.
      NetworkHelper.createdom4jElementWithContent(payload, "platform", defaults.getProperty("platform").toUpperCase());
      NetworkHelper.createdom4jElementWithContent(payload, "phoneModel", phoneModel);
    
      NetworkHelper.createdom4jElementWithContent(payload, "firstName", firstName);
      NetworkHelper.createdom4jElementWithContent(payload, "surname", surname);
      
      // This checks the personId field, not an argument, and it is skipped when an earlier attempt
      // was flagged as failed.
      if (personId != null && !personId.equals("") && !personIdFailed)
        NetworkHelper.createdom4jElementWithContent(payload, "personId", this.personId);
      
      NetworkHelper.createdom4jElementWithContent(payload, "emailAddress", mail);
      NetworkHelper.createdom4jElementWithContent(payload, "telNo", "");
      
      NetworkHelper.createdom4jElementWithContent(payload, "menuLastUpdated", defaults.getProperty("defaultLastUpdated"));
      NetworkHelper.createdom4jElementWithContent(payload, "rssLastUpdated", defaults.getProperty("defaultLastUpdated"));
      NetworkHelper.createdom4jElementWithContent(payload, "mapsLastUpdated",defaults.getProperty("defaultLastUpdated"));
      
      NetworkHelper.createdom4jElementWithContent(payload, "password", password);
      NetworkHelper.createdom4jElementWithContent(payload, "orgMobilePassword", this.getOrgPassword(this));
      
      // The element is present only when true. It is never sent as "false".
      if (rolesLoadFailed)
        NetworkHelper.createdom4jElementWithContent(payload, "rolesLoadFailed", Boolean.toString(rolesLoadFailed));
      
      NetworkHelper.createdom4jElementWithContent(payload, "clientVersion", "9.21.2");
      
      thisService.app = this;
      thisService.dom4jpayload = document;
      thisService.url = this.getBaseUrl(this) + "/setupUser";
      
      final HashMap<String, Object> response = thisService.callService();
      
      // The branches are checked in order: faultstring, then returnStatus, then setupUserResponse.
      if (response.get("faultstring") != null)
      {
        // No dialog is shown for an activity that is already finishing.
        if (!activity.isFinishing())
        {
          activity.runOnUiThread(new Runnable() 
          {
            public void run() 
            {
              new AlertDialog.Builder(activity).setMessage((String)response.get("faultstring")).setPositiveButton("Ok", null).show();
            }
          });
        }
        
        return false;
      }
      else if (response.get("returnStatus") != null)
      {
        // Any returnStatus yields false, but only type "E" surfaces a message or a retry.
        if (((HashMap<String, Object>)response.get("returnStatus")).get("type").equals("E"))
        {
          final String desc = (String)((HashMap<String, Object>)response.get("returnStatus")).get("desc");
          
          if (desc.toLowerCase().contains(mail.toLowerCase()))
          {
            // error mentions the email, retry without sending the personId
            
            return doSetup(activity, firstName, surname, mail, password, firstTime, Boolean.TRUE, rolesLoadFailed);
          }
          else
          {
            if (!activity.isFinishing())
            {
              activity.runOnUiThread(new Runnable() 
              {
                public void run() 
                {
                  new AlertDialog.Builder(activity).setMessage(desc).setPositiveButton("Ok", null).show();
                }
              });
            }
          }
        }
        
        return false;
      }
      else if (response.get("setupUserResponse") != null)
      {
        HashMap<String, Object> responses = (HashMap<String, Object>)response.get("setupUserResponse");
        
        // The personId field is replaced with whatever the server returned, which may be null.
        personId = (String)responses.get("personId");
        
        // A server-issued password is kept only on first-time setup. Otherwise the supplied
        // password is stored.
        if (responses.containsKey("password") && firstTime)
          this.password = (String)responses.get("password");
        else
          this.password = password;

        this.firstName = firstName;
        this.surname = surname;
        this.email = mail;
        
        this.optOut = "";
        
        SharedPreferences prefs = getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
        // apply() writes the last login date asynchronously.
        editor.putString(StartupHelper.LAST_LOGIN_DATE, DateHelper.getTimeStamp(Calendar.getInstance()));
        editor.apply();
        
        HashMap<String,String> settings = dh.getStartupData(this.profileId);
        
        // No stored menuLastUpdated for this profile means every timestamp is reset to the
        // default, which marks all content as needing a refresh. The existing startupData map is
        // written into, so it must already exist. The spi, hmpi and hpi values are filled only
        // when absent, so values already in memory survive.
        if (!settings.containsKey("menuLastUpdated") || settings.get("menuLastUpdated") == null)
        {
          startupData.put("menuLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("rssLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("mapsLastUpdated",defaults.getProperty("defaultLastUpdated"));
          startupData.put("advertsLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("servicesLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("coloursLastUpdated", defaults.getProperty("defaultLastUpdated"));
          if (startupData.get("spiLastUpdated") == null)
            startupData.put("spiLastUpdated", defaults.getProperty("defaultLastUpdated"));
          if (startupData.get("hmpiLastUpdated") == null)
            startupData.put("hmpiLastUpdated", defaults.getProperty("defaultLastUpdated"));
          if (startupData.get("hpiLastUpdated") == null)
            startupData.put("hpiLastUpdated", defaults.getProperty("defaultLastUpdated"));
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
          startupData.put("homepageCodeLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("distanceSetting", defaults.getProperty("distanceUnit"));
          startupData.put("moduleSettingsLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("personalisationLastUpdated", defaults.getProperty("defaultLastUpdated"));
          startupData.put("rolesLoadFailed", String.valueOf(rolesLoadFailed)); 
        }
        else 
        {
          // Stored settings for the profile replace the in-memory map, and only rolesLoadFailed is
          // overwritten.
          startupData = settings;
          startupData.put("rolesLoadFailed", String.valueOf(rolesLoadFailed));
        }
        
        // State is saved only after the user fields and startupData are in place.
        saveState();
        
        return true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return false;
  }
  
  /**
   * An empty action is recorded but notifies no listener. A null action throws on equals.
   */
  public void setNotificationAction(String notificationAction)
  {
    this.notificationAction = notificationAction;
    
    if (!notificationAction.equals(""))
    {
      for (int i = 0; i < notificationActionListeners.size(); i++)
      {
        NotificationActionListener listener = notificationActionListeners.get(i);
        
        try
        {
          listener.notificationActionChanged();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          
          // A listener that throws is removed so it is not called again.
          notificationActionListeners.remove(i);
        }
      }
    }
  }
  
  /**
   * Maps scheduled-job tags to job instances. An unknown tag returns null, so this creator does
   * not handle it.
   */
  public class campusMJobCreator implements JobCreator 
  {

    @Nullable
    @Override
    public Job create(@NonNull String tag) 
    {
      switch (tag) 
      {
        case "job_update_pocketguide":
          return new PocketGuideUpdateAndroidJob();
        case "job_update_locations":
          return new LocationUpdateAndroidJob();
        default:
          return null;
      }
    }

  }
  
  /**
   * Returns the token map stored under "_" + alias. If that key is absent, it falls back to an
   * arbitrary entry. A null or empty alias, or a null token table, gives null.
   */
  public HashMap<String, Object> getCMAUTHToken(String alias)
  {
    if (alias != null && !alias.equals(""))
    {
      HashMap<String, Object> cmauth = null;
      
      if (CMAUTHTokens != null)
      {
        cmauth = (HashMap<String, Object>)CMAUTHTokens.get("_" + alias);
      
        if (cmauth != null)
        {
          long expiryTime = Long.parseLong((String) cmauth.get("expiryDate"));
          
          // expiryDate is milliseconds since the epoch, and 0 or less means the token never
          // expires. For example, "0" is always returned, while "1000" is long past and gives
          // null.
          if (expiryTime > 0 && expiryTime < System.currentTimeMillis())
          {
            return null;
          }
        }
      }
      
      // The fallback runs only when no entry exists for the alias. An expired alias token has
      // already returned null above, so it gets no fallback.
      if (CMAUTHTokens != null && cmauth == null && !alias.isEmpty())
      {
        String key = "";
        
        if (!CMAUTHTokens.isEmpty())
          key = CMAUTHTokens.keySet().iterator().next();
        
        cmauth = (HashMap<String, Object>)CMAUTHTokens.get(key);
        
        if (cmauth != null)
        {
          long expiryTime = Long.parseLong((String) cmauth.get("expiryDate"));
          
          if (expiryTime > 0 && expiryTime < System.currentTimeMillis())
          {
            return null;
          }
        }
      }
      
      return cmauth;
    }
    
    return null;
  }
  
  /**
   * Runs once web-page authorisation finishes: cookies are flushed first so the role sync sends
   * the new auth cookies.
   */
  private class RolesSyncListener implements AuthorizingFragmentListener, Serializable
  {
    Activity activity;
    boolean  forceRoleSync;
    
    public RolesSyncListener(Activity activity, boolean forceRoleSync)
    {
      this.activity      = activity;
      this.forceRoleSync = forceRoleSync;
    }

    @Override
    public void finishedWebPageAuthorising() 
    {
      // flush any auth web cookies to disk
      
      CookieManager.getInstance().flush();
      
      // now retrieve the roles 
      
      final Runnable r = new Runnable()
      {
        @Override
        public void run() 
        {
          getCmApp().syncRoles(activity, forceRoleSync);
        }
      };
      
      // The role sync runs on its own named thread, off the caller's thread.
      new Thread(null, r, "syncRoles").start();
    }
    
    final cmApp getCmApp() 
    { 
      return cmApp.this; 
    }
  }
  
  /**
   * type is the defaults key holding the date pattern. Null is returned when no pattern is
   * configured for it.
   */
  public String getDateFormat(String type, Date date, Context context)
  {
    String dateFormat = defaults.getProperty(type);
    
    if (dateFormat != null)
    {
      SimpleDateFormat sdf = convertDate(dateFormat, type, date, context);
      
      return sdf.format(date);
    }
    
    return null;
  }
  
  /**
   * Always returns true, and the context is ignored.
   */
  public boolean shouldAutoUpdate(Context context)
  {
    return true;
  }
  
  public interface OAuthCallbackListener
  {
    public boolean isOauthCallBackURLValid(Uri url, Activity activity);
    
    public void authorisationSuccessful(Uri url, Activity activity);
  }
  
  // ----- prototype for notification dialog listener ------

  public static abstract class OnAlertDialogCompleteListener
  {
    public abstract void onComplete();
  };
  
  public static abstract class OnRetrieveCalendarRequestComplete
  {
    public abstract void onRetrieveCalendarStarted();
    public abstract void onRetrieveCalendarComplete();
  }
  
  public static abstract class NotificationActionListener
  {
    public abstract void notificationActionChanged();
  }

  // ------ Case-insensitive string comparator -----

  class CaseInsensitiveComparator implements Comparator<Object>
  {
    @Override
    public int compare(Object s1, Object s2)
    {
      // Both arguments must be Strings, or a ClassCastException is thrown.
      return ((String)s1).compareToIgnoreCase((String)s2);
    }
  }

  /**
   * Region state changes are ignored.
   */
  @Override
  public void didDetermineStateForRegion(int i, Region region) 
  {

  }
}
