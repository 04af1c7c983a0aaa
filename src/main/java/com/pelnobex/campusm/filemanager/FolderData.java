/*
 * Mutable holder for a folder entry in the app's file manager: its path, display name, root and
 * moodle flags, and a creation time. toString joins the first four fields for logging.
 */
package com.pelnobex.campusm.filemanager;

public class FolderData {
	
	private String path = null;
	private String name = null;
	private boolean root = false;
	private long folderCreateTime = 0;
	private boolean moodle = false;
	public long getFolderCreateTime() {
		return folderCreateTime;
	}
	public String getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	public boolean isMoodel() {
		return moodle;
	}
	public boolean isRoot() {
		return root;
	}
	public void setFolderCreateTime(long folderCreateTime) {
		this.folderCreateTime = folderCreateTime;
	}
	public void setMoodel(boolean moodle) {
		this.moodle = moodle;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setRoot(boolean root) {
		this.root = root;
	}
	@Override
	public String toString() {
		return path + "  " + name + " "  + root + "  " + moodle;
	}
	
}
