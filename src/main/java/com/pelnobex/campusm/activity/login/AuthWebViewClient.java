/*
 * WebView client for the SSO credentials screen. When a navigation URL exactly equals the
 * activity's authEndpoint entry, it calls the activity's SSO login on a new thread. Any other URL
 * is loaded into the same view. When a page finishes, it hides the activity's progress bar and
 * flushes cookies.
 */
package com.pelnobex.campusm.activity.login;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.Dbg;

class AuthWebViewClient extends WebViewClient 
{
    final HomeViewSSOSetupUniversityCredentials credentialsActivity;

    AuthWebViewClient(HomeViewSSOSetupUniversityCredentials activity)
    {
        credentialsActivity = activity;
    }

    @Override
    public void onPageStarted(WebView webView,
            String url,
            Bitmap icon){
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        Dbg.d("SSO","Start loading:"+url);
        if(((String)credentialsActivity.authAccess.get("authEndpoint")).equals(url))
        {
            Dbg.d("SSO","Same URL");
            // performSsoLogin runs on its own thread, so the WebView callback returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
            	credentialsActivity.performSsoLogin(url);
                }
            }).start();

        }else {
            view.loadUrl(url);
        }
        // Returning false lets the WebView go on loading the URL itself, in both branches.
        return false;
    }

    @Override
    public void onPageFinished(WebView webView,
            String url){
        Dbg.d("SSO","Finished loading:  "+url);
        credentialsActivity.progressBar.setVisibility(View.GONE);

        // flush writes the in-memory cookies to persistent storage once the page is done.
        CookieManager.getInstance().flush();
    }


}
