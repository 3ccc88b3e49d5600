/*
 * Shows each Facebook page as a list row with its name and a thumbnail. Row views are reused
 * through a ViewHolder stored in each row's tag. Thumbnails go to an ImageLoader, created once per
 * adapter with the list thumbnail size and a missing-photo placeholder.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenia.facebook.FacebookPageItem;

import java.util.ArrayList;

public class PageListAdapter extends BaseAdapter{

    private Activity activity;
    private ArrayList<FacebookPageItem> mPageItems;
    /**
     * The inflater is static, so each new adapter replaces it for all instances.
     */
    private static LayoutInflater mInflater = null;
    public ImageLoader mImageLoader;

    public PageListAdapter(Activity a, ArrayList<FacebookPageItem> pageItem) {
        activity = a;
        mPageItems = pageItem;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader=new ImageLoader(activity, Constants.THUMBNAIL_LIST, R.drawable.icon_missing_photo);
    }

    public int getCount() {
        return mPageItems.size();
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the page item, so callers that need the page
        // must index the list they supplied.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // A new row is inflated and gets a holder only when there is no view to recycle. Recycled
        // rows get their holder back from the tag.
        if(convertView == null) {	        
            vi = mInflater.inflate(R.layout.dialog_upload_groups_list_items, null);
            holder = new ViewHolder();
            
            holder.pageName = (TextView) vi.findViewById(R.id.textview_group_name);
		    holder.image = (ImageView)vi.findViewById(R.id.imageview_group_thumbnail);
		        
            vi.setTag(holder);
        }
	    else 
            holder = (ViewHolder)vi.getTag();
        
	    holder.pageName.setText(mPageItems.get(position).getPageName());
	    // The thumbnail value is set as the ImageView's tag before DisplayImage runs, so the tag
	    // is already in place when the loader receives this view.
	    holder.image.setTag(mPageItems.get(position).getPageThumbnail());
	    mImageLoader.DisplayImage(mPageItems.get(position).getPageThumbnail(), activity, holder.image);	        
        
        return vi;
    }
    
    public static class ViewHolder {
    	public TextView pageName;
        public ImageView image;
    }

}
