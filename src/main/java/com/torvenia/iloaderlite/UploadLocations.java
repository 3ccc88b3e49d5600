/*
 * Lets the user choose where the selected photos or videos are uploaded (profile, groups or pages)
 * and then starts the upload. onCreate reads the saved token and user id, takes the item list from
 * the launching intent, and builds a list with a fixed profile row plus group and page rows that
 * appear only when cached JSON yields at least one entry of each. A tap either starts
 * UploadMonitor at once (profile videos) or opens a chooser for a result, which onActivityResult
 * combines with the stored token and items into the service's extras. UploadMonitor is started
 * only when Utils.isConnected reports a connection; each start then opens UploadStatus and
 * finishes this screen, while an offline attempt shows a toast and leaves the screen open.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.torvenia.facebook.FacebookGroupItem;
import com.torvenia.facebook.FacebookPageItem;
import com.torvenia.facebook.JsonParser;

import java.util.ArrayList;

public class UploadLocations extends Activity {
	private TextView titlebar;
	private ImageButton btnAction1;

	/**
	 * Both are read from the "iLoader" preferences in onCreate and are null when the key is
	 * absent; the token is passed unchanged to every chooser and to UploadMonitor.
	 */
	private String access_token = null, user_id = null;
	/**
	 * Photo or video constant from the launching intent; it decides which item list receives the
	 * caller's data and is forwarded to the Pages and Groups choosers.
	 */
	private int mUploadType;

	/**
	 * In this class the pages and groups lists are used only to decide whether their rows appear;
	 * their contents are never forwarded.
	 */
	private ArrayList<FacebookPageItem> mPages = new ArrayList<FacebookPageItem>();
	private ArrayList<FacebookGroupItem> mGroups = new ArrayList<FacebookGroupItem>();
	/**
	 * Rows in display order; the adapter is given this same list, so a tapped position indexes it
	 * directly in onItemClick.
	 */
	private ArrayList<UploadLocationItem> mUploadLocations = new ArrayList<UploadLocationItem>();
	/**
	 * Only one of these two lists is replaced by the intent's list, and the other stays an empty
	 * list rather than null.
	 */
	private ArrayList<UploadPhotoItem> mPhotoItems = new ArrayList<UploadPhotoItem>();
	private ArrayList<UploadVideoItem> mVideoItems = new ArrayList<UploadVideoItem>();
	
	private ListView mListLocations;
	private UploadLocationListAdapter mUploadLocationAdapter;

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_upload_locations);

		SharedPreferences settings = getSharedPreferences("iLoader",
				Context.MODE_PRIVATE);
		access_token = settings.getString("access_token", null);
		user_id = settings.getString("user_id", null);

		Bundle extras = getIntent().getExtras();
		// Any upload_type other than photos is treated as videos. The "data" extra holds whichever
		// list the caller sent.
		mUploadType = extras.getInt("upload_type");
		
		// Example: with the video constant, mVideoItems receives the "data" list and mPhotoItems
		// stays empty for the life of this screen.
		if (mUploadType == Constants.UPLOAD_PHOTO)
			mPhotoItems = extras.getParcelableArrayList("data");
		else
			mVideoItems = extras.getParcelableArrayList("data");

		titlebar = (TextView) findViewById(R.id.title_text);
		titlebar.setVisibility(View.VISIBLE);
		titlebar.setText("Where to?");

		// The layout's shared action button becomes a cancel button that closes the screen without
		// returning a result or starting anything.
		btnAction1 = (ImageButton) findViewById(R.id.button_action_1);
		btnAction1.setVisibility(View.VISIBLE);
		btnAction1.setImageDrawable(getResources().getDrawable(
				R.drawable.small_button_cancel));

		mListLocations = (ListView) findViewById(R.id.listview_upload_locations);

		btnAction1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The profile row's thumbnail is the user's small Graph API profile picture, with the
		// token sent as a query parameter.
		String profileThumbnail = "https://graph.facebook.com/" + user_id
		+ "/picture?type=small&access_token=" + access_token;
		// Location ids are the fixed upload_location codes that onItemClick switches on. The profile
		// entry is always listed first.
		mUploadLocations.add(new UploadLocationItem(Constants.UPLOAD_LOCATION_PROFILE, "My Profiles", profileThumbnail));
		
		// Groups and pages come from cached JSON files; a null result skips that section, so its
		// row is never added.
		String fql_json = Utils.loadJSON(this, "data.json");
		String page_json = Utils.loadJSON(this, "pages.json");
		
		// Groups are checked before pages, so with both present the rows read profile, groups,
		// pages; with neither, only the profile row is shown.
		if (fql_json != null) {
			// retrieve group list
			mGroups = JsonParser.getGroupList(fql_json);
			
			if (mGroups.size() > 0)
				mUploadLocations.add(new UploadLocationItem(Constants.UPLOAD_LOCATION_GROUP, "My Groups"));
		}

		if (page_json != null) {
			// retrieve page list
			mPages = JsonParser.getPageList(page_json, access_token);
			
			if (mPages.size() > 0)
				mUploadLocations.add(new UploadLocationItem(Constants.UPLOAD_LOCATION_FAN_PAGE, "My Pages"));
		}

		// The adapter receives this activity and the same list instance that onItemClick reads.
		mUploadLocationAdapter = new UploadLocationListAdapter(UploadLocations.this, mUploadLocations);
		mListLocations.setAdapter(mUploadLocationAdapter);
		mListLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The switch uses the row's location id, not its position, because the group and
				// page rows may be absent and positions then shift.
				switch (mUploadLocations.get(position).getLocationId()) {
				case Constants.UPLOAD_LOCATION_PROFILE:
					// For the profile, photos first need an album picked in PhotoAlbums, while videos
					// start uploading immediately.
					switch (mUploadType) {
					case Constants.UPLOAD_PHOTO:
						// A profile photo upload needs an album first, so PhotoAlbums is opened
						// and its answer is handled under REQUEST_LOCATION_PROFILE in
						// onActivityResult.
						Intent uploadProfile = new Intent(UploadLocations.this, PhotoAlbums.class);
						uploadProfile.putExtra("upload_type", Constants.UPLOAD_PHOTO);
						uploadProfile.putExtra("upload_location", Constants.UPLOAD_LOCATION_PROFILE);
						uploadProfile.putExtra("access_token", access_token);
						startActivityForResult(uploadProfile, Constants.REQUEST_LOCATION_PROFILE);
						break;
					case Constants.UPLOAD_VIDEO:
						// The service gets the video list and the token in its extras, and
						// UploadStatus is given the same list so that it can show the items.
						final Intent uploadIntent = new Intent(UploadLocations.this, UploadMonitor.class);
						Bundle b = new Bundle();
						b.putInt("upload_type", Constants.UPLOAD_VIDEO);
						b.putInt("upload_location", Constants.UPLOAD_LOCATION_PROFILE);
						b.putString("access_token", access_token);
						b.putParcelableArrayList("data", mVideoItems);
						uploadIntent.putExtras(b);
						
						// When offline, the service is not started and the screen stays open, so
						// the user can tap the row again.
						if (Utils.isConnected(UploadLocations.this)) {
							startService(uploadIntent);
							Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
							uploadStatus.putExtra("upload_type", Constants.UPLOAD_VIDEO);
							uploadStatus.putParcelableArrayListExtra("data", mVideoItems);
							startActivity(uploadStatus);

							LogUtils.appendLog("[UploadVideos] - Upload Service Started");
							// Finishing after the service starts removes this screen from the back
							// stack, so going back from UploadStatus does not return here.
							finish();
						} else
							Toast.makeText(UploadLocations.this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
						break;
					}
					break;
				case Constants.UPLOAD_LOCATION_FAN_PAGE:
					// The Pages chooser gets the token, the location and the upload type; the
					// inner switch copies only the photo and video values, so any other type sends
					// no upload_type.
					Intent uploadPage = new Intent(UploadLocations.this, Pages.class);
					uploadPage.putExtra("access_token", access_token);
					uploadPage.putExtra("upload_location", Constants.UPLOAD_LOCATION_FAN_PAGE);
					
					switch (mUploadType) {
					case Constants.UPLOAD_PHOTO:
						uploadPage.putExtra("upload_type", Constants.UPLOAD_PHOTO);
						break;
					case Constants.UPLOAD_VIDEO:
						uploadPage.putExtra("upload_type", Constants.UPLOAD_VIDEO);
						break;
					}
					
					// Request codes tell onActivityResult which chooser answered.
					startActivityForResult(uploadPage, Constants.REQUEST_LOCATION_PAGE);
					break;
				case Constants.UPLOAD_LOCATION_GROUP:
					// Groups receives the same three extras as Pages, with its own location
					// constant.
					Intent uploadGroup = new Intent(UploadLocations.this, Groups.class);
					uploadGroup.putExtra("access_token", access_token);
					uploadGroup.putExtra("upload_location", Constants.UPLOAD_LOCATION_GROUP);
					
					switch (mUploadType) {
					case Constants.UPLOAD_PHOTO:
						uploadGroup.putExtra("upload_type", Constants.UPLOAD_PHOTO);
						break;
					case Constants.UPLOAD_VIDEO:
						uploadGroup.putExtra("upload_type", Constants.UPLOAD_VIDEO);
						break;
					}
					
					startActivityForResult(uploadGroup, Constants.REQUEST_LOCATION_GROUP);
					break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled chooser, is ignored and this screen
		// stays open.
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			
			// The branch is chosen by the upload_type the chooser sent back, not by mUploadType,
			// so a result without it reads as 0 and matches neither case unless a constant equals
			// 0.
			int upload_type = extras.getInt("upload_type");
			
			switch (upload_type) {
			case Constants.UPLOAD_PHOTO:
				// For photos the request code identifies the destination. Profile and page results
				// carry album fields, while a group result carries group_id.
				switch (requestCode) {
				// upload Photo
				case Constants.REQUEST_LOCATION_PROFILE:
					// The album name, object id, album id and photo quality from PhotoAlbums are
					// combined with the stored user token and the photo list.
					Intent uploadIntent = new Intent(UploadLocations.this, UploadMonitor.class);
					Bundle b = new Bundle();
					b.putInt("upload_type", Constants.UPLOAD_PHOTO);
					b.putInt("upload_location", Constants.UPLOAD_LOCATION_PROFILE);
					b.putString("access_token", access_token);
					b.putString("album_name", extras.getString("album_name"));
					b.putString("album_object_id", extras.getString("album_object_id"));
					b.putString("album_id", extras.getString("album_id"));
					// Bundle.getInt returns 0 when the chooser sent no photo_quality, so 0 is
					// forwarded in that case.
					b.putInt("photo_quality", extras.getInt("photo_quality"));
					b.putParcelableArrayList("data", mPhotoItems);
					uploadIntent.putExtras(b);
					
					if (Utils.isConnected(this)) {
						startService(uploadIntent);
						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", Constants.UPLOAD_PHOTO);
						uploadStatus.putParcelableArrayListExtra("data", mPhotoItems);
						startActivity(uploadStatus);
						
						FlurryAgent.logEvent("Upload Photos");
						LogUtils.appendLog("[UploadPhotos] - Upload Service Started");
						finish();
					} else
						Toast.makeText(UploadLocations.this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
					break;
				// A group photo upload carries no album fields; the chooser's group_id identifies
				// the target instead.
				case Constants.REQUEST_LOCATION_GROUP:
					Bundle bundle = new Bundle();
					Intent i = new Intent(UploadLocations.this, UploadMonitor.class);
					bundle.putInt("upload_type", Constants.UPLOAD_PHOTO);
					bundle.putInt("upload_location", Constants.UPLOAD_LOCATION_GROUP);
					bundle.putString("group_id", extras.getString("group_id"));
					bundle.putString("access_token", access_token);
					bundle.putInt("photo_quality", extras.getInt("photo_quality"));
					bundle.putParcelableArrayList("data", mPhotoItems);
					i.putExtras(bundle);

					if (Utils.isConnected(this)) {
						startService(i);

						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", Constants.UPLOAD_PHOTO);
						uploadStatus.putParcelableArrayListExtra("data", mPhotoItems);
						startActivity(uploadStatus);
						
						FlurryAgent.logEvent("Upload Photos");
						LogUtils.appendLog("[UploadPhotos] - Upload Service Started");
						finish();
					} else
						Toast.makeText(this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
					break;
				// A page photo upload forwards the same album fields as the profile case plus the
				// page token.
				case Constants.REQUEST_LOCATION_PAGE:
					Intent uploadFromPhotos = new Intent(UploadLocations.this, UploadMonitor.class);
					Bundle bPhotos = new Bundle();
					bPhotos.putInt("upload_type", Constants.UPLOAD_PHOTO);
					bPhotos.putInt("upload_location", Constants.UPLOAD_LOCATION_FAN_PAGE);
					// Page uploads also pass the page token, which UploadMonitor uses instead of
					// the user token for pages.
					bPhotos.putString("page_access_token", extras.getString("page_access_token"));
					bPhotos.putString("access_token", access_token);
					bPhotos.putString("album_name", extras.getString("album_name"));
					bPhotos.putString("album_object_id", extras.getString("album_object_id"));
					bPhotos.putString("album_id", extras.getString("album_id"));
					bPhotos.putInt("photo_quality", extras.getInt("photo_quality"));
					bPhotos.putParcelableArrayList("data", mPhotoItems);
					uploadFromPhotos.putExtras(bPhotos);

					if (Utils.isConnected(this)) {
						startService(uploadFromPhotos);

						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", Constants.UPLOAD_PHOTO);
						uploadStatus.putParcelableArrayListExtra("data", mPhotoItems);
						startActivity(uploadStatus);
						
						FlurryAgent.logEvent("Upload Photos");
						LogUtils.appendLog("[UploadPhotos] - Upload Service Started");
						finish();
					} else
						Toast.makeText(this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			// Videos have no profile case because profile videos are started directly from onItemClick.
			case Constants.UPLOAD_VIDEO:
				switch (requestCode) {
				// A group video upload forwards only group_id, the user token and the video list,
				// with no album or quality fields.
				case Constants.REQUEST_LOCATION_GROUP:
					Bundle b = new Bundle();
					Intent uploadIntent = new Intent(UploadLocations.this, UploadMonitor.class);
					b.putInt("upload_type", Constants.UPLOAD_VIDEO);
					b.putInt("upload_location", Constants.UPLOAD_LOCATION_GROUP);
					b.putString("group_id", extras.getString("group_id"));
					b.putString("access_token", access_token);
					b.putParcelableArrayList("data", mVideoItems);
					uploadIntent.putExtras(b);
					
					if (Utils.isConnected(this)) {
						startService(uploadIntent);
						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", Constants.UPLOAD_VIDEO);
						uploadStatus.putParcelableArrayListExtra("data", mVideoItems);
						startActivity(uploadStatus);

						LogUtils.appendLog("[UploadVideos] - Upload Service Started");
						finish();
					} else
						Toast.makeText(this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
					break;
				case Constants.REQUEST_LOCATION_PAGE:
					Bundle b2 = new Bundle();
					Intent uploadIntent2 = new Intent(UploadLocations.this, UploadMonitor.class);
					b2.putInt("upload_type", Constants.UPLOAD_VIDEO);
					b2.putInt("upload_location", Constants.UPLOAD_LOCATION_FAN_PAGE);
					// Unlike page photos, which target an album, page videos forward the chooser's
					// page_id along with the page token.
					b2.putString("page_id", extras.getString("page_id"));
					b2.putString("access_token", access_token);
					b2.putString("page_access_token", extras.getString("page_access_token"));
					b2.putParcelableArrayList("data", mVideoItems);
					uploadIntent2.putExtras(b2);
					
					if (Utils.isConnected(this)) {
						startService(uploadIntent2);
						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", Constants.UPLOAD_VIDEO);
						uploadStatus.putParcelableArrayListExtra("data", mVideoItems);
						startActivity(uploadStatus);

						LogUtils.appendLog("[UploadVideos] - Upload Service Started");
						finish();
					} else
						Toast.makeText(this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			}
		}
	}
}
