/*
 * Dialog button handler that deletes one folder through the app's file manager and reloads the
 * viewer's list; the folder is fixed at construction, not read from the viewer's selection.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.filemanager.FolderData;

class FolderDeleteClickListener implements DialogInterface.OnClickListener {

    final FileViewer viewer;
    final FolderData folder;

    FolderDeleteClickListener(FileViewer viewer2, FolderData folderData) {
        viewer = viewer2;
        folder = folderData;
    }

    public void onClick(DialogInterface dialog, int which) {
        viewer.app.getFileManager().deleteFolder(folder.getPath());
        FileViewer.reloadFileList(viewer);
    }
}
