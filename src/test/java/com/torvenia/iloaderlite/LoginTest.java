/*
 * Tests logging in from Settings through Login's WebView and LoginSuccess, and logging out,
 * against facebook.FacebookServer, which is started and reset before each test. Its static helpers
 * serve the other tests too: await idles the main looper until a condition holds, open builds the
 * activity a screen asked a result of, back returns a finished screen's result to its caller, and
 * loggedIn runs LoginSuccess with the seeded token. navigate does the WebView's navigation itself
 * by reading one redirect over HTTP and reporting the page as finished.
 */
package com.torvenia.iloaderlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-2 against the Facebook stand-in: logging in from Settings and logging out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The seeded user's id; compared with the stored user_id and with the owners of albums the
	 * server records.
	 */
	static final String USER = "100000000000001";

	@Before
	public void server() {
		facebook.FacebookServer.start();
		facebook.FacebookServer.reset();
	}

	/** Idles the main looper until done holds: AsyncTasks run on a real background thread. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Allows 20 seconds. Each round idles the main looper, checks the condition, then sleeps
		// 20 ms, so a condition met by posted callbacks passes on the first round, and a miss
		// fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Builds the screen a asked a result of, once asked. */
	static <T extends Activity> T open(Activity a, Class<T> next) throws InterruptedException {
		// Peeking waits without consuming; the get then removes the request, so the next open sees
		// the next one.
		await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(next.getName(), asked.getComponent().getClassName());
		return Robolectric.buildActivity(next, asked).setup().get();
	}

	/** Hands the result b set, once it finished, back to a, which asked for it. */
	static void back(Activity a, Activity b) throws Exception {
		await(b::isFinishing);
		// The intent b was started with is passed back so it matches the request a made, together
		// with b's result code and data.
		shadowOf(a).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
	}

	/** The account data as LoginSuccess fetches and stores it for the seeded user's token. */
	static void loggedIn() throws InterruptedException {
		// LoginSuccess fetches and stores the account data for the seeded token and finishes once
		// done.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginSuccess.class).putExtra("access_token", "seed-user-token");
		await(Robolectric.buildActivity(LoginSuccess.class, i).setup().get()::isFinishing);
	}

	/** The host's navigation: the page the WebView loaded answers with a redirect, which then finishes loading. */
	static void navigate(WebView web, String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a 302's Location can be loaded into the WebView; any
		// other status loads the url itself.
		c.setInstanceFollowRedirects(false);
		String to = c.getResponseCode() == 302 ? c.getHeaderField("Location") : url;
		c.disconnect();
		web.loadUrl(to);
		// onPageFinished is called by hand, since Robolectric's WebView fetches nothing and never
		// calls its client.
		shadowOf(web).getWebViewClient().onPageFinished(web, to);
	}

	static String status(Settings s) {
		return ((TextView) s.findViewById(R.id.text_login_status)).getText().toString();
	}

	@Test
	public void logInFromSettings() throws Exception {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("You're not logged in", status(s));
		s.findViewById(R.id.button_facebook_auth).performClick();
		// The login screen is asked for with request code 1.
		assertEquals(1, shadowOf(s).peekNextStartedActivityForResult().requestCode);
		Login login = open(s, Login.class);
		WebView web = login.findViewById(R.id.webview_login);
		String authorize = shadowOf(web).getLastLoadedUrl();
		assertTrue(authorize.startsWith("https://graph.facebook.com/oauth/authorize?"));

		// A redirect that carries no token brings the login page back and starts nothing.
		navigate(web, "https://www.facebook.com/connect/login_success.html#error=access_denied");
		assertEquals(authorize, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertNull(shadowOf(login).peekNextStartedActivityForResult());

		// A token the exchange refuses: LoginSuccess fails and the login page is shown again.
		navigate(web, "https://www.facebook.com/connect/login_success.html#access_token=bogus&expires_in=0");
		back(login, open(login, LoginSuccess.class));
		assertEquals("Login failed. Please try again", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(authorize, shadowOf(web).getLastLoadedUrl());

		// Loading the authorize URL again now answers with a redirect that carries a token.
		navigate(web, authorize);
		// The token exchange reads the network off the UI thread, which has gone on.
		assertNull(shadowOf(login).peekNextStartedActivityForResult());
		LoginSuccess success = open(login, LoginSuccess.class);
		String exchanged = success.getIntent().getStringExtra("access_token");
		assertNotNull(exchanged);
		// The exchange's answer goes on after the token ("&expires=..."), which is not part of it.
		assertFalse(exchanged.contains("expires"));
		// The exchanged token is not the one in the WebView's URL.
		assertFalse(web.getUrl().contains(exchanged));
		back(login, success);
		back(s, login);
		assertEquals("Welcome Dana Whitfield!", status(s));

		// A login stores the token, name and user id, and caches the account's albums and pages.
		SharedPreferences p = s.getSharedPreferences("iLoader", 0);
		assertEquals(exchanged, p.getString("access_token", null));
		assertEquals("Dana Whitfield", p.getString("name", null));
		assertEquals(USER, p.getString("user_id", null));
		assertTrue(Utils.loadJSON(s, "data.json").contains("Summer Trip"));
		assertTrue(Utils.loadJSON(s, "pages.json").contains("seed-page-token-1"));
	}

	@Test
	public void logOutKeepsTheOptions() throws Exception {
		loggedIn();
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences p = app.getSharedPreferences("iLoader", 0);
		// Options, queued rows and a cache file are set up first, so the logout can be seen to
		// clear data but keep options.
		p.edit().putBoolean("sound_alert", false).putInt("photo_gallery", 0).putBoolean("upload_in_order", false)
				.putInt("screen_layout", 2).commit();
		Database db = new Database(app).open();
		db.addPhoto("/sdcard/a.jpg", "one", "");
		db.addVideo("/sdcard/b.mp4", "two", "", "", "10", "100", "EVERYONE");
		db.close();
		File thumb = new File(Utils.getCacheDir(app), "thumb");
		new FileOutputStream(thumb).close();

		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("Welcome Dana Whitfield!", status(s));
		s.findViewById(R.id.button_facebook_auth).performClick();
		// Logout runs in the background; the status then ends with "!", which the opening text
		// lacks, so the exact string is awaited.
		await(() -> status(s).equals("You're not logged in!"));

		assertNull(p.getString("access_token", null));
		assertNull(p.getString("name", null));
		assertFalse(LoginStatus.isLoggedIn(app));
		assertNull(Utils.loadJSON(app, "data.json"));
		assertNull(Utils.loadJSON(app, "pages.json"));
		assertFalse(thumb.exists());
		db = new Database(app).open();
		Cursor photos = db.getAllPhotos(), videos = db.getAllVideos();
		assertEquals(0, photos.getCount() + videos.getCount());
		photos.close();
		videos.close();
		db.close();
		// The first broadcast is the DATA action with photo set to 0.
		Intent data = shadowOf((android.app.Application) app).getBroadcastIntents().get(0);
		assertEquals("com.torvenia.iloaderlite.intent.action.DATA", data.getAction());
		assertEquals(0, data.getIntExtra("photo", -1));

		// The five options survive, the photo quality that was never set at its default.
		Settings again = Robolectric.buildActivity(Settings.class).setup().get();
		ListView options = again.findViewById(R.id.listview_setting_links).findViewById(R.id.listview_setting_options);
		String[] kept = {"OFF", "GOOD", "DEFAULT", "OFF", "CUSTOM #2"};
		for (int i = 0; i < 5; i++) {
			View row = options.getAdapter().getView(i, null, options);
			assertEquals(kept[i], ((TextView) row.findViewById(R.id.text_option_value)).getText().toString());
		}
	}
}
