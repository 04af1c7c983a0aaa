package com.pelnobex.campusm.fragment;

/**
 * After loading native page from Action Broker, we need to upload data to native view 
 *
 */
public interface PostActionBrokerInterface {
	
	/**
	 * Receives the message handed over after the native page has been opened.
	 */
	public void loadData(String iMsg);

}
