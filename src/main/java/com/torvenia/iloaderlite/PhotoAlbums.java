/*
 * Lists the photo albums of the user or, when upload_location is the fan page value, of the page
 * passed in the extras, and returns the tapped album's name, ids, upload_location and photo
 * quality to the caller. Albums come from a cached data.json unless it is missing or the
 * refresh_album setting is true; in that case LoadAlbums posts an FQL multiquery, rebuilds the
 * adapter, saves the response and clears that flag. The create button opens CreateAlbum, and a
 * successful result there starts a new load. mLoadAlbums and mPhotoAlbumAdapter are shared with
 * onDestroy, which cancels the latest load and stops the adapter's image thread.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.torvenia.facebook.FacebookPhotoAlbumItem;
import com.torvenia.facebook.FacebookRequest;
import com.torvenia.facebook.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PhotoAlbums  extends Activity 
{
	private TextView titlebar;
	private ImageButton btnAction1, btnAction3,btnAction4;
	private ListView listAlbums;
	private ArrayList<FacebookPhotoAlbumItem> mFacebookPhotoAlbums;
	/**
	 * user_id and page_access_token are replaced from the extras on fan-page screens; page_id is
	 * read on every screen but sent on only for fan-page album creation.
	 */
	private String access_token = null,user_id = null,page_access_token = null,page_id = null;
	private SoundEffects mSoundEffect;
	private int upload_location, mPhotoQuality;
	private PhotoAlbumAdapter mPhotoAlbumAdapter;
	private ProgressDialog progressBar;
	// The load that runs now, which onDestroy cancels so its result never reaches a closed screen.
	private LoadAlbums mLoadAlbums;

	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    // Whichever layout is chosen must contain every view looked up below, since each is used
	    // without a null check.
	    if(Utils.IS_FULL_VERSION(this))
	    	setContentView(R.layout.dialog_photo_albums);
	    else
	    	setContentView(R.layout.dialog_photo_albums_lite);
	    
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    
	    mSoundEffect= new SoundEffects(PhotoAlbums.this);
	    SharedPreferences settings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		access_token = settings.getString("access_token", null);
		user_id = settings.getString("user_id", null);
		mPhotoQuality = settings.getInt("photo_quality", Constants.PHOTO_QUALITY_HIGH);
		
		Bundle b = getIntent().getExtras();
		// For page albums, user_id from the extras replaces the saved one, and Pages sends the page
		// id there.
		upload_location = b.getInt("upload_location");
		page_id = b.getString("page_id");
		if(upload_location == Constants.UPLOAD_LOCATION_FAN_PAGE)
		{
			user_id = b.getString("user_id");
			page_access_token = b.getString("page_access_token");
		}

	    titlebar = (TextView) findViewById(R.id.title_text);
	    titlebar.setVisibility(View.VISIBLE);
	    titlebar.setText("Select Album");
	    
	    btnAction1 = (ImageButton) findViewById(R.id.button_action_1);
	    btnAction3 = (ImageButton) findViewById(R.id.button_action_3);
	    btnAction4 = (ImageButton) findViewById(R.id.button_action_4);
	    btnAction1.setVisibility(View.VISIBLE);
	    btnAction3.setVisibility(View.VISIBLE);
	    btnAction4.setVisibility(View.VISIBLE);
	    
	    btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.small_button_cancel));
	    btnAction3.setImageDrawable(getResources().getDrawable(R.drawable.small_button_refresh));
	    btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.small_button_create_album)); 	

	    btnAction1.setOnClickListener(mActionCancelListener);
		btnAction3.setOnClickListener(mActionRefreshAlbumListener);
		btnAction4.setOnClickListener(mActionCreateAlbumListener);
		
		listAlbums = (ListView) findViewById(R.id.listview_photo_albums);
		
		listAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, 
			  		View arg1, int position, long arg3) {
				//Play Sound
				mSoundEffect.playSoft();
				
				//Send back the selected Photo Album
				Intent i = new Intent();
				Bundle b = new Bundle();
				// A photo upload_type is returned so the caller knows an album was chosen.
				b.putInt("upload_type",Constants.UPLOAD_PHOTO);
				// Pages builds its own result from album_name, album_object_id and album_id only,
				// so the other extras here matter to other callers.
				b.putInt("upload_location",upload_location);
				b.putString("album_name", mFacebookPhotoAlbums.get(position).getAlbumTitle());
				b.putString("album_object_id", mFacebookPhotoAlbums.get(position).getAlbumObjectId());
				b.putString("album_id", mFacebookPhotoAlbums.get(position).getAlbumId());
				b.putInt("photo_quality", mPhotoQuality);
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();	
				
			}
		});

		String albums_json = Utils.loadJSON(PhotoAlbums.this, "data.json");
		// One cached multiquery response serves user and page screens alike; getPhotoAlbums
		// receives upload_location and user_id, with user_id holding the page id on page screens.
		// refresh_album forces a network load even when a cache exists.
		if(albums_json == null || settings.getBoolean("refresh_album", false))
		{
			// This load runs with no connectivity check, unlike the refresh button.
			new LoadAlbums().execute();
		}
		else
		{
			mFacebookPhotoAlbums = JsonParser.getPhotoAlbums(albums_json, upload_location, user_id, access_token);
				if(mFacebookPhotoAlbums.size() > 0)
				{
					mPhotoAlbumAdapter = new PhotoAlbumAdapter(this, mFacebookPhotoAlbums);
					listAlbums.setAdapter(mPhotoAlbumAdapter);
				}
				else
				{
					listAlbums.setAdapter(new ErrorListAdapter(this, getResources().getString(R.string.error_message_no_albums_found)));
				}
		}
	}
    /**
     * The list is reloaded only when CreateAlbum actually created an album.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        	case Constants.REQUEST_CREATE_ALBUM:
	            if (resultCode == RESULT_OK) 
	            {  
					// The new album appears only after a fresh load, because the cached data.json
					// was saved before it existed.
					new LoadAlbums().execute();
	            }
            break;
        }
    }
	/**
	 * Finishing without setResult gives the caller RESULT_CANCELED.
	 */
	private View.OnClickListener mActionCancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			//Play Sound
			mSoundEffect.playSoft();
			finish();
		}
	};
	private View.OnClickListener mActionRefreshAlbumListener = new View.OnClickListener() {

		public void onClick(View v) {
			//Play Sound
			mSoundEffect.playSoft();
			if(Utils.isConnected(PhotoAlbums.this))
				new LoadAlbums().execute();
			else
				Toast.makeText(PhotoAlbums.this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
			
		}
	};
	private View.OnClickListener mActionCreateAlbumListener = new View.OnClickListener() {

		public void onClick(View v) {
			//Play Sound
			mSoundEffect.playSoft();
		    
			Intent i = new Intent(PhotoAlbums.this, CreateAlbum.class);
			i.putExtra("access_token", access_token);
			// A page album needs the page id and page token, while a user album relies on
			// access_token alone.
			if(upload_location == Constants.UPLOAD_LOCATION_FAN_PAGE)
			{
				i.putExtra("page_id", page_id);
				i.putExtra("page_access_token", page_access_token);
				i.putExtra("album_type", Constants.ALBUM_TYPE_PAGES);
			}
			else
			{
				i.putExtra("album_type", Constants.ALBUM_TYPE_USER);
			}
			
		    startActivityForResult(i, Constants.REQUEST_CREATE_ALBUM); 

		    
			
			
		}
	};
	private class LoadAlbums extends AsyncTask<String, Integer , String> 
    { 
    	
        @Override
        protected void onPreExecute() { 
        	// Recorded on the main thread at start, so onDestroy cancels only the most recently
        	// started load; an earlier load still running is no longer referenced.
        	mLoadAlbums = this;
        	progressBar = new ProgressDialog(PhotoAlbums.this);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.setMessage("Refreshing Albums...");
			// Dismissing the dialog does not cancel the task, so onPostExecute still replaces the
			// list.
			progressBar.setCancelable(true);
			progressBar.show();
        } 
        
        protected String doInBackground(String... StrArray) { 
            
            // This older REST endpoint is used because fql.multiquery runs several named FQL
            // queries in one POST.
            FacebookRequest facebook_request = new FacebookRequest(access_token,"https://api.facebook.com/");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Six result sets are requested (account, friends, pages, pages_albums, groups and
            // albums), and the whole response is what gets cached as data.json.
            params.add(new BasicNameValuePair("queries", "{\"account\":\"SELECT uid,name,verified FROM user WHERE uid=me()\",\"friends\":\"SELECT name,uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())\", \"pages\":\"SELECT page_id,name,type,fan_count FROM page WHERE page_id IN (SELECT page_id FROM page_admin WHERE uid=me())\", \"pages_albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner IN(SELECT page_id FROM page_admin WHERE uid=me())\", \"groups\":\"SELECT name,gid FROM group WHERE gid IN (SELECT gid FROM group_member WHERE uid=me())\", \"albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner=me()\"}"));
            
            return facebook_request.postData("method/fql.multiquery&format=json&", params);
        } 
        
        @Override 
        protected void onPostExecute(String result) {

    		mFacebookPhotoAlbums = JsonParser.getPhotoAlbums(result, upload_location,user_id,access_token);
    		// Removes each listed album's cached file named after its object id; for example,
    		// object id 456 loses 456.json.
    		for(int i = 0; i < mFacebookPhotoAlbums.size(); i++)
    			Utils.deleteJSON(PhotoAlbums.this, false, mFacebookPhotoAlbums.get(i).getAlbumObjectId()+".json");
    		
    		
    		if(mFacebookPhotoAlbums.size() > 0)
    		{
    			// The list's previous adapter, if any, stops its loader thread first.
    			if(mPhotoAlbumAdapter != null)
    				mPhotoAlbumAdapter.mImageLoader.stopThread();
    			mPhotoAlbumAdapter = new PhotoAlbumAdapter(PhotoAlbums.this, mFacebookPhotoAlbums);
	    		listAlbums.setAdapter(mPhotoAlbumAdapter);
	    		// Only non-empty results are saved, so a failed load keeps the last good cache.
	    		Utils.saveJSON(PhotoAlbums.this, "data.json", result);
	    		
	    		
	    		SharedPreferences settings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor editor = settings.edit();
	    		// With the flag back to false, the next onCreate uses data.json instead of
	    		// fetching; commit writes it synchronously.
	    		editor.putBoolean("refresh_album", false);
	    		editor.commit();
	    		
    		}
    		else
    		{
    			// mPhotoAlbumAdapter keeps its previous value here, so onDestroy still reaches
    			// that adapter's loader.
    			listAlbums.setAdapter(new ErrorListAdapter(PhotoAlbums.this, getResources().getString(R.string.error_message_no_albums_found)));
    		}
    		progressBar.cancel();

    		
    		
        }
    }
	@Override
	public void onDestroy() {
		// cancel(true) interrupts the background request, and a cancelled AsyncTask skips
		// onPostExecute, so no finished load touches this screen's views.
		if(mLoadAlbums != null)
			mLoadAlbums.cancel(true);
		// mPhotoAlbumAdapter is null when no album list was ever built; the resulting exception is
		// swallowed so that destruction continues.
		try
		{
			mPhotoAlbumAdapter.mImageLoader.stopThread();
		}
		catch(Exception e)
		{
			
		}
		mPhotoAlbumAdapter = null;
		// Detaching the adapter drops the list's hold on it and on its row views.
		listAlbums.setAdapter(null);
		
        // Ends the analytics session begun in onCreate, before the activity is torn down.
        FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

}
