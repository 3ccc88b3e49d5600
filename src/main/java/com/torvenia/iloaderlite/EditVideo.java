/*
 * Shows and edits one stored video's title, description and privacy, starting from the Database
 * row found by the "video_id" extra. The list holds the thumbnail, title and description in a
 * non-selectable header row, with the privacy options below it. The title and description dialogs
 * write to the database as soon as Done is pressed. The OK button then saves both texts together
 * with the serialized privacy. Choosing the CUSTOM row opens CustomPrivacy, and onActivityResult
 * merges what it returns into mFacebookPrivacyObject. The database opened in onCreate stays open
 * until onDestroy.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.MoPubView;
import com.torvenia.facebook.FacebookPrivacy;
import com.torvenia.facebook.FacebookPrivacyObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;

public class EditVideo extends Activity {
	
	private ImageView imageview_preview;
	private TextView titlebar;
	private TextView textview_video_title;
	private TextView textview_video_description;
	private ImageButton btnAction1;
	private ImageButton btnAction4;
	private ListView mListPrivacy;
	private SoundEffects mSoundEffect;
	private String access_token = null;
	private String video_title = "";
	private String video_description = "";
	private String video_privacy = "";
	private long video_id;
	private String video_path;
	private FacebookPrivacy mFacebookPrivacy;
	private FacebookPrivacyObject mFacebookPrivacyObject;
	private String[] mFacebookPrivacyKeys;
	private String[] mFacebookPrivacyValues;
	private Database mDatabase;
	private MoPubView mMopubView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The banner exists only in the lite layout; in the full version mMopubView stays null,
        // which onDestroy checks before destroying it.
        if(Utils.IS_FULL_VERSION(this))
        	setContentView(R.layout.dialog_video_edit);
        else {
        	setContentView(R.layout.dialog_video_edit_lite);
            mMopubView = (MoPubView) findViewById(R.id.advertising_banner_view);
            mMopubView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
            mMopubView.loadAd();
            
        }

        
        mSoundEffect = new SoundEffects(this);
        
        titlebar = (TextView) findViewById(R.id.title_text);
        titlebar.setVisibility(View.VISIBLE);
        titlebar.setText("Video Details");
        btnAction1 = (ImageButton)findViewById(R.id.button_action_1);
        btnAction4 = (ImageButton)findViewById(R.id.button_action_4);
        
        btnAction1.setVisibility(View.VISIBLE);
        
        btnAction4.setVisibility(View.VISIBLE);
        btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.small_button_cancel));
        btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.small_button_ok));

        // Opened here and closed in onDestroy, because the dialog handlers and the OK button write
        // through it long after onCreate returns.
        mDatabase = new Database(this);
        mDatabase.open();
        
        // The launching intent must carry "video_id" and "access_token"; the token is only passed
        // on to CustomPrivacy.
        Bundle b = getIntent().getExtras();
        video_id = b.getLong("video_id");
        access_token = b.getString("access_token");
        
		Cursor c = mDatabase.getVideoDetails(video_id);
		startManagingCursor(c); // managed while it is read, then released and closed below
		// A row for video_id is expected; each column is then read by name from that first row.
		c.moveToFirst();
        video_path = c.getString(c.getColumnIndex("video_path"));
        video_title = c.getString(c.getColumnIndex("video_title"));
        video_description = c.getString(c.getColumnIndex("video_description"));
        video_privacy = c.getString(c.getColumnIndex("video_privacy"));
        stopManagingCursor(c);
        c.close();
        
        // These two arrays are parallel: the key at an index is the label shown in the list, and
        // the value at the same index is what gets stored in the privacy object.
        mFacebookPrivacyKeys = getResources().getStringArray(R.array.privacy_keys);
        mFacebookPrivacyValues = getResources().getStringArray(R.array.privacy_values);
        
        mFacebookPrivacyObject = new FacebookPrivacyObject();
        mFacebookPrivacy = new FacebookPrivacy();
        // readPrivacy parses the stored privacy string and replaces the object built just above,
        // so later edits go to the parsed object.
        mFacebookPrivacyObject = mFacebookPrivacy.readPrivacy(video_privacy);
        
        mListPrivacy = (ListView) findViewById(R.id.listview_privacy_settings);
        
        LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate(R.layout.dialog_video_edit_header,
          (ViewGroup) findViewById(R.id.layout_edit_video_header));
        // Passing false for isSelectable keeps the header from being checked, but it still takes
        // list position 0 and pushes every privacy row down by one.
        mListPrivacy.addHeaderView(header, null, false);
        
        /*
         * ListView Header Elements setup
         */
        textview_video_title = (TextView) mListPrivacy.findViewById(R.id.textview_video_title);
        textview_video_title.setText(video_title);
        
        textview_video_description = (TextView) mListPrivacy.findViewById(R.id.textview_video_description);
        textview_video_description.setText(video_description);
        
        imageview_preview = (ImageView) mListPrivacy.findViewById(R.id.imageview_video_preview);
        // The preview comes from getVideoFrame, which falls back to a stub drawable when no
        // thumbnail can be found or made.
        imageview_preview.setBackgroundDrawable(new BitmapDrawable(getVideoFrame(video_path)));
        imageview_preview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundEffect.playSoft();
				try {
					Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW);
					intentToPlayVideo.setDataAndType(Uri.fromFile(new File(video_path)), "video/*");
					startActivity(intentToPlayVideo);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(EditVideo.this, "Cannot preview this video. You might not have the appropriate app installed!", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        /*
         * Video Privacy Settings
         */
        
        
        mListPrivacy.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter shows only the labels; position N in the list maps to
        // mFacebookPrivacyValues[N-1] because of the header.
        mListPrivacy.setAdapter(new ArrayAdapter<String> (this, R.layout.dialog_video_edit_privacy_list_items, mFacebookPrivacyKeys));
        
        if((mFacebookPrivacyObject.getPrivacyValue() != null) && (!mFacebookPrivacyObject.getPrivacyValue().equals("") )) {
        	
        	// getArrayIndexByString already adds one for the header: a stored value at index 2 of
        	// privacy_values gives pos 3. An unknown value gives -1.
        	int pos = getArrayIndexByString(mFacebookPrivacyValues, mFacebookPrivacyObject.getPrivacyValue());
        	mListPrivacy.setItemChecked(pos, true);
        } else {
        	// With no stored value, position 1 is checked, which is the first privacy row (index 0
        	// of privacy_values).
        	mListPrivacy.setItemChecked(1,true);
        }
        
        mListPrivacy.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				mSoundEffect.playSoft();
				// position 0 is the header, so privacy values are offset by one
				if (mFacebookPrivacyValues[position-1].equals("CUSTOM")) {
					//custom privacy clicked
					Intent newIntent = new Intent(EditVideo.this, CustomPrivacy.class);
					Bundle b = new Bundle();
					b.putString("access_token", access_token);
					// video_privacy keeps the string read in onCreate; lists returned by an
					// earlier CustomPrivacy visit live only in mFacebookPrivacyObject and are not
					// part of this extra.
					b.putString("json", video_privacy);
					newIntent.putExtras(b);
					// Rows other than CUSTOM are only checked by the single-choice mode; they take
					// effect when OK is pressed.
					startActivityForResult(newIntent, Constants.REQUEST_EDIT_VIDEO_CUSTOM_PRIVACY);
				} 
			}      
        });
       
        /*
         * Textview Actions
         */
        textview_video_title.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mSoundEffect.playSoft();
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				// The photo-caption layout is reused, so the EditText id here is
				// edit_photo_caption for both title and description.
				View layout = inflater.inflate(R.layout.dialog_photo_edit_caption, (ViewGroup) findViewById(R.id.layout_root));
				final EditText title_text = (EditText) layout.findViewById(R.id.edit_photo_caption);
				title_text.setText(video_title);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EditVideo.this);
				builder.setView(layout);
				builder.setTitle("Video Title");
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						/*
						 * save video title here into onscreen textview
						 */
						video_title = title_text.getText().toString();
						textview_video_title.setText(video_title);
						// The title is written to the database right away, so it stays saved even
						// if the screen is later left with the cancel button.
						mDatabase.saveVideoDetails(video_id,video_title);
					}
			       })
			       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   mSoundEffect.playSoft();
			                dialog.cancel();
			           }
			       });
				
				AlertDialog alertDialog = builder.create();
				// The keyboard is requested in onShow, once the dialog and its EditText are on
				// screen.
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(title_text, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				
				alertDialog.show();
			}
		});
        
        textview_video_description.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundEffect.playSoft();
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_photo_edit_caption, (ViewGroup) findViewById(R.id.layout_root));
				final EditText description_text = (EditText) layout.findViewById(R.id.edit_photo_caption);
				description_text.setText(video_description);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(EditVideo.this);
				builder.setView(layout);
				builder.setTitle("Video Description");
				builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						/*
						 * save video description here into onscreen textview
						 */
						video_description = description_text.getText().toString();
						textview_video_description.setText(video_description);
						// The description is saved together with the current title, again before
						// and apart from the OK button.
						mDatabase.saveVideoDetails(video_id, video_title, video_description);
						
					}
			       })
			       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
				
				AlertDialog alertDialog = builder.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(description_text, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				
				alertDialog.show();
			}
		});
        
        
        /*
         * ImageButton Actions
         */
        btnAction1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mSoundEffect.playSoft();
				// Cancel saves nothing more, but title or description changes already confirmed in
				// their dialogs remain in the database.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        
        btnAction4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mSoundEffect.playSoft();
				// The checked list position minus one gives the privacy_values index; this holds
				// only while the header stays at position 0.
				// A stored value missing from privacy_values leaves no row checked; it is then kept.
				if (mListPrivacy.getCheckedItemPosition() > 0)
					mFacebookPrivacyObject.setPrivacyValue(mFacebookPrivacyValues[(mListPrivacy.getCheckedItemPosition()-1)]);
				// savePrivacy turns the object back into the string form that readPrivacy parsed
				// in onCreate; the texts are read from the header views, which mirror the last
				// confirmed dialog input.
				String privacy = mFacebookPrivacy.savePrivacy(mFacebookPrivacyObject);
				mDatabase.saveVideoDetails(video_id,
						textview_video_title.getText().toString(),
						textview_video_description.getText().toString(), privacy);
        		
				setResult(RESULT_OK);
				finish();
				
			}
		});
    }
    
    /**
     * Linear search that returns the list position rather than the array index: a match at index 0
     * returns 1. With duplicates the first match wins, and no match returns -1.
     */
    private int getArrayIndexByString(String[] array, String needle) {
		int result = -1;
		
		for (int i=0; i<array.length; i++){
			if (array[i].equals(needle)){
				result = i+1;
				break;
			} 
		}
		
		return result;
	}
    
	/*
     * Load video frame
     */
    private Bitmap getVideoFrame(String filename) {
    	Bitmap newBitmap;
    	/*
    	 * Check if thumb already exists in cache
    	 */
    	try {
    		// The cache file is named after the path's hashCode with the minus sign removed, so
    		// hashes -123 and 123 both map to the file named "123". A missing file throws an
    		// IOException and falls through to generation.
    		FileInputStream in = new FileInputStream(new File(Utils.getCacheDir(this) + "/" + String.valueOf(filename.hashCode()).replace("-","")));
    		Bitmap thumb = BitmapFactory.decodeStream(in);
    		in.close();
    		// decodeStream yields null for a file it cannot decode; that case also falls through,
    		// and the thumbnail is regenerated and rewritten.
    		if (thumb != null)
    			return thumb;
    	} catch (IOException e) {
    		/*
    		 * File not found so just continue to generate thumb
    		 */
    	}
    	
        try {
        	
            String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA };
            // The media store is searched by file name alone (DISPLAY_NAME), not by full path, and
            // the first matching row supplies the id.
            Cursor cursor = managedQuery(
            		MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        proj,
                        MediaStore.Video.Media.DISPLAY_NAME + "=?",
                        new String[] {new File(filename).getName()},
                        null);
            cursor.moveToFirst();
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));

            ContentResolver crThumb = getContentResolver();
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inSampleSize = 1;
            // MICRO_KIND asks the media store for its smallest stored thumbnail of the video.
            Bitmap oldBitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, id,MediaStore.Images.Thumbnails.MICRO_KIND, options);
            
            // shrink the bitmap before caching it
            newBitmap = Bitmap.createScaledBitmap(oldBitmap, 50, 50, true);
            
            try {
	            /*
	             * Save thumb to cache
	             */
	            FileOutputStream out = new FileOutputStream(new File(Utils.getCacheDir(this) + "/" + String.valueOf(filename.hashCode()).replace("-","")));
	            // The scaled 50x50 bitmap is stored as JPEG at quality 65 under the same name the
	            // cache lookup above reads.
	            newBitmap.compress(Bitmap.CompressFormat.JPEG, 65, out);
	            out.flush();
	            out.close();
	            
	            // createScaledBitmap can return the original object when no scaling is needed; it
	            // is recycled only when it is a separate bitmap.
	            if(newBitmap != oldBitmap)
	            	oldBitmap.recycle();
            } catch (Exception e) {
            	// Any failure while writing the cache replaces the generated thumbnail with the
            	// stub, even though the thumbnail itself was made.
            	newBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.stub_missing_video);
            }
            
        } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
        	// A null cursor or a null thumbnail from the media store surfaces here as a
        	// NullPointerException, and a file the media store has no row for as a
        	// CursorIndexOutOfBoundsException; both yield the stub.
        	newBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.stub_missing_video);
        }
        
        return newBitmap;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 super.onActivityResult(requestCode, resultCode, data);
          
          if(requestCode == Constants.REQUEST_EDIT_VIDEO_CUSTOM_PRIVACY) {
              // Only an OK result changes anything; the new custom value and lists stay in memory
              // until the OK button serializes and saves them.
              if(resultCode == Activity.RESULT_OK){ 
            	  Bundle extras = data.getExtras(); 
            	  mFacebookPrivacyObject.setCustomValue(extras.getString("custom_privacy"));
            	  Log.d("TEST", "custom_privacy: "+extras.getString("custom_privacy"));
            	  // Both "allow" and "deny" lists must be present in the result. CustomPrivacy
            	  // starts from the stored lists, so the lists it returns replace them, even empty.
            	  mFacebookPrivacyObject.setAllowList(extras.getStringArrayList("allow"));
            	  mFacebookPrivacyObject.setDenyList(extras.getStringArrayList("deny"));
            	  
              }
          }
    }//onActivityResult
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Matches the open in onCreate; the ad view is destroyed only in the lite version, where
    	// onCreate created it.
    	mDatabase.close();
    	if(!Utils.IS_FULL_VERSION(this) && mMopubView != null)
    		mMopubView.destroy();

    }
   
    
}
