/*
 * Fills each list row from a photo cursor row, using the columns _id, photo_caption, photo_tags
 * and photo_path, and caches each thumbnail bitmap by its file path. A delete button shows on each
 * row only while edit mode is on. Clicking it stores that row's id in a field and starts one
 * slide-out animation that all rows share. When the animation ends, the listener's onDeleted gets
 * the stored id. Edit mode and the cache stay with the adapter across binds.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoListAdapter extends SimpleCursorAdapter {
	
	private LayoutInflater inflater = null;
	
	private TextView text_photo_caption;
	private TextView text_photo_tags;
	private ImageView image_thumbnail;
	private ImageButton button_delete;
	
	/**
	 * Written by a row's delete click just before the shared animation starts, and read when that
	 * animation ends.
	 */
	private int mSelectedRowId;
	
	/**
	 * Must be set through setOnDeletedListener before any delete animation ends, since
	 * onAnimationEnd calls it without a check.
	 */
	private DeletedItemListener mDeletedItemListener = null;
	/**
	 * Keyed by photo_path and only added to here, so each path's thumbnail is loaded once for the
	 * adapter's lifetime.
	 */
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	private boolean mEditMode = false;
	private Animation mSlideOut;
	
	private Animation.AnimationListener mDeleteAnimation = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) { }
		
		@Override
		public void onAnimationRepeat(Animation animation) { }
		
		@Override
		public void onAnimationEnd(Animation animation) {
			mDeletedItemListener.onDeleted(mSelectedRowId);
		}
	};

	public PhotoListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		
		inflater = LayoutInflater.from(context);
		
		mSlideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out);
		mSlideOut.setAnimationListener(mDeleteAnimation);
		// This 300 ms duration replaces whatever duration the slide_out resource gives.
		mSlideOut.setDuration(300);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.dialog_upload_photos_list_items, parent, false);
	}
	
	public boolean getEditMode() { return mEditMode; }
	
	/**
	 * Flips the mode rather than only turning it on, and returns the new value; rows show the
	 * change only once they are bound again.
	 */
	public boolean enableEditMode() {
		mEditMode = !mEditMode;
		return mEditMode;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		// These fields are reset on every bind, so between binds they point at the most recently
		// bound row.
		text_photo_caption = (TextView) v.findViewById(R.id.textview_photo_caption);
		text_photo_tags = (TextView) v.findViewById(R.id.textview_photo_tags);
		image_thumbnail = (ImageView) v.findViewById(R.id.imageview_photo_thumbnail);
		button_delete = (ImageButton) v.findViewById(R.id.button_delete_photo);
		
		final View current_view = v;
		// The final copies let the click listener, which is attached fresh on each bind, keep this
		// row's id and view even after the view is recycled.
		final int rowId = c.getInt(c.getColumnIndex("_id"));
		
		final String caption = c.getString(c.getColumnIndex("photo_caption"));
		final String tags = c.getString(c.getColumnIndex("photo_tags"));
		final String imagePath = c.getString(c.getColumnIndex("photo_path"));
		
		button_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectedRowId = rowId;
				current_view.startAnimation(mSlideOut);
			}
		});
		
		if (mEditMode)
			button_delete.setVisibility(View.VISIBLE);
		else
			button_delete.setVisibility(View.GONE);
		
		if (caption.length() < 1)
			text_photo_caption.setText("Add caption ...");
		else
			text_photo_caption.setText(caption);
		
		// A non-empty tags value is JSON that getPhotoTags turns into a name list.
		if (tags.length() < 1)
			text_photo_tags.setText("Tag friend(s)");
		else
			text_photo_tags.setText(getPhotoTags(tags));
		
		// A hit skips Utils.getThumbnailBitmap, so scrolling back to a row reuses the same bitmap.
		if (imageCache.containsKey(imagePath)) {
			image_thumbnail.setImageBitmap(imageCache.get(imagePath));
		} else {
			Bitmap bm = Utils.getThumbnailBitmap(context, imagePath);
			imageCache.put(imagePath, bm);
			image_thumbnail.setImageBitmap(bm);
		}
	}
	
	/**
	 * Reads a "data" string holding a JSON array and joins each non-null "name" with ", ". For
	 * example, a data array of {"name":"Ann"}, {"id":5} and {"name":"Bo"} builds "Ann, Bo, ",
	 * which is trimmed to "Ann, Bo". If parsing fails partway, the names gathered so far are still
	 * returned.
	 */
	private String getPhotoTags(String json) {
		String output = "";
		
		try {
			JSONObject j = new JSONObject(json);
			JSONArray arr = new JSONArray(j.getString("data"));
			
			for ( int i = 0; i < arr.length(); i++ ) {
				
				final JSONObject tagObject = arr.getJSONObject(i);
				
				if (!tagObject.isNull("name")) {
					final String name = tagObject.getString("name");

					output += name + ", ";
				}
			}
		} catch (JSONException e) {
		}
		
		// Nothing to trim when no named tag was found
		if (output.length() < 2)
			return output;
		
		return output.substring(0, output.length() - 2);
	}
	
	public void setOnDeletedListener(DeletedItemListener listener) {
		mDeletedItemListener = listener;
	}
}
