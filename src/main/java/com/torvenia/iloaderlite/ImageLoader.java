/*
 * DisplayImage runs on the UI thread. It sets a cached bitmap at once; otherwise it shows the stub
 * and queues a request. The single PhotosLoader thread, started on first use, takes requests in
 * FIFO order. It gets each bitmap from its disk file or the network, stores it in the shared map,
 * and posts it back through the request's activity. The queue object is both the lock and the
 * wait/notify monitor. stopThread interrupts the worker, and because start only runs while the
 * thread is NEW, a stopped loader never runs again.
 */
package com.torvenia.iloaderlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Loads remote images into ImageViews on one worker thread. Images are kept in memory and in
 * files in Utils.getCacheDir, named by the url's hash. A loaded image is shown only if the view's
 * tag still equals its url, since list rows are recycled.
 */
public class ImageLoader {
	/**
	 * Synchronized because the worker writes while the UI thread reads. Entries are never removed,
	 * so every loaded bitmap stays in memory for the loader's life.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private LinkedList<PhotoToLoad> queue = new LinkedList<PhotoToLoad>();
	private PhotosLoader loaderThread = new PhotosLoader();
	private File cacheDir;
	private int requiredSize;
	private int stubId;

	public ImageLoader(Context context, int requiredSize, int stubResId) {
		this.requiredSize = requiredSize;
		stubId = stubResId;
		cacheDir = Utils.getCacheDir(context);
		// Set before the thread starts, one below normal, so decoding yields to normal-priority
		// threads such as the UI thread.
		loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}

		// The stub shows until the worker posts the real bitmap. Callers must set the view's tag
		// to url beforehand, or the posted bitmap is never applied.
		imageView.setImageResource(stubId);

		synchronized (queue) {
			// A recycled view only wants its latest url.
			for (int i = queue.size() - 1; i >= 0; i--)
				if (queue.get(i).imageView == imageView) queue.remove(i);
			queue.add(new PhotoToLoad(url, activity, imageView));
			// Wakes the worker if it is waiting on an empty queue.
			queue.notifyAll();
		}

		if (loaderThread.getState() == Thread.State.NEW)
			loaderThread.start();
	}

	public void stopThread() {
		loaderThread.interrupt();
	}

	private Bitmap getBitmap(String url) {
		File f = new File(cacheDir, String.valueOf(url.hashCode()).replace("-", ""));

		// A readable cached file skips the download.
		Bitmap b = decodeFile(f);
		if (b != null) return b;

		try {
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(f);
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = is.read(buffer)) != -1)
				os.write(buffer, 0, n);
			os.close();
			is.close();
			// Decoding from the saved file gives fresh and cached images the same sampling. Any
			// IOException, a failed connection included, yields null, and the request is dropped.
			return decodeFile(f);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at least
	 * requiredSize. Returns null when the file is missing or not an image.
	 */
	private Bitmap decodeFile(File f) {
		if (!f.exists()) return null;

		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);

		// With requiredSize 200, a 1000x600 image halves once to 500x300 at scale 2. Halving again
		// would give a height of 150, below 200, so the loop stops there.
		int width = o.outWidth, height = o.outHeight, scale = 1;
		while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
			width /= 2;
			height /= 2;
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	private static class PhotoToLoad {
		final String url;
		final Activity activity;
		final ImageView imageView;

		PhotoToLoad(String url, Activity activity, ImageView imageView) {
			this.url = url;
			this.activity = activity;
			this.imageView = imageView;
		}
	}

	private class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					final PhotoToLoad p;
					synchronized (queue) {
						// Waiting in a loop guards against spurious wakeups. wait throws
						// InterruptedException when stopThread interrupts, which ends run.
						while (queue.isEmpty())
							queue.wait();
						p = queue.removeFirst();
					}

					final Bitmap bmp = getBitmap(p.url);
					// Failed loads are not cached, so a later DisplayImage of the same url tries
					// again.
					if (bmp == null) continue;
					cache.put(p.url, bmp);

					// ImageViews may only be changed on the UI thread, hence the hop through the
					// request's activity.
					p.activity.runOnUiThread(new Runnable() {
						public void run() {
							// By now the recycled row may show another url. The bitmap stays
							// cached either way.
							if (p.url.equals(p.imageView.getTag()))
								p.imageView.setImageBitmap(bmp);
						}
					});
				}
			} catch (InterruptedException e) {
				// stopThread ends the loop.
			}
		}
	}
}
