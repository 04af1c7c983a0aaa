/*
 * Sends calendar requests that carry an access token to a configured web service and reports the
 * outcome to a TTWebServiceListener. Each public call first checks for a token. When the token is
 * missing it asks the listener to re-authorise and stops. Otherwise it builds an XML payload and
 * passes it to sendServiceRequest. That method reads the proxy, auth and URL settings for the
 * named service from the application, runs a ServiceConnect call, and routes either a fault
 * message or the parsed result map to the listener. All calls run on the caller's thread, and the
 * last calendar status code is kept in a field for later reads.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Bundle;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class OAuthWebServiceHelper {
	private final Context context;
    /**
     * Cast from the application context, so every constructor requires the application object to
     * be a cmApp; it supplies per-service settings and the localized error strings.
     */
    private cmApp app;
   
    /**
     * Receives every result and error; it stays null with the two Context constructors until
     * setListener is called.
     */
    private TTWebServiceListener listener = null;
    
    public OAuthWebServiceHelper(final TTWebServiceListener listener, final Context context) {
        super();
        this.listener = listener;
        this.context = context;
        app = (cmApp) context.getApplicationContext();
    }

    /**
     * Stores a status code up front; no listener is set here, so setListener must be called before
     * any request.
     */
    public OAuthWebServiceHelper(final Context context, final int statusCode) {
        super();
        this.statusCode = statusCode;
        this.context = context;
        app = (cmApp) context.getApplicationContext();
    }

    public OAuthWebServiceHelper(final Context context) {
        super();
        this.context = context;
        app = (cmApp) context.getApplicationContext();
    }
    
    /**
     * Blocks until ServiceConnect returns, then reports to the listener. A fault or exception goes
     * to handleError; otherwise finishedParsingData receives the result map with the caller's
     * bundle.
     */
    private void sendServiceRequest(String which, Document dom4jpayload, Bundle bundle) {
		try {
			HashMap<String,String> details = app.getDetailsForService(which);		
			ServiceConnect sc = new ServiceConnect();
			sc.app = app;
			sc.dom4jpayload = dom4jpayload;
			sc.proxyAddress  = details.get("proxyAddress");
			sc.proxyKey = details.get("proxyKey");
			sc.proxyUrl = details.get("proxyUrl");
			sc.uniProxy = true;		
							
			// Basic auth is applied only when both user and password are configured; a lone value
			// is ignored.
			if (details.get("authUser")!=null && details.get("authPass")!=null)  { 
				sc.basicAuthUser = details.get("authUser");
				sc.basicAuthPassword = details.get("authPass");
			}		
			// An absent or empty serviceURL leaves sc.url unset here.
			if (details.containsKey("serviceURL") && !details.get("serviceURL").equals("")) sc.url = details.get("serviceURL");		
			HashMap<String,Object> resultMap = sc.callService();
			// A faultstring key marks a fault. The message is taken from Fault, detail,
			// returnStatus, desc in turn, and a missing detail or returnStatus falls back to the
			// generic unknown-error text. A missing Fault map throws, and the catch below turns
			// that into the same generic error.
			if (resultMap.get("faultstring")!= null) {
				HashMap<String,Object> faultBlockMap = (HashMap<String, Object>)resultMap.get("Fault");
				HashMap<String,Object> fault = (HashMap<String, Object>)faultBlockMap.get("detail");
				if (fault!= null && fault.get("returnStatus") != null) {
					HashMap<String,String> returnStatus = ((HashMap<String, String>)fault.get("returnStatus"));
					listener.handleError(returnStatus.get("desc"), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
				}
				else {
					listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
				}
				
			}
			else {
				listener.finishedParsingData(resultMap, bundle);	
			}
		}
		catch (Exception e) {
			e.printStackTrace();	
			// The null check covers helpers built without a listener.
			if (listener != null) listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
		}			
		
    }
    
    public void callOAuthGetCalendar(final String serviceName, String accessToken) {
       
        final HashMap<String,String> details = app.getDetailsForService(serviceName);
		// Without a token no request is sent; the configured userid, or null when the service has
		// none, goes to onReauthRequired.
		if(accessToken==null)
		{
			String theToken = null;
			if(details.containsKey("userid"))
			{
				theToken = details.get("userid");
			}
			listener.onReauthRequired(theToken);
			return ;
		}
        
        Document dom4jpayload = DocumentHelper.createDocument();
        Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
        QName qname = new QName("calendarViews",ns);

        Element root = dom4jpayload.addElement(qname);  
       	NetworkHelper.createdom4jElementWithContent(root, "accessToken", accessToken);
    	
        // No bundle is passed, so finishedParsingData receives null for calendar views.
        sendServiceRequest(serviceName, dom4jpayload, null);
    }

	/**
	 * Holds -1 until a retrieve call or the two-argument constructor sets it. It keeps only the
	 * most recent value, so overlapping retrieve calls overwrite each other.
	 */
	private int statusCode = -1;

	public int statusCodeFromCalendar(){
		return statusCode;
	}
	
    /**
     * Uses the same token check as callOAuthGetCalendar. The status code is stored only after the
     * check passes, so a re-auth request leaves the earlier value in place.
     */
    public void callOAuthRetrieveCalendar(final String serviceName, String calType, String start, String end, final int statusCode, String accessToken) {
        final HashMap<String,String> details = app.getDetailsForService(serviceName);
		if(accessToken==null)
		{
			String theToken = null;
			if(details.containsKey("userid"))
			{
				theToken = details.get("userid");
			}
			listener.onReauthRequired(theToken);
			return ;
		}
		this.statusCode = statusCode;
        
        Document dom4jpayload = DocumentHelper.createDocument();
        Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
        QName qname = new QName("retrieveCalendar",ns);

        Element root = dom4jpayload.addElement(qname);  
       	NetworkHelper.createdom4jElementWithContent(root, "accessToken", accessToken);
       	NetworkHelper.createdom4jElementWithContent(root, "calType", calType);
       	NetworkHelper.createdom4jElementWithContent(root, "start", start);
       	NetworkHelper.createdom4jElementWithContent(root, "end", end);
       	
       	// The bundle carries calType back through finishedParsingData so the result can be matched
       	// to the calendar type requested.
       	Bundle bundle = new Bundle();
       	bundle.putString("calType", calType);
        sendServiceRequest(serviceName, dom4jpayload, bundle);
    }
    
    /**
     * Builds and sends the same retrieveCalendar request as callOAuthRetrieveCalendar; it starts
     * no thread of its own, so the calling thread blocks on the call.
     */
    public void callOAuthRetrieveCalendarOnThread(final String serviceName, final String calType, final String start, final String end, final int statusCode, String accessToken) {
		final HashMap<String,String> details = app.getDetailsForService(serviceName);
		if(accessToken==null)
		{
			String theToken = null;
			if(details.containsKey("userid"))
			{
				theToken = details.get("userid");
			}
			listener.onReauthRequired(theToken);
			return ;
		}
		this.statusCode = statusCode;
         
		Document dom4jpayload = DocumentHelper.createDocument();
		Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
		QName qname = new QName("retrieveCalendar",ns);
 
		Element root = dom4jpayload.addElement(qname);  
		NetworkHelper.createdom4jElementWithContent(root, "accessToken", accessToken);
		NetworkHelper.createdom4jElementWithContent(root, "calType", calType);
		NetworkHelper.createdom4jElementWithContent(root, "start", start);
		NetworkHelper.createdom4jElementWithContent(root, "end", end);
        	
		Bundle bundle = new Bundle();
		bundle.putString("calType", calType);
		sendServiceRequest(serviceName, dom4jpayload, bundle);
    }

    /**
     * Replaces the callback target used by every later request.
     */
    public void setListener (TTWebServiceListener interfaceInstance) {
        this.listener = interfaceInstance;
    }
}
