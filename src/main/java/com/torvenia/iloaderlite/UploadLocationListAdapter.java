/*
 * Shows UploadLocationItem rows, each with a name and a thumbnail, and reuses views through a
 * ViewHolder kept in each view's tag. If an item has a URL, the image view is tagged with it and
 * the adapter's ImageLoader is asked to show it. Otherwise the tag is cleared and a stock icon is
 * chosen by location id.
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

import java.util.ArrayList;

public class UploadLocationListAdapter extends BaseAdapter {
	
	/**
	 * Kept for the inflater lookup and because ImageLoader.DisplayImage takes the activity on each
	 * call.
	 */
	private Activity activity;
	private ArrayList<UploadLocationItem> mUploadLocations;
	/**
	 * This adapter's own, so a closed screen is not kept through it.
	 */
	private LayoutInflater mInflater = null;
	/**
	 * Created once per adapter and shared by every row it shows.
	 */
	public ImageLoader mImageLoader;
	
	public UploadLocationListAdapter(Activity locationsActivity, ArrayList<UploadLocationItem> locationItem) {
		activity = locationsActivity;
		mUploadLocations = locationItem;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = new ImageLoader(activity, Constants.THUMBNAIL_LIST, R.drawable.group_icon);
	}
	
	@Override
	public int getCount() {
		return mUploadLocations.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position, not the UploadLocationItem.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder viewHolder;
		// Only a fresh view is inflated and given a holder; a recycled view brings its holder in
		// its tag.
		if (convertView == null) {
			vi = mInflater.inflate(R.layout.dialog_upload_locations_list_items, null);
			viewHolder = new ViewHolder();
			viewHolder.locationName = (TextView) vi.findViewById(R.id.textview_location_name);
			viewHolder.image = (ImageView) vi.findViewById(R.id.imageview_location_thumbnail);
			vi.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) vi.getTag();
		}
		
		viewHolder.locationName.setText(mUploadLocations.get(position).getLocationName());
		
		if (mUploadLocations.get(position).getThumbnailUrl() != null) {
			// The URL is stored as the image view's tag before the load is requested, so the view
			// records which URL it is meant to show.
			viewHolder.image.setTag(mUploadLocations.get(position).getThumbnailUrl());
			mImageLoader.DisplayImage(mUploadLocations.get(position).getThumbnailUrl(), activity, viewHolder.image);
		} else {
			// Without a URL, the page location gets the page icon and every other id the group icon.
			// The tag is cleared, so a load still running for a recycled row does not land here.
			viewHolder.image.setTag(null);
			// For example, an item whose id equals UPLOAD_LOCATION_FAN_PAGE and has no URL gets
			// page_icon, while id 0 from the empty constructor gets group_icon.
			switch(mUploadLocations.get(position).getLocationId()) {
			case Constants.UPLOAD_LOCATION_FAN_PAGE:
				viewHolder.image.setImageResource(R.drawable.page_icon);
				break;
			default:
				viewHolder.image.setImageResource(R.drawable.group_icon);
				break;
			}
		}
		
		return vi;
	}
	
	public static class ViewHolder {
		public TextView locationName;
		public ImageView image;
	}
}
