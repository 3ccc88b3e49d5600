package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mopub.mobileads.MoPubView;

/**
 * The launcher: opens the photo queue, the video queue and the settings, and shows on the first two
 * the queue counts that the DATA broadcast carries.
 */
public class Main extends Activity {

    private Button btnPhotos, btnVideos;
    private MoPubView mMoPubView;

    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            btnPhotos.setText("Photos (" + intent.getIntExtra("photo", 0) + ")");
            btnVideos.setText("Videos (" + intent.getIntExtra("video", 0) + ")");
        }
    };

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

        registerReceiver(mDataReceiver, new IntentFilter(Constants.BROADCAST_DATA_CHANGED));
    }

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
        unregisterReceiver(mDataReceiver);

        if (mMoPubView != null)
            mMoPubView.destroy();
    }
}
