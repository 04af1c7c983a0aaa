/*
 * Lists FolderData entries as rows of the listitem_file layout, showing only an icon and a name. A
 * folder named "moodle", in any case, gets the moodle icon; all others get the directory icon.
 */
package com.pelnobex.campusm.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnobex.campusm.bigskyu.R;

import java.util.ArrayList;

public class ImportFileListAdapter extends ArrayAdapter<FolderData> {

    private LayoutInflater inflater;
    /**
     * The same list passed to the superclass, so callers that change it and then call
     * notifyDataSetChanged see the new items.
     */
    private ArrayList<FolderData> folders;
    
    public ImportFileListAdapter(Context context, int textViewResourceId, ArrayList<FolderData> folders) {
    	super(context, textViewResourceId, folders);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.folders = folders;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View vi=convertView;
    	ImportFileViewHolder viewHolder = null;
    	
    	if(convertView==null){
    		viewHolder = new ImportFileViewHolder();
    		vi = inflater.inflate(R.layout.listitem_file, null);
    		viewHolder.nameView = (TextView) vi.findViewById(R.id.tvFileName);
    		viewHolder.dateView = (TextView) vi.findViewById(R.id.tvDate);
    		viewHolder.iconView = (ImageView) vi.findViewById(R.id.ivIcon);
    		viewHolder.uploadView = (ImageView) vi.findViewById(R.id.ivUpload);
    		// The upload and date views are hidden once when the row is inflated. Nothing in
    		// getView shows them again, so recycled rows stay hidden too.
    		viewHolder.uploadView.setVisibility(View.GONE);
    		
    		viewHolder.dateView.setVisibility(View.GONE);
    	    vi.setTag(viewHolder);
    	}
    	
    	else 
    		viewHolder = (ImportFileViewHolder) convertView.getTag();
    	
    	
    	
    	FolderData folder = folders.get(position);
    	
    	if (folder.getName().equalsIgnoreCase("moodle"))
    		viewHolder.iconView.setImageResource(R.drawable.file_moodle);
    	else
    		viewHolder.iconView.setImageResource(R.drawable.file_directory);
    	viewHolder.nameView.setText(folder.getName());
		
    	
        return vi;
    }
    
    
    private class ImportFileViewHolder{
    	public TextView nameView;
    	public TextView dateView;
    	public ImageView iconView;
    	public ImageView uploadView;
    }
    
}
