/*
 * Builds the share dialog. onCreate reads the BUILD_TARGET meta-data to pick the prefilled message
 * and the store link, which it keeps in mLink. The share button then starts a PostLink task with
 * the edited text. PostLink reads the saved access_token and posts the message and link in the
 * background. Back on the UI thread it closes the dialog and toasts success or failure. A target
 * that matches neither case leaves the text empty and mLink null.
 */
package com.torvenia.iloaderlite;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvenia.facebook.FacebookRequest;
import com.torvenia.facebook.FacebookResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lets the user edit the app recommendation that Settings shares and posts it, with the store link,
 * to the user's wall through me/links.
 */
public class FacebookDialog extends Dialog {
	/**
	 * Kept for the preferences, sounds and toasts that PostLink uses after the views are gone.
	 */
	private Context mContext;
	private EditText mMessage;
	private Button btnShare;
	private SoundEffects mSoundEffect;
	private String mLink;

	public FacebookDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_dialog);
		setTitle("Share on Facebook");

		mSoundEffect = new SoundEffects(mContext);
		mMessage = (EditText) findViewById(R.id.edit_facebook_message);
		btnShare = (Button) findViewById(R.id.button_facebook_share);

		// The same text and store as Settings' other share button.
		String packageName = mContext.getPackageName();
		// The build target comes from the manifest meta-data, so one source tree serves both
		// stores. The Android text ends with the package name, while the Amazon text ends with the
		// full web link.
		switch (MetaData.getInt(mContext, "com.torvenia.BUILD_TARGET")) {
			case Constants.BUILD_TARGET_ANDROID:
				mMessage.setText("Check out iLoader for Android on the Android Market: \n\n" + packageName);
				mLink = "market://details?id=" + packageName;
				break;
			case Constants.BUILD_TARGET_AMAZON:
				mLink = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
				mMessage.setText("Check out iLoader for Android on the Amazon Appstore: \n\n" + mLink);
				break;
		}

		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSoundEffect.playSoft();
				// The text is read at tap time, so the user's edits are what gets sent. Each tap
				// starts its own task.
				new PostLink().execute(mMessage.getText().toString());
			}
		});
	}

	private class PostLink extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			args.add(new BasicNameValuePair("message", params[0]));
			args.add(new BasicNameValuePair("link", mLink));
			// Read on the worker thread when posting, so a token saved after the dialog opened is
			// still used. A missing token is passed on as null.
			String access_token = mContext.getSharedPreferences("iLoader", Context.MODE_PRIVATE).getString("access_token", null);
			FacebookRequest request = new FacebookRequest(access_token, "https://graph.facebook.com/");
			return request.postData("me/links&", args);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread and dismisses the dialog whatever the result, then toasts with
			// the dialog's context.
			dismiss();
			// Graph answers a post with its "id"; no answer or anything else is a failure.
			if (result != null && FacebookResponse.getUploadPhotoId(result, false) != null)
				Toast.makeText(mContext, "Shared on Facebook!", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(mContext, "Could not share on Facebook, please try again!", Toast.LENGTH_SHORT).show();
		}
	}
}
