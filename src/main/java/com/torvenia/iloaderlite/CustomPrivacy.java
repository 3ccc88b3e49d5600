/*
 * Lets the user choose a custom privacy option and build allow and deny friend lists, then hands
 * the choice back to the calling activity as a result. onCreate reads the saved account details
 * and the friends file, parses the incoming privacy JSON and fills the display lists through
 * loadPrivacy. From then on, the click handlers edit two parallel copies of each list: the
 * FacebookPrivacyAllowDeny objects, which feed the on-screen text, and mFacebookPrivacyObject,
 * which supplies the returned ids. updatePrivacyList redraws a list after every change, and the OK
 * button packs the checked option value and both id lists into the result intent.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenia.facebook.FacebookFriendInfo;
import com.torvenia.facebook.FacebookFriendItem;
import com.torvenia.facebook.FacebookPrivacy;
import com.torvenia.facebook.FacebookPrivacyAllowDeny;
import com.torvenia.facebook.FacebookPrivacyObject;

import java.util.ArrayList;

public class CustomPrivacy extends Activity {
	
	/* Gui elements */

	private ListView				mListPrivacy;
	/**
	 * The show and hide labels and both auto-complete boxes live in the list footer, so they are
	 * found through mListPrivacy rather than the activity layout.
	 */
	private TextView				textview_privacy_show,
									textview_privacy_hide,
									textview_privacy_description,
									titlebar;
	private ImageButton 			btnAction3, // Used as cancel button
									btnAction4; // Used as ok/done button
	private AutoCompleteTextView	autoCompleteShow, 
									autoCompleteHide;
	
	/* Facebook */
	private FacebookPrivacy			mFacebookPrivacy;
	private FacebookPrivacyObject	mFacebookPrivacyObject;
	/**
	 * Parallel string arrays: the list shows the keys, and the OK button returns the value at the
	 * same index, so both resources must keep the same order and length.
	 */
	private String[]				mFacebookPrivacyCustomKeys,
									mFacebookPrivacyCustomValues;
	private String 					access_token,				
									user_name,
									user_id;
	private ArrayAdapter<String> 	friendAdapter;
	private FacebookFriendInfo 		friendsInfo;
	/**
	 * Display-side allow and deny lists holding names with ids; the removal dialogs index into
	 * these, and their id lists are copied back into mFacebookPrivacyObject after each removal.
	 */
	private FacebookPrivacyAllowDeny 	privacyAllow,
									privacyDeny;
	/**
	 * Called when the activity is first created.
	 */
       
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_privacy);
        
        user_name = null;
        user_id = null;
        access_token = null;
                
        // Missing preferences leave the user name, id and token null; they are only handed on to
        // FacebookFriendInfo.
        SharedPreferences settings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		user_name = settings.getString("name", null);
        user_id = settings.getString("user_id", null);
        access_token = settings.getString("access_token", null);
        
        // The launching intent must carry a "json" extra, because b is dereferenced below without
        // a null check.
        Bundle b = getIntent().getExtras();
        
        mListPrivacy = (ListView) this.findViewById(R.id.listview_privacy_settings);
        titlebar = (TextView) this.findViewById(R.id.title_text);
        btnAction3 = (ImageButton) this.findViewById(R.id.button_action_3);		// Exit/cancel
        btnAction4 = (ImageButton) this.findViewById(R.id.button_action_4);		// OK/done
        
        titlebar.setVisibility(View.VISIBLE);
        titlebar.setText("Custom Privacy");
        
        // Configure interface
        btnAction3.setVisibility(View.VISIBLE);
        btnAction4.setVisibility(View.VISIBLE);
        
        btnAction3.setImageDrawable(getResources().getDrawable(R.drawable.small_button_cancel));
        btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.small_button_ok));
        
        /* Need this to access the ListView footer */
        LayoutInflater inflater = getLayoutInflater();
        View footer = inflater.inflate(R.layout.dialog_custom_privacy_footer,
        		(ViewGroup) findViewById(R.id.layout_custom_privacy_footer));
        
        // The footer is added before setAdapter, which older ListView versions require; passing
        // false keeps the footer row from being selectable.
        mListPrivacy.addFooterView(footer, null, false);
                        
        textview_privacy_show = (TextView) mListPrivacy.findViewById(R.id.textview_privacy_show);
        textview_privacy_hide = (TextView) mListPrivacy.findViewById(R.id.textview_privacy_hide);
        textview_privacy_description = (TextView) findViewById(R.id.textview_privacy_description);
        
        autoCompleteShow = (AutoCompleteTextView) mListPrivacy.findViewById(R.id.autocomplete_show);	// Allow list
        autoCompleteHide = (AutoCompleteTextView) mListPrivacy.findViewById(R.id.autocomplete_hide);	// Deny list
        
        // Need to populate these with friend names for auto-complete
        
        String friends_json = Utils.loadJSON(CustomPrivacy.this, "data.json");
        if (friends_json == null) {
        	Toast.makeText(CustomPrivacy.this, "Unable to load friends list", Toast.LENGTH_SHORT).show();
        	// An empty list, so loadPrivacy finds no names for the incoming ids.
        	friendsInfo = new FacebookFriendInfo(null, user_name, user_id, access_token);
        } else {
	        // friendsInfo holds the friends when data.json loads. loadPrivacy and the autocomplete
	        // handlers read it.
	        friendsInfo = new FacebookFriendInfo(friends_json, user_name, user_id, access_token);
	        
	        // A parsed file with zero friends gets no adapter, so the boxes offer no suggestions
	        // and show a hint instead.
	        if (friendsInfo.friendsCount > 0) {
		        friendAdapter = new ArrayAdapter<String>(CustomPrivacy.this, android.R.layout.simple_dropdown_item_1line, friendsInfo.friendNames);
		        autoCompleteShow.setAdapter(friendAdapter);
		        autoCompleteHide.setAdapter(friendAdapter);
	        } else {
	        	autoCompleteShow.setHint("Error loading friend list!");
	        	autoCompleteHide.setHint("Error loading friend list!");
	        }
        }
        
        mFacebookPrivacyCustomKeys = getResources().getStringArray(R.array.privacy_custom_keys);
        mFacebookPrivacyCustomValues = getResources().getStringArray(R.array.privacy_custom_values);
        
        mFacebookPrivacy = new FacebookPrivacy();
        mFacebookPrivacyObject = new FacebookPrivacyObject();
        // Replaces the empty object built just above with the one parsed from the caller's JSON;
        // everything after this reads the parsed object.
        mFacebookPrivacyObject = mFacebookPrivacy.readPrivacy(b.getString("json"));
        
        privacyAllow = new FacebookPrivacyAllowDeny();
        privacyDeny = new FacebookPrivacyAllowDeny();
        
        // loadPrivacy must run after friendsInfo, both FacebookPrivacyAllowDeny objects and the
        // footer views exist, since it reads all of them.
        loadPrivacy();
        
        mListPrivacy.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                
        mListPrivacy.setAdapter(new ArrayAdapter<String>(this, 
				R.layout.dialog_video_edit_privacy_list_items, mFacebookPrivacyCustomKeys));

		// Select the appropriate radio button based on our privacy object
		
		if ((mFacebookPrivacyObject.getCustomValue() != null) && !mFacebookPrivacyObject.getCustomValue().equals("")) {
			// Returns -1 when the stored value is not in the values array.
			int pos = getArrayIndexByString(mFacebookPrivacyCustomValues, mFacebookPrivacyObject.getCustomValue());
						
			// For SOME_FRIENDS the allow box and label are made visible and description 3 is
			// shown, matching position 3 in the list listeners below.
			if (mFacebookPrivacyObject.getCustomValue().equals("SOME_FRIENDS")) {
				autoCompleteShow.setVisibility(View.VISIBLE);
				textview_privacy_show.setVisibility(View.VISIBLE);
				
				textview_privacy_description.setText(FacebookPrivacy.mPrivacyCustomDescription[3]);
			}
			
			mListPrivacy.setItemChecked(pos, true);
		}
		
		mListPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Descriptions are indexed by list position, so mPrivacyCustomDescription must
				// have an entry for every key row.
				textview_privacy_description.setText(FacebookPrivacy.mPrivacyCustomDescription[position]);
				
				// Position 3 is the option that needs an allow list; every other option hides the
				// allow box but leaves the deny box alone.
				if (position == 3) {
					autoCompleteShow.setVisibility(View.VISIBLE);
					textview_privacy_show.setVisibility(View.VISIBLE);
				} else {
					autoCompleteShow.setVisibility(View.GONE);
					textview_privacy_show.setVisibility(View.GONE);
				}
								
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Ignore
			}
			
		});

		
		// Mirrors the selection listener so that touch clicks, which set the checked item, update
		// the description and visibility the same way.
		mListPrivacy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				textview_privacy_description.setText(FacebookPrivacy.mPrivacyCustomDescription[position]);
				
				if (position == 3) {
					autoCompleteShow.setVisibility(View.VISIBLE);
					textview_privacy_show.setVisibility(View.VISIBLE);
				} else {
					autoCompleteShow.setVisibility(View.GONE);
					textview_privacy_show.setVisibility(View.GONE);
				}
			}
			
		});
		
		autoCompleteShow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The chosen name is mapped back to an index in friendNames to find its id in the
				// parallel friendIds list; with duplicate names the first match wins.
				String name = parent.getItemAtPosition(position).toString();
				
				int pos = getArrayListIndexByString(friendsInfo.friendNames, name);			
					
				if (pos > -1) {
					// Both the privacy object and the display list get the id, keeping the
					// returned ids and the shown names in step.
					mFacebookPrivacyObject.setAllow(friendsInfo.friendIds.get(pos));
					privacyAllow.addFriend(name, friendsInfo.friendIds.get(pos));
					
					updatePrivacyList(textview_privacy_show, privacyAllow, true);
				}
				
				// Clearing the box after each pick lets the user type the next name straight away.
				autoCompleteShow.setText("");
			}
		});
		
		autoCompleteHide.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String name = parent.getItemAtPosition(position).toString();
				
				int pos = getArrayListIndexByString(friendsInfo.friendNames, name);				
				
				if (pos > -1) {
					mFacebookPrivacyObject.setDeny(friendsInfo.friendIds.get(pos));
					privacyDeny.addFriend(name, friendsInfo.friendIds.get(pos));
					
					updatePrivacyList(textview_privacy_hide, privacyDeny, false);
				}
				
				autoCompleteHide.setText("");
			}
		});
		
		textview_privacy_show.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// With an empty allow list, tapping the label does nothing.
				if (privacyAllow.getCount() > 0) {
					final ArrayAdapter<String> friendAdapter = new ArrayAdapter<String>(CustomPrivacy.this, android.R.layout.simple_list_item_1, privacyAllow.friendNames);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(CustomPrivacy.this);
					builder.setTitle("Remove Friend");
					
					builder.setCancelable(true);
					// Passing -1 preselects nothing; tapping row i removes the i-th entry, whose
					// index matches privacyAllow because the adapter is built over
					// privacyAllow.friendNames.
					builder.setSingleChoiceItems(friendAdapter,  -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							privacyAllow.removeFriend(i);
							// Replaces the whole allow list in the privacy object with the
							// remaining ids rather than removing one id.
							mFacebookPrivacyObject.setAllowList(privacyAllow.friendIDs);
							updatePrivacyList(textview_privacy_show, privacyAllow, true);
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		
		textview_privacy_hide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (privacyDeny.getCount() > 0) {
					final ArrayAdapter<String> friendAdapter = new ArrayAdapter<String>(CustomPrivacy.this, android.R.layout.simple_list_item_1, privacyDeny.friendNames);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(CustomPrivacy.this);
					builder.setTitle("Remove Friend");
					
					builder.setCancelable(true);
					builder.setSingleChoiceItems(friendAdapter,  -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							privacyDeny.removeFriend(i);
							// As for the allow list, the full remaining deny ids overwrite the
							// privacy object's list.
							mFacebookPrivacyObject.setDenyList(privacyDeny.friendIDs);
							updatePrivacyList(textview_privacy_hide, privacyDeny, false);
							dialog.dismiss();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
			
		});
		
		/* Bottom button bar */
		
		btnAction3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel returns no data, so the caller keeps its earlier privacy settings.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		btnAction4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Get the index of the privacy list (checked item)
				
				if (mListPrivacy.getCheckedItemPosition() > -1) {
					// Need to check to see that we have entered at least one name in the allow list if it is using allow list privacy
					
					if (mFacebookPrivacyCustomValues[mListPrivacy.getCheckedItemPosition()].equals("SOME_FRIENDS")) {
						// Checks the privacy object's allow list, which is kept in step with
						// privacyAllow by the add and remove handlers; returning early keeps the
						// activity open.
						if (mFacebookPrivacyObject.getArrayListAllowList().size() == 0) {
							Toast.makeText(CustomPrivacy.this, "Please add at least one name to the allow list", Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					Intent i = new Intent();
					// The result carries the value string, not the displayed key, plus the allow
					// and deny id lists under "allow" and "deny".
					i.putExtra("custom_privacy", mFacebookPrivacyCustomValues[mListPrivacy.getCheckedItemPosition()]);
					i.putStringArrayListExtra("allow", mFacebookPrivacyObject.getArrayListAllowList());
					i.putStringArrayListExtra("deny", mFacebookPrivacyObject.getArrayListDenyList());
					
					setResult(Activity.RESULT_OK, i);
				} else {
					// With no checked row, OK behaves like cancel.
					setResult(Activity.RESULT_CANCELED);
				}
				
				finish();
			}
		});
    }
    
    /**
     * Fills the display lists from the ids already in the parsed privacy object, looking up each
     * name in friendsInfo; an empty list skips both the loop and the redraw.
     */
    private void loadPrivacy() {
    	int i;
    	
    	if (mFacebookPrivacyObject.getArrayListAllowList().size() > 0) {
    		for (i = 0; i < mFacebookPrivacyObject.getArrayListAllowList().size(); i++) {
    			privacyAllow.addFriend(friendsInfo.getFriendNameById(mFacebookPrivacyObject.getArrayListAllowList().get(i)),
    					mFacebookPrivacyObject.getArrayListAllowList().get(i)); // add name, ID
			}
        	
        	updatePrivacyList(textview_privacy_show, privacyAllow, true);
    	}
    	
    	if (mFacebookPrivacyObject.getArrayListDenyList().size() > 0) {
    		for (i = 0; i < mFacebookPrivacyObject.getArrayListDenyList().size(); i++) {
    			privacyDeny.addFriend(friendsInfo.getFriendNameById(mFacebookPrivacyObject.getArrayListDenyList().get(i)),
    					mFacebookPrivacyObject.getArrayListDenyList().get(i)); // add name, ID
			}
        	
        	updatePrivacyList(textview_privacy_hide, privacyDeny, false);
    	}
	}
    
	/**
	 * Linear scan returning the id of the first friend whose name matches exactly, or null when
	 * none does.
	 */
	public String getFriendIdByName(ArrayList<FacebookFriendItem> friends, String name) {
		for (int i = 0; i < friends.size() ; i++) {
			if (friends.get(i).getName().equals(name)) {
				return friends.get(i).getId();
			}
		}	
			
		return null;
	}
	
	/**
	 * Reverse of getFriendIdByName: first friend with an equal id gives its name, otherwise null.
	 */
	public String getFriendNameById(ArrayList<FacebookFriendItem> friends, String id) {
		for (int i = 0; i < friends.size() ; i++) {
			if (friends.get(i).getId().equals(id)) {
				return friends.get(i).getName();
			}
		}	
			
		return null;
	}
	
	/**
	 * Returns the first index whose element equals needle, or -1; a null needle never matches.
	 */
	private int getArrayIndexByString(String[] array, String needle) {
		int i;
		
		for (i = 0; i < array.length; i++) {
			if (array[i].equals(needle)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Same first-match search over an ArrayList; callers treat -1 as "name not among friends" and
	 * skip the add.
	 */
	private int getArrayListIndexByString(ArrayList<String> friends, String name) {
		for (int i = 0; i < friends.size(); i++) {
			if (friends.get(i).equals(name))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Rebuilds the text from scratch: each name is wrapped in "##" tokens so setSpanBetweenTokens
	 * can apply bold and the colour span, and the names are joined by ", ".
	 */
	private void updatePrivacyList(TextView display, FacebookPrivacyAllowDeny privacyAllowDeny, boolean allow) {
		// Opaque ARGB colours, one for allow lists and the other for deny lists.
		int color = allow ? 0xFF368052 : 0xFFD40404;
		
		display.setText("");
		
		if (privacyAllowDeny.friendNames.size() > 0) {		
			// The loop counts over friendIDs but reads friendNames, so both lists must stay the
			// same length.
			for (int i = 0; i < privacyAllowDeny.friendIDs.size(); i++) {
				display.append(
						StringUtils.setSpanBetweenTokens("##" + privacyAllowDeny.friendNames.get(i) + "##",
								"##", 
								new StyleSpan(Typeface.BOLD), 
								new ForegroundColorSpan(color)));
				
				// Adds a separator after every name except the last; with three ids, i = 0 gives 3
				// > 1 and i = 1 gives 2 > 1, but i = 2 gives 1, so no trailing comma.
				if ((privacyAllowDeny.friendIDs.size() - i) > 1) display.append(", ");
			}
		} else {
			display.setText("");
		}
		
	}
}
