/*
 * Runs the startup exchange with the server and applies the reply to the shared app state.
 * doStartup first queues any pending attendance check-in uploads and may stop early when a
 * token-based login has no token. It then builds a dom4j startupRequest that carries the device
 * details and the last-updated stamp of each cached dataset, posts it to the startup endpoint, and
 * walks the personDetails section of the reply. Each section it finds replaces the cached copy
 * held in cmApp fields, the startupData map, the database helper or the cmPrefs preferences.
 * Changed stamps start background services or threads, and every processed reply ends with the
 * activity refreshing its home view. The method returns true for a processed reply or a null
 * response, and false otherwise.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.AttendanceV2SettingsManager;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.jobServices.UploadEventsJobService;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.iaap.ProductsDataHelper;
import com.pelnobex.campusm.iaap.ProductsDataModel;
import com.pelnobex.campusm.iaap.ProductsXMLParser;
import com.pelnobex.campusm.object.AlertUpdateListener;
import com.pelnobex.campusm.object.AttendanceAutoCheckInPreference;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.startup.PersonalizationConfigManager;
import com.pelnobex.campusm.util.tileComponents.TileComponentDataHelper;
import com.pelnobex.campusm.util.tileComponents.TileComponentDataModel;
import com.pelnobex.campusm.util.tileComponents.TileComponentXMLParser;
import com.pelnobex.campusm.util.timetable.main.TTMain;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.councilm.object.ProfileAddress;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Holds only static members and keeps no instance state. All state it reads and writes lives in
 * the cmApp passed in, in its startupData map and dh database helper, and in the cmPrefs shared
 * preferences.
 */
public class StartupHelper {

	/**
	 * Returns true when personDetails was applied or when callService returned null. Returns false
	 * when a CMAUTH profile has no token on the first try, when the reply carries returnStatus,
	 * when it has neither returnStatus nor personDetails, or when the main block throws.
	 * shouldForceAutoUpdate lets the map, location, pocket guide and resource refreshes run even
	 * when app.shouldAutoUpdate refuses. shouldForceUpdateRoles is passed on to the role sync
	 * calls and can restart a role sync that failed last time.
	 */
	public static boolean doStartup(final cmApp app, final Activity activity,
			boolean shouldForceAutoUpdate, final boolean shouldForceUpdateRoles) {
		Dbg.d("SETUP", "Performing StartUp...");

		// Created before the request so that the products handling near the end can pass it to
		// AttendanceV2SettingsManager.setAttendanceV2Data.
		AttendanceV2DataHelper attendanceDataHelper = new AttendanceV2DataHelper(
				app.getApplicationContext());

		// Pending attendance events are only pushed while a network is connected. The upload runs
		// as a separate service, and startup does not wait for it.
		if (NetworkHelper.isNetworkConnected(app.getApplicationContext())) {
			startUploadATM2EventsService(app);
		}

		// isCurrentProfile gives a non-negative result when the current profile uses CMAUTH. If
		// that profile group's auth info names an ldapServiceAccess with no cached token, the
		// first call sets the not-authorising flag and returns false. A later call finds the flag
		// already set and sends the request without a token.
		if (new SwitchProfileHelper(activity).isCurrentProfile("CMAUTH") >= 0) {
			String serviceAccess = (String) app.getAuthInfoFromProfileGroup(app.getProfileGroupByProfileID(app.profileId)).get("ldapServiceAccess");
			if (serviceAccess != null) {
				if (app.getCMAUTHToken(serviceAccess) == null
						&& !FragmentHolder.isNotAuthorisingOnStartUp()) {
					FragmentHolder.setNotAuthorisingOnStartUp(true);
					return false;
				}
			}
		}
		// Any exception thrown while building, sending or applying the reply lands in the final
		// catch and gives false. Sections applied before the failure stay applied, so a
		// half-processed reply can leave state partly updated.
		try {

			Dbg.d("SETUP", "Service Connecting...");
			ServiceConnect sc = new ServiceConnect();

			// The request root is startupRequest in the namespace given here. Each child element
			// is added through NetworkHelper with the value currently held on the client.
			Document document = DocumentHelper.createDocument();
			Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
			Element root = document.addElement(new QName("startupRequest", ns));
			NetworkHelper.createdom4jElementWithContent(root, "orgCode", cmApp.getOrgCode(app));
			NetworkHelper.createdom4jElementWithContent(root, "profileId",app.profileId);
			// Each LastUpdated element echoes the stamp stored from an earlier reply, which tells
			// the server which version of each dataset the client holds. A key that is missing
			// from startupData is passed to createdom4jElementWithContent as null.
			NetworkHelper.createdom4jElementWithContent(root, "menuLastUpdated",app.startupData.get("menuLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "rssLastUpdated",app.startupData.get("rssLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "mapsLastUpdated",app.startupData.get("mapsLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "advertsLastUpdated",app.startupData.get("advertsLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "notificationLastUpdated", app.startupData.get("notificationLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "coloursLastUpdated", app.startupData.get("coloursLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "servicesLastUpdated", app.startupData.get("servicesLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "spiLastUpdated", app.startupData.get("spiLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "hpiLastUpdated", app.startupData.get("hpiLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "hmpiLastUpdated", app.startupData.get("hmpiLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "webUILastUpdated", app.startupData.get("webUILastUpdated"));
			// The element name spells ToolBar, but the value comes from the startupData key
			// webUIToolbarLastUpdated. The reply handling writes back under that same key.
			NetworkHelper.createdom4jElementWithContent(root, "webUIToolBarLastUpdated", app.startupData.get("webUIToolbarLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "v3HeaderImageLastUpdated", app.startupData.get("v3HeaderImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root,"v3BGroundImageLastUpdated", app.startupData.get("v3BGroundImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "v3ListImageLastUpdated", app.startupData.get("v3ListImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "v3GridImageLastUpdated", app.startupData.get("v3GridImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "v3HeaderLogoImageLastUpdated", app.startupData.get("v3HeaderLogoImageLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "hpNewsLastUpdated", app.startupData.get("hpNewsLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "resourcesLastUpdated",app.startupData.get("resourcesLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "web2ProfileDataLastUpdated",app.startupData.get("web2ProfileDataLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "web2DataLastUpdated", app.startupData.get("web2DataLastUpdated"));
			// The role stamp comes from app.rolesLastUpdated rather than startupData. It is
			// replaced further down when the reply carries roleLastUpdated.
			NetworkHelper.createdom4jElementWithContent(root, "roleLastUpdated",app.rolesLastUpdated);
			NetworkHelper.createdom4jElementWithContent(root, "searchSuggestionsLastUpdated",app.startupData.get("searchSuggestionsLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "favouritesLastUpdated",app.startupData.get("favouritesLastUpdated"));
			NetworkHelper.createdom4jElementWithContent(root, "moduleSettingsLastUpdated",app.startupData.get("moduleSettingsLastUpdated"));
			// The personalisation stamp is kept by PersonalizationConfigManager rather than
			// startupData. Its setConfig call in the personalisation section receives the new
			// value.
			String homeWebLastUpdated = PersonalizationConfigManager.INSTANCE.getHomeWebLastUpdated();
			NetworkHelper.createdom4jElementWithContent(root, "personalisationLastUpdated",homeWebLastUpdated);
			NetworkHelper.createdom4jElementWithContent(root, "personId",app.personId);
			NetworkHelper.createdom4jElementWithContent(root, "password",app.password);
			// The configured device name is only a fallback. It is replaced by the Build
			// manufacturer and model joined by a space, and the configured value stays only if
			// reading Build throws.
			String device = (String) app.defaults.getProperty("device");
			try {
				device = (Build.MANUFACTURER + " " + Build.MODEL);
			} catch (Exception e) {
				e.printStackTrace();
			}
			NetworkHelper.createdom4jElementWithContent(root, "device", device);
			// The platform comes from the app defaults, while the OS release and the fixed client
			// version string are sent with every request.
			NetworkHelper.createdom4jElementWithContent(root, "platform", (String) app.defaults.getProperty("platform"));
			NetworkHelper.createdom4jElementWithContent(root, "osVersion", Build.VERSION.RELEASE);
			NetworkHelper.createdom4jElementWithContent(root, "clientVersion", "9.21.2");

			// The push token element is only added when the token is non-empty. Otherwise the
			// request goes without it, and a log line records whether the token was null or blank.
			if (app.deviceToken != null && !app.deviceToken.equals("")) {
					NetworkHelper.createdom4jElementWithContent(root,"androidPushNotificationId",app.deviceToken);
			} else {
				String errorDetail = "Unknown.";
				if (app.deviceToken == null) {
					errorDetail = "Token is NULL.";
				} else if (app.deviceToken.equals("")) {
					errorDetail = "Token is blank.";
				}
				Dbg.i(
						"StartupHelper : doStartup : ",
						"Did not create token, reason: "+errorDetail);
			}

			// The OAuth callback type is optional and is only sent when the defaults hold a
			// non-empty value.
			String oauthcallbackType = app.defaults
					.getProperty("oAuthCallbackType");
			if (oauthcallbackType != null && oauthcallbackType.length() > 0) {
					NetworkHelper.createdom4jElementWithContent(root,"oAuthCallbackURLType",oauthcallbackType);
			}

			// The last login date is read from cmPrefs under LAST_LOGIN_DATE and sent under the
			// same element name, only when a value has been stored.
			SharedPreferences cmPref = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
			String lastLoginDate = cmPref.getString(LAST_LOGIN_DATE, null);
			if (lastLoginDate != null) {
				NetworkHelper.createdom4jElementWithContent(root,LAST_LOGIN_DATE,lastLoginDate);
			}

			// ServiceConnect is configured through fields: the app, the dom4j payload, and the URL
			// built from the baseURL default plus /startup. callService then returns the reply as
			// nested maps, or null.
			sc.app = app;
			sc.dom4jpayload = document;
			sc.url = app.defaults.getProperty("baseURL") + "/startup";
			final HashMap<String,Object> response = sc.callService();
			
			// A null reply counts as success, so callers carry on with the data already cached.
			if (response == null) {
				return true;
			} else{
				response.get("faultstring");
				// A returnStatus block means the server refused the request. Type E with the
				// description Not authorised. sets the not-authorising flag and opens the password
				// prompt. Any other E description is shown in a dialog, and any other type shows
				// nothing. Every returnStatus case returns false and leaves cached data untouched.
				if (response.get("returnStatus") != null) {
					if (((HashMap<String, Object>) response.get("returnStatus")).get("type").equals("E")) {
						if (((HashMap<String, Object>) response.get("returnStatus")).get("desc").equals("Not authorised.")) {
							FragmentHolder.setNotAuthorisingOnStartUp(true);
							app.createPasswordPromptForStartupNotAuthorising(activity);
						} else {
							// The dialog is posted with runOnUiThread so it can be shown whatever
							// thread ran doStartup. Any error while showing it is only printed.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									try {
										new AlertDialog.Builder(
												activity)
												.setMessage(
														"FAULT : "
																+ ((HashMap<String,Object>) response.get("returnStatus")).get("desc"))
												.setPositiveButton("Ok", null)
												.show();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}

					return false;
				} else if (response.get("startupResponse") != null
						&& ((HashMap<String,Object>) response.get("startupResponse"))
								.get("personDetails") != null) {

					// From here on, every section of personDetails is optional. A missing key
					// leaves the cached value as it was, except where a comment says otherwise.
					HashMap<String, Object> personDetails = ((HashMap<String,Object>) ((HashMap<String,Object>) response.get("startupResponse"))
							.get("personDetails"));
					// A missing logLevel becomes an empty string before it is handed to
					// TrackEventsHelper.
					String logLevel = personDetails.get("logLevel")!=null ? personDetails.get("logLevel").toString() : "";
					TrackEventsHelper.setStartupLogLevel(logLevel);
					if(personDetails.get("feedbackConfig") != null){
						HashMap<String, Object> hashMap = (HashMap<String, Object>) personDetails.get("feedbackConfig");
						if(hashMap != null){
							// The flags arrive as strings. Boolean.parseBoolean gives true only
							// for true in any case, so a missing or misspelled showIdea disables
							// the ideas type.
							boolean showIdea = Boolean.parseBoolean((String) hashMap.get("showIdea"));
							boolean showProblem = Boolean.parseBoolean((String) hashMap.get("showProblem"));
							boolean showFeedback = Boolean.parseBoolean((String) hashMap.get("showFeedback"));
							if (!showFeedback) FeedbackTypeManager.INSTANCE.disableType(FeedbackType.FEEDBACK); else FeedbackTypeManager.INSTANCE.enableType(FeedbackType.FEEDBACK);
							if(!showProblem) FeedbackTypeManager.INSTANCE.disableType(FeedbackType.ERROR); else FeedbackTypeManager.INSTANCE.enableType(FeedbackType.ERROR);
							if(!showIdea) FeedbackTypeManager.INSTANCE.disableType(FeedbackType.IDEAS); else FeedbackTypeManager.INSTANCE.enableType(FeedbackType.IDEAS);

							// Invalidating the options menu lets the activity rebuild menu entries
							// that depend on the feedback types just enabled or disabled.
							activity.invalidateOptionsMenu();

							// The rate-us flag only changes when appRatingEnabled is present.
							// Leaving it out keeps the previous setting.
							if(hashMap.get("appRatingEnabled") != null){
								String s = (String) hashMap.get("appRatingEnabled");
								boolean rateUsEnabled = Boolean.parseBoolean(s);
								RateUsManager.INSTANCE.setRateUsEnabled(rateUsEnabled);
							}
						}
					}
					// A menu with one item arrives as a HashMap whose mitem entry is that item,
					// and a longer menu arrives as an ArrayList of items. Both shapes are copied
					// into app.menu, which is created once and then cleared and refilled, never
					// replaced.
					if (personDetails.get("menu") != null) {
						if (app.menu == null) {
							app.menu = new ArrayList<Object>();
						} else {
							app.menu.clear();
						}

						if (personDetails.get("menu") instanceof HashMap) {
							app.menu.add(((HashMap<String,Object>) personDetails
									.get("menu")).get("mitem"));
						} else if (personDetails.get("menu") instanceof ArrayList) {
							for (int i = 0; i < ((ArrayList<Object>) personDetails
									.get("menu")).size(); i++) {
								app.menu.add(((ArrayList<Object>) personDetails
										.get("menu")).get(i));
							}

						}
						
						// Items with menuRefCode ALERT are removed during the loop. The index of
						// the last FLOC item seen is recorded for removal after the loop. An item
						// without menuRefCode throws inside the try, and only a stack trace is
						// printed.
						boolean foundFlocMenuCode = false;
						int foundFlocMenuCodeIndex = 0;
						for (int i = 0; i < app.menu.size(); i++) {
							try {
								if (((HashMap<String,Object>) app.menu.get(i))
										.get("menuRefCode").equals("ALERT")) {
									app.menu.remove(i);
									i--;
								}
								if (((HashMap<String,Object>) app.menu.get(i))
										.get("menuRefCode").equals("FLOC")) {
									foundFlocMenuCode = true;
									foundFlocMenuCodeIndex = i;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Only one FLOC entry is removed: the last one seen, at the index recorded
						// in the loop.
						if(foundFlocMenuCode)
							app.menu.remove(foundFlocMenuCodeIndex);
						
						// SDATA is handled the same way. This loop has no try, so an item lacking
						// menuRefCode throws out to the outer catch and the whole startup returns
						// false.
						boolean foundSdataMenuCode = false;
						int foundSdataMenuCodeIndex = 0;
						for (int i = 0; i < app.menu.size(); i++) {
							if (((HashMap<String,Object>) app.menu.get(i))
									.get("menuRefCode").equals("SDATA")) {
								foundSdataMenuCode = true;
								foundSdataMenuCodeIndex = i;
							}
						}

						if(foundSdataMenuCode)
							app.menu.remove(foundSdataMenuCodeIndex);
						
						
						
						// a new menu has come down so flush the lot.
						ImageLoader loader = new ImageLoader(app,
								110);
						// Only the current profile's stored home screenshot is deleted. The
						// ImageLoader is built here just for this call.
						loader.deleteHomeScreenShot(app.profileId);

						// The menu stamp is stored after the menu is rebuilt, so the next request
						// reports the version now held.
						if (personDetails.get("menuUpd") != null)
							app.startupData.put("menuLastUpdated",
									(String) personDetails.get("menuUpd"));
					} else {
						// When the reply has no menu, the old menu stays and app.menu is only made
						// non-null.
						if (app.menu == null)
							app.menu = new ArrayList<Object>();
					}
					
					// The distance setting is written both to the app defaults and to startupData.
					if (personDetails.get("distanceSetting") != null) {
						app.defaults.put("distanceSetting",
										personDetails.get("distanceSetting"));
						app.startupData.put("distanceSetting",(String) personDetails.get("distanceSetting"));
					}
	

					// Home page news follows the same shape rules as the menu: a single map is
					// unwrapped through homePageNewsItem, and a list is copied item by item into
					// the reused app.hpNews.
					if (personDetails.get("homePageNews") != null) {
						if (app.hpNews == null) {
							app.hpNews = new ArrayList<Object>();
						} else {
							app.hpNews.clear();
						}
	
						if (personDetails.get("homePageNews") instanceof HashMap) {
							app.hpNews.add(((HashMap<String,Object>) personDetails
									.get("homePageNews")).get("homePageNewsItem"));
						} else if (personDetails.get("homePageNews") instanceof ArrayList) {
							for (int i = 0; i < ((ArrayList<Object>) personDetails
									.get("homePageNews")).size(); i++) {
								app.hpNews
										.add(((ArrayList<Object>) personDetails
												.get("homePageNews")).get(i));
							}
	
						}
						if (personDetails.get("hpNewsUpd") != null)
							app.startupData.put("hpNewsLastUpdated",
									(String) personDetails.get("hpNewsUpd"));
	
					} else {
						if (app.hpNews == null)
							app.hpNews = new ArrayList<Object>();
					}
					
					// Force upgrade and force logout are written on every processed reply. An
					// absent key still overwrites the stored flag with whatever parseBool returns
					// for it.
					SharedPreferences cmPrefs = app.getSharedPreferences(
							"cmPrefs", Context.MODE_PRIVATE);
					BooleanParser booleanParser = BooleanParser.INSTANCE;
					boolean forceUpgrade = booleanParser.parseBool(personDetails, "forceUpgrade");
					boolean forceLogout = booleanParser.parseBool(personDetails, FORCE_LOGOUT);
					// This editor is reused later for webHost and for the address cleanup. It is
					// applied again at the end, so those later edits are written as well.
					SharedPreferences.Editor editor = cmPrefs.edit();
					editor.putBoolean("forceUpgrade", forceUpgrade);
					editor.putBoolean(FORCE_LOGOUT, forceLogout);
					
					editor.apply();

					// The adverts list is rebuilt the same way as the menu. adRotate sets
					// isAdvRotate, but only when an adverts block is present, so a reply without
					// adverts keeps the previous rotation setting.
					if (personDetails.get("adverts") != null) {
						if (app.adverts == null) {
							app.adverts = new ArrayList<Object>();
						} else {
							app.adverts.clear();
						}
	
						if (personDetails.get("adverts") instanceof HashMap) {
							app.adverts.add(((HashMap<String,Object>) personDetails
									.get("adverts")).get("advert"));
						} else if (personDetails.get("adverts") instanceof ArrayList) {
							for (int i = 0; i < ((ArrayList<Object>) personDetails
									.get("adverts")).size(); i++) {
								app.adverts
										.add(((ArrayList<Object>) personDetails
												.get("adverts")).get(i));
							}
	
						}
	
						if (personDetails.get("advertsUpd") != null)
							app.startupData.put("advertsLastUpdated",
									(String) personDetails.get("advertsUpd"));
	
						if (personDetails.get("adRotate") != null) {
							app.startupData.put("adRotate",
									(String) personDetails.get("adRotate"));
							app.isAdvRotate = true;
						} else {
							app.isAdvRotate = false;
						}
	
						if (personDetails.get("adRandom") != null)
							app.startupData.put("adRandom",
									(String) personDetails.get("adRandom"));
	
						if (personDetails.get("adRssDuration") != null)
							app.startupData.put("adRssDuration",
									(String) personDetails.get("adRssDuration"));
	
	
					} else {
						if (app.adverts == null)
							app.adverts = new ArrayList<Object>();
					}
					
					// Unlike the menu, a list reply is assigned directly, so app.webUIComponents
					// refers to the reply's own list. A single map is wrapped in a new one-item
					// list, and any other type gives an empty list.
					if (personDetails.get("webUIComponents") != null) {
						if (personDetails.get("webUIComponents") instanceof HashMap) {
							ArrayList<Object> webUIComponentsAL = new ArrayList<Object>();

							webUIComponentsAL.add(((HashMap<String,Object>) personDetails.get("webUIComponents")).get("webUIComponent"));

							app.webUIComponents = webUIComponentsAL;
						} else if (personDetails.get("webUIComponents") instanceof ArrayList) {
							app.webUIComponents = (ArrayList<Object>) personDetails.get("webUIComponents");
						} else {
							app.webUIComponents = new ArrayList<Object>();
						}
						
						// A new webUILastUpdated stamp also calls deleteAllAEK on the database
						// helper, in the same step that stores the stamp.
						if (personDetails.get("webUILastUpdated") != null) {
							app.startupData.put("webUILastUpdated",(String) personDetails.get("webUILastUpdated"));
							app.dh.deleteAllAEK();
						}
					}
					
					// A trailing slash is stripped. For host/, length 5, indexOf of a slash from
					// index 4 gives 4, so substring(0, 4) leaves host. An empty string is stored
					// unchanged. The value goes both into startupData and into cmPrefs.
					if (personDetails.get("webHost") != null){
						String newHost = (String)personDetails.get("webHost");
						if (newHost.length()>0 && newHost.indexOf("/",newHost.length()-1)==newHost.length()-1) {
							newHost = newHost.substring(0,newHost.length()-1);
						}
						app.startupData.put("webHost", newHost);
						editor.putString("webHost", newHost);
						editor.apply();
					}								
					
					if (personDetails.get("aboutMenuCode") != null)
						app.startupData.put("aboutMenu",(String) personDetails.get("aboutMenuCode"));
					
					// Suggestions are grouped by menu code. The profile's stored suggestions are
					// deleted only when there is more than one group, or a single group that is a
					// map. A lone non-map entry leaves the table as it is, and the loop then skips
					// it.
					if (personDetails.get("searchSuggestions") != null) {
						ArrayList<Object> wsSuggestionsMenuCodeAL = null;
						if (personDetails.get("searchSuggestions") instanceof HashMap) {
							wsSuggestionsMenuCodeAL = new ArrayList<Object>();
							wsSuggestionsMenuCodeAL.add(((HashMap<String,Object>) personDetails.get("searchSuggestions")).get("suggestionsMenuCode"));
						} else if (personDetails.get("searchSuggestions") instanceof ArrayList) {
							wsSuggestionsMenuCodeAL = (ArrayList<Object>) personDetails.get("searchSuggestions");
						} else {
							wsSuggestionsMenuCodeAL = new ArrayList<Object>();
						}
					
						if(wsSuggestionsMenuCodeAL.size() > 0){

							if(wsSuggestionsMenuCodeAL.size() > 1 || (wsSuggestionsMenuCodeAL.get(0) instanceof HashMap<?,?>))
								app.dh.deleteWSSearchSuggestions(app.profileId);
							

							for (int z = 0; z < wsSuggestionsMenuCodeAL.size(); z++) {
								if((wsSuggestionsMenuCodeAL.get(z) instanceof HashMap<?,?>)){
									HashMap<String,Object> suggestionObj = ((HashMap<String,Object>) wsSuggestionsMenuCodeAL.get(z));
									// A missing or empty menuCode stores that group's suggestions
									// under the empty menu code.
									String wsSuggestionsMenuCode = "";
									if(suggestionObj.containsKey("menuCode") && !"".equals(suggestionObj.get("menuCode"))){
										wsSuggestionsMenuCode = (String) suggestionObj.get("menuCode");
									}
									if(suggestionObj.containsKey("suggestions")){
										ArrayList<Object> suggestionsAL = new ArrayList<Object>();
										if (suggestionObj.get("suggestions") instanceof HashMap) {
											suggestionsAL.add(((HashMap<String,Object>) suggestionObj.get("suggestions")).get("suggestion"));
										} else if (suggestionObj.get("suggestions") instanceof ArrayList) {
											suggestionsAL = (ArrayList<Object>) suggestionObj.get("suggestions");
										}

										// The unchecked cast treats every suggestion as a String,
										// and a group with no suggestions inserts nothing.
										if(suggestionsAL.size() > 0)
											app.dh.insertWSSearchSuggestions(app.profileId, wsSuggestionsMenuCode, (ArrayList<String>) (ArrayList<?>) suggestionsAL);
									}
								}		
							}
						}
					} 
					
					// The toolbar stamp is copied here whenever it is present, and again below
					// when a toolbar block arrives with it.
					if (personDetails.get("webUIToolbarLastUpdated") != null)
						app.startupData.put("webUIToolbarLastUpdated",(String) personDetails.get("webUIToolbarLastUpdated"));
					

					// The server's maps stamp is saved as latestMapsLastUpdated, leaving
					// mapsLastUpdated, the value sent in requests, unchanged here. The location
					// update service starts only when auto-update is allowed or forced and the new
					// stamp parses to a later time. A new stamp one day after the old one starts
					// it; equal stamps, or a stamp that fails to parse, do not.
					if (personDetails.get("mapsUpd") != null) {
						app.startupData.put("latestMapsLastUpdated",(String) personDetails.get("mapsUpd"));
						if (app.shouldAutoUpdate(activity) || shouldForceAutoUpdate) {
							if (app.startupData.get("latestMapsLastUpdated") != null
									&& app.startupData.get("mapsLastUpdated") != null) {
								Calendar mapsUpdOld = DateHelper
										.getCalFromString(app.startupData
												.get("mapsLastUpdated"));
								Calendar mapsUpdNew = DateHelper
										.getCalFromString(app.startupData
												.get("latestMapsLastUpdated"));
								if (mapsUpdOld != null
										&& mapsUpdNew != null
										&& mapsUpdNew.getTimeInMillis() > mapsUpdOld
												.getTimeInMillis())
									app.startLocationUpdateService();
							}
						}
					}
	
					// Locations use the same latest-versus-stored comparison as maps and start the
					// same location update service.
					if (personDetails.get("locationsLastUpdated") != null) {
						app.startupData.put("latestLocationsLastUpdated",(String) personDetails.get("locationsLastUpdated"));
						if (app.shouldAutoUpdate(activity) || shouldForceAutoUpdate) {
							if (app.startupData.get("latestLocationsLastUpdated") != null
									&& app.startupData.get("locationsLastUpdated") != null) {
								Calendar locUpdOld = DateHelper
										.getCalFromString(app.startupData.get("locationsLastUpdated"));
								Calendar locUpdNew = DateHelper
										.getCalFromString(app.startupData.get("latestLocationsLastUpdated"));
								if (locUpdOld != null && locUpdNew != null 
										&& locUpdNew.getTimeInMillis() > locUpdOld.getTimeInMillis())
									app.startLocationUpdateService();
							}
						}
					}
					
					// Unlike maps, this starts on every processed reply where auto-update is
					// allowed. It makes no stamp check and ignores shouldForceAutoUpdate.
					if (app.shouldAutoUpdate(activity)) {
						//resync ALL reportit categories / subjects / custom forms
						app.startReportItUpdateService();
					}
					
					// When syncPocketGuide is Y, a later stamp alone starts the pocket guide
					// service. Otherwise the same comparison applies only when auto-update is
					// allowed or forced.
					if (personDetails.get("pocketGuideLastUpdated") != null) {
						app.startupData.put("latestPocketGuideLastUpdated",(String) personDetails.get("pocketGuideLastUpdated"));
						if(personDetails.get("syncPocketGuide") != null && "Y".equals((String) personDetails.get("syncPocketGuide"))){
							if (app.startupData.get("latestPocketGuideLastUpdated") != null
									&& app.startupData.get("pocketGuideLastUpdated") != null) {
								Calendar mapsUpdOld = DateHelper.getCalFromString(app.startupData.get("pocketGuideLastUpdated"));
								Calendar mapsUpdNew = DateHelper.getCalFromString(app.startupData.get("latestPocketGuideLastUpdated"));
								if (mapsUpdOld != null && mapsUpdNew != null && mapsUpdNew.getTimeInMillis() > mapsUpdOld.getTimeInMillis()) {
									app.startPocketGuideUpdateService();
								}
							}							
						}else if (app.shouldAutoUpdate(activity) || shouldForceAutoUpdate) {
							if (app.startupData.get("latestPocketGuideLastUpdated") != null
									&& app.startupData.get("pocketGuideLastUpdated") != null) {
								Calendar mapsUpdOld = DateHelper.getCalFromString(app.startupData
										.get("pocketGuideLastUpdated"));
								Calendar mapsUpdNew = DateHelper.getCalFromString(app.startupData
												.get("latestPocketGuideLastUpdated"));
								if (mapsUpdOld != null && mapsUpdNew != null && mapsUpdNew.getTimeInMillis() > mapsUpdOld
												.getTimeInMillis())
									app.startPocketGuideUpdateService();
							}
						}
					}
	
					// The toolbar list follows the same shape rules as the web UI components: it
					// is assigned directly when it is a list, wrapped when it is a map, and
					// otherwise empty.
					if (personDetails.get("webUIToolBar") != null) {
						if (personDetails.get("webUIToolBar") instanceof HashMap) {
							ArrayList<Object> webUIToolbarsAL = new ArrayList<Object>();

							webUIToolbarsAL.add(((HashMap<String,Object>) personDetails.get("webUIToolBar")).get("toolBar"));

							app.webUIToolbars = webUIToolbarsAL;
						} else if (personDetails.get("webUIToolBar") instanceof ArrayList) {
							app.webUIToolbars = (ArrayList<Object>) personDetails.get("webUIToolBar");
						} else {
							app.webUIToolbars = new ArrayList<Object>();
						}
						
						if (personDetails.get("webUIToolbarLastUpdated") != null)
							app.startupData.put("webUIToolbarLastUpdated",(String) personDetails.get("webUIToolbarLastUpdated"));
						
					}
					
					// Feeds replace app.feeds under the same shape rules. Their stamp, feedsUpd,
					// is stored as rssLastUpdated, the element the request sends for feeds.
					if (personDetails.get("feeds") != null) {
						if (personDetails.get("feeds") instanceof HashMap) {
							ArrayList<Object> feedsAL = new ArrayList<Object>();

							feedsAL.add(((HashMap<String,Object>) personDetails.get("feeds")).get("feed"));

							app.feeds = feedsAL;
						} else if (personDetails.get("feeds") instanceof ArrayList) {
							app.feeds = (ArrayList<Object>) personDetails.get("feeds");
						} else {
							app.feeds = new ArrayList<Object>();
						}
						if (personDetails.get("feedsUpd") != null)
							app.startupData.put("rssLastUpdated",
									(String) personDetails.get("feedsUpd"));
	
					}
	
					// Resources go into latestResources, which is reused and cleared. A non-empty
					// list there later decides whether the background getResources thread starts.
					if (personDetails.get("resources") != null) {
						if (app.latestResources == null) {
							app.latestResources = new ArrayList<Object>();
						} else {
							app.latestResources.clear();
						}
	
						if (personDetails.get("resources") instanceof HashMap) {
							app.latestResources.add(((HashMap<String,Object>) personDetails
									.get("resources")).get("resource"));
						} else if (personDetails.get("resources") instanceof ArrayList) {
							for (int i = 0; i < ((ArrayList<Object>) personDetails
									.get("resources")).size(); i++) {
								app.latestResources
										.add(((ArrayList<Object>) personDetails
												.get("resources")).get(i));
							}
	
						}
	
						if (personDetails.get("resourcesLastUpd") != null)
							app.startupData.put("resourcesLastUpdated",(String) personDetails.get("resourcesLastUpd"));
					}
	
					// The raw HashMap cast lets map values be stored in startupData, whose other
					// entries are read as strings. The stamp is saved even when web2Data is not a
					// map.
					if (personDetails.get("web2DataLastUpdated") != null) {
						if (personDetails.get("web2Data") instanceof HashMap) {
							if (((HashMap<String,Object>) personDetails.get("web2Data"))
									.get("web2Data") != null)
								((HashMap) app.startupData).put("web2Data",
										((HashMap<String,Object>) personDetails.get("web2Data"))
												.get("web2Data"));
							if (((HashMap<String,Object>) personDetails.get("web2Data"))
									.get("tileStyle") != null)
								((HashMap) app.startupData).put("tileStyle",
										((HashMap<String,Object>) personDetails.get("web2Data"))
												.get("tileStyle"));
						}
	
						app.startupData.put("web2DataLastUpdated",(String) personDetails.get("web2DataLastUpdated"));
					}

					// A profileWeb2Data map yields its web2Data and tileStyle entries. Any other
					// value is stored as a string under profileWeb2Data, including null when it is
					// absent.
					if (personDetails.get("web2ProfileDataLastUpdated") != null) {
						if (personDetails.get("profileWeb2Data") instanceof HashMap) {
							if (((HashMap<String,Object>) personDetails.get("profileWeb2Data"))
									.get("web2Data") != null)
								((HashMap) app.startupData).put("profileWeb2Data", ((HashMap<String,Object>) personDetails.get("profileWeb2Data"))
												.get("web2Data"));
							if (((HashMap<String,Object>) personDetails.get("profileWeb2Data"))
									.get("tileStyle") != null){
								((HashMap) app.startupData).put("profileTileStyle",((HashMap<String,Object>) personDetails.get("profileWeb2Data")).get("tileStyle"));
							}
						}else{
							app.startupData.put("profileWeb2Data",((String) personDetails.get("profileWeb2Data")));
						}

						app.startupData.put("web2ProfileDataLastUpdated",(String) personDetails.get("web2ProfileDataLastUpdated"));
					}
					
					// Each v3 image and its stamp are saved only when that image is present. A
					// stamp that arrives without its image is ignored.
					if(personDetails.get("v3Images") != null){
						HashMap<String,Object> v3Images = ((HashMap<String,Object>) personDetails.get("v3Images"));
						if(v3Images.get("v3Bground") != null){
							app.startupData.put("v3BGroundImage", (String) v3Images.get("v3Bground"));
							if(personDetails.get("v3BGroundImageUpd") != null)
								app.startupData.put("v3BGroundImageLastUpdated", (String) personDetails.get("v3BGroundImageUpd"));
						}
						
						if(v3Images.get("v3Grid") != null){
							app.startupData.put("v3GridImage", (String) v3Images.get("v3Grid"));
	
							if(personDetails.get("v3GridImageUpd") != null)
								app.startupData.put("v3GridImageLastUpdated", (String) personDetails.get("v3GridImageUpd"));
						}
						
						if(v3Images.get("v3List") != null){
							app.startupData.put("v3ListImage", (String) v3Images.get("v3List"));
							if(personDetails.get("v3ListImageUpd") != null)
								app.startupData.put("v3ListImageLastUpdated", (String) personDetails.get("v3ListImageUpd"));
						}
						
						if(v3Images.get("v3Header") != null){
							app.startupData.put("v3HeaderImage", (String) v3Images.get("v3Header"));
							if(personDetails.get("v3HeaderImageUpd") != null)
								app.startupData.put("v3HeaderImageLastUpdated", (String) personDetails.get("v3HeaderImageUpd"));
						}
						
						if(v3Images.get("v3HeaderLogo") != null){
							app.startupData.put("v3HeaderLogoImage", (String) v3Images.get("v3HeaderLogo"));
	
							if(personDetails.get("v3HeaderLogoImageUpd") != null)
								app.startupData.put("v3HeaderLogoImageLastUpdated", (String) personDetails.get("v3HeaderLogoImageUpd"));
						}
					}
					
					// Valid values are a full replace, and only a list triggers it. A single map
					// value is ignored and leaves the table as it was.
					if(personDetails.get("validValues") != null && personDetails.get("validValues") instanceof ArrayList){
						//wipe all data and insert new - full sync
						app.dh.deleteValidValueTable();
						ArrayList<Object> validValuesAL = (ArrayList<Object>) personDetails.get("validValues");
						for (int a=0; a<validValuesAL.size();a++){
							HashMap<String,Object> validValuesItem = (HashMap<String,Object>) validValuesAL.get(a);
							String valueName = (String) validValuesItem.get("content");
							String valueCode = (String) validValuesItem.get("valueCode");
							String valueID = (String) validValuesItem.get("valueId");
							String valueType = (String) validValuesItem.get("valueType");
							app.dh.insertValidValue(valueName, valueCode, valueID, valueType);
						}
					}
	
					// Services are stored per profile under the key of an underscore plus the
					// profile id. A single map is unwrapped through uitem, and any other non-list
					// value stores an empty list.
					if (personDetails.get("services") != null) {
						if (personDetails.get("services") instanceof HashMap) {
							ArrayList<Object> serviceItemAL = new ArrayList<Object>();
							serviceItemAL.add(((HashMap<String,Object>) personDetails
									.get("services")).get("uitem"));
							app.profileServices.put("_" + app.profileId,
									serviceItemAL);
						} else if (personDetails.get("services") instanceof ArrayList) {
							app.profileServices.put("_" + app.profileId,
									(ArrayList<Object>) personDetails
											.get("services"));
						} else {
							app.profileServices.put("_" + app.profileId,
									new ArrayList<Object>());
						}
	
						// Every profile's service list is normalised here, not only the current
						// one. Any item whose sitems is a map has it replaced by a one-item list
						// of its sitem, so readers can always treat sitems as a list.
						if (app.profileServices != null) {
							Iterator<String> iter = app.profileServices.keySet()
									.iterator();
							while (iter.hasNext()) {
								ArrayList<Object> servicesAL = ((ArrayList<Object>)
												app.profileServices.get(iter
														.next()));
								if (servicesAL != null) {
									for (int g = 0; g < servicesAL.size(); g++) {
	
										if (((HashMap<String,Object>) servicesAL
												.get(g)).get("sitems") instanceof HashMap) {
											ArrayList<Object> itemsAL = new ArrayList<Object>();
	
											itemsAL.add(((HashMap<String,Object>) ((HashMap<String,Object>) servicesAL
																	.get(g))
																	.get("sitems"))
																	.get("sitem"));
											((HashMap<String,Object>) servicesAL.get(g))
													.put("sitems", itemsAL);
	
										}
									}
								}
							}
						}
	
						// A services stamp that differs from the stored one, or arrives with none
						// stored, marks the timetable calendar views stale before it is saved. An
						// identical stamp leaves them alone.
						if (personDetails.get("servicesUpd") != null) {
							String newValueServicesUpdated = (String) personDetails.get("servicesUpd");
							if(app.startupData.containsKey("servicesLastUpdated")){
								String oldValueServicesUpdated = app.startupData.get("servicesLastUpdated");
								if(!oldValueServicesUpdated.equals(newValueServicesUpdated)){
									// mark all the calendar timetable views as stale
									TTStateManager.INSTANCE.markCalendarViewsStale();
								}
							} else {
								TTStateManager.INSTANCE.markCalendarViewsStale();
							}
							app.startupData.put("servicesLastUpdated", newValueServicesUpdated);
						}
					}

					// The notification stamp only advances when updateAlerts reports success.
					// After a failure the old stamp is sent again next time, and the alert count
					// and listener are not touched.
					if (personDetails.get("notificationUpd") != null) {
						if(app.updateAlerts()){
							app.startupData.put("notificationLastUpdated",(String) personDetails.get("notificationUpd"));
							app.doRefreshUpdateAlertsCount();
							if(app.mAlertUpdateListener != null){
								app.mAlertUpdateListener.onAlertUpdate();
							}
						}
					}

					if(personDetails.get("receiveAlerts") != null)
						app.startupData.put("receiveAlerts", (String) personDetails.get("receiveAlerts"));
					
					// The reply key receiveAlertMsg is stored under the different key
					// receiveAlertsMessage.
					if(personDetails.get("receiveAlertMsg") != null)
						app.startupData.put("receiveAlertsMessage", (String) personDetails.get("receiveAlertMsg"));
					
					// Records whether a role-syncing thread was started from this reply. Together
					// with the checks below, at most one of the profiles-and-roles or syncRoles
					// threads is started per call.
					boolean rolesSyncStarted = false;
					if (personDetails.get("profilesLastUpdated") != null) {
						// check if need to resync profiles
						String newProfilesTime = (String) personDetails.get("profilesLastUpdated");
						// The first profiles stamp seen is only recorded. A later stamp replaces
						// the stored one before a getProfiles thread starts. That thread also
						// reloads roles when the reply carries roleLastUpdated, and otherwise
						// reloads only profiles.
						if(app.profilesLastUpdated == null || app.profilesLastUpdated.equals("")){
							app.profilesLastUpdated = newProfilesTime;
						} else {

							Calendar oldProfilesDate = DateHelper.getCalFromString(app.profilesLastUpdated);
							Calendar newProfilesDate = DateHelper.getCalFromString(newProfilesTime);

							if (newProfilesDate.getTimeInMillis() > oldProfilesDate.getTimeInMillis()) {
								

								Runnable r = null;
								if (personDetails.get("roleLastUpdated") != null) {
									r = new Runnable() {
										public void run() {
											app.doGetListProfilesAndRoles(
													activity,
													shouldForceUpdateRoles);
										}
									};

									rolesSyncStarted = true;
								} else {
									r = new Runnable() {
										public void run() {
											app.doGetListProfiles(activity);
										}
									};
								}

								app.profilesLastUpdated = newProfilesTime;
								Thread t = new Thread(null, r,
										"getProfiles");
								t.start();
							}
						}
					}
	
					// Position actions are fetched on their own thread. positionActionLastUpdated
					// is saved only after the actions are inserted, so an empty or failed fetch
					// keeps the old stamp and the fetch is retried on the next startup. The thread
					// starts when no stamp is stored or the new one is later.
					if(personDetails.get("positionActionsLastUpdated")!=null){
						final String newPositionActionTime = (String) personDetails.get("positionActionsLastUpdated");
						Runnable posActionRunnable = new Runnable() {
							public void run() {
								ArrayList<Object> positionActions = new ArrayList<Object>();
								HashMap<String,Object> actionItems = 
										cmApp.doGetActions(app,"",true);
								if(actionItems != null && actionItems.containsKey("positionActionResponse") && actionItems.get("positionActionResponse") != null){
									HashMap<String,Object> positionActionResponse = (HashMap<String,Object>) actionItems.get("positionActionResponse");
									if(positionActionResponse.containsKey("positionActions") && positionActionResponse.get("positionActions") != null){
										if (positionActionResponse.get("positionActions") instanceof ArrayList<?>) {
											positionActions = (ArrayList<Object>) positionActionResponse.get("positionActions");
										} else if (positionActionResponse.get("positionActions") instanceof HashMap<?,?>) {
											// A single action map is unwrapped through paitem into
											// a one-item list before the insert.
											positionActions.add((HashMap<String,Object>) ((HashMap<String,Object>) positionActionResponse.get("positionActions")).get("paitem"));
										}

										app.dh.insertPositionAction(app.profileId,(ArrayList<HashMap<String,Object>>) (ArrayList<?>) positionActions);
										app.startupData.put("positionActionLastUpdated",newPositionActionTime);
									}
								}
							}
						};
						
						if(app.startupData.containsKey("positionActionLastUpdated") && 
								app.startupData.get("positionActionLastUpdated") != null && 
								!"".equals(app.startupData.get("positionActionLastUpdated"))){
							//compare the dates to see if the actions need fetching again
							Calendar oldPositionDate = DateHelper.getCalFromString(app.startupData.get("positionActionLastUpdated"));
							Calendar newPositionDate = DateHelper.getCalFromString(newPositionActionTime);
							
							
							if(newPositionDate.getTimeInMillis() > oldPositionDate.getTimeInMillis()){
								Thread t = new Thread(posActionRunnable);
								t.start();
							}
						}else{
							Thread t = new Thread(posActionRunnable);
							t.start();
						}
					}
					
					// A role stamp that differs from the stored one marks calendar views stale.
					// The stamp is stored even when the profiles thread already covers roles. Only
					// when no role sync has started yet does this start a syncRoles thread.
					if (personDetails.get("roleLastUpdated") != null) {
						String newRoleLastUpdated = (String) personDetails.get("roleLastUpdated");
						if(!app.rolesLastUpdated.equals(newRoleLastUpdated)){
							// mark all the calendar timetable views as stale
							TTStateManager.INSTANCE.markCalendarViewsStale();
						}
						app.rolesLastUpdated = newRoleLastUpdated;
						if ( !rolesSyncStarted){
							rolesSyncStarted = true;
							Runnable r = new Runnable() {
								public void run() {
									app.syncRoles(activity,shouldForceUpdateRoles);
								}
							};
	
							Thread t = new Thread(null, r, "syncRoles");
							t.start();
						}
					}
					
					
					// if no role sync was started above but the roles failed to load
					// last time and a reload is requested, start role sync again
					if ( !rolesSyncStarted 
							&& app.startupData.containsKey("rolesLoadFailed")
							&& Boolean.valueOf(app.startupData.get("rolesLoadFailed"))
							&& shouldForceUpdateRoles 
							){
						// rolesLoadFailed is read through Boolean.valueOf, so only the string
						// true, in any case, counts. This path also requires
						// shouldForceUpdateRoles to be set.
						rolesSyncStarted = true;
						Runnable r = new Runnable() {
							public void run() {
								app.syncRoles(activity,shouldForceUpdateRoles);
							}
						};

						Thread t = new Thread(null, r, "syncRoles");
						t.start();
					}
					
					// Each colour or image key is copied only when present, so an omitted key
					// keeps its earlier value. The reply's alertTextColor is stored under
					// alertCountTextColor.
					if (personDetails.get("homepageColors") != null) {

						HashMap<String,Object> homepageColors = (HashMap<String,Object>) personDetails
								.get("homepageColors");

						if (homepageColors.get("headerBackgroundStartColor") != null)
							app.startupData.put("headerBackgroundStartColor",(String) homepageColors.get("headerBackgroundStartColor"));
						
						if (homepageColors.get("headerBackgroundMidColor") != null)
							app.startupData.put("headerBackgroundMidColor",(String) homepageColors.get("headerBackgroundMidColor"));

						if (homepageColors.get("headerBackgroundEndColor") != null)
							app.startupData.put("headerBackgroundEndColor",(String) homepageColors.get("headerBackgroundEndColor"));

						if (homepageColors.get("headerBackgroundDirection") != null)
							app.startupData.put("headerBackgroundDirection",(String) homepageColors.get("headerBackgroundDirection"));

						if (homepageColors.get("headerBannerSepColor") != null)
							app.startupData.put("headerBannerSepColor",(String) homepageColors.get("headerBannerSepColor"));
						if (homepageColors.get("feedIndicatorColor") != null)
							app.startupData.put("feedIndicatorColor",(String) homepageColors.get("feedIndicatorColor"));
						if (homepageColors.get("tileSepColor") != null)
							app.startupData.put("tileSepColor",(String) homepageColors.get("tileSepColor"));
						if (homepageColors.get("alertTextColor") != null)
							app.startupData.put("alertCountTextColor",(String) homepageColors.get("alertTextColor"));

						if (homepageColors.get("menuButtonStartColor") != null)
							app.startupData.put("menuButtonStartColor",(String) homepageColors.get("menuButtonStartColor"));

						if (homepageColors.get("menuButtonMidColor") != null)
							app.startupData.put("menuButtonMidColor",(String) homepageColors.get("menuButtonMidColor"));

						if (homepageColors.get("menuButtonEndColor") != null)
							app.startupData.put("menuButtonEndColor",(String) homepageColors.get("menuButtonEndColor"));
						
						if (homepageColors.get("menuButtonDirection") != null)
							app.startupData.put("menuButtonDirection",(String) homepageColors.get("menuButtonDirection"));						

						if (homepageColors.get("backImage") != null)
							app.startupData.put("backImage",(String) homepageColors.get("backImage"));

						if (homepageColors.get("recentsImage") != null)
							app.startupData.put("recentsImage",(String) homepageColors.get("recentsImage"));

						if (homepageColors.get("headerLogoImage") != null)
							app.startupData.put("headerLogoImage",(String) homepageColors.get("headerLogoImage"));

						if (homepageColors.get("headerTextColor") != null)
							app.startupData.put("headerTextColor",(String) homepageColors.get("headerTextColor"));

						if (homepageColors.get("menuButtonTextColor") != null)
							app.startupData.put("menuButtonTextColor",(String) homepageColors.get("menuButtonTextColor"));

						//sub header
						if (homepageColors.get("subHeaderStartColor") != null)
							app.startupData.put("subHeaderStartColor",(String) homepageColors.get("subHeaderStartColor"));

						if (homepageColors.get("subHeaderMidColor") != null)
							app.startupData.put("subHeaderMidColor",(String) homepageColors.get("subHeaderMidColor"));

						if (homepageColors.get("subHeaderEndColor") != null)
							app.startupData.put("subHeaderEndColor",(String) homepageColors.get("subHeaderEndColor"));
						
						if (homepageColors.get("subHeaderDirection") != null)
							app.startupData.put("subHeaderDirection",(String) homepageColors.get("subHeaderDirection"));						

						if (homepageColors.get("subHeaderTextColor") != null)
							app.startupData.put("subHeaderTextColor",(String) homepageColors.get("subHeaderTextColor"));
						
						
						if (homepageColors.get("searchImage") != null)
							app.startupData.put("searchImage",(String) homepageColors.get("searchImage"));
						
						if (homepageColors.get("iosColor") != null)
							app.startupData.put("iosColor",(String) homepageColors.get("iosColor"));
						


					}
					
					
					// When the new homepage code stamp is later than the stored one, the web view
					// cache is cleared and a FragmentHolder host refreshes its home view before
					// the stamp is saved. An equal or earlier stamp changes nothing, and the first
					// stamp seen is only saved.
					if (personDetails.get("homepageCodeLastUpdated") != null) { 
						
						String hpLastUpdated = (String)personDetails.get("homepageCodeLastUpdated");
						if(app.startupData.get("homepageCodeLastUpdated") != null){
							String currentHpLastUpdated = app.startupData.get("homepageCodeLastUpdated");
							Calendar hpCodeUpdatedDate = DateHelper.getCalFromString(hpLastUpdated);
							Calendar currentHpCodeUpdatedDate = DateHelper.getCalFromString(currentHpLastUpdated);
							if(currentHpCodeUpdatedDate.before(hpCodeUpdatedDate)){
								HomeWeb.clearWebViewCache(app.getApplicationContext().getCacheDir().getAbsolutePath());
								if(activity instanceof FragmentHolder){
									FragmentHolder fh = (FragmentHolder) activity;
									fh.refreshHomeViewFragment();
								}
								app.startupData.put("homepageCodeLastUpdated", hpLastUpdated);
							}
						}else{
							app.startupData.put("homepageCodeLastUpdated", hpLastUpdated);
						}
						
					}
					
					// The stored favourites stamp only ever moves forward. Whether to fetch is
					// decided in the background runnable below, which compares this stamp with
					// lastFavouritesUpdateDate.
					if (personDetails.get("favouritesLastUpdated") != null) { 
						
						String favLastUpdated = (String)personDetails.get("favouritesLastUpdated");
						Dbg.d("Fav","=====StartUp Respone :"+favLastUpdated);
						if(app.startupData.get("favouritesLastUpdated") != null){
							
							Calendar currentFavLastUpdatedDate = DateHelper.getCalFromString(app.startupData.get("favouritesLastUpdated"));
							Calendar favLastUpdatedDate = DateHelper.getCalFromString(favLastUpdated);
							
							if(currentFavLastUpdatedDate.before(favLastUpdatedDate)){
								app.startupData.put("favouritesLastUpdated", favLastUpdated);
					
							}
						}else{
							app.startupData.put("favouritesLastUpdated", favLastUpdated);
						}
						
					}
					
					// Without doNotRunNonAppQR in the reply, the stored flag is reset to N with an
					// empty message instead of being kept.
					if (personDetails.get("doNotRunNonAppQR") != null){
						String doNotRunNonAppQR = (String)personDetails.get("doNotRunNonAppQR");
						String doNotRunNonAppQRMsg = (String)personDetails.get("doNotRunNonAppQRMsg");
						app.startupData.put("doNotRunNonAppQR", doNotRunNonAppQR);
						app.startupData.put("doNotRunNonAppQRMsg", doNotRunNonAppQRMsg);
					}else {
						app.startupData.put("doNotRunNonAppQR", "N");
						app.startupData.put("doNotRunNonAppQRMsg", "");
					}
					
					//see if app.usertype is null or "" - if it is set it to G
					if(app.userType == null || app.userType.equals("")){
						app.userType = "G";
					}
					
					
					if (personDetails.get("isPushTTCheckin") != null){
						String isPushTTCheckin = (String)personDetails.get("isPushTTCheckin");
						app.startupData.put("isPushTTCheckin", isPushTTCheckin);						
					}
					
					
					// A present value is stored and beacon scanning is reset. An absent value
					// turns a stored Y into N and resets scanning. An absent value with no Y
					// stored does nothing.
					if (personDetails.get("iBeaconTouchpointsEnabled") != null){
						String iBeaconTouchpointsEnabled = (String)personDetails.get("iBeaconTouchpointsEnabled");
						app.startupData.put("iBeaconTouchpointsEnabled", iBeaconTouchpointsEnabled);
						app.resetBeaconScanning();
					} else if(app.startupData.containsKey("iBeaconTouchpointsEnabled") && app.startupData.get("iBeaconTouchpointsEnabled")!=null 
							&& app.startupData.get("iBeaconTouchpointsEnabled").equalsIgnoreCase("Y")){
						app.startupData.put("iBeaconTouchpointsEnabled", "N");
						app.resetBeaconScanning();
					}
					
					// The module settings stamp follows the same forward-only rule as favourites:
					// it is replaced only by a later date, or saved when none is stored.
					if (personDetails.get("moduleSettingsLastUpdated") != null) { 
						
						String moduleSettingsLastUpdated = (String)personDetails.get("moduleSettingsLastUpdated");
						Dbg.d("ModuleSetting","=====StartUp Respone :"+moduleSettingsLastUpdated);
						if(app.startupData.get("moduleSettingsLastUpdated") != null){
							
							Calendar currentModuleSettingsLastUpdatedDate = DateHelper.getCalFromString(app.startupData.get("moduleSettingsLastUpdated"));
							Calendar moduleSettingsUpdatedDate = DateHelper.getCalFromString(moduleSettingsLastUpdated);
							
							if(currentModuleSettingsLastUpdatedDate.before(moduleSettingsUpdatedDate)){
								app.startupData.put("moduleSettingsLastUpdated", moduleSettingsLastUpdated);
					
							}
						}else{
							app.startupData.put("moduleSettingsLastUpdated", moduleSettingsLastUpdated);
						}
						
					}
					
					// Any value other than Y turns biometrics off and also saves a new user
					// setting and a false authentication status. The values 1, 0 and 102 are
					// passed unchanged to BiometricActivity.
					if(personDetails.get("useBiometrics") != null){
						String biometrics = (String) personDetails.get("useBiometrics");
						if (biometrics.equals("Y")) {
							BiometricActivity.saveStartupBiometricSetting(app, 1);						
						}else{
							BiometricActivity.saveStartupBiometricSetting(app, 0);
							BiometricActivity.saveUserBiometricSetting(app, 102);
							BiometricActivity.saveUserAuthenticationStatus(app, false);
						}
					}					
					
					// The timeout is parsed as an integer, so 30 stores 30. A non-numeric value
					// falls into the catch and stores 0, as does an absent key.
					if(personDetails.get("biometricsTimeout") != null){
						int timeout = 0;
						String biometricsTimeout = (String) personDetails.get("biometricsTimeout");

						try {
							timeout = Integer.parseInt(biometricsTimeout);
							BiometricActivity.saveStartupBiometricTimeout(app, timeout);
						}catch (Exception e) {
							BiometricActivity.saveStartupBiometricTimeout(app, 0);	
						}
					} else {//Timeout isn't provided so reset back to 0
						BiometricActivity.saveStartupBiometricTimeout(app, 0);
					}
					
					// The module list uses the same shape rules, with a single map unwrapped
					// through module. The profile's settings are wiped only when at least one
					// module is listed, so an empty block keeps the old ones.
					if(personDetails.get("moduleSettings") != null){
						ArrayList<Object> moduleSettingsAL = new ArrayList<Object>();
						if (personDetails.get("moduleSettings") instanceof HashMap) {
							moduleSettingsAL.add(((HashMap<String,Object>) personDetails.get("moduleSettings")).get("module"));
						} else if (personDetails.get("moduleSettings") instanceof ArrayList) {
							moduleSettingsAL = (ArrayList<Object>) personDetails.get("moduleSettings");
						} else {
							moduleSettingsAL = new ArrayList<Object>();
						}
						boolean moduleAutoFlushChanged = false;
						// The old auto_flush value is read before the delete, because once the
						// settings are rewritten the previous value is gone and cannot be compared
						// with the incoming one.
						String oldAutoFlush = ModuleSettingHelper.getModuleSetting(app, app.profileId, "attendance", "auto_flush");
						if(moduleSettingsAL.size() > 0){
							ModuleSettingHelper.deleteModuleSetting(app, app.profileId);							
						}
						String moduleKey, settingKey, settingValue;
						for (int i=0; i<moduleSettingsAL.size();i++) {
							HashMap<String,Object> moduleSettingItem = (HashMap<String,Object>) moduleSettingsAL.get(i);
							moduleKey = (String)moduleSettingItem.get("key");
							ArrayList<Object> moduleSettingsElementAL = new ArrayList<Object>();
							if (moduleSettingItem.get("settings") instanceof HashMap) {
								moduleSettingsElementAL.add(((HashMap<String,Object>) moduleSettingItem.get("settings")).get("setting"));
							} else if (moduleSettingItem.get("settings") instanceof ArrayList) {
								moduleSettingsElementAL = (ArrayList<Object>) moduleSettingItem.get("settings");
							} else {
								moduleSettingsElementAL = new ArrayList<Object>();
							}
							for (int j=0; j<moduleSettingsElementAL.size();j++) {
								HashMap<String,Object> moduleSettingElItem = (HashMap<String,Object>) moduleSettingsElementAL.get(j);
								// auto_flush counts as changed when there was no old value, or
								// when the old date is before the incoming one. Every setting is
								// saved whether or not it changed.
								if ("attendance".equals(moduleKey) && "auto_flush".equals((String)moduleSettingElItem.get("key"))  && (
										oldAutoFlush == null || DateHelper.getCalFromString(oldAutoFlush).before(DateHelper.getCalFromString((String)moduleSettingElItem.get("value"))))
										) {
									moduleAutoFlushChanged = true;
								}
								settingKey = (String)moduleSettingElItem.get("key");
								settingValue = (String)moduleSettingElItem.get("value");
								
								ModuleSettingHelper.saveModuleSetting(app, app.profileId, moduleKey, settingKey, settingValue);
							}
						}
						// After a change, if auto_flush is still unset, the defaultLastUpdated
						// default is saved in its place. The auto check-in preference is then
						// rebuilt from auto_default.
						if (moduleAutoFlushChanged) {
						if (ModuleSettingHelper.getModuleSetting(app, app.profileId, "attendance", "auto_flush")==null) {
							// if the current module setting is null, persist the default
							String defaultLastUpdated = app.defaults.getProperty("defaultLastUpdated");
							ModuleSettingHelper.saveModuleSetting(app, app.profileId, "attendance", "auto_flush", defaultLastUpdated);
						}	
						applyAttendanceAutoCheckInPreference(app);
						}
					}

					// personalisationEnabled is false when the key is absent, and the config
					// string defaults to empty. setConfig is skipped while getUpdatePending is
					// true. The options menu is invalidated in either case.
					if(personDetails.get("personalisation") != null){
						HashMap<String,Object> personalisation = (HashMap<String,Object>) personDetails.get("personalisation");
						boolean personalisationEnabled = 
								personalisation.containsKey("personalisationEnabled") &&
										BooleanParser.INSTANCE.parseBool((String)personalisation.get("personalisationEnabled"));
						final String personalisationLastPersonalised = (String) personDetails.get("personalisationLastUpdated");
						String personalisationConfig = "";
						if (personalisation.containsKey("personConfigJson")) {
							personalisationConfig = (String)personalisation.get("personConfigJson");
						}

						PersonalizationConfigManager configManager = PersonalizationConfigManager.INSTANCE;
						if (!configManager.getUpdatePending()) {
							configManager.setConfig(personalisationConfig, personalisationEnabled,
									personalisationLastPersonalised, app);
						}
						activity.invalidateOptionsMenu();
					}
					
					if (personDetails.get("showBlendedViewInCalendar") != null) {
						app.startupData.put("showBlendedViewInCalendar",(String) personDetails.get("showBlendedViewInCalendar"));
					}

					// if reached this point and still a success
					app.doneStartup.put(app.getGroupIdFromProfileId(app.profileId), "Y");
					// Startup is marked done both for the profile's group and for the profile.
					// saveState then persists these flags together with the updated fields.
					app.profileDoneStartup.put(app.profileId, "Y");
					app.doneUpgrade = true;
					app.saveState();
					
					// The pocket guide service also starts when the profile has no pocket guide
					// items, whatever the stamps say.
					if (app.dh.getPGItemsCount(app.profileId) <= 0) {
						//if no pocket guide data currently exists for the profile, always run the update
						app.startPocketGuideUpdateService();
					}
	
					app.doRefreshUpdateDownloadCount();
					app.doRefreshUpdateAlertsCount();
					// Favourites are fetched in the background when either stamp is missing, or
					// when the last fetch date is before the server's favourites stamp. If either
					// stamp fails to parse, no fetch happens.
					Runnable r = new Runnable() {
						public void run() {
	
							
						String lastFavouritesUpdateDate =	app.startupData.get("lastFavouritesUpdateDate");
						String favouritesLastUpdated =	app.startupData.get("favouritesLastUpdated");
						String messag="Last:"+lastFavouritesUpdateDate+"==================FavLastUpdate:"+favouritesLastUpdated;
						Dbg.d("Fav",messag);
						
						boolean shouldFetchFavourties = false;
						
						if(lastFavouritesUpdateDate == null  || favouritesLastUpdated == null){
							shouldFetchFavourties = true;
						}
						else {
							Calendar lastFavouritesUpdateCal = DateHelper.getCalFromString(lastFavouritesUpdateDate);
							Calendar favouritesLastUpdatedCal = DateHelper.getCalFromString(favouritesLastUpdated);
							if(lastFavouritesUpdateCal != null  && favouritesLastUpdatedCal != null && lastFavouritesUpdateCal.before(favouritesLastUpdatedCal) ){
								shouldFetchFavourties = true;
							}	
							
						}
						
						if(shouldFetchFavourties){
							
							app.getFavourites(activity);
						}
						}
					};
					Thread t = new Thread(null, r, "getFavouritesBackground");
					t.start();
					
					// The resources thread starts only when the reply listed resources or an
					// update is forced. Inside the thread, the auto-update check is repeated
					// before getResources runs.
					if ((app.latestResources != null && app.latestResources.size() > 0 ) || 
							shouldForceAutoUpdate) {
						Runnable resR = new Runnable() {
							public void run() {
								if (app.shouldAutoUpdate(activity) ||
										shouldForceAutoUpdate) {
									app.getResources(activity);
								}
							}
						};
						Thread resT = new Thread(null, resR, "getResourcesBackground");
						resT.start();
					}
					
	
					// When no address is stored for the profile, the address held on the app is
					// copied into the database. The old _address, _propid and _postcode preference
					// keys are then removed, and the apply below writes that removal.
					if (app.profileId != null
							&& app.dh.getProfileAddress(app.profileId) == null) {
						// If no profile address set, import the previous one
						ProfileAddress addo = new ProfileAddress(app.profileId,
								app.getUserPropertyID(), app.email,
								app.getUserAddress(), app.getUserPostcode(),
								false, app.getUserPropertyCategory());
						app.dh.insertProfileAddress(addo);

						editor.remove("_address");
						editor.remove("_propid");
						editor.remove("_postcode");
					}
					// Applied on every success path, so any pending edits on this editor are
					// written even when no address was migrated.
					editor.apply();

					// The timetable is refreshed against the current time, and the accessibility
					// flag is set from the reply, even when that value is absent.
					TTMain.INSTANCE.timeTableStartupRefresh(app, Calendar.getInstance());
					cmApp.setAccessiblityEnabled((String) personDetails.get("androidAccessibilitySupport"));
					// The products table is cleared and refilled only when products is a map or a
					// list. Attendance data is enabled only when the stored ATTENDANCE product
					// reports the string true. Every other case, including a reply with no
					// products, disables and clears it.
					if(personDetails.get("products") != null) {
						
						new AttendanceV2SettingsManager();
						ProductsDataHelper productsDataHelper = new ProductsDataHelper(app);
						if (personDetails.get("products") instanceof HashMap) {
							app.dh.deleteProductsData();
							ArrayList<Object> productsList = new ArrayList<>();
							productsList.add((HashMap<String,Object>) personDetails.get("products"));

							ProductsXMLParser productList = new ProductsXMLParser(productsList);
							productsDataHelper.insertProductDetails(productList.getListOfProducts());

						} else if (personDetails.get("products") instanceof ArrayList) {
							app.dh.deleteProductsData();
							ProductsXMLParser productList = new ProductsXMLParser((ArrayList<Object>) personDetails.get("products"));
							productsDataHelper.insertProductDetails(productList.getListOfProducts());
						}
						
						ProductsDataModel productsModel = productsDataHelper.getProductDetailsByName("ATTENDANCE");
						if(productsModel != null){

							if (productsModel.getProductName().equals("ATTENDANCE")) {
								if (productsModel.isIsproductEnabled().equals("true")) {
									SharedPreferences productPrefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
									SharedPreferences.Editor prodIdEdit = productPrefs.edit();
									// The product name and instance id are saved in cmPrefs before
									// the attendance configuration is applied from the product's
									// config.
									prodIdEdit.putString("ATM2_PRODUCT_NAME", productsModel.getProductName());
									prodIdEdit.putString("ATM2_PRODUCT_ID", String.valueOf(productsModel.getProductInstanceId()));
									prodIdEdit.apply();

									
									AttendanceV2SettingsManager.setAttendanceV2Data(
											app, attendanceDataHelper, productsModel.getProductConfig());
								} else {
									//product is disabled
									AttendanceV2SettingsManager.disableAndClearAttendanceV2Data(app);
								}
							} else {
								//not the attendance product
								AttendanceV2SettingsManager.disableAndClearAttendanceV2Data(app);
							}
						} else {
							//ATM2 wasn't in the products list
							AttendanceV2SettingsManager.disableAndClearAttendanceV2Data(app);
						}
						
					} else {
						new AttendanceV2SettingsManager();
						//no products were included in the startup response
						AttendanceV2SettingsManager.disableAndClearAttendanceV2Data(app);
					}

					// Tile components are inserted without clearing the old ones first. A value
					// that is neither a map nor a list produces no parser, and nothing is stored.
					if (personDetails.get("tileComponents") != null) {
						TileComponentXMLParser tileXmlParser = null;
						if (personDetails.get("tileComponents") instanceof HashMap) {
							ArrayList<Object> tileComponentsAL = new ArrayList<>();
							tileComponentsAL.add((HashMap<String,Object>) personDetails.get("tileComponents"));
							tileXmlParser = new TileComponentXMLParser(tileComponentsAL,app);
						}else if (personDetails.get("tileComponents") instanceof ArrayList) {
							tileXmlParser =  new TileComponentXMLParser((ArrayList<Object>) personDetails.get("tileComponents"),app);
						}
						ArrayList<TileComponentDataModel> tileComponentsList = tileXmlParser != null ? tileXmlParser.getTileComponents() : null;
						if (tileComponentsList != null) {
							TileComponentDataHelper tileComponentDataHelper = new TileComponentDataHelper(app);
							tileComponentDataHelper.insertTileComponentItems(tileComponentsList);
						}
					}
			
					// A FragmentHolder host refreshes its web content and its force upgrade and
					// logout state last, after all flags and stamps have been written.
					if (activity instanceof FragmentHolder) {
						FragmentHolder fh = (FragmentHolder) activity;
						fh.refreshHomeViewFragmentWebContent();
						fh.refreshHomeViewFragmentForceUpgradeAndLogout();
					}
					
					return true;
				}
			}
		} catch (Exception e) {
			// Exceptions are only printed, and the method falls through to return false.
			e.printStackTrace();
		}
		// Reached after an exception, or after a reply that has neither returnStatus nor
		// personDetails.
		return false;
	}


	/**
	 * Reads the attendance auto_default module setting for the current profile. It stores an auto
	 * check-in preference of 1 when the setting equals ON exactly, and 0 otherwise, including when
	 * it is unset. The comparison is case-sensitive, so on gives 0.
	 */
	private static void applyAttendanceAutoCheckInPreference(cmApp app) {
		final String moduleKey = "attendance";
		final String settingKey = "auto_default";
		String enabledString = ModuleSettingHelper.getModuleSetting(
				app, app.profileId, moduleKey, settingKey);
		final String enabledValue = "ON";
		boolean enabled = enabledValue.equals(enabledString);
		AttendanceAutoCheckInPreference pref = new AttendanceAutoCheckInPreference(app.profileId, enabled ? 1 : 0);
		app.dh.setAutoCheckInPreference(pref);
	}

	/**
	 * Used both as the personDetails field name and as the cmPrefs key for the force logout flag.
	 */
	public static String FORCE_LOGOUT = "forceLogout";
	/**
	 * Used both as the cmPrefs key for the stored last login date and as the element name in the
	 * request.
	 */
	public static String LAST_LOGIN_DATE = "lastLoginDate";


	/**
	 * Starts UploadEventsJobService as a plain service when at least one pending check-in event
	 * exists. The pending query runs twice, once for the null check and once for the size. Any
	 * error is logged through AppHelpers and swallowed, so startup carries on.
	 */
	public static void startUploadATM2EventsService (cmApp app) {
		try {
			AttendanceV2DataHelper attendanceDataHelper = new AttendanceV2DataHelper(app);
			if (attendanceDataHelper.getAttendanceV2CheckinEventByPendingStatus() != null &&
					attendanceDataHelper.getAttendanceV2CheckinEventByPendingStatus().size() > 0) {

				Intent uploadAttendanceEventsServiceIntent
						= new Intent(app, UploadEventsJobService.class);
				app.startService(uploadAttendanceEventsServiceIntent);
			}
		} catch (Exception e) {
			AppHelpers.logError(e, AppHelpers.newStringBuilder(""),"StartupHelper : startUploadATM2EventsService : ");
		}
	}
}
