/*
 * Runnable that logs null service results and shows the web app's not-connected HTML in its
 * WebView, resolving relative links against baseUrl.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.Dbg;

class LoadNoContentRunnable implements Runnable {

    final WebApp app;

    LoadNoContentRunnable(WebApp app2) {
        app = app2;
    }

    public void run() {
        Dbg.v("WEBAPP", "LoadHTML - No Content - serviceResults are null");
        app.webView.loadDataWithBaseURL(app.baseUrl, app.getNotConnectedMessage(), "text/html", "utf-8", "");
    }
}
