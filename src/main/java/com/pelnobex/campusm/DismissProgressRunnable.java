/*
 * Closes the progress dialog and then the password dialog held on cmApp, reached through the
 * verifier's listener and prompt task; it is posted to the UI thread after verification.
 */
package com.pelnobex.campusm;

class DismissProgressRunnable implements Runnable {
        final PasswordVerifier verifier;
        DismissProgressRunnable(PasswordVerifier _verifier) {
                verifier=_verifier;
        }
        @Override
        public void run() {
                verifier.submitListener.promptTask.app.progressDialog.dismiss();
                verifier.submitListener.promptTask.app.loginDialog.dismiss();
        }
}
