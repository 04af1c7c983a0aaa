/*
 * Sends XML requests to services that rely on a single sign-on session held in the WebView cookie
 * store, and reports results to a TTWebServiceListener. Public calls build a retrieveCalendar,
 * calendarViews or directorySearch payload, or none for an AEK URL, and hand it with the service's
 * settings to performSSORequest. That method opens a GET or POST HttpURLConnection carrying the
 * CookieManager cookies for the URL, tells the listener which URL it used, and reads the response.
 * It then parses XML into a map, passes an HTML page's URL to the listener, or repeats a login GET
 * that returned XML as a POST. Only the AEK and directory calls start their own thread; the rest
 * block the caller.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class SSOWebServiceHelper implements Serializable{
	private final Context context;
    private cmApp app;
   
    /**
     * Never checked for null, so every request path needs the listener given to the constructor.
     */
    private TTWebServiceListener listener = null;
    private static final String logTag = SSOWebServiceHelper.class.getSimpleName();
    
    public SSOWebServiceHelper(final TTWebServiceListener listener, final Context context) {
        super();
        this.listener = listener;
        this.context = context;
        app = (cmApp) context.getApplicationContext();
    }
    
    /**
     * Both wrappers pass a null bundle, so results from them reach finishedParsingData without
     * extras.
     */
    private void sendSSORequest(final String which, final HashMap<String,String> details, final Document dom4jpayload, final boolean sendLogin)
    {
    	performSSORequest(which,details,dom4jpayload,sendLogin,null);
    }
    private void sendSSORequestWithoutBundle(final String which, final HashMap<String,String> details, final Document dom4jpayload, final boolean sendLogin)
    {
    	performSSORequest(which,details,dom4jpayload,sendLogin,null);
    }
    /**
     * A true sendLogin forces the POST or AEK branch. It is set only on the retry after a login
     * GET, which limits the recursion to one extra call.
     */
    private void performSSORequest(final String which, final HashMap<String,String> details, final Document dom4jpayload, final boolean sendLogin,final Bundle bundle) {
        HttpURLConnection sendClient = null;
        String url = "";
        boolean isGet = false;
        // The login GET is used only when the service has ssoRequiresGet set to Y and this is not
        // already the retry. It targets the LOGIN service's URL, or an empty string when that has
        // none, and sends no payload.
        if( details.containsKey("ssoRequiresGet")&&details.get("ssoRequiresGet").equals("Y")&& !sendLogin )
        {
        	isGet = true;
        	HashMap<String,String> loginDetails = app.getDetailsForService("LOGIN");
        	if (loginDetails.containsKey("serviceURL")) url = loginDetails.get("serviceURL");
            sendClient = HttpClientGenerator.getHttpURLConnection(url, "GET");
            // Each branch copies the WebView cookies for the exact target URL into the request
            // header, so the request carries whatever session a web login left in the
            // CookieManager.
            CookieManager cookieManager =CookieManager.getInstance();
            Dbg.d("SSO","Set Cookie:===>"+cookieManager.getCookie(url));
            if(cookieManager.getCookie(url) != null)
            {
            	sendClient.setRequestProperty("Cookie",cookieManager.getCookie(url));
            }
        }
        else
        {
        	isGet = false;
        	if (details.containsKey("serviceURL")) url = details.get("serviceURL");
        	if(dom4jpayload != null)
        	{
        		String payload = dom4jpayload.asXML();
        		sendClient = HttpClientGenerator.getHttpURLConnection(url, "POST");
        		CookieManager cookieManager =CookieManager.getInstance();
        		Dbg.d("SSO","Set Cookie:===>"+cookieManager.getCookie(url));
        		if(cookieManager.getCookie(url) != null)
        		{
        			sendClient.setRequestProperty("Cookie",cookieManager.getCookie(url));
        		}	
        	}
        	else
        	{
        		// With no payload the request is a GET to the aekUrl stored by callSSOAEK; a null
        		// aekUrl is passed on as is.
        		url = details.get("aekUrl");
        		sendClient = HttpClientGenerator.getHttpURLConnection(url, "GET");
        		CookieManager cookieManager =CookieManager.getInstance();
        		Dbg.d("SSO","Set Cookie:===>"+cookieManager.getCookie(url));
        		if(cookieManager.getCookie(url) != null)
        		{
        			sendClient.setRequestProperty("Cookie",cookieManager.getCookie(url));
        		}
        	}
        	
        	// The payload is written in both the POST and the AEK branch. With a null payload the
        	// write throws NullPointerException, which is logged here, and the request goes on to
        	// read the response.
        	try {
				sendClient.getOutputStream().write(dom4jpayload.asXML().getBytes(Charset.forName("UTF-8")));
			} catch (NullPointerException | IOException e) {
				Log.e(logTag, "callSSOWebServiceName: ", e);
			}
        }
        // The listener learns the target URL before the response is read, including the LOGIN URL
        // on the GET path.
        listener.setSSOUrl(url);
        
        String responseString = null;
        try {
        	InputStream inpStream = null;
            // When the connection already has an error body, that body is read instead of
            // following redirects, so server error pages still reach the checks below.
            if(sendClient.getErrorStream()==null)
            {
            	inpStream =  HttpClientGenerator.openConnectionCheckRedirects(sendClient);
            }
            else
            {
            	inpStream = sendClient.getErrorStream();
            }
            responseString = NetworkHelper.convertStreamToString(inpStream);
            
            // The response is classified by substring. Any XML declaration counts as XML;
            // otherwise any occurrence of html counts as a web page. A response with neither
            // produces no callback at all.
            if (responseString.indexOf("<?xml")!=-1) {
            	// Writes the cookie store out before a retry reads it again.
            	CookieManager.getInstance().flush();
                if (isGet) {
                	// On the retry sendLogin is true, so the second pass skips the login GET and
                	// sends the request to the service URL. A non-null bundle is passed along so
                	// extras such as calType survive.
                	if (bundle!=null)
                	{
                		performSSORequest(which,details,dom4jpayload,true,bundle);
                	}
                	else
                	{
                		sendSSORequestWithoutBundle(which,details,dom4jpayload,true);
                	}              	
                }
                else {
	            	// Adjacent text nodes are merged so each element's text maps to a single
	            	// value.
	            	SAXReader reader = new SAXReader();
		            reader.setMergeAdjacentText(true);
		            Document doc = reader.read(new ByteArrayInputStream(responseString.getBytes(Charset.forName("UTF-8"))));
		            HashMap<String,Object> resultMap = ServiceConnect.parsedom4jXMLDoc(doc);
		            
		            // SOAP Envelope and Body wrappers are removed when present; a response without
		            // them is used at its top level.
		            if (resultMap.containsKey("Envelope")) resultMap = (HashMap<String, Object>) resultMap.get("Envelope");
		            if (resultMap.containsKey("Body")) resultMap = (HashMap<String, Object>) resultMap.get("Body");
		            // The fault is found by the Fault key and each level is null-checked, so a
		            // fault without detail or returnStatus gives the generic error.
		            if (resultMap.get("Fault")!= null) {
		            	HashMap<String,Object> faultBlockMap = (HashMap<String, Object>)resultMap.get("Fault");
		            	HashMap<String,Object> fault = null;
						if (faultBlockMap!=null) fault=(HashMap<String, Object>)faultBlockMap.get("detail");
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
            }
            else if(responseString.indexOf("html") >= 0)
            {
            	// An HTML page came back: hand the URL to the listener for a web login
            	listener.receiveRedirectURL(url);
            }
        }catch (Exception anyE) {
        	// Any failure, including an XML parse error or a cast of an unexpected map shape, ends
        	// in the generic error callback.
        	anyE.printStackTrace();
        	listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
        }
    }

    /**
     * Returns the LOGIN service's serviceURL, or null when that service has no such entry.
     */
    @Nullable
	public static String getLoginUrlForService(Context context){
		cmApp app = (cmApp)context.getApplicationContext();
		HashMap<String,String> loginDetails = app.getDetailsForService("LOGIN");
		return loginDetails.get("serviceURL");
	}

    /**
     * The request runs on a new thread and this method returns at once. The AEK URL is stored in
     * the details map under aekUrl, and with a null payload this selects the GET branch.
     */
    public void callSSOAEK(final String AEKurl, final String serviceName) {
    	Thread theThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				HashMap<String,String> details = app.getDetailsForService(serviceName);
		        // A service with no configured details gets the generic error without any request
		        // being sent.
		        if (details!=null) {
		           details.put("aekUrl", AEKurl);
		           sendSSORequest(serviceName, details, null, false);
		        }
		        else {
		           listener.handleError(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)), DataHelper.getDatabaseString(app.getString(R.string.lp_Error)));
		        }
			}
		});
    	theThread.start();               
    }

    
    /**
     * Runs on the calling thread. Username and password go out as empty elements, so the cookie
     * header is the only session data the request carries.
     */
    public void callSSOGetCalendar(final String serviceName) {
       
    	Document dom4jpayload = DocumentHelper.createDocument();
        Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
        QName qname = new QName("calendarViews",ns);

        Element root = dom4jpayload.addElement(qname); 
        NetworkHelper.createdom4jElementWithContent(root, "username", "");
        NetworkHelper.createdom4jElementWithContent(root, "password", "");
        
    	HashMap<String,String> details = app.getDetailsForService(serviceName);
    	sendSSORequest(serviceName, details, dom4jpayload, false);
    }
    
    /**
     * Runs on a new thread; maxList is fixed at 50 and searchPerson is sent as given.
     */
    public void callSSOGetDirectoryList(final String searchPerson, final String serviceName) {
    	Thread theThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Document dom4jpayload = DocumentHelper.createDocument();
		        Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
		        QName qname = new QName("directorySearch",ns);
	
		        Element root = dom4jpayload.addElement(qname); 
		        NetworkHelper.createdom4jElementWithContent(root, "username", "");
		        NetworkHelper.createdom4jElementWithContent(root, "password", "");
		        NetworkHelper.createdom4jElementWithContent(root, "maxList", "50");
		        NetworkHelper.createdom4jElementWithContent(root, "searchPerson", searchPerson);
				        
		    	HashMap<String,String> details = app.getDetailsForService(serviceName);
		    	sendSSORequest(serviceName, details, dom4jpayload, false);
			}
		});
    	theThread.start();   
    }
    
    /**
     * Holds -1 until a retrieve call stores a value; each retrieve call overwrites it before
     * sending, so after overlapping calls it holds the latest caller's value.
     */
    private int statusCode = -1;

	public int statusCodeFromCalendar(){
		return statusCode;
	}
	
    /**
     * Calls performSSORequest directly rather than the wrappers, so the calType bundle reaches
     * finishedParsingData and also survives the login retry.
     */
    public void callSSORetrieveCalendar(final String serviceName, final String calType, final String start, final String end, final int statusCode) {
    	this.statusCode = statusCode;
        
        Document dom4jpayload = DocumentHelper.createDocument();
        Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
        QName qname = new QName("retrieveCalendar",ns);

        Element root = dom4jpayload.addElement(qname); 
       	NetworkHelper.createdom4jElementWithContent(root, "username", "");
       	NetworkHelper.createdom4jElementWithContent(root, "password", "");
       	NetworkHelper.createdom4jElementWithContent(root, "calType", calType);
       	NetworkHelper.createdom4jElementWithContent(root, "start", start);
       	NetworkHelper.createdom4jElementWithContent(root, "end", end);
    		
       	Bundle extras = new Bundle();
       	extras.putString("calType", calType);
       	HashMap<String,String> details = app.getDetailsForService(serviceName);
       	performSSORequest(serviceName, details, dom4jpayload, false, extras);
    }
    
    /**
     * Sends the same request as callSSORetrieveCalendar and also runs on the calling thread; no
     * thread is started here.
     */
    public void callSSORetrieveCalendarOnThread(final String serviceName, final String calType, final String start, final String end, final int statusCode) {
    	this.statusCode = statusCode;
        
        Document dom4jpayload = DocumentHelper.createDocument();
        Namespace ns = new Namespace("","http://campusm.gw.com/campusm");
        QName qname = new QName("retrieveCalendar",ns);

        Element root = dom4jpayload.addElement(qname); 
       	NetworkHelper.createdom4jElementWithContent(root, "username", "");
       	NetworkHelper.createdom4jElementWithContent(root, "password", "");
       	NetworkHelper.createdom4jElementWithContent(root, "calType", calType);
       	NetworkHelper.createdom4jElementWithContent(root, "start", start);
       	NetworkHelper.createdom4jElementWithContent(root, "end", end);
    		
       	Bundle extras = new Bundle();
       	extras.putString("calType", calType);
       	HashMap<String,String> details = app.getDetailsForService(serviceName);
       	performSSORequest(serviceName, details, dom4jpayload, false, extras);
    }
}
