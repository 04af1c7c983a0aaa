/*
 * Dialog click listener that ignores the controller it is given and does nothing.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
	NoOpDialogListener(FileViewController controller) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
