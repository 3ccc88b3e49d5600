/*
 * Drives the Main launcher and the Settings screen under Robolectric and checks what they show,
 * what they start and what they save. Main's buttons are checked for their queue-count labels and
 * for the activity each click starts. A photo queued through UploadPhotos must then update the
 * label on the Main that is still alive. The Settings tests read each option row's value through
 * the list adapter and pick items in the dialogs that open. They then check the "iLoader" shared
 * preferences and a freshly built Settings screen. Link rows are found by their title text and
 * clicked, and the intents, files and action panel that result are checked.
 */
package com.torvenia.iloaderlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainAndSettingsTest {

	/**
	 * Robolectric keeps started intents in a queue, and this call takes the next one off it, so
	 * consecutive calls see consecutive startActivity calls, oldest first.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void mainOpensItsScreensAndShowsTheQueueCounts() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Button photos = main.findViewById(R.id.button_photos), videos = main.findViewById(R.id.button_videos);
		// Each test gets a fresh application and database, so with nothing queued both labels show
		// a zero count.
		assertEquals("Photos (0)", photos.getText().toString());
		assertEquals("Videos (0)", videos.getText().toString());

		// Each click is checked before the next one, because next returns intents in the order
		// they were started.
		photos.performClick();
		Intent toPhotos = next(main);
		assertEquals(UploadPhotos.class.getName(), toPhotos.getComponent().getClassName());
		videos.performClick();
		Intent toVideos = next(main);
		assertEquals(UploadVideos.class.getName(), toVideos.getComponent().getClassName());
		main.findViewById(R.id.button_settings).performClick();
		assertEquals(Settings.class.getName(), next(main).getComponent().getClassName());

		// The queues send the DATA counts when they change: a photo queued shows on Main.
		Robolectric.buildActivity(UploadVideos.class, toVideos).setup();
		// Both queue screens are built from the intents Main itself started, and only the photo
		// screen gets a pick, so the Videos label must keep its zero.
		File jpg = PhotoQueueTest.makeJpeg(main, "main.jpg");
		PhotoQueueTest.pick(Robolectric.buildActivity(UploadPhotos.class, toPhotos).setup(),
				new Intent().setData(PhotoQueueTest.galleryUri(jpg)));
		// Main is not rebuilt, so the new count must have reached the live screen.
		assertEquals("Photos (1)", photos.getText().toString());
		assertEquals("Videos (0)", videos.getText().toString());
	}

	@Test
	public void mainStartShowsTheQueueCountsAndOncePerVersionSuggestsTheApp() {
		// The rows go straight into the database before Main starts, so the labels come from
		// stored data: two photos and one video give "Photos (2)" and "Videos (1)".
		Database db = new Database(RuntimeEnvironment.getApplication()).open();
		db.addPhoto("/sdcard/a.jpg", "", "");
		db.addPhoto("/sdcard/b.jpg", "", "");
		db.addVideo("/sdcard/c.mp4", "", "", "", "10", "100", "");
		// The start time is taken before Main is built, so a timestamp written during its startup
		// must be at or after it.
		long start = System.currentTimeMillis();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Photos (2)", ((Button) main.findViewById(R.id.button_photos)).getText().toString());
		assertEquals("Videos (1)", ((Button) main.findViewById(R.id.button_videos)).getText().toString());
		SharedPreferences p = main.getSharedPreferences("iLoader", 0);
		assertEquals(1, p.getInt("version", 0));
		assertTrue(p.getLong("timestamp", 0) >= start);
		assertEquals("Our New App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// A second Main sees the stored version 1, so no new dialog appears and the count of shown
		// dialogs stays at one.
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	private static ListView options(Settings s) {
		// The option list is looked up inside the links list, which contains it.
		return (ListView) s.findViewById(R.id.listview_setting_links).findViewById(R.id.listview_setting_options);
	}

	private static String shown(Settings s, int row) {
		ListView list = options(s);
		// The adapter builds a new row with no recycled view, so the text comes from the current
		// data and not from a child that was laid out earlier.
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.text_option_value)).getText().toString();
	}

	private static void choose(Settings s, int row, int item) {
		// Clicking the row opens a single-choice dialog, and clickOnItem picks the entry at index
		// item. run(0) drains the tasks already posted to the main looper, so the dismissal has
		// happened before the check that the dialog is closed.
		options(s).performItemClick(null, row, row);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		PhotoQueueTest.run(0);
		assertFalse(d.isShowing());
	}

	@Test
	public void settingsOptionsAreSavedAndShown() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		// These are the values shown when nothing is saved, for rows 0 to 4.
		String[] defaults = {"ON", "GOOD", "CUSTOM", "ON", "AUTO"};
		for (int i = 0; i < 5; i++)
			assertEquals(defaults[i], shown(s, i));

		// For example, row 4 with item 3 shows "CUSTOM #3" and saves screen_layout 3, and row 0
		// with item 1 shows "OFF" and saves sound_alert false.
		choose(s, 0, 1);
		choose(s, 1, 0);
		choose(s, 2, 0);
		choose(s, 3, 1);
		choose(s, 4, 3);
		String[] chosen = {"OFF", "HD", "DEFAULT", "OFF", "CUSTOM #3"};
		for (int i = 0; i < 5; i++)
			assertEquals(chosen[i], shown(s, i));

		android.content.SharedPreferences p = s.getSharedPreferences("iLoader", 0);
		// Each read passes a default that differs from the expected value, so a key that was never
		// saved fails the check instead of passing by default.
		assertFalse(p.getBoolean("sound_alert", true));
		assertEquals(0, p.getInt("photo_quality", 1));
		assertEquals(0, p.getInt("photo_gallery", 1));
		assertFalse(p.getBoolean("upload_in_order", true));
		assertEquals(3, p.getInt("screen_layout", 0));

		// A fresh screen reads them back, and its dialogs check the saved choice.
		Settings again = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("CUSTOM #3", shown(again, 4));
		options(again).performItemClick(null, 1, 1);
		// Row 1 was saved as item 0 ("HD"), so the reopened dialog has position 0 checked.
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	/** Clicks the link row with this title (row 0 of the list is the header). */
	private static void link(Settings s, String title) {
		ListView links = s.findViewById(R.id.listview_setting_links);
		for (int i = 1; i < links.getCount(); i++)
			if (title.equals(item(links, i))) {
				links.performItemClick(null, i, i);
				return;
			}
		// The test fails when no row carries the title, instead of silently clicking nothing.
		fail("no row " + title);
	}

	private static String item(ListView links, int i) {
		View v = links.getAdapter().getView(i, null, links);
		return ((TextView) v.findViewById(R.id.text_link_name)).getText().toString();
	}

	@Test
	public void settingsEntriesDoTheirActions() throws Exception {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();

		link(s, "About iLoader");
		Intent about = next(s);
		// The intent from About is given to a real Help activity, which must show the link's title
		// and text that begins with the app's description.
		Help help = Robolectric.buildActivity(Help.class, about).setup().get();
		assertEquals("About iLoader", ((TextView) help.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) help.findViewById(R.id.textview_help)).getText().toString().startsWith("iLoader Lite uploads"));

		// One file is placed in the cache directory and one JSON data file is saved. Empty Cache
		// must delete the first and leave the second with its "[]" content.
		File cached = new File(Utils.getCacheDir(s), "thumb");
		new FileOutputStream(cached).close();
		Utils.saveJSON(s, Constants.JSON_FILE_DATA, "[]");
		link(s, "Empty Cache");
		assertFalse(cached.exists());
		assertEquals("[]", Utils.loadJSON(s, Constants.JSON_FILE_DATA));

		// appFolder points external storage at the parent of the app folder, so the debug file is
		// written inside Constants.APP_SD_PATH.
		File folder = PhotoQueueTest.appFolder();
		link(s, "E-mail Support");
		// The started intent wraps the send intent in EXTRA_INTENT. Its attached stream must be a
		// non-empty debugs.txt in the app folder, and both files are deleted afterwards so later
		// tests start without them.
		Intent email = next(s).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		File debugs = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(folder, "debugs.txt"), debugs);
		assertTrue(debugs.length() > 0);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.0"));
		debugs.delete();
		folder.delete();

		View panel = s.findViewById(R.id.layout_action_panel);
		Button others = s.findViewById(R.id.action_button2);
		// Share starts nothing itself. It shows the action panel, whose second button opens a
		// plain-text chooser carrying the package name, and 600 ms later the panel must be hidden
		// again.
		link(s, "Share");
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Others", others.getText().toString());
		others.performClick();
		Intent chooser = next(s);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.torvenia.iloaderlite"));
		PhotoQueueTest.run(600);
		assertEquals(View.GONE, panel.getVisibility());

		// The lite build links its store page, the full version's and the suggested app.
		link(s, "Review on Android Market");
		// Each store link starts an intent whose data is a market details Uri for a package id.
		assertEquals("market://details?id=com.torvenia.iloaderlite", next(s).getDataString());
		link(s, "Purchase Full Version");
		assertEquals("market://details?id=com.torvenia.iloader", next(s).getDataString());
		link(s, "More Apps");
		assertEquals("market://details?id=com.tektrifyinc.fastfollowandroid", next(s).getDataString());
	}
}
