/*
 * Deletes the viewer's selected file, taken when clicked, through the app's file manager, then
 * reloads the file list so it disappears.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class FileDeleteConfirmListener implements DialogInterface.OnClickListener {

    final FileViewer viewer;

    FileDeleteConfirmListener(FileViewer viewer2) {
        viewer = viewer2;
    }

    public void onClick(DialogInterface dialog, int which) {
        viewer.app.getFileManager().deleteFile(viewer.selectedFile.getPath());
        FileViewer.reloadFileList(viewer);
    }
}
