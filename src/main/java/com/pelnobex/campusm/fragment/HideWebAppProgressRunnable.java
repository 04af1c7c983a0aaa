/*
 * Runnable that hides the web app's progress bar with View.GONE, so it takes no layout space.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class HideWebAppProgressRunnable implements Runnable {

    final WebApp app;

    HideWebAppProgressRunnable(WebApp webApp) {
        app = webApp;
    }

    public void run() {
        app.progressBar.setVisibility(View.GONE);
    }
}
