/*
 * Takes a token from its intent and loads the user's Facebook data in the background with an FQL
 * multiquery, plus a me/accounts request, then reports the outcome to the activity that started
 * it. pages.json is saved whenever the accounts response is non-null. data.json and the preference
 * entries (token, name, user id, video length and size) are written only when the multiquery
 * result is non-null and yields both a name and a user id. Each path of onPostExecute sets a
 * result and finishes. RESULT_OK carries access_token, name and user_id, and every other path
 * gives RESULT_CANCELED.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

import com.torvenia.facebook.FacebookRequest;
import com.torvenia.facebook.FacebookUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginSuccess extends Activity {
	private String access_token = null;
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.dialog_login_success);  
	    //Read the access token passed in
        Intent intent = getIntent();
        // Login always puts this extra, but its value can be null if the token exchange failed,
        // and that null is carried into both requests.
        access_token = intent.getExtras().getString("access_token");
	    new doLogin().execute();
	}

	private class doLogin extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... urls) {
			// The two request objects differ only in base URL. The first is used for the FQL
			// method and the second for the Graph me/accounts call.
			FacebookRequest mFacebookRequest = new FacebookRequest(access_token, "https://api.facebook.com/");
			FacebookRequest mFacebookPageRequest = new FacebookRequest(access_token, "https://graph.facebook.com/");
			
			//FQL multiquery for account, friends, pages, page albums, groups and albums
			List<NameValuePair> mParams = new ArrayList<NameValuePair>();     	    	 	    	 
	        // All six named queries go in a single "queries" parameter as one JSON object, so one
	        // request fetches the account, friends, pages, page albums, groups and albums
	        // together.
	        mParams.add(new BasicNameValuePair("queries", "{\"account\":\"SELECT uid,name,verified FROM user WHERE uid=me()\"," +
	        		"\"friends\":\"SELECT name,uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())\", " +
	        		"\"pages\":\"SELECT page_id,name,type,fan_count FROM page WHERE page_id IN (SELECT page_id FROM page_admin WHERE uid=me())\", " +
	        		"\"pages_albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album " +
	        		"WHERE owner IN(SELECT page_id FROM page_admin WHERE uid=me())\", " +
	        		"\"groups\":\"SELECT name,gid FROM group WHERE gid IN (SELECT gid FROM group_member WHERE uid=me())\", " +
	        		"\"albums\":\"SELECT aid,object_id,name,description,location,link,size,created,modified_major,owner FROM album WHERE owner=me()\"}"));
	        	        
	        // The two requests run one after the other on the background thread. Only the
	        // multiquery result is returned, and only that result decides success in
	        // onPostExecute.
	        String json = mFacebookRequest.postData("method/fql.multiquery&format=json&",mParams);
	        String jsonPages = mFacebookPageRequest.getData("me/accounts?");
	        
	        if (jsonPages != null)
        		Utils.saveJSON(LoginSuccess.this, "pages.json", jsonPages);
	        
			return json;
		}	

		@Override
		protected void onPostExecute(String jsonResult) {
			if(jsonResult !=null){
				FacebookUserInfo mFacebookUser = new FacebookUserInfo(jsonResult);
					
				// The name and user id parsed from the multiquery are required. If either is
				// missing, nothing is saved and the caller gets RESULT_CANCELED.
				if(access_token != null && mFacebookUser.getFullname() != null && mFacebookUser.getUserId() != null){								    
					setResult(Activity.RESULT_OK, new Intent().putExtra("access_token", access_token).putExtra("name", mFacebookUser.getFullname()).putExtra("user_id", mFacebookUser.getUserId()));
				    //Save info in JSON file
					Utils.saveJSON(LoginSuccess.this, "data.json", jsonResult);
					SharedPreferences settings = LoginSuccess.this.getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		    		SharedPreferences.Editor editor = settings.edit();
		    		editor.putString("access_token", access_token);
					editor.putString("name", mFacebookUser.getFullname());
					editor.putString("user_id", mFacebookUser.getUserId());
					editor.putInt("video_length", mFacebookUser.getVideoLength());
					editor.putInt("video_size", mFacebookUser.getVideoSize());
					// commit writes synchronously before finish, so the token is stored by the
					// time the caller's onActivityResult runs and LoginStatus can see it.
					editor.commit();
					finish();
				} else {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}				
			} else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}					
	}
}
