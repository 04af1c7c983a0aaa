/*
 * Runnable that makes the web app's progress bar visible again.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

class ShowWebAppProgressRunnable implements Runnable {

    final WebApp app;

    ShowWebAppProgressRunnable(WebApp webApp) {
        app = webApp;
    }

    public void run() {
        app.progressBar.setVisibility(View.VISIBLE);
    }
}
