/*
 * Builds one list row per entry of a mixed list of FileData and FolderData objects, using the
 * listitem_file layout. Each row's views are stored once in a FileViewHolder kept in the view's
 * tag, so recycled rows are refilled without new lookups. File rows get an icon picked by
 * extension from a shared static table, an upload marker, and a size plus formatted date line.
 * Folder rows get a folder or moodle icon and hide the date and upload views.
 */
package com.pelnobex.campusm.filemanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class FileViewListAdapter extends ArrayAdapter<Object> {

	cmApp app;
	Context context;
	/**
	 * Maps a lower-case extension to a drawable and is shared by all instances. Lookups are
	 * case-sensitive, so "JPG" finds nothing and falls back to the "unknow" entry. The keys
	 * "unknow", "folder" and "moodle" are not extensions; the getView branches use them as fixed
	 * fallbacks.
	 */
	private static HashMap<String, Integer> iconByExtension = new HashMap<String, Integer>();

	static {
		iconByExtension.put("wma", R.drawable.file_audio);
		iconByExtension.put("3gp", R.drawable.file_audio);
		iconByExtension.put("aac", R.drawable.file_audio);
		iconByExtension.put("aiff", R.drawable.file_audio);
		iconByExtension.put("m4a", R.drawable.file_audio);
		iconByExtension.put("m4c", R.drawable.file_audio);
		iconByExtension.put("mp3", R.drawable.file_audio);
		iconByExtension.put("wav", R.drawable.file_audio);
		iconByExtension.put("jpeg", R.drawable.file_picture);
		iconByExtension.put("jpg", R.drawable.file_picture);
		iconByExtension.put("png", R.drawable.file_picture);
		iconByExtension.put("gif", R.drawable.file_picture);

		iconByExtension.put("doc", R.drawable.file_doc);
		iconByExtension.put("docx", R.drawable.file_doc);

		iconByExtension.put("dv", R.drawable.file_video);
		iconByExtension.put("h264", R.drawable.file_video);
		iconByExtension.put("m4e", R.drawable.file_video);
		iconByExtension.put("m4u", R.drawable.file_video);
		iconByExtension.put("m4v", R.drawable.file_video);
		iconByExtension.put("mov", R.drawable.file_video);
		iconByExtension.put("mp4", R.drawable.file_video);
		iconByExtension.put("xvid", R.drawable.file_video);
		
		iconByExtension.put("keynote", R.drawable.file_doc);
		iconByExtension.put("numbers", R.drawable.file_doc);
		iconByExtension.put("rtf", R.drawable.file_doc);
		iconByExtension.put("xls", R.drawable.file_doc);
		iconByExtension.put("xlsx", R.drawable.file_doc);
		iconByExtension.put("zip", R.drawable.file_compressed);
		iconByExtension.put("pdf", R.drawable.file_doc);
		iconByExtension.put("ppt", R.drawable.file_doc);
		iconByExtension.put("pptx", R.drawable.file_doc);
		iconByExtension.put("page", R.drawable.file_doc);
        
        iconByExtension.put("moodle", R.drawable.file_moodle);
        iconByExtension.put("unknow", R.drawable.file_none);
        iconByExtension.put("folder", R.drawable.file_directory);
	}

	/**
	 * The same list reference handed to the ArrayAdapter constructor, so getView reads exactly the
	 * items the adapter counts.
	 */
	private ArrayList<Object> files = null;
    private LayoutInflater inflater;

    public FileViewListAdapter(Context context, int textViewResourceId, Activity activity, ArrayList<Object> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        files = objects;
        app = (cmApp) activity.getApplication();
        this.context = context;
    }

    /**
     * Items that are neither FileData nor FolderData match no branch and keep whatever content the
     * recycled view last showed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	View vi=convertView;
    	FileViewHolder viewHolder = null;
    	
    	Object tempFile = files.get(position);
    	
    	// A new row is inflated only when no recycled view is offered, and its child views are
    	// cached in the holder for reuse.
    	if(convertView==null){
    		viewHolder = new FileViewHolder();
    		vi = inflater.inflate(R.layout.listitem_file, null);
    		viewHolder.nameView = (TextView) vi.findViewById(R.id.tvFileName);
    		viewHolder.dateView = (TextView) vi.findViewById(R.id.tvDate);
    		viewHolder.iconView = (ImageView) vi.findViewById(R.id.ivIcon);
    		viewHolder.uploadView = (ImageView) vi.findViewById(R.id.ivUpload);
    	    vi.setTag(viewHolder);
    	}

    	else 
    		viewHolder = (FileViewHolder) convertView.getTag();

    	if (tempFile instanceof FileData) {
    		FileData f = (FileData) tempFile;
    		// The extension comes from the cache path, not the display name. For example,
    		// "/cache/campusm_file_17.pdf" gives "pdf". A path with no dot, or one whose only dot
    		// is at index 0, leaves ext null.
    		int dotPos = f.getCachePath().lastIndexOf('.');
    		String ext = null;
    		if (dotPos > 0)
    			ext = f.getCachePath().substring(dotPos + 1);
    		
    		// Starts from the generic icon so that both a missing extension and an unmapped one
    		// end up with file_none.
    		Integer i = iconByExtension.get("unknow");
    		if (ext != null) {
    			i = iconByExtension.get(ext);
    			if (i == null)
    				i = iconByExtension.get("unknow");
    		}
    		
    		if (f.isHasUploaded())
        		viewHolder.uploadView.setVisibility(View.VISIBLE);
        	else
        		viewHolder.uploadView.setVisibility(View.GONE);
                        
        	viewHolder.iconView.setImageResource(i);
    		viewHolder.nameView.setText(f.getFileName());

    		String sizeString = null;
    		// Sizes under 1 MiB are shown in whole kilobytes, larger ones in megabytes to one
    		// decimal place. For example, 512000 bytes gives "500kb", and 1572864 bytes gives
    		// "1.5mb".
    		if (f.getFileSize() < 1024 * 1024) {
    			sizeString = String.format("%dkb", Math.round(f.getFileSize() / 1024.0f));
    		} else {
    			sizeString = String.format("%.1fmb", f.getFileSize() / 1024.0f / 1024.0f);
    		}
    		
    		Calendar cal = Calendar.getInstance();
    		// The stored modify time is read as epoch milliseconds.
    		cal.setTimeInMillis(f.getFileMadifyTime());
    		
    		String actualtime = app.getDateFormat("timeDateFormat", cal.getTime(), context);
    		
    		viewHolder.dateView.setText(sizeString + " " + actualtime);
    		viewHolder.dateView.setVisibility(View.VISIBLE);
    	}
    	
    	if (tempFile instanceof FolderData) {
    		FolderData folder = (FolderData) tempFile;
    		// Folder rows hide the date and upload views; the file branch sets dateView back to
    		// visible when a recycled folder row is shown later for a file.
    		viewHolder.dateView.setVisibility(View.GONE);
    		viewHolder.uploadView.setVisibility(View.GONE);
    		
    		// The match ignores case, so a folder named "Moodle" or "MOODLE" also gets the moodle
    		// icon.
    		if(folder.getName().compareToIgnoreCase("moodle")==0)
    			viewHolder.iconView.setImageResource(iconByExtension.get("moodle"));
    		    
    		else
    			viewHolder.iconView.setImageResource(iconByExtension.get("folder"));
    		
    		viewHolder.nameView.setText(folder.getName());
    	}

        return vi;
    }
    
    private class FileViewHolder
    {
    	public TextView nameView;
    	public TextView dateView;
    	public ImageView iconView;
    	public ImageView uploadView;
    }
    

}
