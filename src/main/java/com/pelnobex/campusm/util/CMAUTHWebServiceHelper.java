/*
 * Sends XML requests to a token-protected web service and reports every outcome to a
 * TTWebServiceListener. Each public call looks up the service details for a service id, reads the
 * username from the stored token's JWT claim, builds a dom4j request document and hands it to
 * sendRequest. callCMAUTHAEK instead issues a GET with no body to a given URL. sendRequest either
 * hands the listener a sign-in redirect when no token is stored, or sends the request with
 * cookies, the token header and Basic credentials, parses the XML reply into nested maps and
 * routes it to finishedParsingData or handleError. The directory and AEK calls run on a new
 * thread, while the calendar calls block the caller's thread for the whole round trip.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.jwt.JWT;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class CMAUTHWebServiceHelper {
	
	private cmApp app;
	/**
	 * Starts at -1 and is overwritten by each calendar retrieval call; statusCodeFromCalendar
	 * returns whatever was set last.
	 */
	private int statusCode = -1;
	private TTWebServiceListener listener;
	
	/**
	 * Webservice base helper for CM AUTH
	 * @param listener Listener interface implementation
	 * @param context
	 */
	public CMAUTHWebServiceHelper(TTWebServiceListener listener, Context context) {
		app = ((cmApp)context.getApplicationContext());
		this.listener = listener;
	}
	
	/**
	 * A non-null data document means a POST to the serviceURL entry; null means a GET of the
	 * aekUrl entry. Nothing is returned, and results reach the caller only through listener
	 * callbacks, made on whatever thread runs this method. The reply body comes from the error
	 * stream when the connection has one, otherwise from the normal stream, so error replies are
	 * parsed the same way as successes.
	 */
	private void sendRequest(HashMap<String, String> serviceDetails, Document data){
		
		String url = null;	
		// Used only as the log tag when the request or parsing fails.
		String methodName = Dbg.getMethodTag("CMAUTHWebServiceHelper", "callCMAUTHWebServiceName"); 

		// Without a stored token for the service's userid nothing is sent. The listener gets the
		// sign-in URL, built from the web host, the SSO path, the profile group for this userid
		// and the callback redirect, and the method returns at once.
		if(app.getCMAUTHToken(serviceDetails.get("userid"))==null) //needs authorising at the SSO server
		{
			String url2 = cmApp.getWebHost(app) + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + app.getCMAUTHProfileGroupFromServiceAccessId(serviceDetails.get("userid")) + "?redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
			listener.receiveRedirectURL(url2);
			return;
		}
		
		// A missing serviceURL falls back to an empty string. It only matters on the POST branch,
		// because the GET branch replaces url with aekUrl.
		if (serviceDetails.containsKey("serviceURL")) {
			url = serviceDetails.get("serviceURL");
		} else {
			url = "";
		}
		
		HttpURLConnection conn = null;

		if(data != null){
			
			data.asXML();
			
			conn = HttpClientGenerator.getHttpURLConnection(url, "POST");
			// Cookies held by the WebView CookieManager for this URL are attached, so the request
			// shares the web views' signed-in session. The log shows only whether a cookie exists,
			// never its value.
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);
			Dbg.d("SSO","Set Cookie:===>" + (cookie != null ? "[hidden]" : "null"));
			if (cookie != null) 
				conn.addRequestProperty("Cookie", cookie);
			
		}
		else
		{				

			url = serviceDetails.get("aekUrl");
			
			conn = HttpClientGenerator.getHttpURLConnection(url, "GET");			
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);
			Dbg.d("SSO","Set Cookie:===>" + (cookie != null ? "[hidden]" : "null"));	
			if (cookie != null) 
				conn.addRequestProperty("Cookie", cookie);		
		}
		
		// The token entry of the stored map is sent as X-CM-Authorization, in addition to the
		// Basic header set below.
		if(app.getCMAUTHToken(serviceDetails.get("userid"))!=null)
		{
			conn.addRequestProperty("X-CM-Authorization", (String)app.getCMAUTHToken(serviceDetails.get("userid")).get("token"));	
		}

		String secureString = null;
		
		// Per-service credentials are used only when both authUser and authPass are present and
		// non-null; otherwise both parts come from the app defaults. For example, authUser "u"
		// with no authPass sends the default user and the default password.
		if (serviceDetails.containsKey("authUser") && (serviceDetails.get("authUser") != null) && serviceDetails.containsKey("authPass") && (serviceDetails.get("authPass") != null)) {
			secureString = serviceDetails.get("authUser") + ":" + serviceDetails.get("authPass");
		} else {
			secureString = app.defaults.getProperty("authBasicUser") + ":" + app.defaults.getProperty("authBasicPass");
		} 
		
		// Add security info
		conn.addRequestProperty("Authorization",  "Basic " + Base64.encodeBytes(secureString.getBytes()));
	    
		//send the request
        try{                
            // Only a POST writes a body, encoded as UTF-8. A write failure is printed, and the
            // method still goes on to read a response.
            if (data != null) {
                OutputStream os = conn.getOutputStream();
                os.write(data.asXML().getBytes(Charset.forName("UTF-8")));
            }
         }catch(IOException e){
             e.printStackTrace();
         }            

		try {
            
            //convert response to useable string for SAX			
			String xml = NetworkHelper.convertStreamToString(conn.getErrorStream() == null ? HttpClientGenerator.openConnectionCheckRedirects(conn) : conn.getErrorStream());
			
			// Flushing writes out any cookies set by this response, so later requests and web
			// views see them.
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.flush();
			
			
			//convert String to dom4j doc
			SAXReader xmlReader = new SAXReader();
			// Merging adjacent text keeps each element's text as a single node when the parser
			// delivers it in pieces, so the map conversion sees one string.
			xmlReader.setMergeAdjacentText(true);
			Document xmlDoc = xmlReader.read(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
			
					
			// The shape of the resulting map decides the callback: a Fault entry, a top-level
			// returnStatus entry, or a plain payload.
			HashMap<String, Object> data1 = ServiceConnect.parsedom4jXMLDoc(xmlDoc);
			
			// A Fault reports detail.returnStatus.desc when present, and the generic unknown-error
			// text otherwise.
			if(data1.get("Fault")!=null){
				HashMap<String, ?> newData = (HashMap<String, ?>) data1.get("Fault");
				
				HashMap<String, ?> detail = (HashMap<String, ?>) newData.get("detail");
				if(detail != null && detail.get("returnStatus") != null){
					HashMap<String, String> returnStatus = (HashMap<String, String>) detail.get("returnStatus");
					listener.handleError(returnStatus.get("desc"), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
				}else{
					listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)),  DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
				}
				
				
				
			}else if(data1.get("returnStatus")!=null){
				HashMap<String, String> returnStatus = (HashMap<String, String>) data1.get("returnStatus");
				
				if (returnStatus.get("type").equals("E")) {
					// Send to the listener
					
					//catch the 'not authorised' error here and redirect the user to the SSO server for authorisation
					if(returnStatus.get("desc").equals("Not authorised") || returnStatus.get("desc").equals("password is empty"))
					{
						// Built the same way as the URL used when no token is stored.
						String url2 = cmApp.getWebHost(app) + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + app.getCMAUTHProfileGroupFromServiceAccessId(serviceDetails.get("userid")) + "?redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
						
						listener.receiveRedirectURL(url2);
					}	
					else
						listener.handleError(DataHelper.getDatabaseString(returnStatus.get("desc")), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
					
				}else if (returnStatus.get("type").equals("I")) {
					// Send to the listener
					listener.handleError(DataHelper.getDatabaseString(returnStatus.get("desc")), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));

				}else if (returnStatus.get("type").equals("S")) {
					// Send to the listener
					listener.finishedParsingData(data1);
				}				
				
			}else{
				// A reply with neither Fault nor returnStatus counts as success.
				listener.finishedParsingData(data1);
			}
			
		} catch (Exception e) {
			// Any failure while reading or parsing, such as an unreadable or non-XML reply, logs
			// the URL and sends the generic error title as both message and title.
			e.printStackTrace();
			Dbg.e(methodName, "An error has occurred for url: " + url, e);
			listener.handleError(DataHelper.getDatabaseString(app, (R.string.lp_Error)), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
		} 
		
	}
	
	/**
	 * Runs on a new thread: it looks up the details by service id, stores the AEK URL in that map
	 * under aekUrl, and sends a GET. An unknown service id gives the unknown-error callback
	 * instead. All listener callbacks arrive on that background thread.
	 */
	public void callCMAUTHAEK(final String aekUrl, final String serviceId){
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HashMap<String, String> details = app.getDetailsForServiceId(serviceId);
				if (details != null) {
					details.put("aekUrl", aekUrl);
				} else {
					listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
					return;
				}
				sendRequest(details, null);
				
			};

		});

		thread.start();		
		
	}
	
	/**
	 * Builds a calendarViews request and sends it on the calling thread. The details for serviceId
	 * must exist, because details.get runs before any null check. The username stays empty when no
	 * token is stored, though sendRequest then only issues the sign-in redirect.
	 */
	public void callCMAUTHGetCalendar(String serviceId){
		
		HashMap<String, String> details = app.getDetailsForService(serviceId);
		
		String username = "";
		if(app.getCMAUTHToken(details.get("userid"))!=null)
		{
			HashMap<String, Object> hse=app.getCMAUTHToken(details.get("userid"));
			// The username comes from the username claim of the stored JWT, not from the service
			// details.
			JWT jwt = new JWT((String) hse.get("token"));
			username = jwt.getClaim("username").asString();
		}		
		Document doc = DocumentHelper.createDocument();

		// Create the request
		Namespace docNs = new Namespace("","http://campusm.gw.com/campusm");
		Element e = doc.addElement(new QName("calendarViews", docNs));

		NetworkHelper.createdom4jElementWithContent(e, "username", username);
		NetworkHelper.createdom4jElementWithContent(e, "password", "dummy");
		
		sendRequest(details, doc);		
		
	}
	
	/**
	 * The details and username are resolved on the caller's thread and captured as finals;
	 * building and sending the request happen on a new thread. The request asks for at most 50
	 * entries.
	 */
	public void callCMAUTHGetDirectoryList(final String searchPerson, final String serviceId){
		
		final HashMap<String, String> details = app.getDetailsForService(serviceId);
		
		final String username;
		if(app.getCMAUTHToken(details.get("userid"))!=null)
		{
			HashMap<String, Object> hse=app.getCMAUTHToken(details.get("userid"));
			JWT jwt = new JWT((String) hse.get("token"));
			username = jwt.getClaim("username").asString();
		}
		else
		{
			username = "";
		}
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {						
				
				Document doc = DocumentHelper.createDocument();

				// Create the request
				Namespace docNs = new Namespace("","http://campusm.gw.com/campusm");
				Element e = AppHelpers.addQualifiedElement("directorySearch", docNs, doc);

				NetworkHelper.createdom4jElementWithContent(e, "username", username);
				NetworkHelper.createdom4jElementWithContent(e, "password", "dummy");
				NetworkHelper.createdom4jElementWithContent(e, "maxList", "50");
				NetworkHelper.createdom4jElementWithContent(e, "searchPerson", searchPerson);

				sendRequest(details, doc);			
				
			};

		});

		thread.start();		
		
	}
	
	/**
	 * Records statusCodeForCal for statusCodeFromCalendar, then posts a retrieveCalendar request
	 * for calType on the calling thread, with the range strings sent exactly as given.
	 */
	public void callCMAUTHRetrieveCalendar(String serviceId, String calType, String rangeStart, String rangeEnd, int statusCodeForCal){
		
		this.statusCode = statusCodeForCal;
		
		HashMap<String, String> details = app.getDetailsForService(serviceId);
		
		String username = "";
		if(app.getCMAUTHToken(details.get("userid"))!=null)
		{
			HashMap<String, Object> hse=app.getCMAUTHToken(details.get("userid"));
			JWT jwt = new JWT((String) hse.get("token"));
			username = jwt.getClaim("username").asString();
		}		
		Document doc = DocumentHelper.createDocument();

		// Create the request
		Namespace docNs = new Namespace("","http://campusm.gw.com/campusm");
		Element e = doc.addElement(new QName("retrieveCalendar", docNs));

		NetworkHelper.createdom4jElementWithContent(e, "username", username);
		NetworkHelper.createdom4jElementWithContent(e, "password", "dummy");
		NetworkHelper.createdom4jElementWithContent(e, "calType", calType);
		NetworkHelper.createdom4jElementWithContent(e, "start", rangeStart);
		NetworkHelper.createdom4jElementWithContent(e, "end", rangeEnd);
		
		Bundle extras = new Bundle();
		extras.putString("calType", calType);

		sendRequest(details, doc);
		
	}
	
	/**
	 * Also sends on the calling thread. The Calendar bounds are formatted with
	 * TTCalendarUtilKt.toServiceString, and serviceId is sent as the calType element.
	 */
	public void callCMAUTHRetrieveCalendarOnThread(final String serviceId, final Calendar rangeStart, final Calendar rangeEnd, int statusCodeForCal){
		
		this.statusCode = statusCodeForCal;
		
		HashMap<String, String> details = app.getDetailsForService(serviceId);
		
		String username = "";
		if(app.getCMAUTHToken(details.get("userid"))!=null)
		{
			HashMap<String, Object> hse=app.getCMAUTHToken(details.get("userid"));
			JWT jwt = new JWT((String) hse.get("token"));
			username = jwt.getClaim("username").asString();
		}		
		Document doc = DocumentHelper.createDocument();

		// Create the request
		Namespace docNs = new Namespace("","http://campusm.gw.com/campusm");
		Element e = doc.addElement(new QName("retrieveCalendar", docNs));

		NetworkHelper.createdom4jElementWithContent(e, "username", username);
		NetworkHelper.createdom4jElementWithContent(e, "password", "dummy");
		NetworkHelper.createdom4jElementWithContent(e, "calType", serviceId);
		NetworkHelper.createdom4jElementWithContent(e, "start", TTCalendarUtilKt.toServiceString(rangeStart));
		NetworkHelper.createdom4jElementWithContent(e, "end", TTCalendarUtilKt.toServiceString(rangeEnd));
		
		Bundle extras = new Bundle();
		extras.putString("calType", serviceId);

		sendRequest(details, doc);
		
	}	
	
	/**
	 * Returns -1 until one of the calendar retrieval calls has set a code.
	 */
	public int statusCodeFromCalendar(){
		return this.statusCode;
	}
	


}
