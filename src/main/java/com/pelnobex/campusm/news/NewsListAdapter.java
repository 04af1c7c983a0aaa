/*
 * Binds a list of items to news rows. Each item is read as a string map: the title comes from
 * "desc", and the image comes from "img" through the image loader, or a fallback icon when "img"
 * is absent or empty. Recycled rows reuse a ViewHolder stored as the row's tag. The editMode flag,
 * set through setEditMode, shows or hides the drag handle and switches the row background each
 * time a row is bound.
 */
package com.pelnobex.campusm.news;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsListAdapter extends ArrayAdapter<Object>{
	
	private Activity activity;
	private ArrayList<Object> items;
	/**
	 * Static, so every constructor call replaces the inflater that all instances share.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader; 
    private boolean editMode = false;
	
	public NewsListAdapter(Context context, int textViewResourceId,
			Activity activity, ArrayList<Object> items) {
		super(context, textViewResourceId, items);
		this.items = items;
        this.activity = activity;
        imageLoader=new ImageLoader(this.activity, 50);
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        ViewHolder holder;
        // A new row gets its holder stored as its tag. A recycled row reads the holder back, so
        // the tag must stay the holder.
        if(convertView==null){
        	holder = new ViewHolder();
            vi = inflater.inflate(R.layout.listitem_news, null);
                       
            holder.titleView = (TextView) vi.findViewById(R.id.feedtitle);
            holder.iconView = (ImageView) vi.findViewById(R.id.drag_handle);
            holder.imageView = (ImageView) vi.findViewById(R.id.feedimage);
            
            vi.setTag(holder);
        }
        else
        	holder = (ViewHolder)vi.getTag();

        @SuppressWarnings("unchecked")
		HashMap<String,String> data = (HashMap<String,String>)items.get(position);
        // A null item leaves the title and image of a recycled row as they were.
        if(data!=null){
        	holder.titleView.setText(data.get("desc"));
            
            // Both branches set the image, so a recycled row never keeps the previous item's
            // picture.
            if (data.containsKey("img") && !"".equals(data.get("img"))){
            	holder.imageView.setTag(data.get("img"));
            	imageLoader.DisplayImage(data.get("img"), activity, holder.imageView);
            } else holder.imageView.setImageResource(R.drawable.ic_icon);
            
        }
        
        // Both branches set visibility and background, so recycled rows always match the current
        // mode.
        if (editMode) {
        	holder.iconView.setVisibility(View.VISIBLE);
        	vi.setBackgroundResource(R.color.white);
        }
        else {
        	holder.iconView.setVisibility(View.GONE);
        	vi.setBackgroundResource(R.drawable.selector_generic);
        }
        
        return vi;
    }
    
    private class ViewHolder{
		public TextView titleView;
        public ImageView iconView;
        public ImageView imageView;
    }

	public void setEditMode(boolean editMode) {this.editMode = editMode;}
}
