/*
 * Dialog button handler for SSO logout. It shows the layout's logout WebView with JavaScript and
 * DOM storage turned on and loads a blank page. When that page finishes loading, it clears local
 * storage, the cache, form data and history. The app then clears its history list and runs
 * doLogout for the controller.
 */
package com.pelnobex.campusm.activity.profile;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

class SsoLogoutClickListener implements DialogInterface.OnClickListener {
    final SetupCredentialsSSOViewController controller;

    SsoLogoutClickListener(SetupCredentialsSSOViewController setupCredentialsSSOViewController) {
        this.controller = setupCredentialsSSOViewController;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final cmApp app = (cmApp) this.controller.getApplication();
        WebView webView = (WebView) this.controller.findViewById(R.id.logoutwebview);
        // Visibility 0 is View.VISIBLE.
        webView.setVisibility(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:localStorage.clear();");
                view.clearCache(true);
                view.clearFormData();
                view.clearHistory();
                app.clearHistoryList();
                app.doLogout(SsoLogoutClickListener.this.controller);
            }
        });
        // The webHost base URL puts the blank page in that host's origin, so the
        // localStorage.clear() in onPageFinished clears that origin's storage.
        webView.loadDataWithBaseURL(app.startupData.get("webHost"), "<html></html>", "text/html", "utf-8", null);
    }
}
