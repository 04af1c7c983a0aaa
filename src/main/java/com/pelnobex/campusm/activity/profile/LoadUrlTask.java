/*
 * Runnable that loads the URL given at construction into the SSO controller's web view. The
 * webView field is read only when run is called, not when the task is built.
 */
package com.pelnobex.campusm.activity.profile;

class LoadUrlTask implements Runnable {
    final SetupCredentialsSSOViewController controller;
    final String url;

    LoadUrlTask(SetupCredentialsSSOViewController setupCredentialsSSOViewController, String url) {
        this.controller = setupCredentialsSSOViewController;
        this.url = url;
    }

    @Override
    public void run() {
        this.controller.webView.loadUrl(this.url);
    }
}
