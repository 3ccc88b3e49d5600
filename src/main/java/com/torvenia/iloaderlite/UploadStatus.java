/*
 * Shows one progress circle and an "Uploading n of total" line for a batch whose size is the
 * length of the launching intent's data list. Progress broadcasts only redraw the screen. Each
 * failed or completed broadcast counts one item, and the screen closes once the counts reach the
 * batch size.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenia.ui.CircleProgressBar;

/**
 * Follows the uploads UploadMonitor runs through the broadcasts of its UploadTasks. Each item that
 * completes leaves the queue, and one that fails stays in it; when all have ended it names the
 * failures, sends UPLOAD_COMPLETE if any item completed, and closes. Cancel
 * sends UPLOAD_CANCEL, which stops UploadMonitor's pool and the uploads it runs.
 */
public class UploadStatus extends Activity {
	private TextView titlebar, textStatus;
	private ImageButton btnAction1;
	private CircleProgressBar mProgressBar;
	private SoundEffects mSoundEffect;
	private UploadReceiver mReceiver;

	private int mUploadType, mTotal, mCompleted = 0, mFailed = 0;
	private String album_url = null, album_name = null, photo_url = null, video_url = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_status);

		Bundle extras = getIntent().getExtras();
		mUploadType = extras.getInt("upload_type");
		// Only the list's size is kept; the finished and failed counts are measured against it.
		mTotal = extras.getParcelableArrayList("data").size();

		mSoundEffect = new SoundEffects(this);
		titlebar = (TextView) findViewById(R.id.title_text);
		titlebar.setVisibility(View.VISIBLE);
		if (mUploadType == Constants.UPLOAD_PHOTO)
			titlebar.setText("Uploading Photos");
		else
			titlebar.setText("Uploading Videos");

		btnAction1 = (ImageButton) findViewById(R.id.button_action_1);
		btnAction1.setVisibility(View.VISIBLE);
		btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.small_button_cancel));
		btnAction1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundEffect.playSoft();
				// The broadcast goes out before finish, and finish makes isFinishing true, so the
				// receiver drops the failures this cancel causes.
				sendBroadcast(new Intent(Constants.BROADCAST_UPLOAD_CANCEL));
				finish();
			}
		});

		mProgressBar = (CircleProgressBar) findViewById(R.id.progress_upload);
		textStatus = (TextView) findViewById(R.id.textview_upload_status);
		showStatus(0);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.BROADCAST_UPLOAD_INITIALIZE);
		filter.addAction(Constants.BROADCAST_UPLOAD);
		mReceiver = new UploadReceiver();
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void showStatus(int progress) {
		mProgressBar.setProgress(progress);
		// The shown item is one past those already ended, capped at the total. With 3 items and 2
		// ended it reads "Uploading 3 of 3", and after the third ends it stays at 3 rather than 4.
		textStatus.setText("Uploading " + Math.min(mCompleted + mFailed + 1, mTotal) + " of " + mTotal);
	}

	private class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();

			// After Cancel, the uploads it ends report their failures to a closed screen.
			if (isFinishing())
				return;

			if (intent.getAction().equals(Constants.BROADCAST_UPLOAD_INITIALIZE)) {
				showStatus(0);
				return;
			}

			// A failed broadcast is checked first, so one marked both failed and completed counts
			// as a failure.
			if (extras.getBoolean("failed")) {
				// The item was not uploaded, so it stays in the queue.
				mFailed++;
			} else if (!extras.getBoolean("completed")) {
				// A plain progress report only redraws and never reaches the end-of-batch check.
				showStatus(extras.getInt("progress"));
				return;
			} else {
				// The item is uploaded, so it leaves the queue.
				Database db = new Database(UploadStatus.this);
				db.open();
				if (extras.getInt("upload_type") == Constants.UPLOAD_PHOTO) {
					db.removePhoto(extras.getInt("photo_id"));
					// Each completed photo overwrites these, so the finish broadcast carries the
					// links of the last one.
					album_url = extras.getString("album_url");
					album_name = extras.getString("album_name");
					photo_url = extras.getString("photo_url");
				} else {
					db.removeVideo(extras.getInt("video_id"));
					video_url = extras.getString("video_url");
				}
				db.close();
				mCompleted++;
			}
			// A finished item, failed or not, fills the circle until the next initialise or
			// progress broadcast redraws it.
			showStatus(100);

			// Ends when every item has reported. With 5 items, 3 completed and 2 failed add up to
			// 5, so the toast names 2 failures, the complete broadcast reports a count of 3, and
			// the screen closes.
			if (mCompleted + mFailed >= mTotal) {
				if (mFailed > 0)
					Toast.makeText(UploadStatus.this, mFailed + " of " + mTotal + " uploads failed", Toast.LENGTH_LONG).show();
				if (mCompleted > 0) {
					Intent complete = new Intent(Constants.BROADCAST_UPLOAD_COMPLETE);
					complete.putExtra("upload_type", mUploadType);
					complete.putExtra("count", mCompleted);
					complete.putExtra("album_url", album_url);
					complete.putExtra("album_name", album_name);
					complete.putExtra("photo_url", photo_url);
					complete.putExtra("video_url", video_url);
					// Sent with BROADCAST_PERMISSION, so only receivers holding that permission
					// get it; links never set stay null.
					sendBroadcast(complete, Constants.BROADCAST_PERMISSION);
				} else {
					// With nothing uploaded no queue screen hears of it, so the service is stopped here.
					stopService(new Intent(UploadStatus.this, UploadMonitor.class));
				}
				finish();
			}
		}
	}
}
