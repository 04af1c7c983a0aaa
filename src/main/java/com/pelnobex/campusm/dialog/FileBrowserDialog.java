/*
 * Lets the user walk directories, starting at the "path" argument or the external storage root,
 * and pick one file. currentPath and the currentFiles list shown by the adapter change together:
 * each move lists the new directory through reflashFileOnFileArray, then notifies the adapter and
 * refreshes the header and parent button. Tapping a file stores its absolute path, calls the
 * listener and dismisses. Callers read the path through getSelectedFilePath.
 */
package com.pelnobex.campusm.dialog;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.filemanager.SDCardFileListAdapter;

import java.io.File;
import java.util.ArrayList;

public class FileBrowserDialog extends DialogFragment 
{
	/**
	 * Read once when the class loads; the parent button is hidden, and back leaves the browser,
	 * only when currentPath equals this root.
	 */
	private static final String sdCardRoot = Environment.getExternalStorageDirectory().getPath();
	
	private String currentPath = null;
	private ArrayList<File> currentFiles = new ArrayList<File>();
	private View rootView;
	private Button parentButton;
	private SDCardFileListAdapter fileAdapter;
	
	TextView pathView;
	TextView emptyView;
	private OnFileSelectedListener fileSelectedListener;
	private String selectedPath = null;
	
	/**
	 * The button is hidden only when currentPath is exactly the storage root.
	 */
	private void updateParentButton()
	{
		if (currentPath.equals(sdCardRoot)) 
		{
			parentButton.setVisibility(View.GONE);
		} 
		else 
		{
			parentButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateHeader()
	{
		if (currentFiles.size() == 0) 
		{
			emptyView.setVisibility(View.VISIBLE);
		} 
		else 
		{
			emptyView.setVisibility(View.GONE);
		}
		// Shows the path with the root prefix swapped for the your-files label, e.g. root +
		// "/Download" shows as that label followed by "/Download".
		pathView.setText(currentPath.replace(sdCardRoot, getString(R.string.file_your_files)));
	}
	

	public String getSelectedFilePath()
	{
		return selectedPath;
	}
	
	/**
	 * At the root this hands back to the activity. Otherwise it drops the last path segment, e.g.
	 * root + "/Music/Live" becomes root + "/Music", and lists that directory.
	 */
	public void onBackPressed()
	{
		if (currentPath.equalsIgnoreCase(sdCardRoot)) 
		{
			getActivity().onBackPressed();
		} 
		else 
		{	
			int i = currentPath.lastIndexOf("/");
			currentPath = currentPath.substring(0, i);
			File f = new File(currentPath);
			File[] files = f.listFiles();
			reflashFileOnFileArray(files);
			fileAdapter.notifyDataSetChanged();
			
			updateHeader();
			updateParentButton();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getArguments() != null && getArguments().containsKey("path")) 
		{
			currentPath = getArguments().getString("path");
		} 
		else 
		{
			currentPath = sdCardRoot;	
		}
		rootView = inflater.inflate(R.layout.activity_file_list,null);
		
		// Tweak the UI for Dialog based behaviour...
		LinearLayout actionBar = (LinearLayout) rootView.findViewById(R.id.llDialogActionBar);
		actionBar.setVisibility(View.VISIBLE);
		Button cancelBtn = (Button) rootView.findViewById(R.id.btnCancel);
		
		cancelBtn.setOnClickListener(new FileBrowserDismissListener(this));
		
		emptyView = (TextView)rootView.findViewById(R.id.emptyResult);
		pathView = (TextView)rootView.findViewById(R.id.tvFilePath);
		parentButton = (Button) rootView.findViewById(R.id.btnParentDirectory);
		parentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		ListView list = (ListView) rootView.findViewById(R.id.list);

		File f = new File(currentPath);
		File[] files = f.listFiles();
		reflashFileOnFileArray(files);
		// The adapter is given currentFiles itself, so every refresh must clear and refill that
		// same list and then call notifyDataSetChanged.
		fileAdapter = new SDCardFileListAdapter(getActivity(),-1,currentFiles);
		list.setAdapter(fileAdapter);
		list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				// A directory is entered and a file is chosen; an entry that is neither only
				// triggers the button update below.
				File currentFile = currentFiles.get(position);
				if (currentFile.isDirectory()) 
				{
					currentPath = currentFile.getAbsolutePath();
					File f = new File(currentFile.getAbsolutePath());
					File[] files = f.listFiles();
					reflashFileOnFileArray(files);
					fileAdapter.notifyDataSetChanged();
					
					updateHeader();
				} 
				else if (currentFile.isFile()) 
				{
					selectedPath = currentFile.getAbsolutePath();
					if (fileSelectedListener != null) 
						fileSelectedListener.onFileSelected();
					FileBrowserDialog.this.dismiss();
				}
				
				updateParentButton();
			}
		});
		
		updateHeader();
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home) 
		{
			onBackPressed();
		}
		// Every menu item is reported as handled.
		return true;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		updateParentButton();
	}
	
	@Override
	public String toString()
	{
		return "FILE_EXPORTER";
	}
	
	/**
	 * listFiles gives null for a path that is not a readable directory; the list then stays empty
	 * and updateHeader shows the empty view. Entries named cmCacheFileDir, in any case, are
	 * skipped.
	 */
	public void reflashFileOnFileArray(File[] files)
	{
		currentFiles.clear();
		if (files != null) 
		{
			for (File file : files) 
			{
				if (file.getName().equalsIgnoreCase("cmCacheFileDir")) 
					continue;
				currentFiles.add(file);
			}
		}			
	}
	
	public void setOnFileSelectedListener(OnFileSelectedListener listener)
	{
		this.fileSelectedListener = listener;
	}
	
	/**
	 * Callback with no arguments; the chosen path is read from getSelectedFilePath.
	 */
	public abstract static class OnFileSelectedListener
	{
		public abstract void onFileSelected();
	}
}
