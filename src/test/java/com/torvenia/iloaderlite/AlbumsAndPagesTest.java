/*
 * Drives the albums screen and the page and group pickers through Robolectric against
 * facebook.FacebookServer. Before each test the server is started, reset and logged into through
 * LoginTest.loggedIn. Screens are chained by LoginTest.open, which builds whatever activity a
 * screen asked a result of, and LoginTest.back, which hands a finished screen's result to its
 * caller, so each step waits for the previous screen to ask or to finish. The tests end by
 * checking either the albums the server recorded or the extras of the upload service started last.
 */
package com.torvenia.iloaderlite;

import static com.torvenia.iloaderlite.LoginTest.await;
import static com.torvenia.iloaderlite.LoginTest.back;
import static com.torvenia.iloaderlite.LoginTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3-4 against the Facebook stand-in: albums, and picking a page or a group to upload to. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsAndPagesTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() throws Exception {
		facebook.FacebookServer.start();
		facebook.FacebookServer.reset();
		LoginTest.loggedIn();
	}

	/**
	 * Joins the text of every adapter row, each followed by a semicolon, so two albums give "A;B;"
	 * and an empty list gives "". Rows come from getView with no convertView, so they can be read
	 * before the ListView has laid out any children.
	 */
	static String rows(Activity a, int list, int text) {
		ListView l = a.findViewById(list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			b.append(((TextView) l.getAdapter().getView(i, null, l).findViewById(text)).getText()).append(";");
		return b.toString();
	}

	static String albums(PhotoAlbums a) {
		return rows(a, R.id.listview_photo_albums, R.id.textview_album_name);
	}

	/**
	 * A fresh adapter view is clicked, and the position doubles as the row id, so this only works
	 * while the screen's listener goes by position.
	 */
	static void pick(Activity a, int list, int position) {
		ListView l = a.findViewById(list);
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	/** Creates an album from the albums screen, through CreateAlbum's title dialog and its done button. */
	static void create(PhotoAlbums albums, String title) throws Exception {
		albums.findViewById(R.id.button_action_4).performClick();
		CreateAlbum c = open(albums, CreateAlbum.class);
		// The title row of the privacy list opens an AlertDialog whose text field takes the title;
		// it must be confirmed with the positive button before CreateAlbum's done button is
		// pressed.
		c.findViewById(R.id.listview_privacy_settings).findViewById(R.id.textview_album_name).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.edit_photo_caption)).setText(title);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PhotoQueueTest.run(0);
		c.findViewById(R.id.button_action_4).performClick();
		// Once CreateAlbum finishes, its result goes to the albums screen, which reloads in the
		// background, so the new title is awaited rather than asserted at once.
		back(albums, c);
		await(() -> albums(albums).contains(title));
	}

	@Test
	public void albumsAreListedRefreshedAndCreated() throws Exception {
		// upload_location 0 lists the user's own albums; two screens built from one intent let the
		// second keep showing the list it loaded before the new album existed.
		Intent own = new Intent(app, PhotoAlbums.class).putExtra("upload_location", 0);
		PhotoAlbums mine = Robolectric.buildActivity(PhotoAlbums.class, own).setup().get();
		PhotoAlbums other = Robolectric.buildActivity(PhotoAlbums.class, own).setup().get();
		assertEquals("Summer Trip (3);Mobile Uploads (0);", albums(mine));

		// An empty title is refused and nothing is sent.
		mine.findViewById(R.id.button_action_4).performClick();
		// Pressing done with no title must toast and keep CreateAlbum open, so no result is handed
		// back.
		CreateAlbum empty = open(mine, CreateAlbum.class);
		empty.findViewById(R.id.button_action_4).performClick();
		assertEquals("Please enter an album title", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());

		create(mine, "Birthday");
		assertEquals("Summer Trip (3);Mobile Uploads (0);Birthday (0);", albums(mine));
		// A screen opened before shows the cached list until refreshed.
		assertEquals("Summer Trip (3);Mobile Uploads (0);", albums(other));
		// button_action_3 reloads the list, after which the second screen also shows the new
		// album.
		other.findViewById(R.id.button_action_3).performClick();
		await(() -> albums(other).contains("Birthday"));

		// A screen closed while its albums load shows nothing more.
		ActivityController<PhotoAlbums> closed = Robolectric.buildActivity(PhotoAlbums.class, own).setup();
		// The reload is started and the activity destroyed before it can finish. The latch task is
		// queued on the serial executor behind the load, so once it counts down (within 20
		// seconds) the background part is done, and the list must still have no adapter.
		closed.get().findViewById(R.id.button_action_3).performClick();
		ListView list = closed.get().findViewById(R.id.listview_photo_albums);
		closed.pause().stop().destroy();
		CountDownLatch loaded = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
		assertTrue(loaded.await(20, TimeUnit.SECONDS));
		PhotoQueueTest.run(100);
		assertNull(list.getAdapter());

		// A page's albums, the new one made with the page's own token.
		PhotoAlbums page = Robolectric.buildActivity(PhotoAlbums.class, new Intent(app, PhotoAlbums.class)
				.putExtra("upload_location", 1).putExtra("user_id", "200000000000001").putExtra("page_id", "200000000000001")
				.putExtra("page_access_token", "seed-page-token-1")).setup().get();
		// The page's list, read with upload_location 1 and the page's id and token, is not the
		// user's list.
		assertEquals("Our Cakes (5);", albums(page));
		create(page, "Cake Sale");
		assertEquals("Our Cakes (5);Cake Sale (0);", albums(page));
		// Counts server albums matching either name with its owner; && binds tighter than ||, so
		// each name is paired with its own owner, and 2 means both albums exist under the right
		// account.
		int made = 0;
		for (Map<String, Object> a : facebook.FacebookServer.albums())
			if (a.get("name").equals("Birthday") && a.get("owner").equals(LoginTest.USER)
					|| a.get("name").equals("Cake Sale") && a.get("owner").equals("200000000000001"))
				made++;
		assertEquals(2, made);
		// The new page album also reaches the cached data.json.
		assertTrue(Utils.loadJSON(app, "data.json").contains("Cake Sale"));
	}

	/** Opens UploadLocations for photos (0) or videos (1) and clicks its row at position. */
	UploadLocations to(int type, int position) {
		// An empty list of UploadPhotoItem is passed as "data", so the chosen target is all the
		// upload carries.
		Intent i = new Intent(app, UploadLocations.class).putExtra("upload_type", type)
				.putParcelableArrayListExtra("data", new ArrayList<UploadPhotoItem>());
		UploadLocations l = Robolectric.buildActivity(UploadLocations.class, i).setup().get();
		// The three rows depend on data.json and pages.json, which loggedIn has stored.
		assertEquals("My Profiles;My Groups;My Pages;", rows(l, R.id.listview_upload_locations, R.id.textview_location_name));
		pick(l, R.id.listview_upload_locations, position);
		return l;
	}

	@Test
	public void pagesAndGroupsAreUploadTargets() throws Exception {
		// Position 2 is My Pages, which opens Pages.
		UploadLocations l = to(0, 2);
		Pages pages = open(l, Pages.class);
		assertEquals("Whitfield Bakery;Dana Sings;", rows(pages, R.id.listview_upload_groups, R.id.textview_group_name));
		pick(pages, R.id.listview_upload_groups, 0);
		// Leaving the page's albums without a choice keeps the page list open.
		PhotoAlbums albums = open(pages, PhotoAlbums.class);
		// button_action_1 leaves the albums screen without a choice; Pages gets that result and
		// must stay open for another pick.
		albums.findViewById(R.id.button_action_1).performClick();
		back(pages, albums);
		assertFalse(pages.isFinishing());
		pick(pages, R.id.listview_upload_groups, 0);
		albums = open(pages, PhotoAlbums.class);
		assertEquals("Our Cakes (5);", albums(albums));
		// Choosing an album finishes the albums screen, then Pages, then UploadLocations, which
		// starts the upload service.
		pick(albums, R.id.listview_photo_albums, 0);
		back(pages, albums);
		back(l, pages);
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals(1, upload.getIntExtra("upload_location", -1));
		// album_id is built from the page id and an album suffix; album_object_id is sent
		// separately, with the page's own token.
		assertEquals("200000000000001_1", upload.getStringExtra("album_id"));
		assertEquals("400000000000003", upload.getStringExtra("album_object_id"));
		assertEquals("seed-page-token-1", upload.getStringExtra("page_access_token"));

		// For videos the page itself is the target.
		l = to(1, 2);
		pages = open(l, Pages.class);
		pick(pages, R.id.listview_upload_groups, 1);
		back(l, pages);
		upload = shadowOf(app).getNextStartedService();
		assertEquals(1, upload.getIntExtra("upload_type", -1));
		assertEquals("200000000000002", upload.getStringExtra("page_id"));
		assertEquals("seed-page-token-2", upload.getStringExtra("page_access_token"));

		// Position 1 is My Groups; the second group gives upload_location 3 with its group_id, and
		// UploadLocations finishes.
		l = to(0, 1);
		Groups groups = open(l, Groups.class);
		assertEquals("Harbour Hikers;Film Club;", rows(groups, R.id.listview_upload_groups, R.id.textview_group_name));
		pick(groups, R.id.listview_upload_groups, 1);
		back(l, groups);
		upload = shadowOf(app).getNextStartedService();
		assertEquals(3, upload.getIntExtra("upload_location", -1));
		assertEquals("300000000000002", upload.getStringExtra("group_id"));
		assertTrue(l.isFinishing());
	}
}
