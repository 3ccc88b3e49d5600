/*
 * Collects a new photo album's name, location, description and privacy choice, then posts them to
 * the Graph API to create the album for either the user or a page, returning RESULT_OK or
 * RESULT_CANCELED to the caller. The starting intent's extras supply the tokens, the album type
 * and the page id, and album_type decides which token and endpoint are used. Privacy rows map by
 * index to privacy_values. Choosing CUSTOM opens CustomPrivacy, whose result fills the shared
 * mFacebookPrivacyObject. The done button checks the title and the connection before running
 * CreateAlbumTask, which sends the request and finishes the activity.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenia.facebook.FacebookPrivacy;
import com.torvenia.facebook.FacebookPrivacyObject;
import com.torvenia.facebook.FacebookRequest;
import com.torvenia.facebook.FacebookResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateAlbum extends Activity {
	
	// global declarations
	private String access_token = null;
	/**
	 * Only read when album_type is not Constants.ALBUM_TYPE_USER, to post to the page's albums
	 * with the page token.
	 */
	private String page_access_token = null;
	private String page_id = null;
	
	// album variables
	private TextView textview_album_name;
	private TextView textview_album_location;
	private TextView textview_album_description;
	/**
	 * Compared only against Constants.ALBUM_TYPE_USER; any other value takes the page path in the
	 * task.
	 */
	private int album_type;
	
	// ui views
	private TextView titlebar;
	private ListView mListPrivacy;
	private ImageButton btnAction1;
	private ImageButton btnAction4;
	
	// facebook
	private FacebookPrivacy mFacebookPrivacy;
	/**
	 * Shared privacy state: onActivityResult fills its custom value and allow/deny lists, and
	 * doInBackground sets the chosen privacy value before serializing it with savePrivacy.
	 */
	private FacebookPrivacyObject mFacebookPrivacyObject;
	
	// arrays
	private String[] mFacebookPrivacyKeys;
	/**
	 * Parallel to mFacebookPrivacyKeys: keys are the labels shown in the list, and the value at
	 * the same index is what gets sent.
	 */
	private String[] mFacebookPrivacyValues;
	
	// other declarations
	private ProgressDialog mProgress;
	/**
	 * Plays the soft click on every button, row and field tap in this screen.
	 */
	private SoundEffects mSoundEffect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both layouts must provide the ids looked up below, or findViewById returns null and the
		// following calls throw.
		if (Utils.IS_FULL_VERSION(this)) {
			setContentView(R.layout.dialog_photo_albums_create);
		} else {
			setContentView(R.layout.dialog_photo_albums_create_lite);
		}
		
		// getExtras() is dereferenced directly, so the caller must start this activity with an
		// extras bundle.
		access_token = this.getIntent().getExtras().getString("access_token");
		page_access_token = this.getIntent().getExtras().getString("page_access_token");
		album_type = this.getIntent().getExtras().getInt("album_type");
		page_id = this.getIntent().getExtras().getString("page_id");
		
		// initialise sound effect
		mSoundEffect = new SoundEffects(this);
		
		// initialise views and add listeners
		btnAction1 = (ImageButton)findViewById(R.id.button_action_1);
		btnAction4 = (ImageButton)findViewById(R.id.button_action_4);
		
		btnAction1.setVisibility(View.VISIBLE);
		btnAction4.setVisibility(View.VISIBLE);
		
		btnAction1.setImageDrawable(this.getResources().getDrawable(R.drawable.small_button_cancel));
		btnAction4.setImageDrawable(this.getResources().getDrawable(R.drawable.small_button_ok));
		
		btnAction1.setOnClickListener(mActionCancelListener);
		btnAction4.setOnClickListener(mActionFinishListener);
		
		titlebar = (TextView)findViewById(R.id.title_text);
		titlebar.setVisibility(View.VISIBLE);
		titlebar.setText("Create new Album");
		
		mListPrivacy = (ListView)findViewById(R.id.listview_privacy_settings);
        
        // add header
        LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.dialog_photo_albums_create_header,
		 (ViewGroup) findViewById(R.id.layout_create_album_header));
        // Adding the header as non-selectable makes it list position 0, so every privacy row sits
        // one position after its array index.
        mListPrivacy.addHeaderView(header,null,false);
        
        // initialise header views and add listeners
		textview_album_name = (TextView)mListPrivacy.findViewById(R.id.textview_album_name);
		textview_album_location = (TextView)mListPrivacy.findViewById(R.id.textview_album_location);
		textview_album_description = (TextView)mListPrivacy.findViewById(R.id.textview_album_description);
		
		// album name editor listener
		textview_album_name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSoundEffect.playSoft();
				
				// Each editor inflates a fresh caption layout per tap. Done copies the edited text
				// back to the field, and Cancel leaves the field unchanged.
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_photo_edit_caption,
				(ViewGroup) findViewById(R.id.layout_root));
				
				final EditText title_text = (EditText)layout.findViewById(R.id.edit_photo_caption);
				title_text.setText(textview_album_name.getText().toString());
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlbum.this);
				builder.setView(layout);
				builder.setTitle("Album Title");
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   textview_album_name.setText(title_text.getText().toString());
			           }
			       }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
				
				final AlertDialog alertDialog = builder.create();
				  // The keyboard is requested only once the dialog is on screen, when the EditText
				  // is attached and can receive input.
				  alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					    @Override
					    public void onShow(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(title_text,InputMethodManager.SHOW_IMPLICIT);
					    }
				   });
				  
				  alertDialog.show();
			}
		});
    
		// album location editor listener
		textview_album_location.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSoundEffect.playSoft();
				
				// Same editor flow as the title, applied to the location field.
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_photo_edit_caption,
				(ViewGroup) findViewById(R.id.layout_root));
				
				final EditText location_text = (EditText)layout.findViewById(R.id.edit_photo_caption);
				location_text.setText(textview_album_location.getText().toString());
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlbum.this);
				builder.setView(layout);
				builder.setTitle("Location");
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   textview_album_location.setText(location_text.getText().toString());
			           }
			       }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
				
				final AlertDialog alertDialog = builder.create();
				  alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					    @Override
					    public void onShow(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(location_text,InputMethodManager.SHOW_IMPLICIT);
					    }
				   });
				  
				  alertDialog.show();
			}
		});
		
		// album description editor listener
		textview_album_description.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mSoundEffect.playSoft();
				
				// Same editor flow as the title, applied to the description field.
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_photo_edit_caption,
				(ViewGroup) findViewById(R.id.layout_root));
				
				final EditText description_text = (EditText)layout.findViewById(R.id.edit_photo_caption);
				description_text.setText(textview_album_description.getText().toString());
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CreateAlbum.this);
				builder.setView(layout);
				builder.setTitle("Album Description");
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   
			        	   textview_album_description.setText(description_text.getText().toString());
			           }
			       }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
				
				final AlertDialog alertDialog = builder.create();
				  alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					    @Override
					    public void onShow(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(description_text,InputMethodManager.SHOW_IMPLICIT);
					    }
				   });
				  
				  alertDialog.show();
			}
		});
		
		// load privacy settings
		mFacebookPrivacyKeys = this.getResources().getStringArray(R.array.privacy_keys);
		mFacebookPrivacyValues = this.getResources().getStringArray(R.array.privacy_values);    
        
        mFacebookPrivacyObject = new FacebookPrivacyObject();
        mFacebookPrivacy = new FacebookPrivacy();
        // Replaces the object created two lines above. The instance returned by readPrivacy is the
        // one later modified and sent.
        mFacebookPrivacyObject = mFacebookPrivacy.readPrivacy("");
        mListPrivacy.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListPrivacy.setAdapter(new ArrayAdapter<String>(this,R.layout.dialog_video_edit_privacy_list_items,mFacebookPrivacyKeys));
		// Position 1 is the first row after the header, so unless the user picks another row,
		// privacy_values[0] is sent.
		mListPrivacy.setItemChecked(1, true);
		
		mListPrivacy.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				mSoundEffect.playSoft();		
				// positions are offset by one because of the header view
				if (mFacebookPrivacyValues[position - 1].equals("CUSTOM")) {
					Intent newIntent = new Intent(CreateAlbum.this,CustomPrivacy.class);
					Bundle b = new Bundle();
					b.putString("access_token", access_token);
					b.putString("json", "");
					newIntent.putExtras(b);
					// The request code must match the check in onActivityResult, or the custom
					// settings are never applied.
					startActivityForResult(newIntent,Constants.REQUEST_EDIT_VIDEO_CUSTOM_PRIVACY);
				}
			}
			
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or any other request code leaves the privacy object untouched.
		if(requestCode == Constants.REQUEST_EDIT_VIDEO_CUSTOM_PRIVACY && resultCode == Activity.RESULT_OK)
		{
			Bundle extras = data.getExtras();
			
			// apply the custom privacy settings
			mFacebookPrivacyObject.setCustomValue(extras.getString("custom_privacy"));
			if (extras.getStringArrayList("allow").size() > 0) {
				mFacebookPrivacyObject.setAllowList(extras.getStringArrayList("allow"));
			}
			if (extras.getStringArrayList("deny").size() > 0) {
				mFacebookPrivacyObject.setDenyList(extras.getStringArrayList("deny"));
			}
		}
	}
	
	
	/**
	 * Runs in three stages: the progress dialog is shown on the UI thread, the post runs in the
	 * background, and then the result is set and the activity finishes. No parameters are passed
	 * or used.
	 */
	private class CreateAlbumTask extends AsyncTask<String, Integer, String> {
	    
		protected void onPreExecute() {

			mProgress = new ProgressDialog(CreateAlbum.this);
	    	mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	
	    	if (album_type == Constants.ALBUM_TYPE_USER) {
	    		mProgress.setMessage("Creating Album ...");
	    	} else {
	    		mProgress.setMessage("Creating Page Album ...");
	    	}
	    	
	        // Not cancelable, so the user cannot dismiss the spinner while the request is still
	        // pending.
	        mProgress.setCancelable(false);
	        mProgress.show();
	        
	    }
		
		@Override
		protected String doInBackground(String... params) {
			
			String json = null;
			
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			// Undoes the header offset. For example, if the checked position is 3,
			// privacy_values[2] becomes the privacy value.
			mFacebookPrivacyObject.setPrivacyValue(mFacebookPrivacyValues[mListPrivacy.getCheckedItemPosition()-1]);
			args.add(new BasicNameValuePair("name", textview_album_name.getText().toString()));
			args.add(new BasicNameValuePair("location", textview_album_location.getText().toString()));
			args.add(new BasicNameValuePair("description", textview_album_description.getText().toString()));
			// The privacy parameter is the serialized combination of the chosen value and any
			// custom allow/deny data.
			args.add(new BasicNameValuePair("privacy", mFacebookPrivacy.savePrivacy(mFacebookPrivacyObject)));
			
			// A user album posts to me/albums with access_token. Anything else posts to
			// page_id/albums with page_access_token.
			if (album_type == Constants.ALBUM_TYPE_USER) {
				
				// creating album for the user
				FacebookRequest post = new FacebookRequest(access_token, "https://graph.facebook.com/");
				LogUtils.Log("creating user album");
	            json=post.postData("me/albums?", args);
			} else {
				
				// creating album for the page
				LogUtils.Log("creating page album");
				FacebookRequest post = new FacebookRequest(page_access_token, "https://graph.facebook.com/");
				LogUtils.Log("page_id: " + page_id);
	            json=post.postData(page_id + "/albums?", args);
			}
			
			// The raw response text is handed unchanged to onPostExecute, which decides success.
			return json;
		}
		
		protected void onPostExecute(String json) {
			
			mProgress.cancel();
			
			// Success is judged only by whether an album id can be parsed from the response.
			// Anything else is logged in full and reported as RESULT_CANCELED.
			if (FacebookResponse.getAlbumId(json) != null) {
				LogUtils.appendLog("[CreateAlbum] - successful");
				setResult(RESULT_OK);
			} else {
				LogUtils.appendLog("[CreateAlbum] - failed");
				LogUtils.appendLog("[CreateAlbumError] - " + json);
				setResult(RESULT_CANCELED);
			}
			
			// Finishes in both branches, so the caller always receives the result set just above.
			finish();
			
		}
		
	}
	
	// cancel button click listener
	private OnClickListener mActionCancelListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mSoundEffect.playSoft();
        	// Leaves without sending any request. The caller sees the same RESULT_CANCELED it gets
        	// after a failed creation.
        	setResult(RESULT_CANCELED);
        	finish();
		}
	};
	
	// done button click listener
	private OnClickListener mActionFinishListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			mSoundEffect.playSoft();
			
			// Only the title is required. An empty location or description is still sent, as an
			// empty parameter.
			if (textview_album_name.getText().length() < 1) {
				Toast.makeText(CreateAlbum.this, "Please enter an album title", Toast.LENGTH_SHORT).show();
			} else {
				// Without a connection the task is not started and the screen stays open, so the
				// user can retry with the entered values intact.
				if (Utils.isConnected(CreateAlbum.this)) {
					new CreateAlbumTask().execute();
				} else {
					Toast.makeText(CreateAlbum.this, "Please check your internet connection and try again!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

}
