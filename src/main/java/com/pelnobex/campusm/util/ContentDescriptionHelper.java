/*
 * Sets accessibility content descriptions on views and menu items. It picks the long label when
 * the app-wide accessibility flag is on and the short description otherwise. When the chosen text
 * is null or empty, the existing description stays unchanged, and any exception is logged rather
 * than thrown.
 */
package com.pelnobex.campusm.util;

import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.cmApp;

public class ContentDescriptionHelper {
	
	/** Android accessibility support enabled */
	public static final String ANDROID_ACCESSIBILITY_SUPPORT_ENABLED = "androidAccessibilitySupport";
	
	cmApp app;
	
	public ContentDescriptionHelper(cmApp app) 
	{
		this.app=app;
	}

	/**
	 * Sets the content description of a view: the long label when accessibility
	 * is enabled, otherwise the default value. Empty values are not set.
	 * 
	 * @param view the view to set content description on
	 * @param contentDesc the default value for content description
	 * @param longLabel the alternative value to be set if accessibility is enabled
	 */
	public void setContentDescriptionValue(View view, String contentDesc, String longLabel) {
		try {
			if (view != null) {
				// The flag is a static on cmApp, so every helper instance follows the same
				// setting. An empty longLabel does not fall back to contentDesc; nothing is set at
				// all.
				if (cmApp.accessiblityEnabled) {
					if (longLabel != null && !longLabel.equals("")) {
						view.setContentDescription(longLabel);
					}
				}
				else {
					if (contentDesc != null && !contentDesc.equals("")) {
						view.setContentDescription(contentDesc);
					}
				}
			}
 		} catch (Exception e) {
			AppHelpers.logError(e, new StringBuilder(""), "ContentDescriptionHelper : setContentDescription : ");
		}
	}

	public void setContentDescriptionValue(MenuItem item, String contentDesc, String longLabel) {
		int sdk = android.os.Build.VERSION.SDK_INT;
		try {
			if (item != null) {
				if (cmApp.accessiblityEnabled) {
					// MenuItem descriptions are set only on Android O (API 26) and later, where
					// MenuItem.setContentDescription exists. On older devices the call leaves the
					// item untouched.
					if (longLabel != null && !longLabel.equals("") && sdk >= Build.VERSION_CODES.O) {
						item.setContentDescription(longLabel);
					}
				}
				else {
					if (contentDesc != null && !contentDesc.equals("") && sdk >= Build.VERSION_CODES.O) {
						item.setContentDescription(contentDesc);
					}
				}
			}
 		} catch (Exception e) {
			AppHelpers.logError(e, new StringBuilder(""),"ContentDescriptionHelper : setContentDescription->MenuItem : ");
		}
	}
}
