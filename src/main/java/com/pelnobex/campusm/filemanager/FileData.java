/*
 * Holds one file record for the file manager: its paths, name, permission, size, modify time, icon
 * and upload flag. Each field keeps its default (null, 0 or false) until its setter is called.
 */
package com.pelnobex.campusm.filemanager;

public class FileData {

	private String path = null;
	private String fileName = null;
	private String cachePath = null;
	private int permission = 0;
	private long fileSize = 0;
	private long fileModifyTime = 0;
	private String fileIcon = null;
	private boolean hasUploaded = false;

	/**
	 * Values for permission. The default of 0 matches READ_ONLY.
	 */
	public static final int READ_ONLY = 0;
	public static final int READ_WRITE = 1;

	public FileData(){}

	public boolean isHasUploaded() {
		return hasUploaded;
	}

	public void setHasUploaded(boolean hasUploaded) {
		this.hasUploaded = hasUploaded;
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getCachePath() {
		return cachePath;
	}
	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}
	public int getPermission() {
		return permission;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	public long getFileSize() {
		return fileSize;
	}
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	/**
	 * Returns the fileModifyTime field despite the accessor's spelling.
	 */
	public long getFileMadifyTime() {
		return fileModifyTime;
	}
	public void setFileMadifyTime(long fileMadifyTime) {
		this.fileModifyTime = fileMadifyTime;
	}
	public String getFileIcon() {
		return fileIcon;
	}
	public void setFileIcon(String fileIcon) {
		this.fileIcon = fileIcon;
	}



}
