/*
 * Tests sharing to the local FacebookServer, both from Settings and after photo and video uploads.
 * It also tests cancelling uploads from the status screen and directly at the UploadMonitor
 * service. The helpers and the pool and status values come from the static import of UploadTest,
 * so these tests share its state. The server is reset before each test, so its post, photo and
 * video lists start empty.
 */
package com.torvenia.iloaderlite;

import static com.torvenia.iloaderlite.UploadTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import facebook.FacebookServer;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-8: sharing after an upload and from Settings; cancelling an upload. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndCancelTest {

	@Before
	public void server() {
		FacebookServer.start();
		FacebookServer.reset();
	}

	/** Settings' Share, then "Facebook", then the dialog's Share; returns what the screen then says. */
	static String shareFromSettings(Settings set) throws Exception {
		pick((ListView) set.findViewById(R.id.listview_setting_links), "Share");
		// Share shows the action panel, and its first button opens a dialog with a Facebook
		// button. The helper waits until that dialog closes and returns the latest toast.
		set.findViewById(R.id.action_button1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.button_facebook_share).performClick();
		await(() -> !d.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses "Share" in the queue's action panel; the link it posted is on the clipboard. */
	static Map<String, Object> share(View queue) throws Exception {
		ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is emptied first, so the wait ends only on the newly copied link. That
		// link must match the newest post on the server.
		clip.setText("");
		queue.findViewById(R.id.action_button1).performClick();
		await(() -> clip.getText().length() > 0);
		List<Map<String, Object>> posts = FacebookServer.posts();
		Map<String, Object> post = posts.get(posts.size() - 1);
		assertEquals(post.get("link"), clip.getText().toString());
		return post;
	}

	@Test
	public void share() throws Exception {
		Settings set = Robolectric.buildActivity(Settings.class).setup().get();
		// Without a login the share fails and nothing is posted. After login() the same steps post
		// the store link.
		assertEquals("Could not share on Facebook, please try again!", shareFromSettings(set));
		assertTrue(FacebookServer.posts().isEmpty());
		login();
		assertEquals("Shared on Facebook!", shareFromSettings(set));
		Map<String, Object> post = FacebookServer.posts().get(0);
		assertEquals("100000000000001", post.get("owner"));
		assertEquals("market://details?id=com.torvenia.iloaderlite", post.get("link"));
		assertTrue(((String) post.get("message")).startsWith("Check out iLoader for Android"));

		UploadPhotos photos = Robolectric.buildActivity(UploadPhotos.class).setup().get();
		// The two photos are queued after the screen is built. The post names their count and
		// album, and its picture contains the id of the photo the link refers to.
		db().addPhoto(jpeg("a.jpg"), "One", "");
		db().addPhoto(jpeg("b.jpg"), "Two", "");
		UploadLocations loc = locations(photos);
		choose(loc, "My Profiles", "Summer Trip");
		start(loc);
		follow();
		post = share(photos.getWindow().getDecorView());
		assertEquals("I just uploaded 2 photos to my album Summer Trip", post.get("message"));
		Map<String, Object> photo = where(FacebookServer.photos(), "link", post.get("link")).get(0);
		assertTrue(((String) post.get("picture")).contains((String) photo.get("id")));

		UploadVideos videos = Robolectric.buildActivity(UploadVideos.class).setup().get();
		db().addVideo(video("v.mp4"), "Clip", "", "", "4000", "12", "");
		loc = locations(videos);
		choose(loc, "My Profiles");
		start(loc);
		follow();
		post = share(videos.getWindow().getDecorView());
		// A video post links the uploaded video's id. Three posts in all means one from Settings
		// and one for each upload.
		assertEquals(FacebookServer.videos().get(0).get("id"), post.get("link"));
		assertEquals("I just uploaded 1 video", post.get("message"));
		assertEquals(3, FacebookServer.posts().size());
	}

	@Test
	public void cancel() throws Exception {
		login();
		// Originals are sent (quality 0), each too large to fit in the sockets' buffers.
		app().getSharedPreferences("iLoader", 0).edit().putInt("photo_quality", 0).commit();
		UploadPhotos photos = Robolectric.buildActivity(UploadPhotos.class).setup().get();
		for (int i = 0; i < 3; i++) {
			String path = jpeg(i + ".jpg");
			try (FileOutputStream pad = new FileOutputStream(path, true)) {
				// 16 << 20 bytes of zeros, which is 16 MiB, are appended to each JPEG.
				pad.write(new byte[16 << 20]);
			}
			db().addPhoto(path, "Photo " + i, "");
		}
		UploadLocations loc = locations(photos);
		choose(loc, "My Profiles", "Summer Trip");
		// The stand-in is slow: the uploads are still being received when Cancel is pressed.
		FacebookServer.slow(true);
		UploadStatus st = start(loc);
		// The pool holds one task per photo.
		assertEquals(3, pool.getTaskCount());
		ProgressBar bar = st.findViewById(R.id.progress_upload);
		// The wait for progress above zero makes sure Cancel is pressed while bytes are moving.
		await(() -> bar.getProgress() > 0);
		st.findViewById(R.id.button_action_1).performClick();
		assertTrue(st.isFinishing());
		// Cancel finishes the status screen, and its controller is taken through destroy. The pool
		// must then be shut down and terminate within 20 s.
		status.pause().stop().destroy();
		idle(100);
		assertTrue(pool.isShutdown());
		assertTrue(pool.awaitTermination(20, TimeUnit.SECONDS));
		// Once the server is fast again, no photo has arrived, no share panel is shown, and
		// count(true) is still 3.
		FacebookServer.slow(false);
		idle(100);
		assertTrue(FacebookServer.photos().isEmpty());
		assertEquals(View.GONE, photos.findViewById(R.id.layout_action_panel).getVisibility());
		assertEquals(3, count(true));
	}

	private static ThreadPoolExecutor pool(UploadMonitor m) throws Exception {
		// The executor lives in a private field, so it is read by reflection. The value is
		// whichever pool the service holds at that moment.
		Field f = UploadMonitor.class.getDeclaredField("mThreadPoolExecutor");
		f.setAccessible(true);
		return (ThreadPoolExecutor) f.get(m);
	}

	@Test
	public void cancelStopsEveryCommandsPool() throws Exception {
		// upload_type 1 with an empty video list is enough to start a command. Each start command
		// makes a new pool, so the cancel broadcast must shut down the earlier one as well as the
		// latest.
		Intent batch = new Intent(app(), UploadMonitor.class).putExtra("upload_type", 1)
				.putParcelableArrayListExtra("data", new ArrayList<UploadVideoItem>());
		UploadMonitor m = Robolectric.buildService(UploadMonitor.class, batch).create().get();
		m.onStartCommand(batch, 0, 1);
		ThreadPoolExecutor first = pool(m);
		m.onStartCommand(batch, 0, 2);
		assertNotSame(first, pool(m));
		app().sendBroadcast(new Intent(Constants.BROADCAST_UPLOAD_CANCEL));
		idle(10);
		assertTrue(first.isShutdown());
		assertTrue(pool(m).isShutdown());

		// Restarted after the system killed it, the service has no intent and stops.
		assertEquals(Service.START_NOT_STICKY, m.onStartCommand(null, 0, 3));
		assertTrue(shadowOf(m).isStoppedBySelf());
	}
}
