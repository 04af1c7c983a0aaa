/*
 * Does nothing when clicked; the controller argument is accepted but never stored or used.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

class NoOpFileViewListener implements DialogInterface.OnClickListener {
	NoOpFileViewListener(FileViewController controller) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
