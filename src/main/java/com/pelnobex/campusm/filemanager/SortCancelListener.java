/*
 * Cancel button of the sort dialog: closes the dialog and resets the staged choice to -1, leaving
 * sortIndex unchanged.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

class SortCancelListener implements DialogInterface.OnClickListener {
	final FileViewController controller;

	SortCancelListener(FileViewController controller) {
		this.controller = controller;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.controller.sortDialog.dismiss();
		this.controller.pendingIndex = -1;
	}
}
