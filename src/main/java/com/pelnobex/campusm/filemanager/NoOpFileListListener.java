/*
 * Click listener whose constructor and onClick both do nothing; it only dismisses by default.
 */
package com.pelnobex.campusm.filemanager;

import android.content.DialogInterface;

class NoOpFileListListener implements DialogInterface.OnClickListener {
	NoOpFileListListener(FileViewController controller) {
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
