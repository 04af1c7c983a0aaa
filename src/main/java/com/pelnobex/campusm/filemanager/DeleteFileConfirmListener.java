/*
 * Deletes the file the controller has selected when the dialog is confirmed, then reloads the
 * controller's listing. selectedFile is read at click time, so it must be set first.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

import com.pelnobex.campusm.cmApp;

class DeleteFileConfirmListener implements DialogInterface.OnClickListener {
	final FileViewController controller;
	final cmApp app;

	DeleteFileConfirmListener(FileViewController controller, cmApp app) {
		this.controller = controller;
		this.app = app;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.app.getFileManager().deleteFile(this.controller.selectedFile.getPath());
		FileViewController.reloadFiles(this.controller);
	}
}
