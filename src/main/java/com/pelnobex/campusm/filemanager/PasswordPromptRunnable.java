/*
 * Runnable that asks the app to show a file-manager password prompt under a fixed login key,
 * passing the task's controller as the context for the prompt.
 */
package com.pelnobex.campusm.filemanager;

import com.pelnobex.campusm.cmApp;

class PasswordPromptRunnable implements Runnable {
	final FileViewController.TokenTask fileViewHolder;

	PasswordPromptRunnable(FileViewController.TokenTask task) {
		this.fileViewHolder = task;
	}

	public void run() {
		((cmApp)this.fileViewHolder.controller.getApplication()).createPasswordPromptForFileManager("MOODLE2_LOGIN", this.fileViewHolder.controller);
	}
}
