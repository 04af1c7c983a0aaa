package com.pelnobex.campusm.object;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.StaffsEnterStudentDetails;
import com.pelnobex.campusm.attendanceV2.AttendanceConfigurationParameters;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.fragment.Browser;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.recent.RecentMenuItem;
import com.pelnobex.campusm.startup.PersonalizationConfigManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
	this class helps parses 'action' strings that are called from our backend in a consistent way
	a 'action' string is usually a campusm://* url
 */

public class ActionBroker {
	// ActionInstance.TYPE_* constants define the type of Actions we can preform

	private Activity activity;
	/**
	 * Set only when the constructor gets a non-null activity. Every method that uses the database,
	 * recents or insight hits reads it, so those methods expect a broker built with an activity.
	 */
	private cmApp app;

	/**
	 * Menu reference codes compared with menuRefCode in doMenuItem and with the argument of
	 * getFragmentFromMenuCode.
	 */
	public static String MENU_OPTION_ATTENDANCE = "AM";
	public static String MENU_OPTION_ATTENDANCEV2 = "AM2";
	/**
	 * Query key in openURL actions; its value is forwarded under the same key in the browser
	 * extras.
	 */
	public static String SET_USE_WIDE_VIEW_PORT = "setUseWideViewPort";

	//menu we are using to either start activities etc or findmenu index.
	private ArrayList<Object> menuItems = new ArrayList<Object>();

	/**
	 * Name of the parameter that parseNFCQRAction reads, either from a path segment of the form
	 * actionid=X or from the query string.
	 */
	public static final String URL_NFCQR_ACTIONID = "actionid";

	/**
	 * Parameters of the most recent filestore URL, plus the derived extName. downloadOrOpenFile,
	 * isFileHsDownloaded and DownloadFileTask all read it, so a newer filestore action replaces
	 * the values that a download still running will read.
	 */
	HashMap<String, String> fileParams;
	/**
	 * Kept in a field so the anonymous button listeners in downloadOrOpenFile can dismiss the
	 * dialog they belong to.
	 */
	AlertDialog dialog = null;

	/*
		Converts actions into an instance of an ActionInstance.
		provides some methods to help running menu actions
	 */

	public ActionBroker(Activity activity) {
		// With a null activity the broker has no app and an empty menu. parseUrlAction then
		// returns null at once, and the other methods, which expect app to be set, should not be
		// used.
		this.activity = activity;
		// only need context if at least some kind of activity has been passed in.
		if (activity != null) {
			this.app = (cmApp) activity.getApplicationContext();
			// Copies the current app menu into menuItems so that the find* lookups and doMenuItem
			// work as soon as the broker exists.
			refreshMenu();
		}
	}

	/**
	 * Records the menu entry at menuIndex in the recents table under menuCode. The code fields are
	 * left blank, and the grid image and description come from the entry. menuIndex must be a
	 * valid position in menuItems.
	 */
	private void addRecentItem(String code, String menuCode, int menuIndex, String desc, String aekCode, String sid,
							   String mapCode, String locationCode) {
		RecentMenuItem rmi;
		HashMap map = (HashMap<String, Object>) menuItems.get(menuIndex);
		// Entries flagged excludeFromRecents = Y are never recorded; doMenuItem applies the same
		// rule.
		if (map.containsKey("excludeFromRecents") && "Y".equals(map.get("excludeFromRecents"))) {
			return;
		}
		rmi = new RecentMenuItem();
		rmi.setCode("");
		rmi.setAekcode("");
		rmi.setSid("");
		rmi.setMapcode("");
		rmi.setDesc("");
		rmi.setLocationCode("");
		rmi.setDate(System.currentTimeMillis());
		rmi.setGridImage(map.get("gridImg") != null ? (String) map.get("gridImg") : "");
		if (map.get("desc") != null) {
			rmi.setDesc((String) map.get("desc"));
		}
		// Recents are kept per profile, so both the item and the insert call carry app.profileId.
		rmi.setProfileID(app.profileId);
		rmi.setMCode(menuCode);
		app.getRecentManager().insertRecentTable(rmi, app.profileId);
	}

	/*
    collect file params and check it in our db if file is already present,
   if we have, ask user to open or download again from server.
     */
	private void downloadOrOpenFile(String url) {
		// Any failure in here, such as a URL without a path parameter, is caught and only printed,
		// so the action then does nothing visible.
		try {
			fileParams = new HashMap<String, String>();
			// Drops the first 20 characters of the URL and treats the rest as an & separated list
			// of URL-encoded key=value pairs.
			String paramString = url.substring(20);
			String[] params = paramString.split("&");
			for (String param : params) {
				String[] pair = param.split("=");
				// Only pairs with exactly one '=' are kept, so a value that itself contains '=' is
				// dropped together with its key.
				if (pair.length == 2) {
					String key = URLDecoder.decode(pair[0], "UTF-8");
					String value = URLDecoder.decode(pair[1], "UTF-8");

					fileParams.put(key, value);
				}

			}
			String filePath = fileParams.get("path");
			// The extension is everything after the last dot of the path, so /docs/report.pdf
			// gives pdf; a path with no dot gives the whole path. DownloadFileTask later uses this
			// for the cache file name and the icon.
			String extName = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());
			fileParams.put("extName", extName);

			// A file that has not been downloaded is fetched at once. Otherwise the user chooses
			// between downloading it again and opening the cached copy.
			if (!isFileHsDownloaded(filePath)) {
				String downloadUrl = fileParams.get("url");
				startDownloadFile(downloadUrl);
			} else {
				// Rebuilds the file manager path in exactly the same way as isFileHsDownloaded, so
				// the record looked up here is the one that check matched.
				String desc = fileParams.get("desc");
				String path = fileParams.get("path");
				int lastIndex = path.lastIndexOf("/");
				String[] paths = path.substring(1).split("/");

				String[] descs = null;
				if (desc != null) {
					// After its first three characters, the description is split on '|' or '/'
					// (the regex is a character class), and blank pieces are dropped.
					descs = desc.substring(3).split("[|/|]");
				}
				if (descs != null) {
					ArrayList<String> notEmptyDesc = new ArrayList<String>();
					for (String s : descs) {
						if (s.trim().length() > 0) {
							notEmptyDesc.add(s.trim());
						}
					}
					descs = new String[notEmptyDesc.size()];
					notEmptyDesc.toArray(descs);
				}
				String filePathPrefix = "/root";
				// Description names replace folder names only when there is one name for each path
				// segment; otherwise the raw segments are used. With path /a/b/f.pdf and no desc
				// the result is /root/a/b/f.pdf. With descs Docs, Notes, File it is
				// /root/Docs/Notes/f.pdf, because the last segment always comes from the path.
				if (descs == null || paths.length != descs.length) {
					descs = paths;
				}
				for (int i = 0; i < descs.length - 1; i++) {
					filePathPrefix += ("/" + descs[i]);
				}
				String fullPath = filePathPrefix + "/" + path.substring(lastIndex + 1, path.length());
				FileData fd = app.getFileManager().getFileDataByPath(fullPath);

				// Yes downloads the file again from the url parameter. No opens the cached copy
				// recorded in the file manager.
				dialog = new AlertDialog.Builder(this.activity)
						.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_fileDownloaded_downloadAgain)))
						.setTitle(DataHelper.getDatabaseString(activity.getString(R.string.lp_information)))
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									ActionBroker.this.dialog.dismiss();
								} catch (Exception e) {
								}
								String downloadUrl = fileParams.get("url");
								startDownloadFile(downloadUrl);
							}

						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									ActionBroker.this.dialog.dismiss();
								} catch (Exception e) {
								}
								// fd comes from the enclosing scope. This step expects
								// getFileDataByPath to have found the record that
								// isFileHsDownloaded reported as downloaded.
								openCachedFile(fd.getCachePath());
							}

						})
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// takes a menucode form a productInstance and returns it's index of it in the menuItems array

	private int findMenuIndexFromProductInstanceId(String productInstanceId) {
		// Scans menuItems for the first entry whose productInstanceID equals the argument,
		// skipping entries without that key. It returns -1 for a null id or when nothing matches.
		int menuIndex = -1;
		if (productInstanceId == null) {
			return menuIndex;
		}
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap currentInstance = (HashMap) menuItems.get(i);
			if (currentInstance != null && currentInstance.containsKey("productInstanceID")) {
				String existingInstanceId =
						(String) (currentInstance.get("productInstanceID"));
				if (productInstanceId.equals(existingInstanceId)) {
					menuIndex = i;
					break;
				}
			}
		}
		return menuIndex;
	}

	/**
	 * Opens a local file in an external app through a FileProvider content URI. It shows an error
	 * dialog when the file is missing or when no installed app handles its type.
	 */
	private void openCachedFile(String cachePath) {
		File file = new File(cachePath);
		if (file.exists()) {
			String filePath = cachePath;
			String extName = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());

			//get an intent to open the file with an external app, only works with files that have an app that can handle it
			Uri mFilePath = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);

			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			// Looks up the lower-cased extension in FileManager.MIME_TABELE. An unknown extension
			// falls back to application/<ext>, so xyz becomes application/xyz.
			String mimeType = FileManager.MIME_TABELE.get(extName.toLowerCase(Locale.UK));
			if (mimeType != null) {
				newIntent.setDataAndType(mFilePath, mimeType);
			} else {
				newIntent.setDataAndType(mFilePath, "application/" + extName.toLowerCase(Locale.UK));
			}

			// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI, which it
			// could not open without that grant.
			newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				app.removeGoHomeListener();
				activity.startActivity(newIntent);
			} catch (android.content.ActivityNotFoundException e) {
				//can't open file. not compatible
				displayErrorDialogWithMessage(activity, DataHelper.getDatabaseString(activity.getString(R.string.lp_Error)), DataHelper.getDatabaseString(activity.getString(R.string.lp_cannot_find_app_to_open_file_type)));
			}

		} else {
			displayErrorDialogWithMessage(activity, DataHelper.getDatabaseString(activity.getString(R.string.lp_Error)), DataHelper.getDatabaseString(activity.getString(R.string.lp_cannot_find_download_file)));
		}
	}

	// looks up a string based action given a bundle that contains an action string and turn it into an ActionInstance
	public ActionInstance doAction(Bundle bundle) {
		// Dispatches on the action key; which other keys are read depends on the action, for
		// example action_url for openurl and posturl, or action_menucode and action_pg_code for
		// pocketguide. An unknown action returns a fresh ActionInstance, whose type defaults to 0
		// (TYPE_FRAGMENT) with a null action.
		String action = bundle.getString("action");
		String actionDesc = bundle.getString("action_desc");

		ActionInstance toReturn = new ActionInstance();

		if ("openurl".equals(action)) {
			toReturn.setType(ActionInstance.TYPE_BROWSER);
			toReturn.setAction(bundle.getString("action_url"));
		} else if ("posturl".equals(action)) {
			toReturn.setType(ActionInstance.TYPE_BROWSER);
			toReturn.setAction(bundle.getString("action_url"));
			Bundle extras = new Bundle();
			if (bundle.containsKey("action_post_params")) {
				extras.putString("post_params", bundle.getString("action_post_params"));
			}
			toReturn.setExtras(extras);
		} else if ("menu".equals(action)) {
			// A menu code that is not in menuItems gives index -1, doMenuItem then returns null,
			// and so this method can return null.
			if (bundle.containsKey("action_menucode")) {
				String mcode = bundle.getString("action_menucode");
				int menuIdx = findMenuIndexFromMCode(mcode);
				toReturn = doMenuItem(menuIdx, -1);
			}
		} else if ("pocketguide".equals(action)) {
			if (bundle.containsKey("action_menucode")) {
				// With a menu code, fragment 6 opens, titled with action_desc; the list case below
				// uses the same fragment.
				Bundle extras = AppHelpers.bundleWithString("title", actionDesc);
				extras.putString("menuCode", bundle.getString("action_menucode"));
				AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 6, extras);
			} else if (bundle.containsKey("action_pg_code")) {
				HashMap<String, Object> foundItem = null;
				// Only the first item that matches the pocket guide code is used.
				ArrayList<Object> foundItems = app.dh.getPGItemsFromItemNo(bundle.getString("action_pg_code"), app.profileId);
				if (foundItems.size() > 0) {
					foundItem = (HashMap<String, Object>) foundItems.get(0);
				}
				if (foundItem != null) {
					String content = app.dh.getContentForItemNo((String) foundItem.get("itemNo"), app.profileId);
					// Stored HTML content is shown in fragment 7 with its stylesheet and item
					// number. An item without content falls back to its url, and the suffix of
					// that url picks the action.
					if (content != null && !content.equals("")) {   // display internal pocketguide
						Bundle extras = new Bundle();
						extras.putString("title", (String) foundItem.get("desc"));
						extras.putString("itemHTML", content);

						extras.putString("itemCSS", (String) foundItem.get("stylesheet"));
						//store itemNo
						extras.putString("itemNo", (String) foundItem.get("itemNo"));

						AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 7, extras);

					} else {
						String url = (String) foundItem.get("url");
						// Suffix rules: .pdf or .PDF becomes a download, .mp3 an audio ACTION_VIEW
						// intent, .mp4 or .3gp a video intent, and anything else the in-app
						// browser. Apart from the PDF pair the checks are case-sensitive, so a url
						// ending in .MP3 goes to the browser.
						if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
							toReturn.setType(ActionInstance.TYPE_DOWNLOAD);
							toReturn.setAction(url);
						} else if (url.endsWith(".mp3")) {
							Intent newIntent = new Intent(Intent.ACTION_VIEW);
							newIntent.setDataAndType(Uri.parse(url), "audio/*");
							toReturn.setType(ActionInstance.TYPE_INTENT);
							toReturn.setAction(newIntent);
						} else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
							Intent newIntent = new Intent(Intent.ACTION_VIEW);
							newIntent.setDataAndType(Uri.parse(url), "video/*");
							toReturn.setType(ActionInstance.TYPE_INTENT);
							toReturn.setAction(newIntent);
						} else {
							toReturn.setType(ActionInstance.TYPE_BROWSER);
							toReturn.setAction(url);
						}
					}
				} else { //list pocketguide

					// When no item matches, the code is passed as the menu code of a pocket guide
					// list instead.
					Bundle extras = AppHelpers.bundleWithString("title", actionDesc);
					extras.putString("menuCode", bundle.getString("action_pg_code"));
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 6, extras);
				}
			}}else if ("loadaek".equals(action)) {
				// loadaek opens fragment 16 with the toolbar code under code. The service id and
				// extra params are added only when the bundle has them.
				Bundle extras = new Bundle();
				extras.putString("code", bundle.getString("action_toolbar"));
				extras.putString("desc", actionDesc);
				if (bundle.containsKey("action_sid")) {
					extras.putString("serviceAccessId", bundle.getString("action_sid"));
				}
				if (bundle.containsKey("action_extra_params")) {
					extras.putString("extra_params", bundle.getString("action_extra_params"));
				}
				AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 16, extras);
			} else if ("uniloc".equals(action)) {
				// A position code found in the database is stored in app.linkItem as well as in
				// the extras, and it is counted as a Locations page hit. An unknown code leaves
				// the default instance.
				HashMap<String, String> foundLoc = app.dh.getLocFromPosCode(bundle.getString("posCode"), app.profileId);
				if (foundLoc != null) {
					app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,"Locations");
					app.linkItem = foundLoc;
					Bundle extras = new Bundle();
					extras.putString("posCode", foundLoc.get("posCode"));
					extras.putString("mapCode", foundLoc.get("mapCode"));

					toReturn.setType(ActionInstance.TYPE_FRAGMENT);
					toReturn.setAction(22);
					toReturn.setExtras(extras);
				}
			} else if ("message".equals(action)) {
				if (bundle.containsKey("action_type") && bundle.containsKey("action_setState")) {
					//NOT Implemented for Android
					if ("ready".equals(bundle.getString("action_type"))) {
					}
				}
			} else if ("alerts".equals(action)) {
				Bundle extras = new Bundle();
				// When both selectedAlert and selectedIndex are supplied, selectedIndex is written
				// last under the same selectedAlert key, so its value is the one kept.
				if (bundle.containsKey("selectedAlert")) {
					extras.putString("selectedAlert", bundle.getString("selectedAlert"));
				}
				if (bundle.containsKey("selectedIndex")) {
					extras.putString("selectedAlert", bundle.getString("selectedIndex"));
				}


				AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 14, extras);
			}

			return toReturn;
		}

		/**
		 * Performs a menuItem from the menu given an index of the action
		 *
		 * @param index - the index of the action item to perform from the menuItems list.
		 * @param advertID - index of the advert whose menu code is used to find the item, or a negative value
		 * @return - an ActionInstance for the menu entry
		 */

		public ActionInstance doMenuItem(int index, int advertID) {
			// Returns null when no index can be resolved. Otherwise it records the entry in
			// recents and insight before it chooses the action, so entries that end with an empty
			// instance, such as LOC during a download, are still logged.
			ActionInstance toReturn = new ActionInstance();

			//if advertID is passed, we need to find the item
			if (advertID >= 0) {
				// The advert's menuCode is matched against app.menu, and the position found is
				// then used as an index into menuItems. The two agree only while refreshMenu has
				// copied the current app.menu. If nothing matches, index keeps the value passed
				// in.
				HashMap advert = (HashMap<String, Object>) app.adverts.get(advertID);
				//now find match in menu items
				String advertMenuCode = (String) advert.get("menuCode");
				for (int i = 0; i < app.menu.size(); i++) {
					HashMap map = (HashMap<String, Object>) app.menu.get(i);
					String menuCode = (String) map.get("code");
					if (menuCode.equals(advertMenuCode)) {
						index = i;
						break;
					}
				}
			}

			if (index >= 0) {
				// Each menu entry is a map. menuRefCode drives the dispatch below, code is the
				// menu code reported to insight and recents, and serviceAccessId, webUIToolbar and
				// flowComponent feed the fragment extras.
				HashMap<String, Object> map = (HashMap<String, Object>) menuItems.get(index);
				String code = (String) map.get("menuRefCode");
				String aekCode = (String) map.get("aekCode");
				String desc = (String) map.get("desc");
				String mcode = (String) map.get("code");
				String sid = (String) map.get("serviceAccessId");
				String mapCode = (String) map.get("mapCode");
				String locationCode = (String) map.get("locationCode");
				// A missing webUIToolbar key is passed on as N.
				String hasToolbar = map.containsKey("webUIToolbar") ? (String) map.get("webUIToolbar") : "N";
				String flowComponent = (String) map.get("flowComponent");
				String web2Data = (String) map.get("web2Data");
				RecentMenuItem rmi = new RecentMenuItem();
				rmi.setCode(code != null ? code : "");
				rmi.setAekcode(aekCode != null ? aekCode : "");
				rmi.setSid(sid != null ? sid : "");
				rmi.setMapcode(mapCode != null ? mapCode : "");
				rmi.setDesc(desc != null ? desc : "");
				rmi.setLocationCode(locationCode != null ? locationCode : "");
				rmi.setDate(System.currentTimeMillis());
				HashMap menuMap = (HashMap<String, Object>) menuItems.get(index);
				rmi.setGridImage(menuMap.get("gridImg") != null ? (String) menuMap.get("gridImg") : "");
				rmi.setProfileID(app.profileId);
				rmi.setMCode(mcode);
				if (!"Y".equals(map.get("excludeFromRecents"))) {
					app.getRecentManager().insertRecentTable(rmi, app.profileId);
				}
				// Insight hits are counted only for a non-empty menu code.
				if (mcode != null && !mcode.equals("")) {
					app.addHitToInsight(cmApp.INSIGHT_HIT_MENU, mcode);
				}
				// The chain calls equals on code, so every menu entry needs a menuRefCode. AEK
				// entries go to fragment 16 unless their code is CAL, which has its own branch.
				if (code.equals("DIR")) {
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 4, AppHelpers.bundleWithTwoStrings("code", code, "desc", desc));
				} else if (code.equals("NEWS")) {
					Bundle extras = new Bundle();
					extras.putString("desc", desc);
					toReturn.setType(ActionInstance.TYPE_FRAGMENT);
					toReturn.setAction(12);
					toReturn.setExtras(extras);
				} else if (code.equals("ALERT")) {
					toReturn.setType(ActionInstance.TYPE_FRAGMENT);
					toReturn.setAction(14);
				} else if (aekCode != null && aekCode.equals("AEK") && !code.equals("CAL")) {
					Bundle extras = AppHelpers.bundleWithTwoStrings("code", code, "desc", desc);
					extras.putString("serviceAccessId", sid);
					extras.putString("hasToolbar", hasToolbar);
					extras.putString("flowcomponent", flowComponent);
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 16, extras);
				} else if (code.equals("CAL")) {

					// The startup flag showBlendedViewInCalendar = Y picks fragment 1. Any other
					// value, or a missing key, picks 47.
					if (app.startupData.containsKey("showBlendedViewInCalendar") && app.startupData.get("showBlendedViewInCalendar") != null && app.startupData.get("showBlendedViewInCalendar").equals("Y")) {
						AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 1, AppHelpers.bundleWithTwoStrings("code", code, "desc", desc));
					} else {
						AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 47, AppHelpers.bundleWithTwoStrings("code", code, "desc", desc));
					}
				} else if (code.equals("LOC")) {
					// While location data is downloading, the unconfigured default instance is
					// returned, after the recent entry and the hit have already been recorded.
					if (cmApp.locDownloading.isDownloading()) {
						return toReturn;
					}
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 19, AppHelpers.bundleWithTwoStrings("code", code, "desc", desc));
				} else if (code.equals("LOCSC")) {
					// LOCSC passes the entry's locationCode as code, not the menu reference code,
					// together with its mapCode.
					Bundle extras = AppHelpers.bundleWithTwoStrings("code", locationCode, "desc", desc);
					extras.putString("mapcode", mapCode);
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 21, extras);
				} else if (code.equals("MD")) {
					// MD, LIBVG/LIBEX and MOODLE1/2 use fragment 16 like AEK entries, but without
					// the flowcomponent extra.
					Bundle extras = AppHelpers.bundleWithTwoStrings("code", code, "desc", desc);
					extras.putString("serviceAccessId", sid);
					extras.putString("hasToolbar", hasToolbar);
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 16, extras);
				} else if (code.equals("LIBVG") || code.equals("LIBEX")) {
					Bundle extras = AppHelpers.bundleWithTwoStrings("code", code, "desc", desc);
					extras.putString("serviceAccessId", sid);
					extras.putString("hasToolbar", hasToolbar);
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 16, extras);
				} else if (code.equals("SENTRY")) {
					// SENTRY is the only code here that starts an Activity. It is returned as
					// TYPE_INTENT carrying code and desc.
					Intent newIntent = new Intent(activity, com.pelnobex.campusm.activity.StaffsEnterStudentDetails.class);
					newIntent.putExtra("code", code);
					newIntent.putExtra("desc", desc);

					toReturn.setType(ActionInstance.TYPE_INTENT);
					toReturn.setAction(newIntent);
				} else if (code.equals("MOODLE1") || code.equals("MOODLE2")) {
					Bundle extras = AppHelpers.bundleWithTwoStrings("code", code, "desc", desc);
					extras.putString("serviceAccessId", sid);
					extras.putString("hasToolbar", hasToolbar);
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 16, extras);
				} else if (code.equals("PG")) {
					if (cmApp.pgDownloading.isDownloading()) {
						return toReturn;
					}
					// isSinglePG decides between listing the pocket guide in fragment 6, titled
					// with the entry's desc, and showing its single item directly. A single item
					// follows the same content-or-URL rules as doAction, and the flowcomponent
					// extra is added to the fragments.
					HashMap<String, Object> foundItem = app.isSinglePG(mcode);

					if (foundItem == null) {
						Bundle extras = AppHelpers.bundleWithTwoStrings("title", desc, "menuCode", mcode);
						extras.putString("flowcomponent", flowComponent);
						AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 6, extras);
					} else {
						String content = app.dh.getContentForItemNo((String) foundItem.get("itemNo"), app.profileId);
						if (content != null && !content.equals("")) {   // display internal pocketguide
							Bundle extras = new Bundle();
							extras.putString("title", (String) foundItem.get("desc"));
							extras.putString("itemHTML", content);

							extras.putString("itemCSS", (String) foundItem.get("stylesheet"));
							//store itemNo
							extras.putString("itemNo", (String) foundItem.get("itemNo"));
							extras.putString("flowcomponent", flowComponent);

							AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 7, extras);

						} else {
							String url = (String) foundItem.get("url");
							if (url.endsWith(".pdf") || url.endsWith(".PDF")) {
								toReturn.setType(ActionInstance.TYPE_DOWNLOAD);
								toReturn.setAction(url);
							} else if (url.endsWith(".mp3")) {
								Intent newIntent = new Intent(Intent.ACTION_VIEW);
								newIntent.setDataAndType(Uri.parse(url), "audio/*");
								toReturn.setType(ActionInstance.TYPE_INTENT);
								toReturn.setAction(newIntent);
							} else if (url.endsWith(".mp4") || url.endsWith(".3gp")) {
								Intent newIntent = new Intent(Intent.ACTION_VIEW);
								newIntent.setDataAndType(Uri.parse(url), "video/*");
								toReturn.setType(ActionInstance.TYPE_INTENT);
								toReturn.setAction(newIntent);
							} else {
								toReturn.setType(ActionInstance.TYPE_BROWSER);
								toReturn.setAction(url);
							}
						}
					}
				} else if (code.equals("FILEM")) {
					toReturn.setType(ActionInstance.TYPE_FRAGMENT);
					toReturn.setAction(25);
				} else if (code.equals(MENU_OPTION_ATTENDANCE)) {
					// The defaults property beaconsDeployed must exist, because equals is called
					// on it. N selects fragment 46 and any other value selects 38.
					if(app.defaults.getProperty("beaconsDeployed").equals("N")){
					    toReturn.setType(ActionInstance.TYPE_FRAGMENT);
					    toReturn.setAction(46);
                    }
					else {
                        toReturn.setType(ActionInstance.TYPE_FRAGMENT);
                        toReturn.setAction(38);
                    }
				} else if (code.equals(MENU_OPTION_ATTENDANCEV2)) {
					// The screen needs its page (atmUrl) and user type: the menu item opens the student page.
					return parseUrlAction("campusm://productscreen/" + app.getString(R.string.productNameForAttendance) + "/attendance-student");
				} else if (web2Data != null) {
					// An entry that matches none of the codes above but has web2Data is resolved
					// by parsing the action string in its JSON as a URL action, with addToRecents
					// true. A JSON error is logged and falls through to the empty instance.
					try {
						JSONObject web2Json = new JSONObject(web2Data);
						return parseUrlAction(web2Json.getString("action"), true);
					} catch (JSONException e) {
						Dbg.e("ActionBroker", "PI action parsing error", e);
					}
				}
				//manually check for menu code 3683
				if (mcode.equals("3683")) {
					// This check runs after the whole chain, so menu code 3683 goes to fragment 29
					// whatever its reference code chose. It is skipped only when a branch above
					// has already returned.
					toReturn.setType(ActionInstance.TYPE_FRAGMENT);
					toReturn.setAction(29);
				}
			} else {
				return null;
			}
			return toReturn;

		}
	/*
	 return the menu position matching the code and description of a recent menu item
	*/
	public int findMenuIndex(RecentMenuItem item) {
		// Matches on both menuRefCode and desc of the recent item. The single & evaluates both
		// comparisons, so a recent item with a null code or description throws before any match is
		// found.
		int menuIndex = -1;

		//now figure out what the menu item is
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap hmap = (HashMap<String, Object>) menuItems.get(i);
			String tempCode1 = (String) hmap.get("menuRefCode");
			String tempCode2 = (String) hmap.get("desc");
			boolean codesMatch = item.getCode().equals(tempCode1);
			boolean descMatch = item.getDesc().equals(tempCode2);
			if (codesMatch & descMatch) {
				menuIndex = i;
				break;
			}

		}
		return menuIndex;
	}

	// looks up a menu item by it's menu reference code index.
/*
@param String menuRef
*/
	public int findMenuIndexFromCode(String menuRef) {
		// Returns the first entry whose menuRefCode equals menuRef, or -1. menuRef must not be
		// null, since equals is called on it.
		int menuIndex = -1;
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap map = (HashMap<String, Object>) menuItems.get(i);
			String code = (String) map.get("menuRefCode");
			if (menuRef.equals(code)) {
				menuIndex = i;
				break;
			}

		}
		return menuIndex;
	}

	/* lookup the menu item based on the menu code  */
/*
@param String code
*/
	public int findMenuIndexFromMCode(String code) {
		// Matches the code key (the menu code), not menuRefCode. It returns the first match or -1,
		// and code must not be null.
		int menuIndex = -1;
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap map = (HashMap<String, Object>) menuItems.get(i);
			String mcode = (String) map.get("code");
			if (code.equals(mcode)) {
				menuIndex = i;
				break;
			}
		}
		return menuIndex;

	}

	/**
	 * Looks up the index of a menu item by its menu code
	 *
	 * @param code - a string representing the menu code of the menu item
	 */
	public int findMenuIndexFromMenuCode(String code) {
		// Same lookup as findMenuIndexFromMCode: it matches the code key and returns -1 when the
		// code is absent.
		int menuIndex = -1;
		for (int i = 0; i < menuItems.size(); i++) {
			HashMap map = (HashMap<String, Object>) menuItems.get(i);
			String mcode = (String) map.get("code");
			if (code.equals(mcode)) {
				menuIndex = i;
				break;
			}
		}
		return menuIndex;

	}

	/**
	 * Helper function to get the fragment id for the attendance menu codes.
	 *
	 * @param menuCode
	 * @return fragment id if it is a special case, otherwise -1
	 */
	public int getFragmentFromMenuCode(String menuCode){
		// AM maps to 38 and AM2 to 56, the ids that doMenuItem and parseUrlAction use for these
		// screens. For AM, doMenuItem can pick 46 instead when beacons are not deployed.
		int fragmentId=-1;
		if(menuCode.equals(MENU_OPTION_ATTENDANCE)){
			fragmentId=38;
		}
		else if(menuCode.equals(MENU_OPTION_ATTENDANCEV2)){
			fragmentId=56;
		}
		return fragmentId;
	}

	/*
       * check to see if the passed in file path has been download
      */
	public boolean isFileHsDownloaded(String filePath) {
		// Needs fileParams to be filled already, since it reads desc from there. It builds the
		// file manager path the same way as downloadOrOpenFile and DownloadFileTask, then asks the
		// file manager whether that path was downloaded.
		String desc = fileParams.get("desc");
		int lastIndex = filePath.lastIndexOf("/");
		String[] paths = filePath.substring(1).split("/");

		String[] descs = null;
		if (desc != null) {
			descs = desc.substring(3).split("[|/|]");
		}
		if (descs != null) {
			ArrayList<String> notEmptyDesc = new ArrayList<String>();
			for (String s : descs) {
				if (s.trim().length() > 0) {
					notEmptyDesc.add(s.trim());
				}
			}
			descs = new String[notEmptyDesc.size()];
			notEmptyDesc.toArray(descs);
		}
		String filePathPrefix = "/root";
		if (descs == null || paths.length != descs.length) {
			descs = paths;
		}
		for (int i = 0; i < descs.length - 1; i++) {
			// Folders are appended in order, giving /root, then /root/a, then /root/a/b for path
			// /a/b/f.pdf. The last segment is added afterwards as the file name.
			filePathPrefix = AppHelpers.concatThree(filePathPrefix, "/", descs[i]);
		}
		String fullPath = AppHelpers.concatThree(filePathPrefix, "/", filePath.substring(lastIndex + 1, filePath.length()));
		return app.getFileManager().hasFileBeenDownload(fullPath);
	}

	/**
	 * Parses an nfc or qr action url and passes the resulting ActionInstances via an onParsed callback
	 *
	 * @param url      - the actionurl from an opened nfc or qr event that would be associated with a position
	 * @param listener - An OnActionParsedListener to handle the callack when the action is parsed
	 */
	public void parseNFCQRAction(String url, final OnActionParsedListener listener) {
		// A URL that contains the configured nfcqrHostDomain is treated as an app code and
		// resolved through the database. Any other URL is either passed on as an empty list or
		// opened in the browser, depending on doNotRunNonAppQR.
		String hostDomain = app.defaults.getProperty("nfcqrHostDomain");
		Uri uri = Uri.parse(url);
		if (url.contains(hostDomain)) {
			url.replace(hostDomain, "");
			// The action id may sit in a path segment such as actionid=42, and the last such
			// segment wins. The actionid query parameter is read only when no segment matched.
			List<String> pSegments = uri.getPathSegments();
			String actionId = null;
			for (int i = 0; i < pSegments.size(); i++) {
				String p = pSegments.get(i);
				String[] parts = p.split("=");
				if (parts.length == 2 && parts[0].equals(URL_NFCQR_ACTIONID)) {
					actionId = parts[1];
				}
			}
			if (actionId == null) {
				try {
					actionId = uri.getQueryParameter(URL_NFCQR_ACTIONID);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (actionId != null) {
				// Each stored row becomes an ActionInstance built from its url and labelled with
				// its description. The listener is called only when at least one row exists, so an
				// unknown id or a missing action id produces no callback at all.
				ArrayList<HashMap<String, String>> actions = app.dh.getPositionActionByLocRef(app.profileId, actionId);
				if (actions.size() > 0) {
					final ArrayList<ActionInstance> actInst = new ArrayList<ActionInstance>();

					for (HashMap<String, String> row : actions) {
						ActionInstance obj = parseUrlAction(row.get("url"));
						obj.setDescription(row.get("description"));
						actInst.add(obj);
					}
					listener.onParsed(actInst);
				}
			}
		} else {
			//non-app urls are not run when doNotRunNonAppQR is set, an empty list is passed instead
			if (app.startupData.get("doNotRunNonAppQR").equals("Y")) {
				Dbg.d("doNotRunNonAppQR", " ==  creating AlertDialog");
				listener.onParsed(new ArrayList<ActionInstance>());
			} else {

				Dbg.d("doNotRunNonAppQR", " ==  url" + url);

				ArrayList<ActionInstance> actInst = new ArrayList<ActionInstance>();
				ActionInstance nonAppUrl = new ActionInstance();
				nonAppUrl.setType(ActionInstance.TYPE_BROWSER);
				nonAppUrl.setAction(url);
				actInst.add(nonAppUrl);
				listener.onParsed(actInst);
			}
		}

	}

	/**
	 * Short form that never adds the matched menu entry to recents.
	 */
	public ActionInstance parseUrlAction(String url) {
		return parseUrlAction(url, false);
	}

	//older parser for campusm:// action urls
	public ActionInstance parseUrlActionLegacy(String url){
		// Only the home case is set here directly. For most other sections this rebuilds the
		// action_* keys that doAction expects and returns doAction's result.
		ActionInstance toReturn = new ActionInstance();
		Uri uri = Uri.parse(url);

		if (url.equalsIgnoreCase("campusm://home")) {
			toReturn.setType(ActionInstance.TYPE_HOME);
		}
		int endIndex = url.indexOf('?');
		if (endIndex < 0) {
			endIndex = url.length();
		}
		String otherSection = url.substring(10, endIndex);
		if (otherSection.equalsIgnoreCase("menu")) {
			Bundle extras = new Bundle();
			// getQueryParameter returns the decoded value. A missing menucode reaches doAction
			// without action_menucode and yields the default instance.
			if (uri.getQueryParameter("menucode") != null) {
				extras.putString("action_menucode", uri.getQueryParameter("menucode"));
			}
			extras.putString("action", otherSection);
			extras.putString("action_desc", "");

			toReturn = doAction(extras);
		} else if (otherSection.equalsIgnoreCase("pocketguide")) {
			Bundle extras = AppHelpers.bundleWithTwoStrings("action", otherSection, "action_desc", "");
			if (uri.getQueryParameter("menu_code") != null) {
				extras.putString("action_menucode", uri.getQueryParameter("menu_code"));
			} else if (uri.getQueryParameter("pg_code") != null) {
				extras.putString("action_pg_code", uri.getQueryParameter("pg_code"));
			}
			toReturn = doAction(extras);
		} else if (otherSection.equalsIgnoreCase("loadaek")) {
			Bundle extras = AppHelpers.bundleWithTwoStrings("action", otherSection, "action_desc", "");

			if (uri.getQueryParameter("toolbar") != null) {
				extras.putString("action_toolbar", uri.getQueryParameter("toolbar"));
			}
			if (uri.getQueryParameter("sid") != null) {
				extras.putString("action_sid", uri.getQueryParameter("sid"));
			}
			// Splits the whole URL on &, comma or ?. The first clause holds the scheme and
			// section, has no '=', and is dropped when the exception is caught; clauses without a
			// value are dropped the same way. Every remaining key except toolbar, screen and sid
			// is joined again into action_extra_params in HashMap order, which need not match the
			// URL order.
			HashMap<String, String> map = new HashMap<String, String>();
			// pull out each item in the url
			String[] nvps = url.split("[&,?]");
			for (String clause : nvps) {

				try {
					map.put(clause.split("=")[0], clause.split("=")[1]);
				} catch (Exception e) {
				}
			}

			String extParams = "";
			Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> value = iter.next();
				if (!"toolbar".equals(value.getKey()) && !"screen".equals(value.getKey()) && !"sid".equals(value.getKey())) {
					if (!extParams.equals("")) {
						extParams = AppHelpers.concatStrings(extParams, "&");
					}
					extParams = AppHelpers.newStringBuilder(extParams).append(value.getKey()).append("=").append(value.getValue()).toString();
				}
				iter.remove();
			}
			extras.putString("action_extra_params", extParams);
			toReturn = doAction(extras);

		} else if (otherSection.equalsIgnoreCase("postURL")) {
			// Legacy postURL maps to doAction's posturl. _cm_url_ is the target, and every other
			// pair, joined as for loadaek, becomes action_post_params.
			Bundle extras = AppHelpers.bundleWithTwoStrings("action", "posturl", "action_desc", "");

			extras.putString("action_url", uri.getQueryParameter("_cm_url_"));
			HashMap<String, String> map = new HashMap<String, String>();
			// pull out each item in the url
			String[] nvps = url.split("[&,?]");
			for (String clause : nvps) {

				try {
					map.put(clause.split("=")[0], clause.split("=")[1]);
				} catch (Exception e) {
				}
			}

			String extParams = "";
			Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> value = iter.next();
				if (!"_cm_url_".equals(value.getKey())) {
					if (!extParams.equals("")) {
						extParams = AppHelpers.concatStrings(extParams, "&");
					}
					extParams = AppHelpers.newStringBuilder(extParams).append(value.getKey()).append("=").append(value.getValue()).toString();
				}
				iter.remove();
			}

			extras.putString("action_post_params", extParams);
			toReturn = doAction(extras);
		} else if (otherSection.equalsIgnoreCase("openURL")) {
			Bundle extras = AppHelpers.bundleWithTwoStrings("action", "openurl", "action_desc", "");

			extras.putString("action_url", uri.getQueryParameter("url"));
			toReturn = doAction(extras);
		} else if (otherSection.equalsIgnoreCase("uniloc")) {
			Bundle extras = AppHelpers.bundleWithTwoStrings("action", otherSection, "action_desc", "");
			if (uri.getQueryParameter("posCode") != null) {
				extras.putString("posCode", uri.getQueryParameter("posCode"));
			}
			toReturn = doAction(extras);
		}else if (otherSection.equalsIgnoreCase("resource")) {

			// resource looks the url up in the file manager, opens the cached copy, and then also
			// starts a fresh download of the same url. The returned instance stays at its
			// defaults.
			FileData fd = app.getFileManager().getFileDataByPath(uri.getQueryParameter("url"));
			openCachedFile(fd.getCachePath());

			String downloadUrl = uri.getQueryParameter("url");
			startDownloadFile(downloadUrl);
		} else if (otherSection.equalsIgnoreCase("alerts")) {
			Bundle extras = AppHelpers.bundleWithTwoStrings("action", otherSection, "action_desc", "");
			// selectIndex is passed on as selectedAlert, which doAction copies into the alerts
			// extras.
			if (uri.getQueryParameter("selectIndex") != null) {
				extras.putString("selectedAlert", uri.getQueryParameter("selectIndex"));
			}
			toReturn = doAction(extras);

		} else if (otherSection.equalsIgnoreCase("sendTwitter") || otherSection.equalsIgnoreCase("sendFacebook")) {
			// Twitter reads tweetText and Facebook reads fbText. The share chooser is started
			// here, and the returned instance is left at its defaults.
			String contentText = uri.getQueryParameter(otherSection.equalsIgnoreCase("sendTwitter") ? "tweetText" : "fbText");
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("html/text");
			intent.putExtra(Intent.EXTRA_TEXT, contentText);
			activity.startActivity(Intent.createChooser(intent, "Share Image"));
		}
		return toReturn;
	}

	/* re-scrape the menu */

	public void refreshMenu() {
		// Copies the references held in app.menu into menuItems; when app.menu is null the
		// previous snapshot is kept. The indexes that the find* methods return refer to this
		// snapshot.
		if (app.menu != null) {
			menuItems.clear();
			for (int i = 0; i < app.menu.size(); i++) {
				HashMap<String, Object> menu = (HashMap<String, Object>) app.menu.get(i);
				menuItems.add(menu);
			}
		}
	}

	// download a file at the given url, store it in the file manager and open it with a native intent
	public void startDownloadFile(final String fileUrl) {
		// Callback for the storage permission request. It clears the _shouldCheckStorage
		// preference. On a grant that checkSelfPermission confirms, it creates the cache folder
		// and runs DownloadFileTask; on a refusal it offers the app settings screen.
		OnPermissionRequestListener callback = new OnPermissionRequestListener() {
			@Override
			public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
				SharedPreferencesHelper.saveBoolean(activity, "_shouldCheckStorage", false);
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
						File f = null;
						f = Utils.GetFileCacheDir(activity, "cmCacheFileDir");
						if (!f.exists()) {
							f.mkdirs();
						}
						new DownloadFileTask().execute(fileUrl);
					}
				} else {
					new AlertDialog.Builder(activity)
							.setTitle(activity.getString(R.string.permission_denied))
							.setMessage(activity.getString(R.string.permissions_file_failure))
							.setPositiveButton(activity.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									((FragmentHolder) activity).launchAppSettingsIntent();
									dialog.dismiss();
								}
							})
							.setNegativeButton(activity.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			}
		};
		// When checkPermissions reports true, the download starts at once. Otherwise the outcome
		// is left to the request and its callback, and the settings dialog is shown here only when
		// the _shouldCheckStorage preference is false.
		if (PermissionsHelper.checkPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, "_shouldCheckStorage", activity.getString(R.string.file_default_permission_rationale), callback)) {
			File f = null;
			f = Utils.GetFileCacheDir(activity, "cmCacheFileDir");
			if (!f.exists()) {
				f.mkdirs();
			}
			new DownloadFileTask().execute(fileUrl);
		} else if (!SharedPreferencesHelper.getBoolean(activity, "_shouldCheckStorage")) {
			// Same dialog as in the callback. Its settings button casts activity to
			// FragmentHolder, so the activity must be one.
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.permission_denied))
					.setMessage(activity.getString(R.string.permissions_file_failure))
					.setPositiveButton(activity.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((FragmentHolder) activity).launchAppSettingsIntent();
							dialog.dismiss();
						}
					})
					.setNegativeButton(activity.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	// turns a campusm:// url into an ActionInstance, optionally adding the matched menu item to the recents
	public ActionInstance parseUrlAction(String url, boolean addToRecents) {
		String methodTag = Dbg.getMethodTag("ActionBroker", "parseUrlAction");
		if (activity == null) {
			return null;
		}
		cmApp appContext = (cmApp) activity.getApplicationContext();
		if (url != null && url.contains("campusm://")) {
			String[] sections = url.replace("campusm://", "").split("\\?");
			if (sections.length <= 0) {
				return null;
			}
			ActionInstance toReturn = new ActionInstance();
			// home, feedback and search only set a type; the rest of the instance stays empty.
			if (sections[0].equals("home")) {
				toReturn.setType(ActionInstance.TYPE_HOME);
			}
			if (sections[0].equals("feedback")) {
				toReturn.setType(ActionInstance.TYPE_FEEDBACK);
			}
			if (sections[0].equals("search")) {
				toReturn.setType(ActionInstance.TYPE_SEARCH);
			}
			if (sections[0].equals("menu")) {
				// Only the first menucode or menu_code pair counts, because the loop breaks once
				// one is handled. For an unknown code doMenuItem returns null, and that null is
				// returned. The entry is added to recents only when the code was found and
				// addToRecents is true.
				String[] params = sections[1].split("&");
				for (int i = 0; i < params.length; i++) {
					String[] pair = params[i].split("=");
					if (pair.length > 0) {
						if (pair[0].equals("menucode")) {
							String menuCode = pair[1];
							int menuIndex = findMenuIndexFromMCode(menuCode);
							toReturn = doMenuItem(menuIndex, -1);
							if (toReturn != null) {
								// The requested menu code is stored on the result for the caller.
								toReturn.setMenuCode(menuCode);
							}
							if (menuIndex >= 0 && addToRecents) {
								addRecentItem(null, menuCode, menuIndex, null, null, null, null, null);
							}
							break;
						}
						if (pair[0].equals("menu_code")) {
							String menuCode = pair[1];
							int menuIndex = findMenuIndexFromMCode(menuCode);
							toReturn = doMenuItem(menuIndex, -1);
							if (toReturn != null) {
								toReturn.setMenuCode(menuCode);
							}
							if (menuIndex >= 0 && addToRecents) {
								addRecentItem(null, menuCode, menuIndex, null, null, null, null, null);
							}
							break;
						}
					}
				}
			}
			// menuhit only records an insight menu hit and returns null. A query with neither key,
			// or with an empty value, falls through and returns the empty default instance.
			if (sections[0].equals("menuhit") && sections.length > 0) {
				String[] pair = sections[1].split("=");
				if (pair.length > 0) {
					String menuCode;
					if (pair[0].equals("menucode")) {
						menuCode = pair[1];
					} else if (pair[0].equals("menu_code")) {
						menuCode = pair[1];
					} else {
						menuCode = "";
					}
					if (menuCode != null && !menuCode.equals("")) {
						appContext.addHitToInsight(cmApp.INSIGHT_HIT_MENU, menuCode);
						return null;
					}
				}
			}
			if (sections[0].equals("analytics/log") && sections.length > 0) {
				// Reads ht, des, mc, st, mt, p1, p2 and p3. The hit is sent, and null returned,
				// only when both ht and des are non-empty, as in ht=x&des=y. Each pair must carry
				// a value, otherwise reading pair[1] throws out of this method.
				String[] params = sections[1].split("&");
				String hitType = null;
				String hitDescription = null;
				String param1 = null;
				String param2 = null;
				String param3 = null;
				String subType = null;
				String menuType = null;
				String menuCode = null;
				for (int i = 0; i < params.length; i++) {
					String[] pair = params[i].split("=");
					if (pair[0].equals("des")) {
						hitDescription = pair[1];
					}
					if (pair[0].equals("ht")) {
						hitType = pair[1];
					}
					if (pair[0].equals("mc")) {
						menuCode = pair[1];
					}
					if (pair[0].equals("st")) {
						subType = pair[1];
					}
					if (pair[0].equals("mt")) {
						menuType = pair[1];
					}
					if (pair[0].equals("p1")) {
						param1 = pair[1];
					}
					if (pair[0].equals("p2")) {
						param2 = pair[1];
					}
					if (pair[0].equals("p3")) {
						param3 = pair[1];
					}
				}
				if (hitType != null && !hitType.isEmpty() && hitDescription != null && !hitDescription.isEmpty()) {
					appContext.addHitToInsightExtendedParams(hitType, hitDescription, subType, menuType, menuCode, param1, param2, param3);
					return null;
				}
			}
			if (sections[0].equals("setPersonalisationConfig")) {
				// The config value is URL-decoded and handed to PersonalizationConfigManager. The
				// returned instance stays at its defaults.
				String[] pair = sections[1].split("=");
				try {
					String config = URLDecoder.decode(pair[1], "UTF-8");
					PersonalizationConfigManager.INSTANCE.updateConfig(config, activity);
				} catch (UnsupportedEncodingException e) {
					Dbg.w(methodTag, "Error parsing personalization config: ", e);
				}
			}
			if (sections[0].equals("pocketguide")) {
				String[] pair = sections[1].split("=");
				if (pair.length > 0) {
					// menu_code shows the pocket guide list in fragment 6, but only for a code
					// present in menuItems; an unknown code returns null.
					if (pair[0].equals("menu_code")) {
						String menuCode = pair[1];
						Bundle extras = AppHelpers.bundleWithTwoStrings("title", "", "menuCode", menuCode);
						int menuIndex = findMenuIndexFromMCode(menuCode);
						if (menuIndex == -1) {
							return null;
						}
						if (addToRecents) {
							addRecentItem(null, menuCode, menuIndex, null, null, null, null, null);
						}
						AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 6, extras);
					}
					// pg_code takes the first matching item. An item of type menu has its child
					// items loaded into appContext.pgPass and opens fragment 6 with its title.
					// Other items follow the content-or-URL rules.
					if (pair[0].equals("pg_code") && pair.length >= 2) {
						String pgCode = pair[1];
						ArrayList<Object> foundItems = appContext.dh.getPGItemsFromItemNo(pgCode, appContext.profileId);
						HashMap foundItem;
						if (foundItems.size() > 0) {
							foundItem = (HashMap) foundItems.get(0);
						} else {
							foundItem = null;
						}
						if (foundItem != null) {
							boolean isMenu;
							if (foundItem.get("type") != null && "menu".equals(foundItem.get("type"))) {
								Bundle extras = new Bundle();
								extras.putString("title", (String) foundItem.get("desc"));
								appContext.pgPass = appContext.dh.getPGItemsFromParentItemNo((String) foundItem.get("itemNo"), appContext.profileId);
								AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 6, extras);
								isMenu = true;
							} else {
								isMenu = false;
							}
							if (!isMenu) {
								String content = appContext.dh.getContentForItemNo((String) foundItem.get("itemNo"), appContext.profileId);
								if (content != null && !content.equals("")) {   // display internal pocketguide
									Bundle extras = new Bundle();
									extras.putString("title", (String) foundItem.get("desc"));
									extras.putString("itemHTML", content);
									extras.putString("itemCSS", (String) foundItem.get("stylesheet"));
									extras.putString("itemNo", (String) foundItem.get("itemNo"));
									AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 7, extras);
									// Recents are updated only for inline content, using the
									// item's own menuCode and only when that code is in menuItems.
									if (addToRecents) {
										int menuIndex = findMenuIndexFromMenuCode((String) foundItem.get("menuCode"));
										if (menuIndex != -1) {
											addRecentItem(null, (String) foundItem.get("menuCode"), menuIndex, null, null, null, null, null);
										}
									}
								} else {
									String itemUrl = (String) foundItem.get("url");
									if (itemUrl.endsWith(".pdf") || itemUrl.endsWith(".PDF")) {
										toReturn.setType(ActionInstance.TYPE_DOWNLOAD);
										toReturn.setAction(itemUrl);
									} else if (itemUrl.endsWith(".mp3")) {
										Intent newIntent = new Intent(Intent.ACTION_VIEW);
										newIntent.setDataAndType(Uri.parse(itemUrl), "audio/*");
										toReturn.setType(ActionInstance.TYPE_INTENT);
										toReturn.setAction(newIntent);
									} else if (itemUrl.endsWith(".mp4") || itemUrl.endsWith(".3gp")) {
										Intent newIntent = new Intent(Intent.ACTION_VIEW);
										newIntent.setDataAndType(Uri.parse(itemUrl), "video/*");
										toReturn.setType(ActionInstance.TYPE_INTENT);
										toReturn.setAction(newIntent);
									} else {
										toReturn.setType(ActionInstance.TYPE_BROWSER);
										toReturn.setAction(itemUrl);
									}
								}
							}
						}
					}
				}
			}
			if (sections[0].equals("loadaek")) {
				// Every key other than sid, toolbar and altUserAgent is joined again into
				// extraParams with & separators. For example, toolbar=T&sid=9&x=1&y=2 gives sid 9
				// and extra params x=1&y=2.
				String[] params = sections[1].split("&");
				String toolbar = null;
				String sid = null;
				String altUserAgent = null;
				String extraParams = "";
				String separator = "";
				for (int i = 0; i < params.length; i++) {
					String[] pair = params[i].split("=");
					if (pair[0].equals("sid")) {
						sid = pair[1];
					}
					if (pair[0].equals("toolbar")) {
						toolbar = pair[1];
					}
					if (pair[0].equals("altUserAgent")) {
						altUserAgent = pair[1];
					}
					if (!pair[0].equals("sid") && !pair[0].equals("toolbar") && !pair[0].equals("altUserAgent")) {
						extraParams = pair.length > 1 ? AppHelpers.newStringBuilderOfTwo(extraParams, separator).append(pair[0]).append("=").append(pair[1]).toString()
								: AppHelpers.appendTwoToString(AppHelpers.newStringBuilderOfTwo(extraParams, separator), pair[0], "=");
						separator = "&";
					}
				}
				// only load toolbars that are known to the app
				boolean toolbarFound = false;
				// A query without a toolbar key never matches, because equals is called with null,
				// so it also returns null.
				for (int i = 0; i < appContext.webUIToolbars.size(); i++) {
					if (((HashMap) appContext.webUIToolbars.get(i)).get("code").equals(toolbar)) {
						toolbarFound = true;
						break;
					}
				}
				if (!toolbarFound) {
					return null;
				}
				Bundle extras = AppHelpers.bundleWithString("code", toolbar);
				if (sid != null) {
					extras.putString("serviceAccessId", sid);
				}
				if (!"".equals(extraParams)) {
					extras.putString("extra_params", extraParams);
				}
				// altUserAgent=Y, in any letter case, becomes a boolean extra; other values leave
				// it out.
				if (altUserAgent != null && altUserAgent.equalsIgnoreCase("Y")) {
					extras.putBoolean("altUserAgent", true);
				}
				AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 16, extras);
			}
			if (sections[0].equals("sendTwitter") || sections[0].equals("sendFacebook")) {
				String[] pair = sections[1].split("=");
				if (pair[0].equals("tweetText") || pair[0].equals("fbText")) {
					String contentText = pair[1];
				}
			}
			if (sections[0].equalsIgnoreCase("switchprofile")) {
				// Splits the query on &, comma or ? and keeps only the known keys; the two message
				// texts are URL-decoded. A clause without '=', or with bad encoding, is skipped by
				// the empty catch.
				Bundle extras = new Bundle();
				for (String clause : sections[1].split("[&,?]")) {
					try {
						String key = clause.split("=")[0];
						String value = clause.split("=")[1];
						if (key.contentEquals("profile_id")) {
							extras.putString("profile_id", value);
						} else if (key.contentEquals("prompt_confirm")) {
							extras.putString("prompt_confirm", value);
						} else if (key.contentEquals("prompt_confirm_message")) {
							extras.putString("prompt_confirm_message", URLDecoder.decode(value, "UTF-8"));
						} else if (key.contentEquals("show_profile_switch_error_message")) {
							extras.putString("show_profile_switch_error_message", value);
						} else if (key.contentEquals("profile_switch_error_message")) {
							extras.putString("profile_switch_error_message", URLDecoder.decode(value, "UTF-8"));
						}
					} catch (Exception e) {
					}
				}
				// The error message flag defaults to Y when the URL does not set it.
				if (!extras.containsKey("show_profile_switch_error_message")) {
					extras.putString("show_profile_switch_error_message", "Y");
				}
				toReturn.setType(ActionInstance.TYPE_SWITCH_PROFILE);
				toReturn.setExtras(extras);
			}
			if (sections[0].equalsIgnoreCase("locationpicker")) {
				String callbackPart = sections[1].contains("cb=") ? sections[1].split("cb=")[1] : "";
				Double initLat = 0.0;
				Double initLon = 0.0;
				String callback;
				// The callback runs from cb= up to the next &, so cb=onPick&initLat=1 gives
				// onPick. Without cb= it is empty.
				if (sections[1].contains("cb=")) {
					callback = sections[1].split("cb=")[1];
					if (callback.contains("&")) {
						callback = callback.split("&")[0];
					}
				} else {
					callback = "";
				}
				// Coordinates are read the same way. Text that does not parse is printed and
				// leaves the value at 0.0.
				if (sections[1].contains("initLat=")) {
					String latString = sections[1].split("initLat=")[1];
					try {
						initLat = latString.contains("&") ? Double.valueOf(Double.parseDouble(latString.split("&")[0]))
								: Double.valueOf(Double.parseDouble(latString));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (sections[1].contains("initLon=")) {
					String lonString = sections[1].split("initLon=")[1];
					try {
						initLon = lonString.contains("&") ? Double.valueOf(Double.parseDouble(lonString.split("&")[0]))
								: Double.valueOf(Double.parseDouble(lonString));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Bundle extras = new Bundle();
				extras.putString(LocationPicker.TAG_EXTRA_PARAMS, callback);
				// A starting point is passed only when both coordinates are non-zero, so
				// initLat=10&initLon=0 opens the picker with no initial location.
				if (initLat.doubleValue() != 0.0 && initLon.doubleValue() != 0.0) {
					extras.putDouble(LocationPicker.TAG_EXTRA_LOCATION_LAT, initLat);
					extras.putDouble(LocationPicker.TAG_EXTRA_LOCATION_LNG, initLon);
				}
				extras.putBoolean("forresult", true);
				if (sections[1] != null) {
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 36, extras);
				}
			}
			if (sections[0].equalsIgnoreCase("imagePicker")) {
				String callbackPart = sections[1].contains("cb=") ? sections[1].split("cb=", -1)[1] : "";
				Bundle extras = new Bundle();
				// Each & separated param is tested with contains and stripped with replace, so the
				// tests depend on letter case: thumbWidth= does not contain width=, so it sets
				// only _thumb_width. Values are stored as raw strings and are not URL-decoded.
				for (String param : sections[1].split("&")) {
					if (param.contains("cb=")) {
						extras.putString("_cb", param.replace("cb=", ""));
					}
					if (param.contains("width=")) {
						extras.putString("_width", param.replace("width=", ""));
					}
					if (param.contains("height=")) {
						extras.putString("_height", param.replace("height=", ""));
					}
					if (param.contains("format=")) {
						extras.putString("_format", param.replace("format=", ""));
					}
					if (param.contains("quality=")) {
						extras.putString("_quality", param.replace("quality=", ""));
					}
					if (param.contains("camera=")) {
						extras.putString("_camera", param.replace("camera=", ""));
					}
					if (param.contains("save=")) {
						extras.putString("_save", param.replace("save=", ""));
					}
					if (param.contains("sizing=")) {
						extras.putString("_sizing", param.replace("sizing=", ""));
					}
					if (param.contains("overlay=")) {
						extras.putString("_overlay", param.replace("overlay=", ""));
					}
					if (param.contains("thumbWidth=")) {
						extras.putString("_thumb_width", param.replace("thumbWidth=", ""));
					}
					if (param.contains("thumbHeight")) {
						extras.putString("_thumb_height", param.replace("thumbHeight=", ""));
					}
					if (param.contains("thumbFormat=")) {
						extras.putString("_thumb_format", param.replace("thumbFormat=", ""));
					}
					if (param.contains("thumbQuality")) {
						extras.putString("_thumb_quality", param.replace("thumbQuality=", ""));
					}
					if (param.contains("thumbSizing=")) {
						extras.putString("_thumb_sizing", param.replace("thumbSizing=", ""));
					}
				}
				// The image picker is TYPE_DIALOG with action 1; addressPicker below uses
				// TYPE_DIALOG with 0.
				AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_DIALOG, 1, extras);
			}
			if (sections[0].equalsIgnoreCase("oAuthToken")) {
				// Requires cb= in the query, since split("cb=")[1] throws otherwise. Each known
				// key is stored under an underscored extra name, so authID=7 becomes _authid with
				// value 7.
				String callbackPart = sections[1].split("cb=")[1];
				Bundle extras = new Bundle();
				for (String param : sections[1].split("&")) {
					if (param.contains("cb=")) {
						extras.putString("_callback", param.replace("cb=", ""));
					}
					if (param.contains("refresh=")) {
						extras.putString("_refresh", param.replace("refresh=", ""));
					}
					if (param.contains("allowrenew=")) {
						extras.putString("_allowrenew", param.replace("allowrenew=", ""));
					}
					if (param.contains("authID=")) {
						extras.putString("_authid", param.replace("authID=", ""));
					}
					if (param.contains("profileGroupID=")) {
						extras.putString("_pgid", param.replace("profileGroupID=", ""));
					}
					if (param.contains("serviceName=")) {
						extras.putString("_sname", param.replace("serviceName=", ""));
					}
				}
				toReturn.setType(ActionInstance.TYPE_REQUEST_OAUTH);
				toReturn.setExtras(extras);
			}
			if (sections[0].equalsIgnoreCase("launchapp")) {
				// Values are URL-decoded. For android_store_url, the id query parameter of the
				// decoded store URL, if present, is also stored as android_package_name, so a
				// store link ending ?id=a.b gives a.b. Any error is logged and leaves the default
				// instance, because the type is set only after the loop.
				Bundle extras = new Bundle();
				try {
					for (String param : sections[1].split("&")) {
						if (param.contains("app_name")) {
							extras.putString("app_name", URLDecoder.decode(param.replace("app_name=", ""), "UTF-8"));
						}
						if (param.contains("android_app_url")) {
							extras.putString("android_app_url",
									URLDecoder.decode(param.replace("android_app_url=", ""), "UTF-8"));
						}
						if (param.contains("android_store_url")) {
							String storeUrl = param.replace("android_store_url=", "");
							extras.putString("android_store_url", URLDecoder.decode(storeUrl, "UTF-8"));
							if (storeUrl != null && !storeUrl.isEmpty()) {
								Uri storeUri = Uri.parse(URLDecoder.decode(storeUrl, "UTF-8"));
								if (storeUri.getQueryParameter("id") != null) {
									extras.putString("android_package_name", storeUri.getQueryParameter("id"));
								}
							}
						}
						if (param.contains("prompt")) {
							extras.putString("prompt", URLDecoder.decode(param.replace("prompt=", ""), "UTF-8"));
						}
					}
					toReturn.setType(ActionInstance.TYPE_LAUNCH_APP);
					toReturn.setAction(43);
					toReturn.setExtras(extras);
				} catch (Exception e) {
					Dbg.d("Error getting launchapp details", e.toString());
				}
			}
			// attendanceRequest and requestServiceStatus take the text after cb= as the callback.
			// Without cb= the exception is swallowed and the default instance is returned.
			if (sections[0].equalsIgnoreCase("attendanceRequest")) {
				Bundle extras = new Bundle();
				try {
					String callback = sections[1].split("cb=")[1];
					toReturn.setType(ActionInstance.TYPE_REQUEST_ATTENDANCE);
					extras.putString("callback", callback);
					toReturn.setExtras(extras);
				} catch (Exception e) {
				}
			}
			if (sections[0].equalsIgnoreCase("requestServiceStatus")) {
				Bundle extras = new Bundle();
				try {
					String callback = sections[1].split("cb=")[1];
					toReturn.setType(ActionInstance.TYPE_REQUEST_SERVICE_STATUE);
					extras.putString("callback", callback);
					toReturn.setExtras(extras);
				} catch (Exception e) {
				}
			}
			if (sections[0].equalsIgnoreCase("addressPicker")) {
				// addressPicker and storedAddress require cb= in the query. addressPicker opens
				// TYPE_DIALOG 0, while storedAddress returns TYPE_WEBINJECT with only the
				// callback.
				String callback = sections[1].split("cb=")[1];
				Bundle extras = new Bundle();
				extras.putString(LocationPicker.TAG_EXTRA_PARAMS, callback);
				if (sections[1] != null) {
					AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_DIALOG, 0, extras);
				}
			}
			if (sections[0].equalsIgnoreCase("storedAddress")) {
				String callback = sections[1].split("cb=")[1];
				Bundle extras = new Bundle();
				extras.putString(LocationPicker.TAG_EXTRA_PARAMS, callback);
				if (sections[1] != null) {
					toReturn.setType(ActionInstance.TYPE_WEBINJECT);
					toReturn.setExtras(extras);
				}
			}
			if (sections[0].equalsIgnoreCase("requestBeacons")) {
				String[] params = sections[1].split("&");
				// requestBeacons, requestLocation and scanqr all return TYPE_WEBINJECT, and the
				// boolean typeBeacon, typeLocation or typeScanQR extra is what tells them apart.
				// Pairs without a value are skipped, and only the known keys are copied.
				HashMap map = new HashMap<>();
				for (String param : params) {
					try {
						map.put(param.split("=")[0], param.split("=")[1]);
					} catch (Exception e) {
					}
				}
				Bundle extras = new Bundle();
				extras.putBoolean("typeBeacon", true);
				if (map.containsKey("cb")) {
					extras.putString("cb", (String) map.get("cb"));
				}
				if (map.containsKey("includePos")) {
					extras.putString("includePos", (String) map.get("includePos"));
				}
				if (sections[1] != null) {
					toReturn.setType(ActionInstance.TYPE_WEBINJECT);
					toReturn.setExtras(extras);
				}
			}
			if (sections[0].equalsIgnoreCase("requestLocation")) {
				String[] params = sections[1].split("&");
				HashMap map = new HashMap<>();
				for (String param : params) {
					try {
						map.put(param.split("=")[0], param.split("=")[1]);
					} catch (Exception e) {
					}
				}
				Bundle extras = new Bundle();
				extras.putBoolean("typeLocation", true);
				if (map.containsKey("cb")) {
					extras.putString("cb", (String) map.get("cb"));
				}
				if (map.containsKey("maxAge")) {
					extras.putString("maxAge", (String) map.get("maxAge"));
				}
				if (map.containsKey("requiredAccuracy")) {
					extras.putString("requiredAccuracy", (String) map.get("requiredAccuracy"));
				}
				if (map.containsKey("timeout")) {
					extras.putString("timeout", (String) map.get("timeout"));
				}
				if (sections[1] != null) {
					toReturn.setType(ActionInstance.TYPE_WEBINJECT);
					toReturn.setExtras(extras);
				}
			}
			if (sections[0].equalsIgnoreCase("scanqr")) {
				String[] params = sections[1].split("&");
				HashMap map = new HashMap<>();
				for (String param : params) {
					try {
						map.put(param.split("=")[0], param.split("=")[1]);
					} catch (Exception e) {
						Dbg.d("ACTIONBROKER-QRCODE", e.toString());
					}
				}
				Bundle extras = new Bundle();
				extras.putBoolean("typeScanQR", true);
				if (map.containsKey("cb")) {
					extras.putString("cb", (String) map.get("cb"));
				}
				if (sections[1] != null) {
					toReturn.setType(ActionInstance.TYPE_WEBINJECT);
					toReturn.setExtras(extras);
				}
			}
			if (sections[0].equals("postURL")) {
				// _cm_url_ is the target and _cm_hide_loading_spinner_ is a flag; all other pairs
				// are joined again as post_params, so _cm_url_=u&a=1&b=2 posts a=1&b=2.
				// hideLoadingSpinner starts as an empty string, so that extra is always stored.
				// Without _cm_url_ the default instance is returned.
				String[] params = sections[1].split("&");
				String postUrl = null;
				String postParams = "";
				String separator = "";
				String hideLoadingSpinner = "";
				for (int i = 0; i < params.length; i++) {
					String[] pair = params[i].split("=");
					if (pair[0].equals("_cm_url_")) {
						postUrl = pair[1];
					}
					if (pair[0].equals("_cm_hide_loading_spinner_")) {
						hideLoadingSpinner = pair[1];
					}
					if (!pair[0].equals("_cm_url_") && !pair[0].equals("_cm_hide_loading_spinner_")) {
						postParams = pair.length > 1 ? AppHelpers.newStringBuilderOfTwo(postParams, separator).append(pair[0]).append("=").append(pair[1]).toString()
								: AppHelpers.appendTwoToString(AppHelpers.newStringBuilderOfTwo(postParams, separator), pair[0], "=");
						separator = "&";
					}
				}
				Bundle extras = new Bundle();
				if (!"".equals(postParams)) {
					extras.putString("post_params", postParams);
				}
				if (hideLoadingSpinner != null) {
					extras.putString("hideLoadingSpinner", hideLoadingSpinner);
				}
				if (postUrl != null) {
					toReturn.setType(ActionInstance.TYPE_BROWSER);
					toReturn.setAction(postUrl);
					toReturn.setExtras(extras);
				}
			}
			if (sections[0].equals("openURL")) {
				String[] params = sections[1].split("&");
				String openUrl = null;
				String type = null;
				String wideViewPort = null;
				String noAndroidToolbar = null;
				String hideLoadingSpinner = null;
				// Pairs without a value are logged and ignored rather than failing the whole
				// action.
				for (int i = 0; i < params.length; i++) {
					String[] pair = params[i].split("=");
					if (pair.length < 2) {
						Dbg.e("ActionBroker", AppHelpers.newStringBuilder("no second value passed in url Action. ").append(sections).toString());
					} else {
						if (pair[0].equals("url")) {
							openUrl = pair[1];
						}
						if (pair[0].equals("type")) {
							type = pair[1];
						}
						if (pair[0].equals("noandroidtoolbar")) {
							noAndroidToolbar = pair[1];
						}
						if (pair[0].equals("hideLoadingSpinner")) {
							hideLoadingSpinner = pair[1];
						}
						if (pair[0].equals(SET_USE_WIDE_VIEW_PORT)) {
							wideViewPort = pair[1];
						}
					}
				}
				// Without type, the URL opens in the in-app browser. type=external hands it to an
				// ACTION_VIEW intent, after decoding it with Browser.decodeURL when it contains %.
				// Any other type value leaves the default instance.
				if (openUrl != null && type == null) {
					Bundle extras = new Bundle();
					extras.putString(SET_USE_WIDE_VIEW_PORT, wideViewPort);
					toReturn.setExtras(extras);
					toReturn.setType(ActionInstance.TYPE_BROWSER);
					toReturn.setAction(openUrl);
					if (noAndroidToolbar != null || hideLoadingSpinner != null) {
						Bundle browserExtras = new Bundle();
						if (noAndroidToolbar != null) {
							browserExtras.putString("noAndroidToolbar", noAndroidToolbar);
						}
						if (hideLoadingSpinner != null) {
							browserExtras.putString("hideLoadingSpinner", hideLoadingSpinner);
						}
						toReturn.setExtras(browserExtras);
					}
				} else if (openUrl != null && type != null && type.equalsIgnoreCase("external")) {
					Intent newIntent = new Intent(Intent.ACTION_VIEW);
					newIntent.setData(Uri.parse(openUrl.contains("%") ? Browser.decodeURL(openUrl) : openUrl));
					toReturn.setType(ActionInstance.TYPE_INTENT);
					toReturn.setAction(newIntent);
				}
			}
			if (sections[0].equals("update")) {
				// Every update URL opens fragment 8 with empty extras, whatever its type value.
				String[] pair = sections[1].split("=");
				if (pair[0].equals("type")) {
					String updateType = pair[1];
				}
				// The updates banner opens the updates screen, where each kind of content is downloaded.
				AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 8, new Bundle());
			}
			if (sections[0].equals("uniloc")) {
				// The posCode is URL-decoded before the lookup; otherwise this matches doAction's
				// uniloc branch, including setting appContext.linkItem. Decoding or lookup errors
				// are printed and leave the default instance.
				String[] pair = sections[1].split("=");
				if (pair[0].equals("posCode")) {
					try {
						String posCode = URLDecoder.decode(pair[1], "UTF-8");
						HashMap<String, String> foundLoc = appContext.dh.getLocFromPosCode(posCode, appContext.profileId);
						if (foundLoc != null) {
							appContext.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Locations");
							appContext.linkItem = foundLoc;
							Bundle extras = new Bundle();
							extras.putString("mapCode", foundLoc.get("mapCode"));
							extras.putString("posCode", foundLoc.get("posCode"));
							toReturn.setType(ActionInstance.TYPE_FRAGMENT);
							toReturn.setAction(22);
							toReturn.setExtras(extras);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (sections[0].equals("resource")) {
				// Double quotes are stripped from the id, so id="12" gives 12. A numeric id is
				// looked up in appContext.currentResources, and any other id is treated as a file
				// manager path.
				String[] pair = sections[1].split("=");
				if (pair[0].equals("id")) {
					String resourceId = pair[1].replaceAll("\"", "");
					boolean isNumericId = false;
					try {
						Integer.parseInt(resourceId);
						isNumericId = true;
					} catch (Exception e) {
					}
					if (isNumericId) {
						for (int i = 0; i < appContext.currentResources.size(); i++) {
							HashMap resource = (HashMap) appContext.currentResources.get(i);
							if (((String) resource.get("id")).equals(resourceId)) {
								String resourceUrl = (String) resource.get("url");
								try {
									// The URL is split into its parts and rebuilt through the
									// multi-argument URI constructor, which percent-encodes
									// illegal characters such as spaces. The same encoded string
									// is then used for the downloaded check, the download and the
									// cache lookup.
									URL parsedUrl = new URL(resourceUrl);
									URL encodedUrl = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(),
											parsedUrl.getPort(), parsedUrl.getPath(), parsedUrl.getQuery(), parsedUrl.getRef()).toURL();
									if (!appContext.hasResourceDownloaded(encodedUrl.toString())) {
										NetworkHelper.downloadAndOpenFileWithURL(encodedUrl.toString(), activity);
									} else {
										openCachedFile(appContext.getResourceCachPath(encodedUrl.toString()));
									}
								} catch (URISyntaxException e) {
									e.printStackTrace();
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						// A file the file manager knows is opened from its cache. An unknown path
						// opens fragment 25 with the path in the extras.
						FileData file = new FileManager(activity).getFile(resourceId);
						if (file != null) {
							openCachedFile(file.getCachePath());
						} else {
							Bundle extras = new Bundle();
							extras.putString("path", resourceId);
							toReturn.setType(ActionInstance.TYPE_FRAGMENT);
							toReturn.setAction(25);
							toReturn.setExtras(extras);
						}
					}
				}
			}
			if (sections[0].equals("alerts")) {
				String[] pair = sections[1].split("=");
				Bundle extras = new Bundle();
				// selectIndex is parsed as an int, so a non-numeric value throws
				// NumberFormatException out of this method; selectCode is passed on as text. Both
				// go to fragment 15.
				if (pair[0].equals("selectIndex")) {
					extras.putInt("selectedAlert", Integer.parseInt(pair[1]));
				}
				if (pair[0].equals("selectCode")) {
					extras.putString("selectedCode", pair[1]);
				}
				AppHelpers.configureActionInstance(toReturn, ActionInstance.TYPE_FRAGMENT, 15, extras);
			}
			if (sections[0].equals("message")) {
				// message and request copy every pair unchanged into the extras, with an empty
				// string for a key without '='. They differ only in type: TYPE_MESSAGE or
				// TYPE_REQUEST.
				String[] params = sections[1].split("&");
				Bundle extras = new Bundle();
				for (int i = 0; i < params.length; i++) {
					String[] pair = params[i].split("=");
					if (pair.length > 0) {
						extras.putString(pair[0], pair.length > 1 ? pair[1] : "");
					}
				}
				toReturn.setType(ActionInstance.TYPE_MESSAGE);
				toReturn.setExtras(extras);
			}
			if (sections[0].equals("request")) {
				String[] params = sections[1].split("&");
				Bundle extras = new Bundle();
				for (int i = 0; i < params.length; i++) {
					String[] pair = params[i].split("=");
					if (pair.length > 0) {
						extras.putString(pair[0], pair.length > 1 ? pair[1] : "");
					}
				}
				toReturn.setType(ActionInstance.TYPE_REQUEST);
				toReturn.setExtras(extras);
			}
			if (sections[0].equals("filestore")) {
				// filestore starts the download-or-open flow here, dialogs included, and still
				// returns the default instance.
				downloadOrOpenFile(url);
			}
			// productscreen URLs have the form productscreen/<product>/<screen>, optionally
			// followed by /<instance id>, split on '/'.
			String[] screenParts = sections[0].split("/");
			if (screenParts[0].equals("productscreen")) {
				Bundle extras = new Bundle();
				// altUserAgent is set only when the whole query section equals altUserAgent=true,
				// because entire sections are compared.
				if (Arrays.asList(sections).contains("altUserAgent=true")) {
					extras.putBoolean("altUserAgent", true);
				}
				if (screenParts[1] != "") {
					// For the attendance product, named by a string resource, atmUrl is built from
					// webHost and the AttendanceConfigurationParameters names and opened in
					// fragment 56 with a student or lecturer screen type. An unknown screen gives
					// an empty atmUrl.
					if (screenParts[1].equals(appContext.getString(R.string.productNameForAttendance))) {
						if (screenParts[2] != "") {
							String atmUrl;
							if (screenParts[2].equals("attendance-student")) {
								atmUrl = (String) appContext.startupData.get("webHost") + "/"
										+ appContext.getResources().getString(R.string.campusmUrlSchemeForProductScreens) + "/"
										+ AttendanceConfigurationParameters.attendanceProductName + "/"
										+ AttendanceConfigurationParameters.attendanceScreenNameForStudent;
								extras.putString("screenType", AttendanceV2Fragment.EXTRA_SCREEN_TYPE_STUDENT);
							} else if (screenParts[2].equals("attendance-lecturer")) {
								atmUrl = (String) appContext.startupData.get("webHost") + "/"
										+ appContext.getResources().getString(R.string.campusmUrlSchemeForProductScreens) + "/"
										+ AttendanceConfigurationParameters.attendanceProductName + "/"
										+ AttendanceConfigurationParameters.attendanceScreenNameForLecturer;
								extras.putString("screenType", AttendanceV2Fragment.EXTRA_SCREEN_TYPE_LECTURER);
							} else {
								atmUrl = "";
							}
							extras.putString("atmUrl", atmUrl);
							toReturn.setAction(56);
							toReturn.setType(ActionInstance.TYPE_FRAGMENT);
							toReturn.setExtras(extras);
						}
					} else if (screenParts[2] != "") {
						// Other products open fragment 57 with productUrl set to
						// webHost/<scheme>/<product>/<screen>. For example, productscreen/p/s/42
						// gives .../p/s with productInstanceId 42, and it is added to recents when
						// addToRecents is set and a menu entry has productInstanceID 42.
						String productUrl = screenParts[1] != null && screenParts[2] != null
								? (String) appContext.startupData.get("webHost") + "/"
								+ appContext.getResources().getString(R.string.campusmUrlSchemeForProductScreens) + "/"
								+ screenParts[1] + "/" + screenParts[2]
								: "";
						if (screenParts.length == 4) {
							if (screenParts[3] != null) {
								extras.putString("productInstanceId", screenParts[3]);
								if (addToRecents && findMenuIndexFromProductInstanceId(screenParts[3]) >= 0) {
									addRecentItem(null, screenParts[3], findMenuIndexFromProductInstanceId(screenParts[3]), null, null, null, null, null);
								}
							} else {
								extras.putString("productInstanceId", "-1");
							}
						}
						extras.putString("productUrl", productUrl);
						extras.putString("productName", screenParts[1]);
						toReturn.setAction(57);
						toReturn.setType(ActionInstance.TYPE_FRAGMENT);
						toReturn.setExtras(extras);
					}
				}
			}
			return toReturn;
		}
		return null;
	}

	/**
	 * Plain modal with an OK button that only closes it.
	 */
	public void displayErrorDialogWithMessage(Context context, String title, String message) {
		new AlertDialog.Builder(context).setMessage(message).setTitle(title).setPositiveButton("OK", null).show();
	}

	/**
	 * Downloads one URL into the cache folder on a background thread, then registers the file with
	 * the file manager and opens it. It reads the extension, path, desc and modified time from
	 * fileParams, so fileParams must describe this file. It shows a spinner first and switches to
	 * a percentage bar once progress arrives.
	 */
	public class DownloadFileTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Filled in over the task: the size in doInBackground and everything else in
		 * onPostExecute.
		 */
		private FileData fd = new FileData();
		ProgressDialog progressDialog;
		boolean progressShown = false;
		/**
		 * Starts as the cache folder and becomes the full file path once doInBackground names the
		 * file.
		 */
		String cachePath = null;

		@Override
		protected void onPreExecute() {
			// Called on the UI thread before doInBackground is called.
			super.onPreExecute();

			File f = null;
			f = Utils.GetFileCacheDir(activity, "cmCacheFileDir");
			if (!f.exists()) {
				f.mkdirs();
			}
			cachePath = f.getAbsolutePath();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_downloading)));
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... vals) {
			HttpURLConnection urlConnection = null;
			try {
				// getContentLength returns -1 when the server sends no length. The size is stored
				// as reported and is replaced in onPostExecute by the size of the written file
				// when it is not positive.
				urlConnection = HttpClientGenerator.getHttpURLConnection(vals[0], "GET");
				InputStream in = null;
				float fileSize = urlConnection.getContentLength();
				fd.setFileSize((long) fileSize);
				if (fileSize != 0) {
					in = HttpClientGenerator.openConnectionCheckRedirects(urlConnection);

					byte[] buffer = new byte[1024 * 1024];
					float totalDownloadBytes = 0;
					int bytesRead = 0;
					String extName = fileParams.get("extName");
					// Each download gets a new name built from the current time, such as
					// .../campusm_file_<millis>.pdf, so earlier cached copies are not overwritten.
					cachePath = cachePath + "/campusm_file_" + System.currentTimeMillis() + "." + extName;
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(cachePath)));
					// read returns -1 at the end of the stream, which ends the loop; data is
					// copied in chunks of up to 1024 * 1024 bytes.
					do {
						bytesRead = in.read(buffer);
						if (bytesRead > 0) {
							out.write(buffer, 0, bytesRead);
							totalDownloadBytes += (float) bytesRead;
							// Percentage is bytes so far over the reported length, so 524288 of
							// 2097152 bytes gives 25. With an unknown length of -1 the values are
							// negative, and onProgressUpdate ignores them.
							publishProgress(Math.round(totalDownloadBytes / fileSize * 100));
						}
					} while (bytesRead > 0);
					out.flush();
					out.close();
					in.close();
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				//dismiss progress dialog even if there's an exception
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
					} catch (Exception e2) {
					}
				}
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed on both outcomes; on failure nothing is recorded or opened.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			if (result) {
				fd.setCachePath(cachePath);
				fd.setFileIcon(fileParams.get("extName") + ".png");
				long modifiedTime;
				// modified is read as seconds and scaled to milliseconds, so 1500 becomes 1500000.
				// Without it the current time is used.
				if (fileParams.get("modified") == null) {
					modifiedTime = System.currentTimeMillis();
				} else {
					String modified = fileParams.get("modified");
					modifiedTime = Long.parseLong(modified) * 1000;
				}
				fd.setFileMadifyTime(modifiedTime);
				String path = fileParams.get("path");
				String desc = fileParams.get("desc");
				int lastIndex = path.lastIndexOf("/");
				String[] paths = path.substring(1).split("/");

				String[] descs = null;
				if (desc != null) {
					descs = desc.substring(3).split("[|/|]");
				}
				if (descs != null) {
					ArrayList<String> notEmptyDesc = new ArrayList<String>();
					for (String s : descs) {
						if (s.trim().length() > 0) {
							notEmptyDesc.add(s.trim());
						}
					}
					descs = new String[notEmptyDesc.size()];
					notEmptyDesc.toArray(descs);
				}
				String filePathPrefix = "/root";
				if (descs == null || paths.length != descs.length) {
					descs = paths;
				}
				// Creates each folder of the prefix in the file manager, parent first. For
				// /a/b/f.pdf it creates /root/a under /root, then /root/a/b under /root/a, and
				// ends with the prefix the file is stored under.
				for (int i = 0; i < descs.length - 1; i++) {
					String pathPrefix = AppHelpers.concatThree(filePathPrefix, "/", descs[i]);
					app.getFileManager().createFolder(pathPrefix, filePathPrefix, true);
					filePathPrefix = pathPrefix;
				}
				String fileName = path.substring(lastIndex + 1, path.length());
				fd.setFileName(fileName);
				fd.setPath(filePathPrefix + "/" + fileName);
				fd.setPermission(0);

				// Falls back to the size of the file on disk when the server reported none.
				if (fd.getFileSize() <= 0) {
					File file = new File(fd.getCachePath());
					fd.setFileSize(file.length());
				}
				// The record is inserted before the file is opened, so a later isFileHsDownloaded
				// check for the same path finds it.
				app.getFileManager().insertFileDataToFileManager(fd, filePathPrefix);
				openCachedFile(fd.getCachePath());
			}
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			// The first positive percentage swaps the spinner for a horizontal bar with a maximum
			// of 100; later values only move the bar.
			if (values[0] > 0) {

				if (!progressShown) {

					progressDialog.dismiss();
					progressDialog = new ProgressDialog(activity);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(DataHelper.getDatabaseString(activity.getString(R.string.lp_downloading)));
					progressDialog.setMax(100);
					progressDialog.show();
					progressShown = true;
				}
				if (progressShown) progressDialog.setProgress(values[0]);
			}
			if (progressDialog != null) {
				progressDialog.setProgress(values[0]);
			}
		}
	}

	/*
		Holds actions that we can implement within the app
	 */
	public static class ActionInstance {
		/**
		 * Kinds of result a caller must handle. A new ActionInstance has type 0, so an
		 * unconfigured result reads as TYPE_FRAGMENT with a null action.
		 */
		public static final int TYPE_FRAGMENT = 0;
		public static final int TYPE_INTENT = 1;
		public static final int TYPE_DOWNLOAD = 2;
		public static final int TYPE_ACTION = 3;
		public static final int TYPE_SEND = 4;
		public static final int TYPE_HOME = 5;
		public static final int TYPE_BROWSER = 6;
		public static final int TYPE_MESSAGE = 7;
		public static final int TYPE_REQUEST = 8;
		public static final int TYPE_DIALOG = 9;
		public static final int TYPE_WEBINJECT = 10;
		public static final int TYPE_LAUNCH_APP = 11;
		public static final int TYPE_SWITCH_PROFILE = 12;
		public static final int TYPE_REQUEST_ATTENDANCE = 13;
		public static final int TYPE_REQUEST_SERVICE_STATUE = 14;
		public static final int TYPE_REQUEST_OAUTH = 15;
		// For the feedback section - outside of a webview.
		public static final int TYPE_FEEDBACK = 16;
		public static final int TYPE_SEARCH = 17;
		private int type;
		/**
		 * A fragment id (Integer), an Intent or a URL String, depending on type; left null for
		 * types that carry only extras.
		 */
		private Object action;
		private Bundle extras;
		/**
		 * Label set by parseNFCQRAction on each action it lists.
		 */
		private String description;
		private String flowComponent;
		/**
		 * Set by parseUrlAction on menu URLs to the menu code that was requested.
		 */
		private String menuCode;


		public Object getAction() {
			return action;
		}

		public String getDescription() {
			return description;
		}

		public Bundle getExtras() {
			return extras;
		}

		public String getFlowComponent() {
			return flowComponent;
		}

		public String getMenuCode() {
			return menuCode;
		}

		public int getType() {
			return type;
		}

		public void setAction(Object action) {
			this.action = action;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setExtras(Bundle extras) {
			this.extras = extras;
		}

		public void setFlowComponent(String flowComponent) {
			this.flowComponent = flowComponent;
		}

		public void setMenuCode(String menuCode) {
			this.menuCode = menuCode;
		}

		public void setType(int type) {
			this.type = type;
		}

		public ActionInstance(int type, Object action) {
			this.type = type;
			this.action = action;
		}

		public ActionInstance() {
		}
	}

	/**
	 * Receives the list built by parseNFCQRAction. It may be called with an empty list when
	 * non-app URLs are blocked.
	 */
	public static abstract class OnActionParsedListener{
		public abstract void onParsed(ArrayList<ActionInstance> actionInstances);
	}
}
