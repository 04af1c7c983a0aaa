/*
 * Runnable that hides the credentials activity's web view; as a view change, it must run on the UI
 * thread.
 */
package com.pelnobex.campusm.activity.login;

import android.view.View;

class HideWebViewRunnable implements Runnable 
{
    final HomeViewSSOSetupUniversityCredentials credentials;

    HideWebViewRunnable(HomeViewSSOSetupUniversityCredentials activity)
    {
        this.credentials = activity;
    }

    @Override
    public void run() {

        // INVISIBLE, unlike GONE, keeps the view's space in the layout.
        credentials.webView.setVisibility(View.INVISIBLE);
    }
}
