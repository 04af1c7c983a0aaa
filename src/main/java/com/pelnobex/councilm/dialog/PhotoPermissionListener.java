/*
 * Reacts to the outcome of a permission request made for a PhotoInputDialog. Once any result
 * arrives it clears the "_shouldCheckStorage" flag, then acts on the first grant result alone. If
 * that result is granted and storage permission is now held, it opens the gallery picker with
 * request code 0, the same launch FilePickClickListener makes. If it is denied, it offers the
 * app's settings screen in an alert.
 */
package com.pelnobex.councilm.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

/**
 * A permission listener for the {@link PhotoInputDialog}, to respond to {@link PhotoClickListener}
 * and {@link FilePickClickListener}
 *
 */
class PhotoPermissionListener extends OnPermissionRequestListener {
    /**
     * The dialog whose activity, strings and result handling the outcome uses.
     */
    final PhotoInputDialog photoDialog;

    PhotoPermissionListener(PhotoInputDialog inputDialog) {
        super();
        photoDialog = inputDialog;
    }
    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // An interrupted or cancelled request delivers no results; nothing was answered.
        if (grantResults.length == 0) {
            return;
        }
        // Cleared before the outcome is read. After any answered request, a later failed check in
        // FilePickClickListener therefore shows its settings prompt.
        SharedPreferencesHelper.saveBoolean(photoDialog.getActivity(),"_shouldCheckStorage", false);
        // Only the first result is read.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // grantResults[0] answers permissions[0], which need not be storage, so storage is
            // checked directly before the picker opens.
            if (ContextCompat.checkSelfPermission(photoDialog.getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Open the gallery picker
                photoDialog.startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 0);
            }
        } else {
            // Shown on every denied answer, without reading the stored flag.
            new AlertDialog.Builder(photoDialog.getActivity())
                    .setTitle(photoDialog.getString(R.string.permission_denied))
                    .setMessage(photoDialog.getString(R.string.permissions_file_failure))
                    .setPositiveButton(photoDialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((FragmentHolder)photoDialog.getActivity()).launchAppSettingsIntent();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(photoDialog.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
