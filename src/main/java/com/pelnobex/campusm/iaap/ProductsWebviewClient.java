package com.pelnobex.campusm.iaap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.HttpLoginDialog;
import com.pelnobex.campusm.dialog.OnLoginDialogActionListener;
import com.pelnobex.campusm.iaap.iaap_geolocation.IaapGeoLocationHelper;
import com.pelnobex.campusm.object.ActionBroker;

import org.json.JSONObject;

public class ProductsWebviewClient extends WebViewClient {

    public static final String DEFAULT_CAMPUSM_URL_SCHEME = "campusm://";
    /**
     * Every specific prefix checked in shouldOverrideUrlLoading must come before the general
     * DEFAULT_CAMPUSM_URL_SCHEME branch, which would otherwise catch it.
     */
    public static final String MAWI_READY_CALLBACK = DEFAULT_CAMPUSM_URL_SCHEME + "mawi/ready";
    
    public static final String MAWI_GEOLOCATION_CALLBACK = "campusm://mawi/get-geolocation";
    /**
     * The page appends its description after "des=".
     */
    public static final String MAWI_INSIGHT_CALLBACK = "campusm://insight/log?des=";

    ProductsDataModel dataModel;
    cmApp              campusApp;
    WebView webView;
    Activity activity;
    /**
     * The single pending scan-result listener; a new scan action replaces it, so only the latest
     * callback receives a result.
     */
    FragmentHolder.OnActivityResultListener activityResultListener;
    private OnLoginDialogActionListener loginDialogListener;

    
    /**
     * Created on the first geolocation message and reused for later ones.
     */
    private IaapGeoLocationHelper geoLocationHelper;
    private static final String logTag = ProductsWebviewClient.class.getSimpleName();

    public ProductsWebviewClient(Activity activity, WebView webView, cmApp campusApp, ProductsDataModel dataModel, OnLoginDialogActionListener loginDialogCallback){
        this.dataModel = dataModel;
        this.campusApp = campusApp;
        this.webView = webView;
        this.activity = activity;
        this.loginDialogListener = loginDialogCallback;
    }
    
    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }
    
    @Override
    public void onReceivedHttpAuthRequest( final WebView view, HttpAuthHandler handler, String host, String realm ) {
        // The dialog receives the handler so it can supply credentials or cancel; cancelling runs
        // the fragment's login callback.
        new HttpLoginDialog(view.getContext(), loginDialogListener).showLoginDialog(handler);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Only the final catch-all branch uses this.
        PackageManager packageManager = campusApp.getApplicationContext().getPackageManager();

        if( url.startsWith( MAWI_READY_CALLBACK ) ) {
            String tag = Dbg.getMethodTag( logTag, "updateIaapScreen" );

            try {
                // Builds e.g.
                // {"config":{...},"instanceId":"12","orgCode":...,"user":{"personId":42,"firstname":...,"surname":...}}.
                // An invalid config or a non-numeric personId throws, and then no state is sent.
                JSONObject config = new JSONObject( dataModel.getProductConfig() );

                JSONObject state = new JSONObject();
                state.put( "config", config);
                state.put( "instanceId", String.valueOf(dataModel.getProductInstanceId()) );
                state.put( "orgCode", cmApp.getOrgCode( campusApp ) );

                JSONObject user = new JSONObject();
                user.put( "personId", Integer.parseInt( campusApp.personId ) );
                user.put( "firstname", String.valueOf( campusApp.firstName ) );
                user.put( "surname", String.valueOf( campusApp.surname ) );

                state.put( "user", user );

                String stateStr = state.toString();

                // The JSON goes in as an object literal argument, not as a quoted string.
                String function = "_mawiSetState(" + stateStr + ")";

                Dbg.d(tag, "Updating MawiState with state: " + stateStr);

                webView.evaluateJavascript(function, null);
            }
            catch( Exception e ) {
                AppHelpers.logError( e, new StringBuilder(), "ProductsWebviewClient : updateIaapScreen : " );
            }

            return true;
        } 
        else if( url.startsWith( MAWI_GEOLOCATION_CALLBACK ) ) {
            // Created lazily so the helper exists only for pages that ask for location.
            if( geoLocationHelper == null ) {
                this.geoLocationHelper = new IaapGeoLocationHelper( activity, campusApp, webView, dataModel );
            }

            this.geoLocationHelper.handleGeoLocationCallback();

            return true;
        }

        else if( url.startsWith( MAWI_INSIGHT_CALLBACK ) ) {
            String params = url;
            String[] splittedStr = params.split("des=", -1);
            Dbg.d("ProductsWebviewClient:shouldOverrideUrlLoading", "Sending a hit to insight with this hit type:"+cmApp.INSIGHT_HIT_PAGE+"and desc: "+splittedStr[1] );
            campusApp.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, splittedStr[1]);
            return true;
        }
        else if(url.startsWith(TokenManager.MOODLE_TOKEN_CALLBACK)) {
            TokenManager tokenManager = new TokenManager();
            // The whole URL is passed; TokenManager extracts the value after the prefix.
            tokenManager.saveMoodleToken( campusApp.getApplicationContext(), url );

            return true;
        }
        else if( url.startsWith(DEFAULT_CAMPUSM_URL_SCHEME) ) { //internal campusm schemes
            ActionBroker actionBroker = new ActionBroker(activity);
            // Tries the current parser first and then the legacy one; a URL neither can parse is
            // consumed without any action.
            ActionBroker.ActionInstance action = actionBroker.parseUrlAction( url, true ) ;

            if( action == null ) action = actionBroker.parseUrlActionLegacy( url ) ;

            if( action != null ) {

                try {
                    // For a QR scan action, any earlier listener is removed first so two listeners
                    // never answer the same scan.
                    if ((action.getExtras() != null) && (action.getExtras().getBoolean("typeScanQR", false))) {
                        if(activityResultListener != null) {
                            ((FragmentHolder)activity).removeOnActivityResultListener( activityResultListener );
                            activityResultListener = null;
                        }

                        // The "cb" extra names the JavaScript function that receives the result;
                        // without it no listener is registered, but the action still runs.
                        final String callback = action.getExtras().getString( "cb", "" );
                        if (!callback.isEmpty()) {
                            activityResultListener = new FragmentHolder.OnActivityResultListener() {
                                @Override
                                public void onActiviyResult(int requestCode, int resultCode, Intent data) {
                                    // Only request code 800 with the scan action is handled. The
                                    // reply is posted to the main looper because WebView calls
                                    // must run on the UI thread.
                                    if (requestCode == 800 && data != null) {
                                        String action = data.getAction();

                                        if( ( action != null ) && ( action.equals( "com.google.zxing.client.android.SCAN" ) ) ) {
                                            final String stringExtra = data.getStringExtra( "SCAN_RESULT" );

                                            (new Handler(Looper.getMainLooper())).post( new Runnable() {
                                                @Override
                                                public void run() {
                                                    // With cb "onScan", an empty result calls
                                                    // onScan("error","user cancelled"), and a result of
                                                    // a"b calls onScan("contents","a\"b").
                                                    String err = "\"error\",\"user cancelled\"";
                                                    String jscall = callback + "(";

                                                    if(stringExtra.isEmpty())
                                                        jscall += (err + ");" );
                                                    else {
                                                        // The text is first unescaped from HTML and then
                                                        // escaped for a JavaScript double-quoted string.
                                                        String contents = Html.fromHtml(stringExtra).toString();
                                                        // escape backslashes first so the later escapes stay intact
                                                        contents = (contents).replace("\\", "\\\\");
                                                        contents = (contents).replace("\"", "\\\"");
                                                        contents = (contents).replace("/", "\\/");
                                                        contents = (contents).replace("\n", "\\n");
                                                        contents = (contents).replace("\r", "\\r");
                                                        contents = (contents).replace("\t", "\\t");
                                                        jscall += ("\"contents\",\"" + contents + "\");");
                                                    }

                                                    webView.evaluateJavascript(jscall, null);
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            ((FragmentHolder)activity).addOnActivityResultListener( activityResultListener );
                        }
                    }

                    ((FragmentHolder) activity).performAction(action);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        } else if( url.startsWith("mailto:")) { //open default mail app

            // Keeps the text after "mailto:" as the recipient; with ACTION_SEND and text/plain the
            // user picks any app that can share text, and a missing handler is only logged.
            String email = url.replaceFirst("mailto:", "").trim();

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            emailIntent.setType("text/plain").putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
            try {
                activity.startActivity(emailIntent);
            } catch (android.content.ActivityNotFoundException e) { e.printStackTrace(); }
            return true;
        } else if (url.startsWith( "tel:" )) { //open default dialer app
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } else if (url.startsWith( "http" )) {
            // web links are loaded by the WebView itself
            return false;
        } else if( ! url.isEmpty() ) {

            // check if the external app to open the url is installed.
            try{

                // Non-web schemes go to an installed handler; if none resolves, the URL is dropped
                // without notice, and it is still consumed.
                Intent newIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                if( newIntent.resolveActivity( packageManager ) != null ) {
                    // started from the application context, so it needs a new task
                    newIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    // Started from the application context rather than the activity.
                    campusApp.getApplicationContext().startActivity( newIntent );
                }
            }
            catch( Exception e ){
                Dbg.e( logTag, "error opening the external application: "+e.toString() );
            }
            return true;
        }
      
        // Reached only by an empty URL, which is also consumed.
        return true;
     
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request-based overload delegates to the string version, so both overloads follow the
        // same routing.
        String url = request.getUrl().toString();
        boolean result = shouldOverrideUrlLoading(view, url);
        return result;
    }
}
