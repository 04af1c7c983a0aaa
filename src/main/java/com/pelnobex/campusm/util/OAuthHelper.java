/*
 * Runs an OAuth authorisation-code flow for one target at a time: either a profile group, given by
 * its index in the app's profileGroups list, or a service access id. It also calls the backend's
 * userLoginOAuth, oAuthToken and oAuthRefresh endpoints. A doAuthorisation method records the
 * target, makes a random state, registers this object as the app's OAuth callback listener and
 * opens OAuthCallbackActivity with the authorise URL. The listener methods isOauthCallBackURLValid
 * and authorisationSuccessful then read the same profileGroupIndex, serviceAccessId and oauthState
 * fields, so a new flow replaces the previous one. Tokens from a code exchange or a refresh are
 * stored through cmApp.setToken, with network work on background threads and listener calls posted
 * to the UI thread.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import androidx.appcompat.app.AlertDialog;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.OAuthCallbackActivity;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class OAuthHelper implements cmApp.OAuthCallbackListener
{
    /**
     * Gets the authorisation code from authorisationSuccessful and the result of
     * doUdateTokenWithCode; while null, those events are dropped.
     */
    public OAuthLoginListener           loginListener;
    /**
     * Gets the result of doReauthentication and TokenRefreshTask; while null, those results are
     * dropped.
     */
    public oAuthRefreshHelperListener   refreshListener;

    /**
     * -1 means the current flow targets serviceAccessId. doAuthorisationWithProfileGroupId sets a
     * real index and doAuthorisationWithServiceAccessId resets it to -1. authorisationSuccessful,
     * commitLoginData and isOauthCallBackURLValid branch on it.
     */
    private int                         profileGroupIndex = -1;
    private String                      profileGroupId;
    /**
     * Set only by doAuthorisationWithServiceAccessId and cleared when a profile-group flow starts,
     * so the callbacks never mix the two targets.
     */
    private String                      serviceAccessId = null;
    /**
     * Login response kept between saveLoginDataAndProfileGroupId and commitLoginData; null means
     * there is nothing to commit.
     */
    private HashMap<String, Object>     pendingLoginData = null;
    /**
     * A 32-character random value sent as the state parameter of each authorise URL.
     * authorisationSuccessful passes the code on only when the redirect carries the same value.
     */
    private String                      oauthState;

    public static final String TAG_EXTRA_AUTHID      = "_authid";
    public static final String TAG_EXTRA_SERVICENAME = "_sname";
    public static final String TAG_EXTRA_REFRESH     = "_refresh";
    public static final String TAG_EXTRA_ALLOWRENEW  = "_allowrenew";
    public static final String TAG_EXTRA_PROFILEGROUPID  = "_pgid";
    public static final String TAG_EXTRA_CB          = "_callback";

    /**
     * Reason codes for refreshFailed. NO_REFRESH_TOKEN means no refresh token is stored and no new
     * authorisation was asked for. REFRESH_TOKEN_ERROR means there is no network or the refresh
     * call returned nothing.
     */
    public static final int NO_REFRESH_TOKEN         = 1;
    public static final int REFRESH_TOKEN_ERROR      = 2;

    /**
     * Whole, case-sensitive desc values that isOauthReauthRequired treats as needing a new
     * authorisation.
     */
    private static final String[] errorMessages = new String[] {
            "password is empty",
            "Not authorised"
    };

    /**
     * authComplete's first argument is the value of the redirect's code parameter. The token
     * callbacks get the helper's serviceAccessId field.
     */
    public interface OAuthLoginListener
    {
        void authComplete(String redirectURL, String serviceAccessId);
        void oAuthTokenComplete(String serviceAccessId);
        void oAuthTokenFailed(String serviceAccessId);
    }

    /**
     * Returns true only when returnStatus is a map whose type is "E" and whose desc equals an
     * entry of errorMessages. For example, type "E" with desc "Not authorised" gives true. Type
     * "I" with the same desc, a null desc, or a missing or non-map returnStatus gives false.
     */
    public static boolean isOauthReauthRequired(HashMap<String,Object> returnMap)
    {
        Object returnStatusObj = returnMap.get("returnStatus");
        if (returnStatusObj instanceof HashMap) {
            HashMap returnStatus = (HashMap)returnStatusObj;
            String type  = (String)returnStatus.get("type");
            String desc = (String)returnStatus.get("desc");
            if (type==null) {
                return false;
            }
            if (type.equals("E")) {
                if (desc==null) {
                    return false;
                }

                for(String errorString : errorMessages) {
                    if (errorString.equals(desc)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * reason is NO_REFRESH_TOKEN or REFRESH_TOKEN_ERROR.
     */
    public interface oAuthRefreshHelperListener
    {
        void refreshComplete(String serviceAccessId);
        void refreshFailed(String serviceAccessId, int reason);
    }

    @Override
    public void authorisationSuccessful(Uri success, final Activity activity) {
        cmApp app = (cmApp)activity.getApplication();
        String sAccessId = serviceAccessId;
        // In a profile-group flow the service id comes from the group's
        // authAccess.ldapServiceAccess. If authAccess is missing or not a map, an empty map stands
        // in, so sAccessId becomes null instead of throwing.
        if (profileGroupIndex >= 0) {
            HashMap thisPG = (HashMap)app.profileGroups.get(profileGroupIndex);
            HashMap oauthConfig = thisPG.containsKey("authAccess") && thisPG.get("authAccess") instanceof HashMap ?
                    (HashMap)thisPG.get("authAccess") : new HashMap();
            sAccessId = (String)oauthConfig.get("ldapServiceAccess");
        }

        // The redirect carries the authorisation code and the state sent with the request.
        Dbg.v("OAUTH", "Success! : " + success.buildUpon().clearQuery().fragment(null).build().toString());
        // getValue returns null for a parameter the redirect lacks, so a redirect without state
        // fails the check below.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(success.toString());
        String oauthCode = sanitizer.getValue("code");
        String state = sanitizer.getValue("state");
        // oauthState is null until a flow has started on this object. On a mismatch nothing is
        // reported to any listener.
        if (oauthState!=null && oauthState.equals(state) && loginListener!=null) {
            loginListener.authComplete(oauthCode, sAccessId);
        }

    }

    /**
     * Copies the pending login response into the app's user fields and saves them with saveState
     * before any token is written. Tokens are stored only in a profile-group flow, under that
     * group's ldapServiceAccess and oAuthScope. Clearing pendingLoginData at the end makes a
     * second call a no-op.
     */
    public void commitLoginData(Activity activity)
    {
        cmApp app = (cmApp)activity.getApplication();
        if (pendingLoginData!=null) {
            app.personId  = (String)pendingLoginData.get("personId");
            app.password  = (String)pendingLoginData.get("password");
            app.firstName = (String)pendingLoginData.get("firstName");
            app.surname   = (String)pendingLoginData.get("surname");
            app.email     = (String)pendingLoginData.get("emailAddress");

            app.saveState();

            if (profileGroupIndex >= 0) {
                HashMap thisPG = ((HashMap)app.profileGroups.get(profileGroupIndex));
                HashMap authAccess = thisPG.containsKey("authAccess") && thisPG.get("authAccess") instanceof HashMap ?
                        (HashMap)thisPG.get("authAccess") : new HashMap();
                // An absent or empty token is skipped. expiryDate was set in
                // saveLoginDataAndProfileGroupId and is null when the response had no expiresIn.
                if (pendingLoginData.containsKey("accessToken") && !pendingLoginData.get("accessToken").equals("")) {
                    app.setToken((String)pendingLoginData.get("accessToken"),
                            (String)authAccess.get("ldapServiceAccess"),
                            "accessToken",
                            (String)pendingLoginData.get("tokenType"),
                            (String)authAccess.get("oAuthScope"),
                            (Long)pendingLoginData.get("expiryDate"));
                }
                // The refresh token is passed -1L in the expiry position, as in every
                // refresh-token write in this code.
                if (pendingLoginData.containsKey("refreshToken") && !pendingLoginData.get("refreshToken").equals("")) {
                    app.setToken((String)pendingLoginData.get("refreshToken"),
                            (String)authAccess.get("ldapServiceAccess"),
                            "refreshToken",
                            (String)pendingLoginData.get("tokenType"),
                            (String)authAccess.get("oAuthScope"),
                            -1L);
                }
            }

            pendingLoginData = null;
        }
    }

    /**
     * index must be valid for app.profileGroups, or get throws. Clearing serviceAccessId makes the
     * later callbacks read this group's authAccess config.
     */
    public void doAuthorisationWithProfileGroupId( int index, final Activity activity, cmApp app)
    {
        app.setOAuthCallbackListerner(this);
        this.profileGroupIndex = index;
        serviceAccessId = null;

        HashMap thisPG    = ((HashMap)app.profileGroups.get(index));
        HashMap oauthCfg = thisPG.containsKey("authAccess") && thisPG.get("authAccess") instanceof HashMap ?
                                (HashMap)thisPG.get("authAccess") : new HashMap();

        String authURL    = (String)oauthCfg.get("oAuthAuthorizeEndpoint");
        String oAuthScope = (String)oauthCfg.get("oAuthScope");

        String callbackURL = null;

        // UTF-8 is always supported by Java, so the catch is not expected to run. Only the
        // redirect_uri value is encoded; scope and client id go into the URL exactly as
        // configured.
        try {
            callbackURL   = URLEncoder.encode((String)oauthCfg.get("oAuthCallbackURL"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String clientId        = (String)oauthCfg.get("oAuthClientID");
        // A new state for each attempt replaces the old one, so a late redirect from an earlier
        // attempt fails the state check.
        oauthState             = SimpleCrypto.genRandStringLength(32);

        cmApp.isOauthing = true;
        String url = authURL +
                "?scope=" + oAuthScope +
                "&response_type=code&redirect_uri=" + callbackURL +
                "&client_id=" + clientId +
                "&state=" + oauthState;
        // CLEAR_TOP reuses an OAuthCallbackActivity already in the task and finishes any
        // activities above it.
        Intent getToken = new Intent(activity, OAuthCallbackActivity.class);
        // the below line will prevent
        // multiple instances of the oauth callback
        getToken.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        getToken.putExtra("authUrl", url);
        activity.startActivity(getToken);
    }

    /**
     * Looks up the stored refresh token for the service and its scope, so serviceDetails must not
     * be null. With a token and a network, it refreshes on a background TokenRefreshTask. With a
     * token but no network, it reports REFRESH_TOKEN_ERROR. With no token, it starts a new
     * authorisation when reauthRequired is true and otherwise reports NO_REFRESH_TOKEN.
     */
    public void doReauthentication(final String serviceAccessId, final boolean reauthRequired, final Activity activity)
    {
        cmApp app = (cmApp)activity.getApplication();
        HashMap serviceDetails = app.getDetailsForServiceId(serviceAccessId);
        HashMap token = app.getToken(serviceAccessId, "refreshToken", (String)serviceDetails.get("oAuthScope"));

        if (token!=null) {
            if (NetworkHelper.isNetworkConnected(activity)) {

                Runnable refreshTokenTask = new TokenRefreshTask(this, activity, token, serviceAccessId, serviceDetails, app, reauthRequired);

                // Refresh the token on a background thread
                Thread thread = new Thread(null, refreshTokenTask, "MagentoBackground");
                // The refresh makes a network call, so it runs on a new thread; TokenRefreshTask
                // posts its results back to the UI thread.
                thread.start();
            } else {
                if (refreshListener!=null) {
                    refreshListener.refreshFailed(serviceAccessId, REFRESH_TOKEN_ERROR);
                }
            }
        } else {
            // Otherwise we need to start a new authorisation
            if (reauthRequired) {
                doAuthorisationWithServiceAccessId(serviceAccessId, activity, app);
            } else {
                if (refreshListener!=null) {
                    refreshListener.refreshFailed(serviceAccessId, NO_REFRESH_TOKEN);
                }
            }
        }
    }

    /**
     * Exchanges an authorisation code for tokens on a background thread, stores them under the
     * serviceAccessId parameter, then calls loginListener on the UI thread.
     */
    public void doUdateTokenWithCode( final Activity activity, final String authCode, final String serviceAccessId, final String callbackURLType)
    {
       final cmApp app = (cmApp)activity.getApplication();
        final HashMap serviceDetails = app.getDetailsForServiceId(serviceAccessId);

        if (NetworkHelper.isNetworkConnected(activity)) {
            Runnable updateTokenTask = new Runnable(){
                public void run() {
                    final HashMap tokenResponse = doUpdateAuthTokenWithAuthorisationCode(activity, authCode, serviceAccessId, callbackURLType);
                    if (tokenResponse != null) {
                        if (tokenResponse.containsKey("expiresIn")) {
                            // expiresIn is a string of seconds; expiryDate is now in milliseconds
                            // plus seconds × 1000. For example, "3600" at a time of 1,000,000 ms
                            // gives 4,600,000.
                            tokenResponse.put("expiryDate", System.currentTimeMillis() + ((Integer.valueOf((String) tokenResponse.get("expiresIn")) * 1000L)));
                        }
                        if (tokenResponse.containsKey("accessToken") && !tokenResponse.get("accessToken").equals("")) {
                            app.setToken((String) tokenResponse.get("accessToken"),
                                    serviceAccessId,
                                    "accessToken",
                                    (String) tokenResponse.get("tokenType"),
                                    (String) serviceDetails.get("oAuthScope"),
                                    (Long) tokenResponse.get("expiryDate"));
                        }
                        if (tokenResponse.containsKey("refreshToken") && !tokenResponse.get("refreshToken").equals("")) {
                            app.setToken((String) tokenResponse.get("refreshToken"),
                                    serviceAccessId,
                                    "refreshToken",
                                    (String) tokenResponse.get("tokenType"),
                                    (String) serviceDetails.get("oAuthScope"),
                                    -1L);
                        }
                        // The listener is called through runOnUiThread because this code runs on
                        // the worker thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (loginListener!=null) {
                                    loginListener.oAuthTokenComplete(OAuthHelper.this.serviceAccessId);
                                }
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (loginListener!=null) {
                                    loginListener.oAuthTokenFailed(OAuthHelper.this.serviceAccessId);
                                }
                            }
                        });
                    }
                }
            };
            Thread updateTokenThread = new Thread(null, updateTokenTask, "MagentoBackground");
            updateTokenThread.start();
        } else {
            // With no network the failure is reported at once on the calling thread, and no thread
            // is started.
            if (loginListener!=null) {
                loginListener.oAuthTokenFailed(this.serviceAccessId);
            }
        }
    }

    /**
     * Builds the same authorise URL as the profile-group flow, but reads its config from
     * getDetailsForServiceId. Resetting profileGroupIndex to -1 makes the callbacks use this
     * service id.
     */
    public void doAuthorisationWithServiceAccessId( final String serviceAccessId, Activity activity, cmApp app)
    {
        this.serviceAccessId = serviceAccessId;
        this.profileGroupIndex = -1;
        app.setOAuthCallbackListerner(this);

        HashMap<String, String> oauthCfg = app.getDetailsForServiceId(this.serviceAccessId);

        String authURL     = oauthCfg.get("oAuthAuthorizeEndpoint");
        String oAuthScope  = oauthCfg.get("oAuthScope");

        String callbackURL = null;

        try {
            callbackURL   = URLEncoder.encode(oauthCfg.get("oAuthCallbackURL"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String clientId        = oauthCfg.get("oAuthClientID");
        oauthState             = SimpleCrypto.genRandStringLength(32);

        String url = authURL +
                "?scope=" + oAuthScope +
                "&response_type=code&redirect_uri=" + callbackURL +
                "&client_id=" + clientId +
                "&state=" + oauthState;

        cmApp.isOauthing = true;

        Intent getToken = new Intent(activity, OAuthCallbackActivity.class);
        // the below line will prevent
        // multiple instances of the oauth callback
        getToken.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        getToken.putExtra("authUrl", url);
        activity.startActivity(getToken);
    }

    @Override
    public boolean isOauthCallBackURLValid(Uri url, Activity activity)
    {
        cmApp app = (cmApp)activity.getApplication();
        if (profileGroupIndex>=0) {
            HashMap thisPG = ((HashMap)app.profileGroups.get(profileGroupIndex));
            HashMap authAccess = thisPG.containsKey("authAccess") && thisPG.get("authAccess") instanceof HashMap ?
                    (HashMap)thisPG.get("authAccess") : new HashMap();
            if (url.toString().contains((CharSequence)authAccess.get("oAuthCallbackURL"))) {
                return true;
            }
        } else {
            if (serviceAccessId!=null) {
                HashMap<String, String> oauthDetails = app.getDetailsForServiceId(serviceAccessId);
                if (oauthDetails!=null) {
                    if (url.toString().contains(oauthDetails.get("oAuthCallbackURL"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a userLoginOAuth XML request with the code and access token, each only when non-null,
     * plus the org credentials, profile group and platform, and sends it with ServiceConnect. It
     * returns the userLoginOAuthResponse map or null. A fault string or an error status is shown
     * in a dialog on the UI thread, and any exception is printed and gives null.
     */
    public HashMap<String,Object> doOAuthLoginData(final Activity activity, String authorizationCode, String accessToken, String profileGroupId, String callbackURLType)
    {
        cmApp app = (cmApp)activity.getApplication();
        try {
            ServiceConnect sc = new ServiceConnect();
            Document d = DocumentHelper.createDocument();
            Namespace AMNamespace = new Namespace("","http://campusm.gw.com/campusm");
            QName AMQname = new QName("userLoginOAuth", AMNamespace);
            Element rootEl = d.addElement(AMQname);
            if (authorizationCode!=null) {
                NetworkHelper.createdom4jElementWithContent(rootEl, "authorizationCode", authorizationCode);
            }
            if (accessToken!=null) {
                NetworkHelper.createdom4jElementWithContent(rootEl, "accessToken", accessToken);
            }
            NetworkHelper.createdom4jElementWithContent(rootEl, "orgCode",        cmApp.getOrgCode(app));
            NetworkHelper.createdom4jElementWithContent(rootEl, "orgMobilePassword", cmApp.getOrgPassword(app));
            NetworkHelper.createdom4jElementWithContent(rootEl, "profileGroupId",  profileGroupId);
            NetworkHelper.createdom4jElementWithContent(rootEl, "platform",       "ANDROID");
            NetworkHelper.createdom4jElementWithContent(rootEl, "callbackURLType",callbackURLType);

            sc.app = app;
            sc.dom4jpayload = d;
            sc.url = app.defaults.getProperty("baseURL") + "/userLoginOAuth";

            final HashMap r = sc.callService();

            if (r.get("faultstring")!=null) {
                // There's been a problem talking to the webservice
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(activity).setMessage((String) r.get("faultstring")).setPositiveButton("Ok", null).show();
                    }
                });
            } else {
                if (r.get("oAuthReturnStatus")!=null) {
                    // Both "E" and "I" count as failure and show oAuthErrorDesc. Any other status
                    // type returns null with no dialog.
                    if (((HashMap) r.get("oAuthReturnStatus")).get("type").equals("E") || ((HashMap) r.get("oAuthReturnStatus")).get("type").equals("I")) {
                        final String errorDesc = (String) ((HashMap) r.get("oAuthReturnStatus")).get("oAuthErrorDesc");

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(activity).setMessage(errorDesc).setPositiveButton("Ok", null).show();
                            }
                        });
                    }
                } else if (r.get("userLoginOAuthResponse")!=null) {
                        HashMap responseMap = (HashMap)r.get("userLoginOAuthResponse");

                        // Ensure authedProfileIds contains an arraylist
                        ArrayList authedProfileIds = new ArrayList();
                        if (responseMap.get("authedProfileIds") instanceof ArrayList) {
                            authedProfileIds = (ArrayList)responseMap.get("authedProfileIds");
                        } else if (responseMap.get("authedProfileIds") instanceof HashMap) {
                            authedProfileIds.add(((HashMap)responseMap.get("authedProfileIds")).get("profileId"));
                        }
                        responseMap.put("authedProfileIds", authedProfileIds);

                        return responseMap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends an oAuthRefresh request with the refresh token and service access id, and returns the
     * oAuthRefreshResponse map. A fault, an error status, a missing response or an exception gives
     * null, which TokenRefreshTask treats as a failed refresh.
     */
    public HashMap<String,Object> doOAuthTokenRefresh(final Activity activity, String refreshToken, String serviceAccessId, String callbackURLType)
    {
        cmApp app = (cmApp)activity.getApplication();
        try {
            ServiceConnect sc = new ServiceConnect();
            Document d = DocumentHelper.createDocument();
            Namespace AMNamespace = new Namespace("","http://campusm.gw.com/campusm");
            QName AMQname = new QName("oAuthRefresh", AMNamespace);
            Element rootEl = d.addElement(AMQname);
            NetworkHelper.createdom4jElementWithContent(rootEl, "refreshToken",       refreshToken);
            NetworkHelper.createdom4jElementWithContent(rootEl, "orgCode",            cmApp.getOrgCode(app));
            NetworkHelper.createdom4jElementWithContent(rootEl, "orgMobilePassword",  cmApp.getOrgPassword(app));
            NetworkHelper.createdom4jElementWithContent(rootEl, "serviceAccessId",    serviceAccessId);
            NetworkHelper.createdom4jElementWithContent(rootEl, "platform",           "ANDROID");
            NetworkHelper.createdom4jElementWithContent(rootEl, "callbackURLType",    callbackURLType);

            sc.app = app;
            sc.dom4jpayload = d;
            sc.url = app.defaults.getProperty("baseURL") + "/oAuthRefresh";

            final HashMap r = sc.callService();

            if (r.get("faultstring")!=null) {
                // There's been a problem talking to the webservice
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            } else {
                if (r.get("oAuthReturnStatus")!=null) {
                    if (((HashMap) r.get("oAuthReturnStatus")).get("type").equals("E") || ((HashMap) r.get("oAuthReturnStatus")).get("type").equals("I")) {
                        final String errorDesc = (String) ((HashMap) r.get("oAuthReturnStatus")).get("oAuthErrorDesc");

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                    }
                } else if (r.get("oAuthRefreshResponse")!=null) {
                    return (HashMap)r.get("oAuthRefreshResponse");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

     /**
      * Sends an oAuthToken request, leaving out authorizationCode when it is null, and returns the
      * oAuthTokenResponse map. Every failure path returns null, which doUdateTokenWithCode reports
      * as oAuthTokenFailed.
      */
     public HashMap<String,Object> doUpdateAuthTokenWithAuthorisationCode(final Activity activity, String authorizationCode, String serviceAccessId, String callbackURLType)
    {
        cmApp app = (cmApp)activity.getApplication();
        try {
            ServiceConnect sc = new ServiceConnect();
            Document d = DocumentHelper.createDocument();
            Namespace AMNamespace = new Namespace("","http://campusm.gw.com/campusm");
            QName AMQname = new QName("oAuthToken", AMNamespace);
            Element rootEl = d.addElement(AMQname);
            if (authorizationCode!=null) {
                NetworkHelper.createdom4jElementWithContent(rootEl, "authorizationCode", authorizationCode);
            }
            NetworkHelper.createdom4jElementWithContent(rootEl, "orgCode",           cmApp.getOrgCode(app));
            NetworkHelper.createdom4jElementWithContent(rootEl, "orgMobilePassword", cmApp.getOrgPassword(app));
            NetworkHelper.createdom4jElementWithContent(rootEl, "serviceAccessId",   serviceAccessId);
            NetworkHelper.createdom4jElementWithContent(rootEl, "platform",          "ANDROID");
            NetworkHelper.createdom4jElementWithContent(rootEl, "callbackURLType",   callbackURLType);

            sc.app = app;
            sc.dom4jpayload = d;
            sc.url = app.defaults.getProperty("baseURL") + "/oAuthToken";

            final HashMap r = sc.callService();

            if (r.get("faultstring")!=null) {
                // There's been a problem talking to the webservice
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            } else {
                if (r.get("oAuthReturnStatus")!=null) {
                    if (((HashMap) r.get("oAuthReturnStatus")).get("type").equals("E") || ((HashMap) r.get("oAuthReturnStatus")).get("type").equals("I")) {
                        final String errorDesc = (String) ((HashMap) r.get("oAuthReturnStatus")).get("oAuthErrorDesc");

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                    }
                } else if (r.get("oAuthTokenResponse")!=null) {
                    return (HashMap)r.get("oAuthTokenResponse");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps a reference to the caller's map, not a copy, and adds expiryDate in milliseconds
     * computed from the expiresIn seconds string. A null map leaves any earlier pending data in
     * place.
     */
    public void saveLoginDataAndProfileGroupId(HashMap<String, Object> pendingLoginData, String profileGroupId) {
        if (pendingLoginData!=null) {
            this.pendingLoginData = pendingLoginData;
            if (this.profileGroupId!=null) {
                this.profileGroupId = profileGroupId;
            }
            if (pendingLoginData.containsKey("expiresIn")) {
                this.pendingLoginData.put("expiryDate", System.currentTimeMillis() + ((Integer.valueOf((String) pendingLoginData.get("expiresIn")) * 1000L)));
            }
        }
    }

    public void setLoginListener(OAuthLoginListener listener) {
        this.loginListener = listener;
    }

    public void setRefreshListener(oAuthRefreshHelperListener listener) {
        this.refreshListener = listener;
    }
}
