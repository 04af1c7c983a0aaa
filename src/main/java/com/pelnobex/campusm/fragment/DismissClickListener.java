/*
 * Dialog button handler that only closes its dialog; the object passed to the constructor is not
 * kept.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	DismissClickListener(TouchPoints points) {

	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
