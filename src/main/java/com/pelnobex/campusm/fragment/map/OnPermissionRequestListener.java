/*
 * Callback that receives the requested permissions and their matching grant results.
 */
package com.pelnobex.campusm.fragment.map;

public abstract class OnPermissionRequestListener {

    public abstract void onRequestPermissionsResult(String[] permissions, int[]
            grantResults);
}
