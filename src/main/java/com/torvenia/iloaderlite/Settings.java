/*
 * Shows the app's settings screen: a list of options whose choices are saved to the "iLoader"
 * shared preferences file, a list of link rows that open store pages, web pages, e-mail, help and
 * cache clearing, and a header with a Facebook login/logout button. onCreate loads the saved
 * values into fields, builds both lists and wires the click handlers. Each option dialog writes
 * its choice, updates the matching field and rebuilds the option rows through addOptions. The
 * Share and Follow rows slide up a three-button panel, and its buttons read the shareButton flag
 * to decide what to open. Login goes through the Login activity and onActivityResult, and logout
 * runs the FBLogout background task.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Settings extends Activity {
	private ImageButton btnAuth;
	private SharedPreferences mPrefs;
	private SettingsListAdapter mSettingsListAdapter;
	private ArrayList<SettingsItem> mSettingsItem;
	private ProgressDialog mProgressBar;
	private ListView mListLinks, mListOptions;
	private SimpleAdapter mOptionAdapter;
	private TextView titlebar, text_login_status, text_version;
	/**
	 * access_token is the logged-in marker. Null means logged out, and the auth button image and
	 * status label follow it.
	 */
	private String access_token = null, fullname = null;
	/**
	 * These mirror the saved preferences. onCreate overwrites them with stored values, and the
	 * option dialogs keep them in step with each commit.
	 */
	private int mPhotoQuality = Constants.PHOTO_QUALITY_HIGH, mPhotoGallery = Constants.IMAGE_PICKER_CUSTOM, mScreenLayout = Screen.LAYOUT_AUTO, mBuildTarget;
	/**
	 * The Share row sets this to true and the Follow row sets it to false. The panel's first two
	 * buttons read it to choose between sharing and following.
	 */
	private boolean mSoundAlert = true, mUploadInOrder = true, shareButton = false;
	private SoundEffects mSoundEffect;
	private LinearLayout mActionPanel;
	private Animation mSlideDown, mSlideUp;
	private Button action_button1, action_button2, action_button3;
	/**
	 * This is static, so one list is shared by every instance of this activity. addOptions clears
	 * and refills it, and the option SimpleAdapter reads its rows from it.
	 */
	static final ArrayList<HashMap<String, String>> mOptions = new ArrayList<HashMap<String, String>>();
	static final ArrayList<HashMap<String, String>> mLinks = new ArrayList<HashMap<String, String>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings);
        // The build target comes from manifest meta-data and selects the review, buy, share and
        // More Apps variants. A value that matches neither the Android nor the Amazon target
        // leaves out the review row.
        mBuildTarget = MetaData.getInt(this, "com.torvenia.BUILD_TARGET");
        
        mSoundEffect = new SoundEffects(this);
        
        titlebar = (TextView) findViewById(R.id.title_text);
		titlebar.setVisibility(View.VISIBLE);
		titlebar.setText("Settings");
        
		mListLinks = (ListView) findViewById(R.id.listview_setting_links);
		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.dialog_settings_auth, (ViewGroup)findViewById(R.id.layout_settings_header));
		// The inflated header holds the login button, the status and version labels and the
		// options list. It is added as a non-selectable header, so the link rows begin at list
		// position 1.
		mListLinks.addHeaderView(header, null, false); 
		// This view is looked up through mListLinks, the list that now holds the header, rather
		// than through the activity content.
		mListOptions = (ListView) mListLinks.findViewById(R.id.listview_setting_options);
		mActionPanel = (LinearLayout) findViewById(R.id.layout_action_panel);
		action_button1 = (Button) findViewById(R.id.action_button1);
		action_button2 = (Button) findViewById(R.id.action_button2);
		action_button3 = (Button) findViewById(R.id.action_button3);
		// The same three buttons serve both Share and Follow. The second button's label switches
		// between "Others" and "Twitter" when the panel opens.
		action_button1.setVisibility(View.VISIBLE);
		action_button2.setVisibility(View.VISIBLE);
		action_button3.setVisibility(View.VISIBLE);
		action_button1.setText("Facebook");
		action_button2.setText("Twitter");
		action_button3.setText("Cancel");
		action_button1.setOnClickListener(mActionFollowFacebook);
		action_button2.setOnClickListener(mActionFollowTwitter);
		action_button3.setOnClickListener(mActionCancel);
		
		mSlideUp = AnimationUtils.loadAnimation(this, R.anim.popup_show);
		mSlideDown = AnimationUtils.loadAnimation(this, R.anim.popup_hide);
		// The panel is hidden only after the slide-down ends, which keeps it on screen while the
		// animation plays. Every panel button starts this animation, so each press ends with the
		// panel gone.
		mSlideDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				mActionPanel.setVisibility(View.GONE);
			}
		});

		btnAuth = (ImageButton) mListLinks.findViewById(R.id.button_facebook_auth); 
		text_login_status = (TextView) mListLinks.findViewById(R.id.text_login_status);
		text_version = (TextView) mListLinks.findViewById(R.id.text_version);
		
		try {
			// If the package lookup fails, the version label keeps its layout text.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			text_version.setText("iLoader " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// FBLogout clears and rewrites this same file.
		mPrefs = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		// These defaults are the same ones FBLogout uses when it rewrites the file. A key that was
		// never written therefore shows the same value before and after logout.
		mPhotoQuality = mPrefs.getInt("photo_quality", Constants.PHOTO_QUALITY_HIGH);
		mPhotoGallery = mPrefs.getInt("photo_gallery", Constants.IMAGE_PICKER_CUSTOM);
		mSoundAlert = mPrefs.getBoolean("sound_alert", true);
		mUploadInOrder = mPrefs.getBoolean("upload_in_order", true);
		mScreenLayout = mPrefs.getInt("screen_layout", Screen.LAYOUT_AUTO);
		access_token = mPrefs.getString("access_token", null);
		fullname = mPrefs.getString("name", null);
		
		// Only whether the token is present decides the header state. The stored name is used only
		// for the greeting.
		if(access_token == null){
			btnAuth.setImageResource(R.drawable.facebook_login_button);
			text_login_status.setText("You're not logged in");
		}else{
			btnAuth.setImageResource(R.drawable.facebook_logout_button);
			text_login_status.setText("Welcome " + fullname + "!");
		}
		
		// The adapter binds the "name" and "value" keys of each map to the two text views.
		// addOptions fills mOptions before the adapter is set, so the first draw shows the current
		// values.
		mOptionAdapter = new SimpleAdapter(this, mOptions, R.layout.dialog_settings_options_item, 
				new String[] { "name", "value"}, new int[] { R.id.text_option_name, R.id.text_option_value });
		addOptions();
		mListOptions.setAdapter(mOptionAdapter);
		mListOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSoundEffect.playSoft();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				
				// Positions follow the order in which addOptions adds rows: 0 sound, 1 quality, 2
				// gallery, 3 upload order, 4 screen layout. Each case builds a single-choice
				// dialog with the current value preselected. Picking an item commits it, updates
				// the field, dismisses the dialog and rebuilds the rows.
				switch(position){
					case 0:
						final CharSequence[] soundKeys = {"On", "Off"};
						final boolean[] soundValues = {true, false};
						int soundAlertType;
						// The boolean becomes the checked index: true is "On" at index 0 and false
						// is "Off" at index 1.
						if(mSoundAlert) soundAlertType = 0; else soundAlertType = 1;
						
				    	builder.setTitle("Sound Alert");
				    	builder.setSingleChoiceItems(soundKeys, soundAlertType, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int item) {
				    			// commit writes synchronously, so the value is stored before the
				    			// rows are rebuilt. A new adapter is then set over the refilled
				    			// list so the change shows at once.
				    			SharedPreferences.Editor ed = mPrefs.edit();
				    			ed.putBoolean("sound_alert", soundValues[item]);
				    			ed.commit();
				    			mSoundAlert = soundValues[item];
				    			dialog.dismiss();
				    			addOptions();
				    			mOptionAdapter = new SimpleAdapter(Settings.this, mOptions, R.layout.dialog_settings_options_item, 
				        				new String[] { "name", "value"}, new int[] { R.id.text_option_name, R.id.text_option_value });
				    			mListOptions.setAdapter(mOptionAdapter);
				    			mSoundEffect.init();
				    		}
				    	});
				    	AlertDialog soundAlert = builder.create();
				    	soundAlert.show();
				    break;
					case 1:		
						final CharSequence[] keys = {"HD", "Good"};
					                                                                                                        
				    	builder.setTitle("Photo Quality");
				    	// The chosen index is itself stored as photo_quality and reused as the
				    	// preselected position. So index 0 ("HD") and index 1 ("Good") are the
				    	// saved values, and addOptions turns them back into labels by comparing
				    	// them with the quality constants.
				    	builder.setSingleChoiceItems(keys, mPhotoQuality, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int item) {
				    			SharedPreferences.Editor ed = mPrefs.edit();
				    			ed.putInt("photo_quality", item);
				    			ed.commit();
				    			mPhotoQuality = item;
				    			dialog.dismiss();
				    			addOptions();
				    			mOptionAdapter = new SimpleAdapter(Settings.this, mOptions, R.layout.dialog_settings_options_item, 
				    				new String[] { "name", "value"}, new int[] { R.id.text_option_name, R.id.text_option_value });
				    			mListOptions.setAdapter(mOptionAdapter);
				    		}
				    	});
				    	AlertDialog qualityAlert = builder.create();
				    	qualityAlert.show();
				    break;
					case 2:
						final CharSequence[] galleryType = {"Default", "Custom"};
				                                                                                                        
				    	builder.setTitle("Photo Gallery");
				    	// As with quality, the chosen index is saved directly and reused as the
				    	// preselected position. addOptions compares it with the image-picker
				    	// constants.
				    	builder.setSingleChoiceItems(galleryType, mPhotoGallery, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int item) {
				    			SharedPreferences.Editor ed = mPrefs.edit();
				    			ed.putInt("photo_gallery", item);
				    			ed.commit();
				    			mPhotoGallery = item;
				    			dialog.dismiss();
				    			addOptions();
				    			mOptionAdapter = new SimpleAdapter(Settings.this, mOptions, R.layout.dialog_settings_options_item, 
				    				new String[] { "name", "value"}, new int[] { R.id.text_option_name, R.id.text_option_value });
				    			mListOptions.setAdapter(mOptionAdapter);
				    		}
				    	});
				    	AlertDialog galleryAlert = builder.create();
				    	galleryAlert.show();
					break;
					case 3:
						final CharSequence[] uploadOrderKeys = {"On", "Off"};
						final boolean[] uploadOrderValues = {true, false};
						int uploadOrderType;
						// The same boolean-to-index mapping as the sound option: On is 0 and Off
						// is 1.
						if(mUploadInOrder) uploadOrderType = 0; else uploadOrderType = 1;
						
						builder.setTitle("Upload In Order");
				    	builder.setSingleChoiceItems(uploadOrderKeys, uploadOrderType, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int item) {
				    			SharedPreferences.Editor ed = mPrefs.edit();
				    			ed.putBoolean("upload_in_order", uploadOrderValues[item]);
				    			ed.commit();
				    			mUploadInOrder = uploadOrderValues[item];
				    			dialog.dismiss();
				    			addOptions();
				    			mOptionAdapter = new SimpleAdapter(Settings.this, mOptions, R.layout.dialog_settings_options_item, 
				        				new String[] { "name", "value"}, new int[] { R.id.text_option_name, R.id.text_option_value });
				    			mListOptions.setAdapter(mOptionAdapter);
				    		}
				    	});
				    	AlertDialog uploadOrderAlert = builder.create();
				    	uploadOrderAlert.show();
						break;
					case 4:
						final CharSequence[] layoutKeys = {"AUTO", "CUSTOM #1", "CUSTOM #2", "CUSTOM #3"};
						// The saved value is looked up in layoutValues by the chosen index. For
						// example, picking "CUSTOM #2" (index 2) stores Screen.LAYOUT_CUSTOM_2.
						final int[] layoutValues = {Screen.LAYOUT_AUTO, Screen.LAYOUT_CUSTOM_1, Screen.LAYOUT_CUSTOM_2, Screen.LAYOUT_CUSTOM_3};
				                                                                                                        
				    	builder.setTitle("Screen Layout");
				    	builder.setSingleChoiceItems(layoutKeys, mScreenLayout, new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog, int item) {
				    			SharedPreferences.Editor ed = mPrefs.edit();
				    			ed.putInt("screen_layout", layoutValues[item]);
				    			ed.commit();
				    			mScreenLayout = layoutValues[item];
				    			dialog.dismiss();
				    			addOptions();
				    			mOptionAdapter = new SimpleAdapter(Settings.this, mOptions, R.layout.dialog_settings_options_item, 
				    				new String[] { "name", "value"}, new int[] { R.id.text_option_name, R.id.text_option_value });
				    			mListOptions.setAdapter(mOptionAdapter);
				    		}
				    	});
				    	AlertDialog layoutAlert = builder.create();
				    	layoutAlert.show();
					break;
				}
			}
		});
        
        // Rows are added in display order, and the click handler reads each row's menu index
        // rather than its position. Rows can therefore be left out by version or build target
        // without shifting which action a row runs.
        mSettingsItem = new ArrayList<SettingsItem>();
        // The purchase row appears only when Utils reports that this is not the full version.
        if(!Utils.IS_FULL_VERSION(this)) mSettingsItem.add(new SettingsItem("Purchase Full Version", "", Constants.MENU_BUY));
        mSettingsItem.add(new SettingsItem("FAQ/Support", "", Constants.MENU_FAQ_SUPPORT));
        mSettingsItem.add(new SettingsItem("Share", "Facebook/Twitter/E-mail", Constants.MENU_SHARE));
		switch(mBuildTarget){
			case Constants.BUILD_TARGET_ANDROID:
				mSettingsItem.add(new SettingsItem("Review on Android Market", "", Constants.MENU_REVIEW));
				break;
			case Constants.BUILD_TARGET_AMAZON:
				mSettingsItem.add(new SettingsItem("Review on Amazon Appstore", "", Constants.MENU_REVIEW));
				break;
		}
		mSettingsItem.add(new SettingsItem("Follow iLoader", "Facebook/Twitter", Constants.MENU_FOLLOW));
		mSettingsItem.add(new SettingsItem("E-mail Support", "", Constants.MENU_EMAIL));
		mSettingsItem.add(new SettingsItem("About iLoader", "", Constants.MENU_ABOUT));
		// More Apps opens only market: links, so the row is listed only for the Android Market build.
		if(mBuildTarget == Constants.BUILD_TARGET_ANDROID) mSettingsItem.add(new SettingsItem("More Apps", "Get FastFollow!", Constants.MENU_GET_MORE_APPS));
		mSettingsItem.add(new SettingsItem("Empty Cache", "", Constants.MENU_CLEAR_CACHE));

        mSettingsListAdapter = new SettingsListAdapter(this, mSettingsItem);
        mListLinks.setAdapter(mSettingsListAdapter);
        mListLinks.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        		mSoundEffect.playSoft();
        		// position 0 is the header view
        	    switch(mSettingsItem.get(position-1).getMenuIndex()){
        	    	case Constants.MENU_WATCH_TUTORIAL:
        	    		Toast.makeText(Settings.this, "Video Tutorial will be available soon!", Toast.LENGTH_SHORT).show();
        	    		break;
        	    	case Constants.MENU_FAQ_SUPPORT:
        	    		// The FAQ row opens the same Facebook page as the panel's Facebook button.
        	    		// NO_HISTORY keeps the opened activity out of the back stack.
        	    		Intent follow = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleloader"));
        	    		follow.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        	    		startActivity(follow);
        	    		break;
        	    	case Constants.MENU_SHARE:
        	    		// Share turns the flag on and relabels the second button "Others". The
        	    		// panel is made visible before the slide-up starts so that it is drawn
        	    		// during the animation.
        	    		shareButton = true;
        	    		action_button2.setText("Others");
        	    		mActionPanel.setVisibility(View.VISIBLE);
		    			mActionPanel.startAnimation(mSlideUp);
        	    		break;
        	    	case Constants.MENU_REVIEW:
        	    		switch(mBuildTarget){
							case Constants.BUILD_TARGET_ANDROID:
								// A market: link has no handler on devices without the store app.
								// The ActivityNotFoundException is caught and reported with a
								// toast.
								Intent review = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
								review.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								try {
									startActivity(review);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(Settings.this, "Could not open the Android Market", Toast.LENGTH_SHORT).show();
								}
								break;
							case Constants.BUILD_TARGET_AMAZON:
								// The Amazon review opens an http store link built from this
								// package name.
								Intent reviewAmazon = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()));
			    	    		reviewAmazon.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			    	    		startActivity(reviewAmazon);
								break;
							}
        	    		break;
        	    	case Constants.MENU_FOLLOW:
        	    		// Follow turns the flag off and restores the "Twitter" label, because an
        	    		// earlier Share may have left it as "Others".
        	    		shareButton = false;
        	    		action_button2.setText("Twitter");
        	    		mActionPanel.setVisibility(View.VISIBLE);
		    			mActionPanel.startAnimation(mSlideUp);
        	    		break;
        	    	case Constants.MENU_EMAIL:
        	    		LogUtils.appendLog("[iLoader] - Sending e-mail with debugs.txt attachment");
        	    		Intent email = new Intent(Intent.ACTION_SEND);
        				email.setType("message/rfc822");
        				email.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        				email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
        				email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        				// The body starts with four blank lines for the user's message, followed
        				// by the device information from LogUtils.
        				email.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n" + LogUtils.getSystemInfo(Settings.this));
        				// debugs.txt in the "iLoader Lite" folder on external storage is attached
        				// through a file Uri.
        				email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/iLoader Lite/debugs.txt")));
        	    		// The rfc822 type asks for apps that handle e-mail, and the chooser lets
        	    		// the user pick one.
        	    		startActivity(Intent.createChooser(email, "Select email application."));
        	    		break;
        	    	case Constants.MENU_BUY:
        	    		switch(mBuildTarget){
							case Constants.BUILD_TARGET_ANDROID:
				    	    	// Buy opens the listing for the com.torvenia.iloader package
				    	    	// rather than this app's own package.
				    	    	Intent buy = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torvenia.iloader"));
				    	    	buy.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				    	    	startActivity(buy);
								break;
							case Constants.BUILD_TARGET_AMAZON:
								Intent buyAmazon = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.torvenia.iloader"));
				        		buyAmazon.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				        		startActivity(buyAmazon);
								break;
                    	}
        	    		break;
        	    	case Constants.MENU_ABOUT:
        	    		mSoundEffect.playSoft();
        	    		Intent i = new Intent(Settings.this, Help.class);
        	    	    Bundle b = new Bundle();
        	    	    b.putInt("res_id", R.raw.about);
        	    	    b.putString("title", "About iLoader");
        	    	    i.putExtras(b);
        	    	    startActivity(i);
        	    		break;
        	    	case Constants.MENU_CLEAR_CACHE:
        	    		// The cache is deleted here on the UI thread. FBLogout calls the same
        	    		// helper from its background step.
        	    		Utils.deleteCacheFiles(Settings.this);
        	    		break;
        	    	case Constants.MENU_GET_MORE_APPS:
            	    	// LogUtils' Lite check picks which of the two store listings opens.
            	    	if(LogUtils.isLiteVersion(Settings.this)){
            	    		Intent pb = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tektrifyinc.fastfollowandroid"));
            	    		pb.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            	    		startActivity(pb);
            	    	}else{
            	    		Intent pb = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tektrifyinc.fastfollowandroidpro"));
            	    		pb.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            	    		startActivity(pb);
            	    	}
            	    	break;
        	    }
            }
        });
        
		/* Set click event handler for button */
        btnAuth.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		mSoundEffect.playSoft();
        		// A non-null token means logged in, so the button logs out. Otherwise Login is
        		// started with a request code that onActivityResult handles.
        		if(access_token != null){	
        			// FBLogout clears access_token only in onPostExecute, so the button state
        			// changes after the background work finishes.
        			new FBLogout().execute();
        		} else {
        			Intent newIntent = new Intent(Settings.this, Login.class);
        			startActivityForResult(newIntent, Constants.REQUEST_FACEBOOK_LOGIN);
        		}
        	}
        });
	}
	
	/**
	 * Rebuilds the static mOptions rows from the current fields, in the fixed order that the
	 * options click handler relies on. Each row is a fresh map with "name" and "value" keys. The
	 * list is cleared first, so repeated calls after each dialog choice replace the rows instead
	 * of adding to them.
	 */
	private void addOptions(){
		mOptions.clear();
		HashMap<String, String> items = new HashMap<String, String>();
		items.put("name", "Sound Alerts");
		if(mSoundAlert) items.put("value", "ON");
		else items.put("value", "OFF");
		mOptions.add(items);
		
		items = new HashMap<String, String>();
		items.put("name", "Photo Quality");
		// A quality value that matches neither constant adds no "value" key. SimpleAdapter then
		// shows an empty value text for that row.
		if(mPhotoQuality == Constants.PHOTO_QUALITY_BEST) items.put("value", "HD");
		else if(mPhotoQuality == Constants.PHOTO_QUALITY_HIGH) items.put("value", "GOOD");
		mOptions.add(items);
		
		items = new HashMap<String, String>();
		items.put("name", "Photo Gallery");
		// The same rule applies to the gallery: only the custom and default picker constants get a
		// label.
		if(mPhotoGallery == Constants.IMAGE_PICKER_CUSTOM) items.put("value", "CUSTOM");
		else if(mPhotoGallery == Constants.IMAGE_PICKER_DEFAULT) items.put("value", "DEFAULT");
		mOptions.add(items);
		
		items = new HashMap<String, String>();
		items.put("name", "Upload In Order");
		if(mUploadInOrder) items.put("value", "ON");
		else items.put("value", "OFF");
		mOptions.add(items);		
		
		items = new HashMap<String, String>();
		items.put("name", "Screen Layout");
		// An unknown layout value matches no case, so the row gets no "value" key and its value
		// text stays empty.
		switch(mScreenLayout){
			case Screen.LAYOUT_AUTO:
				items.put("value", "AUTO");
				break;
			case Screen.LAYOUT_CUSTOM_1:
				items.put("value", "CUSTOM #1");
				break;
			case Screen.LAYOUT_CUSTOM_2:
				items.put("value", "CUSTOM #2");
				break;
			case Screen.LAYOUT_CUSTOM_3:
				items.put("value", "CUSTOM #3");
				break;
		}
		mOptions.add(items);
	}
	
	/**
	 * Only the Login request with RESULT_OK is handled. The result must carry "access_token" and
	 * "name" extras. Only the in-memory token and the labels change here; nothing is written to
	 * preferences.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.REQUEST_FACEBOOK_LOGIN:
			if(resultCode == RESULT_OK){
				access_token = data.getExtras().getString("access_token");
				fullname = data.getExtras().getString("name");
				
				// Switching to the logout image pairs with the now non-null access_token, so the
				// next tap on btnAuth runs FBLogout.
				btnAuth.setImageResource(R.drawable.facebook_logout_button);
				text_login_status.setText("Welcome " + fullname + "!");
			}
		}
	}
	
    /**
     * With shareButton set, this shows FacebookDialog over this activity. Otherwise it opens the
     * Facebook page. Either way the panel starts sliding down first.
     */
    private Button.OnClickListener mActionFollowFacebook = new Button.OnClickListener() {
        public void onClick(View v) {
        	mSoundEffect.playSoft();
        	mActionPanel.startAnimation(mSlideDown);
			if(shareButton){
        		FacebookDialog dialog = new FacebookDialog(Settings.this);
	    		dialog.show();
        	} else {
        		Intent follow = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleloader"));
        		follow.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        		startActivity(follow);
        	}
        }
    };
    
	/**
	 * With shareButton set, this is the "Others" share, a plain-text ACTION_SEND through a
	 * chooser. Otherwise it opens the Twitter page. The panel slides down in both cases.
	 */
	private Button.OnClickListener mActionFollowTwitter = new Button.OnClickListener() {
        public void onClick(View v) {
        	mSoundEffect.playSoft();
        	mActionPanel.startAnimation(mSlideDown);
        	if(shareButton){
        		Intent share = new Intent(Intent.ACTION_SEND);
    			share.setType("text/plain");
    			share.putExtra(Intent.EXTRA_SUBJECT, "iLoader for Android");
    			// Any other build target sends the share with only a subject.
    			switch(mBuildTarget){
					case Constants.BUILD_TARGET_ANDROID:
						share.putExtra(Intent.EXTRA_TEXT, "Check out iLoader for Android on the Android Market: \n\n" + getPackageName());
						break;
					case Constants.BUILD_TARGET_AMAZON:
						share.putExtra(Intent.EXTRA_TEXT, "Check out iLoader for Android on the Amazon Appstore: \n\nhttp://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
						break;
				}
    			startActivity(Intent.createChooser(share, "Share This App"));
        	} else {
        		Intent follow = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://twitter.com/exampleloader"));
        		follow.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        		startActivity(follow);
        	}
        }
    };
    
    /**
     * Cancel only hides the panel. shareButton keeps its last value until the next Share or Follow
     * row sets it.
     */
    private Button.OnClickListener mActionCancel = new Button.OnClickListener() {
        public void onClick(View v) {
        	mSoundEffect.playSoft();
        	mActionPanel.startAnimation(mSlideDown);
        }
    };
    
	/**
	 * Logs out in three steps. onPreExecute blocks the screen with a spinner, doInBackground wipes
	 * local data off the UI thread, and onPostExecute resets the activity state back on the UI
	 * thread. doInBackground returns true whenever it finishes, so onPostExecute then runs its
	 * reset branch.
	 */
	private class FBLogout extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute(){
			mProgressBar = new ProgressDialog(Settings.this);
			mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        mProgressBar.setMessage("Logging out ...");
	        // The dialog is not cancelable, so the user cannot dismiss it before onPostExecute
	        // does.
	        mProgressBar.setCancelable(false);
			mProgressBar.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Delete cache
			Utils.deleteCacheFiles(Settings.this);
			Utils.deleteJSON(Settings.this, true, null);
			
			// Delete photos database
			Database db = new Database(Settings.this);
			db.open();
			db.delete();
			db.close();
			
			// The values to keep are read first because editor.clear() drops every key. Any key
			// not rewritten below, such as access_token and name, is gone after the commit.
			SharedPreferences settings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
			// For the keys they share, these defaults match the ones onCreate uses, so an unset
			// key is written back with the value it already showed. For example, a missing "days"
			// becomes an explicit 2, and a missing "timestamp" becomes 0.
			int daysToRemind = settings.getInt("days", 2);
            long timestamp = settings.getLong("timestamp", 0);
            int versionCode = settings.getInt("version", 0);
            int photo_quality = settings.getInt("photo_quality", Constants.PHOTO_QUALITY_HIGH);
            int photo_gallery = settings.getInt("photo_gallery", Constants.IMAGE_PICKER_CUSTOM);
            boolean upload_in_order = settings.getBoolean("upload_in_order", true);
            int screen_layout = settings.getInt("screen_layout", Screen.LAYOUT_AUTO);
            boolean sound_alert = settings.getBoolean("sound_alert", true);
            boolean reviewed = settings.getBoolean("reviewed", false);
            
			SharedPreferences.Editor editor = settings.edit();
			// SharedPreferences applies clear() before the puts of the same editor on commit,
			// regardless of call order, so the kept values survive.
			editor.clear();
			editor.putBoolean("sound_alert", sound_alert);
			editor.putBoolean("upload_in_order", upload_in_order);
			editor.putInt("screen_layout", screen_layout);
			editor.putInt("photo_quality", photo_quality);
			editor.putInt("photo_gallery", photo_gallery);
			editor.putLong("timestamp", timestamp);
			editor.putInt("version", versionCode);
			editor.putBoolean("reviewed", reviewed);
			editor.putInt("days", daysToRemind);
			editor.commit();
			
			// CookieSyncManager.createInstance runs first because older platform versions need it
			// before CookieManager is used. Then every WebView cookie is removed.
			CookieSyncManager.createInstance(Settings.this);
			CookieManager cookieManager = CookieManager.getInstance();  
			cookieManager.removeAllCookie();
				
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if(success){
				// With the token null, the next tap on btnAuth starts Login again.
				access_token = null;
				// Broadcasts zero photo and video counts on the app's DATA action, so any receiver
				// of that action sees both counts as 0.
				Intent i = new Intent("com.torvenia.iloaderlite.intent.action.DATA");
			   	i.putExtra("photo", 0);
			   	i.putExtra("video", 0);
			   	sendBroadcast(i);
		    	
				text_login_status.setText("You're not logged in!");
				btnAuth.setImageResource(R.drawable.facebook_login_button);
				// The spinner shown in onPreExecute is dismissed here, after the labels are reset.
				mProgressBar.dismiss();
			}
		}
	}
}
