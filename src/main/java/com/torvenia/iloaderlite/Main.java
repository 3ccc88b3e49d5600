/*
 * onCreate inflates the lite layout and loads a banner only when Utils.IS_FULL_VERSION is false.
 * It links each button to its screen through open and registers mDataReceiver until onDestroy.
 * Counts reach the buttons two ways: onResume queries Database directly, and the receiver takes
 * the counts a queue screen broadcasts while this activity is behind it. The version check
 * compares the stored code with the installed one on every create.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mopub.mobileads.MoPubView;

/**
 * The launcher: opens the photo queue, the video queue and the settings, and shows on the first two
 * the queue counts, read when it comes to the front and carried by the DATA broadcast. The first
 * start of a version stores it, starts the rating reminder's clock and suggests the new app.
 */
public class Main extends Activity {

    private Button btnPhotos, btnVideos;
    private MoPubView mMoPubView;

    /**
     * Registered for the activity's whole life, not only while resumed, so counts sent from a
     * queue screen on top still reach the buttons.
     */
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showCounts(intent.getIntExtra("photo", 0), intent.getIntExtra("video", 0));
        }
    };

    /**
     * Must only run after onCreate has found btnPhotos and btnVideos.
     */
    private void showCounts(int photos, int videos) {
        btnPhotos.setText("Photos (" + photos + ")");
        btnVideos.setText("Videos (" + videos + ")");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_lite);

        if (!Utils.IS_FULL_VERSION(this)) {
            // Initialize MoPub
            mMoPubView = (MoPubView) findViewById(R.id.advertising_banner_view);
            mMoPubView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
            mMoPubView.loadAd();
        }

        btnPhotos = (Button) findViewById(R.id.button_photos);
        btnVideos = (Button) findViewById(R.id.button_videos);
        open(btnPhotos, UploadPhotos.class);
        open(btnVideos, UploadVideos.class);
        open(findViewById(R.id.button_settings), Settings.class);

        // Registered after the buttons are found, since onReceive writes to them.
        registerReceiver(mDataReceiver, new IntentFilter(Constants.BROADCAST_DATA_CHANGED));

        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            SharedPreferences settings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);

            // A fresh install has no stored version and reads 0, which differs from any nonzero
            // versionCode. So the first launch and every upgrade both take this branch and reset
            // the timestamp.
            if (settings.getInt("version", 0) != versionCode) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("version", versionCode);
                editor.putLong("timestamp", System.currentTimeMillis());
                // commit writes synchronously, so the new version is stored before the suggestion
                // shows, and it shows only once per version.
                editor.commit();
                Alerts.showAppSuggestion(this);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counted as the queue screens count them
        Database db = new Database(this);
        // A new Database is opened and closed on each resume, and both cursors are closed, so
        // nothing stays open while the activity is in the background.
        db.open();
        Cursor photos = db.getAllPhotos();
        Cursor videos = db.getAllVideos();
        showCounts(photos.getCount(), videos.getCount());
        photos.close();
        videos.close();
        db.close();
    }

    /**
     * Binds a view so a tap starts the given activity class. The class is captured as final for
     * the listener.
     */
    private void open(View entry, final Class<?> screen) {
        entry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main.this, screen));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver in onCreate. mMoPubView stays null in the full version,
        // hence the check.
        unregisterReceiver(mDataReceiver);

        if (mMoPubView != null)
            mMoPubView.destroy();
    }
}
