/*
 * Runnable that, through the given token task, asks the app to show the file-manager password
 * prompt for "MOODLE2_LOGIN" over the viewer's activity.
 */
package com.pelnobex.campusm.fragment;

class CreatePasswordPromptRunnable implements Runnable {

    final FileViewer.TokenTask holder;

    CreatePasswordPromptRunnable(FileViewer.TokenTask holder2) {
        holder = holder2;
    }

    public void run() {
        holder.viewer.app.createPasswordPromptForFileManager("MOODLE2_LOGIN", holder.viewer.getActivity());
    }
}
