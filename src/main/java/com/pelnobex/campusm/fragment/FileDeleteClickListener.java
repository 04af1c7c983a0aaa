/*
 * Dialog button handler that deletes viewer.selectedFile, read at click time, through the app's
 * file manager, then reloads the viewer's list.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

class FileDeleteClickListener implements DialogInterface.OnClickListener {

    final FileViewer viewer;

    FileDeleteClickListener(FileViewer viewer2) {
        viewer = viewer2;
    }

    public void onClick(DialogInterface dialog, int which) {
        viewer.app.getFileManager().deleteFile(viewer.selectedFile.getPath());
        FileViewer.reloadFileList(viewer);
    }
}
