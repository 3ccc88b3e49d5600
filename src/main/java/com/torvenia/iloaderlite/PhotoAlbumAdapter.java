/*
 * Binds a list of photo albums to rows that show the title with its photo count, a last-updated
 * line and a thumbnail fetched through the adapter's own ImageLoader, reusing recycled row views
 * through a tag-held ViewHolder.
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

import com.torvenia.facebook.FacebookPhotoAlbumItem;

import java.util.ArrayList;

public class PhotoAlbumAdapter extends BaseAdapter 
{
		private Activity activity;
		private ArrayList<FacebookPhotoAlbumItem> mFacebookPhotoAlbum;
		/**
		 * Static, so each new adapter's constructor replaces the inflater that every instance
		 * uses.
		 */
		private static LayoutInflater mInflater=null;
		public ImageLoader mImageLoader;
		public PhotoAlbumAdapter(Activity a, ArrayList<FacebookPhotoAlbumItem> photoAlbums) 
		{
		    activity = a;
		    mFacebookPhotoAlbum = photoAlbums;
		    mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Public so the owning screen can stop its thread when the adapter is replaced or
			// destroyed.
			mImageLoader=new ImageLoader(activity, Constants.THUMBNAIL_LIST, R.drawable.icon_missing_photo);
		}
		public int getCount() 
		{
			return mFacebookPhotoAlbum.size();
		}
		public Object getItem(int position) 
		{
			// Returns the position, not the album item; PhotoAlbums indexes its own list instead.
			return position;
		}
		public long getItemId(int position) 
		{
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View vi=convertView;
	        ViewHolder holder;
	        // A recycled convertView already carries its ViewHolder, so findViewById runs only
	        // once per created row.
	        if(convertView==null)
	        {
	            vi = mInflater.inflate(R.layout.dialog_photo_albums_list_items, null);
	            
	            holder = new ViewHolder();
	            holder.albumName=(TextView)vi.findViewById(R.id.textview_album_name);
	            holder.last_updated=(TextView)vi.findViewById(R.id.textview_album_date);
	            holder.image=(ImageView)vi.findViewById(R.id.imageview_album_thumbnail);
	            
	            vi.setTag(holder);
	        }
	        else
	            holder=(ViewHolder)vi.getTag();
	        
	 
            // For example, an album titled Trip with 12 photos reads "Trip (12)".
            holder.albumName.setText(mFacebookPhotoAlbum.get(position).getAlbumTitle()+" ("+mFacebookPhotoAlbum.get(position).getAlbumPhotoCount()+")");
            holder.last_updated.setText("Last updated "+mFacebookPhotoAlbum.get(position).getAlbumUpdatedPretty());
            // The ImageView is tagged with the thumbnail URL of the row it now shows before the
            // load is requested, so a recycled view carries its new URL.
            holder.image.setTag(mFacebookPhotoAlbum.get(position).getAlbumThumbnail());
			mImageLoader.DisplayImage(mFacebookPhotoAlbum.get(position).getAlbumThumbnail(), activity, holder.image);
	        
			
	        return vi;
		}
		
		public static class ViewHolder
		{
		    public TextView albumName, last_updated;
		    public ImageView image;
		}



}
