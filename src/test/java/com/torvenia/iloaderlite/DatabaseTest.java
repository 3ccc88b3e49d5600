/*
 * Checks Database's photo and video tables on Robolectric's application context, opening a fresh
 * Database before each test and closing it after. Each test adds rows, changes columns through the
 * update methods and reads them back through cursors to show the other columns are kept. The ids
 * returned by the add methods key every later call; -1 marks a refused insert, and false marks an
 * update or delete that matched no row.
 */
package com.torvenia.iloaderlite;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private Database db;

	@Before
	public void open() {
		db = new Database(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void photoRowsKeepEachColumnThroughEveryUpdate() {
		// Ids grow with each insert and start above 0; a null caption makes the insert fail with
		// -1.
		long a = db.addPhoto("/a.jpg", "", "");
		long b = db.addPhoto("/b.jpg", "B", "{\"data\":[]}");
		assertTrue(b > a && a > 0);
		assertEquals(-1, db.addPhoto("/c.jpg", null, ""));

		// savePhotoDetails has two forms: caption with tags, and caption alone, which leaves the
		// tags as they were.
		assertTrue(db.savePhotoDetails(a, "Sea", "T1"));
		assertTrue(db.savePhotoDetails(b, "Cake"));
		assertTrue(db.savePhotoTags(b, "T2"));
		assertTrue(db.updatePhotoPath(a, "/a2.jpg"));
		// An id with no row returns false rather than throwing.
		assertFalse(db.savePhotoDetails(99, "none"));
		assertPhoto(a, "/a2.jpg", "Sea", "T1");
		assertPhoto(b, "/b.jpg", "Cake", "T2");
		assertTrue(db.updatePhotoTags(a, "T3"));
		Cursor tags = db.getPhotoTags(a);
		// getString is called without moveToFirst, so the getters hand back a cursor already on
		// its first row.
		assertEquals("T3", tags.getString(0));
		tags.close();

		// A missing id gives an empty cursor, not null.
		Cursor empty = db.getPhotoDetails(99);
		assertEquals(0, empty.getCount());
		empty.close();
		assertTrue(db.removePhoto(a));
		// A second remove of the same id matches nothing and returns false.
		assertFalse(db.removePhoto(a));
		assertEquals(1, count(db.getAllPhotos()));
		db.removeAllPhotos();
		assertEquals(0, count(db.getAllPhotos()));
	}

	@Test
	public void videoUpdatesChangeOnlyTheirColumnsAndDeleteEmptiesBothTables() {
		long v = db.addVideo("/v.mp4", "Title", "Desc", "", "12", "3000", "{\"value\":\"SELF\"}");
		long w = db.addVideo("/w.mp4", "W", "", "", "1", "2", "");
		// A null privacy makes the insert fail, as a null caption does for photos.
		assertEquals(-1, db.addVideo("/x.mp4", "X", "", "", "1", "2", null));

		// The one-, two- and three-argument forms set title, then title and description, then all
		// three; the checks show the other columns untouched.
		assertTrue(db.saveVideoDetails(v, "New title"));
		assertVideo(v, "New title", "Desc", "{\"value\":\"SELF\"}");
		assertTrue(db.saveVideoDetails(v, "Two", "Words"));
		assertVideo(v, "Two", "Words", "{\"value\":\"SELF\"}");
		assertTrue(db.saveVideoDetails(w, "W2", "D2", ""));
		assertVideo(w, "W2", "D2", "");
		Cursor c = db.getVideoDetails(v);
		assertEquals("/v.mp4", c.getString(c.getColumnIndex(Database.KEY_VIDEO_PATH)));
		assertEquals("12", c.getString(c.getColumnIndex(Database.KEY_VIDEO_LENGTH)));
		assertEquals("3000", c.getString(c.getColumnIndex(Database.KEY_VIDEO_SIZE)));
		c.close();

		assertTrue(db.removeVideo(w));
		assertFalse(db.removeVideo(w));
		db.addPhoto("/p.jpg", "", "");
		// delete empties both tables, including the photo just added.
		db.delete();
		assertEquals(0, count(db.getAllVideos()));
		assertEquals(0, count(db.getAllPhotos()));
	}

	private void assertPhoto(long id, String path, String caption, String tags) {
		Cursor c = db.getPhotoDetails(id);
		assertEquals(path, c.getString(c.getColumnIndex(Database.KEY_PHOTO_PATH)));
		assertEquals(caption, c.getString(c.getColumnIndex(Database.KEY_PHOTO_CAPTION)));
		assertEquals(tags, c.getString(c.getColumnIndex(Database.KEY_PHOTO_TAGS)));
		c.close();
	}

	private void assertVideo(long id, String title, String description, String privacy) {
		Cursor c = db.getVideoDetails(id);
		assertEquals(title, c.getString(c.getColumnIndex(Database.KEY_VIDEO_TITLE)));
		assertEquals(description, c.getString(c.getColumnIndex(Database.KEY_VIDEO_DESCRIPTION)));
		assertEquals(privacy, c.getString(c.getColumnIndex(Database.KEY_VIDEO_PRIVACY)));
		c.close();
	}

	/**
	 * Closes the cursor after reading its count so the tests leave no cursor open.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}
}
