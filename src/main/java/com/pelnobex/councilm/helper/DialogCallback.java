package com.pelnobex.councilm.helper;

/**
 * Callback used by FlowServicePushNotifications to report that flow data
 * has been updated.
 */
public interface DialogCallback
{
	// called after the user's data has been set.
	public void setPostcode();
}
