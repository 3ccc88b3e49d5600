/*
 * Tests the photo queue screen and the EditPhoto screen. On the queue screen it covers picking
 * photos into the database through the screen's own select button, the lite three-photo limit,
 * deleting in edit mode and clearing everything. On EditPhoto it covers captioning, tagging,
 * editing, saving, reverting and removing a photo. A pick is simulated by stopping the controller,
 * delivering a RESULT_OK intent, restarting the controller and idling the main looper. Picked Uris
 * point at the Gallery provider, which resolves each one to a JPEG written in the files directory.
 * After every step the database is read through a new connection, and the static helpers are also
 * used by MainAndSettingsTest.
 */
package com.torvenia.iloaderlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoQueueTest {

	/**
	 * The gallery's content rows: the "_data" column holds the path the Uri names. It also takes
	 * the rows an app of targetSdk 10 may insert with "_data", as the device's media store does.
	 */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data"});
			c.addRow(new Object[] {uri.getPath()});
			return c;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Insert stores nothing and returns the Uri it was given, and update and delete report
		 * zero rows.
		 */
		public Uri insert(Uri uri, ContentValues v) { return uri; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static Uri galleryUri(File f) {
		// The provider is registered under "gallery" on every call. The Uri is that authority
		// followed by the absolute path, so the Uri's path is the file's path.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		return Uri.parse("content://gallery" + f.getAbsolutePath());
	}

	static File makeJpeg(Context c, String name) throws Exception {
		// Writes a real 120x160 JPEG at quality 90, not an empty file, so the app receives an
		// image it can decode.
		File f = new File(c.getFilesDir(), name);
		Bitmap b = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** A device has one external storage; the app's folder there is fixed once (Constants.APP_SD_PATH). */
	static File appFolder() {
		File dir = new File(Constants.APP_SD_PATH);
		// External storage is set to the folder's parent, so the app's fixed path lies inside it.
		ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
		return dir;
	}

	static void run(long ms) {
		// Advances the main looper's clock by ms and runs every task due by then, so run(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int queued(Context c) {
		// A new connection is opened for each count, and both the cursor and the connection are
		// closed, so no handle is left open between steps.
		Database db = new Database(c);
		db.open();
		Cursor cur = db.getAllPhotos();
		int n = cur.getCount();
		cur.close();
		db.close();
		return n;
	}

	/** Picks through the screen's own select button; the picker's result comes back as on a device. */
	static Intent pick(ActivityController<UploadPhotos> c, Intent result) {
		UploadPhotos q = c.get();
		q.findViewById(R.id.button_select).performClick();
		// The 600 ms idle lets the select click reach the point where the picker is started for
		// result.
		run(600);
		Intent pick = shadowOf(q).getNextStartedActivityForResult().intent;
		// Pausing and stopping before the result, then restarting and resuming after it, sends the
		// screen through the lifecycle it has when a device returns from a picker. Its restart and
		// resume handling therefore runs after the result arrives.
		c.pause().stop();
		shadowOf(q).receiveResult(pick, Activity.RESULT_OK, result);
		c.restart().resume();
		run(600);
		return pick;
	}

	@Test
	public void photosAreQueuedUpToTheLiteLimitDeletedAndCleared() throws Exception {
		ActivityController<UploadPhotos> c = Robolectric.buildActivity(UploadPhotos.class).setup();
		UploadPhotos q = c.get();
		Uri[] picked = new Uri[4];
		for (int i = 0; i < 4; i++)
			picked[i] = galleryUri(makeJpeg(q, "q" + i + ".jpg"));

		// The Custom gallery (the default) asks for several photos at once.
		Intent asked = pick(c, new Intent().setData(picked[0]));
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		assertEquals(1, queued(q));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Three more at once: two fit, the fourth photo meets the lite limit.
		ClipData clip = ClipData.newRawUri("", picked[1]);
		clip.addItem(new ClipData.Item(picked[2]));
		clip.addItem(new ClipData.Item(picked[3]));
		Intent several = new Intent();
		several.setClipData(clip);
		pick(c, several);
		assertEquals(3, queued(q));
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lite Limitation", shadowOf(limit).getTitle().toString());
		assertTrue(shadowOf(limit).getMessage().toString().contains("up to 3 photos to upload"));
		// The limit dialog is closed with its negative button before edit mode is entered.
		limit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Edit mode shows each row's delete button; deleting one leaves two.
		q.findViewById(R.id.button_edit).performClick();
		run(600);
		ListView list = q.findViewById(R.id.listview_upload_photos);
		assertEquals(3, list.getAdapter().getCount());
		// Setup has already laid out the list, so it has child views, and child 1 is the second
		// queued photo.
		View delete = list.getChildAt(1).findViewById(R.id.button_delete_photo);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// The 400 ms idle lets the deletion and the list refresh run.
		run(400);
		assertEquals(2, queued(q));
		assertEquals(2, list.getAdapter().getCount());

		q.findViewById(R.id.db_button_clear_all).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation message carries the current count, which is 2 after the deletion.
		assertEquals("Are you sure you want to delete 2 photos?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(600);
		assertEquals(0, queued(q));
		// With nothing queued, the empty-queue image takes the place of the list.
		assertEquals(View.VISIBLE, q.findViewById(R.id.imageview_empty_queue).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	/**
	 * Returns the path, caption and tags (columns 0, 1 and 2) of the photo with this id, or null
	 * when no row matches, as after the photo is removed.
	 */
	private static String[] row(Context c, long id) {
		Database db = new Database(c);
		db.open();
		Cursor cur = db.getPhotoDetails(id);
		String[] r = cur.getCount() == 0 ? null : new String[] {cur.getString(0), cur.getString(1), cur.getString(2)};
		cur.close();
		db.close();
		return r;
	}

	/** Renders the image view as the screen would, so that it knows where image and tags are. */
	private static void draw(View z) {
		// Drawing into an off-screen bitmap the size of the view runs the view's own drawing code.
		z.draw(new Canvas(Bitmap.createBitmap(z.getWidth(), z.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void touch(View z, int action, float x, float y) {
		// Down time, event time and meta state are all zero.
		z.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Press and hold at (x, y) opens Friends; the chooser in Friends gives the result. */
	private static void tag(EditPhoto e, View z, float x, float y, String typed, int friend) {
		touch(z, MotionEvent.ACTION_DOWN, x, y);
		// The looper idles 50 ms past the long-press timeout, so the long-press callback has fired
		// before the finger lifts.
		run(ViewConfiguration.getLongPressTimeout() + 50);
		touch(z, MotionEvent.ACTION_UP, x, y);
		Intent toFriends = shadowOf(e).getNextStartedActivityForResult().intent;
		Friends f = Robolectric.buildActivity(Friends.class, toFriends).setup().get();
		// Nothing typed yet: an empty object can't be added.
		assertFalse(f.findViewById(R.id.btnAddObject).isEnabled());
		// Typed text adds a named object through the add button and ignores friend. Otherwise the
		// friend row at that index is clicked.
		if (typed != null) {
			((EditText) f.findViewById(R.id.txtAddObject)).setText(typed);
			f.findViewById(R.id.btnAddObject).performClick();
		} else
			((ListView) f.findViewById(R.id.listFriends)).performItemClick(null, friend, friend);
		assertTrue(f.isFinishing());
		// Friends' result code and intent are handed back to EditPhoto. The view is then redrawn
		// so that later touches find the new tag.
		shadowOf(e).receiveResult(toFriends, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		draw(z);
	}

	/** Edit Photo, through the editor's result; returns the file the photo now is. */
	private static File edit(EditPhoto e, Context q, long id) {
		// The first action button starts the editor for result, and the editor's own result is
		// passed back. The file returned is whatever path the database row now holds.
		e.findViewById(R.id.action_button1).performClick();
		Intent toEditor = shadowOf(e).getNextStartedActivityForResult().intent;
		Activity editor = Robolectric.buildActivity(FeatherActivity.class, toEditor).setup().get();
		shadowOf(e).receiveResult(toEditor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return new File(row(q, id)[0]);
	}

	@Test
	public void aPhotoIsCaptionedTaggedEditedSavedRevertedAndRemoved() throws Exception {
		// Saved data holds an account entry and a friends list of two, so friend index 1 is the
		// second entry. The saved name and user id in the preferences belong to the logged-in
		// account.
		Utils.saveJSON(RuntimeEnvironment.getApplication(), "data.json", "[{\"name\":\"account\",\"fql_result_set\":[]},"
				+ "{\"name\":\"friends\",\"fql_result_set\":[{\"name\":\"Ann Lee\",\"uid\":\"101\"},{\"name\":\"Bo Ray\",\"uid\":\"102\"}]}]");
		File folder = appFolder();
		RuntimeEnvironment.getApplication().getSharedPreferences("iLoader", 0).edit()
				.putString("name", "Cy Dee").putString("user_id", "100").commit();
		ActivityController<UploadPhotos> c = Robolectric.buildActivity(UploadPhotos.class).setup();
		UploadPhotos q = c.get();
		// A camera's upper-case name: the original is no temp file, whatever its name.
		File original = makeJpeg(q, "edit.JPG");
		pick(c, new Intent().setData(galleryUri(original)));
		ListView list = q.findViewById(R.id.listview_upload_photos);
		// Clicking row 0 with its id starts EditPhoto for result, and that intent is used to build
		// the screen.
		long id = list.getAdapter().getItemId(0);
		list.performItemClick(list.getChildAt(0), 0, id);
		EditPhoto e = Robolectric.buildActivity(EditPhoto.class, shadowOf(q).getNextStartedActivityForResult().intent).setup().get();

		TextView title = e.findViewById(R.id.title_text_clickable);
		assertEquals("Caption", title.getText().toString());
		// Tapping the title opens the caption dialog, and its positive button saves the caption.
		// After run(0), both the title and column 1 of the database row show it.
		title.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edit_photo_caption)).setText("At the beach");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(0);
		assertEquals("At the beach", title.getText().toString());
		assertEquals("At the beach", row(q, id)[1]);

		View z = e.findViewById(R.id.zoomview);
		draw(z);
		// The photo fills the view's height from its own top, though the view sits below the title bar.
		assertTrue(z.getTop() > 0);
		Canvas canvas = new Canvas(Bitmap.createBitmap(z.getWidth(), z.getHeight(), Bitmap.Config.ARGB_8888));
		z.draw(canvas);
		// The shadow canvas records its draw calls as text. The check looks for an image drawn at
		// y 0 with the view's full height.
		assertTrue(shadowOf(canvas).getDescription().contains(",0) with height=" + z.getHeight()));
		// The touch points are the view's centre and positions 80 px above and below it.
		float x = z.getWidth() / 2f, y = z.getHeight() / 2f;
		tag(e, z, x, y, null, 1);
		// x is a percentage of the drawn image, which is narrower than the view: its middle is 50.
		assertTrue(row(q, id)[2].contains("\"x\": \"50.0\""));
		// Typed text adds an object tag, so the tags then hold both the earlier friend and
		// "Sandcastle".
		tag(e, z, x, y + 80, "Sandcastle", 0);
		assertTrue(row(q, id)[2].contains("\"Bo Ray\""));
		assertTrue(row(q, id)[2].contains("\"Sandcastle\""));
		// Tagging the same friend a second time is refused with a toast, and the tags stay as they
		// were.
		tag(e, z, x, y - 80, null, 1);
		assertEquals("You've already tagged Bo Ray", ShadowToast.getTextOfLatestToast());

		// A tap on a tag asks to remove it.
		touch(z, MotionEvent.ACTION_DOWN, x, y - 5);
		touch(z, MotionEvent.ACTION_UP, x, y - 5);
		AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove Bo Ray?", shadowOf(remove).getMessage().toString());
		remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run(0);
		assertFalse(row(q, id)[2].contains("Bo Ray"));
		assertTrue(row(q, id)[2].contains("Sandcastle"));

		// Save to Gallery does nothing until the photo has been edited.
		e.findViewById(R.id.button_action_4).performClick();
		e.findViewById(R.id.action_button2).performClick();
		assertEquals(original.getPath(), row(q, id)[0]);

		// The edited file is written into the app folder without a ".jpg" ending, and the original
		// is kept.
		File edited = edit(e, q, id);
		assertEquals(folder, edited.getParentFile());
		assertTrue(edited.exists() && !edited.getName().endsWith(".jpg"));
		assertTrue(original.exists());

		// Registering the provider under "media" lets the gallery insert resolve. Saving then
		// moves the edit to a ".jpg" file and updates the row's path. The inserted "_data" value
		// must be that saved path.
		Robolectric.setupContentProvider(Gallery.class, "media");
		e.findViewById(R.id.action_button2).performClick();
		File saved = new File(row(q, id)[0]);
		assertTrue(saved.getName().endsWith(".jpg") && saved.exists());
		assertFalse(edited.exists());
		assertEquals(saved.getPath(), shadowOf(e.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_data"));
		saved.delete();

		// The third action button points the row back at the original file.
		e.findViewById(R.id.action_button3).performClick();
		assertEquals(original.getPath(), row(q, id)[0]);
		// Back to Original after an edit: Save to Gallery keeps the original.
		File again = edit(e, q, id);
		e.findViewById(R.id.action_button3).performClick();
		e.findViewById(R.id.action_button2).performClick();
		assertEquals(original.getPath(), row(q, id)[0]);
		assertTrue(original.exists());
		again.delete();

		// The fourth action button deletes the row and finishes the screen. The debug file and the
		// app folder are then removed.
		e.findViewById(R.id.action_button4).performClick();
		assertNull(row(q, id));
		assertTrue(e.isFinishing());
		new File(folder, "debugs.txt").delete();
		folder.delete();
	}
}
