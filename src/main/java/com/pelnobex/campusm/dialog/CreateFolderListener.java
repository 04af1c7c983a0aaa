/*
 * Handles the confirm button of a create-folder prompt. It records an analytics hit and creates
 * the typed folder under the importer's current path. It then reloads that path's folders into the
 * shared folders list and refreshes the adapter and the empty view, so the new folder shows at
 * once.
 */
package com.pelnobex.campusm.dialog;

import android.content.DialogInterface;
import android.widget.EditText;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.filemanager.FolderData;

import java.util.ArrayList;

class CreateFolderListener implements DialogInterface.OnClickListener {
    final FileImporterDialog fileImporterDialog;
    final EditText folderNameInput;

    CreateFolderListener(FileImporterDialog fileImporterDialog, EditText folderNameInput) {
        this.fileImporterDialog = fileImporterDialog;
        this.folderNameInput = folderNameInput;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.fileImporterDialog.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "FMCreateFolder");
        // The new folder's path is the current path plus a slash and the typed name, e.g. "/docs"
        // and "notes" give "/docs/notes".
        this.fileImporterDialog.app.getFileManager().createFolder(fileImporterDialog.currentPath + "/" + this.folderNameInput.getText().toString(), fileImporterDialog.currentPath, false);
        // Clearing before the reload keeps entries from doubling; a null listing leaves the list
        // empty.
        fileImporterDialog.folders.clear();
        ArrayList<FolderData> folderData = fileImporterDialog.app.getFileManager().getAllFolderByPath(fileImporterDialog.currentPath, null);
        if (folderData != null) {
            fileImporterDialog.folders.addAll(folderData);
        }
        fileImporterDialog.fileListAdapter.notifyDataSetChanged();
        fileImporterDialog.updateEmptyView();
    }
}
