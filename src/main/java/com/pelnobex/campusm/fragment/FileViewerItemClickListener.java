/*
 * Handles taps in the file viewer list. A folder opens a new screen through the holder activity,
 * passing its path and title. A file is opened in another app through a FileProvider content URI
 * for its local cached copy. If that copy is gone, or no app accepts it, an error dialog is shown
 * instead.
 */
package com.pelnobex.campusm.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.util.Locale;

class FileViewerItemClickListener implements AdapterView.OnItemClickListener{
	final FileViewer viewer;

	FileViewerItemClickListener(FileViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object selectedItem;
		// While the search view is expanded the list shows searchResults, so position must index
		// that list instead of items.
		if(MenuItemCompat.isActionViewExpanded(viewer.searchMenuItem)){
			selectedItem=viewer.searchResults.get(position);
		}else{
			selectedItem=viewer.items.get(position);
		}

		if(selectedItem instanceof FolderData){
			FolderData folderData=(FolderData)selectedItem;
			Bundle data=new Bundle();
			data.putString("path", folderData.getPath());
			data.putString("title", folderData.getName());
			((FragmentHolder)viewer.getActivity()).navigate(25, data);

		}else if(selectedItem instanceof FileData){
			FileData fileData=(FileData)selectedItem;
			String cachePath=fileData.getCachePath();
			File file=new File(cachePath);
			if(file.exists()){
				// The extension is the text after the last dot; with no dot, lastIndexOf returns
				// -1 and the whole path is used.
				String extension=cachePath.substring(cachePath.lastIndexOf('.')+1, cachePath.length());
				// The authority is the package name plus ".provider", which FileProvider matches
				// against the provider declared for the app.
				Uri fileUri=FileProvider.getUriForFile(viewer.getActivity(),
						viewer.getActivity().getApplicationContext().getPackageName()+".provider", file);
				Intent intent=new Intent(Intent.ACTION_VIEW);
				// Fall back to an application/<extension> type when the extension is not in the table
				String mimeType=FileManager.MIME_TABELE.get(extension.toLowerCase(Locale.UK));
				if(mimeType!=null){
					intent.setDataAndType(fileUri, mimeType);
				}else{
					intent.setDataAndType(fileUri, "application/"+extension.toLowerCase(Locale.UK));
				}
				// The read-grant flag lets the receiving app open the content URI.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try{
					viewer.startActivity(intent);
				}catch(ActivityNotFoundException e){
					viewer.displayErrorDialogWithMessage(DataHelper.getDatabaseString(viewer.getString(R.string.lp_Error)),
							DataHelper.getDatabaseString(viewer.getString(R.string.lp_cannot_find_app_to_open_file_type)));
				}
			}else{
				viewer.displayErrorDialogWithMessage(DataHelper.getDatabaseString(viewer.getString(R.string.lp_Error)),
						DataHelper.getDatabaseString(viewer.getString(R.string.lp_cannot_find_download_file)));
			}
		}

	}
}
