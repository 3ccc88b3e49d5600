/*
 * Runs whole upload flows against the FacebookServer class. Each flow signs in, queues items in
 * Database, presses upload and walks the UploadLocations list screens with choose(). It then
 * starts UploadMonitor, follows UploadStatus until it closes, and checks what the server recorded.
 * start() sets the shared status and pool, and follow() reads them, so start() must run before
 * follow(). Nothing posted to the main looper runs until idle() or await() advances it, so every
 * helper that waits for the UI does so through these.
 */
package com.torvenia.iloaderlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import facebook.FacebookServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-6: photos and videos uploaded through UploadLocations, UploadMonitor and UploadStatus. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * The friend id in TAGS, which must come back as tag_uid in the uploaded photo's tags.
	 */
	static final String ANN = "100000000000002";
	/** A friend tag and an object tag, as EditPhoto's viewer saves them. */
	static final String TAGS = "{\"data\":[{\"name\":\"Ari Lindqvist\",\"id\":\"" + ANN + "\",\"x\":30,\"y\":40,\"drawX\":1,\"drawY\":1},"
			+ "{\"name\":\"Cake\",\"id\":\"Cake\",\"x\":60,\"y\":70,\"drawX\":1,\"drawY\":1}]}";

	@Before
	public void server() {
		// Starting and then resetting before every test means the server's photo, album and video
		// lists begin the same way each time.
		FacebookServer.start();
		FacebookServer.reset();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward and runs every task posted or delayed
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for background work, letting the main looper deliver what it posts. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 60 s. Each pass idles the looper, so results that background
		// threads post can land and change what done sees.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
	}

	/** Signs in as the seeded user: LoginSuccess stores the token and caches data.json and pages.json. */
	static void login() throws Exception {
		Intent i = new Intent(app(), LoginSuccess.class).putExtra("access_token", "seed-user-token");
		Activity a = Robolectric.buildActivity(LoginSuccess.class, i).setup().get();
		// LoginSuccess finishes only when its background fetch is done, so the result code is
		// checked after that.
		await(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	static Database db() {
		return new Database(app()).open();
	}

	static String jpeg(String name) throws Exception {
		// The same name is written again on each run. The queue keeps the path, so the file must
		// still exist when the upload reads it.
		File f = new File(app().getFilesDir(), name);
		Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff228844);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getPath();
	}

	static String video(String name) throws Exception {
		File f = new File(app().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// These 12 bytes are the whole file. The video test compares the uploaded length with 12.
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
		out.close();
		return f.getPath();
	}

	static View find(View v, String text) {
		// The prefix match lets a row whose text carries more after it, such as an album size,
		// still be found.
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), text) != null) return v;
		return null;
	}

	static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		// Searches depth first and returns the first ListView found, which means calling list() a
		// second time on the child that holds it.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (list(((ViewGroup) v).getChildAt(i)) != null) return list(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Taps the row of the screen's list that shows the text. */
	static void pick(ListView list, String text) throws InterruptedException {
		// Lists get their adapter only after their data loads, so an adapter must be present
		// before rows can be read.
		await(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds a fresh row, so the text is read without the list having
			// been laid out.
			View row = list.getAdapter().getView(i, null, list);
			if (find(row, text) != null) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// No row starts with the text, so the test fails at this point and does not tap the wrong
		// row.
		fail("no row " + text);
	}

	/**
	 * Picks the rows named, screen after screen: each screen started for a result is opened, and
	 * each that finishes hands its result back to the screen that started it.
	 */
	static void choose(Activity first, String... rows) throws Exception {
		// The two stacks stay paired: the intent at each depth is the one that started the screen
		// above it, and receiveResult needs it.
		Deque<Activity> open = new ArrayDeque<>();
		Deque<Intent> asked = new ArrayDeque<>();
		open.push(first);
		for (String row : rows) {
			pick(list(open.peek().getWindow().getDecorView()), row);
			// A screen that finished on the tap started no new screen to follow. Otherwise the
			// screen it started for a result is built and pushed.
			IntentForResult next = open.peek().isFinishing() ? null : shadowOf(open.peek()).getNextStartedActivityForResult();
			if (next != null) {
				asked.push(next.intent);
				Class<? extends Activity> c = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
				open.push(Robolectric.buildActivity(c, next.intent).setup().get());
			}
			// Unwinds every finished screen and hands its result code and intent to the screen
			// below. The first screen is never popped, because it belongs to the caller.
			while (open.size() > 1 && open.peek().isFinishing()) {
				Activity done = open.pop();
				shadowOf(open.peek()).receiveResult(asked.pop(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			}
		}
	}

	/** Presses the queue's upload button and opens the UploadLocations it starts. */
	static UploadLocations locations(Activity queue) {
		queue.findViewById(R.id.button_upload).performClick();
		// Gives the click's posted or delayed work time to start the next screen.
		idle(600);
		Intent i = shadowOf(queue).getNextStartedActivity();
		assertEquals(UploadLocations.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(UploadLocations.class, i).setup().get();
	}

	/**
	 * Set by start() for the screen and the service started last, and read by follow().
	 */
	static ActivityController<UploadStatus> status;
	static ThreadPoolExecutor pool;

	/** Opens the UploadStatus the locations screen started, and starts UploadMonitor as Android would. */
	static UploadStatus start(UploadLocations loc) throws Exception {
		// The last pick must have closed the locations screen after it started both the service
		// and the status screen.
		assertTrue(loc.isFinishing());
		Intent service = shadowOf(loc).getNextStartedService();
		assertEquals(UploadMonitor.class.getName(), service.getComponent().getClassName());
		status = Robolectric.buildActivity(UploadStatus.class, shadowOf(loc).getNextStartedActivity()).setup();
		// Android would start the service itself. Here it is created and given one start command
		// by hand so that its tasks are queued.
		UploadMonitor m = Robolectric.buildService(UploadMonitor.class, service).create().startCommand(0, 1).get();
		// The executor is private, so it is read by reflection to tell when every queued task has
		// completed. This breaks if the field is renamed.
		Field f = UploadMonitor.class.getDeclaredField("mThreadPoolExecutor");
		f.setAccessible(true);
		pool = (ThreadPoolExecutor) f.get(m);
		return status.get();
	}

	/** Notes what UploadStatus shows until it closes or the pool has run every task; Android destroys a closed screen. */
	static List<String> follow() throws Exception {
		List<String> seen = new ArrayList<>();
		UploadStatus st = status.get();
		TextView text = st.findViewById(R.id.textview_upload_status);
		ProgressBar bar = st.findViewById(R.id.progress_upload);
		// Each poll records the status text followed by the bar's value, so the list holds a
		// snapshot from every pass.
		BooleanSupplier done = () -> {
			seen.add(text.getText() + " " + bar.getProgress());
			return st.isFinishing() || pool.getCompletedTaskCount() == pool.getTaskCount();
		};
		await(done);
		// After done turns true, one more idle and sample catches the last update the screen
		// posts.
		idle(100);
		done.getAsBoolean();
		// A closed screen is destroyed here, so it does not linger into the next run.
		if (st.isFinishing()) status.pause().stop().destroy();
		return seen;
	}

	static List<Map<String, Object>> where(List<Map<String, Object>> rows, String key, Object value) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> r : rows)
			if (value.equals(String.valueOf(r.get(key)))) out.add(r);
		return out;
	}

	static int count(boolean photos) {
		// Opens a fresh Database for each count and reads the current queue size for photos or
		// videos.
		return (photos ? db().getAllPhotos() : db().getAllVideos()).getCount();
	}

	@Test
	public void photoUploads() throws Exception {
		login();
		UploadPhotos queue = Robolectric.buildActivity(UploadPhotos.class).setup().get();
		String[][] runs = { { "My Profiles", "Summer Trip" }, { "My Pages", "Whitfield Bakery", "Our Cakes" },
				{ "My Groups", "Harbour Hikers" } };
		for (String[] run : runs) {
			boolean profile = run[0].equals("My Profiles");
			// Only the profile run's first photo carries tags, so exactly one uploaded photo has
			// any.
			db().addPhoto(jpeg("a.jpg"), "Pier " + run[0], profile ? TAGS : "");
			db().addPhoto(jpeg("b.jpg"), "Sunset " + run[0], "");
			UploadLocations loc = locations(queue);
			choose(loc, run);
			start(loc);
			List<String> seen = follow();
			assertTrue(status.get().isFinishing());
			// Both items must have reached 100 while the status screen was watched.
			assertTrue(seen.toString(), seen.contains("Uploading 1 of 2 100") && seen.contains("Uploading 2 of 2 100"));
			assertEquals(0, count(true));
			assertEquals(View.VISIBLE, queue.findViewById(R.id.layout_action_panel).getVisibility());
			// Only the profile's album returns a link to share.
			assertEquals(profile ? View.VISIBLE : View.GONE, queue.findViewById(R.id.action_button1).getVisibility());
			if (profile) {
				assertEquals("2 photos uploaded to Summer Trip", ((TextView) queue.findViewById(R.id.textview_upload_complete)).getText().toString());
				// Two days after the version's first start, "Nothing" asks for a rating.
				app().getSharedPreferences("iLoader", 0).edit().putLong("timestamp", System.currentTimeMillis() - 2 * 86400000L).commit();
			}
			// The second action button is the "Nothing" choice the comment above refers to.
			queue.findViewById(R.id.action_button2).performClick();
			idle(1000);
			if (profile)
				assertEquals("Enjoying iLoader?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}

		List<Map<String, Object>> photos = FacebookServer.photos();
		// Each destination got the two photos of its own run, found by album id or target id.
		assertEquals(2, where(photos, "aid", "100000000000001_1").size());
		assertEquals(2, where(photos, "target", "400000000000003").size());
		assertEquals(2, where(photos, "target", "300000000000001").size());
		List<?> tags = (List<?>) where(photos, "caption", "Pier My Profiles").get(0).get("tags");
		// A friend tag keeps its id and has no text, and an object tag keeps its name and has no
		// id. The coordinates come back as doubles.
		assertEquals("[{x=30.0, y=40.0, tag_uid=" + ANN + ", tag_text=null}, {x=60.0, y=70.0, tag_uid=null, tag_text=Cake}]", tags.toString());
		// The sizes the server now gives for the profile album and the page album after their
		// uploads.
		assertEquals(5, where(FacebookServer.albums(), "aid", "100000000000001_1").get(0).get("size"));
		assertEquals(7, where(FacebookServer.albums(), "aid", "200000000000001_1").get(0).get("size"));

		// The uploads marked the albums for a refresh: the list shows the grown size.
		PhotoAlbums albums = Robolectric.buildActivity(PhotoAlbums.class, new Intent().putExtra("upload_location", 0)).setup().get();
		pick(list(albums.getWindow().getDecorView()), "Summer Trip (5)");

		// The cached group list still names a group the user has since left: the stand-in refuses.
		Utils.saveJSON(app(), "data.json", Utils.loadJSON(app(), "data.json").replace("300000000000002", "300000000000003"));
		db().addPhoto(jpeg("c.jpg"), "Refused", "");
		UploadLocations loc = locations(queue);
		choose(loc, "My Groups", "Film Club");
		start(loc);
		follow();
		assertTrue(status.get().isFinishing());
		// Failure shows a toast with the failed count out of the total and stops the service.
		assertEquals("1 of 1 uploads failed", ShadowToast.getTextOfLatestToast());
		assertEquals(UploadMonitor.class.getName(), shadowOf(status.get()).getNextStoppedService().getComponent().getClassName());
		// The refused photo stays in the queue and nothing reaches the server.
		assertEquals(1, count(true));
		assertTrue(where(FacebookServer.photos(), "caption", "Refused").isEmpty());
	}

	@Test
	public void videoUploads() throws Exception {
		login();
		UploadVideos queue = Robolectric.buildActivity(UploadVideos.class).setup().get();
		// The profile run needs only one tap, because that choice leads to no further screen.
		String[][] runs = { { "My Profiles" }, { "My Pages", "Dana Sings" }, { "My Groups", "Film Club" } };
		for (String[] run : runs) {
			db().addVideo(video("v.mp4"), "Clip " + run[0], "About " + run[0], "", "4000", "12", "{\"value\":\"ALL_FRIENDS\"}");
			UploadLocations loc = locations(queue);
			// Only the first run tries once while offline, then taps its row again once the
			// network is back.
			if (run.length == 1) {
				// Offline, the screen only asks to check the connection and stays open.
				ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo on = cm.getActiveNetworkInfo();
				// A null active network makes the screen treat the device as offline.
				shadowOf(cm).setActiveNetworkInfo(null);
				choose(loc, run);
				assertEquals("Please check your internet connection and try again!", ShadowToast.getTextOfLatestToast());
				assertFalse(loc.isFinishing());
				shadowOf(cm).setActiveNetworkInfo(on);
			}
			choose(loc, run);
			start(loc);
			// The single video must have reached 100 before the screen closed.
			assertTrue(follow().contains("Uploading 1 of 1 100"));
			assertTrue(status.get().isFinishing());
			assertEquals(0, count(false));
			assertEquals(View.VISIBLE, queue.findViewById(R.id.layout_action_panel).getVisibility());
		}
		List<Map<String, Object>> videos = FacebookServer.videos();
		assertEquals(3, videos.size());
		// Each video went to the target id of the place chosen in its run.
		assertEquals("100000000000001", where(videos, "title", "Clip My Profiles").get(0).get("target"));
		assertEquals("200000000000002", where(videos, "title", "Clip My Pages").get(0).get("target"));
		Map<String, Object> v = where(videos, "title", "Clip My Groups").get(0);
		assertEquals("300000000000002", v.get("target"));
		assertEquals("About My Groups", v.get("description"));
		assertEquals("{\"value\":\"ALL_FRIENDS\"}", v.get("privacy"));
		// The server holds the same 12 bytes that video() wrote.
		assertEquals(12, FacebookServer.file((String) v.get("id")).length);
	}
}
