/*
 * Tests the video queue, editing a video and the custom privacy screen. Gallery is registered as
 * the media provider, and it answers picker results only for files written to the app's files
 * folder. That lets pickVideo put a chosen video into the queue in the way the picker would.
 * Friend names come from FRIENDS written to data.json, which EditVideo and CustomPrivacy read for
 * their drop-downs and for turning ids into names.
 */
package com.torvenia.iloaderlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 6-8: the video queue, editing a video, custom privacy. */
@RunWith(RobolectricTestRunner.class)
public class VideoQueueTest {

	/** The media store's rows for video files the test made in the app's files folder; other files have none. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * The file name is taken from the first selection argument, or from the URI's last segment
		 * when there are none.
		 */
		@Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			String name = args != null ? args[0] : uri.getLastPathSegment();
			MatrixCursor c = new MatrixCursor(proj);
			// A file that does not exist gives an empty cursor, so a queued path with no file
			// finds no row.
			if (!new File(getContext().getFilesDir(), name).exists()) return c;
			Object[] row = new Object[proj.length];
			for (int i = 0; i < proj.length; i++)
				row[i] = proj[i].equals("_id") ? (Object) 1 : proj[i].equals("_data") ? new File(getContext().getFilesDir(), name).getPath() : name;
			c.addRow(row);
			return c;
		}
		@Override public String getType(Uri uri) { return "video/mp4"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void host() {
		Robolectric.setupContentProvider(Gallery.class, "media");
		new Instrumentation().setInTouchMode(true);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Picks a new video file in the gallery; the screen comes back to the front after it. */
	static void pickVideo(ActivityController<UploadVideos> c, String name) throws Exception {
		UploadVideos a = c.get();
		File f = new File(a.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		out.close();
		// Tells Robolectric's MediaPlayer that the file lasts 4000 ms, the value editVideo later
		// finds saved in the row.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		a.findViewById(R.id.button_select).performClick();
		idle(600);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("video/*", pick.getType());
		// The screen is stopped while the picker is in front, then restarted after the result,
		// which is the order Android follows.
		c.pause().stop();
		// The URI's last segment is the file name, which Gallery's query uses to find the file.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/" + name)));
		c.restart().start().resume();
		idle(600);
	}

	@Test
	public void videoQueue() throws Exception {
		ActivityController<UploadVideos> c = Robolectric.buildActivity(UploadVideos.class).setup();
		UploadVideos a = c.get();
		ListView list = a.findViewById(R.id.listview_upload_videos);
		// The lite banner loaded is the one in the layout shown.
		Field banner = UploadVideos.class.getDeclaredField("mMoPubView");
		banner.setAccessible(true);
		assertSame(a.findViewById(R.id.advertising_banner_view), banner.get(a));
		pickVideo(c, "first.mp4");
		assertEquals(1, list.getAdapter().getCount());
		pickVideo(c, "second.mp4");
		// A second pick is refused: the queue stays at one row and a dialog shows the limit.
		assertEquals(1, list.getAdapter().getCount());
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(limit).getMessage().toString().contains("up to 1 video to upload"));
		limit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		View row = list.getChildAt(0);
		assertEquals("first.mp4", ((TextView) row.findViewById(R.id.textview_video_title)).getText().toString());
		View delete = row.findViewById(R.id.button_delete_photo);
		// The delete button stays hidden until edit mode is turned on.
		assertEquals(View.GONE, delete.getVisibility());
		a.findViewById(R.id.button_edit).performClick();
		idle(600);
		row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.button_delete_photo).getVisibility());
		row.findViewById(R.id.button_delete_photo).performClick();
		idle(400);
		assertEquals(0, list.getAdapter().getCount());
		pickVideo(c, "third.mp4");
		assertEquals(1, list.getAdapter().getCount());
		a.findViewById(R.id.db_button_clear_all).performClick();
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		// The message counts the videos about to be cleared.
		assertEquals("Are you sure you want to delete 1 video?", shadowOf(clear).getMessage().toString());
		clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(400);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imageview_empty_queue).getVisibility());
	}

	/**
	 * Three friends with uids 11, 12 and 13, in the query-result shape the screens read from
	 * data.json.
	 */
	static final String FRIENDS = "[{\"name\":\"friends\",\"fql_result_set\":[{\"name\":\"Ann Lee\",\"uid\":\"11\"},"
			+ "{\"name\":\"Bob Ray\",\"uid\":\"12\"},{\"name\":\"Cy Doe\",\"uid\":\"13\"}]}]";

	/** Opens EditVideo for the queue's first row, as a tap on it does. */
	static EditVideo openEditor(UploadVideos a) {
		ListView list = a.findViewById(R.id.listview_upload_videos);
		// The row is tapped by position. The editor is then built from the intent that the tap
		// started for a result.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(EditVideo.class, i).setup().get();
	}

	/** Types text into the header field's dialog and presses Done. */
	static void editField(EditVideo e, int field, String text) {
		// Tapping a header field opens a dialog with one text box. Its positive button keeps the
		// typed text.
		e.findViewById(field).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edit_photo_caption)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
	}

	/** Picks a friend's name from a field's drop-down. */
	static void pickFriend(Activity a, int field, String name) {
		AutoCompleteTextView v = a.findViewById(field);
		// The drop-down is shown and the looper idled, so the adapter holds the filtered names
		// before they are read.
		v.showDropDown();
		idle(10);
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			if (name.equals(v.getAdapter().getItem(i))) v.onCommitCompletion(new CompletionInfo(i, i, name));
	}

	static Cursor video(Activity a, long id) {
		Cursor c = new Database(a).open().getVideoDetails(id);
		// Exactly one row must match the id. Callers read column 1 as the title, 2 as the
		// description, 4 as the length and 6 as the privacy JSON.
		assertTrue(c.getCount() == 1);
		return c;
	}

	@Test
	public void editVideo() throws Exception {
		Utils.saveJSON(RuntimeEnvironment.getApplication(), "data.json", FRIENDS);
		ActivityController<UploadVideos> c = Robolectric.buildActivity(UploadVideos.class).setup();
		pickVideo(c, "clip.mp4");
		EditVideo e = openEditor(c.get());
		long id = e.getIntent().getLongExtra("video_id", -1);
		editField(e, R.id.textview_video_title, "Holiday");
		ListView privacy = e.findViewById(R.id.listview_privacy_settings);
		// A new video starts with list position 1 checked. Choosing position 4 saves the
		// ALL_FRIENDS value.
		assertEquals(1, privacy.getCheckedItemPosition());
		privacy.performItemClick(null, 4, 4);
		e.findViewById(R.id.button_action_4).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		Cursor v = video(e, id);
		assertEquals("Holiday", v.getString(1));
		assertEquals("4000", v.getString(4));
		assertEquals("{\"value\":\"ALL_FRIENDS\"}", v.getString(6));

		e = openEditor(c.get());
		privacy = e.findViewById(R.id.listview_privacy_settings);
		// Reopening checks the position that matches the saved privacy.
		assertEquals(4, privacy.getCheckedItemPosition());
		editField(e, R.id.textview_video_description, "At the sea");
		// Position 6 opens CustomPrivacy for a result and does not save a value directly.
		privacy.performItemClick(null, 6, 6);
		Intent i = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(CustomPrivacy.class.getName(), i.getComponent().getClassName());
		CustomPrivacy p = Robolectric.buildActivity(CustomPrivacy.class, i).setup().get();
		((ListView) p.findViewById(R.id.listview_privacy_settings)).performItemClick(null, 3, 3);
		pickFriend(p, R.id.autocomplete_show, "Bob Ray");
		pickFriend(p, R.id.autocomplete_hide, "Cy Doe");
		p.findViewById(R.id.button_action_4).performClick();
		// The custom screen's result is handed back by hand, because only one activity runs at a
		// time here.
		shadowOf(e).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		e.findViewById(R.id.button_action_4).performClick();
		v = video(e, id);
		assertEquals("Holiday", v.getString(1));
		assertEquals("At the sea", v.getString(2));
		// The allow and deny lists are saved as id strings, 12 and 13, and the title from the
		// first edit is kept.
		assertEquals("{\"value\":\"CUSTOM\",\"friends\":\"SOME_FRIENDS\",\"allow\":\"12\",\"deny\":\"13\"}", v.getString(6));

		// Custom again starts from the saved lists; the hidden friend removed, none stays hidden.
		e = openEditor(c.get());
		((ListView) e.findViewById(R.id.listview_privacy_settings)).performItemClick(null, 6, 6);
		i = shadowOf(e).getNextStartedActivityForResult().intent;
		p = Robolectric.buildActivity(CustomPrivacy.class, i).setup().get();
		// Tapping the hide list opens a list dialog, and tapping its first entry removes the only
		// hidden friend.
		p.findViewById(R.id.textview_privacy_hide).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		p.findViewById(R.id.button_action_4).performClick();
		shadowOf(e).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		e.findViewById(R.id.button_action_4).performClick();
		// With no one hidden, the deny key is left out of the JSON altogether.
		assertEquals("{\"value\":\"CUSTOM\",\"friends\":\"SOME_FRIENDS\",\"allow\":\"12\"}", video(e, id).getString(6));

		// A file the media store has no row for, with a privacy the list doesn't hold: OK keeps it.
		String other = "{\"value\":\"NETWORKS_FRIENDS\"}";
		// gone.mp4 is never written, so Gallery returns no row for it, and the row's privacy
		// matches no list position.
		id = new Database(e).open().addVideo(new File(e.getFilesDir(), "gone.mp4").getPath(), "Gone", "", "", "10", "100", other);
		e = Robolectric.buildActivity(EditVideo.class, new Intent(e, EditVideo.class).putExtra("video_id", id)).setup().get();
		e.findViewById(R.id.button_action_4).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// Pressing OK saved the privacy unchanged, because no list choice was made.
		assertEquals(other, video(e, id).getString(6));
	}

	@Test
	public void customPrivacy() {
		// Without the friends list the incoming ids come back as they were.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CustomPrivacy.class)
				.putExtra("json", "{\"value\":\"CUSTOM\",\"friends\":\"SOME_FRIENDS\",\"allow\":\"11\"}");
		CustomPrivacy p = Robolectric.buildActivity(CustomPrivacy.class, i).setup().get();
		p.findViewById(R.id.button_action_4).performClick();
		// Before the friends list is saved in this test, the incoming allow id is returned
		// unchanged.
		assertEquals(Arrays.asList("11"), shadowOf(p).getResultIntent().getStringArrayListExtra("allow"));

		Utils.saveJSON(RuntimeEnvironment.getApplication(), "data.json", FRIENDS);
		i = new Intent(RuntimeEnvironment.getApplication(), CustomPrivacy.class)
				.putExtra("json", "{\"value\":\"CUSTOM\",\"friends\":\"SOME_FRIENDS\",\"deny\":\"12\"}");
		p = Robolectric.buildActivity(CustomPrivacy.class, i).setup().get();
		// A JSON holding only a deny list still opens on position 3. The hidden id 12 is shown by
		// the friend's name.
		assertEquals(3, ((ListView) p.findViewById(R.id.listview_privacy_settings)).getCheckedItemPosition());
		assertEquals(View.VISIBLE, p.findViewById(R.id.autocomplete_show).getVisibility());
		assertEquals("Bob Ray", ((TextView) p.findViewById(R.id.textview_privacy_hide)).getText().toString());
		p.findViewById(R.id.button_action_4).performClick();
		// OK with an empty allow list shows a toast and keeps the screen open.
		assertEquals("Please add at least one name to the allow list", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		pickFriend(p, R.id.autocomplete_show, "Ann Lee");
		pickFriend(p, R.id.autocomplete_show, "Cy Doe");
		// The same friend, uid 13, can be in both lists. The show text joins the names with a
		// comma and a space.
		pickFriend(p, R.id.autocomplete_hide, "Cy Doe");
		assertEquals("Ann Lee, Cy Doe", ((TextView) p.findViewById(R.id.textview_privacy_show)).getText().toString());
		p.findViewById(R.id.button_action_4).performClick();
		assertTrue(p.isFinishing());
		Intent r = shadowOf(p).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("SOME_FRIENDS", r.getStringExtra("custom_privacy"));
		// Ids keep the order they were added: 11 came in with the JSON and 13 was picked after it.
		assertEquals(Arrays.asList("11", "13"), r.getStringArrayListExtra("allow"));
		assertEquals(Arrays.asList("12", "13"), r.getStringArrayListExtra("deny"));
	}
}
