/*
 * Abstract callback whose subclasses implement onAlertUpdate, which takes no arguments and returns
 * nothing.
 */
package com.pelnobex.campusm.object;

public abstract class AlertUpdateListener {
	public abstract void onAlertUpdate();
}
