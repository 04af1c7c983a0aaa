/*
 * Runnable that hides the SSO controller's web view. Visibility 4 is View.INVISIBLE, so the view
 * keeps its space in the layout.
 */
package com.pelnobex.campusm.activity.profile;

class HideWebViewTask implements Runnable {
    final SetupCredentialsSSOViewController controller;

    HideWebViewTask(SetupCredentialsSSOViewController setupCredentialsSSOViewController) {
        this.controller = setupCredentialsSSOViewController;
    }

    @Override
    public void run() {
        this.controller.webView.setVisibility(4);
    }
}
