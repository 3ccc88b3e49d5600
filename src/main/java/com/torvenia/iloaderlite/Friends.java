/*
 * Lets the user tag a point with either a friend or a typed object name, then returns the choice
 * to the caller. Friends are parsed from the cached "data.json" using the name, id and token
 * stored in the "iLoader" preferences. Picking a friend or pressing the add button returns
 * RESULT_OK with the incoming x and y echoed back, plus a name and id. The cancel button returns
 * RESULT_CANCELED. The add button is enabled only while the text field is non-empty.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenia.facebook.FacebookFriendItem;
import com.torvenia.facebook.JsonParser;

import java.util.ArrayList;

public class Friends extends Activity {
	private ListView listFriends;
	private SoundEffects mSoundEffect;
	private ImageButton btnAction1;
	private TextView action_menu_text;
	private EditText editTextObject;
	private float x, y;
	private String access_token = null;
	private String user_name = null;
	private String user_id = null;
	private Button btnAddObject;
	private FriendListAdapter friendAdapter;
	private ArrayList<FacebookFriendItem> mFriendsList = new ArrayList<FacebookFriendItem>();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSoundEffect = new SoundEffects(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_photo_friends);
        
        
        
        btnAddObject = (Button) findViewById(R.id.btnAddObject);
        editTextObject = (EditText) findViewById(R.id.txtAddObject);
        
        action_menu_text =  (TextView) findViewById(R.id.title_text);
        action_menu_text.setText("Tag a friend or object");
        action_menu_text.setVisibility(View.VISIBLE);
        
        btnAction1 = (ImageButton) findViewById(R.id.button_action_1);
        btnAction1.setVisibility(View.VISIBLE);
        btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.small_button_cancel));
        
        Bundle b = getIntent().getExtras();
		
		SharedPreferences settings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		user_name = settings.getString("name", null);
		user_id = settings.getString("user_id", null);
		access_token = settings.getString("access_token", null);
		// The launching intent must carry "x" and "y"; they are only passed back unchanged in
		// every OK result.
		x = b.getFloat("x");
		y = b.getFloat("y");
						
		listFriends = (ListView) findViewById(R.id.listFriends);
		String friends_json = Utils.loadJSON(this, "data.json");
		// If data.json cannot be loaded, no adapter is set and the list stays empty; a parsed but
		// empty list shows the error adapter instead.
		if (friends_json!= null) {
			mFriendsList = JsonParser.getFriendList(friends_json, user_name, user_id, access_token);
			if(mFriendsList.size() > 0) {
				friendAdapter = new FriendListAdapter(Friends.this , mFriendsList);
				listFriends.setFastScrollEnabled(true);
				listFriends.setAdapter(friendAdapter);
			} else {
				listFriends.setAdapter(new ErrorListAdapter(this, getResources().getString(R.string.error_message_cannot_load_friends)));
			}
		}
		
		listFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The list has no header, so the position indexes mFriendsList directly.
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				Intent intent = new Intent();
				mSoundEffect.playSoft();
				Bundle b = new Bundle();
				b.putFloat("x", x);
				b.putFloat("y", y);
				b.putString("name", mFriendsList.get(position).getName());
				b.putString("id",  mFriendsList.get(position).getId());
				
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
			}      
        });
		
		// beforeTextChanged sees the old text and afterTextChanged the new, so the button's final
		// state follows the new length.
		editTextObject.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
					checkEditText();
			}
			
			public void afterTextChanged(Editable s) {
				checkEditText();	
			}
		});
		
		btnAddObject.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mSoundEffect.playSoft();
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putFloat("x", x);
				b.putFloat("y", y);
				b.putString("name",editTextObject.getText().toString());
				// A typed object has no separate id, so the typed text is returned as both name
				// and id.
				b.putString("id", editTextObject.getText().toString());
				
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
				
			}
		});
		
		btnAction1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mSoundEffect.playSoft();
				setResult(RESULT_CANCELED);
				finish();
				
			}
		});
		
  	
		 
    }
    
    /**
     * Enables the add button only for non-empty text: a length of 0 disables it, and any other
     * length enables it.
     */
    private void checkEditText() {
    	if (editTextObject.length() > 0) 
			btnAddObject.setEnabled(true);
		else 
			btnAddObject.setEnabled(false);
    }
    


    
    @Override
    public void onDestroy() {
    	super.onDestroy();

    }
    
   

}
