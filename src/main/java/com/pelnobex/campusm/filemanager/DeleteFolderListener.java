/*
 * Deletes the folder captured at construction, not the controller's selection, when the dialog
 * button is pressed, then reloads the controller's files.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

import com.pelnobex.campusm.cmApp;

class DeleteFolderListener implements DialogInterface.OnClickListener {
	final FileViewController controller;
	final cmApp app;
	final FolderData data;

	DeleteFolderListener(FileViewController controller, cmApp app, FolderData data) {
		this.controller = controller;
		this.app = app;
		this.data = data;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.app.getFileManager().deleteFolder(this.data.getPath());
		FileViewController.reloadFiles(this.controller);
	}
}
