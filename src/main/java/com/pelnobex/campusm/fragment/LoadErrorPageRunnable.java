/*
 * Runnable that logs null service results, sets the web app's ignoreLoads flag, then reloads inurl
 * in its WebView.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.Dbg;

class LoadErrorPageRunnable implements Runnable {

    final WebApp app;

    LoadErrorPageRunnable(WebApp app2) {
        app = app2;
    }

    public void run() {
        Dbg.v("WEBAPP", "Load Error Page - No Content - serviceResults are null");
        app.ignoreLoads = true;
        app.webView.loadUrl(app.inurl);
    }
}
