package com.torvenia.iloaderlite;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Service that queues one UploadTask per item on a thread pool. An UPLOAD_CANCEL broadcast stops
 * the pool and ends the uploads that are running.
 */
public class UploadMonitor extends Service {
	private ThreadPoolExecutor mThreadPoolExecutor;
	private Thread mThread;
	private UploadCancelReceiver mReceiver;
	private ArrayList<UploadTask> mTasks = new ArrayList<UploadTask>();
	// Every command's pool, which a cancel stops and onDestroy shuts down.
	private ArrayList<ThreadPoolExecutor> mPools = new ArrayList<ThreadPoolExecutor>();
	
	private ArrayList<UploadPhotoItem> photoItems;
	private ArrayList<UploadVideoItem> videoItems;

	private int upload_type = -1, upload_location;
	private String access_token = null, page_access_token = null,
			album_object_id = null, album_id = null, album_name = null, group_id = null, page_id = null;
	private int photo_quality = 0;
	
	private IntentFilter mFilter = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mFilter = new IntentFilter();
		mFilter.addAction("com.torvenia.iloaderlite.intent.action.UPLOAD_CANCEL");
		mReceiver = new UploadCancelReceiver();
		// Registered here and unregistered in onDestroy, so the two must stay paired.
		registerReceiver(mReceiver, mFilter);
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		// The Runnable reads fields assigned in onStartCommand, so it must only run after those
		// assignments.
		mThread = new Thread(null, new Runnable() {
			public void run() {
				switch (upload_type) {
				case Constants.UPLOAD_PHOTO:

					// Up to three photos upload at once. Videos use a single thread (below), so
					// they upload one at a time in list order.
					mThreadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
					mPools.add(mThreadPoolExecutor);
					
					for (int i = 0; i < photoItems.size(); i++) {
						// upload_location picks the token and target. Profile uses the user token, a
						// page uses the page token, and a group adds group_id. Any other value queues
						// nothing.
						switch (upload_location) {
						// Upload to Profile
						case Constants.UPLOAD_LOCATION_PROFILE:
							execute(new UploadTask(
									UploadMonitor.this,
									access_token,
									photoItems.get(i),
									Constants.UPLOAD_PHOTO,
									photo_quality,
									album_object_id,
									album_id,
									album_name,
									upload_location,
									i));
							break;
						case Constants.UPLOAD_LOCATION_FAN_PAGE:
							execute(new UploadTask(
									UploadMonitor.this, page_access_token,
									photoItems.get(i), Constants.UPLOAD_PHOTO, photo_quality,
									album_object_id, album_id, album_name, upload_location, i));
							break;
						case Constants.UPLOAD_LOCATION_GROUP:
							execute(new UploadTask(
									UploadMonitor.this,
									access_token,
									photoItems.get(i),
									Constants.UPLOAD_PHOTO,
									photo_quality,
									album_object_id,
									album_id,
									album_name,
									upload_location,
									group_id,
									i));
							break;
						}
					}

					break;
				case Constants.UPLOAD_VIDEO:
					mThreadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
					mPools.add(mThreadPoolExecutor);
					
					for (int i = 0; i < videoItems.size(); i++) {
						switch (upload_location) {
						// Upload to Profile
						case Constants.UPLOAD_LOCATION_PROFILE:
							execute(new UploadTask(UploadMonitor.this, access_token,
									videoItems.get(i), Constants.UPLOAD_VIDEO, upload_location, i));
							break;
						case Constants.UPLOAD_LOCATION_FAN_PAGE:
							execute(new UploadTask(UploadMonitor.this, page_access_token,
									videoItems.get(i), Constants.UPLOAD_VIDEO, upload_location, page_id, i));
							break;
						case Constants.UPLOAD_LOCATION_GROUP:
							execute(new UploadTask(UploadMonitor.this, access_token,
									videoItems.get(i), Constants.UPLOAD_VIDEO, upload_location, group_id, i));
							break;
						}
					}

					break;
				}
			}
		}, "UploadMonitor");
	}

	/** Queues the task and keeps it, so that a cancel can end its request. */
	private void execute(UploadTask task) {
		mTasks.add(task);
		mThreadPoolExecutor.execute(task);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after the system killed the service brings no intent and nothing to upload.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		Bundle b = intent.getExtras();

		upload_type = b.getInt("upload_type");
		upload_location = b.getInt("upload_location");
		group_id = b.getString("group_id");
		page_id = b.getString("page_id");
		access_token = b.getString("access_token");
		page_access_token = b.getString("page_access_token");
		album_object_id = b.getString("album_object_id");
		album_id = b.getString("album_id");
		album_name = b.getString("album_name");
		photo_quality = b.getInt("photo_quality");

		// Both lists read the same "data" extra, and upload_type decides which one is iterated.
		photoItems = intent.getParcelableArrayListExtra("data");
		videoItems = intent.getParcelableArrayListExtra("data");

		// run() executes on the calling thread, so all tasks are queued before onStartCommand
		// returns. Each command creates a new executor, kept in mPools.
		mThread.run();

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		// Queued and running uploads still finish; the pools' threads then end.
		for (ThreadPoolExecutor pool : mPools)
			pool.shutdown();
		FlurryAgent.onEndSession(this);
	}
	
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private class UploadCancelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// shutdownNow drops queued uploads of every command, and purge clears any remaining
			// cancelled entries. Its interrupt does not reach a running upload's HTTP request, so
			// each task aborts it.
			for (ThreadPoolExecutor pool : mPools) {
				pool.shutdownNow();
				pool.purge();
			}
			for (UploadTask task : mTasks)
				task.cancel();
		}
	}
}
