/*
 * Lets the user choose a destination folder in the app's file manager for a file given by path in
 * the launch intent. Browsing starts at "/root". Tapping a row descends into it, and back trims
 * the last path segment until the root closes the activity. Both refill the shared folders list
 * and then notify the adapter. The done button copies the source file into a cache directory on an
 * AsyncTask with a progress dialog. On success it registers the file under the current path and
 * returns to FileViewController.
 */
package com.pelnobex.campusm.filemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImportFileViewController extends AppCompatActivity implements AdapterView.OnItemClickListener {

	public final static String FILE_PATH_KEY = "path";

    /**
     * Virtual path inside the file manager. Descending replaces it with the folder's own path, and
     * back cuts it at the last "/".
     */
    String currentPath = "/root";
    ArrayList<FolderData> folders = new ArrayList<FolderData>();
    
    private TextView pathView;
    private TextView emptyView;
    
    private String sourcePath = "";
    
    private ProgressDialog progressDialog = null;
    
    
    ImportFileListAdapter adapter;
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry FILE_PATH_KEY in its extras, as SDCardFileExplorer sets
		// it.
		sourcePath = bundle.getString(FILE_PATH_KEY);
		
		setContentView(R.layout.activity_file_list);

       	getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
       	getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_done);
       	((TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvGenericSelect)).setText(DataHelper.getDatabaseString(getString(R.string.lp_select)));
       	getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener(){
   			@Override
   			public void onClick(View v){
   				startFileCopy(ImportFileViewController.this);
   			}
   		});

    	
    	emptyView = (TextView) findViewById(R.id.emptyResult);
    	pathView = (TextView) findViewById(R.id.tvFilePath);
    	ListView view = (ListView) findViewById(R.id.list);
    	
    	cmApp app = (cmApp) getApplication();
    	
    	
    	// The result may be null, in which case the list simply stays empty.
    	ArrayList<FolderData> temp = app.getFileManager().getAllFolderByPath(currentPath,null);
    	    	
    	if (temp != null) {
    		this.folders.addAll(temp);
    	}
		 
    	// Runs before the adapter exists because it only updates the path label and the
    	// empty-state view.
    	refreshView();
    	
    	// The adapter shares this.folders, which is why later navigation clears and refills that
    	// list in place instead of replacing it.
    	adapter = new ImportFileListAdapter(this,-1,this.folders);
    	view.setAdapter(adapter);
    	view.setOnItemClickListener(this);
    	    	
    	setTitle(DataHelper.getDatabaseString(getString(R.string.lp_selectDestination)));
	}
    
    
    final void refreshView() {
    	
    	this.pathView.setText(currentPath);
    	if (this.folders.size() == 0 )
    		emptyView.setVisibility(View.VISIBLE);
    	else
    		emptyView.setVisibility(View.GONE);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.file_import, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {

		case R.id.action_cancel:
			onBackPressed();
			break;
		case R.id.action_newfolder: {
			cmApp app = (cmApp) getApplication();
			
			// The positive button hands the text field to CreateFolderListener, and the negative
			// button uses NoOpImportListener.
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_input_new_folder_name)));
			final EditText input = new EditText(this);
			input.requestFocus();
			input.setHint(DataHelper.getDatabaseString(getString(R.string.lp_new_folder_name)));
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.setView(input);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,DataHelper.getDatabaseString(getString(R.string.lp_create)), new CreateFolderListener(this,app,input));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), new NoOpImportListener(this));
			dialog.show();
			
			break;
		}
		default:

			break;
		}
		return true;
	}
	
	private AlertDialog dialog;
	/**
	 * Dismisses any dialog this method showed earlier, then builds the new one on the UI thread so
	 * it can be called from a background thread.
	 */
	public void displayErrorDialogWithMessage(final String title, final String message) {

		if (this.dialog != null) {
			this.dialog.dismiss();
			this.dialog = null;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog = new AlertDialog.Builder(ImportFileViewController.this).setMessage(message)
						.setTitle(title).setPositiveButton("OK", null).show();
			}
		});

	}
	
	@Override
	public void onBackPressed() {
		
		
		if(currentPath.equalsIgnoreCase("/root"))
		{
			this.finish();
			return;
		}
		
		folders.clear();
		
		cmApp app = (cmApp) getApplication();
		// For example, "/root/a/b" becomes "/root/a". Folder paths are compared to "/root"
		// ignoring case.
		int tmp = currentPath.lastIndexOf("/");
		currentPath = currentPath.substring(0,tmp);
		ArrayList<FolderData> temp = app.getFileManager().getAllFolderByPath(currentPath,null); 
		
		if (temp != null) {
			for (FolderData folderData : temp) {
				folders.add(folderData);
			}
		}
		
		adapter.notifyDataSetChanged();
		
		refreshView();
		
		
	}
	
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// The tapped folder is read before the list is cleared, because clearing would invalidate
		// the position.
		FolderData currentFolder =  this.folders.get(position);
		
		
		cmApp app = (cmApp) getApplication();
		
		ArrayList<FolderData> temp = app.getFileManager().getAllFolderByPath(currentFolder.getPath(),null);
		
		folders.clear();
		if (temp != null) {
    		this.folders.addAll(temp);
    	}
		currentPath = currentFolder.getPath();
		
		adapter.notifyDataSetChanged();
		refreshView();
	}
    
    
  //下面的方法都是属于文件copy - start
    
    @SuppressWarnings("rawtypes")
    static void startFileCopy(final ImportFileViewController c) {
    	
		FileData data = new FileData();
    	
		File f = new File(c.sourcePath);
		
		String fileName = f.getName();
		// For "notes.pdf", lastIndexOf gives 5, so dotPos is 6 and ext is "pdf". For "a.", dotPos
		// equals the length and ext stays "".
		int dotPos = fileName.lastIndexOf('.') + 1;
		String ext = "";
		if (dotPos < fileName.length())
			ext = fileName.substring(dotPos);
		
		File cacheDir = Utils.GetFileCacheDir(c.getApplicationContext(), "cmImageCacheDir");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		// The current time in milliseconds makes each cached copy's name distinct. The original
		// extension is kept after the dot.
		String cachePath = cacheDir.getAbsolutePath() +"/campusm_file_"+ System.currentTimeMillis() + "." + ext;
		
		data.setCachePath(cachePath);
		data.setFileIcon(ext);
		data.setFileMadifyTime(System.currentTimeMillis());
		data.setFileName(f.getName());
		data.setFileSize(f.length());
		// Destination path in the file manager is the folder being viewed plus the source file's
		// name.
		data.setPath(c.currentPath + "/" + f.getName());
		data.setPermission(1);

		c.progressDialog = new ProgressDialog(c);
		c.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		c.progressDialog.setMessage(DataHelper.getDatabaseString(c.getString(R.string.lp_Copying)));
		c.progressDialog.setMax(100);
		c.progressDialog.setProgress(0);
		c.progressDialog.show();
		
		// FileCopyTask is an inner class, so it needs the activity instance and reads its
		// sourcePath, progressDialog and currentPath fields.
		FileCopyTask task = c.new FileCopyTask();
		task.execute(new FileData[]{data});
		
    }
    
    private class FileCopyTask extends AsyncTask {

    	private FileData fileData;
    	
		@Override
		protected Object doInBackground(Object[] params) {
			FileData[] fileDatas = (FileData[])params;
			fileData = fileDatas[0];
			try {
				
				File iFile = new File(sourcePath);
				FileInputStream fi = new FileInputStream(iFile);
				FileOutputStream fo = new FileOutputStream(new File(fileDatas[0].getCachePath()));
				// Progress is bytes copied over total length. For a 2048-byte file, the first
				// 1024-byte read publishes 50.
				float factor = (float)iFile.length();
				float size = 0;
				byte[] b = new byte[1024];
				int i = 0;
				while ((i = fi.read(b)) > 0) {
					fo.write(b, 0, i);
					size += (float)i;
					publishProgress(new Integer[]{Math.round((float)size / (float)factor * 100)});
				}
				fi.close();
				fo.close();
				
			} catch (Exception e) {
				// Any failure returns false. onPostExecute then only dismisses the progress
				// dialog, and nothing is registered.
				return false;
			}
			
			return true;
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			Integer[] progress =  (Integer[])values;
			progressDialog.setProgress(progress[0]);
			
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Boolean isSuccess = (Boolean)result;
			
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// On success the file is added under currentPath, this activity finishes, and
			// FileViewController is started with CLEAR_TOP. Then a "Copy" page hit is recorded.
			if (isSuccess) {
				cmApp app = (cmApp)getApplication();
				app.getFileManager().insertFileDataToFileManager(fileData, currentPath);
				finish();
				Intent i = new Intent(getApplicationContext(), FileViewController.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Copy");
			}
		}
		
	}
    
    //下面的方法都是属于文件copy - end
    
}
