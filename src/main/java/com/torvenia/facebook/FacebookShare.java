/*
 * Posts an album or video link to the user's feed, then copies that link to the clipboard.
 * shareOnFacebook formats the message from string resources and stores the URL, thumbnail and type
 * in fields. It then starts postToFacebook, which reads those fields on a background thread and
 * posts through FacebookRequest. A second call before the first task finishes overwrites the
 * fields that task still reads.
 */
package com.torvenia.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.torvenia.iloaderlite.Constants;
import com.torvenia.iloaderlite.R;
import com.torvenia.iloaderlite.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FacebookShare {
	private ProgressDialog mProgressBar;
	private Context mContext;
	private String mAccessToken;
	private String mMessage;
	private String mUrl, mThumbnailUrl;
	private int mUploadType;

	public FacebookShare(Context ctx, String access_token) {
		mContext = ctx;
		mAccessToken = access_token;
		// Replaced by a new dialog in onPreExecute, so this instance is never shown.
		mProgressBar = new ProgressDialog(mContext);
	}

	public void shareOnFacebook(int upload_type, int total, String albumUrl, String albumName, String thumbnailUrl) {
		mUrl = albumUrl;
		mThumbnailUrl = thumbnailUrl;
		mUploadType = upload_type;
		if (Utils.isConnected(mContext)) {
			// any type other than UPLOAD_PHOTO is a video upload
			if (upload_type == Constants.UPLOAD_PHOTO) {
				// A total of 0 also takes the singular string. The photo formats receive the count
				// and album name; the video formats below receive only the count.
				if (total <= 1) {
					mMessage = String.format(mContext.getResources().getString(R.string.share_photo_single), total, albumName);
				} else {
					mMessage = String.format(mContext.getResources().getString(R.string.share_photo_multiple), total, albumName);
				}
			} else {
				if (total <= 1) {
					mMessage = String.format(mContext.getResources().getString(R.string.share_video_single), total);
				} else {
					mMessage = String.format(mContext.getResources().getString(R.string.share_video_multiple), total);
				}
			}
			new postToFacebook().execute();
		} else Toast.makeText(mContext, "Please check your internet connection", Toast.LENGTH_SHORT).show();
	}

	private class postToFacebook extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			mProgressBar = new ProgressDialog(mContext);
			mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressBar.setMessage("Please wait ...");
			mProgressBar.setCancelable(true);
			mProgressBar.show();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			args.add(new BasicNameValuePair("message", mMessage));
			args.add(new BasicNameValuePair("link", mUrl));
			// A picture parameter is added only for photo shares, using the thumbnail URL.
			if (mUploadType == Constants.UPLOAD_PHOTO) args.add(new BasicNameValuePair("picture", mThumbnailUrl));
			FacebookRequest request = new FacebookRequest(mAccessToken, "https://graph.facebook.com/");
			// The path ends in '&' because FBPost appends "access_token=" with no separator.
			return request.postData("me/links&", args);
		}

		@Override
		protected void onPostExecute(String result) {
			// The post's result is not inspected, so the clipboard copy and toast happen even when
			// the request returned null.
			mProgressBar.cancel();
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			// Concatenating with "" turns a null URL into the text "null" rather than throwing.
			clipboard.setText("" + mUrl);
			if (mUploadType == Constants.UPLOAD_PHOTO) Toast.makeText(mContext, "Link to photo album was copied to clipboard!", Toast.LENGTH_SHORT).show(); else Toast.makeText(mContext, "Link to video was copied to clipboard!", Toast.LENGTH_SHORT).show();
		}
	}
}
