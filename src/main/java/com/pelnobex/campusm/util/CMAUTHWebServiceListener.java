/*
 * Base class for listeners of the token-protected web service: subclasses supply web-view loading,
 * completion of authorisation and error handling. The shared finishedParsingData turns a
 * calendarViews reply into calendar rows in the database. It needs the app from the one-argument
 * constructor, because with the no-argument form app stays null and that parsing does nothing.
 */
package com.pelnobex.campusm.util;

import android.os.Bundle;

import com.pelnobex.campusm.calendar.CalendarRootPageData;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.services.TTServiceListenerInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class CMAUTHWebServiceListener implements Serializable, TTServiceListenerInterface {

	protected cmApp app=null;
	
	public CMAUTHWebServiceListener(cmApp app) 
	{
		this.app=app;
	}
	
	public CMAUTHWebServiceListener() 
	{

	}
	
	/**
	 * Load a given url into the app's CMAUTHWebView
	 * @param url The url to load
	 * @param extras Extras that will be passed through to the CMAUTHWebView
	 */
	public abstract void CMAUTHWebViewLoadURL(String url, Bundle extras);

	/**
	 * Replies carrying returnStatus are skipped. calViews is either an ArrayList of entries or a
	 * map whose vitem holds a single entry. Both shapes yield CalendarRootPageData rows (order,
	 * desc, calType), which are inserted under the current profileId. Afterwards calendarLUD is
	 * stamped with the current time in milliseconds.
	 */
	public void finishedParsingData(HashMap<String, Object> data, Bundle extras) {
		if(app==null) return;
		if(data.get("returnStatus")!=null) return;
		
		Object an = ((HashMap<String, Object>) data.get("calendarViewsResponse")).get("calViews");
		
		ArrayList<CalendarRootPageData> arrlistCalendars = new ArrayList<CalendarRootPageData>(); 
		
		if (an instanceof ArrayList) {
			ArrayList<HashMap<String, Object>> item = (ArrayList<HashMap<String, Object>>) an;
			
			for (int i = 0; i < item.size(); i++) {
				HashMap<String, Object> entry = item.get(i);
				CalendarRootPageData c=new CalendarRootPageData();

				c.setOrder((String) entry.get("order"));
				c.setDesc((String) entry.get("desc"));
				c.setCalType((String) entry.get("calType"));

				arrlistCalendars.add(c);
			}
		} else {
			HashMap<String, Object> aa = (HashMap<String, Object>) an;
			HashMap<String, Object> entry = (HashMap<String, Object>) aa.get("vitem");
			CalendarRootPageData c=new CalendarRootPageData();

			c.setOrder((String) entry.get("order"));
			c.setDesc((String) entry.get("desc"));
			c.setCalType((String) entry.get("calType"));

			arrlistCalendars.add(c);
		}
		
		for(CalendarRootPageData c : arrlistCalendars)
		{
			app.getDataHelper().insertCalendarValue(c.getOrder(), c.getDesc(), c.getCalType(), app.profileId);
		}
		
		app.calendarLUD=System.currentTimeMillis();
	}

	public abstract void finishedWebPageAuthorising();

	@Override
	public abstract void handleError(String errorMessage, String errorTitle);
}
