package com.pelnobex.campusm.localSearch;

import android.app.Activity;
import android.content.Context;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.object.Alert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class cmSearchManager{


	/**
	 * Runs the pocket guide scan with no interrupt handler, so every item is scanned.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnPG(String searchTerm,Activity _callingActivity){
		return doSearchOnPG(searchTerm,_callingActivity,null);
	}

	/**
	 * Walks every pocket guide item for the current profile and keeps those whose description
	 * contains searchTerm, or, for items with an item number, whose stored content does. Unlike
	 * the location, menu and alert searches, an interrupt clears the list, so the caller gets
	 * either a complete result or an empty one.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnPG(String searchTerm,Activity _callingActivity,InterruptHandler interrupt){

		cmApp app = (cmApp)_callingActivity.getApplication();
		ArrayList<cmSearchResultData> _searchResults = new ArrayList<cmSearchResultData>();
		ArrayList _items = app.dh.getPGItemsFromProfileID(app.profileId);
		Iterator iter = _items.iterator();

		while(iter.hasNext()){
			if(interrupt != null && interrupt.interrupted){
				_searchResults.clear();
				break;
			}
			Object _rawItem = iter.next();
			// Entries that are not maps are skipped without a result.
			if(!(_rawItem instanceof HashMap)){
				continue;
			}
			HashMap _item = (HashMap)_rawItem;

			// Description and detail are lower-cased with the UK locale before the contains test,
			// while searchTerm is used as passed.
			String _desc = ((String)_item.get("desc")).toLowerCase(Locale.UK);
			String _detail = "";
			Object _itemNo = _item.get("itemNo");
			String _sectionTitle = "";
			// Only items with an item number get a section title and a content lookup; for the
			// others _detail stays the empty string, which can match only an empty search term.
			if(_itemNo != null){
				_sectionTitle = (String)_item.get("desc");
				_detail = app.dh.getContentForItemNo((String)_item.get("itemNo"),app.profileId);
				if(_detail != null){
					_detail = _detail.toLowerCase(Locale.UK);
				}
			}

			boolean descriptionMatch = (_desc != null && _desc.contains(searchTerm) ? true : false);
			boolean _detailMatch =  (_detail != null && _detail.contains(searchTerm) ? true : false);

			// Checked again after the content lookup, so an interrupt raised during that lookup
			// stops the search before another result is built.
			if((interrupt != null && interrupt.interrupted)){
				_searchResults.clear();
				break;
			}

			if((descriptionMatch || _detailMatch)){
				// A match is dropped when its content lookup returned null and it has no url.
				if(_detail == null && _item.get("url")==null){
					continue;
				}

				cmSearchResultData _d = new cmSearchResultData();
				_d.setDesc(_desc);
				// A menu code takes precedence: the action opens the guide by menu_code, and
				// otherwise by a pg_code built from the item number.
				if(_item.get("menuCode") != null){
					_d.setActions("campusm://pocketguide?menu_code="+(String)_item.get("menuCode"));
				}else{
					_d.setActions("campusm://pocketguide?pg_code="+(String)_item.get("itemNo"));
				}
				_d.setDataType(cmSearchResultData.DATA_POCKETGUIDE);
				_d.setMenuCode((String)_item.get("menuCode"));
				_d.setSectionTitle(_sectionTitle);

				// Final check before adding, so no result is appended once an interrupt is seen.
				if(interrupt != null && interrupt.interrupted){
					_searchResults.clear(); //Clear incomplete results
					break;
				}

				_searchResults.add(_d);
			}
		}

		return _searchResults;
	}

	/**
	 * Convenience form with no interrupt handler and noPositionCode set to false.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnLocation(String searchterm,Activity _callingActivity){
		return doSearchOnLocation(searchterm,_callingActivity,null,false);
	}

	/**
	 * Passes a null location category, so no section titles are set on these results.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnLocation(String searchTerm,Activity _callingActivity,InterruptHandler interrupt, boolean noPositionCode){
		return doSearchOnLocation(searchTerm,_callingActivity,null,interrupt,noPositionCode);
	}

	/**
	 * The data handler does the matching on searchTerm, category and noPositionCode; this loop
	 * only shapes each returned position map into a result. An interrupt stops the loop but keeps
	 * the results already built, and a null activity returns null.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnLocation(String searchTerm,Activity _callingActivity,String locationCat,InterruptHandler interrupt, boolean noPositionCode){

		if(_callingActivity != null){
			cmApp app = (cmApp)_callingActivity.getApplication();

			ArrayList<cmSearchResultData> _searchResults = new ArrayList<cmSearchResultData>();
			ArrayList _locCats = app.dh.searchPositionByProfileId(searchTerm,app.profileId,locationCat,noPositionCode);

			Iterator iter = _locCats.iterator();

			while(iter.hasNext()){
				if(interrupt != null && interrupt.interrupted){
					break;
				}
				Object _rawItem = iter.next();
				// The map list is fetched for each position; when there is more than one map, the
				// subtitle is prefixed with the desc of the position's own map.
				ArrayList _maps = app.dh.getMaps(app.profileId);
				int mapCount = _maps.size();
				HashMap _locCat = (HashMap)_rawItem;

				String title = (String)_locCat.get("desc");
				String detail = (String)_locCat.get("note");
				String code = (String)_locCat.get("locCatDesc");

				if (mapCount > 1) {
					ArrayList mapResults = app.dh.getMaps(app.profileId, (String)_locCat.get("mapCode"));
					HashMap m = (HashMap)mapResults.get(0);
					// appendThree is given the map's desc, a comma separator and the category
					// description, in that order.
					code = AppHelpers.appendThree(new StringBuilder(), (String)m.get("desc"), ", ", code);
				}

				cmSearchResultData _d = new cmSearchResultData();
				_d.setDesc(title);
				_d.setDetail(detail);
				_d.setSubTitle(code);
				// posCode serves as both the action parameter and the menu code.
				_d.setActions("campusm://uniloc?posCode="+(String)_locCat.get("posCode"));
				_d.setMenuCode((String)_locCat.get("posCode"));
				_d.setDataType(cmSearchResultData.DATA_LOCATION);

				// A section title is set only when the search is restricted to a category.
				if(locationCat != null){
					if(_locCat.get("locCatDesc") != null){
						_d.setSectionTitle((String)_locCat.get("locCatDesc"));
					}
				}

				_searchResults.add(_d);
			}

			return _searchResults;
		}

		return null;
	}

	/**
	 * Convenience form with no interrupt handler.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnMenuItem(String searchTerm,Activity _callingActivity){
		return doSearchOnMenuItem(searchTerm,_callingActivity,null);
	}

	/**
	 * Scans app.menu in order and keeps map entries whose lower-cased desc contains the
	 * lower-cased searchTerm. Entries flagged excludeFromSearch "Y" in any case, entries with a
	 * missing or empty desc, and non-map entries never match. An interrupt stops the loop and
	 * keeps partial results.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnMenuItem(String searchTerm,Activity _callingActivity,InterruptHandler interrupt){

		if(_callingActivity != null){
			cmApp app = (cmApp)_callingActivity.getApplication();

			ArrayList<cmSearchResultData> _searchResults = new ArrayList<cmSearchResultData>();
			Iterator iter = app.menu.iterator();
			while(iter.hasNext()){
				if(interrupt != null && interrupt.interrupted){
					break;
				}
				Object _rawItem = iter.next();
				if(_rawItem instanceof HashMap){
					HashMap<String,String> _item = (HashMap<String,String>)_rawItem;
					if(_item.get("excludeFromSearch")!=null && ((String)_item.get("excludeFromSearch")).equalsIgnoreCase("Y")){
						continue;
					}
					String title = _item.get("desc");
					if(title != null && !title.equals("")){
						title = title.toLowerCase(Locale.UK);
					}else{
						title="";
					}
					String lowercaseSearch = searchTerm.toLowerCase(Locale.UK);
					if(!title.equals("") && title.contains(lowercaseSearch)){
						cmSearchResultData _d = new cmSearchResultData();
						_d.setDesc((String)_item.get("desc"));
						_d.setIconURL((String)_item.get("gridImg"));

						//Support for Web2 modules
						if (_item.containsKey("web2Data") && _item.get("web2Data") != null && _item.get("web2Data").length() > 0) {
							// A web2Data JSON string with a non-empty action overrides the default
							// menu link. If the action key is missing, getString throws and the
							// catch falls back to the menucode link, as it does for malformed
							// JSON.
							try {
								org.json.JSONObject _w = new org.json.JSONObject(_item.get("web2Data").toString());

								if (_w.getString("action") != null && _w.getString("action").length() > 0) {
									_d.setActions(_w.getString("action"));
								}
								else {
									_d.setActions("campusm://menu?menucode="+(String)_item.get("code"));
								}
							}
							catch (Exception e) {
								e.printStackTrace();
								_d.setActions("campusm://menu?menucode="+(String)_item.get("code"));
							}
						}
						else {
							_d.setActions("campusm://menu?menucode="+(String)_item.get("code"));
						}

						// The menu code is the item's code, whichever action was chosen.
						_d.setMenuCode((String)_item.get("code"));
						_d.setDataType(cmSearchResultData.DATA_MENUITEM);

						_searchResults.add(_d);
					}
				}
			}

			return _searchResults;
		}

		return null;
	}

	/**
	 * Convenience form with no interrupt handler.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnAlerts(String searchTerm,Activity _callingActivity){
		return 	doSearchOnAlerts(searchTerm,_callingActivity,null);

	}

	/**
	 * Matches alerts whose title or message contains searchTerm, ignoring case under the UK
	 * locale; a null title or message cannot match. The action selects the alert by its code, and
	 * an interrupt keeps partial results.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnAlerts(String searchTerm,Activity _callingActivity,InterruptHandler interrupt){

		if(_callingActivity == null){
			return null;
		}

		cmApp app = (cmApp)_callingActivity.getApplication();
		ArrayList<cmSearchResultData> _searchResults = new ArrayList<cmSearchResultData>();

		for(Alert _alert : app.getAlerts()){
			if(interrupt != null && interrupt.interrupted){
				break;
			}

			String title, message;
			boolean titleMatch = false, messageMatch = false;
			title = _alert.getTitle();
			message = _alert.getMessage();

			if( title != null && title.toLowerCase(Locale.UK).contains(searchTerm.toLowerCase(Locale.UK)) ){
				titleMatch = true;
			}
			if ( message != null && message.toLowerCase(Locale.UK).contains(searchTerm.toLowerCase(Locale.UK))){
				messageMatch = true;
			}

			if (titleMatch || messageMatch){
				cmSearchResultData _d = new cmSearchResultData();
				_d.setDesc(title);
				_d.setDetail(message);
				_d.setActions("campusm://alerts?selectCode="+ _alert.getCode());
				_d.setDataType(cmSearchResultData.DATA_ALERT);

				_searchResults.add(_d);
			}
		}

		return _searchResults;
	}

	/**
	 * Searches folders and then files under the /root path, so all folder results come before file
	 * results. A null list from either search adds nothing, and there is no interrupt check.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnFiles(String searchTerm, Context context) {
		FileManager fm = new FileManager(context);
		ArrayList<cmSearchResultData> _searchResults = new ArrayList<>();
		ArrayList<FolderData> folderData = fm.searchFolderByCondition(searchTerm, "/root");
		if (folderData != null) {
			for (FolderData fd : folderData) {
				cmSearchResultData _d = new cmSearchResultData();
				_d.setDesc(fd.getName());
				// Folders and files share the same resource link keyed by path; only the data type
				// tells them apart.
				_d.setActions("campusm://resource?id=" + fd.getPath());
				_d.setDataType(cmSearchResultData.DATA_FOLDER);
				_searchResults.add(_d);
			}
		}
		ArrayList<FileData> fileData = fm.searchFileByCondition(searchTerm, "/root");
		if (fileData != null) {
			for (FileData fd : fileData) {
				cmSearchResultData _d = new cmSearchResultData();
				_d.setDesc(fd.getFileName());
				_d.setActions("campusm://resource?id=" + fd.getPath());
				_d.setDataType(cmSearchResultData.DATA_FILE);
				_searchResults.add(_d);
			}
		}
		return _searchResults;
	}

	/**
	 * Here the data handler does the matching, and this method fills in menu codes, actions and
	 * parent ids, then sorts by numeric menu code. An interrupt stops the loop, but the partial
	 * list is still sorted and returned.
	 */
	public static ArrayList<cmSearchResultData> doSearchOnPocketGuide(String searchTerm,Activity _callingActivity,InterruptHandler interrupt){

		if(_callingActivity != null){
			cmApp app = (cmApp)_callingActivity.getApplication();
			String profileId = app.profileId;
			ArrayList<Object> _pgItems = app.dh.getPocketGuideItems(profileId, searchTerm, null);

			ArrayList<cmSearchResultData> _searchResults = new ArrayList<cmSearchResultData>();

			Iterator iter = _pgItems.iterator();

			while (iter.hasNext()) {

				if(interrupt != null && interrupt.interrupted){
					break;
				}

				Object _rawItem = iter.next();
				HashMap<String,String> _PGItem = (HashMap<String,String>)_rawItem;

				cmSearchResultData _searchData = new cmSearchResultData();
				_searchData.setDataType(cmSearchResultData.DATA_POCKETGUIDE);

				// An empty menu code falls back to searchMenuCode; if that is also empty, it is
				// looked up from the parent id further down.
				String _menuCode = _PGItem.get("menuCode");
				if(_menuCode == null || _menuCode.equals("")){
					_menuCode = _PGItem.get("searchMenuCode");
				}

				_searchData.setMenuCode(_menuCode);

				_searchData.setDesc(_PGItem.get("desc"));
				_searchData.setSectionTitle(null);

				// Action choice: a non-empty itemNo opens the guide item; otherwise a non-empty
				// url opens that url; with neither, actions stays null.
				if(_PGItem.get("itemNo") != null){
					if (!_PGItem.get("itemNo").equals("")) {
						_searchData.setActions("campusm://pocketguide?pg_code="+_PGItem.get("itemNo"));
					}else{
						if(_PGItem.get("url") != null && !_PGItem.get("url").equals("")){
							_searchData.setActions("campusm://openURL?url="+_PGItem.get("url"));
						}
					}
				}else{
					if(_PGItem.get("url") != null && !_PGItem.get("url").equals("")){
						_searchData.setActions("campusm://openURL?url="+_PGItem.get("url"));
					}
				}

				String parentItemNo = _PGItem.get("parentItemNo");

				// An empty parentItemNo is replaced by searchMenuCode before it is stored and used
				// for the menu code lookup.
				if(parentItemNo.equals("")){
					parentItemNo = _PGItem.get("searchMenuCode");
				}

				if (_menuCode == null || _menuCode.equals("")) {
					_menuCode = app.dh.getMenuCodeFromParentId(parentItemNo, app.profileId);
					_searchData.setMenuCode(_menuCode);
				}

				_searchData.setParentId(parentItemNo);

				_searchResults.add(_searchData);
			}

			// Orders results by menu code read as integers, ascending. For codes "3" and "12" the
			// comparator gives 3 - 12 = -9, so "3" comes first, whereas a string sort would put
			// "12" first. If either code is null or not numeric, parsing throws and the pair
			// compares as equal.
			Collections.sort(_searchResults, new Comparator() {
				public int compare(Object arg0, Object arg1) {
					cmSearchResultData _o1 = (cmSearchResultData)arg0;
					cmSearchResultData _o2 = (cmSearchResultData)arg1;
					int _r = 0;

					try{
						_r = Integer.parseInt(_o1.getMenuCode()) - Integer.parseInt(_o2.getMenuCode());
					}catch(Exception e){
						e.printStackTrace();
					}

					return _r;
				}
			});

			return _searchResults;
		}

		return null;
	}

	/**
	 * Add a searchterm to the database - used to populate search history
	 * @param _c context to get data handler
	 */
	public static void addSearchHistoryTerm(Context _c, String _search_term, String _profileId, String _category){
		((cmApp)_c.getApplicationContext()).dh.insertSearchHistory(_search_term, _profileId, _category);
	}

	/**
	 * Return any search terms held in the Search History db that match the current typed term
	 */
	public static ArrayList<String> getSearchHistory(Context _c, String _startingFrom, String _profileId, int _howMany){
		// A null context yields null rather than an empty list.
		if(_c !=null){
			return (((cmApp)_c.getApplicationContext()).dh).getSearchHistory(_profileId, _startingFrom, _howMany);
		}
		return null;
	}

	/**
	 * Return a list of any Search Suggestions that match the current search term,
	 * in the order set by the passed _algoType argument.
	 */
	public static ArrayList<String> getSearchRecommendations(Context _c, String _startingFrom, String _profileId, String _algoType, int _limit) {
		// As with getSearchHistory, a null context returns null; the data handler applies the
		// ordering named by _algoType and the limit.
		if(_c !=null){
			return (((cmApp)_c.getApplicationContext()).dh).getSearchSuggestions(_startingFrom, _profileId, _algoType, _limit);
		}
		return null;
	}

	/**
	 * Testing method, which returns the stored search suggestions.
	 */
	public static String testSuggestions(Context _c){
		// Returns whatever single string the data handler builds from all stored suggestions.
		return (((cmApp)_c.getApplicationContext()).dh).getAllWSSuggestions();
	}

	/**
	 * A flag for stopping long running searches.<br/>
	 * The methods which perform individual searches accept it as an extra arg and check
	 * it for "interrupted" so they can stop searching.
	 * @see cmSearchManager
	 */
	public static class InterruptHandler{
		/**
		 * A caller sets this to true to stop a search. Each search method polls it at the top of
		 * its loop, and the pocket guide scan also checks it before adding a result. No search
		 * method resets it, so a fresh handler is needed for each search.
		 */
		public boolean interrupted =false;
	}
}
