/*
 * Lets the user browse folders in the app's file manager tree, starting at "/root", and then
 * copies the file given by the FILE_PATH_KEY argument into a cache directory and registers it
 * under the folder being viewed. The list shows the subfolders of currentPath, held in folders.
 * Tapping a folder, going back or creating a folder edits that same list in place, then refreshes
 * the adapter, the path label, the empty view and the parent button. If the arguments carry
 * "destination", the copy starts at once into that folder and the dialog is dismissed on the next
 * handler turn. A background task copies the file, drives a horizontal progress dialog and, on
 * success, registers the file and calls the import listener.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.filemanager.FileData;
import com.pelnobex.campusm.filemanager.FolderData;
import com.pelnobex.campusm.filemanager.ImportFileListAdapter;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FileImporterDialog extends DialogFragment {
    /**
     * Subfolders of currentPath, and the list the adapter was built on, so it is cleared and
     * refilled in place and never replaced; notifyDataSetChanged must follow each change.
     */
    ArrayList<FolderData> folders = new ArrayList<>();
    ImportFileListAdapter fileListAdapter;
    /**
     * Folder being shown, and also the destination for a copy; "/root" is the top, where the
     * parent button is hidden and going back leaves this screen.
     */
    String currentPath = "/root";
    cmApp app;
    private View rootView;
    private ProgressDialog progressDialog = null;
    private OnFileImportedListener fileImportedListener;
    private OnDismissListener dismissListener;
    private TextView emptyView;
    private TextView filePathView;
    private Button parentButton;
    /**
     * Absolute path of the file to copy, read from the FILE_PATH_KEY argument.
     */
    private String sourcePath = "";
    private AlertDialog errorDialog;
    public static final String FILE_PATH_KEY = "path";
    /**
     * Created in onCreateView; later code that posts work to it needs that call to have run first.
     */
    private Handler handler;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_import, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        handler = new Handler();
        setHasOptionsMenu(true);

        Bundle extras = getArguments();
        if(extras != null) {
            sourcePath = extras.getString(FILE_PATH_KEY);
            // A "destination" argument skips browsing: the copy starts straight into that folder,
            // and dismiss is posted so it runs after onCreateView has returned rather than during
            // view creation.
            if (extras.containsKey("destination")) {
                currentPath = extras.getString("destination");
                startCopy();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });

            }
        }

        rootView = inflater.inflate(R.layout.activity_file_list, null);
        ((LinearLayout) rootView.findViewById(R.id.llDialogActionBar)).setVisibility(View.VISIBLE);

        ((Button) rootView.findViewById(R.id.btnCancel)).setCompoundDrawables(getResources().getDrawable(R.drawable.ic_accept),null, null, null);
        ((Button) rootView.findViewById(R.id.btnCancel)).setText(getString(R.string.file_place));
        ((Button) rootView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCopy();
                dismiss();
            }
        });

        ((TextView) rootView.findViewById(R.id.tvDialogTitle)).setText(DataHelper.getDatabaseString(getString(R.string.lp_file_destination)));

        app = (cmApp) getActivity().getApplication();
        emptyView = (TextView) rootView.findViewById(R.id.emptyResult);
        filePathView = (TextView) rootView.findViewById(R.id.tvFilePath);

        parentButton = (Button) rootView.findViewById(R.id.btnParentDirectory);

        parentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ListView lvList = (ListView) rootView.findViewById(R.id.list);
        // First listing, of "/root" or of the destination argument; a null result leaves the list
        // empty.
        ArrayList<FolderData> fdList = app.getFileManager().getAllFolderByPath(currentPath, null);

        if (fdList != null) {
            for (FolderData fd : fdList) {
                folders.add(fd);
            }
        }

        updateEmptyView();

        fileListAdapter = new ImportFileListAdapter(getActivity(), -1, folders);
        lvList.setAdapter(fileListAdapter);
        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drilling down makes the tapped folder's path the new currentPath and replaces
                // the list with its subfolders.
                FolderData selectedFolder = folders.get(position);
                ArrayList<FolderData> filesList = app.getFileManager().getAllFolderByPath(selectedFolder.getPath(), null);

                folders.clear();

                if (filesList != null) {
                    folders.addAll(filesList);
                }
                currentPath = selectedFolder.getPath();
                fileListAdapter.notifyDataSetChanged();

                updateEmptyView();
                updateBackButtonVisibility();
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The cancel menu item acts like back: up one level, or out of the dialog at root.
            case R.id.action_cancel:
                onBackPressed();
                break;

            case R.id.action_newfolder:
                AlertDialog newFolderDialog = new AlertDialog.Builder(getActivity()).create();

                newFolderDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_input_new_folder_name)));
                final EditText et = new EditText(getActivity());
                et.requestFocus();
                et.setHint(DataHelper.getDatabaseString(getString(R.string.lp_new_folder_name)));
                newFolderDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                newFolderDialog.setView(et);
                newFolderDialog.setButton(DialogInterface.BUTTON_POSITIVE, DataHelper.getDatabaseString(getString(R.string.lp_create)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = et.getText().toString();
                        // Names that are only whitespace are ignored, and the list only changes
                        // when addFolder returns a folder, which is put at the top.
                        if (!name.trim().isEmpty()) {
                            FolderData f = app.getFileManager()
                                    .addFolder(name, currentPath);
                            if (f != null) {
                                folders.add(0, f);
                                updateEmptyView();
                                fileListAdapter.notifyDataSetChanged();

                                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE,
                                        cmApp.INSIGHT_ACTIONTYPE_FILEMANAGER + cmApp.INSIGHT_ACTIONTYPE_ADDFOLDER);
                            }
                        }
                    }
                });
                newFolderDialog.setButton(DialogInterface.BUTTON_NEGATIVE, DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                newFolderDialog.show();
                break;
        }
        // Returns true for every item id, including ones not handled above.
        return true;

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the parent button in step with currentPath when the dialog comes back.
        updateBackButtonVisibility();
    }

    private void updateBackButtonVisibility() {
        if (currentPath.equals("/root")) {
            parentButton.setVisibility(View.GONE);
        } else {
            parentButton.setVisibility(View.VISIBLE);
        }
    }

    final void startCopy() {
        final FileData fd = new FileData();
        File sourceFile = new File(sourcePath);
        String fileName = sourceFile.getName();
        // Extension is the text after the last dot: "notes.txt" gives index 6 and "txt", while
        // "a." gives index 2, equal to the length, so "". A name with no dot gives index 0, so the
        // whole name is used.
        int extentionIndex = fileName.lastIndexOf('.') + 1;
        String extension;
        if(extentionIndex >= fileName.length())
            extension = "";
        else
            extension = fileName.substring(extentionIndex);

        File cacheFileDir = Utils.GetFileCacheDir(getContext(), "cmCacheFileDir");

        if(!cacheFileDir.exists())
            cacheFileDir.mkdirs();

        // Cache name is unique per millisecond, for example ".../campusm_file_<millis>.txt"; with
        // an empty extension the name ends in a dot.
        fd.setCachePath(cacheFileDir.getAbsolutePath() + "/campusm_file_" + System.currentTimeMillis() + "." + extension);
        fd.setFileIcon(extension);
        fd.setFileMadifyTime(System.currentTimeMillis());
        fd.setFileName(sourceFile.getName());
        fd.setFileSize(sourceFile.length());
        // Place in the file manager tree, for example "/root/Docs" plus "notes.txt" gives
        // "/root/Docs/notes.txt".
        fd.setPath(currentPath + "/" + sourceFile.getName());
        fd.setPermission(1);

        // Closes any earlier progress dialog before this field is given a new one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_Copying)));
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.show();
        // The task reads sourcePath itself, and in onPostExecute it registers the file under the
        // currentPath field as it stands when the copy ends.
        new CopyFileTask().execute(fd);
    }

    final void updateEmptyView() {

        // Besides the empty view, this also refreshes the label that shows the current path.
        filePathView.setText(currentPath);

        if (folders.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the previous error dialog at once, then builds and shows the new one on a later
     * handler turn, with a fixed "OK" button.
     */
    public void displayErrorDialogWithMessage(final String title, final String message) {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                errorDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                        .setTitle(title)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }


    /**
     * Goes up one level by cutting at the last slash, for example "/root/Docs/Work" to
     * "/root/Docs". At "/root", matched in any case, back goes to the host activity, which must be
     * a FragmentHolder.
     */
    public void onBackPressed() {
        if (currentPath.equalsIgnoreCase("/root")) {
            ((FragmentHolder) getActivity()).onBackPressed();
            return;
        }

        folders.clear();
        int lastFolder = currentPath.lastIndexOf("/");
        currentPath = currentPath.substring(0, lastFolder);
        ArrayList<FolderData> fdList = app.getFileManager().getAllFolderByPath(currentPath, null);

        if (fdList != null) {
            for (FolderData fd : fdList) {
                folders.add(fd);
            }
        }
        fileListAdapter.notifyDataSetChanged();

        updateEmptyView();
        updateBackButtonVisibility();
    }

    /**
     * Fixed tag text, whatever the dialog's state.
     */
    @Override
    public String toString() {
        return "FILE_DROPPER";
    }

    public void setOnFileImportedListener(OnFileImportedListener listener) {
        this.fileImportedListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is called after the fragment's own dismiss handling.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Copies the source file to the cache path in 1 KB chunks on a background thread and reports
     * whole percents to the progress dialog.
     */
    private class CopyFileTask extends AsyncTask<FileData, Integer, Boolean> {
        private FileData fileData;

        CopyFileTask() {
        }

        @Override
        protected Boolean doInBackground(FileData... params) {
            // Kept so that onPostExecute can register the same FileData.
            fileData = params[0];

            // copy file to cache path
            try {
                File sourceFile = new File(sourcePath);
                FileInputStream in = new FileInputStream(sourceFile);
                FileOutputStream out = new FileOutputStream(new File(params[0].getCachePath()));

                // Float sizes so the ratio is not cut by integer division: 512 of 2048 bytes gives
                // 0.25, so 25 percent.
                float fileSize = sourceFile.length();
                float totalRead = 0;

                int read;
                byte[] buffer = new byte[1024];

                // read gives -1 at end of file, which ends the loop; an empty file writes nothing
                // and publishes no progress.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);

                    totalRead += read;

                    float percentage = (totalRead / fileSize) * 100;

                    int percent = Math.round(percentage);
                    publishProgress(percent);
                }

                in.close();
                out.close();

            } catch (Exception e) {
                // Any failure gives false, so nothing is registered and the listener is not
                // called.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                // A failing dismiss is only printed, so registration below still runs.
                try{
                    progressDialog.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            // Only a finished copy is added to the file manager and reported to the listener.
            if (result) {
                // register the copied file in the file manager
                app.getFileManager()
                        .insertFileDataToFileManager(fileData, currentPath);

                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, "Copy");

                if (fileImportedListener != null)
                    fileImportedListener.onFileImported();
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Values run from 0 to 100, matching setMax(100) in startCopy.
            progressDialog.setProgress(progress[0]);
        }

    }

    /**
     * Callers subclass this to learn when a copied file has been registered.
     */
    public static abstract class OnFileImportedListener {
        public abstract void onFileImported();
    }

    public static abstract class OnDismissListener {
        public abstract void onDismiss();
    }


}
