/*
 * Watches a single sign-on WebView. When a page finishes, it hides the progress bar and flushes
 * cookies. Navigating to the fragment's requestUrl, ignoring case, notifies the listener and
 * closes the screen instead of loading.
 */
package com.pelnobex.campusm.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;

class SSOAuthoriseWebViewClient extends WebViewClient {

    final SSOAuthoriseWebFragment fragment;

    SSOAuthoriseWebViewClient(SSOAuthoriseWebFragment fragment2) {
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
        // Logs each requested URL next to requestUrl for comparison.
        Dbg.v("SSO", new StringBuilder().append(url).append("  ===   ").append(fragment.requestUrl).toString());
        if (url.equalsIgnoreCase(fragment.requestUrl)) {
            // The listener is told before onBackPressed closes the screen.
            if (fragment.listener != null) {
                fragment.listener.finishedWebPageAuthorising();
            }
            ((FragmentHolder) fragment.getActivity()).onBackPressed();
            return true;
        }
        // Any other URL returns false and loads in the WebView.
        return false;
    }
}
