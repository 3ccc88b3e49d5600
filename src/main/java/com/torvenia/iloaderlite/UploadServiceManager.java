/*
 * Subclasses supply the photo, video, cancel and completion steps. IntentService calls
 * onHandleIntent on its single worker thread, so queued intents are handled one after another. The
 * cancel receiver lives from onCreate to onDestroy and runs on the main thread, so cancelUpload
 * can arrive while a handler is still busy on the worker.
 */
package com.torvenia.iloaderlite;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base of an upload service. Each intent's "upload_type" picks the photo (0) or video (1)
 * handler, after which onUploadComplete runs. An UPLOAD_CANCEL broadcast calls cancelUpload.
 */
public abstract class UploadServiceManager extends IntentService {
	private BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelUpload();
		}
	};

	public UploadServiceManager(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mCancelReceiver, new IntentFilter(Constants.BROADCAST_UPLOAD_CANCEL));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mCancelReceiver);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra reads as -1. Like any other unmatched value, it runs no handler but
		// still reaches onUploadComplete.
		switch (intent.getIntExtra("upload_type", -1)) {
		case Constants.UPLOAD_PHOTO:
			onUploadPhotos(intent);
			break;
		case Constants.UPLOAD_VIDEO:
			onUploadVideos(intent);
			break;
		}
		onUploadComplete();
	}

	protected abstract void onUploadPhotos(Intent intent);

	protected abstract void onUploadVideos(Intent intent);

	protected abstract void cancelUpload();

	protected abstract void onUploadComplete();
}
