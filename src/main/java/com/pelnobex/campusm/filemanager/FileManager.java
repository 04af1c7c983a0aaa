package com.pelnobex.campusm.filemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class FileManager {
	
	/**
	 * Maps a lower-case file extension to a MIME type; an empty value means no type is set for
	 * that extension.
	 */
	public static final HashMap<String, String> MIME_TABELE = new HashMap<String, String>();
	static{
		
		MIME_TABELE.put("pdf", "application/pdf");
		MIME_TABELE.put("rtf", "application/msword");
		MIME_TABELE.put("doc", "application/msword");
		MIME_TABELE.put("xls", "application/vnd.ms-excel");
		MIME_TABELE.put("ppt", "application/vnd.ms-powerpoint");
		MIME_TABELE.put("gif", "image/*");
		MIME_TABELE.put("bmp", "image/*");
		MIME_TABELE.put("png", "image/*");
		MIME_TABELE.put("jpg", "image/*");
		MIME_TABELE.put("jpeg", "image/*");
		MIME_TABELE.put("txt", "image/*");
		
		//IWorks
		MIME_TABELE.put("zip", "");
		MIME_TABELE.put("pages", "");
		MIME_TABELE.put("numbers", "");
		MIME_TABELE.put("keynote", "");
		
		MIME_TABELE.put("docx", "application/msword");
		MIME_TABELE.put("xlsx", "application/vnd.ms-excel");
		MIME_TABELE.put("pptx", "application/vnd.ms-powerpoint");
		
		//AUDIO.x
		MIME_TABELE.put("wav", "audio/*");
		MIME_TABELE.put("mp3", "audio/*");
		MIME_TABELE.put("aiff", "audio/*");
		
		//3gp
		MIME_TABELE.put("3gp", "video/*");
		
		//M4X //AUDIO X
		MIME_TABELE.put("m4a", "audio/*");
		MIME_TABELE.put("m4c", "audio/*");
		
		//AAC //WMA
		MIME_TABELE.put("wma", "audio/*");
		MIME_TABELE.put("aac", "audio/*");
		
		//VIDEO
		MIME_TABELE.put("avi", "video/*");	
		MIME_TABELE.put("mov", "video/*");
		MIME_TABELE.put("dv", "video/*");	
		
		//AVCHD
		MIME_TABELE.put("h264", "video/*");
		
		//M4X
		MIME_TABELE.put("m4e", "video/*");	
		MIME_TABELE.put("m4u", "video/*");	
		MIME_TABELE.put("m4v", "video/*");	
		
		//MP4
		MIME_TABELE.put("mp4", "video/*");
		
		//Xvid
		MIME_TABELE.put("xvid", "video/*");	
		
		//TYPE TO UTI
		MIME_TABELE.put("txt", "text/plain");
		// Replaces the earlier "txt" entry, so txt maps to text/plain.
		MIME_TABELE.put("ics", "text/calendar");
		MIME_TABELE.put("html", "text/html");
		
	}
	
	//Database helper
	private static FileDatabaseHelper dbHelper = null;
	//Database
	private SQLiteDatabase database;
	
	public FileManager(Context cxt){
		
		//If helper is null, create a new instance
		if(dbHelper == null){
			// One helper is shared by every FileManager; the first context passed in is the one it
			// keeps.
			dbHelper = new FileDatabaseHelper(cxt);
		}
		//before open the db encrypt it
		try {
			//encrypt declares no IOException; this keeps the handler below legal
			if (false) {
				throw (IOException) null;
			}
			// The database file is encrypted before it is opened, and the same password opens it
			// after.
			DataHelper.encrypt(cxt, "fileContent.sqlite", DataHelper.getEncryptionPassword());
		} catch (IOException e) {
			e.printStackTrace();
		}
		//open the db
		database = dbHelper.getWritableDatabase(DataHelper.getEncryptionPassword());
		
		//Create or replace the root folder record
		createRootFolder();
	}
	
	private static class FileDatabaseHelper extends SQLiteOpenHelper {
		
		private static final String DATABASE_NAME = "fileContent.sqlite";
		/**
		 * Raising this number makes onUpgrade drop every table, losing all file and folder
		 * records.
		 */
		private static final int DATABASE_VERSION = 2;
		
		FileDatabaseHelper(Context cxt) {
			super(cxt, DATABASE_NAME, null, DATABASE_VERSION);
		}
		

		@Override
		public void onCreate(SQLiteDatabase db){
			//Create the FileData table
			db.execSQL(new StringBuilder()
							.append("CREATE TABLE ")
							.append("FileData")
							.append("('path' TEXT PRIMARY KEY   NOT NULL  UNIQUE, 'file_name' TEXT NOT NULL ,'cachePath' TEXT NOT NULL, 'file_modify_time' REAL, 'permission' INTEGER, 'file_size' long, 'file_icon' TEXT,'has_uploaded' BOOL)")
							.toString());
			
			//Crate  File Relation table
			db.execSQL(new StringBuilder()
							.append("CREATE TABLE ")
							.append("FileRelation")
							.append(" ('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'parentFolder' TEXT NOT NULL , 'filePath' TEXT NOT NULL UNIQUE)")
							.toString());
			
			//Crate  Folder table
			db.execSQL(new StringBuilder()
							.append("CREATE TABLE ")
							.append("Folder")
							.append(" ('Path' TEXT PRIMARY KEY  NOT NULL ,'Name' TEXT NOT NULL,'create_time' REAL, 'isRoot' BOOL,'isMoodel')")
							.toString());
			
			//Crate  Folder Relation table
			db.execSQL(new StringBuilder()
							.append("CREATE TABLE ")
							.append("FolderRelation")
							.append("('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , 'parentFolder' TEXT NOT NULL , 'subFolder' TEXT NOT NULL UNIQUE)")
							.toString());
			
	}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrade keeps no data: all four tables are dropped and rebuilt empty.
			AppHelpers.execSqlStatements(
					db, 
					"DROP TABLE IF EXISTS FileData", 
					"DROP TABLE IF EXISTS FileRelation",
					"DROP TABLE IF EXISTS Folder", 
					"DROP TABLE IF EXISTS FolderRelation");
			//Create new db file
			onCreate(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db){}

	}

	/**
	 * Insert to file manager DB.
	 * with FileData object and its parent folder path
	 */
	public void insertFileDataToFileManager(FileData data, String parentFolder) {
		
		
		// REPLACE keys on path, so saving the same path again overwrites the row rather than
		// adding one.
		SQLiteStatement  statement = database.compileStatement("REPLACE INTO  FileData (path,file_name,cachePath,file_modify_time,permission,file_size,file_icon,has_uploaded) VALUES (?,?,?,?,?,?,?,?)");
		statement.bindString(1, data.getPath());
		statement.bindString(2, data.getFileName());
		statement.bindString(3, data.getCachePath());
		statement.bindLong(4, data.getFileMadifyTime());
		statement.bindLong(5, data.getPermission());
		statement.bindLong(6, data.getFileSize());
		statement.bindString(7, data.getFileIcon());
		statement.bindLong(8, data.isHasUploaded()? 1 : 0);
		long result = statement.executeInsert();
		
		//if the insert task complete succesfully execute the second block of code
		if(result != -1){
			// filePath is UNIQUE, so a file has one parent; a new parent replaces the old link.
			SQLiteStatement statement2 = database.compileStatement("REPLACE INTO FileRelation (parentFolder, filePath) VALUES(?,?)");
			statement2.bindString(1, parentFolder);
			statement2.bindString(2, data.getPath());
			statement2.executeInsert();
		}
	}
	
	/**
	 * Insert a folder record and its link to the parent folder.
	 */
	public boolean createFolder(String folderPath, String parentFolder,boolean isMoodel) {
		// The last path segment becomes the folder name, e.g. "/root/docs" gives "docs".
		String[] pathName = folderPath.split("/");
		
		SQLiteStatement  statement = database.compileStatement("REPLACE INTO Folder (Path,Name,create_time,isRoot,isMoodel) VALUES (?,?,?,?,?);");
		statement.bindString(1, folderPath);
		statement.bindString(2, pathName[pathName.length - 1]);
		statement.bindLong(3, System.currentTimeMillis());
		statement.bindLong(4, 0L);//False it is not the root folder
		statement.bindLong(5, isMoodel ? 1 : 0);
		long result = statement.executeInsert();
		
		//if the insert task complete succesfully execute the second block of code
		if(result != -1){
			SQLiteStatement statement2 = database.compileStatement("REPLACE INTO FolderRelation (parentFolder,subFolder) VALUES (?,?)");
			statement2.bindString(1, parentFolder);
			statement2.bindString(2, folderPath);
			statement2.executeInsert();
		}
		
		// Always returns false, whatever the insert result.
		return false;
	}
	
	/**
	 * Create a sub folder of parentFolder and return its data.
	 */
	public FolderData addFolder(String name, String parentFolder) {
		String folderPath = parentFolder + "/" + name;
		createFolder(folderPath, parentFolder, false);
		FolderData folderData = new FolderData();
		folderData.setPath(folderPath);
		folderData.setName(name);
		folderData.setFolderCreateTime(System.currentTimeMillis());
		return folderData;
	}
	
	
	/**
	 * Insert the root folder record.
	 */
	public  void createRootFolder(){
		
		// Runs on every construction; REPLACE keeps a single "/root" row but refreshes its
		// create_time.
		SQLiteStatement  statement = database.compileStatement("REPLACE INTO Folder (Path,Name,create_time,isRoot,isMoodel) VALUES (?,?,?,?,?);");
		
		statement.bindString(1, "/root");
		statement.bindString(2, "root");
		statement.bindLong(3, System.currentTimeMillis());
		statement.bindLong(4, 1L);//TRUE
		statement.bindLong(5, 0L);//False it is not a Moodel folder
		
		statement.executeInsert();
	}
	
	/**
	 * Check if the file has already been downloaded. By searching the DB
	 * with the filepath
	 * @param filepath
	 * @return true if exist
	 */
	public boolean hasFileBeenDownload(String filepath) {
		
		Cursor cursor = database.query("FileData", new String[] { "path",
				"file_name", "cachePath", 
				"file_modify_time","permission",
				"file_size","file_icon"}, "path = ?",
				new String[] { filepath }, null, null, null);
		
		// True when at least one row matches the path.
		boolean boo = cursor.moveToFirst();
		
		if(!cursor.isClosed()){
			cursor.close();
		}
		return boo;
	}
	
	/**
	 * Get the file data for the given file path
	 * @param path String 
	 * @return FileData Object
	 */
	public FileData getFileDataByPath(String path) {

		FileData data = null;

		// Index  0,1,2,3,4,5,6
		Cursor cursor = database.query("FileData", new String[] { "path",
				"file_name", "cachePath", 
				"file_modify_time","permission",
				"file_size","file_icon"}, "path = ?",
				new String[] { path }, null, null, null);
		// Returns null when no row has this path; has_uploaded is not read here, so it stays
		// false.
		if (cursor.moveToFirst()) {
			
			data = new FileData();
			int index = 0;
			data.setPath(cursor.getString(index++));
			data.setFileName(cursor.getString(index++));
			data.setCachePath(cursor.getString(index++));
			data.setFileMadifyTime(cursor.getLong(index++));
			data.setPermission(cursor.getInt(index++));
			data.setFileSize(cursor.getLong(index++));
			data.setFileIcon(cursor.getString(index++));
		}
		cursor.close();
		return data;
	}
	
	/**
	 * Get all the files belong to a distinct folder. this will be using to display
	 * the file.
	 */
	public ArrayList<FileData> getAllFileDataByPath(String path, String orderBy){
		// Returns null, not an empty list, when the folder has no files.
		ArrayList<FileData> dataList = null;
		//select * from file where parentFolder = path
		Cursor cursor = database.query("FileRelation JOIN FileData ON FileRelation.filePath = FileData.path", 
				                   new String[] {"parentFolder", "filePath"},
				                   "parentFolder=?",
				                   new String[] {path},
				                   null,
				                   null,
				                   orderBy);
		
		//if there is result
		if(cursor.moveToFirst()){
			dataList = new ArrayList<FileData>();
			do{
				String filePath = cursor.getString(1);
				
				Cursor cursor_FilePathQuery = database.query("FileData", 
																new String[] { "path",
																"file_name", "cachePath", 
																"file_modify_time","permission",
																"file_size","file_icon", "has_uploaded"},
																"path = ?",
																new String[] { filePath }, null, null,orderBy);
				
				if (cursor_FilePathQuery.moveToFirst()) {
					do{
						FileData data = new FileData();
						int index = 0;
						data.setPath(cursor_FilePathQuery.getString(index++));
						data.setFileName(cursor_FilePathQuery.getString(index++));
						data.setCachePath(cursor_FilePathQuery.getString(index++));
						data.setFileMadifyTime(cursor_FilePathQuery.getLong(index++));
						data.setPermission(cursor_FilePathQuery.getInt(index++));
						data.setFileSize(cursor_FilePathQuery.getLong(index++));
						data.setFileIcon(cursor_FilePathQuery.getString(index++));
						data.setHasUploaded(cursor_FilePathQuery.getLong(index++) == 1);
						
						dataList.add(data);
					}while(cursor_FilePathQuery.moveToNext());
				}//END if (cursor_FilePathQuery.moveToFirst()) 
				cursor_FilePathQuery.close();
				
			}while(cursor.moveToNext());
		}
		
		if(!cursor.isClosed()){
			cursor.close();
		}
		
		return dataList;
	}
	
	/**
	 * Get all the folder in distinct path
	 */
	public ArrayList<FolderData> getAllFolderByPath(String path, String orderby){
		
		// Returns null, not an empty list, when the folder has no sub folders.
		ArrayList<FolderData> folderList = null;
		
		//select sub folders where parentFolder = path
		Cursor cursor = database.query("FolderRelation JOIN Folder ON FolderRelation.subFolder = Folder.Path", 
				                   new String[] {"parentFolder", "subFolder"},
				                   "parentFolder=?",
				                   new String[] {path},
				                   null,
				                   null,
				                   orderby);
		
		//if there is result
		if(cursor.moveToFirst()){
			folderList = new ArrayList<>();
			do{
				String filePath = cursor.getString(1);
				
				Cursor cursor_FilePathQuery = database.query("Folder", 
																new String[] { "Path",
																"Name", "create_time", 
																"isRoot","isMoodel"},
																"path = ?",
																new String[] { filePath }, null, null, orderby);
				
				if (cursor_FilePathQuery.moveToFirst()) {
					do{
						FolderData folderData = new FolderData();
						int index = 0;
						folderData.setPath(cursor_FilePathQuery.getString(index++));
						folderData.setName(cursor_FilePathQuery.getString(index++));
						folderData.setFolderCreateTime(cursor_FilePathQuery.getLong(index++));
						folderData.setRoot(cursor_FilePathQuery.getInt(index++) != 0);
						folderData.setMoodel(cursor_FilePathQuery.getInt(index++) != 0);
					
						//add folder to list
						folderList.add(folderData);
						
					}while(cursor_FilePathQuery.moveToNext());
				}//END if (cursor_FilePathQuery.moveToFirst()) 
				cursor_FilePathQuery.close();
				
			}while(cursor.moveToNext());
		}
		
		if(!cursor.isClosed()){
			cursor.close();
		}
		
		return folderList;
	}
	
	/**
	 * On search when a user type. this method will filter the files
	 * under the current folder
	 */
	public ArrayList<FileData> searchFileByCondition(String condition, String currentFolder){
		ArrayList<FileData> resultList = null;
		
		//the folder path is bound as a parameter
		String sqlString = "Select * from FileData Where path like ? AND file_name like ?;";
		
		System.out.println("SQLString: " +sqlString);

		// Matches files whose path starts with currentFolder + "/" at any depth, and whose name
		// contains condition; "%" and "_" in either act as wildcards.
		Cursor cursor = database.rawQuery(sqlString, new String[] { currentFolder + "/%", "%" + condition + "%" });
		// Returns null when nothing matches; columns are read by position, so they follow the
		// table's column order.
		if (cursor.moveToFirst()) {
			resultList = new ArrayList<>();
			do {
				FileData data = new FileData();
				int index = 0;
				data.setPath(cursor.getString(index++));
				data.setFileName(cursor.getString(index++));
				data.setCachePath(cursor.getString(index++));
				data.setFileMadifyTime(cursor.getLong(index++));
				data.setPermission(cursor.getInt(index++));
				data.setFileSize(cursor.getLong(index++));
				data.setFileIcon(cursor.getString(index++));
				
				//add file to list
				resultList.add(data);
			} while (cursor.moveToNext());
		}
		
		//close the cursor
		if(!cursor.isClosed()){
			cursor.close();
		}
		
		return resultList;
	}
	
	/**
	 * On search when a user type. this method will filter the folders
	 * under the current folder
	 */
	public ArrayList<FolderData> searchFolderByCondition(String condition, String currentFolder){
		ArrayList<FolderData> resultList = null;
		
		//the folder path is bound as a parameter
		String sqlString = "Select * from Folder Where path like ? AND Name like ?";
		
		System.out.println("sqlString:" +sqlString);

		// Same pattern as the file search: every folder at any depth under currentFolder whose
		// name contains condition.
		Cursor cursor = database.rawQuery(sqlString, new String[] { currentFolder + "/%", "%" + condition + "%" });
		if (cursor.moveToFirst()) {
			resultList = new ArrayList<>();
			do {
				FolderData folderData = new FolderData();
				int index = 0;
				folderData.setPath(cursor.getString(index++));
				folderData.setName(cursor.getString(index++));
				folderData.setFolderCreateTime(cursor.getLong(index++));
				folderData.setRoot(cursor.getInt(index++) != 0);
				folderData.setMoodel(cursor.getInt(index++) != 0);
			
				//add folder to list
				resultList.add(folderData);
			    
			} while (cursor.moveToNext());
		}
		
		//close the cursor
		if(!cursor.isClosed()){
			cursor.close();
		}
		
		return resultList;
	}
	
	/**
	 * Get a file from the database if it exist
	 * @param filePath
	 * @return FileData File obj
	 */
	public FileData getFile(String filePath){
		FileData resultData = null;
		
		Cursor cursor = database.query("FileData", 
				new String[] { "path",
				"file_name", "cachePath", 
				"file_modify_time","permission",
				"file_size","file_icon", "has_uploaded"},
				"path = ?",
				new String[] { filePath }, null, null, null);
		
	
		if (cursor.moveToFirst()) {
			resultData = new FileData();
			resultData.setPath(cursor.getString(0));
			resultData.setFileName(cursor.getString(1));
			resultData.setCachePath(cursor.getString(2));
			resultData.setFileMadifyTime(cursor.getLong(3));
			resultData.setPermission(cursor.getInt(4));
			resultData.setFileSize(cursor.getLong(5));
			resultData.setFileIcon(cursor.getString(6));
			resultData.setHasUploaded((cursor.getLong(7) == 1));
		}
		
		cursor.close();
		
		return resultData;
	}
	
	public void updateFileData(boolean hasUpload, String filePath){
		
		ContentValues uploadStatusCv = new ContentValues();
		// The boolean is stored as 1 or 0, which getFile reads back with a compare to 1.
		uploadStatusCv.put("has_uploaded",hasUpload);
		
		database.update("FileData", uploadStatusCv, "path=?",new String[] {filePath});
		
	}
	
	/**
	 * Delete the cached file from given path
	 * @param filePath
	 */
	public void deleteCacheFile(String filePath){
		File file = new File(filePath);
		file.delete();
	}
	
	/**
	 * Delete the file's relation record, then the matching file records
	 * and their cached files
	 * @param filePath
	 */
	public void deleteFile(String filePath){
		
		
		//Delete the record from database
		database.delete("FileRelation", "filePath = ?", new String[]{filePath});
		
		//Before delete from both file manager table, we have to find
		//its cache path and pass it to deleteCacheFile
		ArrayList<FileData> datas = new ArrayList<FileData>();
		FileData found = getFileDataByPath(filePath);
		if(found != null){
			datas.add(found);
		}
		
		if(datas != null){
			for(FileData data : datas){
				//Delete the record from database
				database.delete("FileData", "path = ?", new String[]{data.getPath()});
				deleteCacheFile(data.getCachePath());
			}
		}
	
	}
	
	/**
	 * Delete a folder record, its relations and all files under it,
	 * including their cached files
	 * @param folderPath
	 */
	public void deleteFolder(String folderPath){
		
		//1) Delete Folder
		database.delete("Folder", "Path=? OR substr(Path, 1, length(?))=?", new String[]{folderPath, folderPath + "/", folderPath + "/"});
		//2) Delete FolderRelation
		database.delete("FolderRelation", "subFolder=? OR substr(subFolder, 1, length(?))=?", new String[]{folderPath, folderPath + "/", folderPath + "/"});
		//3) Delete FileRelation
		database.delete("FileRelation", "parentFolder=? OR substr(parentFolder, 1, length(?))=?", new String[]{folderPath, folderPath + "/", folderPath + "/"});
		//4) Delete ALL FILE UNDER THIS FOLDER
		ArrayList<FileData> fileList = searchFileByCondition("", folderPath);
		
		if(fileList != null){
			for(FileData data : fileList){
				// Cached files are removed along with their rows; File.delete reports failure only
				// by returning false, which is ignored here.
				database.delete("FileData", "Path = ?", new String[]{data.getPath()});
				deleteCacheFile(data.getCachePath());
			}
		}
	
	}
	
	/**
	 * Returns the Moodel flag of the first folder found under the given path
	 */
	public boolean isMoodelFolder(String folderPath){
		boolean isMoodel = false;
		// Looks at folders under folderPath, not folderPath itself; false when none exist.
		ArrayList<FolderData> resultList = searchFolderByCondition("", folderPath);
		if (resultList != null && resultList.size() >= 1){
			isMoodel = resultList.get(0).isMoodel();
		}
		return isMoodel;
	}
	
	/**
	 * Rename file record in the table
	 * @param currentPath
	 * @param newName
	 */
	public void renameFile(String currentPath, String newName){
		ContentValues fileNameCv = new ContentValues();
		fileNameCv.put("file_name",newName);
		
		// Only the display name changes; path and cachePath stay the same.
		database.update("FileData", fileNameCv, "path=?", new String[]{currentPath});
		
	}
	
	/**
	 * Rename folder record in the table
	 * @param currentPath
	 * @param newName
	 */
	public void renameFolder(String currentPath, String newName){
		
		ContentValues folderNameCV = new ContentValues();
		folderNameCV.put("Name", newName);
		
		// Only Name changes; Path and the relation rows keep the old path.
		database.update("Folder", folderNameCV, "Path=?", new String[]{currentPath});
	}


}
