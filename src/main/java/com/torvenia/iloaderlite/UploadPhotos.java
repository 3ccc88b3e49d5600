/*
 * Keeps the photo queue in Database and shows it through PhotoListAdapter on a managed cursor. The
 * cursor's DataSetObserver rebroadcasts both queue counts and toggles the list, the empty image
 * and the sub-menu. The edit, upload and select buttons each start a gear animation, and the real
 * action runs in that animation's end listener. Picker results come back through onActivityResult
 * into addPhoto, which enforces the lite queue limit. UploadCompleteReceiver shows the action
 * panel after an upload and stops UploadMonitor. onDestroy releases the receiver, the observer,
 * the cursor and the database.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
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

import com.torvenia.facebook.FacebookShare;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The photo queue, twin of UploadVideos: adds photos from the gallery (several at once with the
 * Custom gallery setting), opens a row in EditPhoto, and hands the queue to UploadLocations.
 */
public class UploadPhotos extends Activity {

    /**
     * Opened in onCreate and closed only in onDestroy. Every query and change in the activity goes
     * through it.
     */
    private Database mDatabase;
    private PhotoListAdapter mPhotoAdapter;
    private ListView mListViewPhotos;
    private ImageButton btnEdit;
    private ImageButton btnUpload;
    private ImageButton btnClearAll;
    private ImageButton btnSelect;
    /**
     * Managed by the activity and watched by mDataObserver. A requery after any change refreshes
     * the list and runs the observer.
     */
    private Cursor mPhotoCursor;
    private Animation mRotateEdit, mRotateUpload, mRotateSelect;
    private ImageView mImageViewEdit, mImageViewUpload, mImageViewSelect;
    private ImageView mEmptyQueue;
    private SoundEffects mSoundEffect;
    /**
     * Read once in onCreate and passed on to EditPhoto, UploadLocations and FacebookShare. It is
     * null when no token is stored.
     */
    private String access_token = null;
    /**
     * When true, the upload list is reversed before it is handed to UploadLocations.
     */
    private boolean mUploadInOrder = true;
    /**
     * Picks the picker in mAnimationSelectListener. The custom value allows several photos at
     * once; any other value gives a single ACTION_PICK.
     */
    private int mPhotoGallery = Constants.IMAGE_PICKER_CUSTOM;
    private UploadCompleteReceiver mReceiver = null;
    private TextView textview_upload_complete;
    private Button action_button1;
    private Button action_button2;
    /**
     * Set by UploadCompleteReceiver and read by the share button, so sharing always uses the last
     * completed upload's values.
     */
    private int total_upload = 0;
    private String album_url = null, album_name = null, photo_url = null;
    private LinearLayout mActionPanel;
    private Animation mSlideDown;
    private LinearLayout mDashboardSubMenu;
    private Animation mSlideIn, mSlideOut;
    SharedPreferences mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mReceiver = new UploadCompleteReceiver();
        // Only senders holding BROADCAST_PERMISSION reach the receiver. It stays registered until
        // onDestroy, so a completion is seen even while another screen is on top.
        registerReceiver(mReceiver, new IntentFilter(Constants.BROADCAST_UPLOAD_COMPLETE), Constants.BROADCAST_PERMISSION, null);

        // Get Access Token
        mSettings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
        access_token = mSettings.getString("access_token", null);

        //Settings
        mUploadInOrder = mSettings.getBoolean("upload_in_order", true);
        // Settings are read once, so a change made in Settings takes effect only when this screen
        // is created again.
        mPhotoGallery = mSettings.getInt("photo_gallery", Constants.IMAGE_PICKER_CUSTOM);

        setContentView(R.layout.dialog_upload_photos);

        mDashboardSubMenu = (LinearLayout) findViewById(R.id.dashboard_layout_clear);

        mActionPanel = (LinearLayout) findViewById(R.id.layout_action_panel);
        textview_upload_complete = (TextView) findViewById(R.id.textview_upload_complete);
        action_button1 = (Button) findViewById(R.id.action_button1);
        action_button2 = (Button) findViewById(R.id.action_button2);

        // Both buttons start visible; the receiver later hides the share button when an upload
        // returns no album link.
        action_button1.setVisibility(View.VISIBLE);
        action_button2.setVisibility(View.VISIBLE);
        action_button1.setText("Share Photos");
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

        // The edit, upload and select taps only start the gear spinning. Each action waits for its
        // animation to end, in the matching listener below, so the shutter sound plays first.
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
                // Counted when the dialog opens, so the message names the queue size at that
                // moment. 0 and 1 take the singular ("1 photo"); 3 reads "3 photos".
                final int num_of_photos = mPhotoAdapter.getCursor().getCount();
                final String s = ((num_of_photos <= 1) ? String.valueOf(num_of_photos) + " photo" : String.valueOf(num_of_photos) + " photos");
                AlertDialog.Builder alert_dialog = new AlertDialog.Builder(UploadPhotos.this);
                alert_dialog.setTitle("Action");
                alert_dialog.setMessage("Are you sure you want to delete " + s + "?");
                alert_dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mSoundEffect.playLaser();
                        mDatabase.removeAllPhotos();
                        // The requery reloads the list and runs mDataObserver, which rebroadcasts
                        // the counts and shows the empty image.
                        mPhotoAdapter.getCursor().requery();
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

        // Opened here, before the photo cursor is queried from it below.
        mDatabase = new Database(this);
        mDatabase.open();

        mListViewPhotos = (ListView) findViewById(R.id.listview_upload_photos);
        mListViewPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                mSoundEffect.playSoft();
                Intent i = new Intent(UploadPhotos.this, EditPhoto.class);
                Bundle b = new Bundle();
                b.putString("access_token", access_token);
                b.putLong("photo_id", parent.getItemIdAtPosition(position));
                i.putExtras(b);
                // The result returns under REQUEST_EDIT_PHOTO, which onActivityResult has no case
                // for. onResume's requery is what shows any edits.
                startActivityForResult(i, Constants.REQUEST_EDIT_PHOTO);
            }
        });

        mPhotoCursor = mDatabase.getAllPhotos();
        // startManagingCursor lets the activity deactivate and requery the cursor along with its
        // own lifecycle.
        startManagingCursor(mPhotoCursor);
        // The observer runs on every requery, so each queue change updates Main's counts and the
        // empty-state views.
        mPhotoCursor.registerDataSetObserver(mDataObserver);

        // Columns map to views in order: the path goes to the thumbnail, and the caption and tags
        // go to their text views.
        mPhotoAdapter = new PhotoListAdapter(this, R.layout.dialog_upload_photos_list_items, mPhotoCursor,
                new String[]{
                        "photo_path",
                        "photo_caption",
                        "photo_tags"
                }, new int[]{
                R.id.imageview_photo_thumbnail,
                R.id.textview_photo_caption,
                R.id.textview_photo_tags
        }
        );

        mListViewPhotos.setAdapter(mPhotoAdapter);

        // The adapter reports deletions but the row is removed from the database here; the requery
        // then refreshes the list and the counts.
        mPhotoAdapter.setOnDeletedListener(new DeletedItemListener() {
            @Override
            public void onDeleted(int rowId) {
                mDatabase.removePhoto(rowId);
                mPhotoAdapter.getCursor().requery();
            }

        });

        action_button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSoundEffect.playSoft();
                // The panel turns GONE only when mSlideDown ends, in mAnimationSlideDown.
                mActionPanel.startAnimation(mSlideDown);
                Alerts.showReminderWhenDue(UploadPhotos.this);
            }
        });

        action_button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSoundEffect.playSoft();
                mActionPanel.startAnimation(mSlideDown);

                FacebookShare share = new FacebookShare(UploadPhotos.this, access_token);
                // Shares the values saved from the last completion broadcast. total_upload stays 0
                // and the strings stay null until one arrives.
                share.shareOnFacebook(Constants.UPLOAD_PHOTO, total_upload, album_url, album_name, photo_url);
            }
        });
    }

    private class UploadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // Completions of other upload types are ignored here.
            if (extras.getInt("upload_type") == Constants.UPLOAD_PHOTO) {
                mSoundEffect.playShutter();
                mActionPanel.setVisibility(View.VISIBLE);

                // The count and album fields are kept for the share button as well as for the
                // message below.
                total_upload = extras.getInt("count");
                album_url = extras.getString("album_url");
                album_name = extras.getString("album_name");
                photo_url = extras.getString("photo_url");
                // Only a profile upload returns its album's link to share
                action_button1.setVisibility(album_url != null ? View.VISIBLE : View.GONE);
                // A count of 3 with the album name Trip reads "3 photos uploaded to Trip". A count
                // of 1 with no album reads "1 photo uploaded!".
                textview_upload_complete.setText(total_upload + ((total_upload > 1) ? " photos" : " photo") + " uploaded" + ((album_name != null) ? " to " + album_name : "!"));
                // The monitor service is stopped only when a photo completion arrives.
                stopService(new Intent(UploadPhotos.this, UploadMonitor.class));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both pick requests end in addPhoto, and a cancelled pick adds nothing.
        switch (requestCode) {
            case Constants.REQUEST_PICK_PHOTO:
                if (resultCode == RESULT_OK)
                    addPhoto(data.getData());
                break;
            case Constants.REQUEST_PICK_PHOTO_MULTIPLE:
                if (resultCode == RESULT_OK) {
                    ClipData clip = data.getClipData();

                    // A single pick may come back as plain data with no ClipData.
                    if (clip == null)
                        addPhoto(data.getData());
                    else
                        for (int i = 0; i < clip.getItemCount() && addPhoto(clip.getItemAt(i).getUri()); i++) ;
                }
                break;
        }
    }

    /**
     * Queues the photo unless the lite version's queue is full, in which case it shows the limit
     * and returns false.
     */
    private boolean addPhoto(Uri imageUri) {
        // The full version has no limit. The count is taken again for each photo, so in a multiple
        // pick every accepted photo counts toward the next check.
        if (!Utils.IS_FULL_VERSION(this)) {
            Cursor c = mDatabase.getAllPhotos();
            int total = c.getCount();
            c.close();

            if (total >= Constants.LITE_MAX_PHOTOS) {
                Alerts.showQueueLimit(this, 2);
                return false;
            }
        }

        // The caption and tags start empty, for editing later in EditPhoto.
        mDatabase.addPhoto(getPath(imageUri), "", "");
        return true;
    }

    /**
     * Reads the file path from the _data column of the picked uri. getColumnIndexOrThrow throws
     * when the provider has no such column. The query is managed, so the activity closes its
     * cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {"_data"};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow("_data");
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            Cursor c_photos = null;
            Cursor c_videos = null;
            // Broadcast for Main, which shows these counts on its buttons. Both queues are counted
            // so one message carries both numbers.
            Intent i = new Intent(Constants.BROADCAST_DATA_CHANGED);
            c_photos = mDatabase.getAllPhotos();
            c_videos = mDatabase.getAllVideos();
            i.putExtra("photo", c_photos.getCount());
            i.putExtra("video", c_videos.getCount());
            sendBroadcast(i);
            c_photos.close();
            c_videos.close();

            // A non-empty queue shows the list and slides the sub-menu in.
            if (mPhotoCursor.getCount() > 0) {
                mEmptyQueue.setVisibility(View.GONE);
                mListViewPhotos.setVisibility(View.VISIBLE);

                mDashboardSubMenu.startAnimation(mSlideIn);
            } else {
                // enableEditMode is called as a toggle, as in the edit listener, so an emptied
                // queue leaves edit mode and the button goes back to the edit image.
                if (mPhotoAdapter.getEditMode()) {
                    mPhotoAdapter.enableEditMode();
                    btnEdit.setImageResource(R.drawable.big_button_edit_videos);
                }

                mEmptyQueue.setVisibility(View.VISIBLE);
                mListViewPhotos.setVisibility(View.GONE);

                // The slide-out runs only while the sub-menu is showing, so a menu that is already
                // hidden is not animated again.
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

        // Counted from the database at the end of the animation, so a queue emptied in the
        // meantime shows the toast instead.
        @Override
        public void onAnimationEnd(Animation animation) {
            Cursor c = mDatabase.getAllPhotos();

            if (c.getCount() > 0) {
                if (mPhotoAdapter.enableEditMode())
                    btnEdit.setImageResource(R.drawable.big_button_done);
                else
                    btnEdit.setImageResource(R.drawable.big_button_edit_videos);

                // Invalidated so every row is rebuilt in the new mode.
                mPhotoAdapter.notifyDataSetInvalidated();
            } else
                Toast.makeText(UploadPhotos.this, "No photo to edit", Toast.LENGTH_SHORT).show();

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
            // The gear is hidden first, whatever the outcome.
            mImageViewUpload.setVisibility(View.INVISIBLE);
            Cursor cursor = mDatabase.getAllPhotos();

            if (cursor.getCount() > 0) {
                ArrayList<UploadPhotoItem> data = new ArrayList<UploadPhotoItem>();

                // Rows are copied in cursor order and reversed when mUploadInOrder is true. For
                // example, rows A, B, C are handed over as C, B, A.
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    data.add(new UploadPhotoItem(
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("photo_path")),
                            cursor.getString(cursor.getColumnIndex("photo_caption")),
                            cursor.getString(cursor.getColumnIndex("photo_tags"))
                    ));
                }

                Intent i = new Intent(UploadPhotos.this, UploadLocations.class);
                Bundle b = new Bundle();
                b.putInt("upload_type", Constants.UPLOAD_PHOTO);
                b.putString("access_token", access_token);

                //Determine the order
                if (mUploadInOrder)
                    Collections.reverse(data);

                b.putParcelableArrayList("data", data);
                i.putExtras(b);
                // The queue is left in the database; handing it over removes nothing here.
                startActivity(i);
            } else {
                Toast.makeText(UploadPhotos.this, "No photo selected", Toast.LENGTH_SHORT).show();
            }

            cursor.close();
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
            mImageViewSelect.setVisibility(View.INVISIBLE);

            // Pick one photo from the gallery, or several with the Custom gallery
            Intent photoPickerIntent;
            // The single-photo request is the default; the custom gallery switches it to the
            // multiple request.
            int request = Constants.REQUEST_PICK_PHOTO;

            // EXTRA_ALLOW_MULTIPLE lets the picker return a ClipData, which is handled under
            // REQUEST_PICK_PHOTO_MULTIPLE. A picker that returns one uri in data is handled there
            // too.
            if (mPhotoGallery == Constants.IMAGE_PICKER_CUSTOM) {
                photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                request = Constants.REQUEST_PICK_PHOTO_MULTIPLE;
            } else {
                photoPickerIntent = new Intent(Intent.ACTION_PICK);
            }
            photoPickerIntent.setType("image/*");

            // When no app can handle the intent, the user gets a toast rather than a crash.
            try {
                startActivityForResult(photoPickerIntent, request);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Could not load photo picker. Please email support", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Animation.AnimationListener mAnimationSlideIn = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // The empty image hides as the slide starts; the sub-menu and list become visible when
            // it ends.
            mEmptyQueue.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mDashboardSubMenu.setVisibility(View.VISIBLE);
            mListViewPhotos.setVisibility(View.VISIBLE);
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
            // INVISIBLE keeps the sub-menu's space, while the list is set to GONE.
            mDashboardSubMenu.setVisibility(View.INVISIBLE);
            mEmptyQueue.setVisibility(View.VISIBLE);
            mListViewPhotos.setVisibility(View.GONE);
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
            // Set to GONE after the slide, so the panel takes no space until the next completion
            // shows it.
            mActionPanel.setVisibility(View.GONE);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        mSoundEffect.init();

        // The null check covers an adapter already cleared. The requery picks up changes made in
        // EditPhoto and refreshes the counts through the observer.
        if (mPhotoAdapter != null) {
            mPhotoAdapter.getCursor().requery();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // Releases happen in reverse order of setup: the observer, then the cursor, then the
        // database the cursor came from.
        mPhotoAdapter = null;
        mPhotoCursor.unregisterDataSetObserver(mDataObserver);
        mPhotoCursor.close();
        mDatabase.close();
    }
}
