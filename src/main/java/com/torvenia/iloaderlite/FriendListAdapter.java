/*
 * Adapter that renders a list of FacebookFriendItem entries, one row per friend, each with a name
 * and a thumbnail. The caller supplies the list, getView fills recycled rows through a ViewHolder,
 * and ImageLoader fetches each thumbnail, showing a stub image while loading.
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

import com.torvenia.facebook.FacebookFriendItem;

import java.util.ArrayList;

public class FriendListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<FacebookFriendItem> mFriends = new ArrayList<FacebookFriendItem>();
	/**
	 * Static, so it is shared by all instances, and each constructor call overwrites it with an
	 * inflater from its own activity.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader; 
	
	public static class ViewHolder {
		public TextView    friendName;
		public ImageView   thumbnail;
	}
	
	public FriendListAdapter(Activity parentActivity, ArrayList<FacebookFriendItem> friends ) {
		activity  = parentActivity;
		// The caller's list is kept by reference, replacing the empty initializer above; getCount
		// and getView read it directly.
		mFriends = friends;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader=new ImageLoader(activity.getApplicationContext(), Constants.THUMBNAIL_LIST, R.drawable.stub_male_female);
	}
	
	@Override
	public int getCount() {
		return mFriends.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the friend; callers such as Friends index their
		// own list with the position instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            
            // A new row is inflated only when there is no recycled view; recycled rows reuse the
            // holder stored in their tag, avoiding repeated findViewById calls.
            if(convertView == null) {
            	vi = inflater.inflate(R.layout.dialog_photo_friends_item, null);
            	holder = new ViewHolder();
            	
            	holder.friendName = (TextView) vi.findViewById(R.id.textview_friend_name);
            	holder.thumbnail = (ImageView) vi.findViewById(R.id.imageview_friend_thumbnail);
            	
            	vi.setTag(holder);
            } else {
            	holder= (ViewHolder)vi.getTag();
            }
            
            holder.friendName.setText(mFriends.get(position).getName());
            // The thumbnail view's tag is set to the same thumbnail value that is passed to
            // DisplayImage on the next line.
            holder.thumbnail.setTag(mFriends.get(position).getThumbnail());
          
            imageLoader.DisplayImage(mFriends.get(position).getThumbnail(), activity, holder.thumbnail);
            return vi;
	 }     
}
