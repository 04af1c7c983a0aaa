/*
 * Intercepts the back key on the password prompt so it cannot simply be dismissed, cancelling the
 * dialog and asking cmApp to build the startup prompt again.
 */
package com.pelnobex.campusm;

import android.content.DialogInterface;
import android.view.KeyEvent;

class PasswordPromptKeyListener implements DialogInterface.OnKeyListener {
        final PasswordPromptTask promptTask;
        PasswordPromptKeyListener(PasswordPromptTask _promptTask) {
               promptTask=_promptTask;
        }
        @Override
        public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event) {
                /*
                 * back key presses during a startup authorisation call show this dialog again.
                 */
                if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP && !event.isCanceled()) {
                        // Only the release of an uncancelled back press acts, so each press
                        // reopens the prompt once rather than on both key-down and key-up.
                        dialog.cancel();
                        promptTask.app.createPasswordPromptForStartupNotAuthorising(promptTask.activity);
                        return true;
                }
                // Other keys and key-down events are not consumed and get the default handling.
                return false;
        }
}
