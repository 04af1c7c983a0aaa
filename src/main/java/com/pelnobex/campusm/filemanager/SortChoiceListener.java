/*
 * Records the tapped choice position as the staged sort index; nothing is applied until
 * confirmation.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

class SortChoiceListener implements DialogInterface.OnClickListener {
	final FileViewController controller;

	SortChoiceListener(FileViewController controller) {
		this.controller = controller;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.controller.pendingIndex = which;
	}
}
