package com.pelnobex.campusm.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.dialog.FileImporterDialog;

//activity to deal with input files
@SuppressLint("InlinedApi")
public class FileInputActivity extends AppCompatActivity {

    FileImporterDialog importerDialog;

    //show an error toast and exit from the activity
    private void finishUnsupported(){
		Toast.makeText(getApplicationContext(), getString(R.string.file_not_supported), Toast.LENGTH_LONG).show();
		finish();
	}
	
	//get the real path from the URI
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try { 
	    	String[] proj = { MediaStore.Images.Media.DATA };
	    	cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	// The result of moveToFirst is ignored; only the first row is read.
	    	cursor.moveToFirst();
	    	return cursor.getString(column_index);
	  	} catch (Exception e) {
	    	e.printStackTrace();
	    	return null;
	  	}
	  	finally {
	  		if (cursor != null) {
		      	cursor.close();
		    }
	  	}
	}
	
	//deal with the file
	//if the file is unsupported, exit and send a toast, if the file is supported, allow the user to import the file
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			if(getIntent() != null){
				//get real uri and trigger file import
				String realUri = null;
				if(getIntent().getData() != null){
					// A content URI in the data field is resolved to its file path; other URIs
					// use their path directly.
					Uri dataUri = getIntent().getData();
					if("content".equals(dataUri.getScheme())){
						realUri = getRealPathFromURI(this,dataUri);
						if(realUri == null){
							finishUnsupported();
							return;
						}
					}
					else{
						realUri = dataUri.getPath();
					}
				}
				else{
					//get realUri from stream uri (also has permissions associated)
					Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
					if(uri.getScheme().equals("file")){
						realUri = uri.getPath();
					}	
					else if(uri.getScheme().equals("content")){
						realUri = getRealPathFromURI(this,uri);
						if(realUri == null){
							finishUnsupported();
							return;
						}
					}
					else{
						finishUnsupported();
						return;
					}
				}
				Bundle args = new Bundle();
		    	// The dialog reads the file location from the "path" argument.
		    	args.putString("path", realUri);
		    	importerDialog = new FileImporterDialog();
		    	importerDialog.setArguments(args);
		    	importerDialog.setOnFileImportedListener(new FileImporterDialog.OnFileImportedListener() {
					
					@Override
					public void onFileImported() {
						Toast.makeText(getApplicationContext(), getString(R.string.lp_file_imported), Toast.LENGTH_LONG).show();
					}
				});
		    	importerDialog.setOnDismissListener(new FileImporterDialog.OnDismissListener() {
					
					@Override
					public void onDismiss() {
						// Finishing on dismiss ends this activity once the importer closes,
						// whether or not anything was imported.
						finish();
					}
				});
		    	importerDialog.show(getSupportFragmentManager(), "FILE_IMPORTER");
			}
		}
		catch(Exception e){
			Toast.makeText(getApplication(), ((cmApp)getApplication()).appName+" could not import this file." , Toast.LENGTH_LONG).show();
			e.printStackTrace();
			finish();
		}
	}
}
