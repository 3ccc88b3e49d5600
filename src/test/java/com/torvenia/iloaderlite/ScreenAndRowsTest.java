/*
 * Checks which size bucket Screen.getScreenSize reports for each display width. It also checks the
 * text PhotoListAdapter builds from caption and tag columns, and how the row's delete button
 * follows edit mode.
 */
package com.torvenia.iloaderlite;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndRowsTest {

	@Test
	public void screenSizeFollowsTheDisplayWidth() {
		int[][] cases = { { 540, Screen.SCREEN_WIDTH_540 }, { 720, Screen.SCREEN_WIDTH_720 },
				{ 768, Screen.SCREEN_WIDTH_768 }, { 800, Screen.SCREEN_WIDTH_800 }, { 600, Screen.SCREEN_WIDTH_NORMAL } };
		for (int[] c : cases) {
			// At mdpi one dp is one pixel, so each case sets an exact width. 600 matches none of
			// the listed widths and gives the normal bucket.
			RuntimeEnvironment.setQualifiers("w" + c[0] + "dp-h1280dp-mdpi");
			assertEquals("width " + c[0], c[1], Screen.getScreenSize(RuntimeEnvironment.getApplication()));
		}
	}

	@Test
	public void photoRowsShowCaptionAndTaggedNames() {
		Context context = RuntimeEnvironment.getApplication();
		// The columns carry the names the adapter reads. The paths point to no file, so only text
		// and visibility are checked.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "photo_path", "photo_caption", "photo_tags" });
		c.addRow(new Object[] { 1, "/none/a.jpg", "", "" });
		// Tags without a name are left out of the text, so this row shows "Ari, Cake". The third
		// row has only a nameless tag and shows an empty string, not the "Tag friend(s)" prompt
		// that an empty tags column gets.
		c.addRow(new Object[] { 2, "/none/b.jpg", "Pier", "{\"data\":[{\"name\":\"Ari\",\"id\":\"2\"},{\"id\":\"5\"},{\"name\":\"Cake\",\"id\":\"Cake\"}]}" });
		c.addRow(new Object[] { 3, "/none/c.jpg", "Sea", "{\"data\":[{\"id\":\"5\"}]}" });
		PhotoListAdapter adapter = new PhotoListAdapter(context, R.layout.dialog_upload_photos_list_items, c,
				new String[] {}, new int[] {});
		FrameLayout parent = new FrameLayout(context);

		View first = adapter.getView(0, null, parent);
		assertEquals("Add caption ...", text(first, R.id.textview_photo_caption));
		assertEquals("Tag friend(s)", text(first, R.id.textview_photo_tags));
		assertEquals(View.GONE, first.findViewById(R.id.button_delete_photo).getVisibility());
		View second = adapter.getView(1, null, parent);
		assertEquals("Pier", text(second, R.id.textview_photo_caption));
		assertEquals("Ari, Cake", text(second, R.id.textview_photo_tags));
		assertEquals("", text(adapter.getView(2, null, parent), R.id.textview_photo_tags));

		// Each call toggles edit mode and returns the new state: true the first time, false the
		// second.
		assertTrue(adapter.enableEditMode());
		assertEquals(View.VISIBLE, adapter.getView(0, null, parent).findViewById(R.id.button_delete_photo).getVisibility());
		assertFalse(adapter.enableEditMode());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
