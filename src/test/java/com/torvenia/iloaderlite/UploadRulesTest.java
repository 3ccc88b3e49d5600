/*
 * Checks the size rules for photos and previews, then that an upload sends a photo at the same
 * size, and that each failed upload ends with a failure broadcast. It also checks that the
 * multipart body reports progress from 0 to 100 in small steps. Every file a test writes goes into
 * made, and clean() deletes those files after each test before it removes the APP_SD_PATH folder.
 */
package com.torvenia.iloaderlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.torvenia.ui.CircleProgressBar;

import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

	/**
	 * Holds the temp images and the debug file a test registers, so that clean() can delete each
	 * one after the test.
	 */
	private final List<File> made = new ArrayList<File>();

	@After
	public void clean() {
		for (File f : made) f.delete();
		// File.delete removes a folder only when it is empty, so this step works only after the
		// loop above has deleted the registered files in it.
		new File(Constants.APP_SD_PATH).delete();
	}

	@Test
	public void resizeAndPreviewPickTheirSampleSizes() throws Exception {
		// 3000x2000: 2^ceil(2.06) = 8 gives 375x250, both over 150 px short of 720, so 6
		int[] big = size(ImageHelper.resizePhoto(1, jpeg(3000, 2000)));
		// The expected size is 500 by 333, which is 3000/6 and 2000/6 in int division.
		assertEquals(3000 / 6, big[0]);
		assertEquals(2000 / 6, big[1]);
		// 700x600 is under the limit and keeps its size
		String small = jpeg(700, 600);
		int[] same = size(ImageHelper.resizePhoto(3, small));
		assertEquals(700, same[0]);
		assertEquals(600, same[1]);
		// For the same image, first argument 3 must give fewer bytes than argument 1.
		assertTrue(ImageHelper.resizePhoto(3, small).length < ImageHelper.resizePhoto(1, small).length);
		// A first argument of 0 gives null, and so do a missing path and bytes that are not an
		// image.
		assertNull(ImageHelper.resizePhoto(0, small));
		assertNull(ImageHelper.resizePhoto(1, "/no/such.jpg"));
		assertNull(ImageHelper.resizePhoto(1, notAnImage()));

		// previews: exactly 60 px stays, 200x100 takes scale 4
		Bitmap p = ImageHelper.loadPreview(jpeg(60, 40));
		assertEquals(60, p.getWidth());
		p = ImageHelper.loadPreview(jpeg(200, 100));
		// 200/4 = 50 and 100/4 = 25.
		assertEquals(50, p.getWidth());
		assertEquals(25, p.getHeight());
		assertNull(ImageHelper.loadPreview("/no/such.jpg"));
	}

	@Test
	public void uploadTaskSendsThePhotoAtTheSameSampleSize() throws Exception {
		facebook.FacebookServer.start();
		// Registered so that clean() deletes this file if the task writes it, which leaves the
		// folder empty enough to delete.
		made.add(new File(Constants.APP_SD_PATH, "debugs.txt"));
		String path = jpeg(3000, 2000);
		// Photos already on the server are counted first, so the check below does not depend on
		// uploads from other tests.
		int before = facebook.FacebookServer.photos().size();
		UploadPhotoItem item = new UploadPhotoItem(1, path, "Big", "");
		// UploadMonitor runs each task off the main thread
		Thread t = new Thread(new UploadTask(RuntimeEnvironment.getApplication(), "seed-user-token", item, Constants.UPLOAD_PHOTO,
				1, "400000000000001", "100000000000001_1", "Summer Trip", Constants.UPLOAD_LOCATION_PROFILE, 0));
		t.start();
		// The wait is capped at 60 s. If the thread is still running, the count check below fails
		// instead of hanging.
		t.join(60000);
		List<java.util.Map<String, Object>> photos = facebook.FacebookServer.photos();
		assertEquals(before + 1, photos.size());
		byte[] sent = facebook.FacebookServer.file(String.valueOf(photos.get(photos.size() - 1).get("id")));
		// Only the dimensions are compared, so JPEG re-encoding can give different bytes and the
		// test still passes.
		assertArrayEquals(size(ImageHelper.resizePhoto(1, path)), size(sent));

		// A file that is not an image, or is gone, fails its task with nothing sent; so does a video
		// whose file is gone by the time it is sent.
		String[] broken = { notAnImage(), "/no/such.jpg" };
		for (int i = 0; i < broken.length; i++) {
			// run() is called on the test thread, so the broadcast is already recorded when
			// assertFailed reads it. Upload ids 1 and 2 tell the two cases apart.
			new UploadTask(RuntimeEnvironment.getApplication(), "seed-user-token", new UploadPhotoItem(2, broken[i], "Broken", ""),
					Constants.UPLOAD_PHOTO, 1, "400000000000001", "100000000000001_1", "Summer Trip", Constants.UPLOAD_LOCATION_PROFILE, 1 + i).run();
			assertFailed(1 + i);
		}
		assertEquals(before + 1, facebook.FacebookServer.photos().size());
		int videos = facebook.FacebookServer.videos().size();
		// The video constructor takes no album or target arguments, and its upload id is 3.
		new UploadTask(RuntimeEnvironment.getApplication(), "seed-user-token", new UploadVideoItem(1, "/no/such.mp4", "Gone", "", "{\"value\":\"SELF\"}"),
				Constants.UPLOAD_VIDEO, Constants.UPLOAD_LOCATION_PROFILE, 3).run();
		assertFailed(3);
		assertEquals(videos, facebook.FacebookServer.videos().size());
	}

	private static void assertFailed(int uploadId) {
		// The newest broadcast is read, so each check must follow straight after the run that sent
		// it. With no broadcast at all, get(-1) throws.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(Constants.BROADCAST_UPLOAD, last.getAction());
		assertTrue(last.getBooleanExtra("failed", false));
		assertEquals(uploadId, last.getIntExtra("upload_id", -1));
	}

	@Test
	public void progressRunsFromZeroToAHundredInAboutOnePercentSteps() throws Exception {
		final List<Integer> progress = new ArrayList<Integer>();
		final List<Long> sizes = new ArrayList<Long>();
		byte[] data = new byte[1000000];
		// The entity is given the stream's length up front. The last reported size must equal that
		// number.
		MultipartUploadEntity entity = new MultipartUploadEntity(data.length);
		entity.addPart("caption", new StringBody("hello"));
		entity.addPart("source", new InputStreamBody(new ByteArrayInputStream(data), "source"));
		entity.setUploadListener(new UploadListener() {
			@Override
			public void onProgressChanged(int p, long size, long transferred) {
				progress.add(p);
				sizes.add(size);
			}
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		// The body is larger than the data because the multipart boundaries, headers and caption
		// part are added to it.
		assertTrue(out.size() > data.length);
		assertEquals(0, (int) progress.get(0));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.get(i) >= progress.get(i - 1));
			// Each step may rise by at most 2 and must never fall back.
			assertTrue(progress.get(i) - progress.get(i - 1) <= 2);
		}
		// There are 101 values from 0 to 100, so more than 102 calls would mean repeated or extra
		// reports, and fewer than 51 would mean steps that are too coarse.
		assertTrue(progress.size() > 50 && progress.size() <= 102);
		assertEquals(Long.valueOf(data.length), sizes.get(sizes.size() - 1));

		// The status screen's bar, made in code, draws its rim in white.
		CircleProgressBar bar = new CircleProgressBar(RuntimeEnvironment.getApplication());
		// Without a layout the view has zero size and draws nothing.
		bar.layout(0, 0, 100, 100);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		assertEquals(Color.WHITE, shadowOf(canvas).getDrawnCircle(0).paint.getColor());
	}

	/** A file a device's decoder finds no image in. */
	private String notAnImage() throws Exception {
		// Robolectric's decoder then returns null for bytes that are not an image, as a device
		// decoder would.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File f = File.createTempFile("img", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		out.write("not a picture".getBytes());
		out.close();
		made.add(f);
		return f.getPath();
	}

	private String jpeg(int w, int h) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The bitmap is filled with one solid color. Only its size matters to the tests.
		bm.eraseColor(Color.rgb(30, 120, 200));
		File f = File.createTempFile("img", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		made.add(f);
		return f.getPath();
	}

	private static int[] size(byte[] jpeg) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds only the width and height are read, and no pixels are decoded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
		return new int[] { o.outWidth, o.outHeight };
	}
}
