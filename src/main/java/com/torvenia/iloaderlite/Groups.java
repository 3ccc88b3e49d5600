/*
 * Reads the cached data.json through Utils.loadJSON and parses it with JsonParser. It lists the
 * groups with GroupListAdapter, or shows one disabled error row when there are none. Tapping a
 * group returns RESULT_OK with a bundle holding the caller's upload_type, the group location, the
 * group's id and the stored photo quality. The cancel button finishes without setting a result,
 * which the caller receives as cancelled.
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

import com.torvenia.facebook.FacebookGroupItem;
import com.torvenia.facebook.JsonParser;

import java.util.ArrayList;

/**
 * Lets the user pick one of the groups in the cached data.json and returns it to the caller with
 * upload_location 3.
 */
public class Groups extends Activity {
	private ImageButton btnAction1;
	private TextView titlebar;
	private ListView mListGroups;
	private ArrayList<FacebookGroupItem> mGroups;
	private SoundEffects mSoundEffect;
	private int mPhotoQuality;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_upload_groups);

		SharedPreferences settings = getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		// Read once here and passed back, so the caller gets the quality stored when this screen
		// opened. High is used when none is saved.
		mPhotoQuality = settings.getInt("photo_quality", Constants.PHOTO_QUALITY_HIGH);

		mSoundEffect = new SoundEffects(this);
		titlebar = (TextView) findViewById(R.id.title_text);
		titlebar.setVisibility(View.VISIBLE);
		titlebar.setText("Select Group");

		btnAction1 = (ImageButton) findViewById(R.id.button_action_1);
		btnAction1.setVisibility(View.VISIBLE);
		btnAction1.setImageDrawable(getResources().getDrawable(R.drawable.small_button_cancel));
		btnAction1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundEffect.playSoft();
				finish();
			}
		});

		mListGroups = (ListView) findViewById(R.id.listview_upload_groups);
		mGroups = JsonParser.getGroupList(Utils.loadJSON(this, "data.json"));
		// An empty list gets no item listener, so tapping the error row can never reach
		// mGroups.get.
		if (mGroups.size() > 0) {
			mListGroups.setAdapter(new GroupListAdapter(this, mGroups));
			mListGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					mSoundEffect.playSoft();

					Bundle b = new Bundle();
					// The starting intent must carry extras, since getExtras is read without a
					// null check. upload_type is echoed back unchanged so the caller knows what
					// the group choice is for.
					b.putInt("upload_type", getIntent().getExtras().getInt("upload_type"));
					b.putInt("upload_location", Constants.UPLOAD_LOCATION_GROUP);
					b.putString("group_id", mGroups.get(position).getGroupId());
					b.putInt("photo_quality", mPhotoQuality);
					Intent i = new Intent();
					i.putExtras(b);
					setResult(RESULT_OK, i);
					finish();
				}
			});
		} else
			mListGroups.setAdapter(new ErrorListAdapter(this, "No groups found!"));
	}
}
