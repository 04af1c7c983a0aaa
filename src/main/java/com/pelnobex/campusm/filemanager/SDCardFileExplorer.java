/*
 * Browses device external storage, starting from an optional "path" extra or the storage root.
 * Tapping a directory lists its contents into the shared files list and notifies the adapter.
 * Tapping a file opens ImportFileViewController with the file's absolute path. Back and the home
 * button both move up one level, and at the root they close the activity.
 */
package com.pelnobex.campusm.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.DataHelper;

import java.io.File;
import java.util.ArrayList;

public class SDCardFileExplorer extends AppCompatActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Read once when the class loads and used both as the default start and as the stop point for
	 * back navigation.
	 */
	private static final String rootPath = Environment.getExternalStorageDirectory().getPath();
	
	private String currentPath = null;
	
	private ArrayList<File> files = new ArrayList<File>();
	private SDCardFileListAdapter adapter;
	
	TextView pathView;
	TextView emptyView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
	
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			currentPath = bundle.getString("path");
		} else {
			currentPath = rootPath;
		}
		
		setContentView(R.layout.activity_file_list);
		

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
	    emptyView = (TextView) findViewById(R.id.emptyResult);
    	pathView = (TextView) findViewById(R.id.tvFilePath);
    	ListView view = (ListView) findViewById(R.id.list);
		
		// listFiles returns null for an unreadable or missing directory, and
		// reflashFileOnFileArray turns that into an empty list.
		File[] fs = new File(currentPath).listFiles();
		
		reflashFileOnFileArray(fs);
		
		adapter = new SDCardFileListAdapter(this, -1, files);
		
		view.setAdapter(adapter);
		view.setOnItemClickListener(this);
		
        setTitle(DataHelper.getDatabaseString(getString(R.string.lp_selectFileToImport)));
        
        refreshViews();
	}
	
	private void refreshViews() {
				
		if (this.files.size() == 0 )
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);

    	this.pathView.setText(currentPath);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		File f = this.files.get(position);
		if (f.isDirectory()) {
			currentPath = f.getAbsolutePath();
			reflashFileOnFileArray(new File(f.getAbsolutePath()).listFiles());
			adapter.notifyDataSetChanged();
			
			refreshViews();
		}
		
		else if (f.isFile()) {
			Intent i = new Intent(this,ImportFileViewController.class);
			i.putExtra(ImportFileViewController.FILE_PATH_KEY, f.getAbsolutePath());
			startActivity(i);
		}
		
	}
	
	
	
	@Override
	public void onBackPressed() {
		
		
		
		if(currentPath.equalsIgnoreCase(rootPath))
		{
			this.finish();
			return;
		}

		// For example, "/storage/x/docs" becomes "/storage/x".
		int tmp = currentPath.lastIndexOf("/");
		currentPath = currentPath.substring(0,tmp);
		
		File[] temp = new File(currentPath).listFiles();
		
		reflashFileOnFileArray(temp);
		
		adapter.notifyDataSetChanged();
		
		refreshViews();
		
		
	}
	
	/**
	 * Clears and refills the list the adapter shares, skipping any entry named "cmCacheFileDir" in
	 * any case. A null array leaves the list empty.
	 */
	public void reflashFileOnFileArray(File[] fs) {
		
		files.clear();
		if (fs!= null) {
			for (File file : fs) {
				if (!file.getName().equalsIgnoreCase("cmCacheFileDir")) {
					files.add(file);
				}
			}
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case android.R.id.home:
			
			onBackPressed();
			
			break;

		default:
			
			break;
		} 
		
		
		
		return true;
	}
	

}
