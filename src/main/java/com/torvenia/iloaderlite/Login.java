/*
 * Runs a Facebook OAuth login in a WebView and hands the resulting token and user details back to
 * whichever activity started it. showLoginScreen loads the authorize page. The WebViewClient
 * checks each finished page for the login_success redirect, takes the token from it, and on a
 * worker thread exchanges that token at the Graph token endpoint. LoginSuccess is then started for
 * a result with the exchanged token. onActivityResult either relays LoginSuccess's extras with
 * RESULT_OK and finishes, or shows the login page again.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Login extends Activity {
	
	private WebView browser;
	private ProgressBar action_menu_progress;
	private TextView titlebar;
	private ImageButton btnAction4;
	/**
	 * Token parsed from the redirect URL. It is written on the UI thread before the exchange
	 * thread starts and is read by that thread.
	 */
	private String access_token = null;
	/**
	 * Token returned by the exchange. The exchange assigns it only when the response contains
	 * access_token=, otherwise it keeps its previous value, which starts as null.
	 */
	private String new_access_token = null;
	private SoundEffects mSoundEffect;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.dialog_login);
		mSoundEffect = new SoundEffects(this);
		
		browser = (WebView) findViewById(R.id.webview_login);		
		btnAction4 = (ImageButton)findViewById(R.id.button_action_4);	
		action_menu_progress = (ProgressBar) findViewById(R.id.action_menu_progress);	   
		titlebar = (TextView)findViewById(R.id.title_text);
		
	    //Make the title bar 'visible'    
	    titlebar.setVisibility(View.VISIBLE);
	    titlebar.setText("Facebook Login");   
		btnAction4.setVisibility(View.VISIBLE);
	    //Set action drawable    
		btnAction4.setImageDrawable(getResources().getDrawable(R.drawable.small_button_info));
	    //Info button opens the permission help
		btnAction4.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	mSoundEffect.playSoft();
            	Intent i = new Intent(Login.this,Help.class);
            	Bundle b = new Bundle();
            	b.putString("title", "Help");
            	b.putInt("res_id", R.raw.permission);
            	i.putExtras(b);
            	startActivity(i);
            }

        });

        // The login page needs JavaScript. With LOAD_NO_CACHE, the authorize page and the redirect
        // are fetched from the network on each load instead of from the cache.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setSupportZoom(true);
        browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        browser.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap bit){
        		// The progress spinner is visible from the start of each page load until
        		// onPageFinished hides it.
        		action_menu_progress.setVisibility(View.VISIBLE);
        	}
        	
        	@Override
        	public void onPageFinished(WebView view, String url){
        		action_menu_progress.setVisibility(View.GONE);
        		// Only the redirect target ends the flow. Every other finished page, including the
        		// login form itself, only hides the spinner.
        		if (url.contains("facebook.com/connect/login_success.html")) {
	        		LogUtils.Log("[Login] - Login redirected to login_success.html");
	        		//Hide the WebView after the redirect to login_success.html      		
	        		browser.setVisibility(View.INVISIBLE);	        		
	        		// "access_token=" is 13 characters long, so the token starts at tokenParam +
	        		// 13. For "...#access_token=ABC&expires_in=5183" this yields "ABC". endParam
	        		// is searched from tokenParam onward, so any earlier "&expires_in" is skipped.
	        		int tokenParam = url.indexOf("access_token=");
	        		int endParam = url.indexOf("&expires_in", tokenParam);
		    		
	        		//URL is formated like this: https://www.facebook.com/connect/login_success.html#access_token=XXXXX&expires_in=XXXX
	        		LogUtils.Log("[URL] - " + (tokenParam > -1 ? url.substring(0, tokenParam) : url));
	        		// Both markers are required. A redirect that lacks either one falls to the
	        		// else branch, which reloads the login page.
	        		if(tokenParam > -1 && endParam > -1){ 
	        			LogUtils.Log("[Login] - Login access token is found");
	        			access_token = url.substring(tokenParam + 13, endParam);
	        			
	        			// The exchange reads the network, which the UI thread may not, so it runs on
	        			// a thread of its own and LoginSuccess is started back on the UI thread.
	        			new Thread(new Runnable() {
	        				public void run() {
	        			BufferedReader in = null;
	        			
	        			// The token taken from the redirect becomes the fb_exchange_token value of
	        			// a GET request to the Graph token endpoint.
	        			String upUrl = "https://graph.facebook.com/oauth/access_token?client_id=" + 
	        					"YOUR_APP_ID" + "&client_secret=" + "YOUR_APP_SECRET" + "&grant_type=fb_exchange_token&fb_exchange_token=" + access_token;
	        			
	        			try {
	        				HttpClient client = new DefaultHttpClient();
	        				HttpGet request = new HttpGet();
	        				request.setURI(new URI(upUrl));
	        				// The body is read whatever the HTTP status. A body without
	        				// access_token= leaves new_access_token as it was.
	        				HttpResponse response = client.execute(request);

	        				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        				final StringBuffer sb = new StringBuffer("");
	        				String NL = System.getProperty("line.separator");
	        				String line;
	        				while ((line = in.readLine()) != null) {
	        					sb.append(line + NL);
	        				}						

	        				in.close();
	        				// Shutting down the connection manager releases the connections held
	        				// by this one-off client.
	        				client.getConnectionManager().shutdown();
	        				final String jsonString = sb.toString();
	        				String resultFormatted;
	        				// The new token runs from "access_token=" to the next "&" (before a field
	        				// such as expires) or the end. trim drops the line separator added while
	        				// reading.
	        				final int tokenStart = jsonString.indexOf("access_token=");

	        				if (tokenStart>-1) {
	        					int tokenEnd = jsonString.indexOf("&", tokenStart);
	        					// For a body of "access_token=XYZ&expires=5183999", tokenStart is
	        					// 0 and tokenEnd is 16, so substring(13, 16) gives "XYZ". When
	        					// there is no "&", the token runs to the end of the body and is
	        					// then trimmed.
	        					resultFormatted = jsonString.substring(tokenStart+13, tokenEnd > -1 ? tokenEnd : jsonString.length()).trim();
	        					
	        					// Only the text before the token is logged.
	        					LogUtils.Log("[iLoader] - result: " + jsonString.substring(0, tokenStart));
	        					LogUtils.Log("[iLoader] - Token exchanged successful");
	        					new_access_token = resultFormatted;
	        					LogUtils.Log("[iLoader] - new token received");
	        					
	        				}			        				
	        			} catch (IOException e) {
	        				// Exceptions are only printed and the thread carries on, so
	        				// LoginSuccess is still started, possibly with a null token.
	        				e.printStackTrace();
	        			} catch (URISyntaxException e) {
	        				e.printStackTrace();
	        			} finally {
	        				try {
	        					if(in != null)
	        						in.close();
	        				} catch (IOException e) {
	        					e.printStackTrace();
	        				}
	        			}
	        			
	        			// This step runs after both success and any caught exception.
	        			runOnUiThread(new Runnable() {
	        				public void run() {
	        			Intent intent = new Intent(Login.this, LoginSuccess.class);
			    		Bundle b = new Bundle();
			    		b.putString("access_token", new_access_token);
				    	intent.putExtras(b);						
						startActivityForResult(intent, Constants.REQUEST_FACEBOOK_LOGIN_SUCCESS);
	        				}
	        			});
	        				}
	        			}).start();
	        		}else{
	        			// The login reached login_success.html but the URL lacked the token or
	        			// expires_in markers.
	        			LogUtils.Log("[Login] - Login successful but access token not found");		        			
	        			//Show the WebView again and reload the login page
	        			browser.setVisibility(View.VISIBLE);
	        			showLoginScreen();		        			
	        		}
	        	} 
        	}
    	
        });	       
	        
	    showLoginScreen();
	    		    
	}

	/**
	 * redirect_uri must stay in step with the string onPageFinished looks for, or the redirect is
	 * never recognised and the flow never moves on to LoginSuccess.
	 */
	private void showLoginScreen() {
        browser.loadUrl("https://graph.facebook.com/oauth/authorize"
    			+"?client_id="+"YOUR_APP_ID"
    			+"&redirect_uri=https://www.facebook.com/connect/login_success.html"
    			+"&type=user_agent"+"&display=touch"+"&scope=user_photos,user_videos,user_status,user_groups,friends_photos,read_stream,publish_stream,manage_pages");		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
		// On RESULT_OK the three LoginSuccess extras are forwarded to this activity's caller and
		// the activity finishes; otherwise the login page is shown again.
		case Constants.REQUEST_FACEBOOK_LOGIN_SUCCESS:
			if(resultCode == Activity.RESULT_OK)
			{	
				LogUtils.appendLog("[Login] - successful");	
				// LoginSuccess sets RESULT_OK only together with an intent carrying all three
				// extras, so data and its extras are present on this branch.
				String token = data.getExtras().getString("access_token");
				String fullname = data.getExtras().getString("name");
				String userId = data.getExtras().getString("user_id");
				setResult(Activity.RESULT_OK, new Intent().putExtra("access_token", token).putExtra("name", fullname).putExtra("user_id", userId));
				finish();
			}else{
				LogUtils.appendLog("[Login] - failed");	
				Toast.makeText(Login.this, "Login failed. Please try again", Toast.LENGTH_SHORT).show();
				browser.setVisibility(View.VISIBLE);
				showLoginScreen();			
			}
			break;
		}
	}
}
