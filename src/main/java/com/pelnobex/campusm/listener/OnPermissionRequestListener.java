/*
 * Abstract callback that receives the permissions asked for and their grant results.
 */
package com.pelnobex.campusm.listener;

public abstract class OnPermissionRequestListener {
	public abstract void onRequestPermissionsResult(String[] permissions, int[] grantResults);
}
