/*
 * WebView client for the CMAUTH credentials screen. When the page navigates to the CMAUTH callback
 * URL, it pulls the cmAuthToken value from the web host's cookies and stores it on the activity
 * and in the app under the ldapServiceAccess entry. It then starts loading user and roles on a
 * background thread. Other URLs load into the same view, and a finished page hides the progress
 * bar and flushes cookies.
 */
package com.pelnobex.campusm.activity.login;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.cmApp;

class SsoWebViewClient extends WebViewClient 
{
    final HomeViewCMAUTHSetupUniversityCredentials credentialsActivity;

    SsoWebViewClient(HomeViewCMAUTHSetupUniversityCredentials activity)
    {
        credentialsActivity = activity;
    }

    @Override
    public void onPageStarted(WebView webView,
            String url,
            Bitmap icon){
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only an exact string match with the callback constant is handled; every other URL takes
        // the else branch.
        if(url.equals(SetupCredentialsCMAUTHViewController.kcmAuthCallback))
        {
            cmApp app = (cmApp) credentialsActivity.getApplication();

            // Read the cmAuthToken cookie for the web host and save it to cmApp
            String cookieString = CookieManager.getInstance().getCookie(cmApp.getWebHost(app));
            // The cookie string holds name=value pairs separated by semicolons; null yields an
            // empty array, so no token is stored, yet loading user and roles still starts.
            String[] cookies = cookieString == null ? new String[0] : cookieString.split(";");
            for(String cookie : cookies)
            {
                if(cookie.contains("cmAuthToken")){
                    // Example: " cmAuthToken=abc" splits into " cmAuthToken" and "abc", and abc
                    // becomes idToken; only the text between the first and second '=' is kept, and
                    // the loop stops at the first cookie containing the name.
                    String[] vals = cookie.split("=");
                    credentialsActivity.idToken = vals[1];
                    app.setCMAUTHToken((String) credentialsActivity.authAccess.get("ldapServiceAccess"),credentialsActivity.idToken);
                    break;
                }
            }

            // loadUserAndRoles runs off the UI thread with the activity's authEndpoint entry.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    HomeViewCMAUTHSetupUniversityCredentials.loadUserAndRoles(credentialsActivity, (String) credentialsActivity.authAccess.get("authEndpoint"))
                ;}
            }).start();
            CookieManager.getInstance().flush();

            // true tells the WebView not to load the callback URL itself.
            return true;
        }else {
            view.loadUrl(url);
            // The URL has already been handed to loadUrl; false also lets the WebView handle the
            // navigation.
            return false;
        }
    }

    @Override
    public void onPageFinished(WebView webView,
            String url){
        Dbg.d("CMAUTH","Finished loading:  "+url);
        credentialsActivity.progressBar.setVisibility(View.GONE);
        CookieManager.getInstance().flush();
    }


}
