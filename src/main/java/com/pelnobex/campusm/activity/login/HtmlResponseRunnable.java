/*
 * Runnable that loads a given URL into the credentials activity's web view, for posting to the UI
 * thread, where WebView calls have to be made.
 */
package com.pelnobex.campusm.activity.login;

class HtmlResponseRunnable implements Runnable 
{
    final HomeViewSSOSetupUniversityCredentials credentials;
    final String url;

    HtmlResponseRunnable(HomeViewSSOSetupUniversityCredentials activity, String url)
    {
        this.credentials = activity;
        this.url = url;
    }

    @Override
    public void run() {
        credentials.webView.loadUrl(url);

    }
}
