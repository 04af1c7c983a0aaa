/*
 * Click handler that reads the "telNo" entry from a contact map and passes it to the directory
 * detail fragment's call handling.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

import java.util.HashMap;

class CallClickListener implements View.OnClickListener {

	final DirectoryDetail detail;
	final HashMap contact;

	CallClickListener(DirectoryDetail detail, HashMap contact) {
		this.detail = detail;
		this.contact = contact;
	}

	public void onClick(View view) {
		detail.manageCall((String) contact.get("telNo"));
	}
}
