package com.pelnobex.campusm;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class cmActionBroker {
	public static Bundle getBundleFromURL(String url) {
		Bundle b = new Bundle();
		// about: URLs give an empty Bundle with no action key.
		if(url.startsWith("about:")) { // do nothing
			
		}
		else if (url.startsWith("campusm://")) {
			HashMap<String, String> params = new HashMap<String, String>();
			int indexOfQuestion = url.indexOf("?");
			String action;
			if(indexOfQuestion >= 0) {
				action = url.substring(10, indexOfQuestion);
				String pv = url.substring(indexOfQuestion+1);
				String[] params2 = pv.split("&");
				for(int i =0; i < params2.length;i++) {
					// Only pieces splitting into exactly two parts are kept: "a=1" is stored,
					// while "a", "a=" and "a=1=2" are dropped; a repeated key keeps its last
					// value, and values are not URL-decoded.
					String[] Q = params2[i].split("=");
					if (Q.length == 2) { // only do when pair OK
						params.put(Q[0], Q[1]);
					}
				}
			}
			else {
				action = url.substring(10);
			}

			// An unrecognised campusm action still returns a Bundle, but with no action key.
			if("home".equals(action)) {
				b.putString("action",action); // simple
			}
			else if("menu".equals(action)) {
				// menu reads menucode while pocketguide reads menu_code; both land in
				// action_menucode.
				if(params.containsKey("menucode")) {
					b.putString("action_menucode", params.get("menucode"));
				}
				b.putString("action",action); // simple
			}
			else if("pocketguide".equals(action)) {
				b.putString("action",action); // simple
				// menu_code wins over pg_code when both are present.
				if(params.containsKey("menu_code")) {
					b.putString("action_menucode", params.get("menu_code"));
				}
				else if (params.containsKey("pg_code")) {
					b.putString("action_pg_code",params.get("pg_code"));
				}
			}
			else if("loadaek".equals(action)) {
				b.putString("action",action); // simple
				if(params.containsKey("toolbar")) {
					b.putString("action_toolbar", params.get("toolbar"));
				}
				if(params.containsKey("sid")) {
					b.putString("action_sid", params.get("sid"));
				}
				// action_extra_params is always set for loadaek, as an empty string when no other
				// pairs remain.
				String action_extra_params = "";
				// Each entry is removed after it is visited, so params is empty when the loop
				// ends; screen is dropped along with toolbar and sid, which were copied above.
				// Order follows HashMap iteration, so the joined pairs need not follow the query's
				// order.
				Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
				while (iter.hasNext()) { 
					Map.Entry<String, String> entry = (Map.Entry<String, String>)iter.next();
					if("toolbar".equals(entry.getKey())) {
						// do nothing;
					}
					else if("screen".equals(entry.getKey())) {
						// do nothing
					}
					else if("sid".equals(entry.getKey())) {
						// do nothing
					}
					else {
						// Kept pairs are joined with "&", as WebApp adds its own separator before
						// them. For example, a=1 then b=2 gives "a=1&b=2".
						if(!action_extra_params.equals("")) {
							action_extra_params = action_extra_params + "&";
						}
						action_extra_params = action_extra_params + entry.getKey() + "=" + entry.getValue();
					}
					iter.remove();
				}
				b.putString("action_extra_params",action_extra_params);
			}
			else if("message".equals(action)) {
				b.putString("action",action); // simple
				// type and setState are copied only when present in the query.
				if(params.containsKey("type")) {
					b.putString("action_type", params.get("type"));
				}
				if(params.containsKey("setState")) {
					b.putString("action_setState", params.get("setState"));
				}
				
			}
		}
		else { // define openurl - probably...
			b.putString("action", "openurl");
			b.putString("action_url", url);
		}
		return b;
	}
	
	public static void performActionURL(String url,String extra,Activity context) {
		if(url.startsWith("campusm://")) {
			HashMap<String, String> params = new HashMap<String, String>();
			int indexOfQuestion = url.indexOf("?");
			String action;
			if(indexOfQuestion >= 0) {
				action = url.substring(10, indexOfQuestion);
				String pv = url.substring(indexOfQuestion+1);
				String[] params2 = pv.split("&");
				for(int i =0; i < params2.length;i++) {
					String[] Q = params2[i].split("=");
					if (Q.length == 2) { // only do when pair OK
						params.put(Q[0], Q[1]);
					}
				}
			}
			else {
				action = url.substring(10);
			}

			if("home".equals(action)) {
				
			}
			else if("menu".equals(action)) {
			
			}
			else if("pocketguide".equals(action)) {
			
			}
			else if("loadaek".equals(action)) {
				
			}
		}
	}
}
