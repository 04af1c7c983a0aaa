/*
 * Lists the folders and files that the app's file manager records under one path, and lets the
 * user open, share, delete, rename, sort, search and upload them. A browse intent supplies the
 * path and title as extras, and a search intent supplies a query. Tapping a folder starts a new
 * instance of this activity for that folder. A long press stores the item in selectedFolder or
 * selectedFile and shows an options dialog; when OK is pressed, onClick reads menuType and
 * selectedIndex to decide what to do. Uploading runs TokenTask, which obtains a token and then
 * starts UploadTask on selectedFile.
 */
package com.pelnobex.campusm.filemanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.localSearch.cmSearchManager;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileViewController extends AppCompatActivity implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	public static final int DEFAULT_VALUE = 0;
	/**
	 * Title used when a browse intent has extras but no "title" value.
	 */
	private static final String localFilesTitle = DataHelper.getDatabaseString("My Local Files");
	/**
	 * Folders come first, then files. reloadFiles and sortItems change this list in place and then
	 * notify the adapter built over it.
	 */
	private ArrayList<Object> items = null;
	/**
	 * Used as the path when the intent carries no extras or no "path" value.
	 */
	private String currentPath = "/root";
	private ListView listView;
	private cmApp app;
	private Handler handler;
	/**
	 * The position of each label must match the case numbers in onClick: delete is 0 and rename is
	 * 1.
	 */
	private static String[] folderMenuItems = new String[]{DataHelper.getDatabaseString("Delete"),DataHelper.getDatabaseString("Rename")};
	/**
	 * Used for files with permission 0: attach is 0 and delete is 1, which matches menuType 1 in
	 * onClick.
	 */
	private static String[] fileMenuItems = new String[]{DataHelper.getDatabaseString("Attach to Email"),DataHelper.getDatabaseString("Delete")};
	/**
	 * Used for files with permission 1: attach is 0, delete is 1, rename is 2 and upload is 3,
	 * which matches menuType 2 in onClick.
	 */
	private static String[] fullFileMenuItems = new String[]{DataHelper.getDatabaseString("Attach to Email"),DataHelper.getDatabaseString("Delete"),DataHelper.getDatabaseString("Rename"),DataHelper.getDatabaseString("Upload")};
	/**
	 * The chosen position becomes sortIndex. Its starting value of -1 shows the dialog with no row
	 * checked.
	 */
	private static String[] sortOptions = new String[]{DataHelper.getDatabaseString("A-Z"),DataHelper.getDatabaseString("Z-A"),DataHelper.getDatabaseString("Earliset first"),DataHelper.getDatabaseString("Latest first")};
	/**
	 * Records which options menu is open: -1 for none, 0 for the folder menu, 1 for fileMenuItems
	 * and 2 for fullFileMenuItems.
	 */
	private int menuType = -1;
	/**
	 * Set by onClick to the row the user tapped in the options dialog. Only a Cancel press resets
	 * it to -1.
	 */
	private int selectedIndex = -1;
	private AlertDialog optionsDialog = null;
	AlertDialog sortDialog = null;
	private FileViewListAdapter adapter = null;
	private AlertDialog errorDialog = null;
	/**
	 * Package-private so the sort listener classes can reach it. It is passed as the checked row
	 * each time the sort dialog is built.
	 */
	int sortIndex = -1;
	int pendingIndex = -1;
	/**
	 * Set on a long press and read by shareFileByEmail, showRenameDialog and UploadTask. Each of
	 * them needs a long press to have happened first.
	 */
	FileData selectedFile = null;
	private FolderData selectedFolder = null;

	private MenuItem searchMenuItem;
	private SearchView searchView;
	/**
	 * True only when the activity was started by ACTION_SEARCH. In that case the import action is
	 * hidden.
	 */
	private boolean searching = false;
	private FileViewListAdapter searchResultAdapter;
	/**
	 * SearchTask replaces this list as a whole. While the search view is expanded, item clicks are
	 * looked up by position in this list.
	 */
	private ArrayList<Object> searchResults = new ArrayList<Object>();
	/**
	 * The most recent search is kept so that a newer query can flag it as interrupted.
	 */
	private SearchTask searchTask;
	private TextView emptyView;
	private TextView pathView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = (cmApp) this.getApplication();

		setContentView(R.layout.activity_file_list);

		this.listView = (ListView) findViewById(R.id.list);
		this.handler = new Handler();
		searchResultAdapter = new FileViewListAdapter(this.app, -1,
				FileViewController.this, searchResults);

		ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
		this.emptyView = (TextView) findViewById(R.id.emptyResult);
		this.pathView = (TextView) findViewById(R.id.tvFilePath);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		Intent intent = getIntent();
		// Search mode. The path comes from the APP_DATA bundle, which onSearchRequested fills with
		// currentPath, and the matches load on the UI thread.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			setTitle(DataHelper.getDatabaseString(this.getString(R.string.lp_search_result)));
			currentPath = getIntent().getBundleExtra(SearchManager.APP_DATA).getString("path");
			ArrayList<FileData> files = this.app.getFileManager().searchFileByCondition(query, currentPath);
			ArrayList<FolderData> folders = this.app.getFileManager().searchFolderByCondition(query, currentPath);
			this.items = new ArrayList<Object>();
			if (folders != null) {
				this.items.addAll(folders);
			}
			if (files != null) {
				this.items.addAll(files);
			}
			this.refreshAdapter();
			this.listView.setOnItemClickListener(this);
			this.listView.setOnItemLongClickListener(this);
			// This local variable hides the field, but it looks up the same view id, so it is the
			// same widget.
			TextView emptyView = (TextView) findViewById(R.id.emptyResult);
			emptyView.setText(DataHelper.getDatabaseString(this.getString(R.string.lp_no_results_found)));
			if (this.items == null || items.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
			this.searching = true;
		} else {
			// Browse mode. The "path" and "title" extras are the ones onItemClick puts on the
			// intent when a folder is tapped. A missing value falls back to the default path or to
			// localFilesTitle.
			if (getIntent().getExtras() != null) {
				this.currentPath = getIntent().getExtras().getString("path") == null ?
						this.currentPath : getIntent().getExtras().getString("path");
				this.getSupportActionBar().setTitle(getIntent().getExtras().getString("title") == null ?
						localFilesTitle : getIntent().getExtras().getString("title"));

			} else {
				// With no extras at all, the title comes from the lp_my_local_files string
				// resource instead of localFilesTitle.
				this.getSupportActionBar().setTitle(DataHelper.getDatabaseString(this.getString(R.string.lp_my_local_files)));
			}
			pathView.setText(currentPath);

			ArrayList<FileData> files = this.app.getFileManager()
					.getAllFileDataByPath(this.currentPath, null);
			ArrayList<FolderData> folders = this.app.getFileManager()
					.getAllFolderByPath(this.currentPath, null);
			this.items = new ArrayList<Object>();
			if (folders != null) {
				this.items.addAll(folders);
			}
			if (files != null) {
				this.items.addAll(files);
			}
			// items must be filled before updateEmptyView runs, because that method only reads its
			// size.
			updateEmptyView();
			this.refreshAdapter();

			this.listView.setOnItemClickListener(this);
			this.listView.setOnItemLongClickListener(this);

		}
	}

	/**
	 * Reads items only, so after a search collapses, the empty view shows the state of the browse
	 * list again.
	 */
	private void updateEmptyView() {
		if (items.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Puts a fresh adapter on items and resets the path label. Collapsing the search view calls
	 * this to switch back from searchResultAdapter and to undo the label that SearchTask changed.
	 */
	private void refreshAdapter() {
		this.adapter = new FileViewListAdapter(this, -1, this, this.items);
		this.listView.setAdapter(adapter);
		pathView.setText(currentPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.file_basic, menu);
		// In search mode the import action is hidden. All other actions stay available.
		if(searching){
			menu.findItem(R.id.action_import).setVisible(false);
		}
		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView (searchMenuItem);
		searchView.setQueryHint(DataHelper.getDatabaseString(getString(R.string.lp_file_search_hint)));

		MenuItemCompat.setOnActionExpandListener(searchMenuItem,new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				// While the search view is open, the empty view shows the search hint text.
				emptyView.setText(FileViewController.this.getString(R.string.lp_file_search_empty));;
				return true; // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				emptyView.setText(DataHelper.getDatabaseString(FileViewController.this.getString(R.string.lp_file_empty)));
				// Collapsing the search restores the browse adapter, the path label and the empty
				// view.
				refreshAdapter();
				updateEmptyView();
				return true; // Return true to collapse action view
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String query) {
				// Every keystroke starts a new search. Because results update live, submitting
				// adds nothing.
				runSearch(FileViewController.this, query);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				return true;
			}
		});

		return true;
	}

	/**
	 * The flag chooses between selectedFolder and selectedFile, so one of them must already be set
	 * by onItemLongClick. The EditText starts with the current name.
	 */
	private void showRenameDialog(boolean isFolder) {
		final cmApp application = (cmApp) this
				.getApplication();
		final boolean isFolder1 = isFolder;
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(isFolder ? DataHelper.getDatabaseString(getString(R.string.lp_renameFolder)) :DataHelper.getDatabaseString(getString(R.string.lp_rename_File)));
		final EditText input = new EditText(this);
		input.requestFocus();
		input.setText(isFolder ? selectedFolder.getName() : selectedFile.getFileName());
		// Asks for the soft keyboard to show as soon as the dialog opens.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.setView(input);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,DataHelper.getDatabaseString(getString(R.string.lp_rename)),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The file manager renames the item using its stored path and the typed
						// name. The selection is then cleared and the list reloaded, so the new
						// name appears.
						if (isFolder1){
							application.getFileManager()
									.renameFolder(selectedFolder.getPath(), input.getText().toString());
							selectedFolder = null;
						} else {
							application.getFileManager()
									.renameFile(selectedFile.getPath(), input.getText().toString());
							selectedFile = null;
						}
						reloadFiles(FileViewController.this);
					}

				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Queries the file manager again for currentPath and refills items in place, folders before
	 * files. It then notifies adapter, which is the browse adapter, not searchResultAdapter.
	 */
	static void reloadFiles(FileViewController fileViewController) {
		cmApp app = (cmApp) fileViewController.getApplication();
		ArrayList<FileData> files = app.getFileManager().getAllFileDataByPath(
				fileViewController.currentPath, null);
		ArrayList<FolderData> folders = app.getFileManager().getAllFolderByPath(
				fileViewController.currentPath, null);
		fileViewController.items.clear();

		if (folders != null) {
			fileViewController.items.addAll(folders);
		}
		if (files != null) {
			fileViewController.items.addAll(files);
		}
		fileViewController.adapter.notifyDataSetChanged();

	}

	/**
	 * Sorts items in place. The order comes from FileSortComparator, which is given the whole
	 * controller.
	 */
	static void sortItems(FileViewController fileViewController) {
		Collections.sort(fileViewController.items, new FileSortComparator(fileViewController));
		fileViewController.adapter.notifyDataSetChanged();
	}

	/**
	 * Copies the selected file's cache copy into the app cache directory under its file name. It
	 * then shares that copy by ACTION_SEND through a chooser.
	 */
	private void shareFileByEmail() {
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/Message");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		File copiedFile = new File(this.selectedFile.getCachePath());
		File testFile = new File(this.getCacheDir().getAbsolutePath() + "/"
				+ this.selectedFile.getFileName());

		try {
			InputStream in = new FileInputStream(copiedFile);
			OutputStream out = new FileOutputStream(testFile);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, and each pass writes only the len bytes just read.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e1) {
			// A failed copy is only printed. The intent is still built and sent afterwards.
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The authority is the package name plus ".provider". For example, package com.example
		// gives com.example.provider.
		Uri uri = androidx.core.content.FileProvider.getUriForFile(
				FileViewController.this,
				this.getApplicationContext().getPackageName()
						+ ".provider", testFile);

		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		// Lets the app that receives the intent read the content URI.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(Intent.createChooser(emailIntent, "Email:"));

	}

	/**
	 * Sends a GET and joins the response lines without separators, so "a\nb" comes back as "ab".
	 * Returns null on any I/O failure.
	 */
	public String getResponseStreamFromUrl(String url) {
		try {
			HttpURLConnection c = HttpClientGenerator.getHttpURLConnection(url,"GET");
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * POSTs a URL-encoded form in UTF-8 and reads the reply the same way. Returns null on failure,
	 * and TokenTask's outer catch then treats that as a failed login.
	 */
	private String postFormForResponse(String url, String formBody) {
		try {
			HttpURLConnection c = HttpClientGenerator.getHttpURLConnection(url, "POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = c.getOutputStream();
			out.write(formBody.getBytes("UTF-8"));
			out.flush();
			out.close();
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Public, so code outside this class can restart the token step. It starts TokenTask, the same
	 * step the upload branch of onClick takes once credentials exist.
	 */
	public void doDialogReturn() {
		new TokenTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The home button behaves like back, returning to the previous folder's screen.
		case android.R.id.home:
			FileViewController.this.onBackPressed();
			break;
		case R.id.action_import:
			startActivity(new Intent(this, SDCardFileExplorer.class));
			break;
		case R.id.action_sort:
			// Any earlier sort dialog is dismissed first, so only one is ever shown.
			if (this.sortDialog != null) {
				this.sortDialog.dismiss();
				this.sortDialog = null;
			}
			this.sortDialog = new AlertDialog.Builder(this)
					.setSingleChoiceItems(sortOptions, sortIndex,
							new SortChoiceListener(this)).create();

			sortDialog.setButton(DialogInterface.BUTTON_POSITIVE,DataHelper.getDatabaseString(getString(R.string.lp_OK)),
					new SortConfirmListener(this));

			sortDialog.setButton(DialogInterface.BUTTON_NEGATIVE,DataHelper.getDatabaseString(getString(R.string.lp_Cancel)),
					new SortCancelListener(this));
			sortDialog.show();
			break;
		}
		return true;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A value of zero or more is the index of the tapped row. Negative values are the button
		// constants. For example, tapping "Rename" in the folder menu sets selectedIndex to 1, and
		// OK then reaches showRenameDialog(true).
		if (which >= 0) {
			this.selectedIndex = which;
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			final cmApp application = (cmApp) this
					.getApplication();
			FolderData folderData = null;
			switch (this.menuType) {
			case 0:
				// folder option
				folderData = FileViewController.this.selectedFolder;
				switch (this.selectedIndex) {
				case 0:
					AlertDialog dialog1 = new AlertDialog.Builder(this).create();
					dialog1.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_confirm)));
					dialog1.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_doYouWantTo_DeleteItem)));
					dialog1.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString(getString(R.string.lp_YES)), new DeleteFolderListener(
							FileViewController.this, application, folderData));
					dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, DataHelper.getDatabaseString(getString(R.string.lp_NO)), new NoOpFileViewListener(this));
					dialog1.show();
					break;
				case 1:
					showRenameDialog(true);
					break;
				}
				break;
			case 1:
				// shared/recieved file option
				switch (this.selectedIndex) {
				case 0:
					this.shareFileByEmail();
					break;
				case 1:
					AlertDialog dialog1 = new AlertDialog.Builder(this).create();
					dialog1.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_confirm)));
					dialog1.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_doYouWantTo_DeleteItem)));
					dialog1.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString(getString(R.string.lp_YES)), new DeleteFileListener(
							FileViewController.this, application));
					dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, DataHelper.getDatabaseString(getString(R.string.lp_NO)), new NoOpFileListListener(this));
					dialog1.show();
					break;
				}
				break;
			case 2:
				// common file
				switch (this.selectedIndex) {
				case 0:
					this.shareFileByEmail();
					break;
				case 1:
					AlertDialog dialog1 = new AlertDialog.Builder(this).create();
					dialog1.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_confirm)));
					dialog1.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_doYouWantTo_DeleteItem)));
					dialog1.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString(getString(R.string.lp_YES)), new DeleteFileConfirmListener(
							FileViewController.this, application));
					dialog1.setButton(DialogInterface.BUTTON_NEGATIVE, DataHelper.getDatabaseString(getString(R.string.lp_NO)), new NoOpDialogListener(this));
					dialog1.show();
					break;
				case 2:
					showRenameDialog(false);
					break;
				// Upload. Without stored credentials for MOODLE2_LOGIN, the app shows a password
				// prompt and is given this activity. Otherwise the token step starts at once.
				case 3:
					if (application
							.getCredentialsForService("MOODLE2_LOGIN") == null) {
						application.createPasswordPromptForFileManager(
								"MOODLE2_LOGIN", FileViewController.this);
					} else {
						new TokenTask().execute();
					}
					break;
				}
				break;
			}
			// On OK, menuType and selectedIndex keep their values. Only the dialog is dropped.
			this.optionsDialog.dismiss();
			this.optionsDialog = null;
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			this.menuType = -1;
			this.selectedIndex = -1;
			this.optionsDialog.dismiss();
			this.optionsDialog = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object o = null;
		// Whether the search view is expanded tells which adapter is on the list, and so which
		// list the position refers to.
		if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
			o = this.searchResults.get(position);
		} else {
			o = this.items.get(position);
		}
		if (o instanceof FolderData) {
			FolderData folderData = (FolderData) o;
			// Tapping a folder opens another instance of this activity. The extras it sets are
			// read by the browse branch of onCreate.
			Intent intent = new Intent(this, FileViewController.class);
			intent.putExtra("path", folderData.getPath());
			intent.putExtra("title", folderData.getName());
			startActivity(intent);
		} else if (o instanceof FileData) {
			FileData fileData = (FileData) o;
			String path = fileData.getCachePath();

			File file = new File(path);
			if (file.exists()) {
				// The extension is the text after the last dot, so "notes.PDF" gives "PDF". A path
				// with no dot gives lastIndexOf of -1, and the whole path is used.
				String fileExt = path.substring(path.lastIndexOf('.') + 1,
						path.length());
				Uri uri =  androidx.core.content.FileProvider.getUriForFile(
						FileViewController.this, this.getApplicationContext()
								.getPackageName() + ".provider", file);

				// Attempt to automatically open file
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// The lowercase extension is looked up in MIME_TABELE. An unknown one such as
				// "xyz" falls back to "application/xyz".
				String type = FileManager.MIME_TABELE.get(fileExt
						.toLowerCase(Locale.UK));
				if (type != null) {
					intent.setDataAndType(uri, type);
				} else {
					intent.setDataAndType(uri, "application/"
							+ fileExt.toLowerCase(Locale.UK));
				}
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					displayErrorDialogWithMessage(DataHelper.getDatabaseString(this.getString(R.string.lp_Error)),
							DataHelper.getDatabaseString(this.getString(R.string.lp_cannot_find_app_to_open_file_type)));
				}

			} else {
				displayErrorDialogWithMessage(DataHelper.getDatabaseString(this.getString(R.string.lp_Error)),
						DataHelper.getDatabaseString(this.getString(R.string.lp_cannot_find_download_file)));
			}
		}
	}

	/**
	 * Dismisses any earlier dialog and builds the new one through runOnUiThread. UploadTask also
	 * uses it for its success message.
	 */
	public void displayErrorDialogWithMessage(final String title,
			final String message) {
		if (this.errorDialog != null) {
			this.errorDialog.dismiss();
			this.errorDialog = null;
		}

		FileViewController.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				errorDialog = new AlertDialog.Builder(FileViewController.this)
						.setMessage(message).setTitle(title)
						.setPositiveButton("OK", null).show();
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> a, View v, int position,
			long id) {
		if (this.optionsDialog != null) {
			this.optionsDialog.dismiss();
			this.optionsDialog = null;
			this.menuType = -1;
		}

		// While the search view is expanded, positions index searchResults, otherwise `items`.
		Object temp = null;
		if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
			temp = this.searchResults.get(position);
		} else {
			temp = this.items.get(position);
		}
		// selectedFolder is set for every folder, but the options dialog opens only when isMoodel
		// returns true.
		if (temp instanceof FolderData) {
			FolderData folderData = (FolderData) temp;
			selectedFolder = folderData;
			if (folderData.isMoodel()){
				this.optionsDialog = new AlertDialog.Builder(FileViewController.this)
						.setTitle(folderData.getName())
						.setSingleChoiceItems(folderMenuItems, -1, FileViewController.this)
						.setPositiveButton("OK", FileViewController.this)
						.setNegativeButton("Cancel", FileViewController.this).create();
				this.menuType = 0;
				this.optionsDialog.show();

			}
		} else if (temp instanceof FileData) {
			FileData fileData = (FileData) temp;
			this.selectedFile = fileData;
			// Permission 0 gets the short menu, 1 gets the full menu without a title, and any
			// other value gets no dialog.
			if (fileData.getPermission() == 0) {
				this.optionsDialog = new AlertDialog.Builder(
						FileViewController.this).setTitle(fileData.getFileName())
						.setSingleChoiceItems(fileMenuItems, -1, this)
						.setPositiveButton("OK", this)
						.setNegativeButton("Cancel", this).create();
				this.menuType = 1;
				this.optionsDialog.show();
			} else if (fileData.getPermission() == 1) {
				this.optionsDialog = new AlertDialog.Builder(
						FileViewController.this)
						.setSingleChoiceItems(fullFileMenuItems, -1, this)
						.setPositiveButton("OK", this)
						.setNegativeButton("Cancel", this).create();
				this.menuType = 2;
				this.optionsDialog.show();
			}

		}
		// Returning true consumes the long press, so onItemClick does not fire as well.
		return true;
	}

	/**
	 * Gets a Moodle token before uploading. A token already in the "CM" preferences skips the
	 * whole login. On a fresh login it stores the token. With a token, UploadTask is started from
	 * onPostExecute on the UI thread. Any failure reposts the password prompt on the UI thread
	 * through handler.
	 */
	class TokenTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shown from onPreExecute until onPostExecute, covering the whole login request.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Set only when a token was found or obtained. onPostExecute starts UploadTask only when
		 * it is non-null.
		 */
		private String uploadToken = null;
		final FileViewController controller = FileViewController.this;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(FileViewController.this, DataHelper.getDatabaseString(FileViewController.this.getBaseContext(), R.string.lp_loading),
					DataHelper.getDatabaseString(FileViewController.this.getBaseContext(), R.string.lp_pleaseWait), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A token already stored under "upload_token" is reused without any request.
			SharedPreferences sharedPreferences = getSharedPreferences("CM",MODE_PRIVATE);
			String token = sharedPreferences.getString("upload_token", null);
			if (token == null) {
				FileViewController activity = FileViewController.this;
				boolean success = false;

				cmApp application = (cmApp) activity.getApplication();

				HashMap mi = application
						.getCredentialsForService("MOODLE2_LOGIN");

				HashMap serviceDetails = application
						.getDetailsForService("MOODLE2_LOGIN");
				// The login URL comes from the app's details for the MOODLE2_LOGIN service.
				String serviceURL = (String) serviceDetails.get("serviceURL");

				// Each field is URL-encoded, so a username such as "a b" is sent as "a+b".
				String formBody = "";
				try {
					formBody += "username="
							+ URLEncoder.encode((String) mi.get("username"), "UTF-8");
					formBody += "&password="
							+ URLEncoder.encode((String) mi.get("password"), "UTF-8");
					formBody += "&service="
							+ URLEncoder.encode("moodle_mobile_app", "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				String stream = activity.postFormForResponse(serviceURL, formBody);

				try {
					JSONObject json = new JSONObject(stream);
					try {
						// getString throws when there is no "error" key. In that case control
						// moves to the catch below, which reads "token".
						json.getString("error");
						// An error reply clears the stored token and counts as a failed login
						try {
							SharedPreferences.Editor editor = activity.getSharedPreferences("CM",
									MODE_PRIVATE).edit();
							// Putting a null string in SharedPreferences removes the key.
							editor.putString("upload_token", null);
							editor.apply();
						} catch (Exception e) {
						}
					} catch (Exception e) {
						try {
							token = json.getString("token");
							SharedPreferences.Editor editor = activity.getSharedPreferences("CM",
									MODE_PRIVATE).edit();
							editor.putString("upload_token", token);
							editor.apply();
							// Success is set only when the reply holds a "token". Every other
							// path, including a null reply that cannot be parsed, leaves it false.
							success = true;
						} catch (Exception e1) {
						}
					}
				} catch (Exception e1) {
				}

				if (!success) {
					// doInBackground runs off the UI thread, so the prompt is posted through
					// handler, which was created in onCreate.
					handler.post(new PasswordPromptRunnable(this));
				} else {
					// apply updates the in-memory preferences at once, so this read returns the
					// token just stored.
					token = sharedPreferences.getString("upload_token", null);
					uploadToken = token;
				}
			} else {
				uploadToken = token;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (uploadToken != null) {
				(new UploadTask()).execute(uploadToken);
			}

		}
	}

	private class UploadTask extends AsyncTask<String, Integer, Void> {
		/**
		 * Stays null when doInBackground fails. The parse in onPostExecute then lands in one of
		 * its catch blocks.
		 */
		String responseBody = null;
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			// A horizontal bar that runs from 0 to 100 and cannot be cancelled while the upload
			// runs.
			this.progressDialog = new ProgressDialog(FileViewController.this);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setMessage(DataHelper.getDatabaseString(FileViewController.this.getString(R.string.lp_uploadingFile)));
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// values[0] is the percentage worked out in doInBackground.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected Void doInBackground(String... params) {

			cmApp application = (cmApp) FileViewController.this
					.getApplication();
			HashMap details = application
					.getDetailsForService("MOODLE2_UPLOAD");
			// The upload URL comes from the app's details for the MOODLE2_UPLOAD service.
			// params[0] is the token passed by TokenTask.
			String serviceURL = (String) details.get("serviceURL");

			String responseBody1;
			InputStream responseStream;
			StringBuilder stringBuilder;
			BufferedReader bufferedReader;
			int maxBufferSize = 1024;
			try {

				// Moodle's upload service reads the token from the request's parameters; the body is
				// the file itself.
				HttpURLConnection c = HttpClientGenerator.
						getHttpURLConnection(
								serviceURL + "?token=" + params[0], "POST");
				OutputStream outputStream = c
						.getOutputStream();
				File copiedFile = new File(selectedFile.getCachePath());
				FileInputStream fileInputStream = new FileInputStream(
						copiedFile);
				// The whole file is read into one buffer sized from its length, taken as an int.
				int size = (int) copiedFile.length();
				int bufferSize = (int) size;
				byte[] buffer = new byte[bufferSize];
				fileInputStream.read(buffer);
				fileInputStream.close();

				// Writes 1024-byte chunks and publishes the percentage done before each one. For
				// example, 2500 bytes reports 0, 40 and 81 while writing 1024, 1024 and 452 bytes.
				// An empty file skips the loop and reports only 100.
				for (int j = 0; j < size; j += maxBufferSize) {
					publishProgress((int) (((float) j / size) * 100));

					int remain = size - j;
					if (remain >= maxBufferSize) {
						outputStream.write(buffer, j, maxBufferSize);
					} else {
						outputStream.write(buffer, j, remain);
					}
				}
				publishProgress(100);
				outputStream.close();
				outputStream.flush();
				outputStream.close();
				outputStream.flush();
				// The reply stream comes from openConnectionCheckRedirects, and its lines are
				// joined without separators.
				responseStream = HttpClientGenerator
						.openConnectionCheckRedirects(c);
				stringBuilder = new StringBuilder();
				bufferedReader = new BufferedReader(new InputStreamReader(
						responseStream, "UTF-8"));
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}

				responseBody1 = stringBuilder.toString();
				this.responseBody = responseBody1;
				responseStream.close();
			} catch (Exception e) {
				// Any failure is only printed, so responseBody stays null.
				System.out.println(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();

			try {
				// The reply is expected to be a JSON array. The first entry with an "error" value
				// shows that message and stops the loop.
				JSONArray output = new JSONArray(responseBody);
				boolean failed = false;
				for (int i = 0; i < output.length(); i++) {
					JSONObject json = output.getJSONObject(i);

					if (json.has("error") && json.getString("error") != null) {

						displayErrorDialogWithMessage(DataHelper.getDatabaseString(getString(R.string.lp_Error)),
								json.getString("error"));
						failed = true;
						break;
					}
				}
				if (!failed) {
					// No error entries: mark the file as uploaded
					displayErrorDialogWithMessage(DataHelper.getDatabaseString(getString(R.string.lp_success)),
							DataHelper.getDatabaseString(getString(R.string.lp_file_successfully_uploaded)));
					// On success the flag is set on the in-memory FileData and saved through
					// updateFileData using the file's path. The list is then redrawn.
					final cmApp application = (cmApp) FileViewController.this
							.getApplication();
					FileViewController.this.selectedFile
							.setHasUploaded(true);
					application.getFileManager().updateFileData(true,
							FileViewController.this.selectedFile.getPath());
					FileViewController.this.adapter
							.notifyDataSetChanged();
				}

			} catch (JSONException e) {
				// A reply that is not an array, such as a single object, ends here, and the
				// parser's message is shown.
				displayErrorDialogWithMessage(DataHelper.getDatabaseString(getString(R.string.lp_Error)),
						e.getMessage());

			} catch (Exception e) {
				displayErrorDialogWithMessage(DataHelper.getDatabaseString(getString(R.string.lp_Error)),
						e.getMessage());

			}

		}
	}

	/**
	 * Flags the previous search as interrupted so its late results are discarded. An empty query
	 * starts no new search and leaves the current adapter in place.
	 */
	private void runSearch(FileViewController fileList, String query) {
		if (this.searchTask != null) {
			this.searchTask.interruptHandler.interrupted = true;
		}
		if(!query.equals("")){
			this.searchTask = new SearchTask();
			this.searchTask.execute(query);
		}

	}

	private class SearchTask extends AsyncTask<String, Void, Object> {
		/**
		 * Written on the UI thread by runSearch and read both in doInBackground and in
		 * onPostExecute.
		 */
		cmSearchManager.InterruptHandler interruptHandler = new cmSearchManager.InterruptHandler();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(String... params) {
			// Searches under currentPath. Files are added before folders, which is the reverse of
			// the browse list's order.
			String query = params[0];
			ArrayList<FileData> files = FileViewController.this.app.getFileManager().
					searchFileByCondition(query , currentPath);
			ArrayList<FolderData> folders = FileViewController.this.app.getFileManager().
					searchFolderByCondition(query , currentPath);
			ArrayList<Object> results = new ArrayList<Object>();
			// Once interrupted, the remaining groups are skipped, although the search calls above
			// still run.
			if (files != null && !this.interruptHandler.interrupted) {
				results.addAll(files);
			}
			if (folders != null && !this.interruptHandler.interrupted) {
				results.addAll(folders);
			}
			return results;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute((ArrayList<Object>)result);
			// Only the newest search changes the screen. It gets a new list and a new adapter, and
			// the path label is replaced by the search label.
			if (!this.interruptHandler.interrupted ) {
				if (result != null && ((ArrayList<Object>)result).size() > 0) {
					searchResults = (ArrayList<Object>)result;
					emptyView.setVisibility(View.GONE);
				} else {
					searchResults = new ArrayList<Object>();
					emptyView.setVisibility(View.VISIBLE);
				}
				searchResultAdapter = new FileViewListAdapter(app, -1, FileViewController.this, searchResults);
				listView.setAdapter(searchResultAdapter);
				pathView.setText(DataHelper.getDatabaseString(getString(R.string.lp_file_search_dir)));
			}

		}
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putString("path", currentPath);
		startSearch(null, false, appData, false);
		return true;
	}
}
