/*
 * Closes the share dialog when run; ShareDialog posts it after each screenshot share attempt,
 * whether it succeeded or failed.
 */
package com.pelnobex.campusm.dialog;

class ShareScreenDismissTask implements Runnable {
    final ShareDialog shareDialog;

    ShareScreenDismissTask(ShareDialog shareDialog) {
        this.shareDialog = shareDialog;
    }

    public void run() {
        this.shareDialog.dismiss();
    }
}
