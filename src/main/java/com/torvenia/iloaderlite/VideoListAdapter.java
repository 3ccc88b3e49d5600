/*
 * A row's delete button starts one shared slide-out animation on that row. When the animation
 * ends, the stored row id goes to the DeletedItemListener. Rows also get a title, a description
 * and a thumbnail made once per path.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Binds video queue rows from a cursor with the columns _id, video_path, video_title and
 * video_description. Thumbnails are cached by path for as long as the adapter lives; a video
 * with no frame shows stub_missing_video.
 */
public class VideoListAdapter extends SimpleCursorAdapter {

	/**
	 * Holds the row id of the last tapped delete button. It is read when the shared slide-out
	 * animation ends.
	 */
	private int mSelectedRowId;

	private DeletedItemListener mDeletedItemListener = null;
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();
	private boolean mEditMode = false;
	private Animation mSlideOut;

	/**
	 * Shared by every row because mSlideOut is a single Animation. The listener must be set before
	 * any delete can finish, since onAnimationEnd calls it without a null check.
	 */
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

	public VideoListAdapter(Context context, Activity activity, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);

		// The 300 ms set here replaces any duration the slide_out resource gives.
		mSlideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out);
		mSlideOut.setAnimationListener(mDeleteAnimation);
		mSlideOut.setDuration(300);
	}

	public boolean getEditMode() { return mEditMode; }

	/**
	 * Flips edit mode on each call rather than setting it, and returns the new state.
	 */
	public boolean enableEditMode() {
		// The new value shows only after the rows are bound again, because bindView is where the
		// delete button's visibility is set.
		mEditMode = !mEditMode;
		return mEditMode;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		TextView text_video_title = (TextView) v.findViewById(R.id.textview_video_title);
		TextView text_video_description = (TextView) v.findViewById(R.id.textview_video_description);
		ImageView image_thumbnail = (ImageView) v.findViewById(R.id.imageview_photo_thumbnail);
		ImageButton button_delete = (ImageButton) v.findViewById(R.id.button_delete_photo);

		final View current_view = v;
		final int rowId = c.getInt(c.getColumnIndex("_id"));
		final String videoPath = c.getString(c.getColumnIndex("video_path"));

		// Recycled views are bound again for other rows, so the listener is replaced on each bind
		// to capture this row's id and view.
		button_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A second tap before the animation ends replaces the id, so only the later row is
				// reported.
				mSelectedRowId = rowId;
				current_view.startAnimation(mSlideOut);
			}
		});

		button_delete.setVisibility(mEditMode ? View.VISIBLE : View.GONE);

		text_video_title.setText(c.getString(c.getColumnIndex("video_title")));
		text_video_description.setText(c.getString(c.getColumnIndex("video_description")));

		// Uses containsKey rather than a null test, so a path with no frame caches its null and is
		// not tried again.
		if (!imageCache.containsKey(videoPath))
			imageCache.put(videoPath, ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND));

		Bitmap bm = imageCache.get(videoPath);
		if (bm != null)
			image_thumbnail.setImageBitmap(bm);
		else
			image_thumbnail.setImageResource(R.drawable.stub_missing_video);
	}

	public void setOnDeletedListener(DeletedItemListener listener) {
		mDeletedItemListener = listener;
	}
}
