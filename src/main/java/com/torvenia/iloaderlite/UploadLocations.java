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

/**
 * Lets the user pick where the selected photos or videos go (profile, pages or groups). It then
 * either starts the UploadMonitor service directly or opens a chooser screen and starts the
 * service from that screen's result.
 */
public class UploadLocations extends Activity {
	private TextView titlebar;
	private ImageButton btnAction1;

	private String access_token = null, user_id = null;
	private int mUploadType;

	private ArrayList<FacebookPageItem> mPages = new ArrayList<FacebookPageItem>();
	private ArrayList<FacebookGroupItem> mGroups = new ArrayList<FacebookGroupItem>();
	private ArrayList<UploadLocationItem> mUploadLocations = new ArrayList<UploadLocationItem>();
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
		// upload_type 0 means photos and any other value is treated as videos. The "data" extra
		// holds whichever list the caller sent.
		mUploadType = extras.getInt("upload_type");
		
		if (mUploadType == 0)
			mPhotoItems = extras.getParcelableArrayList("data");
		else
			mVideoItems = extras.getParcelableArrayList("data");

		titlebar = (TextView) findViewById(R.id.title_text);
		titlebar.setVisibility(View.VISIBLE);
		titlebar.setText("Where to?");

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

		String profileThumbnail = "https://graph.facebook.com/" + user_id
		+ "/picture?type=small&access_token=" + access_token;
		// Location ids are fixed codes that onItemClick switches on: 0 is the profile, 1 is pages
		// and 3 is groups. The profile entry is always listed first.
		mUploadLocations.add(new UploadLocationItem(0, "My Profiles", profileThumbnail));
		
		// Groups and pages come from cached JSON files. A missing file or an empty parsed list
		// leaves that entry out, so the list can hold one, two or three rows.
		String fql_json = Utils.loadJSON(this, "data.json");
		String page_json = Utils.loadJSON(this, "pages.json");
		
		if (fql_json != null) {
			// retrieve group list
			mGroups = JsonParser.getGroupList(fql_json);
			
			if (mGroups.size() > 0)
				mUploadLocations.add(new UploadLocationItem(3, "My Groups"));
		}

		if (page_json != null) {
			// retrieve page list
			mPages = JsonParser.getPageList(page_json, access_token);
			
			if (mPages.size() > 0)
				mUploadLocations.add(new UploadLocationItem(1, "My Pages"));
		}

		mUploadLocationAdapter = new UploadLocationListAdapter(UploadLocations.this, mUploadLocations);
		mListLocations.setAdapter(mUploadLocationAdapter);
		mListLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Switches on the location id rather than the position, because absent group or
				// page rows shift positions.
				switch (mUploadLocations.get(position).getLocationId()) {
				case 0:
					// For the profile, photos first need an album picked in PhotoAlbums (request
					// 24), while videos start uploading immediately.
					switch (mUploadType) {
					case 0:
						Intent uploadProfile = new Intent(UploadLocations.this, PhotoAlbums.class);
						uploadProfile.putExtra("upload_type", 0);
						uploadProfile.putExtra("upload_location", 0);
						uploadProfile.putExtra("access_token", access_token);
						startActivityForResult(uploadProfile, 24);
						break;
					case 1:
						final Intent uploadIntent = new Intent(UploadLocations.this, UploadMonitor.class);
						Bundle b = new Bundle();
						b.putInt("upload_type", 1);
						b.putInt("upload_location", 0);
						b.putString("access_token", access_token);
						b.putParcelableArrayList("data", mVideoItems);
						uploadIntent.putExtras(b);
						
						// When offline only a toast is shown and this screen stays open so the
						// user can retry. The service is started only when connected.
						if (Utils.isConnected(UploadLocations.this)) {
							startService(uploadIntent);
							Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
							uploadStatus.putExtra("upload_type", 1);
							uploadStatus.putParcelableArrayListExtra("data", mVideoItems);
							startActivity(uploadStatus);

							LogUtils.appendLog("[UploadVideos] - Upload Service Started");
							// Closing this screen means pressing back from UploadStatus does not
							// return to this chooser.
							finish();
						} else
							Toast.makeText(UploadLocations.this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
						break;
					}
					break;
				case 1:
					Intent uploadPage = new Intent(UploadLocations.this, Pages.class);
					uploadPage.putExtra("access_token", access_token);
					uploadPage.putExtra("upload_location", 1);
					
					switch (mUploadType) {
					case 0:
						uploadPage.putExtra("upload_type", 0);
						break;
					case 1:
						uploadPage.putExtra("upload_type", 1);
						break;
					}
					
					// Request codes tell onActivityResult which chooser answered: 24 for profile
					// albums, 25 for groups and 26 for pages.
					startActivityForResult(uploadPage, 26);
					break;
				case 3:
					Intent uploadGroup = new Intent(UploadLocations.this, Groups.class);
					uploadGroup.putExtra("access_token", access_token);
					uploadGroup.putExtra("upload_location", 3);
					
					switch (mUploadType) {
					case 0:
						uploadGroup.putExtra("upload_type", 0);
						break;
					case 1:
						uploadGroup.putExtra("upload_type", 1);
						break;
					}
					
					startActivityForResult(uploadGroup, 25);
					break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, leaving this screen open.
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			
			// The branch follows the upload_type returned in the result, not mUploadType.
			int upload_type = extras.getInt("upload_type");
			
			switch (upload_type) {
			case 0: // Photos
				// For photos the request code identifies the destination. Profile (24) and page
				// (26) results carry album fields, while a group (25) result carries group_id.
				switch (requestCode) {
				// upload Photo
				case 24:
					Intent uploadIntent = new Intent(UploadLocations.this, UploadMonitor.class);
					Bundle b = new Bundle();
					b.putInt("upload_type", 0);
					b.putInt("upload_location", 0);
					b.putString("access_token", access_token);
					b.putString("album_name", extras.getString("album_name"));
					b.putString("album_object_id", extras.getString("album_object_id"));
					b.putString("album_id", extras.getString("album_id"));
					b.putInt("photo_quality", extras.getInt("photo_quality"));
					b.putParcelableArrayList("data", mPhotoItems);
					uploadIntent.putExtras(b);
					
					if (Utils.isConnected(this)) {
						startService(uploadIntent);
						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", 0);
						uploadStatus.putParcelableArrayListExtra("data", mPhotoItems);
						startActivity(uploadStatus);
						
						FlurryAgent.logEvent("Upload Photos");
						LogUtils.appendLog("[UploadPhotos] - Upload Service Started");
						finish();
					} else
						Toast.makeText(UploadLocations.this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
					break;
				case 25:
					Bundle bundle = new Bundle();
					Intent i = new Intent(UploadLocations.this, UploadMonitor.class);
					bundle.putInt("upload_type", 0);
					bundle.putInt("upload_location", 3);
					bundle.putString("group_id", extras.getString("group_id"));
					bundle.putString("access_token", access_token);
					bundle.putInt("photo_quality", extras.getInt("photo_quality"));
					bundle.putParcelableArrayList("data", mPhotoItems);
					i.putExtras(bundle);

					if (Utils.isConnected(this)) {
						startService(i);

						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", 0);
						uploadStatus.putParcelableArrayListExtra("data", mPhotoItems);
						startActivity(uploadStatus);
						
						FlurryAgent.logEvent("Upload Photos");
						LogUtils.appendLog("[UploadPhotos] - Upload Service Started");
						finish();
					} else
						Toast.makeText(this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
					break;
				case 26:
					Intent uploadFromPhotos = new Intent(UploadLocations.this, UploadMonitor.class);
					Bundle bPhotos = new Bundle();
					bPhotos.putInt("upload_type", 0);
					bPhotos.putInt("upload_location", 1);
					// Page uploads also pass the page token, which UploadMonitor uses instead of
					// the user token for location 1.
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
						uploadStatus.putExtra("upload_type", 0);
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
			// Videos have no case 24 because profile videos are started directly from onItemClick.
			case 1: // Videos
				switch (requestCode) {
				case 25:
					Bundle b = new Bundle();
					Intent uploadIntent = new Intent(UploadLocations.this, UploadMonitor.class);
					b.putInt("upload_type", 1);
					b.putInt("upload_location", 3);
					b.putString("group_id", extras.getString("group_id"));
					b.putString("access_token", access_token);
					b.putParcelableArrayList("data", mVideoItems);
					uploadIntent.putExtras(b);
					
					if (Utils.isConnected(this)) {
						startService(uploadIntent);
						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", 1);
						uploadStatus.putParcelableArrayListExtra("data", mVideoItems);
						startActivity(uploadStatus);

						LogUtils.appendLog("[UploadVideos] - Upload Service Started");
						finish();
					} else
						Toast.makeText(this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
					break;
				case 26:
					Bundle b2 = new Bundle();
					Intent uploadIntent2 = new Intent(UploadLocations.this, UploadMonitor.class);
					b2.putInt("upload_type", 1);
					b2.putInt("upload_location", 1);
					// page_id is forwarded only for video uploads to a page.
					b2.putString("page_id", extras.getString("page_id"));
					b2.putString("access_token", access_token);
					b2.putString("page_access_token", extras.getString("page_access_token"));
					b2.putParcelableArrayList("data", mVideoItems);
					uploadIntent2.putExtras(b2);
					
					if (Utils.isConnected(this)) {
						startService(uploadIntent2);
						Intent uploadStatus = new Intent(UploadLocations.this, UploadStatus.class);
						uploadStatus.putExtra("upload_type", 1);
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
