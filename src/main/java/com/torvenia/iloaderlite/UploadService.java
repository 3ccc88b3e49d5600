/*
 * Upload service built on UploadServiceManager. For a photo intent, onUploadPhotos creates a
 * three-thread pool and reads the token, album fields and photo quality from the extras. For a
 * video intent, it creates a single-thread pool and reads only the token. cancelUpload stops the
 * most recently created pool.
 */
package com.torvenia.iloaderlite;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class UploadService extends UploadServiceManager {
	private ThreadPoolExecutor mThreadPoolExecutor;

	private int upload_type = -1;
	private String access_token = null, album_object_id = null, album_id = null,
			album_name = null;
	private int photo_quality = 0;

	public UploadService() {
		super("UploadService");
	}

	@Override
	protected void onUploadPhotos(Intent intent) {
		Bundle b = intent.getExtras();

		// upload_type selects the branch; any other value creates no pool and reads nothing more.
		upload_type = b.getInt("upload_type");

		switch (upload_type) {
		case Constants.UPLOAD_PHOTO:
			// Each call replaces mThreadPoolExecutor, so cancelUpload reaches only the pool from
			// the latest call.
			mThreadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

			Log.d("iLoader", "upload photo service started");

			access_token = b.getString("access_token");
			album_object_id = b.getString("album_object_id");
			album_id = b.getString("album_id");
			album_name = b.getString("album_name");
			photo_quality = b.getInt("photo_quality");

			ArrayList<UploadPhotoItem> photoItems = intent
					.getParcelableArrayListExtra("data");

			for (int i = 0; i < photoItems.size(); i++) {
			}

			break;
		case Constants.UPLOAD_VIDEO:
			mThreadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);

			Log.d("iLoader", "upload video service started");

			access_token = b.getString("access_token");

			ArrayList<UploadVideoItem> videoItems = intent
					.getParcelableArrayListExtra("data");

			for (int i = 0; i < videoItems.size(); i++) {
			}
			break;
		}
	}

	@Override
	protected void onUploadVideos(Intent intent) {
	}

	@Override
	protected void cancelUpload() {
		// shutdownNow drops queued tasks and interrupts running ones. It requires onUploadPhotos
		// to have created a pool first.
		mThreadPoolExecutor.shutdownNow();
	}
	
	@Override
	protected void onUploadComplete() {
		Log.d("iLoader", "onUploadComplete");
	}
}
