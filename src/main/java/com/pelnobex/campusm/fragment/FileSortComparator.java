/*
 * Orders a mixed list of FileData and FolderData entries by the viewer's sortOrder: 0 and 1
 * compare names case-insensitively, ascending and descending, 2 compares timestamps ascending and
 * any other value compares them descending.
 */
package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FolderData;

import java.util.Comparator;

class FileSortComparator implements Comparator<Object>{
	final FileViewer viewer;

	FileSortComparator(FileViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public int compare(Object a, Object b){
		// Sign multiplier, flipped to -1 for the descending orders.
		int ra = 1;

		//Sort by name ?
		if (viewer.sortOrder == 0 || viewer.sortOrder == 1){
			// Any item that is not FileData is cast to FolderData.
			String sa = a instanceof FileData ? ((FileData) a).getFileName(): ((FolderData) a).getName();
			String sb = b instanceof FileData ? ((FileData) b).getFileName() : ((FolderData) b).getName();

			if (viewer.sortOrder == 1) ra=-1;

			// With sortOrder 1, "b" against "a" gives -1 times a positive value, so "b" sorts
			// first.
			return ra*sa.compareToIgnoreCase(sb);
			//Sort by date last modified ?
		} else{
			long da = a instanceof FileData ?((FileData) a).getFileMadifyTime() : ((FolderData) a).getFolderCreateTime() ;
			long db = b instanceof FileData ? ((FileData) b).getFileMadifyTime() : ((FolderData) b).getFolderCreateTime();

			//Newest first unless sorting oldest first
			if (viewer.sortOrder != 2) ra=-1;
			return ra*(da > db ? 1 : da == db? 0: -1);
		}
	}
}
