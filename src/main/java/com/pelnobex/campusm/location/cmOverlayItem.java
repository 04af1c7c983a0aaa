/*
 * Base overlay item whose only method, getLocItem, returns null here.
 */
package com.pelnobex.campusm.location;

import java.util.HashMap;

/**
 * base overlay item
 */
public class cmOverlayItem{

	public HashMap<String, String> getLocItem() {
		return null;
	}	
	
}
