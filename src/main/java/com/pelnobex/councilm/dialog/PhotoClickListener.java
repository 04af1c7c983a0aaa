/*
 * Handles the tap that captures a new photo in a PhotoInputDialog. Camera and storage permissions
 * are checked together under the "_shouldCheckCameraAndStorage" key, and a true answer passes the
 * dialog to PhotoInputDialog.launchCamera. A false answer shows a prompt leading to the app's
 * settings only when that stored flag reads false. The dialog's cameraDialog is closed afterwards
 * on every path.
 */
package com.pelnobex.councilm.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

/**
 * A click listener for the {@link PhotoInputDialog}, to capture a new photo
 * with the camera
 *
 * Gets permission if needed, then calls {@link PhotoInputDialog#launchCamera(PhotoInputDialog)}
 */
class PhotoClickListener implements View.OnClickListener {
    final PhotoInputDialog dialog;
    final OnPermissionRequestListener listener;
    PhotoClickListener(PhotoInputDialog dialog, OnPermissionRequestListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }
    @Override
    public void onClick(View v) {
        // Camera comes first, so any result list built from this array starts with the camera's
        // answer.
        String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (PermissionsHelper.checkMultiplePermissions(dialog.getActivity(),
                permissions,
                "_shouldCheckCameraAndStorage",
                dialog.getString(R.string.camera_and_storage_default_permission_rationale),
                listener)) {
            // This is a static call, so the dialog is handed in explicitly.
            PhotoInputDialog.launchCamera(dialog);
        }
        else {
            // Read from the activity's preferences, and the prompt is skipped while it reads true.
            if (!SharedPreferencesHelper.getBoolean(dialog.getActivity(), "_shouldCheckCameraAndStorage")) {

                new AlertDialog.Builder(dialog.getActivity())
                        .setTitle(dialog.getString(R.string.permission_denied))
                        .setMessage(dialog.getString(R.string.permission_camera__failure))
                        .setPositiveButton(dialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((FragmentHolder)PhotoClickListener.this.dialog.getActivity()).launchAppSettingsIntent();
                                // Closes only the alert, because the settings screen has already
                                // been launched.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(dialog.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
        // Closes the chooser whether the camera launched, a prompt appeared or nothing happened.
        dialog.cameraDialog.dismiss();
    }
}
