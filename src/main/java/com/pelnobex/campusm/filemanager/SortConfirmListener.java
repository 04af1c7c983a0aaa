/*
 * Applies the staged sort choice to sortIndex and clears it, then re-sorts. sortIndex is set
 * before sortItems because the comparator reads it.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

class SortConfirmListener implements DialogInterface.OnClickListener {
	final FileViewController controller;

	SortConfirmListener(FileViewController controller) {
		this.controller = controller;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.controller.sortIndex = this.controller.pendingIndex;
		this.controller.sortDialog.dismiss();
		this.controller.pendingIndex = -1;
		FileViewController.sortItems(this.controller);
	}
}
