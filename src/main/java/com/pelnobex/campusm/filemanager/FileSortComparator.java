/*
 * Orders mixed FileData and FolderData items using the controller's sortIndex, read on every
 * comparison, so changing the index and re-sorting gives a new order. Any item that is not a
 * FileData is cast to FolderData.
 */
package com.pelnobex.campusm.filemanager;

import java.util.Comparator;

class FileSortComparator implements Comparator<Object> {
	final FileViewController controller;

	FileSortComparator(FileViewController controller) {
		this.controller = controller;
	}

	// Sort index 0/1: by name ascending/descending; otherwise by time, ascending only for index 2
	public int compare(Object first, Object second) {
		// Stays -1 for descending unless the name branch sets it to 1 or index 2 picks ascending
		// time.
		int direction = -1;
		if(this.controller.sortIndex != 0 && this.controller.sortIndex != 1) {
			// Files use their modify time and folders their create time, so both kinds share one
			// timeline.
			long firstTime = first instanceof FileData?((FileData)first).getFileMadifyTime():((FolderData)first).getFolderCreateTime();
			long secondTime = second instanceof FileData?((FileData)second).getFileMadifyTime():((FolderData)second).getFolderCreateTime();
			int timeOrder = firstTime > secondTime?1:(firstTime == secondTime?0:-1);
			// Example: times 100 and 200 give -1, so with index 2 the older item comes first; any
			// other index flips it to newest first.
			return this.controller.sortIndex == 2?timeOrder * 1:timeOrder * direction;
		} else {
			String firstName = first instanceof FileData?((FileData)first).getFileName():((FolderData)first).getName();
			String secondName = second instanceof FileData?((FileData)second).getFileName():((FolderData)second).getName();
			if(this.controller.sortIndex == 0) {
				direction = 1;
			}

			// Example: with index 1, "apple" against "Banana" is negative and becomes positive, so
			// Banana sorts first.
			return firstName.compareToIgnoreCase(secondName) * direction;
		}
	}
}
