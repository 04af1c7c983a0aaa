/*
 * Shows the files and folders that the app's file manager holds under one path, and lets the user
 * search, sort, import, rename, delete, email or upload them. onCreateView loads folders and then
 * files into the shared items list, and the main list adapter wraps that list. The static
 * handle*Action helpers act on actionMode and on selectedFile or selectedFolder, so those fields
 * must be set before the helpers run. Upload is a chain: TokenTask reads a cached token from the
 * "CM" preferences or gets one through fetchUploadToken, then posts an UploadTask to the main
 * thread, which sends the file bytes and parses the JSON reply. Search runs in SearchTask and puts
 * a separate adapter over searchResults into the list; collapsing the search view rebinds the main
 * adapter.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import app.helpers.AppHelpers;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.dialog.FileBrowserDialog;
import com.pelnobex.campusm.dialog.FileImporterDialog;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FileViewListAdapter;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.DataHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one directory listing: the items shown, the current selection, the chosen
 * action and sort order, and the dialogs and tasks acting on them.
 */
public class FileViewer extends Fragment {

	// Constants
	
	private static final String defaultTitle = DataHelper.getDatabaseString("My Local Files");
	/**
	 * Folder action labels; index 0 Delete and index 1 Rename match the actionMode values handled
	 * in handleFolderAction.
	 */
	static String[] fileActionLabels = {DataHelper.getDatabaseString("Delete"),DataHelper.getDatabaseString("Rename") };
	/**
	 * Index order matches handleEmailFileAction: 0 attach to email, 1 delete.
	 */
	static String[] emailActionLabels = {DataHelper.getDatabaseString("Attach to Email"),DataHelper.getDatabaseString("Delete") };
	/**
	 * Index order matches handleUploadableFileAction: 0 attach to email, 1 delete, 2 rename, 3
	 * upload.
	 */
	static String[] uploadActionLabels = {DataHelper.getDatabaseString("Attach to Email"),DataHelper.getDatabaseString("Delete"), DataHelper.getDatabaseString("Rename"),DataHelper.getDatabaseString("Upload") };
	/**
	 * Indices 0 to 3 are the values sortOrder takes after the sort dialog. sortOrder is passed to
	 * setSingleChoiceItems as the checked item, so -1 shows no item checked.
	 */
	private static String[] sortLabels = {DataHelper.getDatabaseString("A-Z"), DataHelper.getDatabaseString("Z-A"), DataHelper.getDatabaseString("Earliest first"), DataHelper.getDatabaseString("Latest first")};
	
	/**
	 * reloadFileList and sortFileList change items in place and only notify this adapter, so it
	 * must wrap the same list object as items.
	 */
	private FileViewListAdapter listAdapter;
	private AlertDialog errorDialog;
	AlertDialog confirmDialog;
	private AlertDialog sortDialog;
	cmApp app;
	
	/**
	 * The most recent search. startSearch flags it as interrupted before replacing it, so its late
	 * results are discarded.
	 */
	private SearchTask searchTask;
	/**
	 * Created in onCreateView on the main thread, so runnables posted here run on the UI thread.
	 * The background tasks use it to start UploadTask and to show dialogs.
	 */
	private Handler handler;
	
	private TextView emptyView;
	private TextView pathView;
	
	MenuItem searchMenuItem;
	private SearchView searchView;
	
	private FileViewListAdapter searchListAdapter;
	private ListView listView;
	private View rootView;
	private FileBrowserDialog fileBrowser;
	private FileImporterDialog fileImporter;
	
	private String title;
	
	/**
	 * Folders first, then files, for currentPath. It stays null until onCreateView fills it, so
	 * reloading, sorting and updateEmptyState depend on onCreateView having run.
	 */
	ArrayList<Object> items = null;
	/**
	 * The directory shown. The "path" argument can override it, and it is passed to the file
	 * manager queries, to the search and to the importer as the destination.
	 */
	private String currentPath = "/root";
	int selectedPosition = -1;
	/**
	 * Index of the chosen action in whichever label array applies. The handle*Action helpers read
	 * it, and a value outside their range does nothing.
	 */
	int actionMode = -1;
	int sortOrder = -1;
	/**
	 * Holds the radio choice while the sort dialog is open. It is copied to sortOrder only on OK,
	 * and it is reset to -1 on both OK and Cancel.
	 */
	private int pendingSortOrder = -1;
	/**
	 * Target of the file actions; it must be non-null before attach, rename or upload runs. A
	 * rename clears it.
	 */
	FileData selectedFile = null;
	FolderData selectedFolder = null;
	
	/**
	 * Backs searchListAdapter. Each finished search replaces this list with a new one rather than
	 * refilling it.
	 */
	ArrayList<Object> searchResults = new ArrayList<Object>();
	

	// Folder actions: 0 delete, 1 rename
	static void handleFolderAction(FileViewer ctx, FolderData folder){
		// Delete asks for confirmation first. The folder is handed to FolderDeleteClickListener
		// directly, but rename reads selectedFolder, so that field must be set as well.
		if (ctx.actionMode == 0){
			AlertDialog dialog = new AlertDialog.Builder(ctx.getActivity()).create();
			dialog.setTitle(DataHelper.getDatabaseString(ctx.getString(R.string.lp_confirm)));
			dialog.setMessage(DataHelper.getDatabaseString(ctx.getString(R.string.lp_doYouWantTo_DeleteItem)));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString(ctx.getString(android.R.string.yes)), new FolderDeleteClickListener(ctx, folder));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataHelper.getDatabaseString(ctx.getString(android.R.string.no)), new NoOpFileViewerCancelListener(ctx));
			dialog.show();
		}
		else if (ctx.actionMode == 1){
			ctx.showRenameDialog(true);
		}
	}
	
	// File actions: 0 attach to email, 1 delete
	static void handleEmailFileAction(FileViewer ctx){
		// Attach copies selectedFile to the cache and opens a chooser. Delete runs only after the
		// Yes button of the confirmation dialog.
		if (ctx.actionMode == 0){
			ctx.attachFileToEmail();
		}
		else if (ctx.actionMode == 1){
			AlertDialog dialog = new AlertDialog.Builder(ctx.getActivity()).create();
			dialog.setTitle(DataHelper.getDatabaseString(ctx.getString(R.string.lp_confirm)));
			dialog.setMessage(DataHelper.getDatabaseString(ctx.getString(R.string.lp_doYouWantTo_DeleteItem)));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString(ctx.getString(android.R.string.yes)), new FileDeleteClickListener(ctx));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataHelper.getDatabaseString(ctx.getString(android.R.string.no)), new NoOpFileViewerClickListener(ctx));
			dialog.show();
		}
	}
	
	// File actions: 0 attach to email, 1 delete, 2 rename, 3 upload
	static void handleUploadableFileAction(FileViewer ctx){
		if (ctx.actionMode == 0){
			ctx.attachFileToEmail();
		}
		else if (ctx.actionMode == 1){
			AlertDialog dialog = new AlertDialog.Builder(ctx.getActivity()).create();
			dialog.setTitle(DataHelper.getDatabaseString(ctx.getString(R.string.lp_confirm)));
			dialog.setMessage(DataHelper.getDatabaseString(ctx.getString(R.string.lp_doYouWantTo_DeleteItem)));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString(ctx.getString(android.R.string.yes)), new FileDeleteConfirmListener(ctx));
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataHelper.getDatabaseString(ctx.getString(android.R.string.no)), new NoOpFileViewerListener(ctx));
			dialog.show();
		}
		else if (ctx.actionMode == 2){
			ctx.showRenameDialog(false);
		}
		else if (ctx.actionMode == 3){
			// Upload needs stored credentials for the MOODLE2_LOGIN service. Without them a
			// password prompt opens and no upload starts here; with them TokenTask begins the
			// token-then-upload chain.
			if (ctx.app.getCredentialsForService("MOODLE2_LOGIN") == null){
				ctx.app.createPasswordPromptForFileManager("MOODLE2_LOGIN", ctx.getActivity());
			}
			else{
				ctx.new TokenTask().execute();
			}
		}
	}
	
	/**
	 * Shares a copy of selectedFile, not the file itself. The bytes are copied into the app's
	 * cache directory under the same file name, and that copy is exposed through the FileProvider
	 * authority packageName + ".provider" with a read grant for the receiving app.
	 */
	private void attachFileToEmail(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/Message");
		intent.putExtra(Intent.EXTRA_SUBJECT, "");
		
		File source = new File(selectedFile.getCachePath());
		File cacheCopy = new File(getActivity().getCacheDir().getAbsolutePath() + "/" + selectedFile.getFileName());
		
		// copy the file into the app cache directory
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(cacheCopy);
			// Copies in 1024-byte blocks until read returns -1. A copy failure is only printed,
			// and the share intent is still sent.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
				getActivity().getApplicationContext().getPackageName() + ".provider", cacheCopy));
		intent.putExtra(Intent.EXTRA_TEXT, "");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, "Email:"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.file_basic, menu);
		// These listeners return true, which consumes the click, so the matching sort and import
		// cases in onOptionsItemSelected are not reached while the listeners are set.
		menu.findItem(R.id.action_sort).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {

				showSortDialog();
				return true;
			}
		});
		
		menu.findItem(R.id.action_import).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				showFileImporter();
				return true;
			}
		});
		
		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setQueryHint(DataHelper.getDatabaseString(getString(R.string.lp_file_search_hint)));
		// Collapsing the search view restores the directory listing: it resets the empty text,
		// rebinds the main adapter and the path label that search replaced, and recomputes the
		// empty state from items.
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {    
	        @Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
	        	emptyView.setText(DataHelper.getDatabaseString(getString(R.string.lp_file_empty)));
	        	bindListAdapter();
	        	updateEmptyState();
	            return true;  // Return true to collapse action view
	        }

	        @Override
			public boolean onMenuItemActionExpand(MenuItem item) {	            
	        	// Only the empty text changes on expand; the list keeps the directory entries
	        	// until the first query text arrives.
	        	emptyView.setText(getString(R.string.lp_file_search_empty));
	            return true;  // Return true to expand action view
	        }
	    });
	
	searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {			
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Submit does nothing because a search already starts on every text change.
			return true;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			// Each keystroke starts a new search and interrupts the previous one.
			startSearch(FileViewer.this, newText);
			return true;
		}
	});
	super.onCreateOptionsMenu(menu, inflater);

		
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The application object must be a cmApp; it supplies the file manager, the credentials
		// and the service details used throughout.
		app = (cmApp)this.getActivity().getApplication();
		
		rootView = inflater.inflate(R.layout.activity_file_list, null);
		listView = (ListView) rootView.findViewById(R.id.list);
		
		handler = new Handler();
		
		// Built now over the empty searchResults. SearchTask replaces it with a fresh adapter when
		// results arrive.
		searchListAdapter = new FileViewListAdapter(app, -1, getActivity(), searchResults);
		
		emptyView = (TextView)rootView.findViewById(R.id.emptyResult);
		pathView = (TextView) rootView.findViewById(R.id.tvFilePath);
		
		Button btnUp = (Button) rootView.findViewById(R.id.btnParentDirectory);
		
		// Up button is always hidden
		btnUp.setVisibility(View.GONE);
		
		// The "path" and "title" fragment arguments can override both the default title and the
		// default path.
		title = defaultTitle;
		
		if (getArguments() != null){
			
			if (getArguments().containsKey("path")){
			
				currentPath = getArguments().getString("path");
			}
			
			if (getArguments().containsKey("title")){
				title = getArguments().getString("title");
			}
		}
	
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
		
		pathView.setText(currentPath);
		
		// The file manager may return null for either list; only non-null lists are added, with
		// folders ahead of files.
		ArrayList<FileData> files = app.getFileManager().getAllFileDataByPath(currentPath, null);
		ArrayList<FolderData> folders = app.getFileManager().getAllFolderByPath(currentPath, null);
				
		items = new ArrayList<Object>();

		if (folders != null){        	
			items.addAll(folders);
		}

		if (files != null){        	
			items.addAll(files);
		}
				
		// Empty-view visibility depends only on items, so it can be set before the adapter is
		// bound.
		updateEmptyState();

		bindListAdapter();
		
		FileViewerItemClickListener itemListener = new FileViewerItemClickListener(this);
		listView.setOnItemClickListener(itemListener);
		listView.setOnItemLongClickListener(new FileItemLongClickListener(this));

		
		// Required for this fragment to receive onCreateOptionsMenu.
		setHasOptionsMenu(true);
		
		Dbg.d("FileViewer:Details setupHeading", "Sending a hit to insight with this hit type:"+cmApp.INSIGHT_HIT_PAGE+"and desc: "+title);		
	
		// Reports a page hit under the resolved title, which is either the default or the "title"
		// argument.
		app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, title);
		
		return rootView;

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Returns true for every item, including ids not listed here.
		switch(item.getItemId()){
			case android.R.id.home:
				getActivity().onBackPressed();
				break;
			case R.id.action_sort:
				showSortDialog();
				break;
			case R.id.action_import:
				showFileImporter();
				break;
		}
		
		return true;
	}

	
	@Override
	public void onResume(){
		// Sets the title again each time the fragment resumes, because onCreateView set it only
		// when the view was created.
		super.onResume();
		
		((FragmentHolder)getActivity()).getSupportActionBar().setTitle(title);
	}
	
	private void showFileImporter(){
		// Uses two dialogs in sequence. The browser picks a source file, then the importer
		// receives that source as "path" and currentPath as "destination". After an import the
		// list is reloaded from the file manager and a toast is shown.
		fileBrowser = new FileBrowserDialog();
		fileBrowser.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener() {
			
			@Override
			public void onFileSelected() {
				Bundle args = AppHelpers.bundleWithString("path", fileBrowser.getSelectedFilePath());
				args.putString("destination", currentPath);
				
				fileImporter = new FileImporterDialog();
				fileImporter.setArguments(args);
				fileImporter.setOnFileImportedListener(new FileImporterDialog.OnFileImportedListener() {
					
					@Override
					public void onFileImported() {
						reloadFileList(FileViewer.this);
						Toast.makeText(getActivity(), 
								DataHelper.getDatabaseString(getString(R.string.lp_file_imported)), 
								Toast.LENGTH_LONG).show();
					}

				});
				fileImporter.setStyle(R.style.DialogTheme, R.style.DialogTheme);
				fileImporter.show(getChildFragmentManager(), "FILE_DROPPER");
			}
		});
		
		fileBrowser.setStyle(R.style.DialogTheme, R.style.DialogTheme);
		fileBrowser.show(getChildFragmentManager(), "FILE_IMPORTER");
	}
	
	
	private void showSortDialog(){
		// Dismisses any sort dialog still open before building a new one.
		if (this.sortDialog != null){
			this.sortDialog.dismiss();
			this.sortDialog = null;
		}
		
		this.sortDialog = new AlertDialog.Builder(this.getActivity())
		.setSingleChoiceItems(sortLabels, sortOrder, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking a radio item only records it; nothing is sorted until OK is pressed.
				pendingSortOrder = which;
			}
		}).create();
		
		sortDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// If OK is pressed without picking an item, pendingSortOrder is still -1, so
				// sortOrder becomes -1 before sortFileList runs.
				sortOrder = pendingSortOrder;
				sortDialog.dismiss();
				pendingSortOrder = -1;
				sortFileList(FileViewer.this);
			}
		});
		
		sortDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
	
				sortDialog.dismiss();
				pendingSortOrder = -1;
			}
		});
		
		sortDialog.show();
	}
	
	private void updateEmptyState(){
		// Reflects items only; SearchTask toggles emptyView itself for search results.
		if (items.size() == 0){
			emptyView.setVisibility(View.VISIBLE);
		}
		else{
			emptyView.setVisibility(View.GONE);
		}
	}
	
	private void bindListAdapter(){
		
		// Creates a fresh adapter over the same items list and resets the path label, which a
		// search replaces with a search label.
		listAdapter = new FileViewListAdapter(getActivity(), -1, getActivity(), items);
		listView.setAdapter(listAdapter);
		pathView.setText(currentPath);
	}
	
	/**
	 * folder chooses whether selectedFolder or selectedFile is renamed. That field must be
	 * non-null, because its current name prefills the input.
	 */
	private void showRenameDialog(final boolean folder){
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
	
		dialog.setTitle(folder?DataHelper.getDatabaseString(getString(R.string.lp_renameFolder)):DataHelper.getDatabaseString(getString(R.string.lp_rename_File)));
		
		final EditText input = new EditText(getActivity());
		input.requestFocus();
		input.setText(folder?selectedFolder.getName():selectedFile.getFileName());
		
		// Forces the soft keyboard open when the dialog window appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.setView(input);
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, DataHelper.getDatabaseString(getString(R.string.lp_rename)), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (folder){
					// Passes the item's path and the raw typed text, then clears the selection and
					// reloads the list. Empty or unchanged text is passed on as it is.
					app.getFileManager().renameFolder(selectedFolder.getPath(), input.getText().toString());
					selectedFolder = null;
				}else{
					
					app.getFileManager().renameFile(selectedFile.getPath(), input.getText().toString());
					selectedFile = null;
				}
				
				reloadFileList(FileViewer.this);
			}
		});
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog; the selection stays set.
			@Override
			public void onClick(DialogInterface dialog, int which) {
		
			}
		});
		
		dialog.show();
	}
	
	/**
	 * First stage of an upload, run off the main thread. It gets an upload token and hands it to a
	 * new UploadTask on the main thread, or posts a password prompt if no token can be fetched.
	 */
	class TokenTask extends AsyncTask<Void, Void, Void>{

		private ProgressDialog progressDialog;
		final FileViewer viewer = FileViewer.this;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate progress dialog. onPostExecute dismisses it, which can happen before
			// the posted UploadTask shows its own dialog.
			this.progressDialog = ProgressDialog.show(FileViewer.this.getActivity(),
					DataHelper.getDatabaseString(FileViewer.this.getContext(), R.string.lp_loading),
					DataHelper.getDatabaseString(FileViewer.this.getContext(), R.string.lp_pleaseWait),
					true);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// if there isn't already a upload token stored then we need to build one
			SharedPreferences prefs = getActivity().getSharedPreferences("CM", Context.MODE_PRIVATE);
			// A token already cached in the "CM" preferences is reused without contacting the
			// login service.
			String token = prefs.getString("upload_token", null);
			
			if(null == token){
			
				// On success fetchUploadToken stores the token in these same preferences, so it is
				// read back from there.
				if(fetchUploadToken(FileViewer.this)){
	
			      final String upload_token = prefs.getString("upload_token", null); // get the upload token
			      
			      // now we have the token do the upload (an AsyncTask starts on the UI thread)
			      handler.post(new Runnable() {
			    	  @Override
			    	  public void run() {
			    		  new UploadTask().execute(upload_token);
			    	  }
			      });
				}
				else{
					// On failure the prompt is posted to the main thread, since this method runs
					// on a background thread.
					handler.post(new CreatePasswordPromptRunnable(this));
				}				
			}
			else{
				// UploadTask is started through handler because an AsyncTask must be executed from
				// the main thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						new UploadTask().execute(token);
					}
				});
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Returns true only when the login service replies with JSON that has no "error" key but has a
	 * "token", which is then saved as upload_token. A null response, non-JSON text or a reply with
	 * "error" returns false, and the "error" case also clears the stored token.
	 */
	static boolean fetchUploadToken(FileViewer ctx){

		HashMap<String,String> details = ctx.app.getCredentialsForService("MOODLE2_LOGIN");// get the user creds
		HashMap<String,String> serviceTemp=ctx.app.getDetailsForService("MOODLE2_LOGIN");
		String authenticationurl = serviceTemp.get("serviceURL");// get the login url
		
		// The credentials go in the POST body, not the query string
		String authenticationParams = "";
	    try {
	    	// Values are URL-encoded, so a username of "a b" is sent as username=a+b.
	    	authenticationParams += "username="+URLEncoder.encode(details.get("username"),"UTF-8");
	    	authenticationParams += "&password="+URLEncoder.encode(details.get("password"),"UTF-8");
	    	authenticationParams += "&service="+URLEncoder.encode("moodle_mobile_app","UTF-8"); // get the token
		} catch (UnsupportedEncodingException e) {
		
			e.printStackTrace();
		}  
		       
	    boolean success = false;

		// A null result means the request failed with an I/O error.
		String temp = ctx.getResponseStreamFromUrl(authenticationurl, authenticationParams);
		if (temp == null){
			return success;
		}
		JSONObject jsonResponse;
	    try {    
	    	jsonResponse = new JSONObject(temp); // put response in JSONObject
	        try{
	        	// getString throws when "error" is absent, so the catch block below is the success
	        	// path.
	        	jsonResponse.getString("error"); // try and get an error element
	        	try {
	        		SharedPreferences prefs = ctx.getActivity().getSharedPreferences("CM", Context.MODE_PRIVATE);
		        	SharedPreferences.Editor ed = prefs.edit();
		        	ed.putString("upload_token", null); // clear the stored upload token
		        	ed.apply();
		        	
				} catch (Exception e2) {
				}
	        	
	          
	        }
	        catch(Exception e){

	            try {
	            	// If "token" is missing, getString throws and success stays false.
	            	String token = jsonResponse.getString("token");// we don't have an error so get the token...
			        SharedPreferences prefs = ctx.getActivity().getSharedPreferences("CM", Context.MODE_PRIVATE);
		        	SharedPreferences.Editor ed = prefs.edit();
		        	ed.putString("upload_token", token);// ...put the token in the shared preferences
		        	ed.apply();
		        	success = true;
				} catch (Exception e2) {
				}   
	        	
	        }
	    } catch (JSONException e1) {
		}
	    
	    return success;
	}
	
	/**
	 * Second stage of an upload. It takes the token as its only parameter, sends the bytes of
	 * selectedFile as the request body and keeps the server's text reply for onPostExecute.
	 */
	private class UploadTask extends AsyncTask<String, Integer, Void>{

		ProgressDialog progressDialog;
		
		String uploadResponse = null;
		
		@Override
		protected void onPreExecute() {
			
			// Create a progress dialog and show it
			progressDialog = new ProgressDialog(getActivity());
	    	// The horizontal style shows the 0 to 100 values published during writing as a bar.
	    	// The dialog is not cancelable, so the user waits for the whole upload.
	    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_uploadingFile)));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			
		}

		@Override
		protected Void doInBackground(String... param) {
			
			HashMap<String,String> serviceTemp=app.getDetailsForService("MOODLE2_UPLOAD");
			// Moodle's upload service reads the token from the request's parameters; the body is the
			// file itself.
			String uploadUrl = serviceTemp.get("serviceURL") + "?token=" + param[0];
			
			// Output must be enabled before getOutputStream can send a request body.
			HttpURLConnection urlConn = HttpClientGenerator.getHttpURLConnection(uploadUrl, "POST");
			urlConn.setDoOutput(true);

			try {
				OutputStream outputStream = urlConn.getOutputStream();
				
				// Reads the cached copy of selectedFile, so the selection must not change until
				// this task finishes.
				File uploadFile = new File(selectedFile.getCachePath());
				
				FileInputStream fileInputStream =  new FileInputStream(uploadFile);

		        int iHoldData = (int) uploadFile.length();

		        //get all bytes from the file
		        byte[] bData = new byte[iHoldData];
		        // The buffer is sized to the file's length and filled by a single read call.
		        fileInputStream.read(bData);
		        fileInputStream.close(); 
		        
		        // write the file in 1024 byte chunks, reporting progress
		        for (int i = 0; i < bData.length; i += 1024) {
		        	// Progress is the share already written before each chunk. For a 2500-byte
		        	// file it publishes 0, 40 and 81 before writing blocks of 1024, 1024 and 452
		        	// bytes, then 100 after the loop.
		        	publishProgress((int)((i/(float)bData.length)*100));
		           if ((bData.length - i) >= 1024){ 
		        	   outputStream.write(bData, i, 1024); 
		           }
		           else{ 
		        	   outputStream.write(bData, i, bData.length - i); 
		           }
		        }
		        publishProgress(100);
				outputStream.close();
				outputStream.flush();
				
				outputStream.close();
				outputStream.flush();

				// Get response data.
				InputStream is = HttpClientGenerator.openConnectionCheckRedirects(urlConn);
				// Reply lines are joined without separators and kept in uploadResponse. Any
				// exception on the way is printed and leaves uploadResponse null.
				BufferedReader rd = new BufferedReader(new InputStreamReader(is,"UTF-8"));

				String line;

				StringBuilder sb = new StringBuilder();

				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}

				// Response from server after upload.
				this.uploadResponse = sb.toString();

				is.close();
			} catch (Exception ex) {
				System.out.println(ex);
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
			// Runs on the main thread with the percentage passed to publishProgress.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			
			progressDialog.dismiss();
			
			try{
				// The reply is expected to be a JSON array. The first element with an "error" key
				// shows that message and returns, so the file is not marked as uploaded.
				JSONArray jsonArray = new JSONArray(this.uploadResponse);
			    for(int n = 0; n < jsonArray.length(); n++)
			    {
			        JSONObject object = jsonArray.getJSONObject(n);
			        if(object.has("error") && null != object.getString("error")){
			        	displayErrorDialogWithMessage(DataHelper.getDatabaseString(getString(R.string.lp_Error)), object.getString("error"));
			        	return;
			        }
			    }
			    
			    displayErrorDialogWithMessage(DataHelper.getDatabaseString(getString(R.string.lp_success)),DataHelper.getDatabaseString(getString(R.string.lp_file_successfully_uploaded)));
			    // On success the file is marked uploaded both in memory and through the file
			    // manager, then the main adapter is notified so the list can show the new state.
			    selectedFile.setHasUploaded(true);
			    app.getFileManager().updateFileData(true, selectedFile.getPath());
			    listAdapter.notifyDataSetChanged();
			}catch(JSONException jex){
				// A reply that does not parse as a JSON array ends here and its exception message
				// is shown.
				displayErrorDialogWithMessage(DataHelper.getDatabaseString(getString(R.string.lp_Error)), jex.getMessage());
			}catch(Exception ex){
				// Other exceptions are reported in the same dialog with their message.
				displayErrorDialogWithMessage(DataHelper.getDatabaseString(getString(R.string.lp_Error)), ex.getMessage());
			}
			
			
		}
		
	}
	
	/**
	 * Queries currentPath again and refills items in place, folders before files, so the existing
	 * listAdapter only needs notifying. It does not rebind the list view, so a view still showing
	 * search results keeps them.
	 */
	static void reloadFileList(FileViewer ctx){
		ArrayList<FileData> files = ctx.app.getFileManager().getAllFileDataByPath(ctx.currentPath, null);
		ArrayList<FolderData> folders = ctx.app.getFileManager().getAllFolderByPath(ctx.currentPath, null);
		
		ctx.items.clear();
	
		if (folders != null){        	
			ctx.items.addAll(folders);
		}

		if (files != null){        	
			ctx.items.addAll(files);
		}
			
		ctx.listAdapter.notifyDataSetChanged();
		
		ctx.updateEmptyState();
	}
	
	// Search operation

	static void startSearch(FileViewer ctx, String textKey){
		
		// The flag stops the older task from adding results or updating the list. For example,
		// typing "a" then "ab" starts task A, then flags A and starts B, so only B's results reach
		// the list.
		if (ctx.searchTask != null){
			ctx.searchTask.interruptHandler.interrupted = true;
		}
		
		// An empty query starts no new search, so the list keeps what it last showed until the
		// search view collapses.
		if (!textKey.equals("")){
			ctx.searchTask = ctx.new SearchTask();
			ctx.searchTask.execute(textKey);
		}
	}
	
	/**
	 * Searches under currentPath through the file manager and, unless interrupted, replaces the
	 * list's adapter with one over the results.
	 */
	private class SearchTask extends AsyncTask<String, Void, ArrayList<Object>> {

		cmSearchManager.InterruptHandler interruptHandler = new cmSearchManager.InterruptHandler();
		
		@Override
		protected ArrayList<Object> doInBackground(String... params) {
			String constraint = params[0];
			
			// Both queries always run; the interrupt flag only decides whether their results are
			// added. Files come before folders here, the reverse of the directory listing.
			ArrayList<FileData> fileResults = app.getFileManager().searchFileByCondition(constraint, currentPath);
			ArrayList<FolderData> folderResults = app.getFileManager().searchFolderByCondition(constraint, currentPath);
			
			ArrayList<Object> results = new ArrayList<Object>();
			if (fileResults != null && !interruptHandler.interrupted){
				results.addAll(fileResults);
			}
			if (folderResults != null && !interruptHandler.interrupted){
				results.addAll(folderResults);
			}
			
			return results;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Object> results) {
			super.onPostExecute(results);
			
			try{
				// An interrupted task changes nothing, so a slower older search cannot overwrite a
				// newer one.
				if (!interruptHandler.interrupted){
					if (results != null && results.size() > 0){
						searchResults = results;
						emptyView.setVisibility(View.GONE);
					}
					else{
						searchResults = new ArrayList<Object>();
						emptyView.setVisibility(View.VISIBLE);
					}
					
					// A new adapter is needed because searchResults is replaced rather than
					// refilled. The path label shows the search label until a collapse rebinds the
					// main list.
					searchListAdapter = new FileViewListAdapter(app, -1, getActivity(), searchResults);
					listView.setAdapter(searchListAdapter);
					pathView.setText(DataHelper.getDatabaseString(getString(R.string.lp_file_search_dir)));
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}
	}
	
	static void sortFileList(FileViewer ctx){
		// Sorts items in place with FileSortComparator, which receives this fragment, then
		// notifies the adapter that wraps the same list.
		Collections.sort(ctx.items, new FileSortComparator(ctx));
		ctx.listAdapter.notifyDataSetChanged();
	}


	/**
	 * Sends formParams as a UTF-8, form-encoded POST body and returns the reply's lines joined
	 * without line breaks, or null if writing or reading fails with an I/O error.
	 */
	public String getResponseStreamFromUrl(String url, String formParams) {
		String response = null;
		try{
			
			HttpURLConnection urlConnection = HttpClientGenerator.getHttpURLConnection(url, "POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConnection.setDoOutput(true);
			OutputStream out = urlConnection.getOutputStream();
			out.write(formParams.getBytes("UTF-8"));
			out.close();
			StringBuilder builder = new StringBuilder();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

	        String line;
	        
	        while ((line = reader.readLine()) != null) {
	            builder.append(line);
	        }
	        
	        response =  builder.toString();
		}catch(UnsupportedEncodingException une){
			une.printStackTrace();
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		
		return response;
	}
	
	public void displayErrorDialogWithMessage(final String title,final String message){
		// Also used for success messages. Any dialog still showing is dismissed first, and the new
		// one is built in a runnable posted to handler, which runs on the main thread.
		if (errorDialog != null){
			errorDialog.dismiss();
			errorDialog = null;
		}
		
		handler.post(new Runnable(){
			@Override
			public void run() {
				FileViewer.this.errorDialog = new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setTitle(title)
				.setPositiveButton(getString(android.R.string.ok), null)
				.show();				
			}
		});	
	}
	
	/**
	 * Starts the token-then-upload chain, the same way that choosing Upload does when credentials
	 * are already stored.
	 */
	public void doDialogReturn(){

		new TokenTask().execute();
	}
}
