/*
 * Lets the user pick one of the pages returned by the Graph API's me/accounts call. It shows a
 * cached pages.json copy when one exists, and fetches through LoadPages otherwise or on refresh.
 * What a tap does depends on the upload_type extra of the starting Intent. For photos it opens
 * PhotoAlbums for that page and, once an album comes back, relays it to the caller with the page
 * id and token; for videos it returns the page id and token at once. The click handler stores
 * page_id and page_access_token so that onActivityResult, which runs later, can add them to the
 * relayed result, and mPages is the list that both the adapter and the click handler index.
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

import com.torvenia.facebook.FacebookPageItem;
import com.torvenia.facebook.FacebookRequest;
import com.torvenia.facebook.JsonParser;

import java.util.ArrayList;

public class Pages extends Activity {
	private ImageButton btnAction1,btnAction4;
	private TextView titlebar;
	private ListView mListPages;
	private ArrayList<FacebookPageItem> mPages;
	private PageListAdapter mPageAdapter;
	private SoundEffects mSoundEffect;
	/**
	 * page_access_token stays null until a row is tapped, and onActivityResult reads whatever the
	 * last tap stored.
	 */
	private String access_token = null,page_access_token = null,user_id = null;
	private String page_id;
	private int mPhotoQuality;
	private ProgressDialog mProgress;
	
	public void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.dialog_upload_groups);
        
        page_id = null;
        mPages = new ArrayList<FacebookPageItem>();
  
        // Same preference file and keys that PhotoAlbums reads, so both screens use the same token
        // and photo quality.
        SharedPreferences settings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
        access_token = settings.getString("access_token", null);
        user_id = settings.getString("user_id", null);
        mPhotoQuality = settings.getInt("photo_quality", Constants.PHOTO_QUALITY_HIGH);

        mSoundEffect = new SoundEffects(this);
		titlebar = (TextView) findViewById(R.id.title_text);
		titlebar.setVisibility(View.VISIBLE);
		titlebar.setText("Select Page");
			
		btnAction1 = (ImageButton) findViewById(R.id.button_action_1);
		btnAction4 = (ImageButton) findViewById(R.id.button_action_4);
		btnAction1.setVisibility(View.VISIBLE);
		btnAction4.setVisibility(View.VISIBLE);
		btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.small_button_cancel));
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.small_button_refresh));
		
		mListPages = (ListView) findViewById(R.id.listview_upload_groups);

		
		btnAction1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Play Sound
				mSoundEffect.playSoft();
				
				finish();	
				
				
			}
		});
		btnAction4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Play Sound
				mSoundEffect.playSoft();

				// Refresh fetches only with a connection; otherwise the list already on screen is
				// left as it is.
				if(Utils.isConnected(Pages.this))
					new LoadPages().execute();
				
				else
					Toast.makeText(Pages.this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();

				
				
				
			}
		});

		// loadJSON gives null when no cache exists, which forces a network fetch; otherwise the
		// saved response is parsed with no request and no connectivity check.
		String page_json = Utils.loadJSON(Pages.this, "pages.json");
		if(page_json == null)
		{
			new LoadPages().execute();
		}
		else
		{
			// Unlike the fetch path, an empty parse here still gets a PageListAdapter instead of
			// the error row.
			mPages = JsonParser.getPageList(page_json,access_token);
			mPageAdapter = new PageListAdapter(this, mPages);
			mListPages.setAdapter(mPageAdapter);
		}
			
		mListPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				//Play Sound
				mSoundEffect.playSoft();
					
				// Kept in fields because onActivityResult needs them after PhotoAlbums returns,
				// when the tapped position is no longer known.
				page_id = mPages.get(position).getPageId();
				page_access_token = mPages.get(position).getPageAccessToken();
				Bundle extras = getIntent().getExtras();
				// Values other than UPLOAD_PHOTO and UPLOAD_VIDEO match no case, so the tap leaves
				// the screen open.
				int upload_type = extras.getInt("upload_type");
				Intent i;
				Bundle b;
				switch(upload_type)
				{
					case Constants.UPLOAD_PHOTO:
						i = new Intent(Pages.this, PhotoAlbums.class);
						i.putExtra("upload_type",Constants.UPLOAD_PHOTO);
						i.putExtra("upload_location",Constants.UPLOAD_LOCATION_FAN_PAGE);
						i.putExtra("access_token",access_token);
						i.putExtra("page_access_token",mPages.get(position).getPageAccessToken());
						// PhotoAlbums takes user_id from the extras for fan pages, so the page id
						// is sent as the album owner there.
						i.putExtra("user_id",mPages.get(position).getPageId());
						i.putExtra("page_id",mPages.get(position).getPageId());
					    // The same request code is checked in onActivityResult.
					    startActivityForResult(i, Constants.REQUEST_LOCATION_PAGE); 
						break;
						
					// Video uploads need no album, so the page's id and token go straight back to
					// the caller; unlike the photo path, no access_token or photo_quality is
					// included.
					case Constants.UPLOAD_VIDEO:
						b = new Bundle();
						b.putInt("upload_type",Constants.UPLOAD_VIDEO);
						b.putInt("upload_location",Constants.UPLOAD_LOCATION_FAN_PAGE);
						b.putString("page_access_token", mPages.get(position).getPageAccessToken());
						b.putString("page_id",mPages.get(position).getPageId());
						i = new Intent();
						i.putExtras(b);
						setResult(RESULT_OK, i);
						finish();
						break;
				}
			}
		});	
	}
    /**
     * Only RESULT_OK from the PhotoAlbums request is passed on. If PhotoAlbums is cancelled, this
     * list stays open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) 
        {  
        	if(requestCode == Constants.REQUEST_LOCATION_PAGE)
        	{
        		Bundle extras = data.getExtras();
        		
				//Send back the selected Photo Album
				Intent i = new Intent();
				Bundle b = new Bundle();
				// The result merges the three album fields from PhotoAlbums with the page_id and
				// page_access_token saved at tap time; photo_quality comes from this screen's
				// settings read, not from the returned extras.
				b.putInt("upload_location",Constants.UPLOAD_LOCATION_FAN_PAGE);
				b.putString("access_token", access_token);				
				b.putString("album_name", extras.getString("album_name"));
				b.putString("album_object_id", extras.getString("album_object_id"));
				b.putString("album_id", extras.getString("album_id"));
				b.putString("page_id", page_id);
				b.putString("page_access_token", page_access_token);
				b.putInt("photo_quality", mPhotoQuality);
				i.putExtras(b);
				setResult(RESULT_OK, i);
				finish();				
			}
        }
    }	
	/**
	 * Fetches the page list as raw JSON off the main thread and, on completion, replaces mPages
	 * and the list's adapter.
	 */
	private class LoadPages extends AsyncTask<String, Integer , String> 
    { 
    	
        @Override
        protected void onPreExecute() { 
    		mProgress = new ProgressDialog(Pages.this);
    		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mProgress.setMessage("Refreshing Pages...");
    		// Cancelling the dialog only dismisses it; no cancel listener is set, so the request
    		// still runs and onPostExecute still updates the list.
    		mProgress.setCancelable(true);
    		mProgress.show();
        } 
        
        protected String doInBackground(String... StrArray) { 
            
            FacebookRequest facebook_request = new FacebookRequest(access_token,"https://graph.facebook.com/");
            return facebook_request.getData("me/accounts?");
        } 
        
        @Override 
        protected void onPostExecute(String result) {

    		// For each listed page, any cached file named after its id is removed; for example,
    		// page 123 loses 123.json.
    		mPages = JsonParser.getPageList(result,access_token);
    		for(int i = 0; i < mPages.size(); i++)
    			Utils.deleteJSON(Pages.this, false, mPages.get(i).getPageId()+".json");
    			
    		
    		// pages.json is overwritten only by a non-empty list, so an empty or failed fetch
    		// keeps the last good cache for the next launch while this screen shows an error row.
    		if(mPages.size() > 0)
    		{
    			mPageAdapter = new PageListAdapter(Pages.this, mPages);
        		mListPages.setAdapter(mPageAdapter);
        		Utils.saveJSON(Pages.this, "pages.json", result);
    		}
    		else
    		{
    			mListPages.setAdapter(new ErrorListAdapter(Pages.this, getResources().getString(R.string.error_message_no_albums_found)));
    		}
    		mProgress.cancel();

    		
    		
        }
    }
}
