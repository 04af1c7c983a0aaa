/*
 * Handles the tap that adds a photo from the device gallery in a PhotoInputDialog. Each click asks
 * PermissionsHelper about storage permission, passing the shared listener and the
 * "_shouldCheckStorage" key, and a true answer opens the gallery picker at once. A false answer
 * shows a prompt leading to the app's settings, but only when that stored flag reads false. The
 * dialog's cameraDialog is closed last on every path.
 */
package com.pelnobex.councilm.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

/**
 * A click listener for the {@link PhotoInputDialog}, to add a photo by means of a file picker
 *
 * Gets storage permission if needed, then starts the picker intent
 *
 */
class FilePickClickListener implements View.OnClickListener {
    /**
     * Host dialog that supplies the activity, the strings and startActivityForResult, and owns
     * cameraDialog.
     */
    final PhotoInputDialog dialog;
    /**
     * Passed through to PermissionsHelper on every check.
     */
    final OnPermissionRequestListener listener;

    FilePickClickListener(PhotoInputDialog dialog, OnPermissionRequestListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }
    @Override
    public void onClick(View v) {
        if (PermissionsHelper.checkPermissions(dialog.getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "_shouldCheckStorage",
                dialog.getString(R.string.file_default_permission_rationale),
                listener)) {
            // Open the gallery picker
            dialog.startActivityForResult(new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
        }
        else {
            // This is the key given to the helper above. PhotoPermissionListener sets it to false
            // once a request is answered, so after that a failed check here brings up the prompt.
            if (!SharedPreferencesHelper.getBoolean(dialog.getActivity(), "_shouldCheckStorage")) {
                new AlertDialog.Builder(dialog.getActivity())
                        .setTitle(dialog.getString(R.string.permission_denied))
                        .setMessage(dialog.getString(R.string.permission_camera__failure))
                        .setPositiveButton(dialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((FragmentHolder)FilePickClickListener.this.dialog.getActivity()).launchAppSettingsIntent();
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
        // This runs on both branches, so the chooser closes whether the picker opened, a prompt
        // appeared or nothing happened.
        dialog.cameraDialog.dismiss();
    }
}
