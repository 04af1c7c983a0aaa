/*
 * Click handler that reads the "emailAddress" entry from a contact map and hands it to the
 * directory detail fragment to send an email.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

import java.util.HashMap;

class EmailClickListener implements View.OnClickListener {

	final DirectoryDetail detail;
	final HashMap contact;

	EmailClickListener(DirectoryDetail detail, HashMap contact) {
		this.detail = detail;
		this.contact = contact;
	}

	public void onClick(View view) {
		detail.manageSendEmail((String) contact.get("emailAddress"));
	}
}
