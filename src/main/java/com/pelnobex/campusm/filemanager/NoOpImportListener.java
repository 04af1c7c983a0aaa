/*
 * Empty click listener for the import screen; the controller argument goes unused.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

class NoOpImportListener implements DialogInterface.OnClickListener {
	NoOpImportListener(ImportFileViewController controller) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
