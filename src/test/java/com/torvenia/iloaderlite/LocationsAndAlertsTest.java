/*
 * Tests where a queued video can be uploaded and the dialogs in Alerts. uploadLocations fills the
 * video queue with one picked video, then builds UploadLocations from the intent the upload button
 * starts; which rows it shows depends on what data.json and pages.json hold. alerts drives the
 * rating reminder through the "iLoader" preferences, whose timestamp, days and reviewed keys
 * decide whether the action panel's second button opens a dialog, and checks the store links that
 * the dialogs start. VideoQueueTest.idle lets posted work run between steps.
 */
package com.torvenia.iloaderlite;

import static com.torvenia.iloaderlite.VideoQueueTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9-10: where an upload goes, and the Alerts dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LocationsAndAlertsTest {
	Application app = RuntimeEnvironment.getApplication();

	/** The video queue with one video in it. */
	ActivityController<UploadVideos> queue() throws Exception {
		// VideoQueueTest.Gallery is registered under the "media" authority, the one MediaStore
		// content URIs use, so the picked video can be found.
		Robolectric.setupContentProvider(VideoQueueTest.Gallery.class, "media");
		ActivityController<UploadVideos> c = Robolectric.buildActivity(UploadVideos.class).setup();
		VideoQueueTest.pickVideo(c, "clip.mp4");
		return c;
	}

	/** Opens UploadLocations as the queue's upload button does; returns its rows' names. */
	UploadLocations locations(UploadVideos a, StringBuilder rows) {
		a.findViewById(R.id.button_upload).performClick();
		idle(600);
		UploadLocations l = Robolectric.buildActivity(UploadLocations.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ListView list = l.findViewById(R.id.listview_upload_locations);
		// Unlike AlbumsAndPagesTest.rows, this reads the ListView's attached children, so only
		// rows already laid out are counted.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.append(((TextView) list.getChildAt(i).findViewById(R.id.textview_location_name)).getText()).append(";");
		return l;
	}

	static void click(UploadLocations l, int position) {
		ListView list = l.findViewById(R.id.listview_upload_locations);
		// The click goes to the attached child at that position, so the list must already be laid
		// out.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void uploadLocations() throws Exception {
		UploadVideos a = queue().get();
		StringBuilder rows = new StringBuilder();
		locations(a, rows);
		// With neither cache file stored, only the profile row appears.
		assertEquals("My Profiles;", rows.toString());

		// A groups result set in data.json adds My Groups, and a page in pages.json adds My Pages.
		Utils.saveJSON(app, "data.json", "[{\"name\":\"friends\",\"fql_result_set\":[{\"name\":\"Ann Lee\",\"uid\":\"11\"}]},"
				+ "{\"name\":\"groups\",\"fql_result_set\":[{\"name\":\"Hikers\",\"gid\":\"501\"}]}]");
		Utils.saveJSON(app, "pages.json", "{\"data\":[{\"name\":\"Shop\",\"id\":\"701\",\"access_token\":\"PT\"}]}");
		rows.setLength(0);
		UploadLocations l = locations(a, rows);
		assertEquals("My Profiles;My Groups;My Pages;", rows.toString());
		// Row 1 opens Groups for a result and passes on upload_type 1, the video type.
		click(l, 1);
		Intent groups = shadowOf(l).getNextStartedActivityForResult().intent;
		assertEquals(Groups.class.getName(), groups.getComponent().getClassName());
		assertEquals(1, groups.getIntExtra("upload_type", -1));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, choosing the profile toasts, starts no service and leaves the
		// screen open.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(l, 0);
		assertEquals("Please check your internet connection and try again!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(l.isFinishing());

		// With the saved network restored, the same click starts UploadMonitor with the queued
		// video in "data", opens UploadStatus and finishes UploadLocations.
		shadowOf(cm).setActiveNetworkInfo(online);
		click(l, 0);
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals(UploadMonitor.class.getName(), upload.getComponent().getClassName());
		assertEquals(1, upload.getIntExtra("upload_type", -1));
		UploadVideoItem video = (UploadVideoItem) upload.getParcelableArrayListExtra("data").get(0);
		assertTrue(video.getFilename().endsWith("clip.mp4"));
		assertEquals(UploadStatus.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(l.isFinishing());
	}

	/** Presses the action panel's second button, shown after an upload, and returns the dialog it opened, if any. */
	static AlertDialog remind(UploadVideos a) {
		ShadowAlertDialog.reset();
		a.findViewById(R.id.action_button2).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alerts() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("iLoader", 0);
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		long day = 24L * 60 * 60 * 1000;
		// A timestamp one day old: too recent for the reminder, as the first remind shows.
		prefs.edit().putLong("timestamp", System.currentTimeMillis() - day).commit();
		UploadVideos a = Robolectric.buildActivity(UploadVideos.class).setup().get();
		// Another app, which lacks the app's permission, can't end the queue's upload.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD_COMPLETE"));
		idle(10);
		assertEquals(View.GONE, a.findViewById(R.id.layout_action_panel).getVisibility());
		// A broadcast from the app itself, with the upload's type, count and video URL, shows the
		// action panel.
		app.sendBroadcast(new Intent("com.torvenia.iloaderlite.intent.action.UPLOAD_COMPLETE")
				.putExtra("upload_type", 1).putExtra("count", 1).putExtra("video_url", "https://www.facebook.com/v"));
		idle(10);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_action_panel).getVisibility());
		assertNull(remind(a));

		// Three days back, the reminder appears; its negative button stores 4 in days and resets
		// the timestamp to now, leaves reviewed false, and so the next press shows nothing.
		prefs.edit().putLong("timestamp", System.currentTimeMillis() - 3 * day).commit();
		AlertDialog d = remind(a);
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertEquals(4, prefs.getInt("days", 0));
		assertTrue(System.currentTimeMillis() - prefs.getLong("timestamp", 0) < 60000);
		assertFalse(prefs.getBoolean("reviewed", false));
		assertNull(remind(a));

		// Without a store app the rating still counts as done.
		prefs.edit().putLong("timestamp", System.currentTimeMillis() - 4 * day).commit();
		// checkActivities(true) makes startActivity fail when nothing resolves the store intent,
		// so opening the store fails with a toast, yet reviewed is still set.
		shadowOf(app).checkActivities(true);
		remind(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("Could not open the Android Market", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean("reviewed", false));
		shadowOf(app).checkActivities(false);
		// reviewed and the timestamp are reset so the next dialog can show.
		prefs.edit().putBoolean("reviewed", false).putLong("timestamp", System.currentTimeMillis() - 4 * day).commit();

		// The positive button starts the store page for this package and sets reviewed, after
		// which even a nine-day-old timestamp brings no dialog.
		d = remind(a);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("market://details?id=com.torvenia.iloaderlite", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(prefs.getBoolean("reviewed", false));
		prefs.edit().putLong("timestamp", System.currentTimeMillis() - 9 * day).commit();
		assertNull(remind(a));

		// Called with 2, the message speaks of up to 3 photos; its positive button opens the store
		// page of another package.
		Alerts.showQueueLimit(a, 2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(d).getMessage().toString().startsWith("You can only select up to 3 photos to upload"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("market://details?id=com.torvenia.iloader", shadowOf(app).getNextStartedActivity().getDataString());

		// The suggestion's positive button only dismisses the dialog; its negative button opens a
		// store page.
		Alerts.showAppSuggestion(a);
		d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(d.isShowing());
		Alerts.showAppSuggestion(a);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertEquals("market://details?id=com.tektrifyinc.fastfollowandroid", shadowOf(app).getNextStartedActivity().getDataString());
	}
}
