/*
 * Handles the result of the camera and storage permission request made for PhotoInputDialog. It
 * first saves the _shouldCheckCameraAndStorage preference as false, whatever the outcome. It then
 * launches the camera only when both results are granted and both permissions check out on the
 * activity. Any other result with at least two entries shows a denial alert offering the app
 * settings or cancel.
 */
package com.pelnobex.councilm.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class PermissionRequestListener extends OnPermissionRequestListener {

  final PhotoInputDialog dialog;

  PermissionRequestListener(PhotoInputDialog fragment) {
    dialog = fragment;
  }

  @Override
  public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
    SharedPreferencesHelper.saveBoolean(dialog.getActivity(), "_shouldCheckCameraAndStorage", false);
    // With fewer than two results there is nothing to launch and no alert; the preference is
    // already saved.
    if (grantResults.length < 2) {
      return;
    }
    // Results are read by position 0 and 1, not matched against the permissions array.
    if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
      // Re-checks both permissions against the activity itself before opening the camera.
      if ((ContextCompat.checkSelfPermission(dialog.getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
          && (ContextCompat.checkSelfPermission(dialog.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
        // Permission was just granted; launch the camera
        PhotoInputDialog.launchCamera(dialog);
      }
    } else {
      new AlertDialog.Builder(dialog.getActivity())
          .setTitle(dialog.getString(R.string.permission_denied))
          .setMessage(dialog.getString(R.string.permission_camera__failure))
          .setPositiveButton(dialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              ((FragmentHolder)dialog.getActivity()).launchAppSettingsIntent();
              dialogInterface.dismiss();
            }
          }).setNegativeButton(dialog.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.dismiss();
        }
      }).show();
    }
  }
}
