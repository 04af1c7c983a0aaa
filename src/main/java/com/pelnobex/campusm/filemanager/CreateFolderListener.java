/*
 * Handles the positive button of a new-folder dialog. It records an insight hit and creates a
 * folder named by the text field under the controller's current path. It then reloads that path's
 * folders into the controller's shared list and refreshes the adapter and the view.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;
import android.widget.EditText;

import com.pelnobex.campusm.cmApp;

import java.util.ArrayList;

class CreateFolderListener implements DialogInterface.OnClickListener {
	final ImportFileViewController controller;
	final cmApp app;
	final EditText text;

	CreateFolderListener(ImportFileViewController controller, cmApp app, EditText text) {
		this.controller = controller;
		this.app = app;
		this.text = text;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "FMCreateFolder");
		this.app.getFileManager().createFolder(this.controller.currentPath + "/" + this.text.getText().toString(), this.controller.currentPath, false);
		this.controller.folders.clear();
		ArrayList<FolderData> allFolders = this.app.getFileManager().getAllFolderByPath(this.controller.currentPath, null);
		// A null result leaves the folder list empty instead of failing.
		if(allFolders != null) {
			this.controller.folders.addAll(allFolders);
		}

		this.controller.adapter.notifyDataSetChanged();
		this.controller.refreshView();
	}
}
