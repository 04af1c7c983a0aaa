/*
 * Watches the cmAUTH sign-in WebView. When a page finishes, it hides the progress bar and flushes
 * cookies to storage. Reaching the callback URL ends the flow: the cmAuthToken cookie is read,
 * saved for the fragment's serviceAccessId, the screen closes and the listener is notified.
 */
package com.pelnobex.campusm.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.cmApp;

class CMAUTHAuthoriseWebViewClient extends WebViewClient {

    final CMAUTHAuthoriseWebFragment fragment;

    CMAUTHAuthoriseWebViewClient(CMAUTHAuthoriseWebFragment fragment2) {
        fragment = fragment2;
    }

    public void onPageFinished(WebView view, String url) {
        Dbg.d("SSO", "Finished loading:  " + url);
        fragment.progressBar.setVisibility(View.GONE);
        CookieManager.getInstance().flush();
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The comparison ignores case; any other URL returns false and loads normally.
        if (url.equalsIgnoreCase(SetupCredentialsCMAUTHViewController.kcmAuthCallback)) {
            cmApp app = (cmApp) fragment.getActivity().getApplication();
            String cmAUTHToken = null;
            // No cookie for the web host is treated as an empty cookie string.
            String cookieString = CookieManager.getInstance().getCookie(cmApp.getWebHost(app));
            if (cookieString == null) cookieString = "";
            // Pairs are split on ";" and the first one containing "cmAuthToken" supplies the text
            // after its first "=", so " cmAuthToken=abc" gives "abc".
            for (String str : cookieString.split(";")) {
                if (str.contains("cmAuthToken")) {
                    cmAUTHToken = str.substring(str.indexOf('=') + 1);
                    break;
                }
            }
            if (cmAUTHToken != null) {
                app.setCMAUTHToken(fragment.serviceAccessId, cmAUTHToken);
                app.saveState();
            }
            ((FragmentHolder) fragment.getActivity()).onBackPressed();
            if (fragment.listener != null) {
                fragment.listener.finishedWebPageAuthorising();
            }
            return true;
        }
        return false;
    }
}
