/*
 * Renders java.io.File entries from external storage as listitem_file rows, using a static
 * extension-to-icon table and cached view holders. Files show an extension-based icon, their name,
 * and a size plus formatted modification date. Directories show the folder icon and their name.
 * The upload marker is hidden for every row.
 */
package com.pelnobex.campusm.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class SDCardFileListAdapter extends ArrayAdapter<File> {

    cmApp app;
    Context context;
    
    /**
     * Same table as in FileViewListAdapter. Lookups are case-sensitive, and the sentinel keys
     * "unknow" and "folder" supply fallback icons.
     */
    private static HashMap<String,Integer> iconByExtension = new HashMap<String,Integer>();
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
        
    private ArrayList<File> files = null;
    private LayoutInflater inflater;

    public SDCardFileListAdapter(Context context, int textViewResourceId, ArrayList<File> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        files = objects;
        // Requires the application object to be a cmApp, which supplies the date formatting.
        app = (cmApp)context.getApplicationContext();
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View vi=convertView;
    	SDCardFileViewHolder viewHolder = null;
    	
    	if(convertView==null){
    		viewHolder = new SDCardFileViewHolder();
    		vi = inflater.inflate(R.layout.listitem_file, null);
    		viewHolder.nameView = (TextView) vi.findViewById(R.id.tvFileName);
    		viewHolder.dateView = (TextView) vi.findViewById(R.id.tvDate);
    		viewHolder.iconView = (ImageView) vi.findViewById(R.id.ivIcon);
    		viewHolder.uploadView = (ImageView) vi.findViewById(R.id.ivUpload);
    		
    		// Hidden only at inflation, and nothing in getView shows it again.
    		viewHolder.uploadView.setVisibility(View.GONE);
    	    vi.setTag(viewHolder);
    	}
    	
    	else 
    		viewHolder = (SDCardFileViewHolder) convertView.getTag();
        
    	File f = files.get(position);
    	
		if (f.isFile()) {
			// The extension is taken from the full path after its last dot. For "/sdcard/a.mp3",
			// this gives "mp3". For "/sdcard/my.dir/readme", it gives "dir/readme", which is not
			// in the table and falls back to the "unknow" icon.
			int dotPos = f.getPath().lastIndexOf('.');
			String ext = null;
			if (dotPos > 0)
				ext = f.getPath().substring(dotPos + 1);
			
			Integer i = iconByExtension.get("unknow");
			if (ext != null) {
				i = iconByExtension.get(ext);
				if (i == null)
					i = iconByExtension.get("unknow");
			}
			
			viewHolder.iconView.setImageResource(i);
			viewHolder.nameView.setText(f.getName());

			String sizeString = null;
			// For example, 2048 bytes gives "2 KB", and 3145728 bytes gives "3.0 MB".
			if (f.length() < 1024 * 1024) {
				sizeString = String.format("%d KB", Math.round(f.length() / 1024.0f));
			} else {
				sizeString = String.format("%.1f MB", f.length() / 1024.0f / 1024.0f);
			}
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(f.lastModified());
			
			String actualtime = app.getDateFormat("timeDateFormat", new Date(f.lastModified()), context);
			
			viewHolder.dateView.setText(sizeString + " " + actualtime);

		}
    		
		
		// Directory rows set only the icon and name.
		if (f.isDirectory()) {
			viewHolder.iconView.setImageResource(iconByExtension.get("folder"));
			viewHolder.nameView.setText(f.getName());
		}

        return vi;
    }
    
    
    private class SDCardFileViewHolder{
    	public TextView nameView;
    	public TextView dateView;
    	public ImageView iconView;
    	public ImageView uploadView;
    }
    
}
