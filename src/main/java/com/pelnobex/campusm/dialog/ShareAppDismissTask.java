/*
 * Closes the share dialog when run; ShareDialog posts it to its handler after starting the
 * app-text share chooser.
 */
package com.pelnobex.campusm.dialog;

class ShareAppDismissTask implements Runnable {
    final ShareDialog shareDialog;

    ShareAppDismissTask(ShareDialog shareDialog) {
        this.shareDialog = shareDialog;
    }

    public void run() {
        this.shareDialog.dismiss();
    }
}
