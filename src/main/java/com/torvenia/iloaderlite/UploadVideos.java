/*
 * Keeps a queue of videos in a local database and lets the user pick, edit, delete and send them
 * on for upload. onCreate picks a layout from the saved screen setting and wires each big button
 * to a spinning-gear animation; the button's real work runs in that animation's end listener. The
 * queued-video cursor feeds both the list adapter and mDataObserver, so every requery after an
 * add, delete or clear rebroadcasts the photo and video counts and switches between the list and
 * the empty-queue image. A receiver registered in onCreate and unregistered in onDestroy shows the
 * completion panel when an upload finishes.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.torvenia.facebook.FacebookShare;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class UploadVideos extends Activity {

    /**
     * Opened in onCreate and closed last in onDestroy; every queue read and write goes through it.
     */
    private Database mDatabase;
    private VideoListAdapter mVideoAdapter;
    private ListView mListViewVideos;
    private ImageButton btnEdit;
    private ImageButton btnUpload;
    private ImageButton btnClearAll;
    private ImageButton btnSelect;
    /**
     * Cursor over all queued videos, shared by the adapter and mDataObserver; a requery on it is
     * what refreshes the list and the empty-queue state.
     */
    private Cursor mVideoCursor;
    private Animation mRotateEdit, mRotateUpload, mRotateSelect;
    private ImageView mImageViewEdit, mImageViewUpload, mImageViewSelect;
    private ImageView mEmptyQueue;
    private SoundEffects mSoundEffect;
    /**
     * Read from preferences and may be null; it is passed unchanged to EditVideo, UploadLocations
     * and FacebookShare.
     */
    private String access_token = null;
    /**
     * When true, the upload list is reversed from cursor order before it is handed to
     * UploadLocations.
     */
    private boolean mUploadInOrder = true;
    private UploadCompleteReceiver mReceiver = null;
    private TextView textview_upload_complete;
    private IntentFilter mFilter = null;
    private Button action_button1;
    private Button action_button2;
    /**
     * Set from the last upload-complete broadcast and read by the share button; until a broadcast
     * arrives it stays 0, and video_url stays null.
     */
    private int total_upload = 0;
    private String video_url = null;
    private LinearLayout mActionPanel;
    private Animation mSlideDown;
    private LinearLayout mDashboardSubMenu;
    private Animation mSlideIn, mSlideOut;
    SharedPreferences mSettings;

    private MoPubView mMoPubView;
    private MoPubInterstitial mInterstitial;

    private Chartboost mChartboost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only broadcasts from senders holding Constants.BROADCAST_PERMISSION reach the receiver;
        // the same action is checked again in onReceive.
        mFilter = new IntentFilter();
        mFilter.addAction("com.torvenia.iloaderlite.intent.action.UPLOAD_COMPLETE");
        mReceiver = new UploadCompleteReceiver();
        registerReceiver(mReceiver, mFilter, Constants.BROADCAST_PERMISSION, null);

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

        // Both branches run the same start-up steps and differ only in the app id and signature
        // strings, chosen by edition.
        if (Utils.IS_FULL_VERSION(this)) {
            // Initialize Chartboost
            mChartboost = Chartboost.sharedChartboost();
            String appId = "YOUR_CHARTBOOST_APP_ID_FULL";
            String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE_FULL";
            mChartboost.onCreate(this, appId, appSignature, null);
            mChartboost.startSession();
        } else {
            // Initialize Chartboost
            mChartboost = Chartboost.sharedChartboost();
            String appId = "YOUR_CHARTBOOST_APP_ID_LITE";
            String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE_LITE";
            mChartboost.onCreate(this, appId, appSignature, null);
            mChartboost.startSession();
        }

        // Get Access Token
        mSettings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
        // Null when no token has been saved; nothing here checks it before it is forwarded.
        access_token = mSettings.getString("access_token", null);

        //Settings
        mUploadInOrder = mSettings.getBoolean("upload_in_order", true);

        // LAYOUT_AUTO chooses a layout from the measured width class, while each custom value
        // forces one layout; for example a saved LAYOUT_CUSTOM_2 gives the 1280x720 layout on any
        // device. Every layout chosen here must contain all the view ids looked up below.
        int screenLayout = mSettings.getInt("screen_layout", Screen.LAYOUT_AUTO);
        switch (screenLayout) {
            case Screen.LAYOUT_AUTO:
                switch (Screen.getScreenSize(this)) {
                    case Screen.SCREEN_WIDTH_NORMAL:
                        setContentView(R.layout.dialog_upload_videos);
                        break;
                    case Screen.SCREEN_WIDTH_540:
                        setContentView(R.layout.dialog_upload_videos_960x540);
                        break;
                    case Screen.SCREEN_WIDTH_720:
                        // These devices use the 960x540 layout instead of the 1280x720 one
                        if (Build.MODEL.equalsIgnoreCase("SGH-T999")
                                || Build.MODEL.equalsIgnoreCase("GT-I9300")
                                || Build.MODEL.equalsIgnoreCase("SHV-E210K")
                                || Build.MODEL.equalsIgnoreCase("SHV-E210L")
                                || Build.MODEL.equalsIgnoreCase("SHV-E210S")
                                || Build.MODEL.equalsIgnoreCase("SGH-N064")
                                || Build.MODEL.equalsIgnoreCase("SGH-I747")
                                || Build.MODEL.equalsIgnoreCase("SPH-L710")
                                || Build.MODEL.equalsIgnoreCase("SGH-R530")
                                || Build.MODEL.equalsIgnoreCase("SGH-I747M")
                                || Build.MODEL.equalsIgnoreCase("SC-06D")
                                || Build.MODEL.equalsIgnoreCase("GT-I9250")
                                || Build.MODEL.equalsIgnoreCase("GT-I9250M")
                                || Build.MODEL.equalsIgnoreCase("GT-I9305")
                                || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I747")
                                || Build.MODEL.equalsIgnoreCase("LT26i")
                                || Build.MODEL.equalsIgnoreCase("LT26w")
                                || Build.MODEL.equalsIgnoreCase("GT-N7100")
                                || Build.MODEL.equalsIgnoreCase("GT-N7000")
                                || Build.MODEL.equalsIgnoreCase("GT-N7105")
                                || Build.MODEL.equalsIgnoreCase("SGH-T889")
                                || Build.MODEL.equalsIgnoreCase("Galaxy Nexus")) {
                            setContentView(R.layout.dialog_upload_videos_960x540);
                        } else {
                            setContentView(R.layout.dialog_upload_videos_1280x720);
                        }
                        break;
                    case Screen.SCREEN_WIDTH_800:
                        setContentView(R.layout.dialog_upload_videos_1200x800);
                        break;
                    // Width class 768 shares the 1200x800 layout with width class 800.
                    case Screen.SCREEN_WIDTH_768:
                        setContentView(R.layout.dialog_upload_videos_1200x800);
                        break;
                }
                break;
            case Screen.LAYOUT_CUSTOM_1:
                setContentView(R.layout.dialog_upload_videos_960x540);
                break;
            case Screen.LAYOUT_CUSTOM_2:
                setContentView(R.layout.dialog_upload_videos_1280x720);
                break;
            case Screen.LAYOUT_CUSTOM_3:
                setContentView(R.layout.dialog_upload_videos_1200x800);
                break;
        }

        // Initialize MoPub in the lite version, in the banner of the layout set above
        if (!Utils.IS_FULL_VERSION(this)) {
            // The banner is set up only in the lite edition, so in the full edition mMoPubView
            // stays null, which onDestroy checks before destroying it.
            mMoPubView = (MoPubView) findViewById(R.id.advertising_banner_view);
            mMoPubView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
            mMoPubView.loadAd();
        }


        mDashboardSubMenu = (LinearLayout) findViewById(R.id.dashboard_layout_clear);

        mActionPanel = (LinearLayout) findViewById(R.id.layout_action_panel);
        textview_upload_complete = (TextView) findViewById(R.id.textview_upload_complete);
        action_button1 = (Button) findViewById(R.id.action_button1);
        action_button2 = (Button) findViewById(R.id.action_button2);

        // The action panel stays hidden until an upload completes; button 1 then shares the result
        // and button 2 only closes the panel and may show a reminder.
        action_button1.setVisibility(View.VISIBLE);
        action_button2.setVisibility(View.VISIBLE);
        action_button1.setText("Share Videos");
        action_button2.setText("Nothing");

        btnEdit = (ImageButton) findViewById(R.id.button_edit);
        btnUpload = (ImageButton) findViewById(R.id.button_upload);
        btnSelect = (ImageButton) findViewById(R.id.button_select);
        btnClearAll = (ImageButton) findViewById(R.id.db_button_clear_all);

        mImageViewEdit = (ImageView) findViewById(R.id.imageViewEdit);
        mImageViewUpload = (ImageView) findViewById(R.id.imageViewUpload);
        mImageViewSelect = (ImageView) findViewById(R.id.imageViewSelect);

        mEmptyQueue = (ImageView) findViewById(R.id.imageview_empty_queue);

        mRotateEdit = AnimationUtils.loadAnimation(this, R.anim.rotate_gear);
        mRotateUpload = AnimationUtils.loadAnimation(this, R.anim.rotate_gear);
        mRotateSelect = AnimationUtils.loadAnimation(this, R.anim.rotate_gear);

        mSlideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        mSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        mSlideDown = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
        mSlideDown.setAnimationListener(mAnimationSlideDown);

        mRotateEdit.setAnimationListener(mAnimationEditListener);
        mRotateUpload.setAnimationListener(mAnimationUploadListener);
        mRotateSelect.setAnimationListener(mAnimationSelectListener);

        mSlideIn.setAnimationListener(mAnimationSlideIn);
        mSlideOut.setAnimationListener(mAnimationSlideOut);

        mSoundEffect = new SoundEffects(this);

        btnEdit.setImageResource(R.drawable.big_button_edit_videos);
        btnUpload.setImageResource(R.drawable.big_button_upload_videos);
        btnSelect.setImageResource(R.drawable.big_button_select_videos);

        // Each of the three big buttons only shows and spins its gear here; the matching listener
        // runs the action in onAnimationEnd, so the action starts after the animation ends, not on
        // the click itself.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageViewEdit.setVisibility(View.VISIBLE);
                mImageViewEdit.startAnimation(mRotateEdit);
            }
        });

        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageViewUpload.setVisibility(View.VISIBLE);
                mImageViewUpload.startAnimation(mRotateUpload);
            }
        });

        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageViewSelect.setVisibility(View.VISIBLE);
                mImageViewSelect.startAnimation(mRotateSelect);
            }
        });

        btnClearAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The count comes from the adapter's cursor, so it matches what the list shows;
                // for example 1 gives "1 video", 0 gives "0 video", 3 gives "3 videos".
                final int num_of_videos = mVideoAdapter.getCursor().getCount();
                final String s = ((num_of_videos <= 1) ? String.valueOf(num_of_videos) + " video" : String.valueOf(num_of_videos) + " videos");
                AlertDialog.Builder alert_dialog = new AlertDialog.Builder(UploadVideos.this);
                alert_dialog.setTitle("Action");
                alert_dialog.setMessage("Are you sure you want to delete " + s + "?");
                alert_dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSoundEffect.playLaser();
                        // The requery fires mDataObserver, which rebroadcasts the counts and swaps
                        // the list for the empty-queue image.
                        mDatabase.removeAllVideos();
                        mVideoAdapter.getCursor().requery();
                    }
                });

                alert_dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                AlertDialog alert = alert_dialog.create();
                alert.show();
            }
        });

        // The database is opened before the first query below; the click listeners that use it
        // cannot fire until onCreate has returned.
        mDatabase = new Database(this);
        mDatabase.open();

        mListViewVideos = (ListView) findViewById(R.id.listview_upload_videos);
        mListViewVideos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                mSoundEffect.playSoft();
                Intent i = new Intent(UploadVideos.this, EditVideo.class);
                Bundle b = new Bundle();
                b.putString("access_token", access_token);
                // The adapter's item id for the tapped row is passed as video_id so EditVideo can
                // load that row.
                b.putLong("video_id", parent.getItemIdAtPosition(position));
                i.putExtras(b);
                startActivityForResult(i, Constants.REQUEST_EDIT_VIDEO);
            }
        });

        // startManagingCursor ties the cursor to the activity lifecycle, and the observer makes
        // each later requery call mDataObserver.onChanged.
        mVideoCursor = mDatabase.getAllVideos();
        startManagingCursor(mVideoCursor);
        mVideoCursor.registerDataSetObserver(mDataObserver);

        // The three column names map in order onto the thumbnail, title and description views of
        // each row.
        mVideoAdapter = new VideoListAdapter(this, this, R.layout.dialog_upload_videos_list_items, mVideoCursor,
                new String[]{
                        "video_path",
                        "video_title",
                        "video_description"
                }, new int[]{
                R.id.imageview_photo_thumbnail,
                R.id.textview_video_title,
                R.id.textview_video_description
        }
        );

        mListViewVideos.setAdapter(mVideoAdapter);

        // A delete from a row removes it by id, then the requery updates the list and the counts
        // through mDataObserver.
        mVideoAdapter.setOnDeletedListener(new DeletedItemListener() {
            @Override
            public void onDeleted(int rowId) {
                mDatabase.removeVideo(rowId);
                mVideoAdapter.getCursor().requery();
            }

        });

        action_button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSoundEffect.playSoft();
                // The slide-down animation hides the panel only when it ends, through
                // mAnimationSlideDown.
                mActionPanel.startAnimation(mSlideDown);
                Alerts.showReminderWhenDue(UploadVideos.this);
            }
        });

        action_button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSoundEffect.playSoft();
                mActionPanel.startAnimation(mSlideDown);

                FacebookShare share = new FacebookShare(UploadVideos.this, access_token);
                // Shares the count and video URL stored from the last completion broadcast.
                share.shareOnFacebook(Constants.UPLOAD_VIDEO, total_upload, video_url, "", "");
            }
        });
    }

    /**
     * Reacts only to the upload-complete action, and only when its upload_type is UPLOAD_VIDEO;
     * other types are ignored.
     */
    private class UploadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "";
            Bundle extras = intent.getExtras();

            if (!intent.getAction().equals("com.torvenia.iloaderlite.intent.action.UPLOAD_COMPLETE"))
                return;

            // getInt returns 0 when the extra is absent, so a missing type never matches
            // UPLOAD_VIDEO unless that constant is 0.
            int upload_type = extras.getInt("upload_type");

            if (upload_type == Constants.UPLOAD_VIDEO) {
                mSoundEffect.playShutter();
                mActionPanel.setVisibility(View.VISIBLE);

                // A count above 1 uses the plural string and 0 or 1 the singular one; for example
                // count 3 formats the multiple-videos message with 3.
                if (extras.getInt("count") > 1)
                    message = getString(R.string.upload_video_complete_multiple, extras.getInt("count"));
                else
                    message = getString(R.string.upload_video_complete_single, extras.getInt("count"));

                total_upload = extras.getInt("count");
                video_url = extras.getString("video_url");
                textview_upload_complete.setText(message);
                // The upload monitor service is stopped once the finished upload has been
                // reported.
                stopService(new Intent(UploadVideos.this, UploadMonitor.class));

                Map<String, String> map = new HashMap<String, String>();
                // The default of 0 is used if the count extra is missing.
                map.put("Number of Videos", "" + extras.getInt("count", 0));
                FlurryAgent.logEvent("Finished Upload Videos", map);

                // Lite version: show either a MoPub or a Chartboost interstitial
                if (!Utils.IS_FULL_VERSION(UploadVideos.this)) {
                    // nextInt(10) returns 0 to 9; the five even values pick a MoPub interstitial
                    // and the five odd ones a Chartboost one, so each is chosen about half the
                    // time.
                    Random rand = new Random();
                    int ad = rand.nextInt(10);

                    if ((ad % 2) == 0) {
                        // Each completion makes a new interstitial and overwrites the field, so
                        // onDestroy only destroys the latest one.
                        mInterstitial = new MoPubInterstitial(UploadVideos.this, "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID");
                        mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

                            @Override
                            public void onInterstitialShown(MoPubInterstitial arg0) {
                            }

                            @Override
                            public void onInterstitialLoaded(MoPubInterstitial arg0) {
                                // The ad is shown from the loaded callback, after load() below has
                                // finished, and only if it reports ready.
                                if (arg0.isReady()) {
                                    mInterstitial.show();
                                }
                            }

                            @Override
                            public void onInterstitialFailed(MoPubInterstitial arg0, MoPubErrorCode arg1) {
                            }

                            @Override
                            public void onInterstitialDismissed(MoPubInterstitial arg0) {
                            }

                            @Override
                            public void onInterstitialClicked(MoPubInterstitial arg0) {
                            }
                        });
                        // Showing happens later, in onInterstitialLoaded; nothing is shown here.
                        mInterstitial.load();
                    } else {
                        mChartboost.showInterstitial();
                    }
                }
            }
        }
    }

    /**
     * Only picker results are handled; results from EditVideo are ignored here, and the list is
     * refreshed by the requery in onResume, which runs after this method.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.REQUEST_PICK_VIDEO:
                if (resultCode == RESULT_OK) {
                    Uri videoUri = data.getData();
                    // Duration stays 0 when the file cannot be read or prepared; the exception is
                    // printed and the video is still queued.
                    int duration = 0;

                    // The player is used only to read the duration in milliseconds.
                    MediaPlayer mp = new MediaPlayer();
                    try {
                        mp.setDataSource(getPath(videoUri));
                        mp.prepare();
                        duration = mp.getDuration();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // Placed after the catch blocks so the player is released whether or not one
                    // of the listed exceptions was thrown.
                    mp.release();

                    // File length in bytes; like the duration, it is stored as text.
                    File f = new File(getPath(videoUri));

                    // The lite version allows only one queued video
                    if (Utils.IS_FULL_VERSION(this)) {
                        // The full edition queues every picked video with its path and display
                        // name; empty strings fill the other text fields.
                        mDatabase.addVideo(
                                getPath(videoUri),
                                getDisplayName(videoUri),
                                "",
                                "",
                                String.valueOf(duration),
                                String.valueOf(f.length()),
                                ""
                        );
                    } else {
                        // The lite edition counts the queue with a fresh cursor, closed right
                        // away; with one video already queued (total 1) it shows the limit alert
                        // and adds nothing.
                        Cursor c = mDatabase.getAllVideos();
                        int total = c.getCount();
                        c.close();

                        if (total >= 1)
                            Alerts.showQueueLimit(this, 3);
                        else
                            mDatabase.addVideo(
                                    getPath(videoUri),
                                    getDisplayName(videoUri),
                                    "",
                                    "",
                                    String.valueOf(duration),
                                    String.valueOf(f.length()),
                                    ""
                            );
                    }
                }
                break;
        }
    }

    /**
     * Queries the content provider for the _data column of the picked URI and returns the file
     * path in the first row. getColumnIndexOrThrow throws if the provider has no such column. The
     * cursor is managed by the activity, so it is not closed here.
     */
    public String getPath(Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Same query pattern as getPath but reads _display_name, which becomes the queued video's
     * initial title.
     */
    public String getDisplayName(Uri uri) {
        String[] projection = {"_display_name"};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow("_display_name");
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Runs on every requery of mVideoCursor. It first broadcasts fresh photo and video counts from
     * short-lived cursors, then updates the queue view from mVideoCursor.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            Cursor c_photos = null;
            Cursor c_videos = null;
            // Both counts are read from new cursors that are closed after sending, so
            // mVideoCursor's position is left alone.
            Intent i = new Intent("com.torvenia.iloaderlite.intent.action.DATA");
            c_photos = mDatabase.getAllPhotos();
            c_videos = mDatabase.getAllVideos();
            i.putExtra("photo", c_photos.getCount());
            i.putExtra("video", c_videos.getCount());
            sendBroadcast(i);
            c_photos.close();
            c_videos.close();

            if (mVideoCursor.getCount() > 0) {
                mEmptyQueue.setVisibility(View.GONE);
                mListViewVideos.setVisibility(View.VISIBLE);

                // The slide-in listener hides the empty image when it starts and shows the
                // sub-menu and list when it ends, so it plays on each change while the queue has
                // videos.
                mDashboardSubMenu.startAnimation(mSlideIn);
            } else {
                // When the queue empties during edit mode, the same toggle the Edit button uses
                // turns edit mode off and the Edit image is restored, so adapter and button agree
                // when videos are added again.
                if (mVideoAdapter.getEditMode()) {
                    mVideoAdapter.enableEditMode();
                    btnEdit.setImageResource(R.drawable.big_button_edit_videos);
                }

                mEmptyQueue.setVisibility(View.VISIBLE);
                mListViewVideos.setVisibility(View.GONE);

                // The slide-out plays only while the sub-menu is visible, so repeated changes on
                // an empty queue do not replay it.
                if (mDashboardSubMenu.getVisibility() == View.VISIBLE)
                    mDashboardSubMenu.startAnimation(mSlideOut);
            }
        }
    };

    private Animation.AnimationListener mAnimationEditListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            mSoundEffect.playShutter();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        // Flips edit mode only when the queue has videos; enableEditMode's return picks the Done
        // or Edit image, and invalidating the data set redraws the rows in the new mode.
        @Override
        public void onAnimationEnd(Animation animation) {
            Cursor c = mDatabase.getAllVideos();

            if (c.getCount() > 0) {
                if (mVideoAdapter.enableEditMode())
                    btnEdit.setImageResource(R.drawable.big_button_done);
                else
                    btnEdit.setImageResource(R.drawable.big_button_edit_videos);

                mVideoAdapter.notifyDataSetInvalidated();
            } else
                Toast.makeText(UploadVideos.this, "No video to edit", Toast.LENGTH_SHORT).show();

            // Closed on both branches, including the empty-queue toast.
            c.close();
            mImageViewEdit.setVisibility(View.INVISIBLE);
        }
    };

    private Animation.AnimationListener mAnimationUploadListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            mSoundEffect.playShutter();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the gear first so it is gone on both the upload and the empty-queue path.
            mImageViewUpload.setVisibility(View.INVISIBLE);
            Cursor c = mDatabase.getAllVideos();

            if (c.getCount() > 0) {
                // A second, managed cursor supplies the rows; the unmanaged one from above is only
                // used for the empty check and is closed at the end.
                Cursor cursor = mDatabase.getAllVideos();
                ArrayList<UploadVideoItem> data = null;
                startManagingCursor(cursor);

                if (cursor.getCount() > 0) {
                    data = new ArrayList<UploadVideoItem>();

                    // Copies every row into an UploadVideoItem with its id, path, title,
                    // description and privacy.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        data.add(new UploadVideoItem(
                                cursor.getInt(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("video_path")),
                                cursor.getString(cursor.getColumnIndex("video_title")),
                                cursor.getString(cursor.getColumnIndex("video_description")),
                                cursor.getString(cursor.getColumnIndex("video_privacy"))
                        ));
                    }

                    Intent i = new Intent(UploadVideos.this, UploadLocations.class);
                    Bundle b = new Bundle();
                    b.putInt("upload_type", Constants.UPLOAD_VIDEO);
                    b.putString("access_token", access_token);

                    //Determine the order
                    if (mUploadInOrder)
                        Collections.reverse(data);

                    // The list is passed as parcelables, so UploadLocations gets its own copies
                    // rather than the cursor.
                    b.putParcelableArrayList("data", data);
                    i.putExtras(b);
                    startActivity(i);
                }
            } else {
                Toast.makeText(UploadVideos.this, "No video selected", Toast.LENGTH_SHORT).show();
            }

            c.close();
        }
    };

    private Animation.AnimationListener mAnimationSelectListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            mSoundEffect.playShutter();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the gear before launching the picker so it is not left showing when the
            // activity returns.
            mImageViewSelect.setVisibility(View.INVISIBLE);

            // Pick a single video from the gallery
            Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
            videoPickerIntent.setType("video/*");

            try {
                startActivityForResult(videoPickerIntent, Constants.REQUEST_PICK_VIDEO);
            } catch (ActivityNotFoundException e) {
                // If no app handles the pick intent, a toast is shown and nothing is queued.
                Toast.makeText(getApplicationContext(), "Could not load video picker. Please email support", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Animation.AnimationListener mAnimationSlideIn = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // The empty image goes at the start so it never overlaps the list while the sub-menu
            // slides in.
            mEmptyQueue.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The sub-menu and list become visible only after the slide finishes.
            mDashboardSubMenu.setVisibility(View.VISIBLE);
            mListViewVideos.setVisibility(View.VISIBLE);
        }
    };

    private Animation.AnimationListener mAnimationSlideOut = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // After the slide-out, the sub-menu is hidden but keeps its space, while the list is
            // removed from the layout and the empty image takes its place.
            mDashboardSubMenu.setVisibility(View.INVISIBLE);
            mEmptyQueue.setVisibility(View.VISIBLE);
            mListViewVideos.setVisibility(View.GONE);
        }
    };

    private Animation.AnimationListener mAnimationSlideDown = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Removes the action panel from the layout once the slide-down finishes; the receiver
            // makes it visible again on the next completed upload.
            mActionPanel.setVisibility(View.GONE);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Sound effects are set up again on every resume.
        mSoundEffect.init();

        // The adapter is null after onDestroy; otherwise the requery picks up changes made by
        // EditVideo or the picker and fires mDataObserver.
        if (mVideoAdapter != null) {
            mVideoAdapter.getCursor().requery();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        mVideoAdapter = null;
        // The observer is detached before the cursor is closed, and the cursor is closed before
        // the database.
        mVideoCursor.unregisterDataSetObserver(mDataObserver);
        mVideoCursor.close();
        mDatabase.close();

        FlurryAgent.onEndSession(this);

        // Ad views exist only in the lite edition, and each is destroyed only if it was created.
        if (!Utils.IS_FULL_VERSION(this)) {
            if (mMoPubView != null)
                mMoPubView.destroy();

            if (mInterstitial != null) {
                mInterstitial.destroy();
            }
        }
    }
}
