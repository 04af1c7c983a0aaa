/*
 * Long-pressing a file viewer item opens a single-choice action dialog whose kind depends on the
 * item. selectedPosition records that kind: 0 for a Moodle folder, 1 for a file with permission 0,
 * and 2 for a file with permission 1. Picking a row stores its index in actionMode, and OK
 * dispatches to the matching FileViewer handler. The dialog and both selection fields live on the
 * viewer and are shared with those handlers.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FolderData;

class FileItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {

    final FileViewer viewer;
    /**
     * One handler serves the row choice and both buttons, which it tells apart by which.
     */
    DialogInterface.OnClickListener dialogListener;

    FileItemLongClickListener(FileViewer fileViewer) {
        viewer = fileViewer;
        dialogListener = new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // A non-negative which is the picked row; picking the second row sets actionMode
                // to 1 and leaves the dialog open.
                if (which >= 0) {
                    viewer.actionMode = which;
                } else if (which == -1) {
                    switch (viewer.selectedPosition) {
                        case 0:
                            FileViewer.handleFolderAction(viewer, viewer.selectedFolder);
                            break;
                        case 1:
                            FileViewer.handleEmailFileAction(viewer);
                            break;
                        case 2:
                            FileViewer.handleUploadableFileAction(viewer);
                            break;
                    }
                    viewer.confirmDialog.dismiss();
                    viewer.confirmDialog = null;
                } else if (which == -2) {
                    viewer.selectedPosition = -1;
                    viewer.actionMode = -1;
                    viewer.confirmDialog.dismiss();
                    viewer.confirmDialog = null;
                }
            }
        };
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only one confirm dialog exists at a time; an older one is closed and its kind cleared
        // first.
        if (viewer.confirmDialog != null) {
            viewer.confirmDialog.dismiss();
            viewer.confirmDialog = null;
            viewer.selectedPosition = -1;
        }
        Object object = viewer.items.get(position);
        if ((object instanceof FolderData)) {
            FolderData data = (FolderData) object;
            viewer.selectedFolder = data;
            // Folders that are not Moodle folders are remembered as selectedFolder but get no
            // dialog.
            if (data.isMoodel()) {
                viewer.confirmDialog = new android.app.AlertDialog.Builder(viewer.getActivity()).setTitle(data.getName())
                        .setSingleChoiceItems(FileViewer.fileActionLabels, -1, dialogListener)
                        .setPositiveButton("OK", dialogListener).setNegativeButton("Cancel", dialogListener).create();
                viewer.selectedPosition = 0;
                viewer.confirmDialog.show();
            }
        } else if ((object instanceof FileData)) {
            FileData fileData = (FileData) object;
            viewer.selectedFile = fileData;
            if (fileData.getPermission() == 0) {
                viewer.confirmDialog = new android.app.AlertDialog.Builder(viewer.getActivity()).setTitle(fileData.getFileName())
                        .setSingleChoiceItems(FileViewer.emailActionLabels, -1, dialogListener)
                        .setPositiveButton("OK", dialogListener).setNegativeButton("Cancel", dialogListener).create();
                viewer.selectedPosition = 1;
                viewer.confirmDialog.show();
            } else if (fileData.getPermission() == 1) {
                viewer.confirmDialog = new android.app.AlertDialog.Builder(viewer.getActivity())
                        .setSingleChoiceItems(FileViewer.uploadActionLabels, -1, dialogListener)
                        .setPositiveButton("OK", dialogListener).setNegativeButton("Cancel", dialogListener).create();
                viewer.selectedPosition = 2;
                viewer.confirmDialog.show();
            }
        }
        // The long press is always consumed, even when no dialog appeared.
        return true;
    }
}
